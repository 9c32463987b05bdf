/*
 * Shows the signed-in user's profile page. It fills its views from the user-info preferences and
 * from fields inherited from BaseFragment, refreshes them through CommonUserControler on each
 * resume, and routes taps to screens for editing the profile, recharging, collections, orders,
 * flowers, status messages and privacy. onCreateView inflates the layout and binds the views in
 * initView, which must run before initData because initData writes into those views. The avatar is
 * read from a local file when present; otherwise an ImageTask downloads it, caches it in the icon
 * folder and sets it on the image view.
 */
package com.torvarel.zalmeto.fragment;

import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torvarel.zalmeto.StudyPlan.AddTimeActivity;
import com.torvarel.zalmeto.StudyPlan.AddUserInfoActivity;
import com.torvarel.zalmeto.StudyPlan.CollectActivity;
import com.torvarel.zalmeto.StudyPlan.LoveMsgActivity;
import com.torvarel.zalmeto.StudyPlan.OrdersActivity;
import com.torvarel.zalmeto.StudyPlan.R;
import com.torvarel.zalmeto.StudyPlan.RechargeActivity;
import com.torvarel.zalmeto.StudyPlan.ToBuyFlowerActivity;
import com.torvarel.zalmeto.StudyPlan.WebActivity;
import com.torvarel.zalmeto.common.MyConfig;
import com.torvarel.zalmeto.control.BaseControl;
import com.torvarel.zalmeto.control.CommonUserControler;
import com.torvarel.zalmeto.interfaces.LoadingInf;
import com.torvarel.zalmeto.ui.MyDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

/**
 * Implements View.OnClickListener itself, so one onClick switch on view ids serves every clickable
 * row registered in initView and initData.
 */
public class UserFragment extends BaseFragment implements LoadingInf, View.OnClickListener{

