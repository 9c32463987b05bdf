/*
 * Builds a dialog in code with three stacked text rows for camera, gallery and cancel, and routes
 * each tap to the matching OnButtonClickListener method. addButton creates each row and makes the
 * dialog itself the row's click listener, so onClick tells the rows apart by reference against the
 * stored fields. The window is anchored to the bottom at full width, and its height follows the
 * visible rows.
 */
package com.torvarel.zalmeto.common;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torvarel.zalmeto.StudyPlan.R;

/**
 * 选择图片的对话框：拍照、从相册选择、取消（界面在代码里建）。
 * 点击只回调OnButtonClickListener，不自己关闭；调用方在cancel()或拿到图片后dismiss。
 */
public class MySelectPicDialog extends Dialog implements View.OnClickListener {

	private TextView tvCamera, tvGallery, tvCancel;
	private OnButtonClickListener onButtonClickListener;

	public interface OnButtonClickListener {
		void camera();// 拍照

		void gallery();// 从相册

		void cancel();// 取消
	}

	public MySelectPicDialog(Context context) {
		super(context, R.style.dialog);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(Color.rgb(238, 238, 238));
		tvCamera = addButton(context, layout, "拍照");
		tvGallery = addButton(context, layout, "从相册选择");
		tvCancel = addButton(context, layout, "取消");
		setContentView(layout);
		// 显示在屏幕底部，宽度铺满
		Window window = getWindow();
		// Bottom gravity together with MATCH_PARENT width makes the dialog a full-width sheet
		// along the bottom edge; WRAP_CONTENT height fits the rows, so it shrinks when hideGallery
		// removes one.
		window.setGravity(Gravity.BOTTOM);
		window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	private TextView addButton(Context context, LinearLayout layout, String text) {
		// One dp in pixels, truncated to an int; at a density of 1.5 this gives 1, so the vertical
		// padding is 14 px rather than 21.
		int dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
				context.getResources().getDisplayMetrics());
		TextView textView = new TextView(context);
		textView.setText(text);
		textView.setTextSize(16);
		textView.setTextColor(Color.rgb(51, 51, 51));
		textView.setBackgroundColor(Color.WHITE);
		textView.setGravity(Gravity.CENTER);
		textView.setPadding(0, 14 * dp, 0, 14 * dp);
		textView.setOnClickListener(this);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// The 1-dp top margin lets the container's background show as a thin line above each white
		// row.
		params.topMargin = dp;
		layout.addView(textView, params);
		return textView;
	}

	public void setOnButtonClickListener(OnButtonClickListener onButtonClickListener) {
		this.onButtonClickListener = onButtonClickListener;
	}

	/**
	 * 只能拍照时隐藏“从相册选择”
	 */
	public void hideGallery() {
		tvGallery.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		// Taps made before setOnButtonClickListener is called are ignored.
		if (onButtonClickListener == null) {
			return;
		}
		// Compared by reference with the TextViews that addButton returned; any other view does
		// nothing.
		if (v == tvCamera) {
			onButtonClickListener.camera();
		} else if (v == tvGallery) {
			onButtonClickListener.gallery();
		} else if (v == tvCancel) {
			onButtonClickListener.cancel();
		}
	}
}
