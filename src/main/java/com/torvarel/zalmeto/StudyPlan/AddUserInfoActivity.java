/*
 * Edits the user profile: nickname, age, sex and an avatar, plus a card photo that is shown but
 * never queued for upload. initData fills the form from userInfoSharedPreferences and loads the
 * avatar from the icon folder, downloading it with ImageTask when the file is missing. The picture
 * dialog calls camera, gallery or cancel. clickIconComeFrom records which picture was asked for,
 * and onActivityResult shows the result and queues avatar files in filePaths. On commit the form
 * is checked, and any queued files are uploaded first, with the upload reply passed to
 * doUpdateUserInfo. A success saves the returned user locally and closes the page.
 */
package com.torvarel.zalmeto.StudyPlan;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.torvarel.zalmeto.bean.User;
import com.torvarel.zalmeto.common.MyConfig;
import com.torvarel.zalmeto.common.MySelectPicDialog;
import com.torvarel.zalmeto.common.ObjectSaveSharedPre;
import com.torvarel.zalmeto.control.CommonUserControler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

/**
 * 编辑用户信息页面
 *
 */
public class AddUserInfoActivity extends BaseActivity implements View.OnClickListener, MySelectPicDialog.OnButtonClickListener {
    private LinearLayout ly_icon,lyProgressBar;
    private ImageView img_icon, img_card;
    private TextView tv_icon;
    private EditText etNickName, etAge;
    private RadioButton rbH, rbW;
    private Button btn_card, bt_commit;
    /**
     * Filled from the form on commit and sent to doUpdateUserInfo.
     */
    private User user;
    /**
     * Shared dialog whose buttons call camera, gallery and cancel on this activity.
     */
    private MySelectPicDialog mySelectPicDialog;
    //用于标记点击哪个“自拍”，默认头像，证件照
    private int clickIconComeFrom = 0;// 0：默认头像，1，证件照
    /**
     * Values for clickIconComeFrom. FROM_CARD is also the request code camera uses for both
     * pictures.
     */
    private final static int FROM_HEAD = 0, FROM_CARD = 1;
    private CommonUserControler commonUserControler;