    ClipboardManager cmb;
    private View view;
    private ImageView img_icon;
    private TextView tv_icon;
    private LinearLayout  lyBase;
    private TextView tvNickName;//昵称
    private TextView tvAge;//年龄
    private TextView tvSex;//性别
    private TextView tvMyLove;
    private RelativeLayout rlOut;
    private TextView tvUserName;
    private TextView tvToTime;
    private TextView tvAddTime;
    private TextView tvGold;//金钱余额
    private RelativeLayout rlCollect;
    private RelativeLayout rlFlawer;
    private RelativeLayout rlOrder;
    private RelativeLayout rlLove;
    private LinearLayout lyFour;
    private RelativeLayout rlUnBind;
    private TextView tvCollect;
    private TextView tvOrder;
    private TextView tvFlawer;
    private TextView tv_version;
    private RelativeLayout rlPrivacy;
    private ImageView imgUserCircle;
    private LinearLayout lyProgressBar;//加载页面
    /**
     * userControler is created anew on every initData call; commonUserControler is created once in
     * onCreateView and drives the refresh in onResume.
     */
    private CommonUserControler userControler,commonUserControler;
    private RelativeLayout rlRecharge;
    private LinearLayout lyFive;

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Created here because onCreateView runs before onResume, which calls this controller.
        commonUserControler=new CommonUserControler(getActivity());
        // Inflated without a parent; the fragment manager attaches the returned view.
        view=inflater.inflate(R.layout.user, null);
        initView();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The initData call after this request draws the cached values at once. When the callback
        // reports a result other than -1, the views are filled again from the updated preferences.
        // The progress bar is hidden on every result, including -1.
        commonUserControler.updateCommonUserInfo(new CommonUserControler.ResaultDataCallBack() {
            @Override
            public void res(int resault) {
                lyProgressBar.setVisibility(View.GONE);
                if(-1!=resault){
                  initData();
                }
            }
        });
        initData();
    }

    private void initView(){
        // Runs first so lyProgressBar is bound before onResume's callback hides it.
        loadInitView();
        lyBase=(LinearLayout)view.findViewById(R.id.lyBase);
        lyBase.setOnClickListener(this);
        img_icon=(ImageView)view.findViewById(R.id.img_icon);
        imgUserCircle=(ImageView)view.findViewById(R.id.imgUserCircle);
        tv_icon=(TextView)view.findViewById(R.id.tv_icon);
        tvNickName=(TextView)view.findViewById(R.id.tvNickName);
        tvAge=(TextView)view.findViewById(R.id.tvAge);
        tvSex=(TextView)view.findViewById(R.id.tvSex);
        tvMyLove=(TextView)view.findViewById(R.id.tvMyLove);
        rlRecharge=(RelativeLayout)view.findViewById(R.id.rlRecharge);
        rlRecharge.setOnClickListener(this);
        rlOut=(RelativeLayout)view.findViewById(R.id.rlOut);
        rlOut.setOnClickListener(this);
        tvUserName=(TextView)view.findViewById(R.id.tvUserName);
        tvToTime=(TextView)view.findViewById(R.id.tvToTime);
        tvAddTime=(TextView)view.findViewById(R.id.tvAddTime);
        tvGold=(TextView)view.findViewById(R.id.tvGold);
        // The id is spelled rlCollet in the layout and in onClick, and the two must match.
        rlCollect=(RelativeLayout)view.findViewById(R.id.rlCollet);
        rlCollect.setOnClickListener(this);
        tvCollect=(TextView)view.findViewById(R.id.tvCollect);
        rlOrder=(RelativeLayout)view.findViewById(R.id.rlOrder);
        rlOrder.setOnClickListener(this);
        tvOrder=(TextView)view.findViewById(R.id.tvOrder);
        rlFlawer=(RelativeLayout)view.findViewById(R.id.rlFlawer);
        rlFlawer.setOnClickListener(this);
        tvFlawer=(TextView)view.findViewById(R.id.tvFlawer);
        rlLove=(RelativeLayout)view.findViewById(R.id.rlLove);
        rlLove.setOnClickListener(this);
        lyFour=(LinearLayout)view.findViewById(R.id.lyFour);
        rlUnBind=(RelativeLayout)view.findViewById(R.id.rlUnBind);
        lyFive=(LinearLayout)view.findViewById(R.id.lyFive);
        lyFive.setOnClickListener(this);
        rlPrivacy=(RelativeLayout)view.findViewById(R.id.rlPrivacy);
        rlPrivacy.setOnClickListener(this);
        tv_version=(TextView)view.findViewById(R.id.tv_version);
    }

    private void initData(){
        String iconS=userInfoSharedPreferences.getString("userIconS","");//用户设置的头像
        // The stored name may be the literal text "null" as well as empty. Either one means no
        // custom avatar, so tv_icon stays visible and img_icon is left unchanged.
        if(!iconS.equals("null")&&!iconS.equals("")){
            tv_icon.setVisibility(View.GONE);
            if(!iconS.equals("null")&&!iconS.equals("")) {
                try {
                    // Avatar files sit directly under MyConfig.iconPath, named by userIconS. For
                    // example, the name a.jpg gives iconPath/a.jpg, the same path ImageTask writes
                    // to.
                    File f = new File(MyConfig.iconPath + "/"+iconS);
                    if (f.exists()) {
                        FileInputStream fis = new FileInputStream(f);
                        // Decoded on the main thread. A file that is not a decodable image yields
                        // null, which clears the image view.
                        Bitmap bitmap  = BitmapFactory.decodeStream(fis);
                        fis.close();
                        img_icon.setImageBitmap(bitmap);
                    } else {
                        Toast.makeText(activity, "头像加载中...", Toast.LENGTH_LONG).show();
                        // The URL and the file name go in as params 0 and 1. The task checks the
                        // file again before downloading.
                        ImageTask task = new ImageTask();
                        task.execute(userInfoSharedPreferences.getString("userIconSUrl",""), userInfoSharedPreferences.getString("userIconS",""));
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // The default of -1 means no stored value. Only 0 and 1 change the text; any other value
        // leaves the layout's text.
        int sex=userInfoSharedPreferences.getInt("sex", -1);
        if(sex==0){
            tvSex.setText("女");
        }else if(sex==1){
            tvSex.setText("男");
        }
        // An age of 0 or below leaves the layout's text in place.
        int age=userInfoSharedPreferences.getInt("age", 0);
        if(age>0){
            tvAge.setText(""+age);
        }
        String nickname=userInfoSharedPreferences.getString("nickName","");
        if(!nickname.equals("")){
            tvNickName.setText(nickname);
        }
        tvMyLove.setText(""+userInfoSharedPreferences.getInt("loveMsgNum", 0));
        tv_version.setText("当前版本："+BaseControl.version);
        userControler=new CommonUserControler(getActivity());
        // Stored as a float and printed by string concatenation, so 12 shows as 12.0 and 12.5 as
        // 12.5.
        gold=userInfoSharedPreferences.getFloat("gold", 0);
        tvUserName.setText(userName);
        // An ifFirstPay of 0 marks a lifetime-free account. The expiry text is replaced and the
        // add-time button is hidden, so its click case cannot be triggered.
        if(ifFirstPay==0){
            tvToTime.setText("永久免费");
            tvAddTime.setVisibility(View.GONE);
        }else{
            // toTime is in seconds. The 1000L literal makes the multiplication long, so toTime
            // 86400 becomes 86,400,000 ms, one day after the epoch.
            tvToTime.setText(simpleDateFormat.format(new Date(toTime*1000L)));
        }
        // The listeners for tvAddTime and rlUnBind are attached here rather than in initView, so
        // those views respond only after initData has run at least once.
        tvAddTime.setOnClickListener(this);
        tvGold.setText("（余额："+gold+"学习币）");
        // lyFour is only ever made visible; nothing in this class hides it again.
        if(ifActiviate){
            lyFour.setVisibility(View.VISIBLE);
        }
        rlUnBind.setOnClickListener(this);
        tvFlawer.setText(""+flowerNum);
        tvCollect.setText(""+collectNum);
        tvOrder.setText(""+orderNum);
        boolean isShow=userInfoSharedPreferences.getBoolean("imgUserCircleShow", false);
        if(isShow){
            imgUserCircle.setVisibility(View.VISIBLE);
        }else{
            imgUserCircle.setVisibility(View.GONE);
        }
    }

    @Override
    public void loadInitView() {
        // The id comes from the R class of com.synobex.moudle_app_http, so the user layout must
        // include that module's progress layout.
        lyProgressBar=(LinearLayout)view.findViewById(com.synobex.moudle_app_http.R.id.lyProgressBar);
    }

    /**
     * Runs with two string params, the avatar URL and its file name. It loads the bitmap off the
     * main thread and hands it to img_icon.
     */
    class ImageTask extends AsyncTask<String, Void, BitmapDrawable> {

        private String imageUrl;
        private String imgName;
        @Override
        protected BitmapDrawable doInBackground(String... params) {
            this.imageUrl = params[0];
            this.imgName=params[1];
            Bitmap bitmap = null;
            try{
                File f = new File(MyConfig.iconPath + "/" + imgName);
                if(!f.exists()){
                    bitmap = downloadImage();
                }else{
                    FileInputStream fis = new FileInputStream(f);
                    bitmap = BitmapFactory.decodeStream(fis);
                    fis.close();
                }
            }catch (IOException e){
                e.printStackTrace();
            }

            if(null == bitmap){
                return null;
            }
            // The fragment's resources let the drawable be scaled for the screen density.
            return new BitmapDrawable(getResources(),bitmap);
        }
        @Override
        protected void onPostExecute(BitmapDrawable result) {
            // Runs on the main thread. Both null checks keep a failed load from touching the view.
            if(null != img_icon && null != result){
                img_icon.setImageDrawable(result);
            }
        }
        /**
         * Fetches imageUrl over HTTP, decodes it, and caches it under imgName.
         */
        private Bitmap downloadImage(){
            HttpURLConnection con = null;
            Bitmap bitmap = null;
            try{
                URL url = new URL(imageUrl);
                con = (HttpURLConnection) url.openConnection();
                // 30 seconds each for connecting and reading. A timeout throws IOException, which
                // is caught below and leaves bitmap null.
                con.setConnectTimeout(30 * 1000);
                con.setReadTimeout(30 * 1000);
                // Decodes straight from the response stream; a body that is not an image gives
                // null.
                bitmap = BitmapFactory.decodeStream(con.getInputStream());
            }catch (MalformedURLException e){
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }finally {
                // Disconnects in finally, so the connection is released on success and on failure
                // alike.
                if(con != null){
                    con.disconnect();
                }
            }
            // Only a decoded bitmap is saved. It is re-encoded as JPEG at quality 100 under
            // imgName, whatever its original format, and an existing file is not overwritten. If
            // saving fails, the downloaded bitmap is still returned.
            if(null != bitmap){
                try{
                    File f = new File(MyConfig.iconPath+"/"+imgName);
                    if(!f.exists()){
                        FileOutputStream fileOutputStream = new FileOutputStream(f);
                        bitmap.compress(Bitmap.CompressFormat.JPEG,100,fileOutputStream);
                        fileOutputStream.flush();
                        fileOutputStream.close();
                    }
                }catch (IOException e){
                    e.printStackTrace();
                }
            }
            return bitmap;
        }
    }//图片加载异步

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.lyBase://更改个人信息
                // Storage permission is requested before the profile editor opens.
                verifyStoragePermissions(getActivity());
                Intent intent = new Intent();
                intent.setClass(activity, AddUserInfoActivity.class);
                startActivity(intent);
                break;
            case R.id.rlOut://退出登录
                // Type 2 dialog; its callback receives the user's choice.
                MyDialog dia=new MyDialog(activity, 2, "", "");
                // A password an older version kept in plain text on this device is not shown, and is
                // removed; the dialog shows only the warning.
                if(!userInfoSharedPreferences.getString("psw","").equals("")){
                    userInfoSharedPreferences.edit().remove("psw").commit();
                }
                dia.setContent("暂时不支持找回密码功能，确保记住了您的密码退出登录？");
                dia.show();
                dia.setDialogCallback(new MyDialog.Dialogcallback() {
                    @Override
                    public void wichClick(Boolean choice) {
                        // Only a true choice logs out. It stores uid 0 with a synchronous commit,
                        // then finishes the hosting activity; false leaves everything as it was.
                        if(choice){
                            SharedPreferences.Editor editor=userInfoSharedPreferences.edit();
                            editor.putInt("uid", 0);
                            editor.commit();
                            getActivity().finish();
                        }
                    }
                });
                break;
            case R.id.tvAddTime://充值
               Intent addTime=new Intent(getActivity(),AddTimeActivity.class);
               startActivity(addTime);
                break;
            case R.id.rlCollet://我的收藏
                Intent intent1=new Intent(getActivity(),CollectActivity.class);
                startActivity(intent1);
                break;
            case R.id.rlOrder://我的订单
                Intent intent2=new Intent(getActivity(),OrdersActivity.class);
                startActivity(intent2);
                break;
            case R.id.rlFlawer://我要买花
                Intent intent3=new Intent(getActivity(),ToBuyFlowerActivity.class);
                startActivity(intent3);
                break;
            case R.id.rlLove://我的近况
                Intent intent4=new Intent(getActivity(),LoveMsgActivity.class);
                startActivity(intent4);
                break;
            case R.id.rlPrivacy://我的隐私
                goUrl(privacyUrl);
                break;
            case R.id.rlRecharge://充值余额
            // Lifetime-free users first see a notice dialog. Its callback opens RechargeActivity
            // whatever the choice is, so they still reach the recharge screen.
            if(ifFirstPay==0){
                MyDialog dialog=new MyDialog(activity,1,"","");
                dialog.setContent("您已经是我们的终身免费用户，无需重复认证~");
                dialog.show();
                dialog.setDialogCallback(new MyDialog.Dialogcallback() {
                    @Override
                    public void wichClick(Boolean choice) {
                        Intent intent=new Intent(getActivity(), RechargeActivity.class);
                        startActivity(intent);
                    }
                });
            }else{
                Intent recharge=new Intent(getActivity(), RechargeActivity.class);
                startActivity(recharge);
            }
                break;
        }
    }

    /**
     * Passes the URL to WebActivity under the extra key goUrl.
     */
    public void goUrl(String url){//前往网页
        Intent intent=new Intent();
        intent.putExtra("goUrl", url);
        intent.setClass(getActivity(), WebActivity.class);
        startActivity(intent);
    }

}
