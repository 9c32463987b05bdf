/*
 * A paged list of users who liked the current user, loaded into an AutoListView through
 * CommonUserControler.getLoveMsgList. onCreate marks likes as read once by copying
 * "trueLoveMsgNum" into "loveMsgNum" and clearing "imgUserCircleShow". Each onResume rebuilds the
 * controller and adapter and reloads page 1. onLoad then fetches later pages until nowPage reaches
 * totalPage or holds the -1 end marker. Tapping an avatar opens OtherUserInfoActivity, and tapping
 * the row opens ToLoveActivity; both get a UserShare copied from the LoveMsg under "userShareObj".
 */
package com.torvarel.zalmeto.StudyPlan;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torvarel.zalmeto.adapter.LoveMsgListAdapter;
import com.torvarel.zalmeto.bean.LoveMsg;
import com.torvarel.zalmeto.bean.UserShare;
import com.torvarel.zalmeto.common.AutoListView;
import com.torvarel.zalmeto.control.CommonUserControler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 赞过的人
 */
public class LoveMsgActivity extends BaseActivity implements View.OnClickListener,AutoListView.OnLoadListener,
		LoveMsgListAdapter.ItemClickCallBack,LoveMsgListAdapter.ItemBgClickCallBack{
	
	private ImageView imgBack;
	private TextView tvShowTopHint;//顶部提示
	private TextView tvLoad;
	private LinearLayout lyCenterShow;//中控提示
	private AutoListView lvLoveMsgList;	// 赞列表
	private LoveMsgListAdapter loveMsgListAdapter;// 消息列表适应器
	
	private CommonUserControler commonUserControler;//用户控制器
	
	/**
	 * 1-based; -1 marks that a later page came back empty and blocks onLoad until initListData
	 * resets it to 1.
	 */
	private int nowPage=1;//当前页
	/**
	 * Stays 0 until a non-empty first page reports "totalPage"; while 0, onLoad stops at once
	 * because 1 >= 0.
	 */
	private int totalPage=0;	// 总页数
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_love);
		
		//把未读赞数置为已读
		SharedPreferences.Editor editor=userInfoSharedPreferences.edit();
		// Done only in onCreate, so returning to this screen through onResume does not mark newer
		// likes as read.
		editor.putInt("loveMsgNum", userInfoSharedPreferences.getInt("trueLoveMsgNum", 0));//没读的赞数置为零
		editor.putBoolean("imgUserCircleShow",false);//去掉赞数提示
		editor.commit();

		initView();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Reloading here refreshes the list after returning from a profile, but drops any later
		// pages already loaded.
		initData();
	}
	
	private void initView() {
		imgBack = (ImageView) findViewById(R.id.imgBack);
		imgBack.setOnClickListener(this);//返回键监听
		tvShowTopHint = (TextView) findViewById(R.id.tvShowTopHint);
		tvLoad = (TextView) findViewById(R.id.tvLoad);
		lyCenterShow=(LinearLayout) findViewById(R.id.lyCenterShow);
		lvLoveMsgList=(AutoListView) findViewById(R.id.lvLoveMsgList);
		lvLoveMsgList.setOnLoadListener(this);//加载监听
	}

	private void initData() {
		commonUserControler=new CommonUserControler(this);
		//初始化消息列表
		loveMsgListAdapter=new LoveMsgListAdapter(
				new ArrayList<LoveMsg>(),activity);
		loveMsgListAdapter.setUid(commonUserControler.getuid());
		loveMsgListAdapter.setItemClickCallBack(this);
		loveMsgListAdapter.setItemBgClickCallBack(this);
		lvLoveMsgList.setAdapter(loveMsgListAdapter);
		lvLoveMsgList.setOnLoadListener(this);
		 //初始化列表
		initListData();
	}
	
	private void initListData() {
		 // The page is reset and the adapter cleared before the request, so old and new rows never
		 // mix.
		 nowPage=1;
		 loveMsgListAdapter.clearData();
		 commonUserControler.getLoveMsgList(nowPage, new CommonUserControler.ArrayListDataCallBack(){
			@Override
			public void arrayListData(int flags, List<?> listData,
					Map<String, Object> map) {
				 // Loading text and the list's load state are cleared whatever the flags are.
				 tvLoad.setVisibility(View.GONE);
	             lvLoveMsgList.onLoadComplete();
				if(1==flags){
					//隐藏中间提示，显示顶部提示，设置总页数
					if (listData.size() > 0) {
						lyCenterShow.setVisibility(View.GONE);
						tvShowTopHint.setVisibility(View.VISIBLE);
						
						if(map.get("totalPage")!=null){
							totalPage=Integer.parseInt(map.get("totalPage").toString());
							lvLoveMsgList.setPageSize(totalPage);
						}
					}
					// Passed even when the size is 0, so the list knows the first page was empty.
					lvLoveMsgList.setResultSize(listData.size());
					loveMsgListAdapter.addData((List<LoveMsg>)listData);
				}
			}});
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.imgBack:
			finish();
			break;
		default:
			break;
		}
	}

	@Override// 监听底部加载显示
	public void onLoad() {
		// Example: with totalPage 3, two scrolls load pages 2 and 3; at nowPage 3 the next scroll
		// shows the end toast without a request.
		if (nowPage==-1||nowPage >= totalPage) {
			lvLoveMsgList.onLoadComplete();
			Toast.makeText(this.activity, "已经到底了~", Toast.LENGTH_LONG).show();
			return;
		}
		nowPage++;
		commonUserControler.getLoveMsgList(nowPage,new CommonUserControler.ArrayListDataCallBack(){
			@Override
			public void arrayListData(int flags, List<?> listData,
					Map<String, Object> map) {
				lvLoveMsgList.onLoadComplete();
				// A null or empty result sets the result size to 0 before the flag is looked at.
				if (listData == null || listData.size() == 0){
					lvLoveMsgList.setResultSize(0);
				}
				
				if(1==flags){
					if(map!=null&&map.get("count")!=null){
						//更新总赞数
						SharedPreferences.Editor editor=userInfoSharedPreferences.edit();
						// Overwrites the "loveMsgNum" value written in onCreate with the server's
						// "count".
						editor.putInt("loveMsgNum", Integer.parseInt(map.get("count").toString()));
						editor.commit();
					}
					if((listData!=null&&listData.size() == 0)){
						lvLoveMsgList.setResultSize(listData.size());
						// The -1 marker makes every later onLoad stop at once.
						nowPage=-1;
						Toast.makeText(activity, "已经到底了~", Toast.LENGTH_LONG).show();
						return;
					}else{
						loveMsgListAdapter.addData((List<LoveMsg>)listData);
					}
				}else{
					// On failure the page goes back, so the next scroll asks for the same page
					// again.
					nowPage--;
				}	
			}
		});
	}

	@Override//点击头像
	public void returnItemClick(LoveMsg lvLove) {
		// Compared with ==, so a like from the user's own uid shows a toast instead of opening a
		// profile.
		if(lvLove.getFromUid()==this.uid){
			Toast.makeText(activity, "这是你自己~", Toast.LENGTH_LONG).show();
			return;
		}
		UserShare userShare = new UserShare();
		userShare.setUid(lvLove.getFromUid());
		userShare.setNickName(lvLove.getNickName());
		userShare.setUserIconS(lvLove.getUserIconS());
		userShare.setUserIconSUrl(lvLove.getUserIconSUrl());
		userShare.setUserIcon(lvLove.getUserIcon());
		userShare.setSex(lvLove.getSex());
		userShare.setAge(lvLove.getAge());
		Intent in = new Intent();
		in.putExtra("userShareObj", userShare);//传递用户信息
		in.setClass(activity, OtherUserInfoActivity.class);
		startActivity(in);
	}

	@Override//点击文字（ToLove）
	public void returnItemBgClick(LoveMsg lvLove) {
		// Built like the avatar case, but the result goes to ToLoveActivity under the same
		// "userShareObj" key.
		UserShare userShare = new UserShare();
		userShare.setUid(lvLove.getFromUid());
		userShare.setNickName(lvLove.getNickName());
		userShare.setUserIconS(lvLove.getUserIconS());
		userShare.setUserIcon(lvLove.getUserIcon());
		userShare.setSex(lvLove.getSex());
		userShare.setAge(lvLove.getAge());
		Intent in=new Intent();
		in.putExtra("userShareObj", userShare);
		in.setClass(activity, ToLoveActivity.class);
		startActivity(in);
	}
	
}
