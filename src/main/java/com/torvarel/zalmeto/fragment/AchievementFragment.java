/*
 * Shows one ListView that switches between two lists that AchievementControl reads from the local
 * database: daily achievements and finished plans. The type field chooses the list; a tab click
 * sets it and calls showList, which reloads the rows, recolors both tabs and shows the
 * empty-message text when there are no rows. Data is read when the view is created and on each tab
 * tap, not on resume.
 */
package com.torvarel.zalmeto.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.torvarel.zalmeto.StudyPlan.R;
import com.torvarel.zalmeto.adapter.AchievementListAdapter;
import com.torvarel.zalmeto.control.AchievementControl;

import java.util.List;
import java.util.Map;

/**
 * 成就页：两个标签，一个列出每天达标得到的成就（奖杯按计划等级），一个列出已完成的计划。
 */
public class AchievementFragment extends BaseFragment implements View.OnClickListener {
    private View view;
    private TextView tvAchievementTab, tvFinishPlanTab, tvEmpty;
    private ListView lvAchievementList;
    private AchievementControl achievementControl;
    /**
     * 0 成就，1 已完成的计划
     */
    private int type = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        view = inflater.inflate(R.layout.fragment_achievement, container, false);
        tvAchievementTab = (TextView) view.findViewById(R.id.tvAchievementTab);
        tvAchievementTab.setOnClickListener(this);
        tvFinishPlanTab = (TextView) view.findViewById(R.id.tvFinishPlanTab);
        tvFinishPlanTab.setOnClickListener(this);
        tvEmpty = (TextView) view.findViewById(R.id.tvEmpty);
        lvAchievementList = (ListView) view.findViewById(R.id.lvAchievementList);
        // Needs activity, which BaseFragment.onCreate sets; onCreate runs before onCreateView.
        achievementControl = new AchievementControl(activity);
        // Starts on the tab held in type, which is 0 the first time.
        showList();
        return view;
    }

    /**
     * 适配器按位置缓存行，所以每次切换都新建适配器
     */
    private void showList() {
        List<Map<String, String>> list;
        if (type == 0) {
            list = achievementControl.getAchievementListToDb();
            lvAchievementList.setAdapter(new AchievementListAdapter(activity, list));
            tvAchievementTab.setTextColor(Color.parseColor("#21C6CA"));
            tvFinishPlanTab.setTextColor(Color.parseColor("#666666"));
            tvEmpty.setText("还没有成就，完成当天的计划就能得到奖杯~");
        } else {
            list = achievementControl.getFinishPlanToDb();
            // The extra argument 1 is what separates this adapter from the achievements adapter
            // above.
            lvAchievementList.setAdapter(new AchievementListAdapter(activity, list, 1));
            tvAchievementTab.setTextColor(Color.parseColor("#666666"));
            tvFinishPlanTab.setTextColor(Color.parseColor("#21C6CA"));
            tvEmpty.setText("还没有完成的计划~");
        }
        // Visibility is set on every switch, so a tab with rows hides the message that an empty
        // tab showed.
        if (list.size() == 0) {
            tvEmpty.setVisibility(View.VISIBLE);
        } else {
            tvEmpty.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // Tapping the tab that is already selected reloads its list too.
        switch (v.getId()) {
            case R.id.tvAchievementTab:
                type = 0;
                showList();
                break;
            case R.id.tvFinishPlanTab:
                type = 1;
                showList();
                break;
        }
    }
}
