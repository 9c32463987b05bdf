/*
 * Posts a payment request for this device and reports the result through a callback. The
 * constructor derives a device code from the Android ID. pay() sends the amount, that code and a
 * fixed source tag. The shared handler turns the JSON reply into a code and a message, and passes
 * them to the callback stored by the latest pay call. Without a network, the callback gets -1 and
 * an empty string straight away.
 */
package com.torvarel.zalmeto.control;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Toast;

import com.synobex.moudle_app_http.http.HttpConnectionUtils;
import com.synobex.moudle_app_http.http.HttpHandler;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class UserControler extends BaseControl{

	protected String userName ="";
	private String driverCode="";
	public UserControler(
			Activity activity) {
		super(activity);
		
		driverCode = getUniqueID(activity);
	}
	private StringDataCallBack stringDataCallBack;
	
	public void pay(String money,StringDataCallBack callBack) {
		stringDataCallBack = callBack;
		if(isNetworkAvailable(activity)){
			List<NameValuePair> paras = new ArrayList<NameValuePair>();
			paras.add(new BasicNameValuePair("money", money));
			paras.add(new BasicNameValuePair("driverCode", driverCode));
			paras.add(new BasicNameValuePair("comeFrom", "StudyPlan"));
			String path = basePath+"Extend/commonPay";
			new HttpConnectionUtils(getStringDataHandler).post(path, paras);
		}
		else{
			callBack.stringData(-1, "");
			Toast.makeText(activity, "当前无网络连接，请打开网络~", Toast.LENGTH_LONG).show();
		}
	}
	private Handler getStringDataHandler = new HttpHandler(activity){
		@Override
		protected void succeed(String succeed) {
			super.succeed(succeed);
			// A reply that is not JSON, or whose code is not an integer, leaves code at -1 and res
			// empty.
			int code=-1;
			String res="";
			JSONObject j;
			try {
				j = new JSONObject(succeed);
				if(j.has("code")){
					code=j.getInt("code");
				}
				if(j.has("res")){
					res = j.getString("res");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			stringDataCallBack.stringData(code,res);
		};
		
		@Override
		protected void failed(String failed) {
			super.failed(failed);
			Toast.makeText(activity, "网络连接错误~", Toast.LENGTH_LONG).show();
			stringDataCallBack.stringData(-1, "");
		}
	};
	
	public static interface StringDataCallBack{
		public void stringData(int code,String msg);
	}
	public static String getUniqueID(Context context) {
	    String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	 
	    // An empty ID, or one equal to this fixed literal, gives an empty string instead of a
	    // UUID.
	    if (!TextUtils.isEmpty(id) && !"9774d56d682e549c".equals(id)) {
	        try {
	            // The same ID always maps to the same name-based UUID string.
	            return UUID.nameUUIDFromBytes(id.getBytes("utf8")).toString();
	        } catch (UnsupportedEncodingException e) {
	            e.printStackTrace();
	        }
	    }
	    return "";
	}
}
