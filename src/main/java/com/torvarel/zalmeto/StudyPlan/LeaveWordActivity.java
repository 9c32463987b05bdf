/*
 * A screen where the user types a message and submits it through ArticleControl.leaveWord, with a
 * progress layout shown while the request runs. The callback's flag decides the outcome: 1 clears
 * the box and thanks the user, 0 asks for a retry, and any other value only hides the progress
 * layout. The back image and the hardware back key both go through toMainActivity, which starts
 * MainActivity and finishes this screen instead of just popping it.
 */
package com.torvarel.zalmeto.StudyPlan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.torvarel.zalmeto.control.ArticleControl;

//留言
public class LeaveWordActivity extends BaseActivity implements View.OnClickListener {

	private ImageView imgBack;
	private EditText etLeaveWord;
	private Button btCommit;
	private LinearLayout lyProgressBar;
	private ArticleControl aricleControl;
	private Activity activity;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity =this;
		setContentView(R.layout.leave_word);
		initview();
		initdata();
	}

	private void initdata() {
		// The click handler uses this controller, so it must exist before the user can tap;
		// onCreate runs initview then initdata before any click can arrive.
		aricleControl = new ArticleControl(activity);
		
	}

	private void initview() {
		imgBack = (ImageView)findViewById(R.id.imgBack);
		imgBack.setOnClickListener(this);
		etLeaveWord = (EditText)findViewById(R.id.etLeaveWord);
		btCommit = (Button)findViewById(R.id.btCommit);
		btCommit.setOnClickListener(this);
		
		lyProgressBar = (LinearLayout)findViewById(R.id.lyProgressBar);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imgBack:
			toMainActivity();
			break;
			
		case R.id.btCommit:
			// Shown before the request starts; the callback hides it for every flag value.
			lyProgressBar.setVisibility(View.VISIBLE);
			
			// The text is sent as typed, including an empty string; no length or blank check
			// happens here.
			aricleControl.leaveWord(etLeaveWord.getText().toString(),
					new ArticleControl.BaseHttpCallBack(){

						@Override
						public void httpRes(int flag) {
							lyProgressBar.setVisibility(View.GONE);
							if(1==flag){
								// Clearing the box only on success keeps the text for a retry
								// after a failure.
								etLeaveWord.setText("");
								Toast.makeText(activity, "提交成功，感谢您的支持",
										Toast.LENGTH_LONG).show();

							}else if(flag==0){
								Toast.makeText(activity, "提交失败，请重试",
										Toast.LENGTH_LONG).show();
							}
							
							
						}
				
			});
			break;
		}
	}

	private void toMainActivity() {
		Intent in = new Intent();
		in.setClass(LeaveWordActivity.this, MainActivity.class);
		LeaveWordActivity.this.startActivity(in);
		LeaveWordActivity.this.finish();
	}
	
	public boolean hideSoftBoard(){
//		关闭软键盘
		InputMethodManager imm = (InputMethodManager) this
				.getSystemService(INPUT_METHOD_SERVICE);
		return imm.hideSoftInputFromWindow(this.getCurrentFocus()
				.getWindowToken(), 0);
	}
	//按返回键重写
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean ret = false;
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_BACK:
			// Only the first key-down (repeat count 0) opens MainActivity and is consumed by
			// returning true, so the default back handling does not also run; key-up and repeats
			// go to the default dispatch, which keeps a held key from opening MainActivity again
			// and again.
			if (event.getAction() != KeyEvent.ACTION_UP
					&& event.getRepeatCount() == 0) {
				ret = true;
				toMainActivity();
			} else {
				ret = super.dispatchKeyEvent(event);
			}
			break;

		default:
			ret = super.dispatchKeyEvent(event);
			break;
		}
		return ret;
	}
}
