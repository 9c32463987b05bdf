/*
 * Registers a new account from a name, a password and a repeated password, once the user has
 * ticked the agreement box. The register button's listener checks the input in a fixed order:
 * agreement, non-empty fields, a password of at least six characters, no Chinese characters in the
 * name, then matching passwords. It stops at the first failure with a toast. When every check
 * passes it fills the shared User, disables the button and passes the user to
 * CommonUserControler.doRegister, whose callback maps the result code to a message; code "1" saves
 * the user and opens the login screen.
 */
package com.torvarel.zalmeto.StudyPlan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.torvarel.zalmeto.bean.User;
import com.torvarel.zalmeto.common.ObjectSaveSharedPre;
import com.torvarel.zalmeto.control.CommonUserControler;
import com.torvarel.zalmeto.tool.StringManager;
import com.torvarel.zalmeto.tool.UnitDeail;

public class RegisterActivity extends BaseActivity {

	private Button button;
	private Button toLogin;
	private EditText userName;
	private EditText psw;
	private EditText psw2;
	/**
	 * Holds this activity so the nested callback can start the login screen from it.
	 */
	private Activity activity;
	private String tag = "ZHAO";
	/**
	 * A single User, created in initData and overwritten by each register attempt.
	 */
	private User user;
	private CommonUserControler userControler;
	private TextView tvReadAboutSoft;
	private CheckBox checkIfAgree;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		activity = this;
		setContentView(R.layout.register);
		button = (Button) findViewById(R.id.register);
		toLogin = (Button) findViewById(R.id.toLogin);
		userName = (EditText) findViewById(R.id.edtuser);
		psw = (EditText) findViewById(R.id.edtpsd);
		psw2 = (EditText) findViewById(R.id.reppsd);
		checkIfAgree = (CheckBox) findViewById(R.id.checkIfAgree);
		tvReadAboutSoft = (TextView) findViewById(R.id.tvReadAboutSoft);
		tvReadAboutSoft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goUrl(privacyUrl,RegisterActivity.this);
			}
		});
		// Creates user and userControler, which the register listener reads when it is clicked.
		initData();

		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(!checkIfAgree.isChecked()){
					Toast.makeText(getApplicationContext(),
							"同意本软件协议才可以继续操作！", Toast.LENGTH_LONG).show();
					return;
				}
				// Checks the trimmed text, as it is sent, so a password of only spaces is empty here.
				if (userName.getText().toString().trim().equals("")||psw.getText().toString().trim().equals("")) {
					UnitDeail.closeSoftKeyboard(RegisterActivity.this);
					Toast.makeText(getApplicationContext(), "账号或密码不能为空。", Toast.LENGTH_SHORT)
							.show();
				} else if (psw.getText().toString().trim().length()<6) {
					UnitDeail.closeSoftKeyboard(RegisterActivity.this);
					Toast.makeText(getApplicationContext(), "密码太短，请输入大于六位的密码", Toast.LENGTH_SHORT)
							.show();
				}
				// 计算用户名中包含有几个汉字
				else if (new StringManager().chineseNum(userName.getText()
						.toString()) > 0) {
					UnitDeail.closeSoftKeyboard(RegisterActivity.this);
					Toast.makeText(
							getApplicationContext(),
							"用户名包含"
									+ new StringManager().chineseNum(userName
											.getText().toString()) + "个汉字，去除重新注册。",
							Toast.LENGTH_SHORT).show();
				} else {
					// Compares the untrimmed texts, so "secret1" and "secret1 " differ here
					// although the stored password is trimmed.
					if (psw.getText().toString()
							.equals(psw2.getText().toString())) {
						/******************** 注册 ********************/
						user.setUserName(userName.getText().toString().trim());
						user.setUserPsw(psw.getText().toString().trim());
						user.setDriverCode(driverCode);

						// The button stays disabled while the request is pending, so a second tap
						// cannot send another registration; the callback turns it back on whatever
						// code comes back.
						button.setEnabled(false);
						button.setText("注册中...");
						userControler
								.doRegister(
										user,
										new CommonUserControler.RegisterAndLoginCallBack() {
											@Override
											public void registerAndLoginRes(
													String res, User obj) {
												button.setEnabled(true);
												button.setText("注册账户");

												// A code other than 2, 0, 3, 500 and 1 shows no
												// message, but the button has still been restored
												// above.
												if (res.equals("2")) {
													Toast.makeText(
															getApplicationContext(),
															"此用户名已被注册，请重新更换一个试试。",
															Toast.LENGTH_SHORT)
															.show();
													
												} else if (res.equals("0")) {
													Toast.makeText(
															getApplicationContext(),
															"注册失败，请检查网络。",
															Toast.LENGTH_SHORT)
															.show();
													
												} else if (res.equals("3")) {
													Toast.makeText(
															getApplicationContext(),
															"此手机已经注册过，一个手机只能注册一个账号",
															Toast.LENGTH_SHORT)
															.show();
													
												} else if (res.equals("500")) {
													Toast.makeText(
															getApplicationContext(),
															"服务器错误。",
															Toast.LENGTH_SHORT)
															.show();
													
												}
												else if (res.equals("1")) {
													Toast.makeText(
															getApplicationContext(),
															"恭喜，注册成功。",
															Toast.LENGTH_SHORT)
															.show();
													
													// Stores the name as registered, trimmed.
													obj.setUserName(userName
															.getText().toString().trim());
													// Persists obj, the user the callback returned,
													// rather than the local user field.
													ObjectSaveSharedPre.userSave(obj, userInfoSharedPreferences);
													
													// 跳转到登录界面
													Intent i = new Intent();
													i.setClass(activity,
															LoginActivity.class);
													activity.startActivity(i);
													// finish takes registration off the back stack, so
													// pressing Back on the login screen does not return
													// here.
													finish();
												}
											}
										});
					} else {
						Toast.makeText(getApplicationContext(), "两次输入的密码不一致。",
								Toast.LENGTH_SHORT).show();
					}
				}

			}
		});

		// 到登录页面
		toLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(RegisterActivity.this,
						LoginActivity.class));
				finish();
			}
		});
		super.onCreate(savedInstanceState);
	}

	/**
	 * Sets the background image, then creates the User and controller that the register flow
	 * shares.
	 */
	private void initData() {
		// 设置登录界面背景图片，使用本地DRAWABLE图片
		// 如果采用下载，要注意压缩质量，否则图片过大会报OOM的
		rlBgImgInit(R.id.rlBg, R.drawable.login_bg);
		user = new User();
		userControler = new CommonUserControler(this);
	}
}
