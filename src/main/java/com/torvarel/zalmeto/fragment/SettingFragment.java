/*
 * Lets the user pick one of four input modes with switches and persists the choice in the
 * "setting" SharedPreferences. Stored values are loaded into the switches when the view is built.
 * Each toggle runs onCheckedChanged, which turns the other switches off when one is turned on and
 * then calls saveSetting. saveSetting forces the click mode on if nothing is checked, commits all
 * four flags and notifies a registered PerFerrencesChange listener. A back button returns to
 * MainActivity and finishes the host activity.
 */
package com.torvarel.zalmeto.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.torvarel.zalmeto.StudyPlan.MainActivity;
import com.torvarel.zalmeto.StudyPlan.R;
import com.torvarel.zalmeto.ui.CheckSwitchButton;

public class SettingFragment extends BaseFragment implements View.OnClickListener,CompoundButton.OnCheckedChangeListener{
    private Activity activity;
    private View view;
    private RelativeLayout rlTop;
    private ImageView imgBack;
    private CheckSwitchButton switchClick;
    private CheckSwitchButton switchErect;
    private CheckSwitchButton switchReversal;
    private  CheckSwitchButton switchPress;
    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;
    /**
     * Mirror the switch states; they are refreshed from the switches in saveSetting before being
     * written.
     */
    private Boolean bSwitchClick=true;
    private Boolean bSwitchErect=false;
    private Boolean bSwitchReversal=false;
    private  Boolean bSwitchPress=false;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        view = inflater.inflate(R.layout.setting, null);
        initView();
        initData();
        return view;
    }
    private void initView(){
        rlTop=(RelativeLayout) view.findViewById(R.id.rlTop);
        imgBack=(ImageView)view.findViewById(R.id.imgBack);
        imgBack.setOnClickListener(this);
        switchClick=(CheckSwitchButton)view.findViewById(R.id.switchClick);
        switchClick.setOnCheckedChangeListener(this);

        switchErect=(CheckSwitchButton)view.findViewById(R.id.switchErect);
        switchErect.setOnCheckedChangeListener(this);

        switchReversal=(CheckSwitchButton)view.findViewById(R.id.switchReversal);
        switchReversal.setOnCheckedChangeListener(this);

        switchPress = (CheckSwitchButton)view.findViewById(R.id.switchPress);
        switchPress.setOnCheckedChangeListener(this);
    }


    /**
     * sharedPreferences is assigned before any setChecked call here. The listeners from initView
     * end in saveSetting, which uses it.
     */
    private void initData(){
        sharedPreferences = activity.getSharedPreferences("setting", Context.MODE_PRIVATE);
        bSwitchClick = sharedPreferences.getBoolean("bSwitchClick", true);
        bSwitchErect = sharedPreferences.getBoolean("bSwitchErect", false);
        bSwitchReversal = sharedPreferences.getBoolean("bSwitchReversal", false);
        // Defaults match the fallback in saveSetting: click on, the rest off.
        bSwitchPress = sharedPreferences.getBoolean("bSwitchPress", false);//长按
        switchClick.setChecked(bSwitchClick);
        switchErect.setChecked(bSwitchErect);
        switchReversal.setChecked(bSwitchReversal);
        switchPress.setChecked(bSwitchPress);
    }

    /**
     * Hides the top bar holding the back button, for hosts that supply their own header.
     */
    public void hideHead(){
        rlTop.setVisibility(View.GONE);
    }
    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.imgBack:
                toMainActivity();
                break;
        }
    }
    /**
     * Starts MainActivity and finishes the hosting activity, so back navigation does not return to
     * this screen.
     */
    private void toMainActivity(){
        Intent intent = new Intent();
        intent.setClass(activity, MainActivity.class);
        startActivity(intent);
        activity.finish();
    }
    // 各开关互斥：打开一个时关闭其余开关
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch(buttonView.getId()){
            case R.id.switchClick:
                // Turning a switch off does not turn any other on; the all-off case is handled in
                // saveSetting.
                switchClick.setChecked(isChecked);
                if(isChecked){
                    switchErect.setChecked(!isChecked);
                    switchReversal.setChecked(!isChecked);
                    switchPress.setChecked(!isChecked);
                }
                break;
            case R.id.switchErect:
                switchErect.setChecked(isChecked);
                if(isChecked){
                    switchClick.setChecked(!isChecked);
                    switchReversal.setChecked(!isChecked);
                    switchPress.setChecked(!isChecked);
                }
                break;
            case R.id.switchReversal:
                switchReversal.setChecked(isChecked);
                if(isChecked){
                    switchClick.setChecked(!isChecked);
                    switchErect.setChecked(!isChecked);
                    switchPress.setChecked(!isChecked);
                }
                break;
            case R.id.switchPress:  //长按
                switchPress.setChecked(isChecked);
                if(isChecked){
                    switchClick.setChecked(!isChecked);
                    switchErect.setChecked(!isChecked);
                    switchReversal.setChecked(!isChecked);
                }
                break;
        }
        saveSetting();
    }
    /**
     * Reads the states from the switches rather than the event, so the saved values reflect every
     * change made in onCheckedChanged.
     */
    public void saveSetting(){
        editor = sharedPreferences.edit();
        bSwitchClick = switchClick.isChecked();
        bSwitchErect = switchErect.isChecked();
        bSwitchReversal = switchReversal.isChecked();
        bSwitchPress = switchPress.isChecked();
        // 全部关闭时默认打开点击方式
        if(bSwitchClick == false && bSwitchErect == false && bSwitchReversal == false && bSwitchPress == false ){
            switchClick.setChecked(true);
            bSwitchClick = true;
        }

        editor.putBoolean("bSwitchClick", bSwitchClick);
        editor.putBoolean("bSwitchErect", bSwitchErect);
        editor.putBoolean("bSwitchReversal", bSwitchReversal);
        editor.putBoolean("bSwitchPress", bSwitchPress);
        // commit writes synchronously, so the listener below sees the new values when it reads the
        // preferences.
        editor.commit();
        // 当更改设置时，通知监听者
        if (perFerrencesChange != null) {
            perFerrencesChange.change();
        }
    }
    /**
     * Callback invoked after every save; it takes no arguments, so listeners must re-read the
     * preferences themselves.
     */
    public interface PerFerrencesChange {
        public void change();
    }
    public void setPerFerrencesChange(PerFerrencesChange perFerrencesChange) {
        this.perFerrencesChange = perFerrencesChange;
    }
    /**
     * Null until setPerFerrencesChange is called; saveSetting skips notification in that case.
     */
    private PerFerrencesChange perFerrencesChange;
}