    //相片相关
    public static final String IMAGE_UNSPECIFIED = "image/*";
    /**
     * NONE has the value of Activity.RESULT_CANCELED and is compared with resultCode; PHOTORESOULT
     * is the request code of the crop started by startPhotoZoom.
     */
    public static final int NONE = 0;
    public static final int PHOTOHRAPH = 1;// 拍照
    public static final int PHOTOZOOM = 2; // 缩放
    public static final int PHOTORESOULT = 3;// 结果
    /**
     * Request code for a gallery pick; for the card, the picked Uri is shown directly.
     */
    private final int IMAGE_OPEN = 4;// 打开图片
    // 存放上传文件地址
    public ArrayList<String> filePaths;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_user_info);
        initView();
        initData();
    }

    protected void initView() {
        ly_icon = (LinearLayout) findViewById(R.id.ly_icon);
        ly_icon.setOnClickListener(this);
        img_icon = (ImageView) findViewById(R.id.img_icon);
        tv_icon = (TextView) findViewById(R.id.tv_icon);
        etNickName = (EditText) findViewById(R.id.etNickName);
        etAge = (EditText) findViewById(R.id.etAge);
        rbH = (RadioButton) findViewById(R.id.rbH);
        rbW = (RadioButton) findViewById(R.id.rbW);
        img_card = (ImageView) findViewById(R.id.img_card);
        btn_card = (Button) findViewById(R.id.btn_card);
        btn_card.setOnClickListener(this);
        bt_commit = (Button) findViewById(R.id.bt_commit);
        bt_commit.setOnClickListener(this);

        lyProgressBar=(LinearLayout)findViewById(R.id.lyProgressBar);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The icon folder is created first because the camera, the compressed avatar copy and the
     * downloader all write into it.
     */
    private void initData() {
        user=new User();
        //相册
        File dirF = new File(MyConfig.iconPath);
        if (!dirF.exists()) {
            dirF.mkdirs();
        }
        filePaths = new ArrayList<String>();
        commonUserControler = new CommonUserControler(this);
        mySelectPicDialog = new MySelectPicDialog(this);
        mySelectPicDialog.hideGallery();
        mySelectPicDialog.setOnButtonClickListener(this);
        //获得头像以及其他
        String userIconS=userInfoSharedPreferences.getString("userIconS","");
        // userIconS names the avatar file inside the icon folder, and the literal "null" counts as
        // no avatar. A missing file starts ImageTask with the URL from userIconSUrl and the same
        // name, so the download is saved where the next start looks.
        if (!userIconS.equals("null")&&!userIconS.equals("")) {
            try {
                File iconFile=new File(MyConfig.iconPath+"/"+userIconS);
                if (iconFile.exists()){
                    FileInputStream iconFis = null;
                    iconFis = new FileInputStream(iconFile);
                    img_icon.setImageBitmap(BitmapFactory.decodeStream(iconFis));
                    iconFis.close();
                }else {
                    Toast.makeText(activity,"头像加载中...请稍后",Toast.LENGTH_LONG).show();
                    new ImageTask().execute(userInfoSharedPreferences.getString("userIconSUrl", ""),userInfoSharedPreferences.getString("userIconS", ""));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // sex uses 1 for rbH, 0 for rbW and -1 for neither, the codes commit writes back; -1 or
        // any other value leaves both unchecked.
        int sex=userInfoSharedPreferences.getInt("sex",-1);
        switch (sex){
            case 0:
                rbW.setChecked(true);
                break;
            case 1:
                rbH.setChecked(true);
                break;
        }
        int age=userInfoSharedPreferences.getInt("age",0);
        // Commit stores an empty age as 0, so 0 is shown as an empty field.
        if (age>0){
            etAge.setText(""+age);
        }
        etNickName.setText(userInfoSharedPreferences.getString("nickName",""));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ly_icon:
                clickIconComeFrom = FROM_HEAD;
                mySelectPicDialog.show();
                break;
            case R.id.btn_card:
                clickIconComeFrom = FROM_CARD;
                mySelectPicDialog.show();
                break;
            case R.id.bt_commit:
                // Nicknames of 10 characters or more are refused, so 9 is the longest accepted.
                if (etNickName.getText().toString().length() >= 10) {// 昵称长度限制
                    Toast.makeText(AddUserInfoActivity.this, "哎呦，这昵称太长了，换个短点的吧，10字以内~", Toast.LENGTH_LONG).show();
                } else {
                    //更新个人信息
                    if (etAge.getText().toString().equals("")){
                        // An empty age becomes 0 before parsing; an age above 200 stops the submit
                        // with a message and sends nothing.
                        etAge.setText("0");
                    }
                    int ageTemp=Integer.parseInt(etAge.getText().toString());
                    if (ageTemp>200){
                        Toast.makeText(this, "您能活这么久呢~", Toast.LENGTH_LONG).show();
                    }else{
                        user.setNickName(etNickName.getText().toString());
                        if (rbH.isChecked()){
                            user.setSex(1);//男
                        }else{
                           if (rbW.isChecked()){
                               user.setSex(0);//女
                           }else{
                               user.setSex(-1);//用户没选
                           }
                        }
                        user.setAge(Integer.parseInt(etAge.getText().toString()));
                        lyProgressBar.setVisibility(View.VISIBLE);

                        // With queued avatar files the upload runs first, and its type-1 reply is
                        // handed to doUpdateUserInfo with the user; without files, null is passed
                        // in its place. Type -1 means no network, and type 0 carries a message
                        // that is shown when it is not empty.
                        if (filePaths.size()>0){
                            commonUserControler.upFiles(filePaths, "icon", new CommonUserControler.StringDataCallBack() {
                                @Override
                                public void stringData(int type, final String data) {
                                    // The progress bar is hidden on every upload reply, before the
                                    // follow-up update starts.
                                    lyProgressBar.setVisibility(View.GONE);
                                    if (-1==type) {
                                        Toast.makeText(AddUserInfoActivity.this, "请连接网络~", Toast.LENGTH_LONG).show();
                                    }else if(0==type){//字符串
                                        if(!data.equals(""))
                                            Toast.makeText(AddUserInfoActivity.this, data, Toast.LENGTH_LONG).show();
                                    }else if(1==type){

                                        commonUserControler.doUpdateUserInfo(user, data, new CommonUserControler.RegisterAndLoginCallBack() {
                                            @Override
                                            public void registerAndLoginRes(String type, User user) {
                                                lyProgressBar.setVisibility(View.GONE);
                                                // Only "1" counts as success; any other reply leaves
                                                // the page open with no message.
                                                if (type.equals("1")){//修改信息成功
                                                    ObjectSaveSharedPre.userSave(user,userInfoSharedPreferences);
                                                    Toast.makeText(AddUserInfoActivity.this, "修改成功~", Toast.LENGTH_LONG).show();
                                                    AddUserInfoActivity.this.finish();
                                                }
                                            }

                                        });
                                    }
                                }
                            });
                        }else{
                            commonUserControler.doUpdateUserInfo(user, null, new CommonUserControler.RegisterAndLoginCallBack() {
                                @Override
                                public void registerAndLoginRes(String type, User user) {
                                    // Same success handling as the update made after an upload.
                                    lyProgressBar.setVisibility(View.GONE);
                                    if (type.equals("1")){//修改信息成功
                                        ObjectSaveSharedPre.userSave(user,userInfoSharedPreferences);
                                        Toast.makeText(AddUserInfoActivity.this, "修改成功~", Toast.LENGTH_LONG).show();
                                        AddUserInfoActivity.this.finish();
                                    }
                                }

                            });
                        }

                    }
                }

                break;
            default:
                break;
        }
    }

    @Override
    public void camera() {// 拍照
        Log.d("gotoCamera()", "*****************打开相机********************");
        // The output file depends on clickIconComeFrom: userIcon.jpg for the avatar and card.jpg
        // for the card, both in the icon folder, where onActivityResult reads them back.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File imgfile;
        if (clickIconComeFrom == FROM_HEAD) {
            imgfile = new File(MyConfig.iconPath + "/userIcon.jpg");
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imgfile));
        } else {
            imgfile = new File(MyConfig.iconPath + "/card.jpg");
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imgfile));
        }

        // 解决安卓7.0异常：android.os.FileUriExposedException
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // On these versions the camera gets a FileProvider content Uri under this authority,
            // with write permission, in place of the file Uri set above. setFlags replaces any
            // flags already on the intent.
            intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            Uri photoUri = FileProvider.getUriForFile(AddUserInfoActivity.this,
                    "com.torvarel.zalmeto.GeniusPlan2.fileProvider", imgfile);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        } else {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imgfile));
        }
        // Both captures use FROM_CARD as request code; onActivityResult tells them apart by
        // clickIconComeFrom.
        startActivityForResult(intent, FROM_CARD);
    }

    @Override
    public void gallery() {// 从相册
        // 通过Intent向系统传送一个打开文件的Action
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // The result comes back with IMAGE_OPEN and, for the card, is shown from the returned Uri.
        startActivityForResult(intent, IMAGE_OPEN);
    }

    @Override
    public void cancel() {
        mySelectPicDialog.dismiss();
    }

    /**
     * Shared with onActivityResult: fis holds the last stream opened on a taken picture.
     */
    File picture = null; // 拍照地址
    FileInputStream fis = null;

    /**
     * 通过传回的图片uri显示出来
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) { // 在此处处理拍摄后照片显示
        super.onActivityResult(requestCode, resultCode, data);
        // For the avatar, every result is handled here. The picture is read from userIcon.jpg, and
        // a copy compressed at quality 40 is written to userIconS.jpg. Both paths replace those
        // queued for upload, and the method returns before the crop and resultCode checks below.
        // A cancelled camera, or a picture that can't be read, keeps the icon and the queue.
        if (clickIconComeFrom == FROM_HEAD) {
            try {
                fis = new FileInputStream(MyConfig.iconPath +"/userIcon.jpg");
                FileOutputStream fos=null;
                Bitmap iconb=BitmapFactory.decodeStream(fis);
                if (resultCode != RESULT_OK || iconb == null) {
                    mySelectPicDialog.dismiss();
                    return;
                }
                img_icon.setImageBitmap(iconb);
                filePaths.clear();
                try {// 写入本地
                    File file = new File(MyConfig.iconPath + "/userIconS.jpg");
                    // The compressed copy is queued first and the full picture second, and upFiles
                    // receives them in that order on commit.
                    filePaths.add(file.getAbsolutePath());
                    filePaths.add(MyConfig.iconPath +"/userIcon.jpg");
                    fos = new FileOutputStream(file);
                    iconb.compress(Bitmap.CompressFormat.JPEG, 40, fos);//格式:PNG，JPEG，WEBP。

                    fos.flush();
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            mySelectPicDialog.dismiss();
            return;
        }
        // 0 is Activity.RESULT_CANCELED, so a cancelled card capture or pick stops here.
        if (resultCode == NONE) {
            return;
        }
        if (requestCode == FROM_CARD) {
            if (clickIconComeFrom == FROM_HEAD) {
                picture = new File(MyConfig.iconPath +"/userIcon.jpg");// 文件名（路径）
                filePaths.clear();
                filePaths.add(picture.getAbsolutePath());
                startPhotoZoom(Uri.fromFile(picture));
            } else {
                if (clickIconComeFrom == FROM_CARD) {
                    try {
                        // The card photo is shown as soon as the camera has written it.
                        fis = new FileInputStream(MyConfig.iconPath + "/card.jpg");
                        img_card.setImageBitmap(BitmapFactory.decodeStream(fis));
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }
            return;
        }
        if (requestCode == PHOTORESOULT || requestCode == IMAGE_OPEN) {

            if (clickIconComeFrom == FROM_HEAD) {
                Bitmap iconb = (Bitmap) data.getExtras().getParcelable("data");
                img_icon.setImageBitmap(iconb);
                tv_icon.setVisibility(View.GONE);
                try {// 写入本地
                    File file = new File(MyConfig.iconPath + "/userIconS.jpg");
                    filePaths.add(file.getAbsolutePath());
                    FileOutputStream fos = new FileOutputStream(file);
                    iconb.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    fos.flush();
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            } else if (clickIconComeFrom == FROM_CARD) {
                // A successful gallery pick is shown from its Uri; any other result decodes the
                // stream held in fis.
                if (resultCode == RESULT_OK && requestCode == IMAGE_OPEN) {
                    // 方法一
                    img_card.setImageURI(data.getData());
                } else { // 方法二
                    Bitmap cardImg=BitmapFactory.decodeStream(fis);
                    img_card.setImageBitmap(cardImg);
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 裁剪图片方法实现
     */
    public void startPhotoZoom(Uri uri) {
        // Asks a crop activity for a square 128 by 128 result returned inline as a bitmap,
        // answering with PHOTORESOULT. If no activity handles the action, the exception is printed
        // and nothing else happens.
        try {
            Intent intent = new Intent("com.android.camera.action.CROP");
            intent.setDataAndType(uri, IMAGE_UNSPECIFIED);
            intent.putExtra("crop", "true");
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            intent.putExtra("outputX", 128);
            intent.putExtra("outputY", 128);
            intent.putExtra("return-data", true);
            startActivityForResult(intent, PHOTORESOULT);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 根据BitmapDrawable类型的图片网址，来异步获取图片
     */
    class ImageTask extends AsyncTask<String, Void, BitmapDrawable> {
        /**
         * Set in doInBackground from its two arguments, the image URL and the file name under the
         * icon folder; downloadImage reads both.
         */
        private String imageUrl;
        private String imgName;

        @Override
        protected BitmapDrawable doInBackground(String... params) {
            imageUrl = params[0]; // 图片网址，第一个参数是String类型，即是doInBackground方法里面的参数类型。
            imgName = params[1]; // 图片需要下载到本地的文件名字
            Bitmap bitmap=null;
            try {
                File imgFile=new File(MyConfig.iconPath+"/"+imgName);
                // A file that appeared after the task was started is decoded instead of being
                // downloaded again.
                if (!imgFile.exists()) {
                    bitmap = downloadImage();
                } else {   // 如果文件存在，则将其转换为bitmap
                    FileInputStream fis = new FileInputStream(imgFile);
                    bitmap = BitmapFactory.decodeStream(fis);
                    fis.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // null when the file couldn't be read or the download failed; onPostExecute then
            // leaves the current avatar in place.
            if (bitmap == null) {
                return null;
            } else {
                return new BitmapDrawable(getResources(), bitmap);
            }
        }

        @Override
        protected void onPostExecute(BitmapDrawable result) {
            // AsyncTask runs this on the UI thread, so the ImageView can be set here.
            if (img_icon != null && result != null) {
                img_icon.setImageDrawable(result);
            }
        }

        /**
         * 下载图片并保存到本地
         */
        private Bitmap downloadImage() {
            Bitmap bitmap = null;
            HttpURLConnection con = null;
            try {
                URL url = new URL(imageUrl);
                con = (HttpURLConnection) url.openConnection();
                // 30-second connect and read timeouts. Any failure leaves bitmap null, and the
                // connection is closed in finally either way.
                con.setConnectTimeout(30 * 1000);
                con.setReadTimeout(30 * 1000);
                bitmap = BitmapFactory.decodeStream(con.getInputStream());
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (con != null) {
                    con.disconnect();
                }
            }
            // The image is re-encoded as JPEG at quality 100 under imgName, and only if no file of
            // that name exists yet, so a file written meanwhile is kept.
            if (bitmap != null) {
                // 将图片保存到本地
                try {
                    File imgFile = new File(MyConfig.iconPath + "/" + imgName);
                    if (!imgFile.exists()) {
                        FileOutputStream fos = new FileOutputStream(imgFile);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                        fos.flush();
                        fos.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return bitmap;
        }
    }
}
