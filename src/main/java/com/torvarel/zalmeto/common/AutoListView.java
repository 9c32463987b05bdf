/*
 * Extends ListView so that it asks a listener for the next page when scrolling stops with the last
 * row showing, and it shows a status line in a footer built in code. isLoading is set when onLoad
 * fires and is cleared only by onLoadComplete, so a caller that never calls onLoadComplete gets no
 * further callbacks. setPageSize, setResultSize and onLoadComplete each end in updateFooter, which
 * picks the footer state from isLoading, resultSize and totalPage.
 */
package com.torvarel.zalmeto.common;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * 滑到底部自动加载下一页的ListView。
 * 列表停在最后一行时回调OnLoadListener.onLoad()，调用方取完一页后调onLoadComplete()。
 * 是否还有下一页由调用方在onLoad里判断（nowPage/totalPage），这里每次滑到底都会回调。
 * 底部的提示（代码里建的）：加载中显示“正在加载...”；setResultSize(0)或总页数不超过1时显示“没有更多了”。
 */
public class AutoListView extends ListView implements AbsListView.OnScrollListener {

	/**
	 * Null until setOnLoadListener is called; while it is null, reaching the bottom triggers
	 * nothing.
	 */
	private OnLoadListener onLoadListener;
	private TextView tvFooter;
	/** 正在等调用方的onLoadComplete，期间不再回调onLoad */
	private boolean isLoading = false;
	/** 总页数，-1：未设置 */
	private int totalPage = -1;
	/** 最近一页取回的条数，-1：未设置 */
	private int resultSize = -1;

	public interface OnLoadListener {
		void onLoad();
	}

	public AutoListView(Context context) {
		super(context);
		init(context);
	}

	public AutoListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public AutoListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		// 底部提示放在一个容器里，隐藏时只隐藏文字，容器不占高度
		LinearLayout footer = new LinearLayout(context);
		footer.setGravity(Gravity.CENTER);
		tvFooter = new TextView(context);
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
				context.getResources().getDisplayMetrics());
		tvFooter.setPadding(padding, padding, padding, padding);
		tvFooter.setTextColor(Color.GRAY);
		tvFooter.setGravity(Gravity.CENTER);
		tvFooter.setVisibility(View.GONE);
		footer.addView(tvFooter, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		// Added as not selectable, so the footer row counts in getCount and getLastVisiblePosition
		// without being a selectable item; the bottom check in onScrollStateChanged therefore
		// matches when the footer row is visible.
		addFooterView(footer, null, false);
		// The view listens to its own scroll events; a ListView keeps one scroll listener, so
		// setting another one from outside would replace this one and stop the automatic loading.
		setOnScrollListener(this);
	}

	public void setOnLoadListener(OnLoadListener onLoadListener) {
		this.onLoadListener = onLoadListener;
	}

	/**
	 * 一页加载结束（成功或失败）后由调用方调用
	 */
	public void onLoadComplete() {
		isLoading = false;
		updateFooter();
	}

	/**
	 * 总页数（调用方传入服务器返回的totalPage）；新取回第一页时调用，之前的条数作废
	 */
	public void setPageSize(int totalPage) {
		this.totalPage = totalPage;
		this.resultSize = -1;
		updateFooter();
	}

	/**
	 * 本次取回的条数，0表示没有数据了
	 */
	public void setResultSize(int resultSize) {
		this.resultSize = resultSize;
		updateFooter();
	}

	private void updateFooter() {
		// Loading takes priority. Otherwise the end text shows when the last page returned 0 rows
		// or a known totalPage is 1 or less. For example, setPageSize(1) shows the end text at
		// once, while totalPage -1 with resultSize -1 hides the footer.
		if (isLoading) {
			tvFooter.setText("正在加载...");
			tvFooter.setVisibility(View.VISIBLE);
		} else if (resultSize == 0 || (totalPage != -1 && totalPage <= 1)) {
			tvFooter.setText("没有更多了");
			tvFooter.setVisibility(View.VISIBLE);
		} else {
			tvFooter.setVisibility(View.GONE);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// 停止滚动且最后一行（底部提示）可见时加载
		if (scrollState == SCROLL_STATE_IDLE && !isLoading && onLoadListener != null
				&& getCount() > 0 && getLastVisiblePosition() == getCount() - 1) {
			// Set before onLoad is called, so a listener that calls onLoadComplete synchronously
			// still leaves the flag cleared and the footer updated; until then, further idle
			// scrolls at the bottom are ignored.
			isLoading = true;
			updateFooter();
			onLoadListener.onLoad();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}
}
