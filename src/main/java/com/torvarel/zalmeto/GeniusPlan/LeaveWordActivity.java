/*
 * Feedback screen: the typed text is sent through ArticleControl.leaveWord while a progress
 * overlay shows, and the result code picks the toast. The back arrow and the hardware back key
 * both open MainActivity and close this screen.
 */
package com.torvarel.zalmeto.GeniusPlan;

import android.app.Activity;
import android.content.Context;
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

import com.torvarel.zalmeto.GeniusPlan2.R;
import com.torvarel.zalmeto.control.ArticleControl;

public class LeaveWordActivity extends BaseActivity implements View.OnClickListener {

	private ImageView imgBack;
	private Button btCommit;

	/**
	 * Hides BaseActivity's field of the same name; both are set to this in onCreate.
	 */
	private Activity activity;
	private ArticleControl articleControl;

	private EditText etLeaveWord;
	private LinearLayout lyProgressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this;

		setContentView(R.layout.leave_word);

		initview();
		initdata();
	}

	private void initdata() {
		articleControl = new ArticleControl(activity);
	}

	private void initview() {
		imgBack = (ImageView) findViewById(R.id.imgBack);
		imgBack.setOnClickListener(this);
		etLeaveWord = (EditText) findViewById(R.id.etLeaveWord);
		btCommit = (Button) findViewById(R.id.btCommit);
		btCommit.setOnClickListener(this);
		// The progress overlay id comes from the mybasecode R class, not from this app's R.
		lyProgressBar = (LinearLayout) findViewById(com.torvarel.zalmeto.mybasecode.R.id.lyProgressBar);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imgBack:
			toMainActivity();
			break;
		case R.id.btCommit:
			lyProgressBar.setVisibility(View.VISIBLE);
			articleControl.leaveWord(etLeaveWord.getText().toString(),
					new ArticleControl.BaseHttpCallBack() {

						@Override
						public void httpRes(int code) {
							// The overlay is hidden for every code. Only 1 clears the input and
							// only 0 reports failure; any other code shows nothing.
							lyProgressBar.setVisibility(View.GONE);
							if (1 == code) {
								etLeaveWord.setText("");
								Toast.makeText(activity, "提交成功，感谢您的支持",
										Toast.LENGTH_LONG).show();
							} else if (code == 0) {
								Toast.makeText(activity, "提交失败，请重试",
										Toast.LENGTH_LONG).show();
							}

						}
					});
			break;
		default:
			break;
		}
	}

	/**
	 * 回到主页面
	 */
	private void toMainActivity() {
		Intent intent = new Intent();
		intent.setClass(this, MainActivity.class);
		startActivity(intent);
		this.finish();
	}

	public boolean hideSoftBoard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Needs a focused view, whose window token selects the window whose keyboard is hidden;
		// flag 0 sets no special hide conditions.
		return imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
				0);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Reacts to the first non-up event of a back press; returning true consumes it, so the
		// default back handling does not also run.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() != KeyEvent.ACTION_UP
				&& event.getRepeatCount() == 0) {
			toMainActivity();
			return true;
		}

		return super.dispatchKeyEvent(event);
	}
}
