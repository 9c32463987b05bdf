/*
 * Love-list screen that shows paged like messages in an AutoListView. Opening it marks the
 * messages as seen by copying "trueLoveMsgNum" into "loveMsgNum" and clearing the avatar badge
 * flag. Each resume rebuilds the controller and adapter and reloads page 1. Reaching the end of
 * the list calls onLoad, which fetches the next page until totalPage is reached or an empty page
 * arrives. Tapping an item's avatar opens that user's profile unless it is the current user, and
 * tapping its background opens ToLoveActivity; both pass a UserShare copied from the message.
 */
package com.torvarel.zalmeto.GeniusPlan;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torvarel.zalmeto.GeniusPlan2.R;
import com.torvarel.zalmeto.adapter.LoveMsgListAdapter;
import com.torvarel.zalmeto.bean.LoveMsg;
import com.torvarel.zalmeto.bean.UserShare;
import com.torvarel.zalmeto.common.AutoListView;
import com.torvarel.zalmeto.control.CommonUserControler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 爱心榜：显示赞信息
 * 
 * 
 */
public class LoveMsgActivity extends BaseActivity implements View.OnClickListener,
		AutoListView.OnLoadListener, LoveMsgListAdapter.ItemClickCallBack,
		LoveMsgListAdapter.ItemBgClickCallBack {

	private ImageView imgBack;
	private AutoListView lvLoveMsgList;
	private TextView tvLoad;

	private TextView tvShowTopHint;

	private CommonUserControler commonUserControler;

	private LoveMsgListAdapter loveMsgListAdapter;

	/**
	 * nowPage is the last page requested, or -1 once an empty page has marked the end. totalPage
	 * stays 0 until the first reply supplies it, so an onLoad before then only shows the end
	 * toast.
	 */
	private int nowPage = 1, totalPage = 0;

	private LinearLayout lyCenterShow;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.show_love);
		// 移除爱心信息标识
		SharedPreferences.Editor editor = userInfoSharedPreferences.edit();
		editor.putInt("loveMsgNum",
				userInfoSharedPreferences.getInt("trueLoveMsgNum", 0));
		editor.putBoolean("imgUserCircleShow", false);
		editor.commit();

		initView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		initData();
	}

	// 初始化控件
	private void initView() {
		imgBack = (ImageView) findViewById(R.id.imgBack);
		imgBack.setOnClickListener(this);

		tvShowTopHint = (TextView) findViewById(R.id.tvShowTopHint);
		tvLoad = (TextView) findViewById(R.id.tvLoad);
		lyCenterShow = (LinearLayout) findViewById(R.id.lyCenterShow);

		lvLoveMsgList = (AutoListView) findViewById(R.id.lvLoveMsgList);
		lvLoveMsgList.setOnLoadListener(this);
	}

	// 初始化数据
	private void initData() {
		commonUserControler = new CommonUserControler(this);
		// A fresh empty adapter on each resume drops the rows shown before, and then page 1 is
		// fetched again.
		loveMsgListAdapter = new LoveMsgListAdapter(new ArrayList<LoveMsg>(),
				activity);
		loveMsgListAdapter.setUid(commonUserControler.getuid());

		loveMsgListAdapter.setItemClickCallBack(this);
		loveMsgListAdapter.setItemBgClickCallBack(this);

		lvLoveMsgList.setAdapter(loveMsgListAdapter);
		lvLoveMsgList.setOnLoadListener(this);

		initListData();
	}

	/**
	 * 初始化异步请求的信息列表数据
	 */
	private void initListData() {
		nowPage = 1;
		loveMsgListAdapter.clearData();
		commonUserControler.getLoveMsgList(nowPage, new CommonUserControler.ArrayListDataCallBack() {

			@Override
			public void arrayListData(int code, List arrayList, Map otherInfo) {
				tvLoad.setVisibility(View.GONE);
				lvLoveMsgList.onLoadComplete();

				// When page 1 comes back empty, the centre view and hint keep their current
				// visibility and totalPage keeps its old value.
				if (1 == code) {
					if (arrayList.size() > 0) {
						lyCenterShow.setVisibility(View.GONE);
						tvShowTopHint.setVisibility(View.VISIBLE);
						// 获取总页数
						if (otherInfo.get("totalPage") != null) {
							totalPage = Integer.parseInt(otherInfo.get(
									"totalPage").toString());
							lvLoveMsgList.setPageSize(totalPage);
						}

					}

					lvLoveMsgList.setResultSize(arrayList.size());
					loveMsgListAdapter.addData(arrayList);
				}

			}
		});

	}

	// 单击监听
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imgBack:
			finish();
			break;
		}
	}

	/**
	 * 监听加载更多
	 */
	@Override
	public void onLoad() {
		// 在当前页面未加载完，并且不是最后一页，
		if (nowPage != -1 && nowPage < totalPage) {
			// Example: with totalPage 3, successive calls fetch pages 2 and 3; at nowPage 3 the
			// guard fails and only the end toast shows.
			nowPage += 1;
			commonUserControler
					.getLoveMsgList(nowPage, new CommonUserControler.ArrayListDataCallBack() {

						@Override
						public void arrayListData(int code, List arrayList,
								Map otherInfo) {
							lvLoveMsgList.onLoadComplete();
							if (arrayList == null || arrayList.size() == 0) {
								lvLoveMsgList.setResultSize(0);
							}

							if (1 == code) {
								if (otherInfo != null
										&& otherInfo.get("count") != null) {
									// A "count" in the reply is stored as loveMsgNum, updating the
									// saved message count.
									SharedPreferences.Editor editor = userInfoSharedPreferences
											.edit();
									editor.putInt(
											"loveMsgNum",
											Integer.parseInt(otherInfo.get(
													"count").toString()));
									editor.commit();
								}
								if (arrayList != null && arrayList.size() == 0) {
									lvLoveMsgList.setResultSize(arrayList
											.size());
									// -1 blocks further requests until initListData resets nowPage
									// to 1.
									nowPage = -1;
									Toast.makeText(activity, "已经到底了~",
											Toast.LENGTH_LONG).show();
									return;
								} else {
									loveMsgListAdapter.addData(arrayList);
								}

							} else {
								// Undoing the increment makes the next onLoad request the same
								// page again.
								nowPage -= 1;
							}
						}
					});

		} else {
			lvLoveMsgList.onLoadComplete();
			Toast.makeText(activity, "已经到底了~", Toast.LENGTH_LONG).show();
		}
	}

	// 点击头像事件
	@Override
	public void returnItemClick(LoveMsg loveMsg) {
		// uid is the value initSp read from preferences; a message from that uid is the user's
		// own.
		if (loveMsg.getFromUid() == uid) {
			Toast.makeText(activity, "这是你自己~", Toast.LENGTH_LONG).show();
			return;
		}
		UserShare userShare = new UserShare();
		userShare.setUid(loveMsg.getFromUid());
		userShare.setNickName(loveMsg.getNickName());
		userShare.setUserIconS(loveMsg.getUserIconS());
		userShare.setUserIcon(loveMsg.getUserIcon());
		userShare.setSex(loveMsg.getSex());
		userShare.setAge(loveMsg.getAge());

		Intent intent = new Intent();
		intent.putExtra("userShareObj", userShare);
		intent.setClass(activity, OtherUserInfoActivity.class);
		startActivity(intent);
	}

	// 关于背景的点击事件
	@Override
	public void returnItemBgClick(LoveMsg loveMsg) {
		// Unlike the avatar tap, there is no check against the user's own uid here.
		UserShare userShare = new UserShare();
		userShare.setUid(loveMsg.getFromUid());
		userShare.setNickName(loveMsg.getNickName());
		userShare.setUserIconS(loveMsg.getUserIconS());
		userShare.setUserIcon(loveMsg.getUserIcon());
		userShare.setSex(loveMsg.getSex());
		userShare.setAge(loveMsg.getAge());
		Intent intent = new Intent();
		intent.putExtra("userShareObj", userShare);
		intent.setClass(activity, ToLoveActivity.class);
		startActivity(intent);
	}
}
