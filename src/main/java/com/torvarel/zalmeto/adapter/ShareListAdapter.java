/*
 * Binds a list of user shares to list rows, each showing nickname, content, like count, time,
 * comment text, an avatar and one picture, and forwards taps to six optional callback interfaces.
 * Images are looked up first in an in-memory LRU cache keyed by image name. On a miss, an
 * AsyncTask reads a file in the cache directory or downloads the image over HTTP and saves it
 * there. Each image view is tagged with its image name so the finished task can find the row that
 * currently shows that name. The ListView that the tasks search is captured in getView, which
 * starts every task, so it is always set before a task runs.
 */
package com.torvarel.zalmeto.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.text.Html;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torvarel.zalmeto.StudyPlan.R;
import com.torvarel.zalmeto.bean.UserShare;
import com.torvarel.zalmeto.common.MyConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Rows are recycled through a ViewHolder stored as the view tag, so every visibility, text and
 * listener is set again on each bind rather than trusted from an earlier row.
 */
public class ShareListAdapter extends BaseAdapter {

    /**
     * Formats share times to minute precision in the device's default time zone.
     */
    protected SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm");

    /**
     * Holds decoded avatars and pictures keyed by image name, shared by getView on the UI thread
     * and ImageTask in the background.
     */
    private LruCache<String, BitmapDrawable> mImageCache;
    private List<UserShare> shareInfoList;
    private Map<Integer, View> shareMap        = new HashMap<Integer, View>();

    private Activity         activity;

    private ListView         listview;

    private UserShare        userShare         = null;

    /**
     * These display flags are read only inside getView, and their setters do not notify, so a
     * change shows on rows bound after it.
     */
    private Boolean          msgImgShow        = true;
    private Boolean          commentImgShow    = true;
    private Boolean          deleteTvShow      = false;

    /**
     * Rows whose share uid equals this value, or equals 0, never show the like button.
     */
    private int              uid               = 0;

    /**
     * 点赞回调
     */
    private MsgClickCallBack msgClickCallBack;

    public interface MsgClickCallBack {
        public void returnLoveUserShare(UserShare userShare);
    }

    public void setMsgClickCallBack(MsgClickCallBack msgClickCallBack) {
        this.msgClickCallBack = msgClickCallBack;
    }

    /**
     * 点击用户头像回调
     */
    private IconClickCallBack iconClickCallBack;

    public interface IconClickCallBack {
        public void returnIconUserShare(UserShare userShare);
    }

    public void setIconClickCallBack(IconClickCallBack iconClickCallBack) {
        this.iconClickCallBack = iconClickCallBack;
    }

    /**
     * 点击大图回调
     */
    private PicClickCallBack picClickCallBack;

    public interface PicClickCallBack {
        public void returnPicUserShare(UserShare userShare);
    }

    public void setPicClickCallBack(PicClickCallBack picClickCallBack) {
        this.picClickCallBack = picClickCallBack;
    }

    /**
     * 删除回调
     */
    private DeleteUserShareClickCallBack deleteUserShareClickCallBack;

    public interface DeleteUserShareClickCallBack {
        public void returnDeleteUserShare(UserShare userShare);
    }

    public void setDeleteUserShareClickCallBack(
            DeleteUserShareClickCallBack deleteUserShareClickCallBack) {
        this.deleteUserShareClickCallBack = deleteUserShareClickCallBack;
    }

    /**
     * 点击评论区回调
     */
    private CommentConClickCallBack commentConClickCallBack;

    public interface CommentConClickCallBack {
        public void returnCommentConUserShare(UserShare userShare);
    }

    public void setCommentConClickCallBack(
            CommentConClickCallBack commentConClickCallBack) {
        this.commentConClickCallBack = commentConClickCallBack;
    }

    /**
     * 点击评论按钮回调
     */
    private CommentUserShareClickCallBack commentUserShareClickCallBack;

    public interface CommentUserShareClickCallBack {
        public void returnCommentUserShare(UserShare userShare);
    }

    public void setCommentUserShareClickCallBack(
            CommentUserShareClickCallBack commentUserShareClickCallBack) {
        this.commentUserShareClickCallBack = commentUserShareClickCallBack;
    }

    protected SharedPreferences commonUserInfoSp;
    protected int               ifFirstPay      = 1;

