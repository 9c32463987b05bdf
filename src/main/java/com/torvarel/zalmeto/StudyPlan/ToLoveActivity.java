/*
 * Lets the user send a message with an optional number of flowers to another user, and takes the
 * sent flowers off a balance stored on the device. onCreate builds the views, shows the balance
 * read from the "userInfo" preferences, and then takes the recipient from the "userShareObj"
 * extra. The send button checks the message and the flower count against that balance, fills the
 * shared LoveMsg and passes it to CommonUserControler.doAddLoveMsg. The callback hides the
 * progress overlay; on code 1 it writes the reduced balance back and closes the screen. The buy
 * link opens ToBuyFlowerActivity.
 */
package com.torvarel.zalmeto.StudyPlan;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torvarel.zalmeto.bean.LoveMsg;
import com.torvarel.zalmeto.bean.UserShare;
import com.torvarel.zalmeto.control.CommonUserControler;

public class ToLoveActivity extends BaseActivity implements View.OnClickListener {

    private EditText et_message,etSendFlowerNum;
    private Button  btn_sendLove;
    /**
     * One object is reused across clicks, and the callback reads its flower count back when
     * deducting, so it must be the same object that was sent.
     */
    LoveMsg loveMsg = new LoveMsg();
    private UserShare userShare;
    private CommonUserControler commonUserControler;
    private TextView tvHaveFlowerNum,tvToBuy;
    private LinearLayout lyProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.to_love);
        initView();
        initData();
        // The recipient is read after initData, but it is only used on a send click, so it is in
        // place before any use.
        userShare = (UserShare) this.getIntent().getSerializableExtra("userShareObj");
    }

    protected void initView(){
        et_message = (EditText) findViewById(R.id.et_message);
        etSendFlowerNum = (EditText) findViewById(R.id.etSendFlowerNum);
        tvHaveFlowerNum = (TextView) findViewById(R.id.tvHaveFlowerNum);
        btn_sendLove = (Button) findViewById(R.id.btn_sendLove);
        btn_sendLove.setOnClickListener(this);
        tvToBuy =  (TextView) findViewById(R.id.tvToBuy);
        tvToBuy.setOnClickListener(this);

        lyProgressBar = (LinearLayout) findViewById(R.id.lyProgressBar);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void initData(){
        commonUserControler = new CommonUserControler(this);
        userInfoSharedPreferences = getSharedPreferences("userInfo", MODE_PRIVATE);
        // The balance lives under the key "flowerNum", and a missing key reads as 0, so a new user
        // can only send 0 flowers.
        tvHaveFlowerNum.setText(userInfoSharedPreferences.getInt("flowerNum",0)+"");
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()){
            case R.id.btn_sendLove:
                // An empty message stops the send, but text made only of spaces passes this check.
                if(et_message.getText().toString().equals("")){
                    Toast.makeText(ToLoveActivity.this,"不说点什么，怎么追到TA~",Toast.LENGTH_LONG).show();
                    return;
                }
                // A blank count is written back as "0", so the parse below and the LoveMsg both
                // see zero flowers.
                if(etSendFlowerNum.getText().toString().equals("")){
                    etSendFlowerNum.setText("0");
                }
                // Example: with a balance of 5, an input of 7 stops here with a toast, while an
                // input of 5 passes, so the whole balance can be sent.
                if(userInfoSharedPreferences.getInt("flowerNum",0) < Integer.parseInt(etSendFlowerNum.getText().toString())){
                    Toast.makeText(ToLoveActivity.this,"输入的玫瑰花数大于你拥有的数",Toast.LENGTH_LONG).show();
                    return;
                }
                // The overlay stays visible until the callback runs, and the callback hides it on
                // both success and failure.
                lyProgressBar.setVisibility(View.VISIBLE);
                loveMsg.setToUid(userShare.getUid());
                loveMsg.setMessage(et_message.getText().toString());
                loveMsg.setFlowerNum(Integer.parseInt(etSendFlowerNum.getText().toString()));
                commonUserControler.doAddLoveMsg(loveMsg ,new CommonUserControler.StringDataCallBack(){
                    @Override
                    public void stringData(int code, String userData) {
                        lyProgressBar.setVisibility(View.GONE);
                        // Only code 1 counts as success; any other code leaves the stored balance
                        // unchanged and keeps the screen open for another try.
                        if(1 == code){
                            Toast.makeText(ToLoveActivity.this,"发送成功~",Toast.LENGTH_LONG).show();
                            SharedPreferences.Editor editor = userInfoSharedPreferences.edit();
                            // The deduction is the count that was sent.
                            editor.putInt("flowerNum", userInfoSharedPreferences.getInt("flowerNum", 0)-loveMsg.getFlowerNum());
                            // commit writes synchronously, so the new balance is stored before
                            // finish returns to the previous screen.
                            editor.commit();
                            finish();
                        }else{
                            Toast.makeText(ToLoveActivity.this,"发送失败~",Toast.LENGTH_LONG).show();
                        }
                    }
                });
                break;
            case R.id.tvToBuy:
                Intent intent = new Intent();
                intent.setClass(ToLoveActivity.this, ToBuyFlowerActivity.class);
                startActivity(intent);
                break;
        }
    }

}
