/*
 * Runs the main screen: six tab views send taps to changeTab, which checks login (uid) and
 * ifCanUse, recolors the labels and swaps a fragment into the contain layout. onCreate sets up the
 * views, shows the plan fragment and starts RemarkPlanService. onResume refreshes user info and,
 * unless the result code is -1, reruns initData to show or dismiss the expiry dialog. Pressing
 * Back twice within about one second closes the screen, using backCount, a worker thread and
 * mHandler.
 */
package com.torvarel.zalmeto.GeniusPlan;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torvarel.zalmeto.GeniusPlan2.R;
import com.torvarel.zalmeto.control.AppManager;
import com.torvarel.zalmeto.control.CommonUserControler;
import com.torvarel.zalmeto.fragment.AchievementFragment;
import com.torvarel.zalmeto.fragment.LoveFragment;
import com.torvarel.zalmeto.fragment.PlanFragment;
import com.torvarel.zalmeto.fragment.ResourceFragment;
import com.torvarel.zalmeto.fragment.SettingFragment;
import com.torvarel.zalmeto.fragment.StatisticsFragment;
import com.torvarel.zalmeto.fragment.UserFragment;
import com.torvarel.zalmeto.services.RemarkPlanService;
import com.torvarel.zalmeto.ui.MyDialog;

import java.util.Date;

/**
 * 首页
 */
public class MainActivity extends BaseActivity implements View.OnClickListener{

	/**
	 * currentView is the tab last chosen in changeTab, and it stops a second tap from rebuilding
	 * that tab's fragment. It starts null, so the first tap on the plan tab still replaces the
	 * PlanFragment shown by onCreate.
	 */
	private LinearLayout lyEnergy, lyAchievement,
			lyUser, currentView, lyProgressBar;
	private ImageView imgUserCircle;
	private TextView tvResource, tvPlan, tvLove, tvEnergy, tvAchievement, tvUser;
	public LinearLayout lyResource, lyPlan, lyLove;
	private ResourceFragment resourceFragment;
	private PlanFragment planFragment;
	private UserFragment userFragment;
	private LoveFragment loveFragment;
	private StatisticsFragment statisticsFragment;
	private AchievementFragment achievementFragment;
	private SettingFragment settingFragment;
	/**
	 * Read by changeTab: while false, a logged-in user (uid not 0) gets the expiry dialog instead
	 * of the plan, energy, achievement or user tab.
	 */
	public static boolean ifCanUse = true;

