/*
 * Runs the sign-up screen: it checks the user name and both password fields locally, then passes a
 * User to CommonUserControler.doRegister and reacts to the result code in its callback. The checks
 * run in order: empty fields, password length of at least 6, a Chinese-character count from
 * StringManager.chineseNum that must be zero, and matching passwords. The register button is
 * disabled while a request is pending. On code "1" the user is saved to shared preferences and the
 * screen moves to LoginActivity; the second button goes there directly.
 */
package com.torvarel.zalmeto.GeniusPlan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.torvarel.zalmeto.GeniusPlan2.R;
import com.torvarel.zalmeto.bean.User;
import com.torvarel.zalmeto.common.ObjectSaveSharedPre;
import com.torvarel.zalmeto.control.CommonUserControler;
import com.torvarel.zalmeto.control.CommonUserControler.RegisterAndLoginCallBack;
import com.torvarel.zalmeto.tool.StringManager;

public class RegisterActivity extends BaseActivity {
	private Button button,toLogin;
	private String tag = "ZHAO";
	private EditText userName, psw, psw2;
	/**
	 * One User is created in initData and reused for every attempt; each click overwrites its
	 * name, password and driverCode.
	 */
	private User user;
	private CommonUserControler userControler;
	private Activity activity;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		activity = this;
		setContentView(R.layout.register);
		button = (Button) findViewById(R.id.register);
		toLogin=(Button)findViewById(R.id.toLogin);
		userName = (EditText) findViewById(R.id.edtuser);
		psw = (EditText) findViewById(R.id.edtpsd);
		psw2 = (EditText) findViewById(R.id.reppsd);
		// initData must run before any click, because the register handler uses the user and
		// userControler it creates.
		initData();
		
		button.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The fields are tested trimmed, as they are stored below, so an all-space password
				// is empty here.
				if (userName.getText().toString().trim().equals("")
						|| psw.getText().toString().trim().equals("")) {

					Toast.makeText(getApplicationContext(),
							"账号或密码不能为空。", Toast.LENGTH_LONG).show();
					return;
				}
				// Length is measured after trim, as the password is saved.
				if (psw.getText().toString().trim().length() < 6) {
					Toast.makeText(getApplicationContext(),
							"密码太短，请输入大于六位的密码", Toast.LENGTH_LONG).show();
					return;
				}
				// The untrimmed name is counted, and any count above zero rejects it; the count is
				// repeated in the message.
				if (new StringManager().chineseNum(userName.getText().toString()) > 0) {
					Toast.makeText(
							getApplicationContext(),
							"用户名包含"
									+ new StringManager().chineseNum(userName
											.getText().toString()) + "个汉字，去除重新注册。",
							Toast.LENGTH_LONG).show();
					return;
				}

				// The match compares raw, untrimmed texts, so "abc123 " and "abc123" differ here
				// though both would be stored as "abc123".
				if (psw.getText().toString()
						.equals(psw2.getText().toString())) {
					user.setUserName(userName.getText().toString().trim());
					user.setUserPsw(psw.getText().toString().trim());
					user.setDriverCode(driverCode);
					// Disabling blocks a second request while one is pending; the callback
					// re-enables the button before it looks at any code.
					button.setEnabled(false);
					button.setText("注册中...");
					userControler.doRegister(user,
							new RegisterAndLoginCallBack() {
								@Override
								public void registerAndLoginRes(String code,
										User user) {
									button.setEnabled(true);
									button.setText("注册账户");
									// "2" means the name is taken, "0" a network failure, "3" that
									// the device already has an account, "500" a server error and
									// "1" success; any other code only restores the button, with
									// no message.
									if (code.equals("2")) {
										Toast.makeText(getApplicationContext(),
												"此用户名已被注册，请重新更换一个试试。",
												Toast.LENGTH_LONG).show();
									} else if (code.equals("0")) {
										Toast.makeText(getApplicationContext(),
												"注册失败，请检查网络。", Toast.LENGTH_LONG)
												.show();
									} else if(code.equals("3")){
										Toast.makeText(getApplicationContext(),
												"此手机已经注册过，一个手机只能注册一个账号", Toast.LENGTH_LONG)
												.show();
									}else if (code.equals("500")) {
										Toast.makeText(getApplicationContext(),
												"服务器错误。", Toast.LENGTH_LONG)
												.show();
									} else if (code.equals("1")) {
										Toast.makeText(getApplicationContext(),
												"恭喜，注册成功。", Toast.LENGTH_LONG)
												.show();
										// This user is the callback's parameter, not the field; it
										// gets the untrimmed name before being saved.
										user.setUserName(userName.getText().toString());
										ObjectSaveSharedPre.userSave(user, userInfoSharedPreferences);
										Intent in = new Intent();
										in.setClass(activity, LoginActivity.class);
										activity.startActivity(in);
										finish();
									}
								}
							});
				} else {
					Toast.makeText(getApplicationContext(), "两次输入的密码不一致。",
							Toast.LENGTH_LONG).show();
				}

			}
		});
		toLogin.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				Intent intentFeed = new Intent(RegisterActivity.this,
						LoginActivity.class);
				startActivity(intentFeed);
				finish();
			}
		});
		// The base class's onCreate runs only after the views and both listeners are set up.
		super.onCreate(savedInstanceState);
	}

	private void initData() {
		rlBgImgInit(R.id.rlBg,R.drawable.login_bg);
		user = new User();
		userControler = new CommonUserControler(this);
	}
}
