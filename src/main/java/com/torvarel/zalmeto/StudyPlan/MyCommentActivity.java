/*
 * Shows the current user's comments in an AutoListView, starting at page 1 on every resume and
 * loading later pages through onLoad. initData rebuilds the controller and an empty adapter, then
 * initListData fetches page 1 and sets totalPage and the list's page size. onLoad requests one
 * more page at a time until nowPage reaches totalPage or an empty page sets nowPage to -1. The
 * item click callbacks are empty.
 */
package com.torvarel.zalmeto.StudyPlan;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torvarel.zalmeto.adapter.LoveMsgListAdapter;
import com.torvarel.zalmeto.adapter.MyCommonListAdapter;
import com.torvarel.zalmeto.bean.LoveMsg;
import com.torvarel.zalmeto.common.AutoListView;
import com.torvarel.zalmeto.control.CommonUserControler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Lists the comments the current user wrote page by page, with pull-to-load driven by nowPage and
 * totalPage.
 */
public class MyCommentActivity extends BaseActivity implements View.OnClickListener,AutoListView.OnLoadListener,LoveMsgListAdapter.ItemClickCallBack,LoveMsgListAdapter.ItemBgClickCallBack{
    private ImageView imgBack;
    private AutoListView lvMyCommonList;
    private MyCommonListAdapter myCommonListAdapter;
    private TextView tvShowTopHint,tvLoad;
    private LinearLayout lyCenterShow;
    private CommonUserControler commonUserControler;
    //初始化请求加载第几页的数据
    private int nowPage = 1;
    /**
     * Stays 0 until page 1 comes back non-empty with a totalPage entry; while it is 0, onLoad
     * refuses every request.
     */
    private int totalPage = 0;

    //初始化一下界面要用到的空间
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

    /**
     * 初始化界面控件并设置返回按钮和列表加载的监听
     */
    private void initView(){

        imgBack = (ImageView) findViewById(R.id.imgBack);
        imgBack.setOnClickListener(this);
        tvShowTopHint = (TextView) findViewById(R.id.tvShowTopHint);
        tvLoad = (TextView) findViewById(R.id.tvLoad);
        lyCenterShow = (LinearLayout) findViewById(R.id.lyCenterShow);
        lvMyCommonList = (AutoListView) findViewById(R.id.lvMyCommonList);
        lvMyCommonList.setOnLoadListener(this);

    }

    /**
     * 初始化列表适配器并加载第一页数据
     */
    private void initData(){

        // Recreated on every resume, together with the adapter, so a return to this screen
        // discards loaded pages and starts again.
        commonUserControler = new CommonUserControler(MyCommentActivity.this);

        myCommonListAdapter = new MyCommonListAdapter(new ArrayList<>(),activity);
        myCommonListAdapter.setUid(commonUserControler.getuid());
        // 给listview的adapter赋值
        lvMyCommonList.setAdapter(myCommonListAdapter);
        // 设置listview的下拉加载事件
        lvMyCommonList.setOnLoadListener(this);

        initListData();
    }

    /**
     * 初始化列表信息
     */
    private void initListData(){
        // Resetting to 1 also clears the -1 end marker that onLoad sets.
        nowPage = 1;
        myCommonListAdapter.clearData();
        commonUserControler.getMyCommentList(nowPage, new CommonUserControler.ArrayListDataCallBack() {
            @Override
            public void arrayListData(int resultCode, List arrayList, Map dataInfo) {
                tvLoad.setVisibility(View.GONE);
                lvMyCommonList.onLoadComplete();
                // Results are added only for code 1; an empty first page keeps lyCenterShow
                // visible and leaves totalPage unchanged.
                if(1==resultCode){
                    if(arrayList.size()>0){
                        lyCenterShow.setVisibility(View.GONE);
                        tvShowTopHint.setVisibility(View.VISIBLE);
                        if(dataInfo.get("totalPage")!=null){
                            // The value is parsed from its string form, so a non-numeric value
                            // throws NumberFormatException.
                            totalPage = Integer.parseInt(dataInfo.get("totalPage").toString());
                            lvMyCommonList.setPageSize(totalPage);
                        }
                    }
                    lvMyCommonList.setResultSize(arrayList.size());
                    myCommonListAdapter.addData(arrayList);
                }
            }
        });
    }

    /**
     * 点击返回按钮关闭当前页面
     */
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

    /**
     * 下来加载下一页的数据
     */
    @Override
    public void onLoad() {

        // -1 marks that an empty page was already received. Example: with totalPage 3 and nowPage
        // 3, no request is sent and only the end toast appears.
        if(nowPage==-1 || nowPage >= totalPage){
            lvMyCommonList.onLoadComplete();
            Toast.makeText(activity, "已经到底了~", Toast.LENGTH_LONG).show();
            return;
        }
        // The page is advanced before the request; a failed request rolls it back, so the next
        // pull asks for that page again.
        nowPage++;
        commonUserControler.getMyCommentList(nowPage, new CommonUserControler.ArrayListDataCallBack() {
            @Override
            public void arrayListData(int resultCode, List arrayList, Map dataInfo) {
                lvMyCommonList.onLoadComplete();
                // Runs before the result code check, so a failed or empty reply also tells the
                // list that nothing came back.
                if(arrayList==null || arrayList.size()==0){
                    lvMyCommonList.setResultSize(0);
                }
                if(1==resultCode){
                    if(arrayList!=null && arrayList.size()==0){
                        lvMyCommonList.setResultSize(arrayList.size());
                        // Further pulls stop until initListData resets nowPage on the next resume.
                        nowPage=-1;
                        Toast.makeText(activity, "已经到底了~", Toast.LENGTH_LONG).show();
                        return;
                    }
                    myCommonListAdapter.addData(arrayList);
                }else{
                    nowPage--;
                }
            }
        });
    }
    @Override
    public void returnItemClick(LoveMsg commonMsg) {

    }

    @Override
    public void returnItemBgClick(LoveMsg commonMsg) {

    }

}