	private Intent in;
	private FragmentTransaction transaction;
	private FragmentManager fragmentManager;
	private LinearLayout contain;
	private AppManager appManager;
	/**
	 * Counts Back presses in the current one-second window; mHandler resets it to 0.
	 */
	private int backCount = 0;
	private CommonUserControler commonUserControler ;
    /**
     * Set in seconds (milliseconds divided by 1000) so it can be subtracted from toTime.
     */
    private long nowTime;// 系统当前时间
    MyDialog loginShowDialog;
    /**
     * Static so that the static showNoTime can reach it; it is built in initView, which must have
     * run first.
     */
    private static MyDialog noTimeDialog;
	/**
	 * Created during construction on the UI thread, so handleMessage runs there. Message 4, posted
	 * by ThreadManager one second after a Back press, clears backCount; other codes are ignored.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 4:
				backCount = 0;
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		commonUserControler = new CommonUserControler(MainActivity.this);
		fragmentManager = this.getFragmentManager();
		// The layout must be set before initView looks up views, and contain and fragmentManager
		// must exist before startFragement runs.
		setContentView(R.layout.activity_main);
		
		initView();
		appManager = new AppManager(MainActivity.this);
		appManager.checkVersionUpdate();//检测版本更新
		// Built once and reused by the love tab; the other tabs build a new fragment on each
		// switch.
		loveFragment = new LoveFragment();
		planFragment = new PlanFragment();
		startFragement(planFragment);

		//启动制定时间表修改的监听器的服务的开启
		Intent remarkPlanService = new Intent(MainActivity.this, RemarkPlanService.class);
		startService(remarkPlanService);
	}
	
	protected void onRestart() {
		super.onRestart();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		ifShowUserCircle();//检测是否要显示新消息提示小圆点
		// The refresh is asynchronous; its callback hides the progress bar on every result and
		// skips initData only for code -1.
		commonUserControler.updateCommonUserInfo(new CommonUserControler.ResaultDataCallBack() {
			
			@Override
			public void res(int code) {
				lyProgressBar.setVisibility(View.GONE);
				if(-1 != code){
					initData();
				}
				
			}
		});
	}

	private void initView(){
		contain = (LinearLayout) findViewById(R.id.contain);
		
		lyResource = (LinearLayout) findViewById(R.id.lyResource);
		lyResource.setOnClickListener(this);
		tvResource = (TextView) findViewById(R.id.tvResource);
		
		lyPlan = (LinearLayout) findViewById(R.id.lyPlan);
		lyPlan.setOnClickListener(this);
		tvPlan = (TextView) findViewById(R.id.tvPlan);
		
		lyLove = (LinearLayout) findViewById(R.id.lyLove);
		lyLove.setOnClickListener(this);
		tvLove = (TextView) findViewById(R.id.tvLove);
		
		lyEnergy = (LinearLayout) findViewById(R.id.lyEnergy);
		lyEnergy.setOnClickListener(this);
		tvEnergy = (TextView) findViewById(R.id.tvEnergy);
		
		lyAchievement = (LinearLayout) findViewById(R.id.lyAchievement);
		lyAchievement.setOnClickListener(this);
		tvAchievement = (TextView) findViewById(R.id.tvAchievement);
		
		lyUser = (LinearLayout) findViewById(R.id.lyUser);
		lyUser.setOnClickListener(this);
		tvUser = (TextView) findViewById(R.id.tvUser);
		imgUserCircle = (ImageView) findViewById(R.id.imgUserCircle);
		
		lyProgressBar = (LinearLayout) findViewById(com.torvarel.zalmeto.mybasecode.R.id.lyProgressBar);
		// The listener makes it take taps itself; they reach changeTab, whose default case ignores
		// this id.
		lyProgressBar.setOnClickListener(this);
		
		noTimeDialog = new MyDialog(MainActivity.this,2,"changeButtonText","延期");
		noTimeDialog.setContent("您的使用时间已到期");
		noTimeDialog.setCanceledOnTouchOutside(false);
	}
	
	private void initData(){
		// The dialog is shown only when ifFirstPay is non-zero, toTime has passed and uid is not
		// 0. Example: with 3600 seconds left the outer test fails (neither at least 86400 nor at
		// most 0), so the dialog is dismissed. With -10 and uid 5 it is shown. With exactly 0 the
		// outer test passes but the inner one fails, so it is dismissed.
		nowTime = new Date().getTime()/1000;
		if (0 != ifFirstPay
				&& (toTime - nowTime >= 86400 || toTime - nowTime <= 0)) {
			if(toTime - nowTime < 0 && 0 != uid){
				ifCanUse = true;
				noTimeDialog.show();
				// A yes answer opens RechargeActivity.
				noTimeDialog.setDialogCallback(new MyDialog.Dialogcallback() {
					
					@Override
					public void wichClick(Boolean yesOrNo) {
						if(yesOrNo){
							startActivity(new Intent(MainActivity.this,RechargeActivity.class));
						};
					}
				});
			}else{
				noTimeDialog.dismiss();
				ifCanUse = true;
			}
		} else {
			noTimeDialog.dismiss();
			ifCanUse = true;
		}
		ifShowUserCircle();//检测是否要显示新消息提示小圆点
	}
	
	public void ifShowUserCircle(){
		// A missing key counts as false and hides the dot.
		boolean imgUserCircleShow = userInfoSharedPreferences.getBoolean("imgUserCircleShow", false);
		if(imgUserCircleShow){
			imgUserCircle.setVisibility(View.VISIBLE);
		}else{
			imgUserCircle.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		default:
			changeTab(v);
			break;
		}

	}

	/**
	 * 切换界面
	 * 
	 * @param v
	 *            用户切换时的控件view对象
	 */
	public void changeTab(View v) {
		// Each branch runs the access checks first, then the currentView guard, then initTab, then
		// the label highlight and finally the fragment swap. Resource and love need no login.
		// Energy, achievement and user ask for login when uid is 0.
		switch (v.getId()) {
		case R.id.lyResource:
			if (currentView == lyResource)
				return;
			currentView = lyResource;
			initTab();
			tvResource.setTextColor(getResources().getColor(
					com.torvarel.zalmeto.mybasecode.R.color.main_color));
			resourceFragment = new ResourceFragment();
			startFragement(resourceFragment);

			break;
		case R.id.lyPlan:
			if (!ifCanUse && 0 != uid) {
				showNoTime();
				return;
			}
			if (currentView == lyPlan)
				return;
			currentView = lyPlan;
			initTab();
			tvPlan.setTextColor(getResources().getColor(
					com.torvarel.zalmeto.mybasecode.R.color.main_color));
			planFragment = new PlanFragment();
			startFragement(planFragment);
			break;
		case R.id.lyLove:
			if (currentView == lyLove)
				return;
			currentView = lyLove;
			initTab();
			tvLove.setTextColor(getResources().getColor(
					com.torvarel.zalmeto.mybasecode.R.color.main_color));
			startFragement(loveFragment);
			break;
		case R.id.lyEnergy:
			if (0 == uid) {
				showLogin();
				return;
			}
			if (!ifCanUse && 0 != uid) {
				showNoTime();
				return;
			}
			if (currentView == lyEnergy)
				return;
			currentView = lyEnergy;
			initTab();
			tvEnergy.setTextColor(getResources()
					.getColor(com.torvarel.zalmeto.mybasecode.R.color.main_color));
			statisticsFragment = new StatisticsFragment();
			startFragement(statisticsFragment);
			break;
		case R.id.lyAchievement:
			if (0 == uid) {
				showLogin();
				return;
			}
			if (!ifCanUse && 0 != uid) {
				showNoTime();
				return;
			}
			if (currentView == lyAchievement)
				return;
			currentView = lyAchievement;
			initTab();
			tvAchievement.setTextColor(getResources().getColor(
					com.torvarel.zalmeto.mybasecode.R.color.main_color));
			achievementFragment = new AchievementFragment();
			startFragement(achievementFragment);
			break;
		case R.id.lyUser:
			if (0 == uid) {
				showLogin();
				return;
			}
			if (!ifCanUse && 0 != uid) {
				showNoTime();
				return;
			}
			if (currentView == lyUser)
				return;
			currentView = lyUser;
			initTab();
			tvUser.setTextColor(getResources().getColor(
					com.torvarel.zalmeto.mybasecode.R.color.main_color));
			userFragment = new UserFragment();
			startFragement(userFragment);
	
			break;
		default:
			break;
		}
	}

