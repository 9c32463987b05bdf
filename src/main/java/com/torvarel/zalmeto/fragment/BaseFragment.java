/*
 * Copies the "userInfo" preferences into protected fields in onCreate and again in onResume, so
 * subclasses see values changed by other screens. initSp reads the fields in order inside a single
 * catch. If a read fails, the fields read before it keep their new values and the rest keep their
 * old ones.
 */
package com.torvarel.zalmeto.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.torvarel.zalmeto.StudyPlan.BaseActivity;

import java.text.SimpleDateFormat;
import java.util.Random;

/**
 * Base for the main screen's tabs, the fragment twin of BaseActivity: it loads the "userInfo"
 * preferences into fields when created and again on every resume.
 */
public class BaseFragment extends Fragment {
    /**
     * Set in onCreate from getActivity and null before that; initSp depends on it.
     */
    protected Activity activity;
    protected SharedPreferences userInfoSharedPreferences;
    protected int uid = 0;
    protected String userName = "";
    protected boolean ifActiviate = false;
    protected float gold = 0;
    protected long toTime;
    protected int ifFirstPay = 1;
    /**
     * Has no default of its own: the first load falls back to 0, and later loads fall back to the
     * value resolved last time.
     */
    protected int toAccountFlag;
    protected String privacyUrl = "";
    protected SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    protected int flowerNum;
    protected int collectNum;
    protected int orderNum;
    /**
     * Each fragment has its own generator, so different tabs can resolve a stored 2 differently.
     */
    Random random = new Random();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.activity = getActivity();
        initSp();
    }

    @Override
    public void onResume() {
        super.onResume();
        // 其他页面修改过的用户信息（金币、鲜花等）回到本页时重新读取
        initSp();
    }

    /**
     * Same reading as BaseActivity.initSp: a stored toAccountFlag of 2 is resolved to 0 or 1 at
     * random on each load, and collectNum and orderNum default to the resolved flag.
     */
    public void initSp() {
        try {
            userInfoSharedPreferences = activity.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
            uid = userInfoSharedPreferences.getInt("uid", 0);
            userName = userInfoSharedPreferences.getString("userName", "");
            ifActiviate = userInfoSharedPreferences.getBoolean("ifActiviate", false);
            gold = userInfoSharedPreferences.getFloat("gold", 0);
            toTime = userInfoSharedPreferences.getLong("toTime", 0);
            ifFirstPay = userInfoSharedPreferences.getInt("ifFirstPay", 1);
            toAccountFlag = userInfoSharedPreferences.getInt("toAccountFlag", toAccountFlag);
            privacyUrl = userInfoSharedPreferences.getString("privacyUrl", "");
            if (2 == toAccountFlag) {
                // nextInt(2) returns 0 or 1 with equal odds on each load, so the value can change
                // between resumes while the stored 2 stays as it is.
                toAccountFlag = random.nextInt(2);
            }
            flowerNum = userInfoSharedPreferences.getInt("flowerNum", 0);
            // These defaults are read after the flag is resolved: with no stored collectNum and a
            // resolved flag of 1, collectNum is 1.
            collectNum = userInfoSharedPreferences.getInt("collectNum", toAccountFlag);
            orderNum = userInfoSharedPreferences.getInt("orderNum", toAccountFlag);
        } catch (Exception e) {
            // Any exception forces ifFirstPay to 1; for example, a key stored with a different
            // type makes its getter throw ClassCastException.
            ifFirstPay = 1;
            e.printStackTrace();
        }
    }

    /**
     * 检查写入存储的权限：由所在的BaseActivity申请（结果回到它的onRequestPermissionsResult，请求码1）
     */
    public void verifyStoragePermissions(Activity context) {
        ((BaseActivity) context).verifyStoragePermissions(context);
    }
}
