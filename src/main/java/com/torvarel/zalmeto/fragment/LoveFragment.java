/*
 * Shows a paged feed of user shares in an AutoListView and routes taps on its rows to a login
 * prompt, a VIP-restriction dialog, another activity, or a comment or delete dialog. onCreateView
 * builds the views, and initData wires the CommonUserControler and ShareListAdapter and then loads
 * page 1. onLoad fetches further pages while nowPage is below totalPage. Each network result comes
 * back through a controller callback that updates the adapter, the empty-state panel or a toast.
 * New comments are added to the share's HTML comment text in place, while deletions reload the
 * list from page 1, and the goToShare flag makes onResume reload only after a return from the
 * add-share screen.
 */
package com.torvarel.zalmeto.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torvarel.zalmeto.StudyPlan.AddMessageActivity;
import com.torvarel.zalmeto.StudyPlan.MainActivity;
import com.torvarel.zalmeto.StudyPlan.OtherUserInfoActivity;
import com.torvarel.zalmeto.StudyPlan.R;
import com.torvarel.zalmeto.StudyPlan.RechargeActivity;
import com.torvarel.zalmeto.StudyPlan.ShowBigPicActivity;
import com.torvarel.zalmeto.StudyPlan.ToLoveActivity;
import com.torvarel.zalmeto.adapter.MyCommonListAdapter.ItemDeleteClickCallBack;
import com.torvarel.zalmeto.adapter.MyCommonListAdapter.ItemReplayUserClickCallBack;
import com.torvarel.zalmeto.adapter.MyCommonListAdapter.ItemShowUserClickCallBack;
import com.torvarel.zalmeto.adapter.ShareListAdapter;
import com.torvarel.zalmeto.adapter.ShareListAdapter.CommentConClickCallBack;
import com.torvarel.zalmeto.adapter.ShareListAdapter.CommentUserShareClickCallBack;
import com.torvarel.zalmeto.adapter.ShareListAdapter.DeleteUserShareClickCallBack;
import com.torvarel.zalmeto.adapter.ShareListAdapter.IconClickCallBack;
import com.torvarel.zalmeto.adapter.ShareListAdapter.MsgClickCallBack;
import com.torvarel.zalmeto.adapter.ShareListAdapter.PicClickCallBack;
import com.torvarel.zalmeto.bean.AppComment;
import com.torvarel.zalmeto.bean.UserShare;
import com.torvarel.zalmeto.common.AutoListView;
import com.torvarel.zalmeto.common.AutoListView.OnLoadListener;
import com.torvarel.zalmeto.common.MyConfig;
import com.torvarel.zalmeto.control.CommonUserControler;
import com.torvarel.zalmeto.control.CommonUserControler.ArrayListDataCallBack;
import com.torvarel.zalmeto.control.CommonUserControler.StringDataCallBack;
import com.torvarel.zalmeto.dialogs.ListViewDialog;
import com.torvarel.zalmeto.tool.TimeDeailTool;
import com.torvarel.zalmeto.ui.MyDialog;
import com.torvarel.zalmeto.ui.MyDialog.Dialogcallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class LoveFragment extends BaseFragment implements OnClickListener,OnLoadListener,IconClickCallBack,MsgClickCallBack,
PicClickCallBack,DeleteUserShareClickCallBack,CommentUserShareClickCallBack,CommentConClickCallBack,ItemDeleteClickCallBack,
ItemReplayUserClickCallBack,ItemShowUserClickCallBack{
	private CommonUserControler commonUserControler;
	
	private View view;
	/**
	 * Static, so a single slot is shared by every LoveFragment instance; it holds the most recent
	 * expiry or VIP-limit dialog and is replaced each time one is shown.
	 */
	private static MyDialog noTimeDialog;
	MyDialog deleteShareDia;
	/**
	 * Reused for three dialogs: adding a comment, replying to one and confirming a comment delete.
	 */
	private MyDialog commentShareDia;
	private MyDialog myDialog;
	private TextView tvTopLeft;
	private LinearLayout lyAddShare,lyCenterShow;
	private TextView tvCenterShow,tvLoad;
	
	/**
	 * Used as the author name when a newly posted comment is added to the local comment HTML.
	 */
	private String nickName="";
	private int sex=-1;
	
	
	private Activity activity; 
	/**
	 * Page numbers start at 1; -1 means a later page came back empty, which stops all further
	 * load-more fetches.
	 */
	private int nowPage=1;
	/**
	 * Stays 0 until a successful first-page response carries totalPage; while it is 0, onLoad
	 * never fetches.
	 */
	private int totalPage=0;
	private AutoListView lvShareList;
	private ShareListAdapter shareListAdapter;
	
	private ListViewDialog listViewDialog;
	
	/**
	 * Set to true only just before AddMessageActivity opens; the other navigations clear it, so
	 * returning from them does not reload the feed.
	 */
	private boolean goToShare=false;
	
	@Override
	public void onStart() {
		super.onStart();
		// Runs on every start, not only on first creation.
		verifyStoragePermissions(getActivity());
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity=getActivity();
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		view = inflater.inflate(R.layout.love, null);
		initView();
		initData();
		return view;
	}
	
	private void initView(){
		tvTopLeft=(TextView)view.findViewById(R.id.tvTopLeft);
		lyAddShare=(LinearLayout)view.findViewById(R.id.lyAddShare);
		lyAddShare.setOnClickListener(this);
		
		lyCenterShow=(LinearLayout)view.findViewById(R.id.lyCenterShow);
		tvCenterShow=(TextView)view.findViewById(R.id.tvCenterShow);
		tvLoad=(TextView)view.findViewById(R.id.tvLoad);
		
		lvShareList=(AutoListView)view.findViewById(R.id.lvShareList);
		// onLoad receives this list's load-more requests.
		lvShareList.setOnLoadListener(this);
	}
	
	private void initData(){
		// Creates the cache directory up front if it does not exist.
		File dir=new File(MyConfig.cachePath);
		if(dir.exists()==false){
			dir.mkdirs();
		}
		
		nickName=userInfoSharedPreferences.getString("nickName", "");
		sex=userInfoSharedPreferences.getInt("sex", -1);
		
		commonUserControler=new CommonUserControler(activity);
		
		// The adapter starts empty, and rows arrive through addData in the load callbacks; the
		// click callbacks registered below all point back to this fragment.
		shareListAdapter=new ShareListAdapter(new ArrayList<UserShare>(),activity);
		shareListAdapter.setIconClickCallBack(this);
		shareListAdapter.setMsgClickCallBack(this);
		shareListAdapter.setPicClickCallBack(this);
		shareListAdapter.setCommentUserShareClickCallBack(this);
		shareListAdapter.setCommentConClickCallBack(this);
		lvShareList.setAdapter(shareListAdapter);
		shareListAdapter.setUid(uid);
		// Only the three listed user names get the delete callback and a visible delete control;
		// every other user has the delete control hidden.
		if(userName.equals("13000000000")||userName.equals("admin")||userName.equals("haode")){
			shareListAdapter.setDeleteUserShareClickCallBack(this);
			shareListAdapter.setDeleteTvShow(true);
		}else{
			shareListAdapter.setDeleteTvShow(false);
		}
		
		initUserShareListData();
	}
	
	private void initUserShareListData(){
		// Resets paging and clears the rows before the fetch, so a reload always starts again from
		// page 1.
		nowPage=1;
		lyCenterShow.setVisibility(View.VISIBLE);
		tvCenterShow.setText("先交个朋友，才是正经事~");
		shareListAdapter.clearData();
		commonUserControler.getShareListByPage(nowPage, new ArrayListDataCallBack() {
			@Override
			public void arrayListData(int result, List list,Map map) {
				// The loading text and the placeholder are hidden whatever the result; the failure
				// branch shows the placeholder again with a network-error message.
				tvLoad.setVisibility(View.GONE);
				tvCenterShow.setVisibility(View.GONE);
				lyCenterShow.setVisibility(View.GONE);
				lvShareList.onLoadComplete();	
				if(1==result){
					if(map.get("totalPage")!=null){
						// A totalPage of "5" in the map gives totalPage 5, which is also passed to
						// the list as its page count; if the key is missing, the previous value is
						// kept.
						totalPage=Integer.parseInt(map.get("totalPage").toString());
						lvShareList.setPageSize(totalPage);
					}
					shareListAdapter.addData(list);
				}else{
					lvShareList.setResultSize(0);
					lyCenterShow.setVisibility(View.VISIBLE);
					tvCenterShow.setVisibility(View.VISIBLE);
					tvCenterShow.setText("网络异常~");
					lvShareList.onLoadComplete();	
				}
				
			}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The flag is cleared before the reload so that the next resume does not reload again.
		if(goToShare){
			goToShare=false;
			initUserShareListData();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.lyAddShare:
			// Without a login (uid 0), MainActivity shows its login screen and nothing else
			// happens.
			if(uid==0){
				((MainActivity)getActivity()).showLogin();
				return;
			}
			// Despite its name, endMilis holds seconds and is compared with toTime in the same
			// unit: with toTime 1000 and a current time of 1500, the result is -500, so the expiry
			// dialog appears.
			long endMilis = new Date().getTime()/1000;
			long result = toTime - endMilis;
			// The expiry dialog applies only when ifFirstPay is 1; accepting it opens
			// RechargeActivity.
			if(result<0&&uid!=0&& ifFirstPay==1){
		    	noTimeDialog=new MyDialog(activity,2, "changeButtonText", "延期");
		    	noTimeDialog.setContent("您的使用时间已到期");
		    	noTimeDialog.setCanceledOnTouchOutside(false);
		    	noTimeDialog.show();
		    	noTimeDialog.setDialogCallback(new Dialogcallback() {
					@Override
					public void wichClick(Boolean isOk) {
						if(isOk){
							startActivity(new Intent(activity,RechargeActivity.class));
						}
					}
				});
		    	return;
			}
			
			// The VIP check runs after the expiry check, so an expired account sees the expiry
			// dialog instead.
			if(vipCanDo()){
				return;
			}
			
			goToShare=true;
			Intent intent=new Intent();
			intent.setClass(activity, AddMessageActivity.class);
			startActivity(intent);
			
			break;
		}
	}
	
	
	/**
	 * Returns true when it has blocked the action and shown the VIP dialog, so callers return at
	 * once; it returns false whenever ifFirstPay is not 1.
	 */
	private boolean vipCanDo(){
		if(ifFirstPay==1){
	    	noTimeDialog=new MyDialog(activity,2, "changeButtonText", "访问受限");
	    	noTimeDialog.setContent("只有VIP用户具有该权限~");
	    	noTimeDialog.setCanceledOnTouchOutside(false);
	    	noTimeDialog.show();
	    	noTimeDialog.setDialogCallback(new Dialogcallback() {
				@Override
				public void wichClick(Boolean isOk) {
					if(isOk){
						startActivity(new Intent(activity,RechargeActivity.class));
					}
				}
			});
	    	return true;
		}
		return false;
	}

	@Override
	public void onLoad() {
		// With totalPage 3, successive calls fetch pages 2 and 3; after that, 3<3 is false and
		// only the end-of-list toast appears.
		if(nowPage!=-1 && nowPage<totalPage){
			nowPage++;
			commonUserControler.getShareListByPage(nowPage, new ArrayListDataCallBack() {
				@Override
				public void arrayListData(int result, List list,Map map) {
					tvLoad.setVisibility(View.GONE);
					lvShareList.onLoadComplete();		
					if(1==result){
						// A successful but empty page sets the -1 sentinel and shows the
						// end-of-list toast.
						if(list!=null&&list.size()==0){
							nowPage=-1;
							Toast.makeText(activity, "已经到底了~",Toast.LENGTH_LONG).show();
						}else{
							shareListAdapter.addData(list);
						}
					}else{
						// On failure, the page number is rolled back so that the next scroll
						// retries the same page.
						nowPage--;
					}
				}
			});
		}else{
			// onLoadComplete is still called here so that the list leaves its loading state even
			// when nothing is fetched.
			lvShareList.onLoadComplete();		
			Toast.makeText(activity, "已经到底了~",Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void returnIconUserShare(UserShare userShare) {	
		// The login check comes before the VIP check here.
		if(uid==0){
			((MainActivity)getActivity()).showLogin();
			return;
		}
		if(vipCanDo()){
			return;
		}
		if(userShare!=null){
			goToShare=false;
			Intent intent=new Intent();
			intent.putExtra("userShareObj", userShare);
			intent.setClass(activity, OtherUserInfoActivity.class);
			startActivity(intent);
		}
	}
	
	@Override
	public void returnLoveUserShare(UserShare userShare) {
		if(uid==0){
			((MainActivity)getActivity()).showLogin();
			return;
		}
		if(vipCanDo()){
			return;
		}
		if(userShare!=null){
			goToShare=false;
			Intent intent=new Intent();
			intent.putExtra("userShareObj", userShare);
			intent.setClass(activity, ToLoveActivity.class);
			startActivity(intent);
		}
	}
	
	@Override
	public void returnPicUserShare(UserShare userShare) {
		// Unlike the other row actions, opening a picture has no login or VIP check.
		if(userShare!=null){
			goToShare=false;
			Intent intent=new Intent();
			intent.putExtra("userShareObj", userShare);
			intent.setClass(activity, ShowBigPicActivity.class);
			startActivity(intent);
		}
	}

	@Override
	public void returnDeleteUserShare(final UserShare userShare) {
		if(userShare!=null){
			// Dialog type 2 is the yes/no confirmation form used for the deletes and the VIP and
			// expiry dialogs.
			deleteShareDia=new MyDialog(activity,2, "", "");
			deleteShareDia.setContent("确定删此条信息的？");
			deleteShareDia.show();
			deleteShareDia.setDialogCallback(new Dialogcallback() {
				
				@Override
				public void wichClick(Boolean isOk) {
					if(isOk){
						Toast.makeText(activity, "删除中，请稍等..", Toast.LENGTH_LONG).show();
						commonUserControler.doDeleteUserShareById(userShare.getId(), new StringDataCallBack() {
							@Override
							public void stringData(int result,String msg) {
								
								if(1==result){
									Toast.makeText(activity, "删除成功！", Toast.LENGTH_LONG).show();
									// Both success and a result of 0 rerun initData, which rereads
									// the preferences, builds a new controller and adapter, and
									// reloads page 1; any other result code does nothing.
									LoveFragment.this.initData();
								}else if(result==0){
									Toast.makeText(activity, "删除失败！", Toast.LENGTH_LONG).show();
									LoveFragment.this.initData();
								}
								
							}
						});
					}
				}
			});
		}
	}
	
	@Override
	public void returnCommentUserShare(final UserShare userShare) {
		//评论朋友圈
		if(vipCanDo()){
			return;
		}
		if(userShare!=null){
			// Dialog type 4 is the form with a text field, whose content is read back through
			// getEditTextCon.
			commentShareDia=new MyDialog(activity,4, "", "");	
			commentShareDia.setTitle("评论");
			commentShareDia.show();
			commentShareDia.setDialogCallback(new Dialogcallback() {
				
				@Override
				public void wichClick(Boolean isOk) {
					if(isOk){
						AppComment appComment=new AppComment();
						appComment.setFromUid(uid);
						// The comment is attached to the share by its id.
						appComment.setToaid(userShare.getId());
						appComment.setContent(commentShareDia.getEditTextCon().toString());
						
						Toast.makeText(activity, "正在提交评论，请稍等..", Toast.LENGTH_LONG).show();
						commonUserControler.doAddComment(appComment, new StringDataCallBack() {
							@Override
							public void stringData(int result,String msg) {
								if(1==result){
									Toast.makeText(activity, "提交成功!", Toast.LENGTH_LONG).show();
									// After a successful post, the comment is appended to the
									// share's HTML text locally instead of refetching. The text is
									// the comment as sent, and the timestamp is seconds*1000
									// converted to milliseconds for Date.
									String comment=userShare.getCommentAreaText()+
											"<strong>"+nickName+":</strong>"+
											appComment.getContent()+
											"&nbsp; &nbsp;"+
											simpleDateFormat.format(new Date(1000L*TimeDeailTool.getNowTime()))+
											"<br/>";
									userShare.setCommentAreaText(comment);
									shareListAdapter.updateComment(userShare);
								}
							}
						});
					}
				}
			});
		}
	}

	@Override
	public void returnCommentConUserShare(UserShare userShare) {
		if(userShare!=null){
			// Opens a list of the share's comments; setListCallBackObj sends that list's delete,
			// reply and show-user item clicks back to the handlers below.
			listViewDialog=new ListViewDialog(activity, R.layout.content_dialog, R.id.lv,"AppComment");	
			listViewDialog.setUid(uid);
			listViewDialog.origionData(userShare);
			listViewDialog.setData(userShare.getAppCommonList());
			listViewDialog.setListCallBackObj(this);
			listViewDialog.show();
		}
	}
	

	@Override
	public void returnItemShowUserClick(UserShare userShare) {
		// Here the VIP check comes before the login check, the reverse of the order in
		// returnIconUserShare.
		if(vipCanDo()){
			return;
		}
		if(uid==0){
			((MainActivity)getActivity()).showLogin();
			return;
		}
		if(userShare!=null){
			goToShare=false;
			Intent intent=new Intent();
			intent.putExtra("userShareObj", userShare);
			intent.setClass(activity, OtherUserInfoActivity.class);
			startActivity(intent);
		}
	}

	@Override
	public void returnItemReplayUserClick(final UserShare userShare,AppComment tmpComentObj) {
		//回复评论
		if(vipCanDo()){
			return;
		}
		// listViewDialog was set by returnCommentConUserShare, which opened the comment list these
		// item clicks come from, and it is closed before the reply dialog opens.
		listViewDialog.dismiss();
		if(tmpComentObj!=null){
			commentShareDia=new MyDialog(activity,4, "", "");	
			commentShareDia.setTitle("回复评论");
			// The text field is prefilled, so the posted content starts with "@nickname:" unless
			// the user deletes it.
			commentShareDia.setEditTextCon("@"+tmpComentObj.getNickName()+":");
			commentShareDia.show();
			commentShareDia.setDialogCallback(new Dialogcallback() {
				
				@Override
				public void wichClick(Boolean isOk) {
					if(isOk){
						AppComment appComment=new AppComment();
						appComment.setFromUid(uid);
						// A reply is stored as a new comment on the same share rather than being
						// linked to the comment it answers.
						appComment.setToaid(userShare.getId());
						appComment.setContent(commentShareDia.getEditTextCon().toString());
						
						Toast.makeText(activity, "正在提交评论，请稍等..", Toast.LENGTH_LONG).show();
						commonUserControler.doAddComment(appComment, new StringDataCallBack() {
							@Override
							public void stringData(int result,String msg) {
								if(1==result){
									Toast.makeText(activity, "提交成功!", Toast.LENGTH_LONG).show();
									// The same local update as in returnCommentUserShare: the new
									// line is appended to the share's comment HTML and the row is
									// refreshed.
									String comment=userShare.getCommentAreaText()+
											"<strong>"+nickName+":</strong>"+
											appComment.getContent()+
											"&nbsp; &nbsp;"+
											simpleDateFormat.format(new Date(1000L*TimeDeailTool.getNowTime()))+
											"<br/>";
									userShare.setCommentAreaText(comment);
									shareListAdapter.updateComment(userShare);
								}
							}
						});
					}
				}
			});
		}
	}

	@Override
	public void returnDeleteClick(final AppComment appComment) {
		// The comment list is closed before the confirmation dialog opens.
		listViewDialog.dismiss();
		if(appComment!=null){
			commentShareDia=new MyDialog(activity,2, "", "");	
			commentShareDia.setTitle("提示");
			commentShareDia.setContent("是否确认删除该条评论?");
			commentShareDia.show();
			commentShareDia.setDialogCallback(new Dialogcallback() {
				@Override
				public void wichClick(Boolean isOk) {
					if(isOk){
						Toast.makeText(activity, "正在删除，请稍等..", Toast.LENGTH_LONG).show();
						commonUserControler.doDeleteAppCommentByid(appComment, new StringDataCallBack() {
							@Override
							public void stringData(int result,String msg) {
								if(1==result){
									Toast.makeText(activity, "删除成功!", Toast.LENGTH_LONG).show();
									// A removed comment is handled by reloading from page 1 rather
									// than by editing commentAreaText, which also drops any later
									// pages already loaded.
									initUserShareListData();
								}
							}
						});
					}
				}
			});
		}
	}

}
