/*
 * Binds a list of AppComment objects to ListView rows, each showing the bold nickname followed by
 * the content, a formatted time, and delete, reply and show-user actions. Rows are recycled
 * through a ViewHolder kept in each row's tag. Clicks are handed to three callback interfaces that
 * the host sets through setters. The reply and show-user callbacks receive the UserShare given to
 * setUserShare. The delete action is shown only on comments whose sender id equals the value given
 * to setUid, and clearData and addData edit the constructor's list in place.
 */
package com.torvarel.zalmeto.adapter;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.text.Html;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torvarel.zalmeto.StudyPlan.R;
import com.torvarel.zalmeto.bean.AppComment;
import com.torvarel.zalmeto.bean.UserShare;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * 评论列表Adapter
 */
public class MyCommonListAdapter extends BaseAdapter {
    private List<AppComment> commentInfoList;
    private Context activity;
    private LruCache<String, BitmapDrawable> mImageCache;
    protected SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm");
    private ListView listview;

    private UserShare userShare;

    /**
     * Holds a row's child views so a recycled row can skip findViewById; one instance is stored in
     * the tag of each inflated row.
     */
    class ViewHolder {
        TextView tvCommentCon;
        TextView tvAddTime;
        TextView tvDelete;
        TextView tvReplay;
        TextView tvShowUser;
    }

    private ItemShowUserClickCallBack itemShowUserClickCallBack;

    public interface ItemShowUserClickCallBack {
        void returnItemShowUserClick(UserShare userShare);
    }

    private ItemReplayUserClickCallBack itemReplayUserClickCallBack;

    public interface ItemReplayUserClickCallBack {
        void returnItemReplayUserClick(UserShare userShare,AppComment appComment);
    }

    private ItemDeleteClickCallBack itemDeleteClickCallBack;
    public interface ItemDeleteClickCallBack{
        void returnDeleteClick(AppComment appComment);
    }

    /**
     * uid stays 0 until setUid is called, so before then the delete action appears on comments
     * whose sender id is 0.
     */
    private int uid = 0;

    public MyCommonListAdapter(List<AppComment> commentInfoList,
                                 Context activity) {
        this.commentInfoList = commentInfoList;
        this.activity = activity;
        // Cache capacity is counted in bytes because sizeOf returns each bitmap's byte count; with
        // a 256 MB heap limit, 256 / 8 gives 32 MB.
        int maxMemory = (int) Runtime.getRuntime().maxMemory();
        int cacheSize = maxMemory / 8;
        mImageCache = new LruCache<String, BitmapDrawable>(cacheSize) {
            @Override
            protected int sizeOf(String key, BitmapDrawable value) {
                return value.getBitmap().getByteCount();
            }
        };
    }

    @Override
    public int getCount() {
        if (commentInfoList != null) {
            return commentInfoList.size();
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        if (commentInfoList != null) {
            return commentInfoList.get(position);
        }
        return new UserShare();
    }

    @Override
    public long getItemId(int position) {
        AppComment comment=(AppComment)getItem(position);
        return comment.getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (listview == null) {
            listview = (ListView) parent;
        }
        ViewHolder holder = null;
        // A null convertView means no recycled row is available, so a new row is inflated and its
        // holder attached; otherwise the holder stored earlier is reused.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.comment_item, null);
            holder = new ViewHolder();
            holder.tvCommentCon = (TextView) convertView
                    .findViewById(R.id.tvCommentCon);
            holder.tvAddTime = (TextView) convertView
                    .findViewById(R.id.tvAddTime);
            holder.tvDelete=(TextView)convertView.findViewById(R.id.tvDelete);
            holder.tvReplay=(TextView)convertView.findViewById(R.id.tvReplay);
            holder.tvShowUser=(TextView)convertView.findViewById(R.id.tvShowUser);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final AppComment appComment = commentInfoList.get(position);
        // Only the nickname and colon go through Html.fromHtml to be bolded; the content is
        // concatenated as plain text, so any markup in it is not interpreted.
        holder.tvCommentCon.setText(TextUtils.concat(Html.fromHtml("<strong>"
                + appComment.getNickName() + ":" + "</strong>"),
                appComment.getContent()));
        // The stored time is in seconds; multiplying by the long literal 1000L gives milliseconds
        // in long arithmetic, e.g. 90 becomes 90000 ms, which is then formatted as year-month-day
        // hour:minute in the default time zone.
        holder.tvAddTime.setText(""
                + simpleDateFormat.format(new Date(appComment.getTime() * 1000L)));
        // Listeners are set again on every bind because the row may be recycled from another
        // position; each one captures this position's appComment. The callback is called without a
        // null check, so setItemDeleteClickCallBack must run before a click can happen.
        holder.tvDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                itemDeleteClickCallBack.returnDeleteClick(appComment);
            }
        });
        // Visibility is set in both branches so a recycled row never keeps the delete state of its
        // previous comment.
        if(appComment.getFromUid()==uid){
            holder.tvDelete.setVisibility(View.VISIBLE);
        }else{
            holder.tvDelete.setVisibility(View.GONE);
        }
        // userShare is read when the click happens, so the latest value given to setUserShare is
        // sent, the same for every row; setItemReplayUserClickCallBack must have been called
        // first.
        holder.tvReplay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                itemReplayUserClickCallBack.returnItemReplayUserClick(userShare,appComment);
            }
        });
        holder.tvShowUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                itemShowUserClickCallBack.returnItemShowUserClick(userShare);
            }
        });
        return convertView;
    }

    public void clearData() {
        // clearData does not call notifyDataSetChanged; addData, which follows it, does.
        commentInfoList.clear();
    }

    public void setUserShare(UserShare userShare) {
        this.userShare = userShare;
    }

    /**
     * Appends to the list given to the constructor, then refreshes the list view once.
     */
    public void addData(List<AppComment> list) {
        for (AppComment com : list) {
            commentInfoList.add(com);
        }
        notifyDataSetChanged();
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public void setItemShowUserClickCallBack(ItemShowUserClickCallBack itemShowUserClickCallBack){
        this.itemShowUserClickCallBack=itemShowUserClickCallBack;
    }

    public void setItemReplayUserClickCallBack(ItemReplayUserClickCallBack itemReplayUserClickCallBack){
        this.itemReplayUserClickCallBack=itemReplayUserClickCallBack;
    }

    public void setItemDeleteClickCallBack(ItemDeleteClickCallBack itemDeleteClickCallBack){
        this.itemDeleteClickCallBack=itemDeleteClickCallBack;
    }
}
