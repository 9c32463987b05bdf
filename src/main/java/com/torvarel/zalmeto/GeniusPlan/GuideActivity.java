/*
 * First-run guide that pages through three fragments in a ViewPager, lights the dot matching the
 * visible page, and shows the enter button only on the last page. Pressing that button stores the
 * "ifHaveGuide" flag that BaseActivity checks, then opens MainActivity and closes the guide.
 */
package com.torvarel.zalmeto.GeniusPlan;

import android.app.ActionBar;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.torvarel.zalmeto.GeniusPlan2.R;
import com.torvarel.zalmeto.fragment.GuideOneFragment;
import com.torvarel.zalmeto.fragment.GuideThreeFragment;
import com.torvarel.zalmeto.fragment.GuideTwoFragment;

import java.util.ArrayList;

public class GuideActivity extends FragmentActivity implements
		ViewPager.OnPageChangeListener {
	private ViewPager viewPager;
	private ViewPagerAdapter vpAdapter;
	private ArrayList<Fragment> fragmentList;

	private ImageView imgOne, imgTwo, imgThree;
	private Drawable guide_circle_select, guide_circle;
	private ActionBar actionBar;
	private ImageButton imgBtnGo;
	protected SharedPreferences userInfoSharedPreferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		userInfoSharedPreferences = getSharedPreferences("userInfo",
				MODE_PRIVATE);
		setContentView(R.layout.guide);

		viewPager = (ViewPager) findViewById(R.id.chat_viewpager);

		// List order sets page order; the indices 0 to 2 in onPageScrolled assume exactly these
		// three pages.
		fragmentList = new ArrayList<Fragment>();
		GuideOneFragment guideOneFragment = new GuideOneFragment();
		fragmentList.add(guideOneFragment);
		GuideTwoFragment guideTwoFragment = new GuideTwoFragment();
		fragmentList.add(guideTwoFragment);
		GuideThreeFragment guideThreeFragment = new GuideThreeFragment();
		fragmentList.add(guideThreeFragment);

		// 给ViewPager设置适配器
		vpAdapter = new ViewPagerAdapter(getSupportFragmentManager(),
				fragmentList);
		viewPager.setAdapter(vpAdapter);
		viewPager.setOnPageChangeListener(this);

		imgOne = (ImageView) findViewById(R.id.imgOne);
		imgTwo = (ImageView) findViewById(R.id.imgTwo);
		imgThree = (ImageView) findViewById(R.id.imgThree);

		guide_circle = getResources().getDrawable(R.drawable.guide_circle);
		guide_circle_select = getResources().getDrawable(
				R.drawable.guide_circle_select);

		/**
		 * 进入应用程序按钮单击事件
		 */
		imgBtnGo = (ImageButton) findViewById(R.id.imgBtnGo);
		imgBtnGo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// 若确立进入，则编辑这个值。
				userInfoSharedPreferences.edit().putBoolean("ifHaveGuide", true)
						.commit();
				// The flag was written with commit, which is synchronous, so it is stored before
				// MainActivity starts; without it BaseActivity would send the user back to the
				// guide.
				startActivity(new Intent(GuideActivity.this,
						MainActivity.class));
				finish();
			}
		});

	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
		// The dots follow the position argument of onPageScrolled, which is the leftmost visible
		// page. Dragging from page 1 to page 2 keeps the dots on page 1 until page 2 fills the
		// screen, while dragging back from 2 to 1 switches at once. Any other position leaves the
		// views unchanged.
		switch (arg0) {
		case 0:
			imgOne.setImageDrawable(guide_circle_select);
			imgTwo.setImageDrawable(guide_circle);
			imgThree.setImageDrawable(guide_circle);
			imgBtnGo.setVisibility(View.GONE);
			break;
		case 1:
			imgOne.setImageDrawable(guide_circle);
			imgTwo.setImageDrawable(guide_circle_select);
			imgThree.setImageDrawable(guide_circle);
			imgBtnGo.setVisibility(View.GONE);
			break;
		case 2:
			imgOne.setImageDrawable(guide_circle);
			imgTwo.setImageDrawable(guide_circle);
			imgThree.setImageDrawable(guide_circle_select);
			// The enter button appears only on the third page, so the guide flag can only be set
			// after reaching it.
			imgBtnGo.setVisibility(View.VISIBLE);
			break;

		default:
			break;
		}
	}

	@Override
	public void onPageSelected(int arg0) {
	}

}