    /**
     * Reads the ifFirstPay value from the userInfo preferences, keeps the caller's list itself so
     * later add, clear and update calls change that list, and sizes the image cache.
     */
    public ShareListAdapter(List<UserShare> shareInfoList, Activity activity) {
        super();
        commonUserInfoSp = activity.getSharedPreferences("userInfo",
                Context.MODE_PRIVATE);
        ifFirstPay = commonUserInfoSp.getInt("ifFirstPay", 1);
        this.shareInfoList = shareInfoList;
        this.activity = activity;
        // The cache budget is an eighth of the heap limit in bytes; with a 256 MB limit, cacheSize
        // is 33,554,432 bytes, about 32 MB.
        int maxMemory = (int) Runtime.getRuntime().maxMemory();
        int cacheSize = maxMemory / 8;
        mImageCache = new LruCache<String, BitmapDrawable>(cacheSize) {
            @Override
            protected int sizeOf(String key, BitmapDrawable drawable) {
                return drawable.getBitmap().getByteCount();
            }

        };
    }

    @Override
    public int getCount() {
        // A null list shows as an empty list instead of failing.
        return shareInfoList != null ? shareInfoList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // With a null list this returns a new empty UserShare, so getItemId still gets an id to
        // read.
        return shareInfoList != null ? shareInfoList.get(position)
                : new UserShare();
    }

    @Override
    public long getItemId(int position) {
        return ((UserShare) getItem(position)).getId();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Keeps the parent as the ListView that ImageTask later searches for tagged image views.
        if (listview == null) {
            listview = (ListView) parent;
        }
        ViewHolder holder = null;
        View view = null;
        // Inflates and caches child lookups only for a new row; a recycled row reuses the holder
        // stored in its tag.
        if (convertView == null) {
            view = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.share_item, null);

            holder = new ViewHolder();
            holder.imgVip = (ImageView) view.findViewById(R.id.imgVip);
            holder.show_icon = (ImageView) view.findViewById(R.id.img_show_icon);
            holder.pic1s = (ImageView) view.findViewById(R.id.img_show_pic1s);
            holder.tvNickName = (TextView) view.findViewById(R.id.tvNickName);
            holder.summary = (TextView) view.findViewById(R.id.summary);
            holder.tvLoveNum = (TextView) view.findViewById(R.id.tvLoveNum);
            holder.tvAddTime = (TextView) view.findViewById(R.id.tvAddTime);
            holder.imgMsg = (ImageView) view.findViewById(R.id.imgMsg);
            holder.imgComment = (ImageView) view.findViewById(R.id.imgComment);
            holder.tvDelete = (TextView) view.findViewById(R.id.tvDelete);
            holder.imgAngle = (ImageView) view.findViewById(R.id.imgAngle);
            holder.tvCommentArea = (TextView) view
                    .findViewById(R.id.tvCommentArea);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }

        // The delete label is shown or hidden for every row alike, depending only on the adapter
        // flag.
        if (!deleteTvShow) {
            holder.tvDelete.setVisibility(View.GONE);
        } else {
            holder.tvDelete.setVisibility(View.VISIBLE);
        }

        final UserShare userShare = shareInfoList.get(position);
        // Only an ifFirstPay value of 0 on the share shows the badge; any other value hides it.
        if (userShare.getIfFirstPay() == 0) {
            holder.imgVip.setVisibility(View.VISIBLE);
        } else {
            holder.imgVip.setVisibility(View.GONE);
        }

        holder.tvNickName.setText(userShare.getNickName());
        // An empty nickname or content hides its view so it takes no space; a null value would
        // fail on equals here.
        if (userShare.getNickName().equals("")) {
            holder.tvNickName.setVisibility(View.GONE);
        } else {
            holder.tvNickName.setVisibility(View.VISIBLE);
        }

