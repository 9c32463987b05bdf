/*
 * Talks to the update server in two ways. getDonloadUrl fetches a download address and passes it
 * to a StringCallBack. checkVersionUpdate asks for a newer version and, if the reply names an .apk
 * file, shows an install dialog through UploadApp. Both post versionName and appName (the check
 * also sends versionCode) to paths under basePath and receive the reply in HttpHandler subclasses.
 * Each callback is stored in a field when its request starts, so starting a second request before
 * the first replies replaces the callback the first one will use.
 */
package com.torvarel.zalmeto.control;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.synobex.moudle_app_http.http.HttpConnectionUtils;
import com.synobex.moudle_app_http.http.HttpHandler;
import com.torvarel.zalmeto.tool.UploadApp;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通过该类 能够实现更新软件操作
 *
 */
public class AppManager extends BaseControl {
	private StringCallBack stringCallBack;
	
	public void getDonloadUrl(StringCallBack stringCallBack){
		this.stringCallBack= stringCallBack;
		// Wi-Fi is required, not just any network. Without it the callback gets "" at once and a
		// toast asks the user to connect.
		if(isWifiConnected(context)){
			ArrayList<NameValuePair> pairs=new ArrayList<NameValuePair>();
			pairs.add(new BasicNameValuePair("versionName", BaseControl.version));
			pairs.add(new BasicNameValuePair("appName", BaseControl.appName));
			String url=BaseControl.basePath+"Android/getDonloadUrl";
			new HttpConnectionUtils(donloadHandler).post(url,pairs);
		}else{
			stringCallBack.stringRes("");
			Toast.makeText(activity, "请链接网络~", Toast.LENGTH_SHORT).show();
		} 
	}
	
	private Handler donloadHandler=new HttpHandler(this.context) {
		
		@Override
		protected void succeed(String result) {
			super.succeed(result);	
			stringCallBack.stringRes(result);    //返回状态
		}
		
		@Override
		protected void failed(String msg) {
		
			// A failure also reports "", the same as the no-Wi-Fi case, so "" means no address.
			stringCallBack.stringRes("");
		}
	};
	
	private UploadApp.InstallApkStatus installApkStatus;
	
	public void checkVersionUpdate(UploadApp.InstallApkStatus installApkStatus){
		this.installApkStatus=installApkStatus;
		// Any network is enough here. With no network nothing is sent and installApkStatus is
		// never called.
		if(isNetworkAvailable(context)){
			ArrayList<NameValuePair> pairs=new ArrayList<NameValuePair>();
			pairs.add(new BasicNameValuePair("versionName", BaseControl.version));
			pairs.add(new BasicNameValuePair("versionCode", BaseControl.versionCode));
			pairs.add(new BasicNameValuePair("appName", BaseControl.appName));
			String url=BaseControl.basePath+"Android/checkVersion";
			new HttpConnectionUtils(checkVersionHandler).post(url,pairs);
		}
	}
	
	private UploadApp uploadApp;
	
	private Handler checkVersionHandler=new HttpHandler(this.context) {
		
		@Override
		protected void succeed(String result) {
			super.succeed(result);
         String apkPath=""; //保存apk
			// Default text, used when the reply lacks upMessage or has it empty.
			String upMessage="1.优化产品性能。\n2.修复部分bug。";
			try {
				JSONObject jsonObject=new JSONObject(result);
				if(jsonObject.has("apkPath")){
					apkPath=jsonObject.getString("apkPath");
				}	
				if(jsonObject.has("upMessage")&&!jsonObject.getString("upMessage").equals("")){
					upMessage=jsonObject.getString("upMessage");
				}	
			}catch (JSONException e) {
				e.printStackTrace();
			}
			// The path must be longer than 3 characters and its last dot-separated part must be
			// exactly "apk". "x/app.apk" passes; "x/app.APK" and "app" do not.
			if(!apkPath.equals("")&&apkPath.length()>3){
				String[] types=apkPath.split("\\.");    //apk类型
				if(types[types.length-1].equals("apk")){
					//apk文件时
					uploadApp=new UploadApp(installApkStatus);
					uploadApp.dialog(AppManager.this.context, upMessage, apkPath, false);
					// Called only after the dialog has been built for this apk.
					installApkStatus.showDialog();  //设置为显示状态
				}
			}
		}
		
		@Override
		protected void failed(String msg) {
		}
	};
	
	/**
	 * 启动安装
	 */
	public void goToInstall(){
		// Does nothing until a successful version check has found an apk and created uploadApp.
		if(uploadApp!=null){
			uploadApp.goToInstall();
		}
	}
	
	/**
	 * 字符串结果回调接口
	 *
	 */
	public interface StringCallBack{  
		public void stringRes(String msg);
		
	}  
	
	/**
	 * A separate field from the inherited one, set from the Activity passed to the constructor.
	 */
	private Context context;
	
	public AppManager(Activity activity) {
		super(activity);
		context=activity;
	}
}
