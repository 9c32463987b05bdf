/*
 * A login screen that pre-fills the user name from the "userName" preference. It asks for a ticked
 * agreement box and non-empty fields, then calls CommonUserControler.doLogin with one reused User
 * object. The login button is disabled until the callback arrives, and the callback maps
 * returnflags "2", "0" and "1" to a message. On "1" it saves the returned user, drops the "psw"
 * preference, opens MainActivity and finishes. Other links open RegisterActivity, which also
 * finishes this screen, or the privacy page.
 */
package com.torvarel.zalmeto.StudyPlan;

import android.content.Intent;
import android.content.SharedPreferences;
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
import com.torvarel.zalmeto.tool.UnitDeail;

public class LoginActivity extends BaseActivity {

	private EditText userNameEidText,pswEidText;
	private Button loginBtn,goRegBtn;
	private User user;
	private Intent in;
	private CommonUserControler userControler;
	private CheckBox checkIfAgree;//同意协议checkbox
	private TextView tvReadAboutSoft;//阅读软件详情
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		// Must come before the login listener can fire, because that listener writes into user and
		// calls userControler, both created in initData.
		initData();
		String userName=userInfoSharedPreferences.getString("userName", "");//读取登录信息
		loginBtn=(Button) findViewById(R.id.login);
		userNameEidText=(EditText)findViewById(R.id.edtuser);
		userNameEidText.setText(userName);
		pswEidText=(EditText)findViewById(R.id.edtpsw);
		
		goRegBtn=(Button)findViewById(R.id.toRegister);
		goRegBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				in=new Intent();
				in.setClass(LoginActivity.this, RegisterActivity.class);
				LoginActivity.this.startActivity(in);
				// Finishing removes the login screen from the back stack once registration opens.
				LoginActivity.this.finish();
			}
		});
		checkIfAgree=(CheckBox) this.findViewById(R.id.checkIfAgree);
		tvReadAboutSoft=(TextView) this.findViewById(R.id.tvReadAboutSoft);
		tvReadAboutSoft.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				goUrl(privacyUrl,LoginActivity.this);
			}
		});
		loginBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The agreement is checked first, so an unticked box with empty fields shows only
				// the agreement message.
				if(!checkIfAgree.isChecked()){
					Toast.makeText(getApplicationContext(),"同意本软件协议才可以继续操作！",Toast.LENGTH_LONG).show();
				}else if(userNameEidText.getText().toString().equals("")||pswEidText.getText().toString().equals("")){
					Toast.makeText(getApplicationContext(),"用户名或密码不能为空。",Toast.LENGTH_LONG).show();
				}else{
					// The same User instance is overwritten on every attempt rather than being
					// rebuilt.
					user.setUserName(userNameEidText.getText().toString());
					user.setUserPsw(pswEidText.getText().toString());
					loginBtn.setText("登陆中...");
					// Disabling blocks a second doLogin while one is pending; every callback
					// re-enables it, whatever the flag.
					loginBtn.setEnabled(false);
					userControler.doLogin(user, new CommonUserControler.RegisterAndLoginCallBack() {
						
						@Override
						public void registerAndLoginRes(String returnflags,
								User returnUser) {
							loginBtn.setText("登陆");
							loginBtn.setEnabled(true);
							// A returnflags value other than "2", "0" or "1" only restores the
							// button and shows nothing.
							if(returnflags.equals("2")){
								UnitDeail.closeSoftKeyboard(LoginActivity.this);//隐藏键盘
								Toast.makeText(getApplicationContext(),"账号不存在",Toast.LENGTH_LONG).show();
							}else if(returnflags.equals("0")){
								UnitDeail.closeSoftKeyboard(LoginActivity.this);//隐藏键盘
								Toast.makeText(getApplicationContext(),"密码有误",Toast.LENGTH_LONG).show();
							}else if(returnflags.equals("1")){
								UnitDeail.closeSoftKeyboard(LoginActivity.this);//隐藏键盘
								Toast.makeText(getApplicationContext(),"登陆成功",Toast.LENGTH_LONG).show();
								//保存登陆对象信息
								ObjectSaveSharedPre.userSave(returnUser, userInfoSharedPreferences);
								//保存登陆信息
								SharedPreferences.Editor editor=userInfoSharedPreferences.edit();
								// This runs after userSave, so any "psw" entry in these
								// preferences, whatever wrote it, is gone before MainActivity
								// starts.
								editor.remove("psw");//不保存明文密码
								editor.commit();
								
								Intent in= new Intent();
								in.setClass(LoginActivity.this, MainActivity.class);
								LoginActivity.this.startActivity(in);
								LoginActivity.this.finish();
							}
							
						}
				});		
				}
			}
		});
	}
	@Override
	protected void onResume() {//从用户或其他activity返回时需要初始化账号
		super.onResume();
		// onResume also runs right after onCreate, so on first start the name is set twice; later
		// it picks up a name changed by another screen.
		String userName=userInfoSharedPreferences.getString("userName", "");//读取登录信息
		userNameEidText.setText(userName);
	}
	private void initData() {
		rlBgImgInit(R.id.rlBg,R.drawable.login_bg);
		user=new User();
		userControler=new CommonUserControler(this);
	}
}
