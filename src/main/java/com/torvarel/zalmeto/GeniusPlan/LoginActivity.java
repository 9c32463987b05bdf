/*
 * Login screen that pre-fills the stored user name, checks that both fields are filled, and sends
 * the credentials through CommonUserControler.doLogin. The reply string selects the outcome. On
 * success the returned user is saved to the "userInfo" preferences without the password key, and
 * MainActivity replaces this screen. The register button swaps this screen for RegisterActivity.
 */
package com.torvarel.zalmeto.GeniusPlan;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.torvarel.zalmeto.GeniusPlan2.R;
import com.torvarel.zalmeto.bean.User;
import com.torvarel.zalmeto.common.ObjectSaveSharedPre;
import com.torvarel.zalmeto.control.CommonUserControler;

/**
 * 
 * 登陆Activity
 * 
 * 
 */
public class LoginActivity extends BaseActivity {

	private Button loginBtn, goRegBtn;
	private EditText userNameEidText;
	private EditText pswEidText;
	private User user;
	private CommonUserControler userControler;
	private Intent in;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);

		// 初始化数据
		initData();
		// 根据注册的情况，自动显示填充。
		String userName = userInfoSharedPreferences.getString("userName", "");
		loginBtn = (Button) findViewById(R.id.login);
		userNameEidText = (EditText) findViewById(R.id.edtuser);
		userNameEidText.setText(userName);
		pswEidText = (EditText) findViewById(R.id.edtpsw);

		// 跳转到注册的Btn处理监听方法
		goRegBtn = (Button) findViewById(R.id.toRegister);
		goRegBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				in = new Intent();
				in.setClass(LoginActivity.this, RegisterActivity.class);
				startActivity(in);
				finish();
			}
		});

		// 登陆Btn处理监听方法
		loginBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				if (!userNameEidText.getText().toString().equals("")
						&& !pswEidText.getText().toString().equals("")) {
					// The same User instance is reused on every attempt; its name and password are
					// overwritten each time.
					user.setUserName(userNameEidText.getText().toString());
					user.setUserPsw(pswEidText.getText().toString());
					loginBtn.setText("登陆中...");
					// The button stays disabled until the callback runs, so repeated taps cannot
					// start overlapping logins.
					loginBtn.setEnabled(false);
					userControler.doLogin(user,
							new CommonUserControler.RegisterAndLoginCallBack() {

								@Override
								public void registerAndLoginRes(String res,
										User user) {
									loginBtn.setText("登陆");
									loginBtn.setEnabled(true);
									// Codes: "2" unknown account, "0" wrong password, "1" success;
									// any other reply only restores the button.
									if (res.equals("2"))
										Toast.makeText(getApplicationContext(),
												"账号不存在", Toast.LENGTH_LONG)
												.show();
									else if (res.equals("0"))
										Toast.makeText(getApplicationContext(),
												"密码有误", Toast.LENGTH_LONG)
												.show();
									else if (res.equals("1")) {
										// userSave stores the callback's user, which shadows the
										// field of the same name, so the saved profile comes from
										// the reply rather than from the typed fields.
										Toast.makeText(getApplicationContext(),
												"登陆成功", Toast.LENGTH_LONG)
												.show();
										// 保存登陆成功的用户信息到本地
										ObjectSaveSharedPre.userSave(user,
												userInfoSharedPreferences);
										SharedPreferences.Editor editor = userInfoSharedPreferences
												.edit();
										// 不保存明文密码
										editor.remove("psw");
										editor.commit();

										Intent in = new Intent();
										in.setClass(LoginActivity.this,
												MainActivity.class);
										startActivity(in);
										finish();
									}
								}
							});
				} else {

					Toast.makeText(getApplicationContext(), "用户名或密码不能为空。",
							Toast.LENGTH_LONG).show();
				}
			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refills the name each time the screen returns to the foreground, picking up a name
		// stored while it was hidden.
		String userName = userInfoSharedPreferences.getString("userName", "");
		userNameEidText.setText(userName);
	}

	/**
	 * Must run after setContentView, because rlBgImgInit looks up rlBg in the current layout.
	 */
	private void initData() {
		// 设置背景
		rlBgImgInit(R.id.rlBg, R.drawable.login_bg);

		// 初始化实体用户
		user = new User();
		// 初始化控制器
		userControler = new CommonUserControler(this);
	}

}
