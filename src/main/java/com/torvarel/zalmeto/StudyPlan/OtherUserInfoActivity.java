/*
 * Shows another user's profile from the UserShare passed in the intent under userShareObj: icon,
 * nickname, sex and age in the header, and that user's shares below in a paged AutoListView.
 * initData fills the header and requests page one through getShareListByUid, and onLoad fetches
 * later pages, sharing nowPage and totalPage with it. The icon is read from a file cache under
 * MyConfig.cachePath; when it is missing, ImageTask downloads it in the background and saves it
 * there. Share-row callbacks open another profile, a full picture view, or a comment dialog whose
 * posted text is appended to that row. Some user names also get a control that sends the shown uid
 * to doUidDie.
 */
package com.torvarel.zalmeto.StudyPlan;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torvarel.zalmeto.adapter.ShareListAdapter;
import com.torvarel.zalmeto.bean.AppComment;
import com.torvarel.zalmeto.bean.UserShare;
import com.torvarel.zalmeto.common.AutoListView;
import com.torvarel.zalmeto.common.MyConfig;
import com.torvarel.zalmeto.control.CommonUserControler;
import com.torvarel.zalmeto.ui.MyDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class OtherUserInfoActivity extends BaseActivity implements View.OnClickListener, ShareListAdapter.IconClickCallBack, ShareListAdapter.MsgClickCallBack,
        ShareListAdapter.PicClickCallBack, AutoListView.OnLoadListener, ShareListAdapter.CommentUserShareClickCallBack {

    private ImageView img_icon;
    private TextView tvNickName;
    private TextView tvAge;
    private TextView tvSex;

    private CommonUserControler commonUserControler;

    private RelativeLayout rlToLove;
    private AutoListView lvShareList;

    private ShareListAdapter shareListAdapter;
    /**
     * Profile being shown, read once from the intent. When it is null, initData skips the header
     * text and the list setup entirely.
     */
    private UserShare userShare;

    private LinearLayout lyProgressBar;

    /**
     * Next share page to fetch, starting at 1; -1 means an empty page came back and paging has
     * stopped.
     */
    private int nowPage = 1;
    private int totalPage = 0;
    private MyDialog commentShareDia;
    /**
     * Nickname from userInfoSharedPreferences, used as the author label when a posted comment is
     * appended to a row. The local nickName in initData shadows it and holds the viewed user's
     * name instead.
     */
    private String nickName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.other_user_info);
        initView();
        initData();
    }

    protected void initView() {
        img_icon = (ImageView) findViewById(R.id.img_icon);
        tvNickName = (TextView) findViewById(R.id.tvNickName);
        tvAge = (TextView) findViewById(R.id.tvAge);
        tvSex = (TextView) findViewById(R.id.tvSex);
        rlToLove = (RelativeLayout) findViewById(R.id.rlToLove);
        rlToLove.setOnClickListener(this);
        lvShareList = (AutoListView) findViewById(R.id.lvShareList);
        lvShareList.setOnLoadListener(this);
        lyProgressBar = (LinearLayout) findViewById(R.id.lyProgressBar);

        lyToDIe = (LinearLayout) this.findViewById(R.id.lyToDIe);
        lyToDIe.setOnClickListener(this);
    }
    private LinearLayout lyToDIe;


    @Override
    protected void onResume() {
        super.onResume();
    }

    private void initData() {
        userShare = (UserShare) getIntent().getSerializableExtra("userShareObj");
        this.nickName = userInfoSharedPreferences.getString("nickName","");
        // The cache directory is created before any icon lookup, so both the read below and
        // ImageTask's later write have a folder to use.
        File file = new File(MyConfig.cachePath);
        if (!file.exists()) {
            file.mkdirs();
        }
        commonUserControler = new CommonUserControler(this);
        //显示icon
        if (userShare != null && userShare.getUserIconS() != null) {
            try {
                // A name that resolves outside the cache directory makes cacheFile throw. The
                // exception is caught below and leaves the icon unchanged.
                File iconImg = cacheFile(userShare.getUserIconS());
                if (iconImg.exists()) {
                    FileInputStream fis = new FileInputStream(iconImg);
                    img_icon.setImageBitmap(BitmapFactory.decodeStream(fis));
                    fis.close();
                } else {
                    //图片异步加载
                    if (userShare != null) {
                        Toast toast= Toast.makeText(this,"头像加载中...",Toast.LENGTH_LONG);
                        toast.show();
                        // The icon is downloaded from its URL and cached under its own name.
                        new ImageTask().execute(userShare.getUserIconSUrl(), userShare.getUserIconS());
                    }

                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (userShare != null) {
            String nickName = userShare.getNickName();
            // An empty nickname keeps whatever text the layout already shows.
            if (!nickName.equals("")) tvNickName.setText(nickName);
            int sex = userShare.getSex();
            // Sex codes other than -1, 0 and 1 leave tvSex unchanged.
            switch (sex) {
                case -1:
                    tvSex.setText("未知");
                    break;
                case 0:
                    tvSex.setText("女");
                    break;
                case 1:
                    tvSex.setText("男");
                    break;
            }
            int age = userShare.getAge();
            // An age of 0 is treated as unknown rather than shown as a number.
            if (age == 0) {
                tvAge.setText("未知");
            } else {
                tvAge.setText(age + "");
            }
            shareListAdapter = new ShareListAdapter(new ArrayList<>(), activity);
            shareListAdapter.setUid(uid);
            shareListAdapter.setIconClickCallBack(this);
            shareListAdapter.setMsgClickCallBack(this);
            shareListAdapter.setPicClickCallBack(this);
            shareListAdapter.setCommentUserShareClickCallBack(this);
            shareListAdapter.setMsgImgShow(false);
            lvShareList.setAdapter(shareListAdapter);
            shareListAdapter.clearData();

            // First page request; nowPage is still 1 here, and the reply sets totalPage for
            // onLoad.
            commonUserControler.getShareListByUid(userShare.getUid(), nowPage, new CommonUserControler.ArrayListDataCallBack() {
                @Override
                public void arrayListData(int type, List arrayList, Map returnInfo) {
                    lyProgressBar.setVisibility(View.GONE);
                    lvShareList.onLoadComplete();
                    if (1 == type) {
                        if (returnInfo.get("totalPage") != null) {
                            totalPage = Integer.parseInt(returnInfo.get("totalPage").toString());
                            lvShareList.setPageSize(totalPage);
                        }
                        // The result size reported to the list is the item count of this page.
                        lvShareList.setResultSize(arrayList.size());
                        shareListAdapter.addData(arrayList);
                    }else{
                        lvShareList.setResultSize(0);
                    }
                }
            });
        }
        //admin
        if (userName.equals("10000000000")||userName.equals("admin")||userName.equals("moderator")){
            lyToDIe.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            case R.id.rlToLove:
                Intent intent = new Intent();
                intent.putExtra("userShareObj", userShare);
                intent.setClass(this, ToLoveActivity.class);
                startActivity(intent);
                break;
            case R.id.lyToDIe:
                // Type-2 MyDialog with a fixed message; touches outside it do not dismiss it.
                toDie = new MyDialog(activity,2,"","");
                toDie.setContent("让TA立马结束免费！");
                toDie.setCanceledOnTouchOutside(false);
                toDie.show();
                toDie.setDialogCallback(new MyDialog.Dialogcallback() {
                    @Override
                    public void wichClick(Boolean btnChose) {
                        if (btnChose){
                            lyProgressBar.setVisibility(View.VISIBLE);
                            // The progress layer stays up until the reply. Only type 1 is
                            // acknowledged with a toast; other results just hide the progress
                            // layer.
                            commonUserControler.doUidDie(userShare.getUid()+"", new CommonUserControler.StringDataCallBack() {
                                @Override
                                public void stringData(int type, String title) {
                                    lyProgressBar.setVisibility(View.GONE);
                                    if (type==1){
                                        Toast toast= Toast.makeText(OtherUserInfoActivity.this,"成功！",Toast.LENGTH_LONG);
                                        toast.show();
                                    }
                                }
                            });
                        }
                    }
                });
        }
    }

    /**
     * Static, so it is shared by every instance of this activity and replaced on each tap of
     * lyToDIe.
     */
    private static MyDialog toDie = null;

    /**
     * Appends the name directly to MyConfig.cachePath and compares canonical paths, so the check
     * passes only when cachePath ends in a separator. Example: "a.jpg" resolves inside the cache
     * and is returned, while "../a.jpg" resolves to the parent folder and throws IOException. The
     * file is not created here.
     */
    private static File cacheFile(String name) throws IOException {
        File file = new File(MyConfig.cachePath + name);
        String basePath = new File(MyConfig.cachePath).getCanonicalPath();
        if (!file.getCanonicalPath().startsWith(basePath + File.separator)) {
            throw new IOException("Invalid cache file name: " + name);
        }
        return file;
    }

    @Override
    public void returnIconUserShare(UserShare userShare) {
        if (userShare != null) {
            Intent intent = new Intent();
            intent.putExtra("userShareObj", userShare);
            intent.setClass(activity, OtherUserInfoActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public void returnPicUserShare(UserShare userShare) {
        if (userShare != null) {
            if (userShare != null) {
                Intent intent = new Intent();
                intent.putExtra("userShareObj", userShare);
                intent.setClass(activity, ShowBigPicActivity.class);
                startActivity(intent);
            }
        }
    }

    @Override
    public void onLoad() {
        // Example with totalPage 2: the first call moves nowPage to 2 and requests it, and the
        // next call finds 2 < 2 false and only toasts.
        if (nowPage != -1 && nowPage < totalPage) {
            nowPage++;

            commonUserControler.getShareListByUid(userShare.getUid(), nowPage, new CommonUserControler.ArrayListDataCallBack() {
                @Override
                public void arrayListData(int type, List arrayList, Map returnInfo) {
                    lvShareList.onLoadComplete();
                    // An empty or missing list reports zero results before the type is checked, so
                    // this also happens on a failed request.
                    if (arrayList == null || arrayList.size() == 0) {
                        lvShareList.setResultSize(0);
                    }
                    if (1 == type) {
                        if (arrayList != null && arrayList.size() == 0) {
                            lvShareList.setResultSize(arrayList.size());
                            // Marks the end so later onLoad calls skip the request and only toast.
                            nowPage = -1;
                            Toast toast = Toast.makeText(activity, "已经到底了~", Toast.LENGTH_LONG);
                            toast.show();
                            return;
                        }
                        shareListAdapter.addData(arrayList);
                    } else {
                        // Rolls the page back so the next onLoad asks for the same page again.
                        nowPage--;
                    }
                }
            });
        } else {
            lvShareList.onLoadComplete();
            Toast toast = Toast.makeText(activity, "已经到底了~", Toast.LENGTH_LONG);
            toast.show();
        }
    }

    @Override
    public void returnCommentUserShare(final UserShare userShare) {
        if(userShare!=null){
            commentShareDia=new MyDialog(activity, 4,"","");
            commentShareDia.setTitle("评论");
            commentShareDia.show();
            commentShareDia.setDialogCallback(new MyDialog.Dialogcallback() {
                @Override
                public void wichClick(Boolean btnChose) {
                    if (btnChose){
                        AppComment appComment=new AppComment();
                        appComment.setFromUid(uid);
                        appComment.setToaid(userShare.getId());
                        // The row shows the comment as it was sent when the reply arrives.
                        appComment.setContent(commentShareDia.getEditTextCon().toString());
                        Toast toast= Toast.makeText(activity,"正在提交评论，请稍等..",Toast.LENGTH_LONG);
                        toast.show();
                        commonUserControler.doAddComment(appComment, new CommonUserControler.StringDataCallBack() {
                            @Override
                            public void stringData(int type, String title) {
                                if (1==type){
                                    Toast toast= Toast.makeText(activity,"提交成功!",Toast.LENGTH_LONG);
                                    toast.show();
                                    // On success, appends an HTML fragment holding the bold
                                    // nickname, a colon, the comment text and a line break, then
                                    // redraws that row. A failed post leaves the row unchanged and
                                    // shows nothing.
                                    userShare.setCommentAreaText(
                                            userShare.getCommentAreaText()
                                                    +"<strong>"+nickName+":</strong>"+appComment.getContent()+"<br/>"
                                    );
                                    shareListAdapter.updateComment(userShare);
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    @Override
    public void returnLoveUserShare(UserShare userShare) {

    }

    // 异步加载用户头像的任务，先读缓存，没有则下载并缓存
    class ImageTask extends AsyncTask<String, Void, BitmapDrawable> {
        /**
         * Set from the execute arguments: the URL first, then the cache file name.
         */
        private String imageUrl;
        private String imgName;

        @Override
        protected BitmapDrawable doInBackground(String... params) {
            imageUrl = params[0];
            imgName = params[1];
            Bitmap b = null;
            try {

                File iconImg = cacheFile(imgName);
                if (!iconImg.exists()) {
                    b = this.downloadImage();
                }else{
                    FileInputStream fis = new FileInputStream(iconImg);
                    b=BitmapFactory.decodeStream(fis);
                    fis.close();
                }

            } catch (IOException e2) {
                e2.printStackTrace();
            }
            if (b == null) {
                return null;
            }
            return new BitmapDrawable(getResources(), b);
        }

        @Override
        protected void onPostExecute(BitmapDrawable result) {

            if (img_icon != null && result != null) {
                img_icon.setImageDrawable(result);
            }
        }

        /**
         * Connect and read each time out after 30 seconds, and the connection is closed in every
         * case. A decoded bitmap is saved as JPEG at quality 100 under imgName unless a file with
         * that name already exists. A failed save still returns the downloaded bitmap.
         */
        private Bitmap downloadImage() {
            HttpURLConnection con = null;
            Bitmap b = null;
            try {
                URL url = new URL(imageUrl);
                con = (HttpURLConnection) url.openConnection();
                con.setConnectTimeout(30 * 1000);
                con.setReadTimeout(30 * 1000);
                b = BitmapFactory.decodeStream(con.getInputStream());

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (con != null) {
                    con.disconnect();
                }
            }

            if( b!=null){
                try {
                    File iconImg = cacheFile(imgName);
                    if(!iconImg.exists()){
                        FileOutputStream fos=new FileOutputStream(iconImg);
                        b.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                        fos.flush();
                        fos.close();
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return b;
        }
    }


}
