/*
 * Shows a paged list of resources, loading page 1 through CommonUserControler when the view is
 * built and further pages when AutoListView asks for more. nowPage and totalPage are shared by the
 * first-page load and onLoad to decide whether another page may be fetched. The adapter reports
 * item button taps back through returnCommonButtonResource. That method checks the user's login,
 * then expiry, then the free flag, and ends in the login screen, a recharge dialog or video
 * playback.
 */
package com.torvarel.zalmeto.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torvarel.zalmeto.StudyPlan.MainActivity;
import com.torvarel.zalmeto.StudyPlan.PlayVideoActivity;
import com.torvarel.zalmeto.StudyPlan.R;
import com.torvarel.zalmeto.StudyPlan.RechargeActivity;
import com.torvarel.zalmeto.adapter.ResourceListAdapter;
import com.torvarel.zalmeto.bean.Resource;
import com.torvarel.zalmeto.common.AutoListView;
import com.torvarel.zalmeto.control.CommonUserControler;
import com.torvarel.zalmeto.ui.MyDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Acts as its own load-more listener and as the adapter's button callback, so both list paging and
 * item taps come back to this instance.
 */
public class ResourceFragment extends BaseFragment  implements View.OnClickListener,
        AutoListView.OnLoadListener, ResourceListAdapter.CommonButtonClickCallBack{
    private Activity activity;
    private View view;
    private String nickName = "";
    private int sex = -1;
    private TextView tvLoad;
    private CommonUserControler commonUserControler;

    private LinearLayout lyCenterShow;
    private AutoListView lvResourceList;
    private TextView tvCenterShow;
    private ResourceListAdapter resourceListAdapter ;
    /**
     * Starts at 1 for each reload; -1 means an empty page came back and paging has stopped.
     */
    private int nowPage = 1;
    /**
     * Stays 0 until a successful first-page response carries totalPage, so onLoad refuses to page
     * before then.
     */
    private int totalPage = 0;
    private boolean goToShare = false;

    private MyDialog myDialog;
    private static  MyDialog noTimeDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        view = inflater.inflate(R.layout.resource, null);
        initView();
        initData();
        return view;
    }
    private void initView(){

        lyCenterShow =(LinearLayout) view.findViewById(R.id.lyCenterShow);
        tvCenterShow = (TextView) view.findViewById(R.id.tvCenterShow);
        tvLoad = (TextView) view.findViewById(R.id.tvLoad);
        lvResourceList = (AutoListView) view.findViewById(R.id.lvResourceList);
        lvResourceList.setOnLoadListener(this);
    }
    /**
     * Must run after initView because it attaches the adapter to lvResourceList; uid and
     * ifFirstPay are inherited fields read when the adapter is set up.
     */
    private void initData(){

        nickName= userInfoSharedPreferences.getString("nickName", "");
        sex = userInfoSharedPreferences.getInt("sex", -1);
        commonUserControler = new CommonUserControler(activity);
        resourceListAdapter = new ResourceListAdapter(new ArrayList<Resource>(),activity);
        resourceListAdapter.setCommonButtonClickCallBack(this);
        lvResourceList.setAdapter(resourceListAdapter);
        resourceListAdapter.setUid(uid);
        initResourceListData();
    }

    /**
     * Resets paging and clears the adapter, so a reload replaces the list instead of appending to
     * it; the hint text stays visible until the callback hides it.
     */
    private void initResourceListData() {
        nowPage = 1;
        lyCenterShow.setVisibility(View.VISIBLE);
        tvCenterShow.setText("我们不提供知识，我们只提供举一反三的方法~");
        resourceListAdapter.clearData();
        resourceListAdapter.setIfFirstPay(ifFirstPay);
        commonUserControler.getResourceListByPage(nowPage,new CommonUserControler.ArrayListDataCallBack() {
            @SuppressWarnings("rawtypes")
            @Override
            public void arrayListData(int serverCode, List dataList,
                                      Map hashMap) {
                tvLoad.setVisibility(View.GONE);
                tvCenterShow.setVisibility(View.GONE);
                lyCenterShow.setVisibility(View.GONE);
                // Called on every response, success or failure, so the list's loading state is
                // always released.
                lvResourceList.onLoadComplete();
                // A serverCode of 1 is the only value treated as success.
                if (1 == serverCode) {
                    if(hashMap.get("totalPage") != null){
                        // Parses the value's string form, so a non-integer totalPage would throw
                        // NumberFormatException here.
                        totalPage = Integer.parseInt(hashMap.get("totalPage").toString());
                        lvResourceList.setPageSize(totalPage);
                    }
                    resourceListAdapter.addData(dataList);
                } else {
                    // A null list shows the network message and an empty list shows the no-data
                    // message; any other failing list leaves the earlier hint text in place.
                    lvResourceList.setResultSize(0);
                    lyCenterShow.setVisibility(View.VISIBLE);
                    tvCenterShow.setVisibility(View.VISIBLE);

                    if(dataList == null ){
                        tvCenterShow.setText("请打开网络~");
                    }else if(dataList.size() == 0){
                        tvCenterShow.setText("暂无数据~");
                    }
                    lvResourceList.onLoadComplete();
                }
            }
        });
    }




    @Override
    public void onResume() {
        super.onResume();
        // Reloads from page 1 only when goToShare is set.
        if (goToShare) {
            initResourceListData();
        }
    }



    @Override
    public void onClick(View v) {
        switch(v.getId()){
        }
    }


    /**
     * For example, with totalPage 3 the calls go from page 1 to 2 and then to 3; at 3 the test 3 <
     * 3 fails, so the else branch shows the end toast.
     */
    @Override
    public void onLoad() {
        if( nowPage!= -1 && nowPage < totalPage){
            nowPage ++;
            commonUserControler.getResourceListByPage(nowPage,
                    new CommonUserControler.ArrayListDataCallBack() {

                        @SuppressWarnings("rawtypes")
                        @Override
                        public void arrayListData(int serverCode, List dataList,
                                                  Map hashMap) {
                            tvLoad.setVisibility(View.GONE);
                            lvResourceList.onLoadComplete();
                            if (1 == serverCode) {
                                // An empty page sets nowPage to -1, so every later onLoad goes
                                // straight to the end toast.
                                if(dataList!=null&&dataList.size()==0){
                                    nowPage = -1;
                                    Toast.makeText(activity, "已经到底了~",
                                            Toast.LENGTH_LONG).show();
                                }else{
                                    resourceListAdapter.addData(dataList);
                                }
                            }else{
                                // A failed request rolls the counter back, so the next onLoad
                                // retries the same page.
                                nowPage--;
                            }
                        }
                    });
        }else{
            lvResourceList.onLoadComplete();
            Toast.makeText(activity, "已经到底了~", Toast.LENGTH_LONG).show();
        }

    }
    /**
     * The checks run in order: not logged in opens login, an expired paid user gets the renewal
     * dialog, and a non-free resource for such a user gets the VIP dialog. Otherwise the video
     * plays.
     */
    @Override
    public void returnCommonButtonResource(final Resource resourceObj) {
        if(uid == 0){
            ((MainActivity)getActivity()).showLogin();
            return;
        }

        // Current time in seconds. toTime is compared on the same scale, e.g. toTime 1000 and time
        // 1001 give -1, which counts as expired.
        long time = new Date().getTime() / 1000;
        if((toTime - time)< 0 && uid != 0 && ifFirstPay == 1){
            noTimeDialog = new MyDialog(activity,2,"changeButtonText","延期");
            noTimeDialog.setContent("您的使用时间已到期");
            noTimeDialog.setCanceledOnTouchOutside(false);
            noTimeDialog.show();
            noTimeDialog.setDialogCallback(new MyDialog.Dialogcallback() {
                @Override
                public void wichClick(Boolean flag) {
                    if (flag) {
                        startActivity(new Intent(activity, RechargeActivity.class));
                    }
                }
            });
            return;
        }

        if(resourceObj != null){
            // Only a resource with ifFree 0 is blocked, and only when ifFirstPay is 1; every other
            // non-null resource opens PlayVideoActivity.
            if((resourceObj.getIfFree()==0 && ifFirstPay == 1)){
                noTimeDialog = new MyDialog(activity,2,"changeButtonText","延期");
                noTimeDialog.setContent("仅终身免费用户拥有此特权，是否认证为VIP?");
                noTimeDialog.setCanceledOnTouchOutside(false);
                noTimeDialog.show();
                noTimeDialog.setDialogCallback(new MyDialog.Dialogcallback() {
                    @Override
                    public void wichClick(Boolean flag) {
                        if (flag){
                            startActivity(new Intent(activity,RechargeActivity.class));
                        }
                    }
                });
            }else{
                Intent intent = new Intent();
                // Passing the whole object as an extra requires Resource to be Serializable or
                // Parcelable.
                intent.putExtra("resourceObj", resourceObj);
                intent.setClass(activity, PlayVideoActivity.class);
                startActivity(intent);
            }
        }
    }




}
