/*
 * Shows the open plans and tasks from the local database and sends each user action to the right
 * screen or control. The fragment owns one list of string maps that the adapter shares, and every
 * refresh goes through loadPlanList, which refills that same list from PlanControl. Finishing or
 * deleting writes locally, broadcasts a plan-change action and reloads. Server sync runs through
 * DbSyn, guarded by the isSyn flag, and reloads when it ends.
 */
package com.torvarel.zalmeto.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.torvarel.zalmeto.StudyPlan.AddPlanActivity;
import com.torvarel.zalmeto.StudyPlan.MainActivity;
import com.torvarel.zalmeto.StudyPlan.R;
import com.torvarel.zalmeto.StudyPlan.StartPlanActivity;
import com.torvarel.zalmeto.StudyPlan.TaskActivity;
import com.torvarel.zalmeto.adapter.PlanListAdapter;
import com.torvarel.zalmeto.bean.Plan;
import com.torvarel.zalmeto.control.AchievementControl;
import com.torvarel.zalmeto.control.DurationControl;
import com.torvarel.zalmeto.control.PlanControl;
import com.torvarel.zalmeto.db.DbSyn;
import com.torvarel.zalmeto.ui.MyDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 计划页：列出当前用户未完成的计划和任务。点击打开（等级1到3进StartPlanActivity，任务进TaskActivity），
 * 长按编辑、完成或删除；添加进AddPlanActivity；登录用户与服务器同步后重新加载列表。
 */
