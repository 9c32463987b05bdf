/*
 * Lets the user post a share made of text and at most one picture, and lists that user's earlier
 * shares with paging and deletion. The picture grid is backed by imageItem, whose first entry is
 * the add-picture placeholder. A picture from the camera or the gallery arrives in
 * onActivityResult, where it is saved as a low-quality full JPEG plus a subsampled thumbnail, and
 * both paths are put into filePaths. Posting uploads filePaths first and then passes the upload's
 * returned string to doAddShare, or calls doAddShare with null when there are no files. The
 * history list is fetched page by page through getShareListByUid, and initShareListData and onLoad
 * share nowPage and totalPage.
 */
package com.torvarel.zalmeto.StudyPlan;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.torvarel.zalmeto.adapter.ShareListAdapter;
import com.torvarel.zalmeto.bean.UserShare;
import com.torvarel.zalmeto.common.AutoListView;
import com.torvarel.zalmeto.common.MyConfig;
import com.torvarel.zalmeto.common.MySelectPicDialog;
import com.torvarel.zalmeto.control.CommonUserControler;
import com.torvarel.zalmeto.ui.MyDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as its own listener for grid taps, the post button, the picture dialog's buttons, list
 * paging and share deletion, so every callback reads and changes this activity's fields.
 */
public class AddMessageActivity extends BaseActivity implements  AdapterView.OnItemClickListener, View.OnClickListener
        , MySelectPicDialog.OnButtonClickListener, AutoListView.OnLoadListener,
        ShareListAdapter.DeleteUserShareClickCallBack {
private GridView gridView;
    private EditText et_content;
    private TextView tv_add_share;
    /**
     * Paths to upload. After a picture is chosen it holds the full JPEG first and its thumbnail
     * second. It is cleared when a new picture replaces the old one or when the picture is
     * removed.
     */
    public ArrayList<String> filePaths;
    private CommonUserControler commonUserControler;
    /**
     * Grid rows keyed by "itemImage". Index 0 is the placeholder bitmap and index 1, when present,
     * is the chosen picture, so a size of 2 means the one-picture limit is reached.
     */
    private ArrayList<HashMap<String, Object>> imageItem;
    private SimpleAdapter simpleAdapter;
    private Bitmap bmp;
    private AutoListView lvShareList;
    private ShareListAdapter shareListAdapter;
    private LinearLayout lyProgressBar;

    private MySelectPicDialog mySelectPicDialog;
    /**
     * Has the same value, 0, as RESULT_CANCELED, so onActivityResult compares it against
     * resultCode to drop cancelled requests.
     */
    public static final int NONE = 0;
    public static final int PHOTOHRAPH = 1;// 拍照
    public static final int PHOTOZOOM = 2; // 缩放
    /**
     * Request code of the crop started by startPhotoZoom. onActivityResult also switches
     * requestCode to this value once it has a camera or gallery stream to decode.
     */
    public static final int PHOTORESOULT = 3;// 结果
    public static final String IMAGE_UNSPECIFIED = "image/*";
    private File tempFile;
    private String dirPath ="";
    private final int IMAGE_OPEN = 4;
    /**
     * Page of history last requested. onLoad sets it to -1 once an empty page shows the end has
     * been reached.
     */
    private int nowPage = 1;
    /**
     * Page count reported by the server. It stays 0 until the first page answers, which makes
     * onLoad refuse to load more.
     */
    private int totalPage = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.add_message);
        initView();
        initData();
    }

    protected void initView(){
        gridView = (GridView) findViewById(R.id.gridView);
        gridView.setOnItemClickListener(this);
        et_content = (EditText) findViewById(R.id.et_content);
        tv_add_share = (TextView) findViewById(R.id.tv_add_share);
        tv_add_share.setOnClickListener(this);
        lvShareList = (AutoListView) findViewById(R.id.lvShareList);
        lyProgressBar = (LinearLayout) findViewById(R.id.lyProgressBar);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read on every resume, before camera() and onActivityResult build their file paths from
        // it. The directory is created when it is missing.
        dirPath = MyConfig.picPath;
        File file = new File(dirPath);
        if (!file.exists()) {
            file.mkdirs();
        }
    }

    private void initData(){
        verifyStoragePermissions(AddMessageActivity.this);

        filePaths = new ArrayList<String>();
        commonUserControler = new CommonUserControler(AddMessageActivity.this);
        mySelectPicDialog = new MySelectPicDialog(this);
        mySelectPicDialog.setOnButtonClickListener(this);
        //gridView
        bmp = BitmapFactory.decodeResource(getResources(), R.drawable.gridview_addpic);
        imageItem = new ArrayList<HashMap<String,Object>>();
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("itemImage", bmp);
        imageItem.add(map);
        simpleAdapter = new SimpleAdapter(this, imageItem, R.layout.griditem_addpic,
                new String[]{"itemImage"}, new int[]{R.id.imageView1});
        // SimpleAdapter's default binding does not put a Bitmap into an ImageView, so this binder
        // sets the bitmap itself. Returning false lets the default binding handle any other value.
        simpleAdapter.setViewBinder(new SimpleAdapter.ViewBinder() {
            public boolean setViewValue(View view, Object data,
                                        String textRepresentation) {
                if (view instanceof ImageView && data instanceof Bitmap) {
                    ImageView i = (ImageView) view;
                    i.setImageBitmap((Bitmap) data);
                    return true;
                }
                return false;
            }

        });
        gridView.setAdapter(simpleAdapter);
        //shareList
        ArrayList<UserShare> userShareData = new ArrayList<UserShare>();
        // The adapter shows delete buttons and reports taps on them back through
        // returnDeleteUserShare.
        shareListAdapter = new ShareListAdapter(userShareData,activity);
        shareListAdapter.setUid(uid);
        shareListAdapter.setMsgImgShow(false);
        shareListAdapter.setCommentImgShow(false);
        lvShareList.setAdapter(shareListAdapter);
        lvShareList.setOnLoadListener(this);
        shareListAdapter.setDeleteTvShow(true);
        shareListAdapter.setDeleteUserShareClickCallBack(this);
        initShareListData();
    }

    /**
     * Resets to page 1 and empties the adapter before asking for data, so a reload after a
     * deletion never keeps stale rows. It runs from initData and after each delete request.
     */
    private void initShareListData(){
        nowPage = 1;
        shareListAdapter.clearData();
        //加载我的历史分享信息
        commonUserControler.getShareListByUid(userInfoSharedPreferences.getInt("uid",0),nowPage, new CommonUserControler.ArrayListDataCallBack() {
            @Override
            public void arrayListData(int status, List arrayList, Map objectList) {
                lvShareList.onLoadComplete();
                if(1 == status){
                    if(null != objectList.get("totalPage")){
                        // totalPage is taken only when the response map has it. Integer.parseInt
                        // throws if the value is not a plain integer.
                        totalPage = Integer.parseInt(objectList.get("totalPage").toString());
                        lvShareList.setPageSize(totalPage);
                    }
                    lvShareList.setResultSize(arrayList.size());
                    shareListAdapter.addData(arrayList);

                }else{
                    lvShareList.setResultSize(0);
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.tv_add_share:
                if (et_content.getText().toString().equals("") && filePaths.size() == 0){
                    Toast.makeText(AddMessageActivity.this,"哦~发点什么吧~自拍照或者文字~",Toast.LENGTH_LONG).show();
                    return;
                }
                lyProgressBar.setVisibility(View.VISIBLE);
                if(filePaths.size() >0){
                    commonUserControler.upFiles(filePaths, "image", new CommonUserControler.StringDataCallBack() {
                        @Override
                        public void stringData(int status, String data) {
                            // The progress bar is hidden as soon as the upload answers, before
                            // doAddShare has replied.
                            lyProgressBar.setVisibility(View.GONE);
                            if (-1 == status){
                                Toast.makeText(AddMessageActivity.this,"请连接网络~",Toast.LENGTH_LONG).show();
                            }else if(0 == status){
                                if(!data.equals("")){
                                    Toast.makeText(AddMessageActivity.this,data,Toast.LENGTH_LONG).show();
                                }
                            }else if(304 == status){
                                Toast.makeText(AddMessageActivity.this,data,Toast.LENGTH_LONG).show();
                            }else if(1 == status){
                                commonUserControler.doAddShare(et_content.getText().toString(), data, new CommonUserControler.StringDataCallBack() {
                                    @Override
                                    public void stringData(int status, String data) {
                                        if(1 == status){
                                            // On success the picture tile at index 1 is dropped,
                                            // leaving only the placeholder, and the text is
                                            // cleared before the activity closes.
                                            imageItem.remove(1);
                                            simpleAdapter.notifyDataSetChanged();
                                            et_content.setText("");
                                            Toast.makeText(AddMessageActivity.this,"发表成功~",Toast.LENGTH_LONG).show();
                                            finish();
                                        }else if(304 == status){
                                            Toast.makeText(AddMessageActivity.this,data,Toast.LENGTH_LONG).show();
                                        }
                                    }
                                });
                            }
                        }
                    });
                }else{
                    commonUserControler.doAddShare(et_content.getText().toString(), null, new CommonUserControler.StringDataCallBack() {
                        @Override
                        public void stringData(int status, String data) {
                            lyProgressBar.setVisibility(View.GONE);
                            if(1 == status){
                                et_content.setText("");
                                Toast.makeText(AddMessageActivity.this,"发表成功~",Toast.LENGTH_LONG).show();
                                finish();
                            }else if(304 == status){
                                Toast.makeText(AddMessageActivity.this,data,Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }
                break;
        }
    }

    @Override
    public void camera() {
        Log.d("gotoCamera()", "*****************打开相机********************");
        // The camera writes its full-size photo to this file through EXTRA_OUTPUT, rather than
        // returning a small thumbnail in the result intent.
        tempFile = new File(dirPath
                + "temp.jpg");

        Intent intent = new Intent(
                MediaStore.ACTION_IMAGE_CAPTURE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this,
                    "com.torvarel.zalmeto.GeniusPlan2.fileProvider", tempFile));
        } else {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile));
        }
        startActivityForResult(intent, PHOTOHRAPH);
    }

    @Override
    public void gallery() {
        Intent getAlbum = new Intent(Intent.ACTION_PICK,
                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(getAlbum, IMAGE_OPEN);
    }

    @Override
    public void cancel() {
        mySelectPicDialog.dismiss();
    }

    FileInputStream fis = null;
    File picture = null;
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled camera, gallery or crop request leaves everything unchanged.
        if (resultCode == NONE)
            return;

        Bitmap bitmap = null;
        FileInputStream stream = null;
        // 拍照
        if (requestCode == PHOTOHRAPH) {
            try {
                stream = new FileInputStream(dirPath +
                        "/temp.jpg");
                requestCode = PHOTORESOULT;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }

        if (resultCode == RESULT_OK && requestCode == IMAGE_OPEN)
        {
            try {
                String path = null;
                // getPath turns the gallery's content URI into a file path. data is then set to
                // null so the shared block decodes the stream rather than looking for a bitmap in
                // extras.
                path = getPath( data.getData());
                stream = new FileInputStream(path);
                data = null;
                requestCode = PHOTORESOULT;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }

        if (data == null && stream == null) {
            return;
        }

        // 处理结果
        if (requestCode == PHOTORESOULT && (data != null || stream != null)) {
            // An intent with extras comes from the crop in startPhotoZoom with return-data, which
            // puts the bitmap in the "data" extra; a camera's answer without extras uses the file.
            if(data != null && data.getExtras() != null){
                Bundle extras = data.getExtras();
                bitmap = extras.getParcelable("data");
            }else if(stream != null){
                bitmap = BitmapFactory.decodeStream(stream);
            }

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try {
                // The name uses imageItem.size() before the new tile is added. With only the
                // placeholder present, the files are pic1.jpg and pic1s.jpg.
                File pictureFile = new File(
                        dirPath +
                                "/pic"+imageItem.size()+".jpg");
                FileOutputStream fos = new FileOutputStream(pictureFile);
                // JPEG quality 20 keeps the uploaded full image small.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 20, fos);
                fos.flush();
                fos.close();
                // Clearing first keeps at most one picture queued. samplingRateCompress then
                // appends the thumbnail path after the full image.
                filePaths.clear();
                filePaths.add(pictureFile.getAbsolutePath());//原图保存路径
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
            File pictureThumbImg = new File(
                    dirPath +
                            "/pic"+imageItem.size()+"s.jpg");
            samplingRateCompress(
                    dirPath +
                            "/pic"+imageItem.size()+".jpg", pictureThumbImg);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 20, baos);
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("itemImage", bitmap);
            imageItem.add(map);
            // A fresh adapter with the same binder is attached over the updated imageItem, so the
            // new tile appears at position 1.
            simpleAdapter = new SimpleAdapter(this, imageItem, R.layout.griditem_addpic, new String[]{"itemImage"}, new int[]{R.id.imageView1});
            simpleAdapter.setViewBinder(new SimpleAdapter.ViewBinder() {
                public boolean setViewValue(View view, Object data, String textRepresentation) {
                    if (view instanceof ImageView && data instanceof Bitmap) {
                        ImageView i = (ImageView) view;
                        i.setImageBitmap((Bitmap) data);
                        return true;
                    }
                    return false;
                }
            });
            gridView.setAdapter(simpleAdapter);
            simpleAdapter.notifyDataSetChanged();
            mySelectPicDialog.dismiss();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Queries only the DATA column and reads it from the first row of the result.
     */
    private String getPath(Uri uri) {
        String[] projection = { MediaStore.Images.Media.DATA };
        Cursor cursor = managedQuery(uri, projection, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }

    /**
     * Asks a crop activity for a 1:1 square scaled to 64 by 64, returned as a bitmap in the "data"
     * extra because of return-data. The result comes back under PHOTORESOULT, which
     * onActivityResult reads from the extras.
     */
    public void startPhotoZoom(Uri uri) {
        // 裁剪图片意图
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, IMAGE_UNSPECIFIED);
        intent.putExtra("crop", "true");
        // 裁剪框的比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // 宽高为裁剪后返回用于显示的大小
        intent.putExtra("outputX", 64);
        intent.putExtra("outputY", 64);
        intent.putExtra("return-data", true);
        startActivityForResult(intent, PHOTORESOULT);
    }

    /**
     * Decodes filePath at reduced resolution and writes it to mOutFile at quality 100. The output
     * path is then appended to filePaths even if the write failed. inSampleSize 5 is rounded down
     * by the decoder to 4, so a 4000 by 3000 photo becomes 1000 by 750.
     */
    public void samplingRateCompress(String filePath, File mOutFile) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        options.inSampleSize = 5;
        Bitmap b = BitmapFactory.decodeFile(filePath, options);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        b.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        try {
            // An existing output is deleted and then recreated by the FileOutputStream below. A
            // missing one is created first.
            if (mOutFile.exists()) {
                mOutFile.delete();
            } else {
                mOutFile.createNewFile();
            }
            FileOutputStream fos = new FileOutputStream(mOutFile);
            fos.write(baos.toByteArray());
            fos.flush();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        filePaths.add(mOutFile.getAbsolutePath());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        if(position == 0 && imageItem.size() == 2){
            Toast.makeText(AddMessageActivity.this,"图片数1张已满",Toast.LENGTH_SHORT).show();
        }else if(position ==0){
            mySelectPicDialog.show();
        }else{
            dialog(position);
        }
    }

    /**
     * Confirming removes the tile at position and clears filePaths. Cancelling only closes the
     * dialog.
     */
    protected void dialog(final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(AddMessageActivity.this);
        builder.setMessage("确认移除已添加图片吗？");
        builder.setTitle("提示");
        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // position is always 1 or more here, so the placeholder is never removed. The one
                // picture's files are no longer uploaded.
                imageItem.remove(position);
                filePaths.clear();
                simpleAdapter.notifyDataSetChanged();
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    @Override
    public void onLoad() {
        if (-1 != nowPage && nowPage < totalPage){
            nowPage ++;
            commonUserControler.getShareListByUid(userInfoSharedPreferences.getInt("uid",0),nowPage, new CommonUserControler.ArrayListDataCallBack() {
                @Override
                public void arrayListData(int status, List arrayList, Map objectList) {
                    lvShareList.onLoadComplete();
                    // A null or empty result sets the result size to 0 whatever the status, before
                    // the status is checked.
                    if(arrayList == null || arrayList.size() ==0){
                        lvShareList.setResultSize(0);
                    }
                    if(1 == status){
                        if(arrayList != null && arrayList.size() == 0){
                            lvShareList.setResultSize(arrayList.size());
                            nowPage = -1;
                            Toast.makeText(activity, "已经到底了~", Toast.LENGTH_LONG).show();
                            return;
                        }
                        shareListAdapter.addData(arrayList);
                    }else{
                        nowPage --;
                    }
                }
            });
        }else{
            lvShareList.onLoadComplete();
            Toast.makeText(activity, "已经到底了~", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Holds the confirmation dialog created on the latest delete tap.
     */
    MyDialog deleteShareDia;
    @Override
    public void returnDeleteUserShare(final UserShare userShare) {
        if(userShare != null){
            deleteShareDia = new MyDialog(this, 2, "", "");
            deleteShareDia.setContent("删除之后，其他人将无法在恋吧看到该条分享，是否删除？");
            deleteShareDia.show();
            deleteShareDia.setDialogCallback(new MyDialog.Dialogcallback() {
                @Override
                public void wichClick(Boolean boo) {
                    if (boo) {
                        lyProgressBar.setVisibility(View.VISIBLE);
                        commonUserControler.doDeleteUserShareById(userShare.getId(), new CommonUserControler.StringDataCallBack() {
                            @Override
                            public void stringData(int status, String data) {
                                lyProgressBar.setVisibility(View.GONE);
                                if(1 == status){
                                    Toast.makeText(AddMessageActivity.this,"删除成功！",Toast.LENGTH_LONG).show();
                                    initShareListData();
                                }else if(0 == status){
                                    Toast.makeText(AddMessageActivity.this,"删除失败！",Toast.LENGTH_LONG).show();
                                    initShareListData();
                                }
                            }
                        });
                    }
                }
            });
        }
    }
}
