/*
 * Turns a list of string maps into list rows of one of two kinds. Type 0 rows show an achievement
 * with its title, time and a cup picked by level. Type 1 rows show a plan title with its creation
 * time, with the time, level progress, progress bar and divider views hidden. Each row view is
 * built once per position and kept in catchView, so later calls for that position return the same
 * view and ignore the recycled view passed in. Item ids come from each map's "id" entry.
 */
package com.torvarel.zalmeto.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvarel.zalmeto.StudyPlan.R;
import com.torvarel.zalmeto.control.AchievementControl;
import com.zhy.view.HorizontalProgressBarWithNumber;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AchievementListAdapter extends BaseAdapter {
    private List<Map<String, String>> achievementList;
    private Activity activity;
    /**
     * Keyed by position; entries are never removed, so the cache grows to the number of positions
     * shown.
     */
    private Map<Integer,View> catchView = new HashMap<Integer,View>();
    private AchievementControl achievementControl;
    private int type = 0;

    public AchievementListAdapter(Activity activity, List<Map<String, String>> achievementList) {
        this.activity = activity;
        this.achievementList = achievementList;
        achievementControl = new AchievementControl(activity);
    }

    public AchievementListAdapter(Activity activity, List<Map<String, String>> achievementList, int type) {
        // Using this constructor always picks the plan layout, and the value of the type argument
        // is never read.
        this.type = 1;
        this.activity = activity;
        this.achievementList = achievementList;
        achievementControl = new AchievementControl(activity);
    }


    @Override
    public int getCount() {
        return achievementList.size();
    }

    @Override
    public Object getItem(int i) {
        return achievementList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The "id" value must be a decimal integer string; Long.parseLong throws
        // NumberFormatException for any other text and for a missing key (null).
        return Long.parseLong(achievementList.get(i).get("id"));
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        // The view passed in is overwritten, so a cached view comes back with the content it was
        // first built with.
        view = catchView.get(position);
        if(view == null){
            Map<String,String> item = (Map<String,String>)getItem(position);
            LayoutInflater inflater = LayoutInflater.from(activity);
            if(type == 0){
                view = inflater.inflate(R.layout.achievement_list_item, null);
                TextView tvTitle =(TextView) view.findViewById(R.id.tvItemTitle);
                TextView tvTime =(TextView) view.findViewById(R.id.tvItemTime);
                ImageView imgCup = (ImageView) view.findViewById(R.id.imgCup);
                tvTitle.setText(item.get("plan_title"));
                tvTime.setText("("+item.get("takeTime")+")");
                // The background is cleared first, so a level outside 1 to 3 leaves the cup empty;
                // for example, "2" picks the silver drawable.
                imgCup.setBackgroundResource(0);
                switch(Integer.parseInt(item.get("plan_level"))){
                    case 1:
                        imgCup.setBackgroundResource(com.synobex.moudle_app_http.R.drawable.cup_bronze);
                        break;
                    case 2:
                        imgCup.setBackgroundResource(com.synobex.moudle_app_http.R.drawable.cup_silver);
                        break;
                    case 3:
                        imgCup.setBackgroundResource(com.synobex.moudle_app_http.R.drawable.cup_gold);
                        break;
                }
            }else{
                Map<String,String> item1 = (Map<String,String>)getItem(position);
                view = inflater.inflate(R.layout.plan_list_item, null);
                TextView tvTitle =(TextView) view.findViewById(R.id.tvItemTitle);
                TextView tvToTime =(TextView) view.findViewById(R.id.tvToTime);
                tvToTime.setVisibility(View.GONE);
                TextView tvItemLevelProgress =(TextView) view.findViewById(R.id.tvItemLevelProgress);
                tvItemLevelProgress.setVisibility(View.GONE);
                HorizontalProgressBarWithNumber progressbar =(HorizontalProgressBarWithNumber) view.findViewById(R.id.progressbar);
                progressbar.setVisibility(View.GONE);

                // The id is stored as the title's hint, which stays hidden because the text set
                // next is never empty.
                tvTitle.setHint(item1.get("id"));
                // Example: a title "Math" with addTime "T" shows as "Math (创建时间：T)".
                tvTitle.setText(item1.get("title")+" (创建时间："+item1.get("addTime")+")");

                view.findViewById(R.id.line).setVisibility(View.GONE);
            }
            // This runs after either branch, so both kinds of row are cached by position in the
            // same way.
            catchView.put(position, view);
        }

        return view;
    }
}