public class PlanFragment extends BaseFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    /**
     * Root view inflated in onCreateView; initView looks up every child view through it.
     */
    private View view;
    private TextView tvAddPlan;
    private TextView tvSyn;
    private TextView tvEmpty;
    private ListView lvPlanList;
    private PlanControl planControl;
    private DurationControl durationControl;
    private AchievementControl achievementControl;
    private PlanListAdapter planListAdapter;
    /**
     * Shared with PlanListAdapter by reference, so it is cleared and refilled in place, never
     * replaced. Each entry maps column names such as id, title and level to string values.
     */
    private List<Map<String, String>> planList = new ArrayList<Map<String, String>>();
    /**
     * True while a DbSyn run is in flight. It is set in synData and cleared in its finish
     * callback, so repeated taps on the sync label start only one run at a time.
     */
    private boolean isSyn = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        view = inflater.inflate(R.layout.fragment_plan, container, false);
        // initView must come first, because initData gives lvPlanList its adapter and would
        // otherwise use a null view.
        initView();
        initData();
        return view;
    }

    private void initView() {
        tvAddPlan = (TextView) view.findViewById(R.id.tvAddPlan);
        tvAddPlan.setOnClickListener(this);
        tvSyn = (TextView) view.findViewById(R.id.tvSyn);
        tvSyn.setOnClickListener(this);
        tvEmpty = (TextView) view.findViewById(R.id.tvEmpty);
        lvPlanList = (ListView) view.findViewById(R.id.lvPlanList);
        lvPlanList.setOnItemClickListener(this);
        lvPlanList.setOnItemLongClickListener(this);
    }

    private void initData() {
        planControl = new PlanControl(activity);
        durationControl = new DurationControl(activity);
        achievementControl = new AchievementControl(activity);
        planListAdapter = new PlanListAdapter(activity, planList, this);
        lvPlanList.setAdapter(planListAdapter);
        // 登录用户进入计划页时同步一次，游客只用本地数据
        if (uid != 0) {
            synData();
        }
    }

    @Override
    public void onResume() {
        // onResume also follows the first onCreateView, so the initial list load happens here and
        // not in initData.
        super.onResume();
        // 从计划、任务或编辑页面回来时刷新进度
        loadPlanList();
    }

    /**
     * 重新读取未完成且未删除的计划（id,title,level,toTime,addTime）
     */
    private void loadPlanList() {
        // Clearing and adding into the existing list keeps the adapter's reference valid;
        // notifyDataSetChanged then redraws from it.
        planList.clear();
        planList.addAll(planControl.getPlanListToDb());
        planListAdapter.notifyDataSetChanged();
        // The empty hint shows only when no open plan remains, and is hidden again as soon as one
        // appears.
        if (planList.size() == 0) {
            tvEmpty.setVisibility(View.VISIBLE);
        } else {
            tvEmpty.setVisibility(View.GONE);
        }
    }

    /**
     * 上传本地的增删改并取回服务器的数据；DbSyn成功失败都会回调finish
     */
    private void synData() {
        // A second call while a run is in progress returns at once, and the label keeps its
        // in-progress text until finish.
        if (isSyn) {
            return;
        }
        isSyn = true;
        tvSyn.setText("同步中...");
        new DbSyn(activity).dataSynToServer(new DbSyn.UpToServerCallBack() {
            @Override
            public void addData(String className, List list) {
            }

            @Override
            public void updateData(String className, List list) {
            }

            @Override
            public void delData(String className, List<String> idList) {
            }

            // Resets the flag and the label, then reloads so rows pulled from the server appear in
            // the list.
            @Override
            public void finish() {
                isSyn = false;
                tvSyn.setText("同步");
                loadPlanList();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvAddPlan:
                startActivity(new Intent(activity, AddPlanActivity.class));
                break;
            case R.id.tvSyn:
                // With no logged-in user, the tap opens the login prompt through the hosting
                // MainActivity instead of syncing.
                if (uid == 0) {
                    ((MainActivity) getActivity()).showLogin();
                } else {
                    synData();
                }
                break;
        }
    }

    /**
     * 打开计划或任务，传id、planTitle、level
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // The position indexes planList directly. Values are stored as strings and parsed back to
        // int here. Level 0 opens TaskActivity and any other level opens StartPlanActivity; for
        // example, level "2" goes to StartPlanActivity with a level extra of 2.
        Map<String, String> item = planList.get(position);
        int level = Integer.parseInt(item.get("level"));
        Intent intent = new Intent();
        intent.putExtra("id", Integer.parseInt(item.get("id")));
        intent.putExtra("planTitle", item.get("title"));
        intent.putExtra("level", level);
        if (level == 0) {
            intent.setClass(activity, TaskActivity.class);
        } else {
            intent.setClass(activity, StartPlanActivity.class);
        }
        startActivity(intent);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
        final Map<String, String> item = planList.get(position);
        // Final so the dialog listener can still read it after this method has returned.
        final int planId = Integer.parseInt(item.get("id"));
        new AlertDialog.Builder(activity)
                .setTitle(item.get("title"))
                .setItems(new String[]{"编辑", "完成", "删除"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the index into the item array above: 0 edits, 1 finishes, 2
                        // deletes.
                        switch (which) {
                            case 0:
                                // Editing reuses AddPlanActivity and passes only the plan id.
                                Intent intent = new Intent();
                                intent.putExtra("id", planId);
                                intent.setClass(activity, AddPlanActivity.class);
                                startActivity(intent);
                                break;
                            case 1:
                                finishPlan(planId);
                                break;
                            case 2:
                                delPlan(planId, item.get("title"));
                                break;
                        }
                    }
                }).show();
        // Returning true consumes the long press, so the same touch is not also handled as a click
        // that opens the plan.
        return true;
    }

    /**
     * 标记完成，版本号加一，下次同步时作为修改上传；完成的计划在成就页列出
     */
    private void finishPlan(int planId) {
        // Reads the stored row for its current versionNum; for example, "3" is written back as 4
        // in the update below.
        Map<String, String> planMap = planControl.getPlanById(planId);
        Plan plan = new Plan();
        plan.setId(planId);
        plan.setIsFinish(1);
        plan.setVersionNum(Integer.parseInt(planMap.get("versionNum")) + 1);
        planControl.updateFinishPlanToDb(plan);
        Toast.makeText(activity, "计划已完成~", Toast.LENGTH_LONG).show();
        // After the reload the finished plan drops out, because the list holds only unfinished
        // plans.
        planChanged();
    }

    /**
     * 确认后删除计划及其时长和成就记录（都是标记删除，待下次同步）
     */
    private void delPlan(final int planId, final String title) {
        MyDialog delDialog = new MyDialog(activity, 2, "", "");
        delDialog.setContent("确定删除“" + title + "”及其记录？");
        delDialog.show();
        delDialog.setDialogCallback(new MyDialog.Dialogcallback() {
            @Override
            public void wichClick(Boolean isOk) {
                // Cancelling changes nothing. On confirm the plan row goes first, then its
                // duration and achievement records, matched by both id and title.
                if (isOk) {
                    planControl.delPlanById(planId);
                    durationControl.delDuritionByPlanId(planId, title);
                    achievementControl.delAchievementByPlanId(planId, title);
                    Toast.makeText(activity, "删除成功！", Toast.LENGTH_LONG).show();
                    planChanged();
                }
            }
        });
    }

    /**
     * 通知提醒服务重新读取计划，并刷新列表
     */
    private void planChanged() {
        Intent intent = new Intent();
        intent.setAction("com.planChange");
        activity.sendBroadcast(intent);
        // The broadcast is sent before the reload, and both run on every finish and every delete.
        loadPlanList();
    }
}
