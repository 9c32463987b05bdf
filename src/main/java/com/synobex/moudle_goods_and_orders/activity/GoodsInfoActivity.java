/*
 * Shows one goods item handed over by the caller and lets the user toggle its collect flag or buy
 * it. The fields goods, gold and flowerNum hold the page's state. onCreate fills them from the
 * intent, and showGoods repaints every view from them. Each successful server callback changes
 * them first and then calls showGoods and returnGoods, so the screen and the result agree. A buy
 * runs through addCommonOrderAndDetail and, for money-priced items, a second request through
 * payMoney.
 */
package com.synobex.moudle_goods_and_orders.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.synobex.moudel_app_property.config.interf.ResponseFromServer;
import com.synobex.moudle_app_http.R;
import com.synobex.moudle_goods_and_orders.bean.Goods;
import com.synobex.moudle_goods_and_orders.controller.GoodsController;

import org.json.JSONObject;

/**
 * 宝贝详情：显示宝贝，收藏或取消收藏，下单购买。价格类型为学习币或玫瑰花时由服务器扣除并回答新余额，
 * 人民币下单后再去支付。改变后的宝贝放在结果的"goodsObj"里交回打开它的页面。
 * 启动时需要的extra：goodsObj（Goods）、uid、gold（float）、flowerNum。
 */
public class GoodsInfoActivity extends Activity implements View.OnClickListener {
    /**
     * 价格类型：1 人民币，2 学习币，3 玫瑰花
     */
    private static final int PRICE_TYPE_GOLD = 2;
    /**
     * Price type 1 has no constant: showGoods tests the literal 1, and buy treats every type other
     * than 2 and 3 as money.
     */
    private static final int PRICE_TYPE_FLOWER = 3;

    private ImageView imgBack, imgCollect;
    private TextView tvGoodsTitle, tvGoodsType, tvGoodsPrice, tvGoodsSalnum, tvGoodsContent,
            tvGoodsAddtionCon, tvBalance, tvHasBuy, tvCollect, tvPayResult;
    private LinearLayout lyCollect, lyProgressBar;
    private Button btnBuy;

