/*
 * Inflates the caller's layout into a dialog and, only for the "AppComment" type, attaches a
 * MyCommonListAdapter holding comments. setUid, origionData, setData and setListCallBackObj all go
 * to that adapter, so they require the dialog to have been built with the "AppComment" type.
 * setData replaces the rows, and setListCallBackObj registers whichever click callbacks the given
 * object implements.
 */
package com.torvarel.zalmeto.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.widget.ListView;

import com.torvarel.zalmeto.StudyPlan.R;
import com.torvarel.zalmeto.adapter.MyCommonListAdapter;
import com.torvarel.zalmeto.bean.AppComment;
import com.torvarel.zalmeto.bean.UserShare;

import java.util.ArrayList;
import java.util.List;

/**
 * 显示一个列表的对话框：布局layoutId中id为listViewId的ListView。
 * type为"AppComment"时列出一条分享的评论（MyCommonListAdapter），点击回调给setListCallBackObj传入的对象。
 */
public class ListViewDialog extends Dialog {
    private ListView listView;
    private MyCommonListAdapter myCommonListAdapter;

    public ListViewDialog(Context context, int layoutId, int listViewId, String type) {
        super(context, R.style.dialog);
        setContentView(layoutId);
        // Works only after setContentView; listViewId must name a ListView inside layoutId.
        listView = (ListView) findViewById(listViewId);
        if ("AppComment".equals(type)) {
            myCommonListAdapter = new MyCommonListAdapter(new ArrayList<AppComment>(), context);
            listView.setAdapter(myCommonListAdapter);
        }
    }

    /**
     * 当前用户，自己的评论显示删除
     */
    public void setUid(int uid) {
        myCommonListAdapter.setUid(uid);
    }

    /**
     * 评论所属的分享，回复和查看用户时回传
     */
    public void origionData(UserShare userShare) {
        myCommonListAdapter.setUserShare(userShare);
    }

    public void setData(List<AppComment> list) {
        // Clearing and then adding replaces the rows instead of appending to them;
        // notifyDataSetChanged redraws once after both steps.
        myCommonListAdapter.clearData();
        myCommonListAdapter.addData(list);
        myCommonListAdapter.notifyDataSetChanged();
    }

    /**
     * obj实现了哪些评论列表的回调接口，就把哪些交给列表
     */
    public void setListCallBackObj(Object obj) {
        // The checks are independent, so one object implementing all three interfaces is
        // registered for showing a user, replying and deleting; an object implementing none
        // changes nothing.
        if (obj instanceof MyCommonListAdapter.ItemShowUserClickCallBack) {
            myCommonListAdapter.setItemShowUserClickCallBack((MyCommonListAdapter.ItemShowUserClickCallBack) obj);
        }
        if (obj instanceof MyCommonListAdapter.ItemReplayUserClickCallBack) {
            myCommonListAdapter.setItemReplayUserClickCallBack((MyCommonListAdapter.ItemReplayUserClickCallBack) obj);
        }
        if (obj instanceof MyCommonListAdapter.ItemDeleteClickCallBack) {
            myCommonListAdapter.setItemDeleteClickCallBack((MyCommonListAdapter.ItemDeleteClickCallBack) obj);
        }
    }
}
