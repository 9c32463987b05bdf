/*
 * Shows a paged list filled from CommonUserControler.getLoveMsgList into MyCommonListAdapter
 * inside an AutoListView. Each onResume builds a new controller and adapter and reloads from page
 * 1. The list's load callback, onLoad, then fetches one page at a time while nowPage is below
 * totalPage and has not been set to -1.
 */
package com.torvarel.zalmeto.GeniusPlan;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torvarel.zalmeto.GeniusPlan2.R;
import com.torvarel.zalmeto.adapter.LoveMsgListAdapter;
import com.torvarel.zalmeto.adapter.MyCommonListAdapter;
import com.torvarel.zalmeto.bean.LoveMsg;
import com.torvarel.zalmeto.common.AutoListView;
import com.torvarel.zalmeto.control.CommonUserControler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MyCommentActivity extends BaseActivity implements View.OnClickListener, AutoListView.OnLoadListener, LoveMsgListAdapter.ItemClickCallBack, LoveMsgListAdapter.ItemBgClickCallBack{

	private ImageView imgBack;
	private TextView tvShowTopHint,tvLoad;
	private LinearLayout lyCenterShow;
	/**
	 * nowPage is the last page requested, or -1 after an empty page marked the end. totalPage
	 * comes from the first page's totalPage entry; it stays 0 until then, which keeps onLoad from
	 * fetching.
	 */
	private int nowPage = 1, totalPage = 0;
	private AutoListView lvMyCommonList;
	private MyCommonListAdapter myCommonListAdapter;
	private CommonUserControler commonUserControler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_comment);
		initView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		initData();
	}

	private void initView() {
		imgBack = (ImageView) findViewById(R.id.imgBack);
		imgBack.setOnClickListener(this);
		tvShowTopHint = (TextView) findViewById(R.id.tvShowTopHint);
		tvLoad = (TextView) findViewById(R.id.tvLoad);
		lyCenterShow = (LinearLayout) findViewById(R.id.lyCenterShow);
		
		lvMyCommonList = (AutoListView) findViewById(R.id.lvMyCommonList);
		lvMyCommonList.setOnLoadListener(this);
	}

	private void initData() {
		commonUserControler = new CommonUserControler(MyCommentActivity.this);
		myCommonListAdapter = new MyCommonListAdapter(new ArrayList(), activity);
		myCommonListAdapter.setUid(commonUserControler.getuid());
		lvMyCommonList.setAdapter(myCommonListAdapter);
		lvMyCommonList.setOnLoadListener(MyCommentActivity.this);
        initListData();
	}

	private void initListData() {
		// Resets to page 1 and empties the adapter before fetching, so a resume never appends to
		// the old list.
		nowPage = 1;
		myCommonListAdapter.clearData();
		commonUserControler.getLoveMsgList(nowPage, new CommonUserControler.ArrayListDataCallBack() {
			
			@Override
			public void arrayListData(int code, List arrayList, Map otherInfo) {
				tvLoad.setVisibility(View.GONE);
				// Runs first in each callback so the list leaves its loading state whatever the
				// result. The empty-state view is hidden only when the code is 1 and the page has
				// items.
				lvMyCommonList.onLoadComplete();
				if (1 == code) {
					if (arrayList.size() > 0) {
						lyCenterShow.setVisibility(View.GONE);
						tvShowTopHint.setVisibility(View.VISIBLE);
						if (otherInfo.get("totalPage") != null) {
							totalPage = Integer.parseInt(otherInfo
									.get("totalPage").toString());
							lvMyCommonList.setPageSize(totalPage);
						}
					}
					lvMyCommonList.setResultSize(arrayList
							.size());
					myCommonListAdapter.addData(arrayList);
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imgBack:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void onLoad() {
		// Example: with totalPage 3, successive calls fetch pages 2 and 3; once nowPage is 3 the
		// else branch reports the end.
		if(-1 != nowPage && nowPage < totalPage){
			nowPage++;
			commonUserControler.getLoveMsgList(nowPage, new CommonUserControler.ArrayListDataCallBack() {
				
				@Override
				public void arrayListData(int code, List arrayList, Map otherInfo) {
					lvMyCommonList.onLoadComplete();
					if(null == arrayList||0 == arrayList.size()){
						lvMyCommonList.setResultSize(0);
					}
						if (1 == code) {
							if (null != otherInfo
									&& null != otherInfo.get("count")) {
								SharedPreferences.Editor editor = userInfoSharedPreferences
										.edit();
								// Stores the reply's count in the user preferences under
								// loveMsgNum.
								editor.putInt("loveMsgNum", Integer
										.parseInt(otherInfo.get("count")
												.toString()));
								editor.commit();
							}

							if (null != arrayList
									&& 0 == arrayList.size()) {
								lvMyCommonList
										.setResultSize(arrayList
												.size());
								// With -1, later onLoad calls take the end branch until
								// initListData resets nowPage.
								nowPage = -1;
								Toast.makeText(activity, "已经到底了~", Toast.LENGTH_LONG)
										.show();
							} else {
								myCommonListAdapter.addData(arrayList);
							}
						} else {
							// Undoes the increment so the next onLoad asks for the same page
							// again.
							nowPage--;
						}
					
				
				}
			});
		}else{
			lvMyCommonList.onLoadComplete();
			Toast.makeText(activity, "已经到底了~", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void returnItemClick(LoveMsg loveMsg) {
	}

	@Override
	public void returnItemBgClick(LoveMsg loveMsg) {
		
	}
}
