/*
 * Lets the user send a message with a number of flowers to the user passed in the "userShareObj"
 * extra, and opens ToBuyFlowerActivity from the tvToBuy link. The owned flower count is read from
 * the "userInfo" preferences into tvHaveFlowerNum. A send is checked against that count and passed
 * to CommonUserControler.doAddLoveMsg. When the callback reports taskId 1, the stored count is
 * lowered by the amount sent and the screen closes.
 */
package com.torvarel.zalmeto.GeniusPlan;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torvarel.zalmeto.GeniusPlan2.R;
import com.torvarel.zalmeto.bean.LoveMsg;
import com.torvarel.zalmeto.bean.UserShare;
import com.torvarel.zalmeto.control.CommonUserControler;

public class ToLoveActivity extends BaseActivity implements View.OnClickListener{
	private EditText et_message;
	private EditText etSendFlowerNum;
	private TextView tvHaveFlowerNum;
	
	private TextView tvToBuy;
	private Button btn_sendLove;
	
	private UserShare userShare;
	LoveMsg loveMsg = new LoveMsg();
	private CommonUserControler commonUserControler;
	private LinearLayout lyProgressBar;	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.to_love);
		initView();
		initData();
		// Read after initView and initData. It is first used when the send button builds loveMsg.
		userShare = (UserShare) getIntent().getSerializableExtra("userShareObj");
	}
	/*
	 * view的初始化
	 */
	protected void initView() {
		et_message = (EditText) findViewById(R.id.et_message);
		etSendFlowerNum = (EditText) findViewById(R.id.etSendFlowerNum);
		tvHaveFlowerNum = (TextView) findViewById(R.id.tvHaveFlowerNum);
		
		
		btn_sendLove = (Button) findViewById(R.id.btn_sendLove);
		btn_sendLove.setOnClickListener(this);
		
		tvToBuy = (TextView) findViewById(R.id.tvToBuy);
		tvToBuy.setOnClickListener(this);
		
		lyProgressBar = (LinearLayout) findViewById(com.torvarel.zalmeto.mybasecode.R.id.lyProgressBar);
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Shows the stored "flowerNum", which is 0 when the key was never written. The send check
	 * later reads this same preference.
	 */
	private void initData() {
		commonUserControler = new CommonUserControler(this);
		userInfoSharedPreferences = getSharedPreferences("userInfo",
				Context.MODE_PRIVATE);
		
		tvHaveFlowerNum.setText(userInfoSharedPreferences.getInt("flowerNum", 0)+"");
	}
	
	public void onClick(View v) {
		switch (v.getId()) {
		// 发送爱情
		case R.id.btn_sendLove:
			if(et_message.getText().toString().equals("")){
				Toast.makeText(this, "不说点什么，怎么追到TA~", Toast.LENGTH_LONG).show();			
				return;
			}
			// An empty count field is turned into "0" so the parseInt calls below have a number to
			// parse, which lets a message go out with no flowers.
			if(etSendFlowerNum.getText().toString().equals("")){
				etSendFlowerNum.setText("0");
			}
			// Rejects a request for more flowers than are stored. For example, owning 5 and
			// entering 7 fails here, while entering 5 passes.
			if(userInfoSharedPreferences.getInt("flowerNum", 0) < Integer.parseInt(etSendFlowerNum.getText().toString())){
				Toast.makeText(this, "输入的玫瑰花数大于你拥有的数", Toast.LENGTH_LONG).show();			
				return;
			}
			// Stays visible until the callback hides it, on both the success and failure branches.
			lyProgressBar.setVisibility(View.VISIBLE);			
			loveMsg.setToUid(userShare.getUid());
			loveMsg.setMessage(et_message.getText().toString());
			loveMsg.setFlowerNum(Integer.parseInt(etSendFlowerNum.getText().toString()));
			commonUserControler.doAddLoveMsg(loveMsg, new CommonUserControler.StringDataCallBack() {
				
				@Override
				public void stringData(int taskId, String responseString) {
					lyProgressBar.setVisibility(View.GONE);					
					// Only taskId 1 counts as success. Any other value shows the failure toast and
					// leaves the stored count unchanged.
					if(1 == taskId){
						Toast.makeText(ToLoveActivity.this, "发送成功~", Toast.LENGTH_LONG).show();	
						SharedPreferences.Editor editor = userInfoSharedPreferences.edit();
						// The amount is parsed from the EditText again at callback time. Owning 5
						// and sending 3 stores 2. commit() writes synchronously before finish()
						// closes the screen.
						editor.putInt("flowerNum", userInfoSharedPreferences.getInt("flowerNum", 0) - Integer.parseInt(etSendFlowerNum.getText().toString()));
						editor.commit();
						finish();
					}else{
						Toast.makeText(ToLoveActivity.this, "发送失败~", Toast.LENGTH_LONG).show();							

					}					
				}
			});
			
			break;
			
			// 购买玫瑰花
		case R.id.tvToBuy:
			Intent intent = new Intent();
			intent.setClass(this, ToBuyFlowerActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}
}
