/*
 * Fixed app settings: a debug switch, local folders on external storage for icons, pictures and
 * cache, a toast duration, and the server folder names used when file URLs are built. The external
 * paths are computed once when the class loads. Each ends with a slash, so a file name can be
 * appended directly.
 */
package com.torvarel.zalmeto.common;

import android.os.Environment;

public class MyConfig {
   public static final Boolean DEBUG=false;   
 //保存和图片文件路径
   public static final  String iconPath=Environment.getExternalStorageDirectory()+"/StydyPlan/UserInfo/";
   public static final  String picPath=Environment.getExternalStorageDirectory()+"/StydyPlan/MessageInfo/";
   public static final  String cachePath=Environment.getExternalStorageDirectory()+"/StydyPlan/Cache/";   //图片存储位置
   public static final  int TOAST_TIME=2000;
   //////////////////远程对应路径
   public static final String ServiceUserIconDir="icon";
   public static final String ServiceUserImageDir="image";
   public static final String ServiceVideoDir="video";
}
