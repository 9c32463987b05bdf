/*
 * Asks the user whether to update, then downloads an APK from a URL on a background thread and
 * hands it to the system installer. dialog() builds the prompt and records the URL. On Android 8.0
 * and above the positive button defers to the caller's InstallApkStatus. Below that it calls
 * goToInstall() at once. goToInstall() shows a progress dialog and streams the file to
 * downloadPath while posting numbered messages to a main-thread Handler. That handler updates the
 * progress bar and, on success, calls installApk(), which chooses a content or file URI by API
 * level.
 */
package com.torvarel.zalmeto.tool;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UploadApp {
    private Context mContext;
    private final InstallApkStatus installApkStatus;

    public AlertDialog.Builder builder;
    /**
     * Default target below Android 7.0. dialog() switches it to the app cache directory on 7.0 and
     * later, so it must run before goToInstall() for that path to apply.
     */
    private String downloadPath=Environment.getExternalStorageDirectory().getPath()+"/image";
    String apkUrl="";
    private int fileSize;//总文件的大小
    private int downLoadFileSize;//现在下载的大小
    private ProgressDialog mpDialog;  //进度条对话框
    /**
     * Callback supplied by the caller. okClick() replaces the built-in download on Android 8.0 and
     * later, so the caller decides when to call goToInstall().
     */
    public interface InstallApkStatus{
        //显示提示
        void showDialog();
        //点击确定
        void okClick();
    }
    public UploadApp(InstallApkStatus installApkStatus){
        this.installApkStatus=installApkStatus;
    }
    //显示一个提示对话框
    public void dialog(Context context, final String message, final String url, final boolean isMust) {
        mContext = context;
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.N){//Android 7.0及以上安装包下载到应用私有目录，经FileProvider交给安装器，其他应用无法替换
            downloadPath=mContext.getCacheDir().getPath()+"/image";
        }
        builder = new AlertDialog.Builder(mContext);
        builder.setMessage(message);
        builder.setTitle("系统版本更新");
        builder.setPositiveButton("确定",new AlertDialog.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                apkUrl=url;
                // apkUrl is stored first so that a later goToInstall() from the caller downloads
                // the URL shown in this prompt.
                if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){//8.0以上系统交由调用方处理
                    installApkStatus.okClick();
                }else{
                    goToInstall();
                }

                dialog.dismiss();
            }
        });
        if(!isMust){//不是强制更新
            builder.setNegativeButton("取消",new AlertDialog.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }else{
            // With no cancel button, the dialog also refuses back-key dismissal, so the only way
            // out is the positive button.
            builder.setCancelable(false);
        }

        builder.create().show();
    }
    //安装一个新的Apk文件
    private void installApk(String apkPath) {
        File file= new File(apkPath);
        Intent i = new Intent(Intent.ACTION_VIEW);
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.N){//Android 7.0及以上系统
            i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The authority string must equal the FileProvider authority declared for this
            // package, or getUriForFile throws IllegalArgumentException.
            Uri apkUri = FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".fileProvider", file);
            i.setDataAndType(apkUri, "application/vnd.android.package-archive");

            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {//8.0以上系统要进入授权页面
                boolean installAllowed = mContext.getPackageManager().canRequestPackageInstalls();
                if (!installAllowed) {
                    // Returns without starting the installer, and the progress dialog is left
                    // showing. The user must grant the permission and the install must be
                    // triggered again.
                    startInstallPermissionSettingActivity();
                    return;
                }
            }
        }else{//小于安卓7.0的情况下
            // setFlags replaces all flags, so each branch sets only its own flag: a read grant for
            // the content URI, or a new task for the file URI.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        }
        mContext.startActivity(i);
        if(mpDialog!=null) {
            mpDialog.cancel();
        }

    }
    //用于android 8.0以上 跳转到授权页面
    private void startInstallPermissionSettingActivity() {
        //注意这个是8.0新API
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }
    //发送消息
    private void sendMsg(int flag) {
        Message msg = new Message();
        msg.what = flag;
        handler.sendMessage(msg);
    }
    private void sendError(String error) {
        Message msg = new Message();
        msg.what = -1;
        msg.getData().putString("error", error);
        handler.sendMessage(msg);
    }
    //创建handler用来接收消息，在主线程更新UI
    private final Handler handler=new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            // Message codes: 0 sets the bar's range, 1 reports progress, 2 means the file is
            // complete, and -1 carries a text under the "error" key.
            if (!Thread.currentThread().isInterrupted()) {
                switch (msg.what) {
                    case 0:
                        mpDialog.setMax(100);
                        break;
                    case 1:
                        // The 100L widens to long so the multiply cannot overflow int on large
                        // files. For example, 51200 of 204800 bytes gives 5120000/204800 = 25
                        // percent.
                        int result=(int)(downLoadFileSize*100L/fileSize);
                        mpDialog.setProgress(result);
                        break;
                    case 2:
                        mpDialog.setMessage("文件下载完成");
                        // The path must match the file name written by the download thread.
                        installApk(downloadPath+"/HxjbApp.apk");
                        break;
                    case -1:
                        String error=msg.getData().getString("error");
                        mpDialog.setMessage(error);
                        break;
                }
            }
            super.handleMessage(msg);
        }
    };
    public void goToInstall(){         //弹出进度条对话框
        mpDialog = new ProgressDialog(mContext);
        mpDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);;
        mpDialog.setTitle("提示");
        mpDialog.setMessage("正在下载中，请稍后");
        mpDialog.setIndeterminate(false);
        mpDialog.setCancelable(false);
        mpDialog.setCanceledOnTouchOutside(false);
        mpDialog.setProgress(0);
        mpDialog.incrementProgressBy(1);
        mpDialog.show();
        // Network and file I/O run off the main thread. The thread writes fileSize and
        // downLoadFileSize, and the handler reads them when it processes each message.
        new Thread(){//创建子线程-用来连接网络获取资源

            @Override
            public void run() {
                boolean completed = false;
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(apkUrl).openConnection();
                    // Requesting an uncompressed body keeps the byte count comparable with the
                    // Content-Length header.
                    conn.setRequestProperty("Accept-Encoding", "identity");
                    /* 取得inputStream，并进行读取 */
                    InputStream input = conn.getInputStream();
                    // This is -1 when the server sends no length, which the completion check below
                    // accepts.
                    fileSize = conn.getContentLength();
                    Log.d("文件大小",fileSize+"");
                    //检测是否存在目录
                    File dirFile = new File( downloadPath);
                    if (!dirFile.exists()) {
                        dirFile.mkdirs();
                    }

                    File file = new File(downloadPath+"/HxjbApp.apk");
                    FileOutputStream fos = new FileOutputStream(file);
                    byte[] buffer = new byte[1024];
                    int ch;
                    downLoadFileSize=0;
                    sendMsg(0);
                    // One progress message is posted per chunk of up to 1024 bytes, so a 2 MB file
                    // posts about 2048 of them.
                    while ((ch = input.read(buffer)) != -1) {
                        fos.write(buffer, 0, ch);
                        downLoadFileSize += ch;
                        sendMsg(1);
                    }
                    input.close();
                    fos.close();
                    // The download counts as complete when the length was unknown or not positive,
                    // or when the received byte count equals it. A short read, or any exception
                    // before this line, leads to the error message.
                    completed = fileSize <= 0 || downLoadFileSize == fileSize;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                //完成文件下载
                if (completed) {
                    sendMsg(2);
                } else {
                    sendError("文件下载失败");
                }
            }
        }.start();
    }
}