        if (userShare.getContent().equals("")) {
            holder.summary.setVisibility(View.GONE);
        } else {
            holder.summary.setVisibility(View.VISIBLE);
        }
        holder.summary.setText(userShare.getContent());
        // The tag is the avatar image name, which ImageTask matches with findViewWithTag;
        // recycling a row replaces the tag, so a late task no longer finds the old row.
        holder.show_icon.setTag(userShare.getUserIconS());
        holder.show_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (iconClickCallBack != null) {
                    iconClickCallBack.returnIconUserShare(userShare);//点击用户头像
                }
            }
        });
        holder.pic1s.setTag(userShare.getPic1S());
        holder.tvLoveNum.setText("" + userShare.getLoveNum());
        Resources resources = activity.getResources();
        // Resets the picture to the placeholder so a recycled row does not briefly show the
        // previous share's image.
        holder.pic1s.setImageDrawable((BitmapDrawable) resources
                .getDrawable(R.drawable.default_image));
        holder.pic1s.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (picClickCallBack != null) {
                    picClickCallBack.returnPicUserShare(userShare);//点击大图
                }
            }
        });

        // Hides the like button on rows with uid 0 or the current uid, and elsewhere when
        // msgImgShow is false; for example, with uid set to 7, a share from uid 7 never shows it.
        if (userShare.getUid() == 0 || userShare.getUid() == uid) {
            holder.imgMsg.setVisibility(View.GONE);
        } else if (!msgImgShow) {
            holder.imgMsg.setVisibility(View.GONE);
        } else {
            holder.imgMsg.setVisibility(View.VISIBLE);
        }
        if (!commentImgShow) {
            holder.imgComment.setVisibility(View.GONE);
        } else {
            holder.imgComment.setVisibility(View.VISIBLE);
        }

        // Listeners are replaced on every bind so a recycled row reports its current share, and a
        // callback left unset makes the tap do nothing.
        holder.imgMsg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (msgClickCallBack != null) {
                    msgClickCallBack.returnLoveUserShare(userShare);//点击点赞
                }
            }
        });
        holder.imgComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (commentUserShareClickCallBack != null) {
                    commentUserShareClickCallBack
                            .returnCommentUserShare(userShare);//点击评论
                }
            }
        });
        holder.tvDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (deleteUserShareClickCallBack != null) {
                    deleteUserShareClickCallBack
                            .returnDeleteUserShare(userShare);//点击删除
                }
            }
        });
        holder.tvCommentArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (commentConClickCallBack != null) {
                    commentConClickCallBack
                            .returnCommentConUserShare(userShare);
                }
            }
        });
        // addTime is read as seconds; multiplying by the long 1000L gives milliseconds in long
        // arithmetic, so 60 becomes 60,000 ms, one minute after the epoch.
        holder.tvAddTime.setText(""
                + simpleDateFormat.format(new Date(
                        userShare.getAddTime() * 1000L)));
        // The comment text is parsed as HTML, and the angle marker is shown or hidden together
        // with it.
        if (!userShare.getCommentAreaText().equals("")) {
            holder.tvCommentArea.setVisibility(View.VISIBLE);
            holder.imgAngle.setVisibility(View.VISIBLE);
            holder.tvCommentArea.setText(Html.fromHtml(userShare
                    .getCommentAreaText()));
        } else {
            holder.tvCommentArea.setVisibility(View.GONE);
            holder.imgAngle.setVisibility(View.GONE);
        }

        Resources iconResources = activity.getResources();
        holder.show_icon.setImageDrawable((BitmapDrawable) iconResources
                .getDrawable(R.drawable.default_icon));
        // The placeholder set above stays until a cached drawable is found here or a started task
        // finishes.
        if (mImageCache.get(userShare.getUserIconS()) != null
                && !userShare.getUserIconS().equals("")) {
            holder.show_icon.setImageDrawable(mImageCache.get(userShare
                    .getUserIconS()));
        } else {
            // The literal string "null" and an empty name both mean no avatar, so no task is
            // started.
            if (!userShare.getUserIconS().equals("null")
                    && !userShare.getUserIconS().equals("")) {
                new ImageTask().execute(userShare.getUserIconSUrl(),
                        userShare.getUserIconS());
            }
        }

        // The picture starts hidden and is shown only on a cache hit or when a download is
        // started; with no usable name it stays hidden.
        holder.pic1s.setVisibility(View.GONE);
        if (mImageCache.get(userShare.getPic1S()) != null
                && !userShare.getPic1S().equals("")) {
            holder.pic1s.setImageDrawable(mImageCache.get(userShare.getPic1S()));
            holder.pic1s.setVisibility(View.VISIBLE);
        } else {
            if (!userShare.getPic1S().equals("null")
                    && !userShare.getPic1S().equals("")) {
                holder.pic1s.setVisibility(View.VISIBLE);
                new ImageTask().execute(userShare.getPic1SUrl(),
                        userShare.getPic1S());
            }
        }
        return view;
    }

    /**
     * Caches the child views of one row so a recycled row skips findViewById.
     */
    class ViewHolder {
        ImageView imgVip;
        ImageView show_icon;
        TextView tvNickName;
        TextView summary;
        ImageView pic1s;
        TextView tvLoveNum;
        ImageView imgMsg;
        ImageView imgComment;
        TextView tvAddTime;
        TextView tvDelete;
        TextView tvCommentArea;
        ImageView imgAngle;
    }

    /**
     * Takes the image URL and the image name, in that order, and returns a drawable or null.
     */
    class ImageTask extends AsyncTask<String, Void, BitmapDrawable> {

        private String imageUrl;
        private String imgName;

        @Override
        protected BitmapDrawable doInBackground(String... params) {
            imageUrl = params[0];
            imgName = params[1];
            Bitmap bitmap = null;
            try {
                // The image name picks both the disk file and the memory cache key, so one name
                // maps to a single image in both caches.
                File imgFile = cacheFile(imgName);
                if (!imgFile.exists()) {
                    // 下载图片
                    bitmap = downloadImage();
                } else {
                    FileInputStream fis = new FileInputStream(imgFile);
                    bitmap = BitmapFactory.decodeStream(fis);
                    fis.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // A failed read or download gives null, and onPostExecute then leaves the placeholder.
            if (bitmap == null) {
                return null;
            }
            BitmapDrawable drawable = new BitmapDrawable(
                    listview.getResources(), bitmap);
            // Adds only when absent so an entry stored by another task for the same name is kept.
            if (mImageCache.get(imgName) == null) {
                mImageCache.put(imgName, drawable);
            }
            return drawable;
        }

        @Override
        protected void onPostExecute(BitmapDrawable bitmap) {
            // Looks up the view by name when the task finishes, so the image lands on whichever
            // visible row carries that name, or nowhere if it has scrolled away or been rebound.
            ImageView imageView = (ImageView) listview
                    .findViewWithTag(imgName);
            if (imageView != null && bitmap != null) {
                imageView.setImageDrawable(bitmap);
            }
        }

        private Bitmap downloadImage() {
            HttpURLConnection con = null;
            Bitmap bitmap = null;
            try {
                URL url = new URL(imageUrl);
                con = (HttpURLConnection) url.openConnection();
                // Connecting and reading each wait up to 30 seconds before the call fails and
                // returns null.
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
            // Saves the download as a JPEG at quality 100 unless another task already wrote the
            // file, so later loads read from disk.
            if (bitmap != null) {
                // 将图片缓存到本地缓存目录
                try {
                    File imgFile = cacheFile(imgName);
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

        /**
         * Maps an image name to a file directly under the cache directory and throws if the
         * resolved path would fall outside it.
         */
        private File cacheFile(String name) throws IOException {
            // Appending x and taking the parent resolves the cache path as a directory even when
            // it lacks a trailing separator.
            File base = new File(MyConfig.cachePath + "x").getCanonicalFile()
                    .getParentFile();
            File file = new File(MyConfig.cachePath + name);
            String prefix = base.getPath().endsWith(File.separator) ? base
                    .getPath() : base.getPath() + File.separator;
            // Compares canonical paths against the base plus separator, so a name containing ..
            // that resolves elsewhere fails; the prefix also keeps a sibling directory whose name
            // begins with the base name from matching.
            if (!file.getCanonicalPath().startsWith(prefix)) {
                throw new IOException("Invalid image name: " + name);
            }
            return file;
        }

    }

    public void clearData() {
        // Does not call notifyDataSetChanged, so the view changes only when something else
        // notifies.
        this.shareInfoList.clear();
    }

    /**
     * Copies the new comment text onto the first share with the same id and refreshes; if no share
     * matches, nothing changes.
     */
    public void updateComment(UserShare userShare) {
        int index = 0;
        for (UserShare share : shareInfoList) {
            if (share.getId() == userShare.getId()) {
                share.setCommentAreaText(userShare.getCommentAreaText());
                // The same object is put back at its own index, so the list itself is unchanged.
                shareInfoList.set(index, share);
                notifyDataSetChanged();
                break;
            }
            index++;
        }
    }

    /**
     * Appends all shares and then notifies once, not once per item.
     */
    public void addData(List<UserShare> data) {
        for (UserShare userShare : data) {
            shareInfoList.add(userShare);
        }
        notifyDataSetChanged();
    }

    /**
     * Like the other setters below, this does not refresh rows that are already bound.
     */
    public void setMsgImgShow(Boolean msgImgShow) {
        this.msgImgShow = msgImgShow;
    }

    public void setCommentImgShow(Boolean commentImgShow) {
        this.commentImgShow = commentImgShow;
    }

    public void setDeleteTvShow(Boolean deleteTvShow) {
        this.deleteTvShow = deleteTvShow;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

}
