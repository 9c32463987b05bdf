/*
 * First-run guide: three fragment pages in a ViewPager with three dot indicators, and a button
 * that records "ifHaveGuide" in the "userInfo" preferences and opens MainActivity, so BaseActivity
 * stops redirecting here. At the same time it asks ConfigModule for this screen's server config.
 * When "open" is 1, it stores the returned display flags via ObjectSaveSharedPre and shows a
 * privacy dialog whose linked phrase opens the privacy URL in WebActivity. Declining the dialog
 * closes the guide.
 */
package com.torvarel.zalmeto.StudyPlan;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.synobex.moudel_app_property.config.ConfigModule;
import com.synobex.moudel_app_property.config.interf.ResponseFromServer;
import com.torvarel.zalmeto.bean.Config;
import com.torvarel.zalmeto.common.ObjectSaveSharedPre;
import com.torvarel.zalmeto.fragment.GuideOneFragment;
import com.torvarel.zalmeto.fragment.GuideThreeFragment;
import com.torvarel.zalmeto.fragment.GuideTwoFragment;
import com.torvarel.zalmeto.ui.MyDialog;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class GuideActivity extends FragmentActivity implements ViewPager.OnPageChangeListener{

	private ActionBar actionBar;
	private ViewPager viewPager; //对应的viewPager
	private ViewPagerAdapter vpAdapter;
	private ArrayList<Fragment> fragmentList;
	private ImageButton imgBtnGo;

	/**
	 * Opened on the same "userInfo" file that BaseActivity.initSp reads.
	 */
	protected SharedPreferences userInfoSharedPreferences;
	
	private ImageView imgOne,imgTwo,imgThree;
	private Drawable guide_circle,
					guide_circle_select;
	private ConfigModule configModule;
	/**
	 * Built in the server callback; the clickable span reads its privacy URL only when tapped.
	 */
	private Config config;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		userInfoSharedPreferences = getSharedPreferences("userInfo", Context.MODE_PRIVATE);

		configModule = new ConfigModule(this);

		setContentView(R.layout.guide);
		
		viewPager = (ViewPager) findViewById(R.id.chat_viewpager);

		// 实例化fragmentList
		fragmentList = new ArrayList<Fragment>();
		// List order sets page indexes 0 to 2, which onPageScrolled maps to the three dots.
		fragmentList.add(new GuideOneFragment());
		fragmentList.add(new GuideTwoFragment());
		fragmentList.add(new GuideThreeFragment());

		// 由FragmentActivity里的供应器得道一个管理器
		vpAdapter = new ViewPagerAdapter(getSupportFragmentManager(),fragmentList);

		viewPager.setAdapter(vpAdapter);
		viewPager.setOnPageChangeListener(this);

		imgOne = (ImageView) findViewById(R.id.imgOne);
		imgTwo = (ImageView) findViewById(R.id.imgTwo);
		imgThree = (ImageView) findViewById(R.id.imgThree);
		
		guide_circle = getResources().getDrawable(R.drawable.guide_circle);
		guide_circle_select = getResources().getDrawable(R.drawable.guide_circle_select);
	
		imgBtnGo = (ImageButton) findViewById(R.id.imgBtnGo);
		imgBtnGo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// commit() writes synchronously, so the flag is stored before the next screen
				// starts.
				userInfoSharedPreferences.edit().putBoolean("ifHaveGuide", true).commit();
				startActivity(new Intent(GuideActivity.this, MainActivity.class));
				finish();
			}
		});
		// The class's simple name keys which server config is returned.
		configModule.getConfigInfoFromServer(getClass().getSimpleName(), new ResponseFromServer() {
			@Override
			public void loading() {

			}

			@Override
			public void finish(JSONObject object, String message) {
				try {
					// A missing "open" counts as 0, and then nothing is saved or shown; missing
					// text keys become empty strings.
					int open = object.has("open")?object.getInt("open"):0;
					if (1 == open){
						String clickableCon = object.has("clickableCon")?object.getString("clickableCon"):"";
						String privacyInfo = object.has("privacyInfo")?object.getString("privacyInfo"):"";
						String dialogOkText = object.has("dialog_ok_text")?object.getString("dialog_ok_text"):"";
						String dialogCancelText = object.has("dialog_negative_text")?object.getString("dialog_negative_text"):"";
						config = new Config();
						// Only keys present in the response are copied; absent ones keep Config's
						// own defaults.
						if (object.has("oneShow")){
							config.setOneShow(object.getInt("oneShow"));
						}
						if (object.has("twoShow")){
							config.setTwoShow(object.getInt("twoShow"));
						}
						if (object.has("threeShow")){
							config.setThreeShow(object.getInt("threeShow"));
						}
						if (object.has("fourShow")){
							config.setFourShow(object.getInt("fourShow"));
						}
						if (object.has("fiveShow")){
							config.setFiveShow(object.getInt("fiveShow"));
						}
						if (object.has("sixShow")){
							config.setSixShow(object.getInt("sixShow"));
						}
						if (object.has("alwaysCanUse")){
							config.setAlwaysCanUse(object.getInt("alwaysCanUse"));
						}
						if (object.has("toAccountFlag")){
							config.setToAccountFlag(object.getInt("toAccountFlag"));
						}
						if (object.has("privacyUrl")){
							config.setPrivacyUrl(object.getString("privacyUrl"));
						}
						// Saved before the finishing check, so the flags are kept even if the user
						// has already left.
						ObjectSaveSharedPre.configSharedPreSave(config,GuideActivity.this);
						// The user may have left the guide before this answer came.
						if (GuideActivity.this.isFinishing()) {
							return;
						}
						final MyDialog myDialog = new MyDialog(GuideActivity.this,2,null,null);
						myDialog.setTitle("温馨提示");
						myDialog.titleShow(true);
						myDialog.setOkHint(dialogOkText);
						myDialog.setCancelHint(dialogCancelText);
						//创建一个 SpannableString对象
						SpannableStringBuilder builder = new SpannableStringBuilder();
						builder.append(privacyInfo);
						// With privacyInfo "Read the Privacy Policy" and clickableCon "Privacy
						// Policy", in is 9 and en is 23, so only that phrase is clickable; a
						// phrase that is not found gives -1 and no span.
						int in = privacyInfo.indexOf(clickableCon);
						int en = in+clickableCon.length();
						//设置点击事件
						if (in >= 0) {
							builder.setSpan(new ClickableSpan() {
								@Override
								public void onClick(View widget) {
									goUrl(config.getPrivacyUrl(),GuideActivity.this);
								}
								@Override
								public void updateDrawState(TextPaint ds) {
									super.updateDrawState(ds);
									// Link text is drawn blue without an underline.
									ds.setColor(Color.rgb(26,122,196));
									ds.setUnderlineText(false);//设置是否有下滑线
								}
							}, in, en, 0);
						}
						myDialog.setSpannableString(builder);
						myDialog.setContentGravity(Gravity.LEFT);
						myDialog.show();
						// The callback is attached after show(). Accepting only dismisses the
						// dialog and keeps the guide open; declining finishes the guide activity.
						myDialog.setDialogCallback(new MyDialog.Dialogcallback() {
							@Override
							public void wichClick(Boolean flag) {
								if (flag){
									myDialog.dismiss();
								}else {
									GuideActivity.this.finish();
								}
							}
						});
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void failer() {

			}

			@Override
			public void loadingEnd() {

			}
		});

	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
		
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
		// arg0 is the index of the leftmost page on screen. When swiping forward, the old dot
		// stays lit until the new page settles; when swiping back, the dots switch at once.
		switch (arg0) {
		case 0:
			imgOne.setImageDrawable(guide_circle_select);
			imgTwo.setImageDrawable(guide_circle);
			imgThree.setImageDrawable(guide_circle);
			break;
		case 1:
			imgOne.setImageDrawable(guide_circle);
			imgTwo.setImageDrawable(guide_circle_select);
			imgThree.setImageDrawable(guide_circle);
			break;
		case 2:
			imgOne.setImageDrawable(guide_circle);
			imgTwo.setImageDrawable(guide_circle);
			imgThree.setImageDrawable(guide_circle_select);
			break;
		}
	}

	@Override
	public void onPageSelected(int arg0) {
		
	}
	/**
	 * 跳转到其他web页面的方法
	 * @param url
	 * @param activity
	 */
	public void goUrl(String url,Activity activity){
		Intent intent = new Intent();
		intent.putExtra("goUrl", url);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setClass(activity, WebActivity.class);
		activity.startActivity(intent);
		
	}
}
