/*
 * Gathers unsynced rows from the local Plan, Duration and Achievement tables, posts them to the
 * server as JSON, and writes the server's reply back into those tables. dataSynToServer clears and
 * refills synDatas through dataInit, serializes it with Gson and posts it together with uid. The
 * reply goes to planHandler, which stores code and toast through baseDo. It then turns each
 * table's updateList and addList objects into beans and saves them through the matching control.
 * Rows are sorted by serverId, where 0 means the row was never uploaded, and by whether
 * preVersionNum still equals versionNum.
 */
package com.torvarel.zalmeto.db;

import android.content.Context;
import android.os.Handler;

import com.google.gson.Gson;
import com.synobex.moudle_app_http.http.HttpConnectionUtils;
import com.synobex.moudle_app_http.http.HttpHandler;
import com.torvarel.zalmeto.bean.Achievement;
import com.torvarel.zalmeto.bean.Duration;
import com.torvarel.zalmeto.bean.Plan;
import com.torvarel.zalmeto.control.AchievementControl;
import com.torvarel.zalmeto.control.BaseControl;
import com.torvarel.zalmeto.control.DurationControl;
import com.torvarel.zalmeto.control.PlanControl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**数据与服务器同步数据库操作
 * 
 *
 */
public class DbSyn extends BaseControl {
	/**
	 * Controls that write the rows returned by the server into the matching local tables.
	 */
	private PlanControl planControl;
	private DurationControl durationControl;
	private AchievementControl achievementControl;
	/**
	 * Set on each dataSynToServer call before the request is posted, because both handler paths
	 * call finish on it.
	 */
	private UpToServerCallBack upToServerCallBack;
	/**
	 * Runs the local queries that pick out rows to add, update, delete or skip.
	 */
	private DbService dbCheck;
	private List<String> synTables = new ArrayList<String>();
	/**
	 * Holds one entry per table, rebuilt on every sync and sent whole as the synDatas request
	 * parameter.
	 */
	private List<DbSynData> synDatas = new ArrayList<DbSynData>();
	private Gson gson = new Gson();
	Context context;
	
	public DbSyn(Context context) {
		super(context);
		this.context = context;
		planControl = new PlanControl(context);
		durationControl = new DurationControl(context);
		achievementControl = new AchievementControl(context);
		dbCheck = new DbService(context);
	}
	
	/**
	 * Table names are simple class names such as "Plan". The helpers lowercase them for queries,
	 * while the payload keeps them unchanged.
	 */
	private void dataInit() {
		synDatas.add(new DbSynData(Plan.class.getSimpleName()));
		synDatas.add(new DbSynData(Duration.class.getSimpleName()));
		synDatas.add(new DbSynData(Achievement.class.getSimpleName()));
		for (DbSynData data : synDatas) {
			data.setDelServeIdList(getDelListFromTableName(data.getTableName()));
			data.setAddList(getAddListFromTableName(data.getTableName()));
			data.setUpdateList(getUpdateListFromTableName(data.getTableName()));
			data.setDontNeedSynServeIdList(getDontNeedSynServeIdListFromTableName(data.getTableName()));
		}
	}
	
