/*
 * Shows the user's collected goods as a paged list. initView binds the views; initData then
 * creates a GoodsListAdapter with this activity as all four of its click callbacks and loads page
 * 1 through CommonUserControler. Later pages load when AutoListView calls onLoad, tracked by
 * nowPage and totalPage. The buy button opens GoodsInfoActivity for a result, and the goods it
 * returns is handed to the adapter's updateGoods. Tapping the image or the collect area toggles
 * the collection on the server.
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
import com.torvarel.zalmeto.adapter.GoodsListAdapter;
import com.torvarel.zalmeto.common.AutoListView;
import com.torvarel.zalmeto.control.CommonUserControler;
import com.torvarel.zalmeto.fragment.GoodsFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CollectActivity extends BaseActivity implements View.OnClickListener, AutoListView.OnLoadListener, GoodsListAdapter.ButtonClickCallBack, GoodsListAdapter.ImgClickCallBack, GoodsListAdapter.RlCollectClickCallBack, GoodsListAdapter.TitleClickCallBack{
    private ImageView imgBack;

    /**
     * The 1-based page last requested. -1 marks that an empty page came back, which onLoad treats
     * as the end.
     */
    private int nowPage = 1;
    /**
     * Set from the first page's pageInfo. It stays 0 until then, so a pull before that answer is
     * treated as the end (nowPage 1 >= 0).
     */
    private int totalPage = 0;

    private GoodsListAdapter goodsListAdapter;
    private TextView tvShowTopHint;
    private AutoListView lvGoodsList;
    private TextView tvLoad;
    private TextView tvCenterShow;
    private LinearLayout lyCenterShow;

    private CommonUserControler commonUserControler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initView, or findViewById returns null.
        setContentView(R.layout.collect);
        initView();
        // Must follow initView, because it attaches the adapter to lvGoodsList.
        initData();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void initView() {
        imgBack = (ImageView) findViewById(R.id.imgBack);
        imgBack.setOnClickListener(this);
        tvShowTopHint = (TextView) findViewById(R.id.tvShowTopHint);
        tvLoad = (TextView) findViewById(R.id.tvLoad);
        tvCenterShow = (TextView) findViewById(R.id.tvCenterShow);
        lyCenterShow = (LinearLayout) findViewById(R.id.lyCenterShow);
        lvGoodsList = (AutoListView) findViewById(R.id.lvGoodsList);
        lvGoodsList.setOnLoadListener(this);
    }

    private void initData() {
        commonUserControler = new CommonUserControler(this);
        goodsListAdapter = new GoodsListAdapter(new ArrayList<Goods>(),this);
        goodsListAdapter.setButtonClickCallBack(this);
        goodsListAdapter.setImgClickCallBack(this);
        goodsListAdapter.setRlCollectClickCallBack(this);
        goodsListAdapter.setTitleClickCallBack(this);
        lvGoodsList.setAdapter(goodsListAdapter);
        // uid was loaded by BaseActivity.initSp during super.onCreate.
        goodsListAdapter.setUid(uid);
        initGoodsListData();
    }

    /**
     * Restarts from page 1 with an emptied adapter and shows the center loading area; the callback
     * hides it again whatever the outcome.
     */
    private void initGoodsListData() {
        nowPage = 1;
        lyCenterShow.setVisibility(View.VISIBLE);
        goodsListAdapter.clearData();
        commonUserControler.getGoodsListByPageOnlyCollect(nowPage, new CommonUserControler.ArrayListDataCallBack() {
            @Override
            public void arrayListData(int ifSuccess, List goodsList, Map pageInfo) {
                tvLoad.setVisibility(View.GONE);
                tvCenterShow.setVisibility(View.GONE);
                lyCenterShow.setVisibility(View.GONE);
                lvGoodsList.onLoadComplete();
                if (1 == ifSuccess) {
                    if (pageInfo.get("totalPage") != null) {
                        // Parsed through toString, so a non-numeric value throws
                        // NumberFormatException. For example, totalPage 3 lets onLoad fetch pages
                        // 2 and 3.
                        totalPage = Integer.parseInt(pageInfo.get("totalPage").toString());
                        lvGoodsList.setPageSize(totalPage);
                        if (totalPage == 0) {
                            // An empty collection re-shows the center area with its default text.
                            lyCenterShow.setVisibility(View.VISIBLE);
                            tvCenterShow.setVisibility(View.VISIBLE);
                        }
                    }
                    // Rows are added even when pageInfo lacks "totalPage", in which case totalPage
                    // keeps its previous value.
                    goodsListAdapter.addData(goodsList);
                } else {
                    // On failure the center area shows a network-error message instead of the
                    // list.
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
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.imgBack:
                finish();
                break;
        }
    }

    @Override
    public void onLoad() {
        // With totalPage 3, once page 3 has loaded nowPage is 3, so the next pull only shows the
        // end toast and sends no request.
        if (nowPage == -1 || nowPage >= totalPage) {
            lvGoodsList.onLoadComplete();
            Toast.makeText(activity, "已经到底了~", Toast.LENGTH_LONG).show();
        } else {
            // The page is advanced before the request, and a failed response rolls it back, so
            // the next pull asks for the same page again.
            nowPage = nowPage + 1;
            commonUserControler.getGoodsListByPageOnlyCollect(nowPage, new CommonUserControler.ArrayListDataCallBack() {
                @Override
                public void arrayListData(int ifSuccess, List goodsList, Map pageInfo) {
                    tvLoad.setVisibility(View.GONE);
                    lvGoodsList.onLoadComplete();
                    if (1 == ifSuccess) {
                        // An empty page sets the -1 end marker so no further requests are sent; a
                        // null list falls through to addData.
                        if (goodsList != null && goodsList.size() == 0) {
                            nowPage = -1;
                            Toast.makeText(activity, "已经到底了~", Toast.LENGTH_LONG).show();
                        } else {
                            goodsListAdapter.addData(goodsList);
                        }
                    } else {
                        nowPage = nowPage - 1;
                    }
                }
            });
        }
    }

    //刷新goods
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK answer to the request sent by returnButtonGoods is handled, and it must
        // carry a "goodsObj" extra.
        if (requestCode == CommonStrings.ACTIVITY_REQUEST_CODE && resultCode == RESULT_OK) {
            Goods goods = (Goods) data.getSerializableExtra("goodsObj");
            goodsListAdapter.updateGoods(goods);
        }
    }

    //立即抢购
    @Override
    public void returnButtonGoods(Goods goods) {
        if (null != goods) {
            Intent intent = new Intent();
            intent.putExtra("uid", uid);
            intent.putExtra("toAccountFlag", toAccountFlag);
            intent.putExtra("goodsObj", goods);
            intent.putExtra("gold", gold);
            intent.putExtra("flowerNum", flowerNum);
            // Passes GoodsFragment's simple name, not this class's, as the origin.
            intent.putExtra("fromAddress", GoodsFragment.class.getSimpleName());
            intent.setClass(activity, GoodsInfoActivity.class);
            // The request code is the one onActivityResult checks before refreshing the row.
            startActivityForResult(intent, CommonStrings.ACTIVITY_REQUEST_CODE);
        }
    }
    //点击标题商品商品
    @Override
    public void returnTitleGoods(Goods goods) {

    }
    //点击商品图片
    @Override
    public void returnImgGoods(Goods goods) {
        // Image taps and collect-area taps both toggle the collection the same way.
        collectOrNo(goods);
    }

    @Override
    public void returnRlCollectGoods(Goods goods) {
        collectOrNo(goods);
    }

    /**
     * Toggles the collection through the controller and shows the server's message only when
     * ifSuccess is neither 0 nor -1 and the text is non-empty. The list itself is not changed
     * here.
     */
    private void collectOrNo(Goods goods) {
        commonUserControler.doOrCancelCollect(goods,new CommonUserControler.StringDataCallBack() {
            @Override
            public void stringData(int ifSuccess, String data) {
                if (0!=ifSuccess && -1!=ifSuccess && data!=null && !data.equals("")){
                    Toast.makeText(activity,data,Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
