/*
 * Keeps plans in the local "plan" table: it inserts new plans, updates existing ones, soft-deletes
 * them, and lists unfinished plans for the current uid, including those with reminders.
 * addPlanToDb decides between insert and update by whether the plan's id is 0. An update raises
 * versionNum by one, and deletes and updates write versionNum together with the changed columns.
 * New plans can also be posted to the server over Wi-Fi, and the reply is not written back
 * locally.
 */
package com.torvarel.zalmeto.control;

import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;

import com.synobex.moudle_app_http.http.HttpConnectionUtils;
import com.synobex.moudle_app_http.http.HttpHandler;
import com.torvarel.zalmeto.bean.Plan;
import com.torvarel.zalmeto.db.DbService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class PlanControl extends BaseControl {
	private Context activity;
	DbService dbCheck;

	public PlanControl(Context activity) {
		super(activity);
		this.activity = activity;
		dbCheck = new DbService(activity);
	}

	public Boolean addPlanToDb(Plan plan) {
		Boolean success = false;
		try {
			// An id of 0 marks a plan not yet stored, so it gets a raw INSERT. isRemark is not
			// among the inserted columns.
			if (plan.getId() == 0) {
				database = helper.getWritableDatabase();
				database.execSQL(
						"INSERT INTO `plan` (`title`, `content`, `level`, `addTime`,`toTime`,`remarkType`,`remarkDateTime`,`versionNum`,`preVersionNum`,`serverId`,`uid`,`isDel`,`isFinish`) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
						new Object[] { plan.getTitle(), plan.getContent(),
								plan.getLevel(), plan.getAddTime(),
								plan.getToTime(), plan.getRemarkType(),
								plan.getRemarkDateTime(), plan.getVersionNum(),
								plan.getPreVersionNum(), plan.getServerId(),
								plan.getUid(), plan.getIsDel(),
								plan.getIsFinish() });
			} else {
				// Each save of an existing plan raises versionNum by one, for example from 3 to 4,
				// before all columns are rewritten.
				plan.setVersionNum(plan.getVersionNum() + 1);
				updatePlanToDb(plan);
			}

			success = true;
		} catch (Exception e) {
			e.printStackTrace();
			success = false;
		} finally {
			if (null != database) {
				database.close();
			}
		}
		return success;
	}

	public void addPlanToServer(Plan plan, String deviceCode) {
		// Only new plans (id 0) are sent, and only over Wi-Fi. Otherwise the call does nothing.
		if (plan.getId() == 0 && isWifiConnected(activity)) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("deviceCode", deviceCode));
			params.add(new BasicNameValuePair("title", plan.getTitle()));
			params.add(new BasicNameValuePair("content", plan.getContent()));
			// The int level is sent as its decimal text.
			params.add(new BasicNameValuePair("level", plan.getLevel() + ""));
			String url = this.basePath + "Gplan/addPlan";
			HttpConnectionUtils httpConn = new HttpConnectionUtils(planHandler);
			httpConn.post(url, params);
		}
	}

	public Boolean delPlanById(int id) {
		DbService dbService = new DbService(activity);
		ContentValues cv = new ContentValues();
		cv.put("isDel", 1);
		// The plan must exist, because its stored versionNum text is parsed and raised by one
		// alongside setting isDel=1.
		Map<String, String> map = getPlanById(id);
		cv.put("versionNum", Integer.parseInt(map.get("versionNum")) + 1);
		dbService.update("plan", cv, "id=?", new String[] { id + "" });
		return true;
	}

	/**
	 * Receives the reply to addPlanToServer. Success only passes the response to the base handler,
	 * and nothing is stored.
	 */
	private Handler planHandler = new HttpHandler(activity) {

		@Override
		protected void succeed(String response) {
			super.succeed(response);
		}

		@Override
		protected void failed(String errorMsg) {
			errorMsg.equals("404");
		}
	};

	/**
	 * Rewrites every editable column by id, including isRemark. addTime is left unchanged.
	 */
	public void updatePlanToDb(Plan plan) {
		DbService dbService = new DbService(activity);
		ContentValues cv = new ContentValues();
		cv.put("title", plan.getTitle());
		cv.put("content", plan.getContent());
		cv.put("level", plan.getLevel());
		cv.put("toTime", plan.getToTime());
		cv.put("remarkType", plan.getRemarkType());
		cv.put("remarkDateTime", plan.getRemarkDateTime());
		cv.put("isRemark", plan.getIsRemark());
		cv.put("preVersionNum", plan.getPreVersionNum());
		cv.put("versionNum", plan.getVersionNum());
		cv.put("isDel", plan.getIsDel());
		cv.put("uid", plan.getUid());
		cv.put("serverId", plan.getServerId());
		cv.put("isFinish", plan.getIsFinish());
		dbService.update("plan", cv, "id=?",
				new String[] { String.valueOf(plan.getId()) });
	}

	/**
	 * Writes only isFinish and the versionNum already on the plan. The caller must set any version
	 * bump before calling.
	 */
	public void updateFinishPlanToDb(Plan plan) {
		DbService dbService = new DbService(activity);
		ContentValues cv = new ContentValues();
		cv.put("isFinish", plan.getIsFinish());
		cv.put("versionNum", plan.getVersionNum());
		dbService.update("plan", cv, "id=?",
				new String[] { String.valueOf(plan.getId()) });
	}

	public List<Map<String, String>> getPlanListToDb() {
		DbService dbService = new DbService(activity);

		// Lists unfinished, non-deleted plans for the current uid with the five named columns.
		String[] columns = new String[] { "id,title,level,toTime,addTime" };
		List<Map<String, String>> infos = dbService.listInfo(false, "plan", columns,
				"isFinish=0" + " and isDel!=1 " + " and uid=" + uid + " ",
				null, null, null, null, null);
		return infos;
	}

	public Map<String, String> getPlanById(int id) {
		DbService dbService = new DbService(activity);
		return dbService.viewInfo(false, "plan", "id=" + id, null, null, null, null,
				null);
	}

	/**
	 * The unfinished plan whose serverId is the given one, as a list.
	 */
	public List<Map<String, String>> getPlanByServerId(int serverId) {
		DbService dbService = new DbService(activity);

		// Unlike the other lists, this one does not filter on isDel or uid. The cast lets the
		// bound text compare numerically with serverId.
		String[] columns = new String[] { "id,title,level,toTime,addTime" };
		List<Map<String, String>> infos = dbService.listInfo(false, "plan", columns,
				"isFinish=0 and serverId=cast(? as integer)", new String[] { serverId + "" }, null, null, null, null);
		return infos;
	}

	public List<Map<String, String>> getRemarkPlanListToDb() {
		DbService dbService = new DbService(activity);

		String[] columns = new String[] { "id,title,level,toTime,remarkType,remarkDateTime,isRemark" };
		// Includes any plan with a reminder type above 0, ordered by remarkDateTime ascending so
		// the earliest stored reminder text comes first.
		List<Map<String, String>> infos = dbService.listInfo(false, "plan", columns,
				"isFinish=0" + " and remarkType>0 " + " and isDel!=1 "
						+ " and uid=" + uid + " ", null, null, null,
				"remarkDateTime asc", null);
		return infos;
	}

	public List<Map<String, String>> getEveryDayRemarkPlanListToDb() {
		DbService dbService = new DbService(activity);

		String[] columns = new String[] { "id,title,level,toTime,remarkType,remarkDateTime,isRemark" };
		// Same as the reminder list, but only remarkType 1.
		List<Map<String, String>> infos = dbService.listInfo(false, "plan", columns,
				"isFinish=0" + " and remarkType=1 " + " and isDel!=1 "
						+ " and uid=" + uid + " ", null, null, null,
				"remarkDateTime asc", null);
		return infos;
	}

	/**
	 * Changes only isRemark. versionNum is not touched, unlike the other plan updates.
	 */
	public void updateRemarkPlanToDb(String plan_id, int isRemark) {
		DbService dbService = new DbService(activity);
		ContentValues cv = new ContentValues();
		cv.put("isRemark", isRemark);

		dbService.update("plan", cv, "id=?", new String[] { plan_id });
	}
}
