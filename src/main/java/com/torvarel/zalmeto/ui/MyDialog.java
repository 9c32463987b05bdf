/*
 * Wraps an Android Dialog styled R.style.dialog, and three constructors pick its layout. One is a
 * year/month picker, one is a type-numbered set of message panels, and one is a single-list
 * picker. Each constructor looks up only the views its layout contains and leaves the other view
 * fields null. For that reason most setters check for null before touching a view. Button
 * listeners read whichever callback field is set at click time, so callbacks can be registered
 * after construction but before the user taps.
 */
package com.torvarel.zalmeto.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvarel.zalmeto.mybasecode.R;

import java.util.ArrayList;
import java.util.List;

public class MyDialog {

    private Activity activity;
    Context context;
     Dialog dialog;
    private TextView Vdining_title;
    TextView ok_cancel_con;
    EditText editText;
    PickerView pvYear;
    PickerView pvMonth;
    public CheckBox noShowNextCheckBox;
    private String reserve="";
    TextView ok_cancel_no;
    TextView ok_cancel_yes;
    Button sure;
    Dialogcallback dialogcallback;
    //构造器
    public MyDialog(Context context, final int yearFirst, int yearNow, int monthNow){
        this.context=context;
        dialog=new Dialog(this.context, R.style.dialog);
        dialog.setContentView(R.layout.ok_datetime_panel);
        pvYear=(PickerView) dialog.findViewById(R.id.pvYear);
        pvMonth=(PickerView) dialog.findViewById(R.id.pvMonth);
        final List<String> listMonth = new ArrayList<>();
        for(int i = 1; i < 13;i++){
            listMonth.add(i+"");
        }
        pvMonth.setData(listMonth);
        final List<String> listYear = new ArrayList<>();
        // The bound reduces to yearNow + 5. For yearFirst 2015 and yearNow 2020, the years run
        // 2015 to 2024.
        for(int i = yearFirst;i < (yearFirst+(yearNow-yearFirst)) + 5;i++){
            listYear.add(i+"");
        }
        pvYear.setData(listYear);
        pvYear.setSelected(yearNow+"");
        // Selection matches by string against the list entries "1" to "12", so monthNow is
        // 1-based, and yearNow must fall inside the generated year range.
        pvMonth.setSelected(monthNow+"");
        ok_cancel_no = (TextView) dialog.findViewById(R.id.ok_cancel_no);
        ok_cancel_yes = (TextView) dialog.findViewById(R.id.ok_cancel_yes);
        ok_cancel_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogDateTimecallback.changeDateTime(Integer.parseInt(pvYear.getSelectValue()),Integer.parseInt(pvMonth.getSelectValue()));
                dialog.dismiss();
            }
        });
        if(ok_cancel_no!=null) {
            ok_cancel_no.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }
    }
    /**
     * Panel constructor. type 0 to 4 picks a fixed layout. Any other type uses isImg to choose an
     * image panel ("haveImg") or a two-button panel whose OK label comes from imgType
     * ("changeButtonText"). Any other isImg sets no content view.
     */
    public MyDialog(Context context,int type,String isImg,String imgType){
        this.context=context;
        dialog=new Dialog(this.context, R.style.dialog);
        // Starts non-cancelable. setCanceledOnTouchOutside(true) re-enables both outside-touch and
        // back-key cancel.
        dialog.setCancelable(false);
        switch (type){
            case 0:
                dialog.setContentView(R.layout.only_panel);
                ok_cancel_con = (TextView) dialog.findViewById(R.id.ok_cancel_con);
                break;
            case 1:
                dialog.setContentView(R.layout.ok_panel);
                ok_cancel_con = (TextView) dialog.findViewById(R.id.ok_cancel_con);
                ok_cancel_yes = (TextView) dialog.findViewById(R.id.ok_cancel_yes);
                break;
            case 2:
                dialog.setContentView(R.layout.ok_cancel_panel);
                Vdining_title = (TextView) dialog.findViewById(R.id.Vdining_title);
                ok_cancel_con = (TextView) dialog.findViewById(R.id.ok_cancel_con);
                ok_cancel_no = (TextView) dialog.findViewById(R.id.ok_cancel_no);
                ok_cancel_yes = (TextView) dialog.findViewById(R.id.ok_cancel_yes);
                // The cancel button is shown explicitly in the two-button layouts, and only those
                // assign ok_cancel_no here.
                ok_cancel_no.setVisibility(View.VISIBLE);
                break;
            case 3:
                dialog.setContentView(R.layout.ok_panel_first);
                ok_cancel_con = (TextView) dialog.findViewById(R.id.ok_cancel_con);
                ok_cancel_yes = (TextView) dialog.findViewById(R.id.ok_cancel_yes);
                noShowNextCheckBox = (CheckBox) dialog.findViewById(R.id.noShowNextCheckBox);
                break;
            case 4:
                dialog.setContentView(R.layout.ok_cancel_edit_panel);
                Vdining_title = (TextView) dialog.findViewById(R.id.Vdining_title);
                ok_cancel_con = (TextView) dialog.findViewById(R.id.ok_cancel_con);
                ok_cancel_no = (TextView) dialog.findViewById(R.id.ok_cancel_no);
                ok_cancel_yes = (TextView) dialog.findViewById(R.id.ok_cancel_yes);
                ok_cancel_no.setVisibility(View.VISIBLE);
                editText = (EditText) dialog.findViewById(R.id.etCon);
                break;
            default:
                if(isImg!=null&&isImg.equals("haveImg")){
                    dialog.setContentView(R.layout.ok_img_panel);
                    final ImageView img=(ImageView)dialog.findViewById(R.id.img);
                    ok_cancel_con = (TextView) dialog.findViewById(R.id.ok_cancel_con);
                    ok_cancel_yes = (TextView) dialog.findViewById(R.id.ok_cancel_yes);
                    // imgType must be non-null in this branch. "1", "2" and "3" select bronze,
                    // silver and gold cups, and any other value leaves the image without a
                    // background.
                    if (imgType.equals("1")){
                        img.setBackgroundResource(R.drawable.cup_bronze);
                    }else if(imgType.equals("2")){
                        img.setBackgroundResource(R.drawable.cup_silver);
                    }else if(imgType.equals("3")) {
                        img.setBackgroundResource(R.drawable.cup_gold);
                    }
                }else if (isImg!=null&&isImg.equals("changeButtonText")){
                    dialog.setContentView(R.layout.ok_cancel_panel);
                    ok_cancel_con = (TextView) dialog.findViewById(R.id.ok_cancel_con);
                    ok_cancel_no = (TextView) dialog.findViewById(R.id.ok_cancel_no);
                    ok_cancel_yes = (TextView) dialog.findViewById(R.id.ok_cancel_yes);
                    ok_cancel_no.setVisibility(View.VISIBLE);
                    ok_cancel_yes.setText(imgType);
                }
                break;
        }
        // Types 0 and 2 through 4 and both default variants assign ok_cancel_yes, so this null
        // check only skips the listener for type 0 and for an unrecognized isImg.
        if(ok_cancel_yes!=null) {
            ok_cancel_yes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (dialogcallback != null) {
                        dialogcallback.wichClick(true);
                    }
                    // The callback always runs first. The dialog stays open only when the OK label
                    // is exactly "延期", for example after setOkHint("延期"), which leaves dismissal
                    // to the caller.
                    if (!ok_cancel_yes.getText().equals("延期")) dialog.dismiss();
                }
            });
        }
        if(ok_cancel_no!=null) {
            ok_cancel_no.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (dialogcallback != null) {
                        dialogcallback.wichClick(false);
                    }
                    dialog.dismiss();
                }
            });
        }
    }
    public String getReserve() {
        return reserve;
    }

    public void setReserve(String reserve) {
        this.reserve = reserve;
    }

    public void setSpannableString(SpannableStringBuilder builder){
        if(ok_cancel_con!=null) {
            ok_cancel_con.setText(builder);
            // LinkMovementMethod is what makes ClickableSpans in the builder respond to taps. The
            // transparent highlight hides the press color.
            ok_cancel_con.setMovementMethod(LinkMovementMethod.getInstance());//不设置 没有点击事件
            ok_cancel_con.setHighlightColor(Color.TRANSPARENT);
        }
    }
    public void titleShow(boolean ifShow){
        if (Vdining_title!=null) {
            if(ifShow) {
                Vdining_title.setVisibility(View.VISIBLE);
            }else{
                Vdining_title.setVisibility(View.GONE);
            }
        }
    }
    public void setDialogCallback(Dialogcallback dialogcallback){
        this.dialogcallback=dialogcallback;
    }
    private DialogDateTimecallback dialogDateTimecallback;
    /**
     * Overload of the method above. The argument type decides whether the panel callback or the
     * date/time callback is set.
     */
    public void setDialogCallback(DialogDateTimecallback dialogDateTimecallback){
        this.dialogDateTimecallback=dialogDateTimecallback;
    }
    public interface Dialogcallback {
        void wichClick(Boolean ifOk);
    }
    public interface DialogDateTimecallback {
        void changeDateTime(int year,int month);
    }
    public void setContent(String s){
        if(ok_cancel_con!=null) {
            ok_cancel_con.setText(s);
        }
    }
    public void setContentGravity(int gravity) {
        // Unlike setContent, this has no null check and is only valid for layouts that contain
        // ok_cancel_con.
        ok_cancel_con.setGravity(gravity);
    }
    public void setTitle(String s){
        if(Vdining_title!=null){
            Vdining_title.setText(s);
            Vdining_title.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Returns an empty string when the layout has no edit field, that is, for any constructor
     * other than type 4.
     */
    public String getEditTextCon(){
        if(editText!=null){
            return editText.getText().toString();
        }else{
            return "";
        }
    }
    public void setEditTextCon(String s){
        // Requires the type 4 layout, since editText is dereferenced directly.
        editText.setText(s);
    }
    public void setEditHint(String s){
        if(editText!=null){
            editText.setHint(s);
        }
    }
    public void setOkHint(String s){
        if(ok_cancel_yes!=null){
            ok_cancel_yes.setText(s);
        }
    }
    public void setCancelHint(String s){
        if(ok_cancel_no!=null){
            ok_cancel_no.setText(s);
        }
    }
    /**
     * One flag drives both outside-touch and back-key cancel, so they cannot be set separately
     * here.
     */
    public void setCanceledOnTouchOutside(Boolean flag){
        dialog.setCanceledOnTouchOutside(flag);//点击对话框以外的位置是否可取消
        dialog.setCancelable(flag);
    }
    private DialogPickerViewcallback dialogPickerViewcallback;
    public String getText(){
        // Same as getEditTextCon, but without the empty-string fallback, so it is only usable with
        // type 4.
        return editText.getText().toString();
    }
    /**
     * 构造器用于时间段的选择显示
     */
    public MyDialog(Context context, List<String> dateList){
        this.context=context;
        dialog=new Dialog(this.context, R.style.dialog);
        dialog.setContentView(R.layout.ok_cancel_plan_list);
        final PickerView pvPlan=(PickerView) dialog.findViewById(R.id.pvPlan);
        pvPlan.setData(dateList);
        ok_cancel_no = (TextView) dialog.findViewById(R.id.ok_cancel_no);
        ok_cancel_yes = (TextView) dialog.findViewById(R.id.ok_cancel_yes);
        ok_cancel_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogPickerViewcallback.choiceData(pvPlan.getSelectValue());
                dialog.dismiss();
            }
        });
        if(ok_cancel_no!=null) {
            ok_cancel_no.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogPickerViewcallback.choiceData("");
                    dialog.dismiss();
                }
            });
        }
    }
    //接口回调
    public interface DialogPickerViewcallback {
        void choiceData(String choiceDate);
    }
    public void setPickerViewDialogCallback(DialogPickerViewcallback dialogPickerViewcallback) {
        this.dialogPickerViewcallback=dialogPickerViewcallback;
    }
    public void show(){
        dialog.show();
    }
    public void hide(){
        // hide() keeps the dialog so that show() can display it again, while dismiss() tears it
        // down.
        dialog.hide();
    }

    public void dismiss(){
        dialog.dismiss();
    }

}
