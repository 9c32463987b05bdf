/*
 * Lets the user buy more time with gold. Month and day counts, typed or stepped with buttons, are
 * priced at 30 gold per month and 1 per day, and each gold adds one day to the inherited toTime.
 * Both text fields call changeToTime through text watchers. It keeps the commit button, the price
 * and the new end date in step, and rolls the fields back when the price is more than the gold
 * balance. Commit sends the new end time in seconds and the price through
 * CommonUserControler.putGold. A success reply carries the remaining gold, which is written to the
 * shared preferences along with the new time. gold, toTime, simpleDateFormat, activity and
 * userInfoSharedPreferences come from BaseActivity.
 */
package com.torvarel.zalmeto.StudyPlan;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torvarel.zalmeto.control.CommonUserControler;
import com.torvarel.zalmeto.interfaces.LoadingInf;

import java.util.Date;

public class AddTimeActivity extends BaseActivity  implements LoadingInf,View.OnClickListener {

    private TextView tvRecharge;
    private EditText etMonthNum,etDayNum;
    private Button btnMonthDel,btnMonthAdd,btnDayDel,btnDayAdd,btnCommit;
    private TextView tvGold,tvToTime,tvPayGold;
    private LinearLayout lyProgressBar;
    private CommonUserControler userControler;
    /**
     * Last month and day counts whose price fitted the balance; changeToTime writes them back into
     * the fields when a new input costs too much.
     */
    private int historyM=0,historyD=0;
    /**
     * Cleared only while changeToTime rolls the fields back, so the setText calls made there don't
     * run changeToTime again through the watchers.
     */
    private boolean ifConti=true;//是否继续检验计算按钮