	/**
	 * 切换界面初始化部分渐变色颜色
	 */
	public void initTab() {
		// Resets all six labels so that only the one changeTab colors afterwards stands out.
		tvResource.setTextColor(getResources().getColor(
				R.color.tab_text_normal));
		tvPlan.setTextColor(getResources().getColor(
				R.color.tab_text_normal));
		tvLove.setTextColor(getResources().getColor(
				R.color.tab_text_normal));
		tvEnergy.setTextColor(getResources().getColor(
				R.color.tab_text_normal));
		tvAchievement.setTextColor(getResources().getColor(
				R.color.tab_text_normal));
		tvUser.setTextColor(getResources().getColor(
				R.color.tab_text_normal));
	}

	/**
	 * fragment的判断和跳转
	 * @param fragment要跳转的fragment
	 */
	private void startFragement(Fragment fragment) {
		if (fragment != null) {
			contain.removeAllViews();

		}
		transaction = fragmentManager.beginTransaction();
		transaction.replace(R.id.contain, fragment);
		// Unlike commit(), this does not throw after the activity state is saved, but the change
		// may then be lost on restore.
		transaction.commitAllowingStateLoss();
	}

	/**
	 * Consumes Back; other keys go on to the views and the system.
	 */
	public boolean dispatchKeyEvent(KeyEvent event) {

		int keyCode = event.getKeyCode();
		// Back is always consumed. Key-up is swallowed, and held-key repeats are ignored. Example:
		// a press at 0 ms shows the toast and sets backCount to 1; a second press at 600 ms
		// finishes; a second press at 1500 ms finds the count reset and shows the toast again.
		if (keyCode == KeyEvent.KEYCODE_BACK) {// 两次按键退出
			if (event.getAction() == KeyEvent.ACTION_UP) {
				return true;
			} else if (event.getRepeatCount() == 0) {
				if (backCount >= 1) {
					MainActivity.this.finish();
				} else {
					backCount++;
					Toast.makeText(MainActivity.this, "再按一次退出~",
							Toast.LENGTH_SHORT).show();
					// 1秒后重置计数
					ThreadManager(1000, 4);
				}
			}
			return true;
		}
		return super.dispatchKeyEvent(event);
	}
	
	// 显示转圈
	public void showProcessBar(){
		lyProgressBar.setVisibility(View.VISIBLE);
	}
	
	//隐藏转圈
	public void hideProcessBar(){
		lyProgressBar.setVisibility(View.GONE);
	}
	/**
	 * 线程管理
	 * @param time
	 * @param type
	 */
	public void ThreadManager(final long time,final int type){
		// Runs on a new thread so the delay does not block the UI. Only type 4 sleeps; other types
		// are posted at once.
		new Thread(new Runnable() {
			public void run() {
				try {
					if(4 == type){
						Thread.sleep(time);
					}
					Message msg = new Message();
					msg.what = type;
					mHandler.sendMessage(msg);

				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	/**
	 * 会员过期提示
	 */
	public static void showNoTime(){
		noTimeDialog.show();
	}
	
	/**
	 * 提示登陆
	 */
	public void showLogin() {
		// Builds a new dialog on each call; a yes answer opens RegisterActivity and finishes this
		// screen.
		if (0 == uid) {
			loginShowDialog = new MyDialog(MainActivity.this,2,"","");
			loginShowDialog.setContent("注册登陆之后，使用更多功能~");
			loginShowDialog.show();
			loginShowDialog.setDialogCallback(new MyDialog.Dialogcallback() {
				
				@Override
				public void wichClick(Boolean yesOrNo) {
					if (yesOrNo) {
						startActivity(new Intent(MainActivity.this,
								RegisterActivity.class));
						finish();
					}
				}
			});
		}
	}

}
