/*
 * Writes a User or a Config into SharedPreferences as flat key-value pairs through a single editor
 * per call, and commits them synchronously. userSave takes the preferences object from the caller,
 * while configSharedPreSave opens the "userInfo" file itself in private mode.
 */
package com.torvarel.zalmeto.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.torvarel.zalmeto.bean.Config;
import com.torvarel.zalmeto.bean.User;
import com.torvarel.zalmeto.control.BaseControl;

public class ObjectSaveSharedPre {
	/**
	 * 用户信息保存
	 * @param user
	 * @param usershared
	 */
	public static void userSave(User user,SharedPreferences usershared){
		// A null user writes nothing. A non-null user with a null usershared fails at edit().
		if(user!=null){
			SharedPreferences.Editor editor = usershared.edit();
			editor.putInt("uid", user.getUid());
			// The name is written only when it is non-empty, so a User without a name keeps the
			// name stored earlier.
			if(user.getUserName()!=null&&!user.getUserName().equals("")){
				editor.putString("userName", user.getUserName());
			}
			editor.putString("beMonitorCode", user.getBeMonitorUser());
			editor.putBoolean("ifActiviate", user.isIfActiviate());
			editor.putFloat("gold", (float)user.getGold());
			editor.putInt("flowerNum",user.getFlowerNum());
			editor.putBoolean("ifPay", user.isIfPay());
			// The int toTime is widened to a long here; read it back with getLong.
			editor.putLong("toTime", user.getToTime());
			editor.putString("goToWebUrl", user.getGoToWebUrl());
			editor.putString("guideUrl", user.getGuideUrl());
			editor.putString("isShowMore", user.getIsShowMore());
			editor.putInt("ifFirstPay", user.getIfFirstPay());
			editor.putString("userIcon",user.getUserIcon());
			// The URL is baseWebUrl + "/commonFiles/appFiles/" + appName + "/icon/" + the icon
			// name. For example, an icon named a.png gives a URL ending in "/icon/a.png", and a
			// null icon gives one ending in "/icon/null".
			editor.putString("userIconUrl",BaseControl.baseWebUrl+"/commonFiles/appFiles/"+BaseControl.appName+"/"+MyConfig.ServiceUserIconDir+"/"+user.getUserIcon());
			editor.putString("userIconS",user.getUserIconS());
			editor.putString("userIconSUrl",BaseControl.baseWebUrl+"/commonFiles/appFiles/"+BaseControl.appName+"/"+MyConfig.ServiceUserIconDir+"/"+user.getUserIconS());
			editor.putInt("sex", user.getSex());
			editor.putInt("age", user.getAge());
			editor.putInt("loveMsgNum", user.getLoveMsgNum());
			editor.putInt("trueLoveMsgNum", user.getLoveMsgNum());  //最新的数据
			editor.putString("nickName", user.getNickName());
			//系统消息出现小镜头
			int oloveMsgNum=usershared.getInt("loveMsgNum", 0);
			if(user.getLoveMsgNum()-oloveMsgNum>0){
				editor.putBoolean("imgUserCircleShow", true);
			}else{
				editor.putBoolean("imgUserCircleShow", false);
			}
			editor.putInt("collectNum", user.getCollectNum());  //收藏数量
			editor.putInt("orderNum", user.getOrderNum());  //订单数量
			// commit writes on the calling thread, and its boolean result is ignored.
			editor.commit();
		}
	}
	/**
	 * 保存当前配置 
	 * @param config
	 */
	public static void configSharedPreSave(Config config,Context context){
		// config must be non-null, and all nine keys go into the "userInfo" file.
		SharedPreferences userShare = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);  //共享数据
		SharedPreferences.Editor editor = userShare.edit();
		editor.putInt("oneShow", config.getOneShow());
		editor.putInt("twoShow", config.getTwoShow());
		editor.putInt("threeShow", config.getThreeShow());
		editor.putInt("fourShow", config.getFourShow());
		editor.putInt("fiveShow", config.getFiveShow());
		editor.putInt("sixShow",config.getSixShow());
		editor.putInt("alwaysCanUse",config.getAlwaysCanUse());
		editor.putInt("toAccountFlag",config.getToAccountFlag());
		editor.putString("privacyUrl", config.getPrivacyUrl());
		editor.commit();
	}
}
