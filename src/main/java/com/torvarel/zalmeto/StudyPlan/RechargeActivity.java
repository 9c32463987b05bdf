/*
 * Lets the user pay an amount through UserControler and shows the study-coin balance held in the
 * gold field it inherits from BaseActivity. On a code-1 reply it asks CommonUserControler to
 * refresh the user info. Only in that callback does it call initSp and redraw the balance, so the
 * number shown comes from after the refresh.
 */
package com.torvarel.zalmeto.StudyPlan;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torvarel.zalmeto.control.CommonUserControler;
import com.torvarel.zalmeto.control.UserControler;
import com.torvarel.zalmeto.interfaces.LoadingInf;

/**
 * 充值页：输入金额后通过UserControler.pay支付。只有回答已支付（code 1）时才从服务器刷新用户信息，
 * 其他回答只显示出来，本地什么都不改。
 */
public class RechargeActivity extends BaseActivity implements LoadingInf, View.OnClickListener {
    private ImageView imgBack;
    private TextView tvGold, tvPayResult;
    private EditText etMoney;
    private Button btnPay;
    private LinearLayout lyProgressBar;
    private UserControler userControler;
    private CommonUserControler commonUserControler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recharge);
        imgBack = (ImageView) findViewById(R.id.imgBack);
        imgBack.setOnClickListener(this);
        tvGold = (TextView) findViewById(R.id.tvGold);
        tvPayResult = (TextView) findViewById(R.id.tvPayResult);
        etMoney = (EditText) findViewById(R.id.etMoney);
        btnPay = (Button) findViewById(R.id.btnPay);
        btnPay.setOnClickListener(this);
        // loadInitView is the LoadingInf hook that sets lyProgressBar; it runs here, before any
        // click can use it.
        loadInitView();
        userControler = new UserControler(this);
        commonUserControler = new CommonUserControler(this);
        // Shows the inherited balance as it stood when the page opened.
        tvGold.setText(gold + "学习币");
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
            case R.id.btnPay:
                String money = etMoney.getText().toString();
                // An empty field is rejected before parsing; otherwise the text must parse as an
                // int above 0, so "0" or "-5" gets the toast.
                if (money.equals("") || Integer.parseInt(money) <= 0) {
                    Toast.makeText(this, "请输入充值金额~", Toast.LENGTH_LONG).show();
                    return;
                }
                // 等回答回来前不能再点，避免重复支付
                btnPay.setEnabled(false);
                lyProgressBar.setVisibility(View.VISIBLE);
                tvPayResult.setText("");
                // The text as typed, not the parsed number, is sent, so "010" goes as "010".
                userControler.pay(money, new UserControler.StringDataCallBack() {
                    @Override
                    public void stringData(int code, String msg) {
                        // Reset first for every code, so the user can try again after any reply.
                        btnPay.setEnabled(true);
                        lyProgressBar.setVisibility(View.GONE);
                        if (1 == code) {
                            tvPayResult.setText("支付成功~");
                            // 到账以服务器为准：刷新用户信息后重新读取
                            commonUserControler.updateCommonUserInfo(new CommonUserControler.ResaultDataCallBack() {
                                @Override
                                public void res(int resault) {
                                    // Called only after the refresh answers, whatever resault is,
                                    // so the redraw follows the refreshed state.
                                    initSp();
                                    tvGold.setText(gold + "学习币");
                                }
                            });
                        } else if (-1 == code) {
                            tvPayResult.setText("支付失败，请检查网络~");
                        } else if (msg != null && !msg.equals("")) {
                            tvPayResult.setText(msg);
                        } else {
                            tvPayResult.setText("未支付~");
                        }
                    }
                });
                break;
        }
    }
}