	/**
	 * A serverId of 0 means the server has never assigned an id, so these rows are sent as new
	 * records.
	 */
	public List<Map<String, String>> getAddListFromTableName(String tableName) {
		return dbCheck.listInfo(false, tableName.toLowerCase(), null, "serverId=0",
				null, null, null, null, null);
	}
    /**
     * 获取表名称为tableName中需要更新版本的数据
     * @param tableName
     */
	public List<Map<String, String>> getUpdateListFromTableName(String tableName) {
		// These rows already exist on the server, and a local edit has moved versionNum away from
		// the last synced preVersionNum.
		return dbCheck.listInfo(false, tableName.toLowerCase(), null,
				"serverId!=0 and preVersionNum!=versionNum", null, null, null,
				null, null);
	}
    /**
     * 按数据库表中删除标记字段提取需要删除的数据列表
     * @param tableName
     * @return 需删除的数据id的拼接字符串
     */
	private String getDelListFromTableName(String tableName) {
		// Only Plan is checked for the isDel flag; Duration and Achievement always send an empty
		// delete list.
		if (tableName.equals(Plan.class.getSimpleName())) {
			return getServerIdsByTableNameAndSelection(tableName, "serverId!=0 and isDel=1");
		}
		return "";
	}
	/**
	 * 获取表中不需要与服务器同步的数据的serverId
	 * @param tableName
	 */
	private String getDontNeedSynServeIdListFromTableName(String tableName) {
		// Already synced rows whose version has not changed since the last sync.
		return getServerIdsByTableNameAndSelection(tableName, "serverId!=0 and preVersionNum==versionNum");
	}
	/**
	 * 获取本地数据库中符合条件的记录的serverId，以逗号拼接
	 * @param tableName
	 * @param selection
	 */
	private String getServerIdsByTableNameAndSelection(String tableName, String selection) {
		// For example, matching serverIds 5 and 9 give "5,9," with a trailing comma, and no
		// matches give "".
		String result = "";
		List<Map<String, String>> loMaps = dbCheck.listInfo(false, tableName.toLowerCase(), null,
				selection, null, null, null, null, null);
		for (Map<String, String> map : loMaps) {
			result += map.get("serverId") + ",";
		}
		return result;
	}
	/**数据与数据库同步回调函数
	 */
	public interface UpToServerCallBack {
		/**增加本地数据
		 * @param className 数据类名称
		 * @param list 添加的数据列表
		 */
		public void addData(String className,List list);
		/**更新本地数据
		 * @param className
		 * @param list
		 */
		public void updateData(String className,List list);
		public void delData(String className,List<String> idList);
		public void finish();
	}
	/**
	 * 向服务器发送同步数据请求
	 */
	public void dataSynToServer(UpToServerCallBack upToServerCallBack){
		// Cleared first because dataInit only appends, so a second sync would otherwise send every
		// table twice.
		synDatas.clear();
		dataInit();
		this.upToServerCallBack = upToServerCallBack;
		String url = basePath + "AndroidStudyPlan"
				+ "/dataSynToServer";
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		// Each add and update list is a list of column maps, so rows are sent with their raw
		// column values.
		String json = gson.toJson(synDatas);
		nameValuePairs.add(new BasicNameValuePair("uid", uid+""));
		nameValuePairs.add(new BasicNameValuePair("synDatas", json));
		HttpConnectionUtils httpConnectionUtils = new HttpConnectionUtils(
				planHandler);
		// The reply is handled by planHandler, not returned here.
		httpConnectionUtils.post(url, nameValuePairs);
	}
	/**
	 * Overwritten by baseDo on each successful reply, and only for keys that the reply contains.
	 */
	String code="0";
	String toast="";
	private Handler planHandler = new HttpHandler(activity) {
		@Override
		protected void failed(String msg) {
			Boolean is = msg.equals("404");
			// On failure nothing local is changed, but the caller is still told that the sync has
			// ended.
			upToServerCallBack.finish();
		};

		protected void succeed(String msg) {
			super.succeed(msg);
			// baseDo parses the message on its own, so code and toast are kept even if the later
			// parsing fails.
			baseDo(msg);
			try {
				JSONObject jsonObject = new JSONObject(msg);
				// A reply without dataList changes nothing locally and still reaches finish below.
				if (jsonObject.has("dataList")) {
					JSONArray jsonArray = jsonObject.getJSONArray("dataList");
					for (int i = 0; i < jsonArray.length(); i++) {
						//1.按表名开始操作
						String tableName = jsonArray.getJSONObject(i).getString("tableName");
						//2.增改
						if (tableName.equals("Plan")) {
							// Update entries carry localId, so they overwrite the existing local
							// row instead of adding a new one.
							if (jsonArray.getJSONObject(i).has("updateList")) {
								try {
									JSONArray updateList = jsonArray
											.getJSONObject(i).getJSONArray("updateList");
									if (updateList != null) {
										for (int j = 0; j < updateList.length(); j++) {
											JSONObject jo = updateList.getJSONObject(j);
											Plan plan = jsonPlanObjToPlan(jo, "update");
											planControl.updatePlanToDb(plan);
										}
									}
								} catch (Exception e) {
									// An exception stops the rest of this list only; the addList
									// and the other tables are still processed.
									e.printStackTrace();
								}
							}
							if (jsonArray.getJSONObject(i).has("addList")) {
								try {
									JSONArray addList = jsonArray.getJSONObject(i)
											.getJSONArray("addList");
									if (addList != null) {
										for (int j = 0; j < addList.length(); j++) {
											JSONObject jo = addList.getJSONObject(j);
											Plan plan = jsonPlanObjToPlan(jo, "add");
											// Setting preVersionNum equal to versionNum marks the
											// server row as in sync, so the next sync does not
											// upload it again.
											plan.setPreVersionNum(plan.getVersionNum());
											planControl.addPlanToDb(plan);
										}
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
						if (tableName.equals("Duration")) {
							if (jsonArray.getJSONObject(i).has("updateList")) {
								try {
									JSONArray updateList = jsonArray
											.getJSONObject(i).getJSONArray("updateList");
									if (updateList != null) {
										for (int j = 0; j < updateList.length(); j++) {
											JSONObject jo = updateList.getJSONObject(j);
											Duration duration = jsonDurationObjToDuration(jo, "update");
											durationControl.updateDurationToDb(duration);
										}
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							if (jsonArray.getJSONObject(i).has("addList")) {
								try {
									JSONArray addList = jsonArray.getJSONObject(i)
											.getJSONArray("addList");
									if (addList != null) {
										for (int j = 0; j < addList.length(); j++) {
											JSONObject jo = addList.getJSONObject(j);
											Duration duration = jsonDurationObjToDuration(jo, "add");
											// As for Plan, a row from the server is stored as
											// already in sync.
											duration.setPreVersionNum(duration.getVersionNum());
											durationControl.addDurationToDb(duration);
										}
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
						if (tableName.equals("Achievement")) {
							if (jsonArray.getJSONObject(i).has("updateList")) {
								try {
									JSONArray updateList = jsonArray
											.getJSONObject(i).getJSONArray("updateList");
									if (updateList != null) {
										for (int j = 0; j < updateList.length(); j++) {
											JSONObject jo = updateList.getJSONObject(j);
											Achievement achievement = jsonAchievementObjToAchievement(jo, "update");
											achievementControl.updateAchievementToDb(achievement);
										}
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							if (jsonArray.getJSONObject(i).has("addList")) {
								try {
									JSONArray addList = jsonArray.getJSONObject(i)
											.getJSONArray("addList");
									if (addList != null) {
										for (int j = 0; j < addList.length(); j++) {
											JSONObject jo = addList.getJSONObject(j);
											Achievement achievement = jsonAchievementObjToAchievement(jo, "add");
											// As for Plan, a row from the server is stored as
											// already in sync.
											achievement.setPreVersionNum(achievement.getVersionNum());
											achievementControl.addAchievementToDb(achievement);
										}
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					}
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Called after all tables are processed, and also when the top-level JSON could not be
			// parsed.
			upToServerCallBack.finish();
		};
	};
	/**
	 * For "add" the local id is 0 and serverId is taken from the server's "id". Otherwise the row
	 * is matched by "localId". Every key read with a plain get is required: a missing one throws
	 * JSONException, and the caller's catch then skips the rest of that list.
	 */
	private Plan jsonPlanObjToPlan(JSONObject jo,String method) throws JSONException {
		Plan plan = new Plan();
		if (method.equals("add")) {
			plan.setId(0);
		} else {
			plan.setId(jo.getInt("localId"));
		}
		plan.setAddTime(jo.getString("addTime"));
		plan.setContent(jo.getString("content"));
		plan.setIsFinish(jo.getInt("isFinish"));
		plan.setIsRemark(jo.getInt("isRemark"));
		plan.setLevel(jo.getInt("level"));
		plan.setTitle(jo.getString("title"));
		plan.setToTime(jo.getInt("toTime"));
		plan.setVersionNum(jo.getInt("versionNum"));
		// preVersionNum is optional; when it is absent, the bean keeps its default value.
		if (jo.has("preVersionNum")) {
			plan.setPreVersionNum(jo.getInt("preVersionNum"));
		}
		plan.setIsDel(jo.getInt("isDel"));
		plan.setUid(jo.getInt("uid"));
		if (jo.has("serverId")) {
			plan.setServerId(jo.getInt("serverId"));
		}
		// For added rows the server's own "id" replaces any serverId read just above.
		if (method.equals("add")) {
			plan.setServerId(jo.getInt("id"));
		}
		plan.setRemarkType(jo.getInt("remarkType"));
		plan.setRemarkDateTime(jo.getInt("remarkDateTime"));
		return plan;
	}
	private Duration jsonDurationObjToDuration(JSONObject jo,String method) throws JSONException {
		Duration duration = new Duration();
		if (method.equals("add")) {
			duration.setId(0);
		} else {
			// Update entries must carry the localId of the row they replace.
			duration.setId(jo.getInt("localId"));
		}
		duration.setDatetime(jo.getString("datetime"));
		duration.setDuration(jo.getInt("duration"));
		// The percent value is read as a string and parsed. A non-numeric value throws
		// NumberFormatException, which the handler's generic catch absorbs.
		duration.setPercent(Float.parseFloat(jo.getString("percent")));
		duration.setPlan_id(jo.getInt("plan_id"));
		duration.setPlan_title(jo.getString("plan_title"));
		duration.setVersionNum(jo.getInt("versionNum"));
		if (jo.has("preVersionNum")) {
			duration.setPreVersionNum(jo.getInt("preVersionNum"));
		}
		duration.setUid(jo.getInt("uid"));
		if (jo.has("serverId")) {
			duration.setServerId(jo.getInt("serverId"));
		}
		if (method.equals("add")) {
			duration.setServerId(jo.getInt("id"));
		}
		return duration;
	}
	private Achievement jsonAchievementObjToAchievement(JSONObject jo,String method) throws JSONException {
		Achievement achievement = new Achievement();
		// The id and serverId rules are the same as for Plan and Duration.
		if (method.equals("add")) {
			achievement.setId(0);
		} else {
			achievement.setId(jo.getInt("localId"));
		}
		achievement.setPlan_id(jo.getInt("plan_id"));
		achievement.setPlan_title(jo.getString("plan_title"));
		achievement.setPlan_level(jo.getInt("plan_level"));
		achievement.setTakeTime(jo.getString("takeTime"));
		achievement.setVersionNum(jo.getInt("versionNum"));
		if (jo.has("preVersionNum")) {
			achievement.setPreVersionNum(jo.getInt("preVersionNum"));
		}
		achievement.setUid(jo.getInt("uid"));
		if (jo.has("serverId")) {
			achievement.setServerId(jo.getInt("serverId"));
		}
		if (method.equals("add")) {
			achievement.setServerId(jo.getInt("id"));
		}
		return achievement;
	}
	/**
	 * Reads the optional code and toast fields from the reply. A message that is not valid JSON
	 * leaves both fields with their previous values.
	 */
	private void baseDo(String msg) {
		try {
			JSONObject jsonObject = new JSONObject(msg);
			if (jsonObject.has("code")) {
				code = jsonObject.getString("code");
			}
			if (jsonObject.has("toast")) {
				toast = jsonObject.getString("toast");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