    /**
     * Required: showGoods reads it right after onCreate fetches it. It is edited in place and
     * handed back by returnGoods.
     */
    private Goods goods;
    /**
     * uid, gold and flowerNum fall back to 0 when the extras are missing; gold and flowerNum are
     * replaced by the server's figures after a coin or rose purchase.
     */
    private int uid;
    private float gold;
    private int flowerNum;
    private GoodsController goodsController;
    /**
     * Private "userInfo" preferences; buy writes the new gold and flowerNum here after a coin or
     * rose purchase.
     */
    private SharedPreferences userInfoSharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_goods_info);
        Intent intent = getIntent();
        goods = (Goods) intent.getSerializableExtra("goodsObj");
        uid = intent.getIntExtra("uid", 0);
        gold = intent.getFloatExtra("gold", 0);
        flowerNum = intent.getIntExtra("flowerNum", 0);
        userInfoSharedPreferences = getSharedPreferences("userInfo", MODE_PRIVATE);
        goodsController = new GoodsController(this);
        // initView must run before showGoods, which writes into the views it looks up.
        initView();
        showGoods();
    }

    private void initView() {
        imgBack = (ImageView) findViewById(R.id.imgBack);
        imgBack.setOnClickListener(this);
        tvGoodsTitle = (TextView) findViewById(R.id.tvGoodsTitle);
        tvGoodsType = (TextView) findViewById(R.id.tvGoodsType);
        tvGoodsPrice = (TextView) findViewById(R.id.tvGoodsPrice);
        tvGoodsSalnum = (TextView) findViewById(R.id.tvGoodsSalnum);
        tvGoodsContent = (TextView) findViewById(R.id.tvGoodsContent);
        tvGoodsAddtionCon = (TextView) findViewById(R.id.tvGoodsAddtionCon);
        tvBalance = (TextView) findViewById(R.id.tvBalance);
        tvHasBuy = (TextView) findViewById(R.id.tvHasBuy);
        tvPayResult = (TextView) findViewById(R.id.tvPayResult);
        lyCollect = (LinearLayout) findViewById(R.id.lyCollect);
        lyCollect.setOnClickListener(this);
        imgCollect = (ImageView) findViewById(R.id.imgCollect);
        tvCollect = (TextView) findViewById(R.id.tvCollect);
        btnBuy = (Button) findViewById(R.id.btnBuy);
        btnBuy.setOnClickListener(this);
        lyProgressBar = (LinearLayout) findViewById(R.id.lyProgressBar);
    }

    private void showGoods() {
        tvGoodsTitle.setText(goods.getTitle());
        // A type name X is shown as [X].
        tvGoodsType.setText("[" + goods.getTypeName() + "]");
        // 人民币价格前加￥，其他类型只显示数和类型名
        if (goods.getPriceType() == 1) {
            tvGoodsPrice.setText("￥" + goods.getPrice() + " " + goods.getPriceTypeName());
        } else {
            tvGoodsPrice.setText(goods.getPrice() + " " + goods.getPriceTypeName());
        }
        tvGoodsSalnum.setText("已售 " + goods.getSalnum());
        tvGoodsContent.setText(goods.getContent());
        tvGoodsAddtionCon.setText(goods.getAddtionCon());
        // Drawn from the fields, so after a coin or rose purchase it shows the balances from the
        // server's reply.
        tvBalance.setText("学习币余额：" + gold + "    玫瑰花：" + flowerNum);
        if (goods.isHasBuy()) {
            // GONE rather than INVISIBLE, so the bought label takes no space when it is hidden.
            tvHasBuy.setVisibility(View.VISIBLE);
        } else {
            tvHasBuy.setVisibility(View.GONE);
        }
        // The icon and the text both follow isCollect, so every toggle only needs to call
        // showGoods again.
        if (goods.isCollect()) {
            imgCollect.setImageResource(R.drawable.collect);
            tvCollect.setText("已收藏");
        } else {
            imgCollect.setImageResource(R.drawable.collect_no);
            tvCollect.setText("收藏");
        }
    }

    /**
     * 把当前的宝贝交回打开本页的页面，由它更新列表中的这一项
     */
    private void returnGoods() {
        // setResult only records the result. It reaches the caller when the activity finishes, and
        // each later call replaces the earlier one. If nothing changes, returnGoods is never
        // called and the caller gets RESULT_CANCELED with no data.
        Intent data = new Intent();
        data.putExtra("goodsObj", goods);
        setResult(RESULT_OK, data);
    }

    @Override
    public void onClick(View v) {
        // Clicks on any other view are ignored.
        if (v.getId() == R.id.imgBack) {
            finish();
        } else if (v.getId() == R.id.lyCollect) {
            collectOrNo();
        } else if (v.getId() == R.id.btnBuy) {
            buy();
        }
    }

    /**
     * 收藏或取消收藏，服务器回答code 1时才改变收藏状态
     */
    private void collectOrNo() {
        // loading, failer and loadingEnd do nothing here, so a failed request shows no message and
        // the flag stays as it was.
        goodsController.doOrCancelCollect(goods, uid, new ResponseFromServer() {
            @Override
            public void loading() {
            }

            @Override
            public void finish(JSONObject resJSON, String tag) {
                if (resJSON.optInt("code") == 1) {
                    // The flag flips locally only on code 1; any other code, including 0 from a
                    // missing key, only shows the failure toast.
                    goods.setCollect(!goods.isCollect());
                    showGoods();
                    returnGoods();
                    // The toast reads the flag after the flip, so it names the new state.
                    Toast.makeText(GoodsInfoActivity.this, goods.isCollect() ? "收藏成功~" : "已取消收藏~", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(GoodsInfoActivity.this, "操作失败~", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void failer() {
            }

            @Override
            public void loadingEnd() {
            }
        });
    }

    /**
     * 下单。回答code 1：学习币、玫瑰花的宝贝已由服务器扣除（回答gold、flowerNum为新余额），
     * 人民币的宝贝带着orderId去支付；code 2：余额不足。
     */
    private void buy() {
        // Kept disabled while the order is pending so it cannot be sent twice; loadingEnd and
        // failer each re-enable it, so either one alone restores it.
        btnBuy.setEnabled(false);
        // Clears the message left by an earlier attempt.
        tvPayResult.setText("");
        goodsController.addCommonOrderAndDetail(goods, uid, goods.getTitle(), new ResponseFromServer() {
            @Override
            public void loading() {
                lyProgressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void finish(JSONObject resJSON, String tag) {
                int code = resJSON.optInt("code");
                if (code == 1) {
                    // For coins and roses the server has already charged the balance in this
                    // reply; any other type only has an order and still needs payment.
                    if (goods.getPriceType() == PRICE_TYPE_GOLD || goods.getPriceType() == PRICE_TYPE_FLOWER) {
                        // optDouble gives NaN and optInt gives 0 if a key is missing, and those
                        // values are then stored and shown.
                        gold = (float) resJSON.optDouble("gold");
                        flowerNum = resJSON.optInt("flowerNum");
                        SharedPreferences.Editor editor = userInfoSharedPreferences.edit();
                        editor.putFloat("gold", gold);
                        editor.putInt("flowerNum", flowerNum);
                        // commit writes synchronously and returns once the values are saved.
                        editor.commit();
                        // hasBuy is set before showGoods so the bought label appears, and before
                        // returnGoods so the caller receives it.
                        goods.setHasBuy(true);
                        showGoods();
                        returnGoods();
                        tvPayResult.setText("购买成功~");
                    } else {
                        // payMoney disables the button and shows the progress bar itself, because
                        // this request's loadingEnd also sets them.
                        payMoney(resJSON.optString("orderId"));
                    }
                } else if (code == 2) {
                    // Code 2 means the balance is short: type 3 names roses, and every other type
                    // names study coins.
                    if (goods.getPriceType() == PRICE_TYPE_FLOWER) {
                        tvPayResult.setText("玫瑰花不足~");
                    } else {
                        tvPayResult.setText("学习币不足~");
                    }
                } else {
                    tvPayResult.setText("下单失败~");
                }
            }

            @Override
            public void failer() {
                // Restores the button and the progress bar itself, so the page recovers even if
                // loadingEnd does not follow.
                lyProgressBar.setVisibility(View.GONE);
                btnBuy.setEnabled(true);
                tvPayResult.setText("下单失败~");
            }

            @Override
            public void loadingEnd() {
                lyProgressBar.setVisibility(View.GONE);
                btnBuy.setEnabled(true);
            }
        });
    }

    /**
     * 人民币支付：只有回答code 1（已支付）才算买到，其他回答只显示出来
     */
    private void payMoney(String orderId) {
        // Set again here because the order request's loadingEnd re-enables the button.
        btnBuy.setEnabled(false);
        lyProgressBar.setVisibility(View.VISIBLE);
        // The price is turned into text by string concatenation before it is sent with the uid,
        // title and orderId.
        goodsController.payRes(uid, goods.getPrice() + "", goods.getTitle(), orderId, new ResponseFromServer() {
            @Override
            public void loading() {
            }

            @Override
            public void finish(JSONObject resJSON, String tag) {
                // Only code 1 marks the item as bought and returns it to the caller; other replies
                // change nothing but the message.
                if (resJSON.optInt("code") == 1) {
                    goods.setHasBuy(true);
                    showGoods();
                    returnGoods();
                    tvPayResult.setText("支付成功~");
                } else if (!resJSON.optString("msg").equals("")) {
                    tvPayResult.setText(resJSON.optString("msg"));
                } else {
                    tvPayResult.setText("未支付~");
                }
            }

            @Override
            public void failer() {
                // Resets the controls so the user can press buy again; the item stays not bought.
                lyProgressBar.setVisibility(View.GONE);
                btnBuy.setEnabled(true);
                tvPayResult.setText("支付失败~");
            }

            @Override
            public void loadingEnd() {
                lyProgressBar.setVisibility(View.GONE);
                btnBuy.setEnabled(true);
            }
        });
    }
}
