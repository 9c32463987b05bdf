/*
 * Hosts the app's bottom tab bar and swaps one Fragment at a time into the contain layout as tabs
 * are tapped. Tabs are shown or hidden by integer flags, and some are locked: Energy, Achievement
 * and User need a non-zero uid, and Love also needs ifCanUse. On every resume it refreshes the
 * user record, then recomputes ifCanUse from the expiry time and shows or hides the expiry dialog.
 * It also starts a background service, saves server config to shared preferences, runs the version
 * check with its install-permission flow, and treats two BACK presses within one second as exit.
 */
package com.torvarel.zalmeto.StudyPlan;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.synobex.moudel_app_property.config.ConfigModule;
import com.synobex.moudel_app_property.config.interf.ResponseFromServer;
import com.torvarel.zalmeto.bean.Config;
import com.torvarel.zalmeto.common.ObjectSaveSharedPre;
import com.torvarel.zalmeto.control.AppManager;
import com.torvarel.zalmeto.control.CommonUserControler;
import com.torvarel.zalmeto.fragment.AchievementFragment;
import com.torvarel.zalmeto.fragment.GoodsFragment;
import com.torvarel.zalmeto.fragment.LoveFragment;
import com.torvarel.zalmeto.fragment.PlanFragment;
import com.torvarel.zalmeto.fragment.ResourceFragment;
import com.torvarel.zalmeto.fragment.SettingFragment;
import com.torvarel.zalmeto.fragment.StatisticsFragment;
import com.torvarel.zalmeto.fragment.UserFragment;
import com.torvarel.zalmeto.services.RemarkPlanService;
import com.torvarel.zalmeto.tool.UploadApp;
import com.torvarel.zalmeto.ui.MyDialog;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity implements View.OnClickListener {

    private LinearLayout lyResource,lyPlan,lyLove,lyEnergy,lyAchievement,lyUser,lyProgressBar;
    public LinearLayout lyResourceP,lyPlanP,lyLoveP,lyEnergyP,lyAchievementP,lyUserP;
    private LinearLayout currentView;
    private TextView tvResource,tvPlan,tvLove,tvEnergy,tvAchievement,tvUser;
    private LinearLayout contain;
    private FragmentManager fragmentManager;
    private FragmentTransaction transaction;
    /**
     * Goes from 0 to 1 on the first BACK press; mHandler sets it back to 0 when ThreadManager's
     * message with what 4 arrives, so a second press only exits inside that window.
     */
    private int backCount = 0;	//点击返回次数
    private AppManager appManager; //获取最新版本
    private CommonUserControler commonUserControler;
    private ConfigModule configModule;
    /**
     * Runs on the thread that created the activity, so backCount is reset there and not on
     * ThreadManager's worker thread; messages with any other what value are ignored.
     */
    Handler mHandler = new Handler(){
        public void handleMessage(Message msg){
            if(msg.what==4){
                backCount = 0;
            }
            super.handleMessage(msg);
        }
    };
    private ResourceFragment resourceFragment;
    private PlanFragment planFragment;
    private LoveFragment loveFragment;
    private StatisticsFragment statisticsFragment;
    private AchievementFragment achievementFragment;
    private SettingFragment settingFragment;
    private UserFragment userFragment;
    private GoodsFragment goodsFragment;
    private ImageView imgUserCircle;
    MyDialog loginShowDialog;

    /**
     * Request code passed to the unknown-sources settings screen; onActivityResult matches it to
     * resume the install.
     */
    private static final int INSTALL_PERMISS_CODE = 8;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        commonUserControler = new CommonUserControler(MainActivity.this);
        // fragmentManager and the layout must exist before initView and the first startFragement,
        // which use contain and beginTransaction.
        fragmentManager = getFragmentManager();
        setContentView(R.layout.activity_main);
        initView();

        appManager = new AppManager(this);
        // okClick asks for install permission only on Android O and later; on older versions this
        // callback does nothing further.
        appManager.checkVersionUpdate(new UploadApp.InstallApkStatus() {
            @Override
            public void okClick() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    setInstallPermission();
                }
            }

            @Override
            public void showDialog() {
                verifyStoragePermissions(MainActivity.this);
            }
        });
        // Built once here and reused each time the Love tab is selected, while the other tabs
        // build a fresh fragment on every switch.
        loveFragment = new LoveFragment();
        planFragment = new PlanFragment();
        // currentView is still null after this, so the first tap on the Plan tab replaces this
        // PlanFragment with a new one instead of returning early.
        startFragement(planFragment);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }
    @Override
    protected void onResume() {
        super.onResume();
        ifShowUserCircle();
        // The progress bar is hidden whatever the result; a result code of -1 skips initData, so
        // ifCanUse and the expiry dialog keep their previous state.
        commonUserControler.updateCommonUserInfo(new CommonUserControler.ResaultDataCallBack() {
            @Override
            public void res(int reultCode) {
                lyProgressBar.setVisibility(View.GONE);
                if(-1!=reultCode){
                    initData();
                }
            }
        });

        // Issued on every resume; the intent carries the connectivity action string as its action
        // for the service to read.
        Intent service = new Intent(MainActivity.this, RemarkPlanService.class);
        service.setAction(ConnectivityManager.CONNECTIVITY_ACTION);
        startService(service);

        configModule = new ConfigModule(MainActivity.this);
        // Each key is copied only when present, so a missing key leaves that Config field at
        // whatever new Config() set it to; a wrong-typed value throws JSONException, and then
        // nothing is saved.
        configModule.getConfigInfoFromServer(getClass().getSimpleName(), new ResponseFromServer() {
            @Override
            public void finish(JSONObject resJSON, String tag) {
                try {
                    Config config = new Config();
                    if(resJSON.has("oneShow")){
                        config.setOneShow(resJSON.getInt("oneShow"));
                    }
                    if(resJSON.has("twoShow")){
                        config.setTwoShow(resJSON.getInt("twoShow"));
                    }
                    if(resJSON.has("threeShow")){
                        config.setThreeShow(resJSON.getInt("threeShow"));
                    }
                    if(resJSON.has("fourShow")){
                        config.setFourShow(resJSON.getInt("fourShow"));
                    }
                    if(resJSON.has("fiveShow")){
                        config.setFiveShow(resJSON.getInt("fiveShow"));
                    }
                    if(resJSON.has("sixShow")){
                        config.setSixShow(resJSON.getInt("sixShow"));
                    }
                    if(resJSON.has("alwaysCanUse")){
                        config.setAlwaysCanUse(resJSON.getInt("alwaysCanUse"));
                    }
                    if(resJSON.has("toAccountFlag")){
                        config.setToAccountFlag(resJSON.getInt("toAccountFlag"));
                    }
                    if(resJSON.has("privacyUrl")){
                        config.setPrivacyUrl(resJSON.getString("privacyUrl"));
                    }
                    // Only stored here; the tab flags in initView are read once, during onCreate,
                    // and are not reapplied from this response.
                    ObjectSaveSharedPre.configSharedPreSave(config,MainActivity.this);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void loading() {
            }
            @Override
            public void failer() {
            }
            @Override
            public void loadingEnd() {
            }
        });
    }

    /**
     * Finds every view, registers this activity as the click listener for the six tabs, builds the
     * expiry dialog, and hides any tab container whose inherited show flag is not 1.
     */
    private void initView() {
        contain = (LinearLayout) findViewById(R.id.contain);
        lyResourceP = (LinearLayout) findViewById(R.id.lyResourceP);
        lyResource = (LinearLayout) findViewById(R.id.lyResource);
        lyResource.setOnClickListener(this);
        tvResource = (TextView) findViewById(R.id.tvResource);

        lyPlanP = (LinearLayout) findViewById(R.id.lyPlanP);
        lyPlan = (LinearLayout) findViewById(R.id.lyPlan);
        lyPlan.setOnClickListener(this);
        tvPlan = (TextView) findViewById(R.id.tvPlan);

        lyLoveP = (LinearLayout) findViewById(R.id.lyLoveP);
        lyLove = (LinearLayout) findViewById(R.id.lyLove);
        lyLove.setOnClickListener(this);
        tvLove = (TextView) findViewById(R.id.tvLove);

        lyEnergyP = (LinearLayout) findViewById(R.id.lyEnergyP);
        lyEnergy= (LinearLayout) findViewById(R.id.lyEnergy);
        lyEnergy.setOnClickListener(this);
        tvEnergy= (TextView) findViewById(R.id.tvEnergy);

        lyAchievementP = (LinearLayout) findViewById(R.id.lyAchievementP);
        lyAchievement = (LinearLayout) findViewById(R.id.lyAchievement);
        lyAchievement.setOnClickListener(this);
        tvAchievement= (TextView) findViewById(R.id.tvAchievement);

        lyUserP = (LinearLayout) findViewById(R.id.lyUserP);
        lyUser = (LinearLayout) findViewById(R.id.lyUser);
        lyUser.setOnClickListener(this);
        tvUser= (TextView) findViewById(R.id.tvUser);
        imgUserCircle = (ImageView) findViewById(R.id.imgUserCircle);
        lyProgressBar = (LinearLayout) findViewById(R.id.lyProgressBar);
        // The listener makes the progress overlay consume taps; changeTab has no case for its id,
        // so those taps do nothing.
        lyProgressBar.setOnClickListener(this);
        // Assigned to a static field so the static showNoTime can reach it; each new MainActivity
        // replaces it.
        noTimeDialog = new MyDialog(MainActivity.this, 2, "changeButtonText", "延期");
        noTimeDialog.setContent("您的使用时间已到期");
        noTimeDialog.setCanceledOnTouchOutside(false);

        // A tab container is shown only when its flag equals exactly 1. Any other value, including
        // 0, hides it.
        if(1==oneShow){
            lyPlanP.setVisibility(View.VISIBLE);
        }else{
            lyPlanP.setVisibility(View.GONE);
        }
        if(1==twoShow){
            lyEnergyP.setVisibility(View.VISIBLE);
        }else{
            lyEnergyP.setVisibility(View.GONE);
        }
        if(1==threeShow){
            lyResourceP.setVisibility(View.VISIBLE);
        }else{
            lyResourceP.setVisibility(View.GONE);
        }
        if(1==fourShow){
            lyAchievementP.setVisibility(View.VISIBLE);
        }else{
            lyAchievementP.setVisibility(View.GONE);
        }
        if(1==fiveShow){
            lyLoveP.setVisibility(View.VISIBLE);
        }else{
            lyLoveP.setVisibility(View.GONE);
        }
        if(1==sixShow){
            lyUserP.setVisibility(View.VISIBLE);
        }else{
            lyUserP.setVisibility(View.GONE);
        }

    }
    /**
     * 通过这里取网络计时信息
     */
    public static boolean ifCanUse = true;
    /**
     * Static and shared with showNoTime; it holds the dialog built by the most recently created
     * MainActivity.
     */
    private static MyDialog noTimeDialog;
    private long nowTime;
    /**
     * Decides ifCanUse from the inherited alwaysCanUse, ifFirstPay, toTime and uid; nowTime is in
     * seconds, so toTime is compared in seconds too. Examples: toTime - nowTime = 3600 lies inside
     * (0, 86400) and allows use; -10 with uid 5 blocks use and shows the dialog; -10 with uid 0,
     * exactly 0, or 90000 all reach the last else and allow use.
     */
    private void initData() {

        nowTime = new Date().getTime()/1000;
        if(1==alwaysCanUse){
            ifCanUse = true;
        }else{
            // An ifFirstPay of 0 skips the time check entirely and allows use.
            if(0==ifFirstPay){
                noTimeDialog.dismiss();
                ifCanUse = true;
            }else{
                if(toTime-nowTime < 86400 && toTime-nowTime > 0){
                    noTimeDialog.dismiss();
                    ifCanUse = true;
                }else if((toTime-nowTime < 0) && uid != 0){
                    ifCanUse = false;
                    noTimeDialog.show();
                    // Positive means the confirm button; it opens RechargeActivity, and any other
                    // click leaves the dialog and ifCanUse as they are.
                    noTimeDialog.setDialogCallback(new MyDialog.Dialogcallback() {
                        @Override
                        public void wichClick(Boolean wich) {
                            if(wich){
                                startActivity(new Intent(MainActivity.this,RechargeActivity.class));
                            }
                        }
                    });

                }else{
                    noTimeDialog.dismiss();
                    ifCanUse = true;
                }
            }
        }
        // Called again after the timing check, in addition to the call at the start of onResume.
        ifShowUserCircle();
    }

    public void ifShowUserCircle(){
        // The badge is visible only when the stored boolean is true; a missing key counts as
        // false.
        if(userInfoSharedPreferences.getBoolean("imgUserCircleShow",false)==true){
            imgUserCircle.setVisibility(View.VISIBLE);
        }else{
            imgUserCircle.setVisibility(View.GONE);
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            default:
                break;
        }

        changeTab(v);
    }
    /**
     * 前面的功能实现了，下面就是控制Tab的转换了，例如清空其他Tab的状态，然后把切换过去的Tab给设置登陆
     */
    public void changeTab(View view){
        // In each case, tapping the tab that is already current returns at once, so no fragment is
        // rebuilt. Otherwise all tab labels are reset to the normal color, the chosen label gets
        // the main color, and its fragment is swapped in. The Resource tab shows a GoodsFragment.
        switch (view.getId()) {

            case R.id.lyResource:
                if (currentView == lyResource) {
                    return;
                }
                currentView = lyResource;
                initTab();
                tvResource.setTextColor(this.getResources().getColor(
                        R.color.main_color));
                goodsFragment = new GoodsFragment();
                startFragement(goodsFragment);
                break;

            case R.id.lyPlan:
                if (currentView == lyPlan) {
                    return;
                }
                currentView = lyPlan;
                initTab();
                tvPlan.setTextColor(this.getResources().getColor(
                        R.color.main_color));
                planFragment = new PlanFragment();
                startFragement(planFragment);
                break;

            case R.id.lyLove:
                if (currentView == lyLove) {
                    return;
                }
                // With use blocked and a logged-in user, the expiry dialog appears and currentView
                // is not changed. With uid 0, the Love tab opens even when ifCanUse is false.
                if(!ifCanUse && uid != 0){
                    showNoTime();
                }else{
                    currentView = lyLove;
                    initTab();
                    tvLove.setTextColor(this.getResources().getColor(
                            R.color.main_color));
                    startFragement(loveFragment);
                }

                break;


            case R.id.lyEnergy:
                // The login check comes before the already-current check, so a user with uid 0
                // sees the login dialog on every tap.
                if (uid == 0){
                    showLogin();
                }else{

                    if (currentView == lyEnergy) {
                        return;
                    }
                    currentView = lyEnergy;
                    initTab();
                    tvEnergy.setTextColor(this.getResources().getColor(
                            R.color.main_color));
                    statisticsFragment = new StatisticsFragment();
                    startFragement(statisticsFragment);
                }

                break;

            case R.id.lyAchievement:
                if(uid == 0){
                    showLogin();
                }else{
                    if (currentView == lyAchievement) {
                        return;
                    }
                    currentView = lyAchievement;
                    initTab();
                    tvAchievement.setTextColor(this.getResources().getColor(
                            R.color.main_color));
                    achievementFragment = new AchievementFragment();
                    startFragement(achievementFragment);
                }

                break;

            case R.id.lyUser:
                if(uid == 0){
                    showLogin();
                }else{
                    if (currentView == lyUser) {
                        return;
                    }
                    currentView = lyUser;
                    initTab();
                    tvUser.setTextColor(this.getResources().getColor(
                            R.color.main_color));
                    userFragment = new UserFragment();
                    startFragement(userFragment);
                }

                break;

            default:
                break;
        }

    }

    //重置所有Tab的文字颜色
    public void initTab() {

        tvResource.setTextColor(this.getResources().getColor(
                R.color.tab_text_normal));
        tvPlan.setTextColor(this.getResources().getColor(
                R.color.tab_text_normal));
        tvLove.setTextColor(this.getResources().getColor(
                R.color.tab_text_normal));
        tvEnergy.setTextColor(this.getResources().getColor(
                R.color.tab_text_normal));
        tvAchievement.setTextColor(this.getResources().getColor(
                R.color.tab_text_normal));
        tvUser.setTextColor(this.getResources().getColor(
                R.color.tab_text_normal));

    }
    //Fragement启动的位置，以及里面发生的逻辑跳转
    private void startFragement(Fragment fragment) {
        // A null fragment keeps the old views, but the replace below is still attempted with it.
        if(fragment!=null){
            contain.removeAllViews();
        }

        transaction = fragmentManager.beginTransaction();

        transaction.replace(R.id.contain, fragment);
        // Allowing state loss lets a tab switch commit even after the activity state has been
        // saved, at the cost of that change not being restored.
        transaction.commitAllowingStateLoss();
    };

    //双击退出程序功能
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only BACK is counted, and only on the first down event of a press, so key repeats and
        // the up event do not double-count. BACK is reported as consumed; other keys go on to
        // the views and the system.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() != KeyEvent.ACTION_UP) {
                if (event.getRepeatCount() == 0) {
                    // A second press while backCount is still 1, within about one second of the
                    // first, closes the activity; otherwise the press is counted and the
                    // one-second reset is scheduled.
                    if (backCount >= 1) {
                        finish();
                    } else {
                        backCount++;
                        Toast.makeText(this, "再按一次退出~", Toast.LENGTH_SHORT).show();
                        ThreadManager(1000,4);
                    }
                }
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }


    public void showProcessBar(){
        lyProgressBar.setVisibility(View.VISIBLE);
    }

    public void hideProcessBar(){
        lyProgressBar.setVisibility(View.GONE);
    }

    /**
     * Runs on a new thread and posts a message whose what equals type to mHandler. Only type 4
     * sleeps first; any other type is posted at once, and mHandler ignores it.
     */
    public void ThreadManager(final long time, final int type){
//		type 4:按一次退出。
        new Thread(new Runnable(){
            public void run(){
                try {
                    if(4==type){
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
     * Shows whichever dialog the static noTimeDialog currently holds, so a MainActivity must have
     * run initView first or this call fails.
     */
    public static void showNoTime(){
        noTimeDialog.show();
    }
    /**
     * Builds a new dialog on each call with uid 0. Confirming opens RegisterActivity and finishes
     * this activity; with any other uid nothing happens.
     */
    public void showLogin(){
        if(uid==0){
            loginShowDialog = new MyDialog(MainActivity.this, 2, "", "");

            loginShowDialog.setContent("注册登陆之后，使用更多功能~");
            loginShowDialog.show();
            loginShowDialog.setDialogCallback(new MyDialog.Dialogcallback() {
                @Override
                public void wichClick(Boolean isOK) {
                    if(isOK){
                        startActivity(new Intent(MainActivity.this,RegisterActivity.class));
						MainActivity.this.finish();
                    }
                }
            });

        }
    }

    /**
     * When installs from this source are not yet allowed, shows a dialog and also calls
     * verifyStoragePermissions. Confirming opens the settings screen, whose result resumes the
     * install in onActivityResult; when installs are already allowed, it installs directly.
     */
    public void setInstallPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            boolean installAllowed = getPackageManager().canRequestPackageInstalls();
            if (!installAllowed) {
                final MyDialog mdl = new MyDialog(this, 2, null, null);
                mdl.setTitle("安装权限");
                mdl.titleShow(true);
                mdl.setContent("需要权限允许来自此来源的应用安装，请去设置中开启此权限!");
                mdl.show();
                verifyStoragePermissions(this);
                mdl.setDialogCallback(new MyDialog.Dialogcallback() {
                    @Override
                    public void wichClick(Boolean isOK) {
                        if (isOK) {
                            toInstallPermissionSettingIntent();
                        }
                        mdl.dismiss();
                    }
                });
            } else {
                appManager.goToInstall();
            }
        }
    }

    private void toInstallPermissionSettingIntent() {
        Uri packageURI = Uri.parse("package:" + getPackageName());
        // The package: URI points the unknown-sources settings screen at this app.
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI);
        startActivityForResult(intent, INSTALL_PERMISS_CODE);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK with INSTALL_PERMISS_CODE proceeds to goToInstall; a cancelled settings
        // screen leaves the update uninstalled.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case INSTALL_PERMISS_CODE:
                    appManager.goToInstall();
                    break;
            }
        }
    }
}
