/*
 * Lists goods fetched page by page through CommonUserControler.getGoodsListByPageOnlyOrder into an
 * OrderListAdapter shown in an AutoListView. onCreate binds the views, then builds the adapter and
 * requests page one. Later pages arrive through onLoad when the list asks for more, and nowPage
 * and totalPage are shared between the two request paths. The adapter reports taps back through
 * its callback interfaces. The button opens GoodsInfoActivity for a result that onActivityResult
 * writes back into the row, and both the image and the collect area toggle collection on the
 * server.
 */
package com.torvarel.zalmeto.StudyPlan;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.synobex.moudel_app_property.config.CommonStrings;
import com.synobex.moudle_goods_and_orders.activity.GoodsInfoActivity;
import com.synobex.moudle_goods_and_orders.bean.Goods;
import com.torvarel.zalmeto.adapter.OrderListAdapter;
import com.torvarel.zalmeto.common.AutoListView;
import com.torvarel.zalmeto.control.CommonUserControler;
import com.torvarel.zalmeto.fragment.GoodsFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class OrdersActivity extends BaseActivity implements View.OnClickListener,AutoListView.OnLoadListener,OrderListAdapter.ButtonClickCallBack,OrderListAdapter.ImgClickCallBack,OrderListAdapter.RlCollectClickCallBack,OrderListAdapter.TitleClickCallBack{
    private TextView tvShowTopHint;
    private ImageView imgBack;
    private AutoListView lvGoodsList;
    private TextView tvCenterShow;
    private LinearLayout lyCenterShow;
    private TextView tvLoad;

    private CommonUserControler commonUserControler;
    private OrderListAdapter orderListAdapter;
    /**
     * Next page to request, counting from 1. The value -1 marks that a page came back empty; after
     * that, onLoad only shows the end toast until initGoodsListData sets it back to 1.
     */
    private int nowPage=1;
    /**
     * Page count taken from the server's totalPage field. It stays 0 until the first successful
     * reply, so an onLoad before then goes straight to the end toast.
     */
    private int totalPage=0;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.orders);
        initView();
        initData();

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void initView(){
        imgBack=(ImageView)findViewById(R.id.imgBack);
        imgBack.setOnClickListener(this);
        tvShowTopHint=(TextView)findViewById(R.id.tvShowTopHint);
        tvLoad=(TextView)findViewById(R.id.tvLoad);
        tvCenterShow=(TextView)findViewById(R.id.tvCenterShow);
        lyCenterShow=(LinearLayout)findViewById(R.id.lyCenterShow);
        lvGoodsList=(AutoListView)findViewById(R.id.lvGoodsList);
        lvGoodsList.setOnLoadListener(this);
    }

    /**
     * Every adapter callback is this activity. setUid runs before initGoodsListData, so the uid is
     * on the adapter before the first page is added.
     */
    private void initData(){
        commonUserControler=new CommonUserControler(this);
        orderListAdapter=new OrderListAdapter(new ArrayList<>(),this);
        orderListAdapter.setDisplayCollect(true);
        orderListAdapter.setShowMoney(true);
        orderListAdapter.setButtonClickCallBack(this);
        orderListAdapter.setImgClickCallBack(this);
        orderListAdapter.setRlCollectClickCallBack(this);
        orderListAdapter.setTitleClickCallBack(this);
        lvGoodsList.setAdapter(orderListAdapter);
        orderListAdapter.setUid(uid);
        initGoodsListData();
    }

    /**
     * Reloads from page one: the loading layer is shown and the adapter emptied before the
     * request, and the callback hides the loading views whatever the outcome.
     */
    private void initGoodsListData(){
        nowPage=1;
        lyCenterShow.setVisibility(View.VISIBLE);
        orderListAdapter.clearData();
        commonUserControler.getGoodsListByPageOnlyOrder(nowPage, new CommonUserControler.ArrayListDataCallBack() {
            @Override
            public void arrayListData(int type, List arrayList, Map returnInfo) {
                tvLoad.setVisibility(View.GONE);
                tvCenterShow.setVisibility(View.GONE);
                lyCenterShow.setVisibility(View.GONE);
                lvGoodsList.onLoadComplete();
                // type 1 is the success case; any other value is shown as a network error in the
                // centre text.
                if (1==type){
                    if(returnInfo.get("totalPage")!=null){
                        // totalPage is only updated when the reply carries it; otherwise the
                        // previous value stays in force for onLoad.
                        totalPage=Integer.parseInt(returnInfo.get("totalPage").toString());
                        lvGoodsList.setPageSize(totalPage);
                        //如果没数据，那么显示中间
                        if (totalPage==0){
                            lyCenterShow.setVisibility(View.VISIBLE);
                            tvCenterShow.setVisibility(View.VISIBLE);
                        }
                    }

                    orderListAdapter.addData(arrayList);
                }else{
                    // Reports a result size of 0 to the list and replaces the empty-state text so
                    // the centre layer shows the error instead.
                    lvGoodsList.setResultSize(0);
                    lyCenterShow.setVisibility(View.VISIBLE);
                    tvCenterShow.setVisibility(View.VISIBLE);
                    tvCenterShow.setText("网络异常~");
                    lvGoodsList.onLoadComplete();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        if(v.getId()==R.id.imgBack){
            finish();
        }
    }

    @Override
    public void onLoad() {
        // Example with totalPage 3: nowPage 1 becomes 2 and page 2 is requested, the next call
        // requests 3, and a third call finds 3 < 3 false and only toasts.
        if (nowPage!=-1&&nowPage<totalPage){
            // The page is advanced before the reply; a failed request rolls it back, so the next
            // onLoad asks for the same page again.
            nowPage++;
            commonUserControler.getGoodsListByPageOnlyOrder(nowPage, new CommonUserControler.ArrayListDataCallBack() {
                @Override
                public void arrayListData(int type, List arrayList, Map returnInfo) {
                    tvLoad.setVisibility(View.GONE);
                    lvGoodsList.onLoadComplete();
                    if (1==type){
                        // A successful but empty page sets nowPage to -1, so later onLoad calls
                        // stop requesting and take the else branch.
                        if(arrayList!=null&&arrayList.size()==0){
                            nowPage=-1;
                            Toast toast= Toast.makeText(activity,"已经到底了~",Toast.LENGTH_LONG);
                            toast.show();
                            return;
                        }
                        orderListAdapter.addData(arrayList);
                    }else{
                        nowPage--;
                    }
                }
            });
        }else{
            lvGoodsList.onLoadComplete();
            Toast toast= Toast.makeText(activity,"已经到底了~",Toast.LENGTH_LONG);
            toast.show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results from the GoodsInfoActivity launch in returnButtonGoods pass this check.
        // With RESULT_OK the intent is expected to carry the updated Goods under goodsObj, which
        // the adapter swaps into its row.
        if (requestCode!= CommonStrings.ACTIVITY_REQUEST_CODE) return;
        if (resultCode == RESULT_OK) {
            Goods goods=(Goods)data.getSerializableExtra("goodsObj");
            orderListAdapter.updateGoods(goods);
        }
    }

    @Override
    public void returnButtonGoods(Goods goods) {
        if (goods!=null){
            Intent intent=new Intent();
            intent.putExtra("uid",uid);
            intent.putExtra("toAccountFlag",toAccountFlag);
            intent.putExtra("goodsObj",goods);
            intent.putExtra("gold",gold);
            intent.putExtra("flowerNum",flowerNum);
            intent.putExtra("fromAddress", GoodsFragment.class.getSimpleName());
            intent.setClass(activity, GoodsInfoActivity.class);
            startActivityForResult(intent,CommonStrings.ACTIVITY_REQUEST_CODE);
        }

    }

    @Override
    public void returnImgGoods(Goods goods) {
        collectOrNo(goods);
    }


    @Override
    public void returnRlCollectGoods(Goods goods) {
        collectOrNo(goods);
    }

    /**
     * Sends the goods to doOrCancelCollect. Replies of type 0 or -1 show nothing, and any other
     * type shows the returned title as a toast unless it is null or empty. The adapter row is not
     * changed here.
     */
    private void collectOrNo(Goods goods){
        commonUserControler.doOrCancelCollect(goods, new CommonUserControler.StringDataCallBack() {
            @Override
            public void stringData(int type, String title) {
                if(type==0||-1==type) {
                }else{
                    if (title==null||title.equals(""))return;
                    Toast toast= Toast.makeText(activity,title,Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        });
    }
    @Override
    public void returnTitleGoods(Goods goods) {
    }
}
