/*
 * Buys roses with study coins: the user types a count, a cost line mirrors it, and
 * CommonUserControler.buyFlower sends the count as typed. gold, flowerNum,
 * userInfoSharedPreferences and initSp come from BaseActivity. On code 1 the balances in the reply
 * are written to the preferences, initSp is called, and both numbers are redrawn from the fields.
 * Code 2 and every other code only show a toast and change nothing.
 */
package com.torvarel.zalmeto.StudyPlan;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torvarel.zalmeto.control.CommonUserControler;
import com.torvarel.zalmeto.interfaces.LoadingInf;

/**
 * 用学习币买玫瑰花，一个学习币一朵。成功后把服务器回答的新余额（"gold,flowerNum"）存进"userInfo"。
 */
public class ToBuyFlowerActivity extends BaseActivity implements LoadingInf, View.OnClickListener {
    private ImageView imgBack;
    private TextView tvGold, tvHaveFlowerNum, tvPayGold;
    private EditText etBuyFlowerNum;
    private Button btnBuy;
    private LinearLayout lyProgressBar;
    private CommonUserControler commonUserControler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_to_buy_flower);
        imgBack = (ImageView) findViewById(R.id.imgBack);
        imgBack.setOnClickListener(this);
        tvGold = (TextView) findViewById(R.id.tvGold);
        tvHaveFlowerNum = (TextView) findViewById(R.id.tvHaveFlowerNum);
        tvPayGold = (TextView) findViewById(R.id.tvPayGold);
        etBuyFlowerNum = (EditText) findViewById(R.id.etBuyFlowerNum);
        // 一朵花一个学习币，输入时显示要付的学习币
        etBuyFlowerNum.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty field shows 0; any other text is shown as typed, so "12" gives 12学习币.
                tvPayGold.setText((s.toString().equals("") ? "0" : s.toString()) + "学习币");
            }
        });
        btnBuy = (Button) findViewById(R.id.btnBuy);
        btnBuy.setOnClickListener(this);
        // Sets lyProgressBar before any click can show it.
        loadInitView();
        commonUserControler = new CommonUserControler(this);
        // Balances inherited from BaseActivity, as they stood when the page opened.
        tvGold.setText(gold + "");
        tvHaveFlowerNum.setText(flowerNum + "");
    }

    @Override
    public void loadInitView() {
        lyProgressBar = (LinearLayout) findViewById(R.id.lyProgressBar);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgBack:
                finish();
                break;
            case R.id.btnBuy:
                String num = etBuyFlowerNum.getText().toString();
                // An empty field is rejected before parsing; otherwise the count must parse as an
                // int above 0, so "0" gets the toast.
                if (num.equals("") || Integer.parseInt(num) <= 0) {
                    Toast.makeText(this, "请输入要买的花数~", Toast.LENGTH_LONG).show();
                    return;
                }
                // Disabled until the reply so the same purchase is not sent twice.
                btnBuy.setEnabled(false);
                lyProgressBar.setVisibility(View.VISIBLE);
                commonUserControler.buyFlower(num, new CommonUserControler.StringDataCallBack() {
                    @Override
                    public void stringData(int code, String msg) {
                        // Reset first for every code so another purchase can be tried.
                        btnBuy.setEnabled(true);
                        lyProgressBar.setVisibility(View.GONE);
                        if (1 == code) {
                            // msg为"金币余额,花数"，如"95.0,3"
                            String[] balance = msg.split(",");
                            SharedPreferences.Editor editor = userInfoSharedPreferences.edit();
                            // With "95.0,3", gold becomes 95.0 and flowerNum becomes 3.
                            editor.putFloat("gold", Float.parseFloat(balance[0]));
                            editor.putInt("flowerNum", Integer.parseInt(balance[1]));
                            // commit writes synchronously, so the values are saved before initSp
                            // runs.
                            editor.commit();
                            initSp();
                            tvGold.setText(gold + "");
                            tvHaveFlowerNum.setText(flowerNum + "");
                            // Clearing the field also fires the TextWatcher, so the cost line
                            // returns to 0学习币.
                            etBuyFlowerNum.setText("");
                            Toast.makeText(ToBuyFlowerActivity.this, "购买成功~", Toast.LENGTH_LONG).show();
                        } else if (2 == code) {
                            Toast.makeText(ToBuyFlowerActivity.this, "学习币不足~", Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(ToBuyFlowerActivity.this, "购买失败~", Toast.LENGTH_LONG).show();
                        }
                    }
                });
                break;
        }
    }
}