    /**
     * New end time in milliseconds and its price in gold, both set by the last accepted
     * changeToTime and sent by the commit button.
     */
    private long nowTime=0;
    private int payGold=0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_use_time);
        initView();
        initData();
    }

    private void initView() {
        tvRecharge = (TextView) findViewById(R.id.tvRecharge);
        tvGold = (TextView) findViewById(R.id.tvGold);
        tvPayGold = (TextView) findViewById(R.id.tvPayGold);
        tvToTime = (TextView) findViewById(R.id.tvToTime);

        etMonthNum = (EditText) findViewById(R.id.etMonthNum);
        etMonthNum.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit, whether typed or set by a step button or by the reset after a
                // commit, recomputes price and date unless a rollback is running.
                if (ifConti){
                    changeToTime();
                }
            }
        });
        etDayNum = (EditText) findViewById(R.id.etDayNum);
        etDayNum.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (ifConti){
                    changeToTime();
                }
            }
        });
        btnMonthAdd = (Button) findViewById(R.id.btnMonthAdd);
        btnMonthAdd.setOnClickListener(this);
        btnMonthDel = (Button) findViewById(R.id.btnMonthDel);
        btnMonthDel.setOnClickListener(this);
        btnDayAdd = (Button) findViewById(R.id.btnDayAdd);
        btnDayAdd.setOnClickListener(this);
        btnDayDel = (Button) findViewById(R.id.btnDayDel);
        btnDayDel.setOnClickListener(this);
        btnCommit = (Button) findViewById(R.id.btnCommit);
        btnCommit.setOnClickListener(this);
        // Looks up the progress bar that the commit path shows while putGold is pending.
        loadInitView();
    }

    private void initData() {
        userControler=new CommonUserControler(this);
        tvGold.setText(gold+"");
        // toTime is held in seconds, hence the factor of 1000 for Date.
        tvToTime.setText(simpleDateFormat.format(new Date(toTime*1000L)));
        tvRecharge.setOnClickListener(this);
    }

    @Override
    public void loadInitView() {
        lyProgressBar=(LinearLayout)findViewById(R.id.lyProgressBar);
    }

    /**
     * Parses both fields, an empty field counting as 0. Commit is enabled only when at least one
     * count is positive and the price fits the gold balance.
     */
    private void changeToTime(){
        int mNum=0,dNum=0;
        if (etMonthNum.getText().toString().equals("")){
            mNum=0;
        }else {
            mNum=Integer.parseInt(etMonthNum.getText().toString());
        }
        if (etDayNum.getText().toString().equals("")){
            dNum=0;
        }else {
            dNum=Integer.parseInt(etDayNum.getText().toString());
        }
        if(mNum>0||dNum>0){
            btnCommit.setEnabled(true);
            btnCommit.setTextColor(getResources().getColor(R.color.money_color));
        }else {
            btnCommit.setEnabled(false);
            btnCommit.setTextColor(getResources().getColor(R.color.gray_c));
        }
        //金额
        int money=mNum*30+dNum;
        // Price is 30 per month plus 1 per day, so 1 month and 5 days cost 35. Above the balance
        // the fields go back to the history values, and price, date and nowTime keep their last
        // accepted values because the method returns early.
        if (money>gold){
            btnCommit.setEnabled(false);
            btnCommit.setTextColor(getResources().getColor(R.color.gray_c));
            //金额不足，恢复上次的输入
            {
                // The flag is dropped around both setText calls so their watchers skip
                // changeToTime.
                ifConti=false;
                Toast.makeText(activity,"金币不足",Toast.LENGTH_SHORT).show();
                etDayNum.setText(historyD+"");
                etMonthNum.setText(historyM+"");
                ifConti=true;
            }
            return;
        }else {
            historyM=mNum;
            historyD=dNum;
        }
        // Each gold adds one day to toTime. For 35 gold: toTime*1000 + 1000*35*86400 = toTime*1000
        // + 3,024,000,000 ms.
        long tempMillis=toTime*1000L;
        payGold=money;
        nowTime=tempMillis+1000*Long.parseLong((money*24*3600)+"");
        tvToTime.setText(simpleDateFormat.format(new Date(nowTime)));
        tvPayGold.setText(money+"金币");
    }

    int monthDeail=0,dayDeail=0;
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btnCommit:
                // Commit stays disabled and the progress bar shown until putGold answers, so a
                // second tap can't send another request.
                btnCommit.setEnabled(false);
                btnCommit.setTextColor(getResources().getColor(R.color.gray_c));
                lyProgressBar.setVisibility(View.VISIBLE);
                userControler.putGold(nowTime/1000 + "", payGold + "", new CommonUserControler.StringDataCallBack() {
                    @Override
                    public void stringData(int type, String data) {
                        btnCommit.setEnabled(true);
                        btnCommit.setTextColor(getResources().getColor(R.color.money_color));
                        lyProgressBar.setVisibility(View.GONE);
                        // Type 1 with a non-empty reply is success, and the reply is the remaining
                        // gold, parsed as a float for the "gold" preference. The preferences are
                        // written before the fields are set to 0 because that reset runs
                        // changeToTime, which recomputes nowTime from toTime and disables commit
                        // again.
                        if (1 == type && !data.equals("")) {//返回剩余金额
                            Toast.makeText(AddTimeActivity.this, "恭喜，延期成功", Toast.LENGTH_LONG).show();
                            //保存到本地
                            SharedPreferences.Editor editor = userInfoSharedPreferences.edit();
                            editor.putFloat("gold", Float.parseFloat(data));
                            editor.putLong("toTime", nowTime / 1000);
                            editor.commit();
                            tvGold.setText(data);
                            etDayNum.setText("0");
                            etMonthNum.setText("0");
                            tvToTime.setText(simpleDateFormat.format(new Date(nowTime)));
                        } else {
                            Toast.makeText(AddTimeActivity.this, "延期失败!", Toast.LENGTH_LONG).show();
                        }
                    }
                });
                break;
            case R.id.btnMonthAdd:
                // The new value comes from monthDeail, not from the parsed text. The counter is
                // reset to 0 only when the field is empty, so a tap on an empty field shows 1.
                int num=0;
                if (etMonthNum.getText().toString().equals("")){
                    num=0;
                    monthDeail=0;
                }else {
                    num=Integer.parseInt(etMonthNum.getText().toString());
                }
                etMonthNum.setText((++monthDeail)+"");
                break;
            case R.id.btnMonthDel:
                int num2=0;
                if (etMonthNum.getText().toString().equals("")){
                    num2=0;
                    monthDeail=0;
                    return;
                }else {
                    num2=Integer.parseInt(etMonthNum.getText().toString());
                }
                // monthDeail never goes below 0; at 0, or with the field empty, a tap changes
                // nothing.
                if (monthDeail==0){
                    return;
                }
                etMonthNum.setText((--monthDeail)+"");
                break;
            case R.id.btnDayAdd:
                // Same stepping as for months, using dayDeail.
                int num3=0;
                if (etDayNum.getText().toString().equals("")){
                    num3=0;
                    dayDeail=0;
                }else {
                    num3=Integer.parseInt(etDayNum.getText().toString());
                }
                etDayNum.setText((++dayDeail)+"");
                break;
            case R.id.btnDayDel:
                // dayDeail stops at 0 in the same way as monthDeail.
                int num4=0;
                if (etDayNum.getText().toString().equals("")){
                    num4=0;
                    dayDeail=0;
                    return;
                }else {
                    num4=Integer.parseInt(etDayNum.getText().toString());
                }
                if (dayDeail==0){
                    return ;
                }
                etDayNum.setText((--dayDeail)+"");
                break;
            case R.id.tvRecharge:
                //充值
                startActivity(new Intent(this,RechargeActivity.class));
                break;
        }
    }

    private void gotoWeb(String s){
        Intent intent=new Intent();
        intent.putExtra("goUrl",s);
        startActivity(intent);
    }
}
