/*
 * Records and queries per-plan time entries in the local "duration" table, one row per plan per
 * day, keyed by yyyy-MM-dd date text. Every query is limited to the inherited uid and skips rows
 * with isDel=1. Rows with duration 0 and percent 1 are counted as completed tasks, and rows with
 * duration 0 or -1 feed the task listings. Some methods go through DbService; others open the
 * shared database field from helper and close it before returning. Deletion is soft: rows are
 * marked isDel=1 rather than removed.
 */
package com.torvarel.zalmeto.control;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.torvarel.zalmeto.bean.Duration;
import com.torvarel.zalmeto.bean.Plan;
import com.torvarel.zalmeto.db.DbService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class DurationControl extends BaseControl {

	/**
	 * This field holds the Context passed in and is used to build each DbService.
	 */
	private Context activity;

	public DurationControl(Context activity) {
		super(activity);
		this.activity = activity;
	}

	/**
	 * Inserts one row with bound parameters. A null or empty datetime is replaced by today's date.
	 * Any exception is printed and turned into false, and the database is closed in finally on
	 * both paths.
	 */
	public Boolean addDurationToDb(Duration duration) {
		Boolean success = false;

		try {
			database = helper.getWritableDatabase();
			database.execSQL("INSERT INTO `duration` (`plan_id`, `plan_title`, `duration`, `percent`, `datetime`,`versionNum`,`preVersionNum`,`serverId`,`uid`,`isDel`) VALUES (?,?,?,?,?,?,?,?,?,?)",
					new Object[] { duration.getPlan_id(),
							duration.getPlan_title(), duration.getDuration(),
							duration.getPercent(),
							duration.getDatetime() == null ||  duration.getDatetime().equals("") ? (new SimpleDateFormat(
									"yyyy-MM-dd")).format(new Date()) : duration.getDatetime(),
							duration.getVersionNum(),
							duration.getPreVersionNum(), duration.getServerId(),
							duration.getUid(), duration.getIsDel() });
			success = true;
		} catch (Exception e) {
			e.printStackTrace();
			success = false;
		} finally {
			database.close();
		}
		return success;
	}

	/**
	 * Updates by row id. plan_id and datetime are not written, so a row cannot move to another
	 * plan or day through this method.
	 */
	public void updateDurationToDb(Duration duration) {
		DbService dbService = new DbService(activity);
		ContentValues cv = new ContentValues();
		cv.put("plan_title", duration.getPlan_title());
		cv.put("duration", duration.getDuration());
		cv.put("percent", duration.getPercent());
		cv.put("preVersionNum", duration.getPreVersionNum());
		cv.put("versionNum", duration.getVersionNum());
		cv.put("uid", duration.getUid());
		cv.put("serverId", duration.getServerId());
		cv.put("isDel", duration.getIsDel());
		dbService.update("duration", cv, "id=?",
				new String[] { String.valueOf(duration.getId()) });
	}

	/**
	 * Copies the plan's current title into all of its rows. This keeps the methods that group or
	 * filter by plan_title matching after a rename.
	 */
	public void updateDurationPlanToDb(Plan plan) {
		DbService dbService = new DbService(activity);
		ContentValues cv = new ContentValues();
		cv.put("plan_title", plan.getTitle());

		dbService.update("duration", cv, "plan_id=?",
				new String[] { String.valueOf(plan.getId()) });
	}

	public int getDuration(String plan_id, String datetime) {

		int duration = 0;
		// An empty datetime means today. A null one would fail at equals.
		if (datetime.equals("")) {
			datetime = (new SimpleDateFormat("yyyy-MM-dd")).format(new Date());
		}
		DbService dbService = new DbService(activity);
		Map<String, String> res = dbService.viewInfo(false, "duration",
				"plan_id='" + plan_id + "' and datetime='" + datetime
						+ "' and isDel!=1" + " and uid=" + uid + "", null,
				null, null, null, null);
		// An empty map means no row matched, and the method returns 0. Otherwise the stored
		// duration text of the returned row is parsed as an int.
		if (res.size() > 0) {
			duration = Integer.parseInt(res.get("duration"));
		}
		return duration;
	}

	public Map<String, String> getDurationById(int id) {
		DbService dbService = new DbService(activity);
		return dbService.viewInfo(false, "duration", "id=" + id, null, null,
				null, null, null);
	}

	/**
	 * Like getDuration but across all dates: the total of the plan's rows.
	 */
	public double getAllDuration(String plan_id) {

		double duration = 0;
		database = helper.getWritableDatabase();
		// Both values are bound here, unlike most queries in this class. The long sum is widened
		// to double on return.
		SQLiteStatement statement = database.compileStatement("select sum(duration) from duration where plan_id=? and isDel!=1 and uid=?");
		statement.bindString(1, plan_id);
		statement.bindLong(2, uid);
		duration = statement.simpleQueryForLong();
		statement.close();
		database.close();
		return duration;
	}

	/** 获取当前计划一共完成的任务数 */
	public int getAllTaskNumById(String plan_id) {
		int taskNum = 0;

		// plan_id is placed into the SQL unquoted, so it must be numeric text.
		String sql = "select count(id) from duration where duration=0 and percent=1"
				+ " and plan_id="
				+ plan_id
				+ " and isDel!=1 "
				+ " and uid="
				+ uid + " ";
		database = helper.getWritableDatabase();
		Cursor cursor = database.rawQuery(sql, null);
		if (cursor.moveToNext()) {
			taskNum = cursor.getInt(0);
		}
		cursor.close();
		database.close();
		return taskNum;
	}

	// 判断当天是否已有该计划的数据
	public int ifHaveTodayData(String plan_id) {

		// Returns today's row id for the plan, or 0 when there is none. Callers can use this to
		// decide between updating and inserting.
		int if_id = 0;
		String datetime = (new SimpleDateFormat("yyyy-MM-dd"))
				.format(new Date());
		DbService dbService = new DbService(activity);
		Map<String, String> res = dbService.viewInfo(false, "duration",
				"plan_id='" + plan_id + "' and datetime='" + datetime + "'"
						+ " and isDel!=1 and uid=" + uid + "", null, null,
				null, null, null);
		if (res.size() > 0) {
			if_id = Integer.parseInt(res.get("id"));
		}
		return if_id;
	}

	// 判断指定日期（默认当天）是否已有该计划的数据
	public int ifHaveDateData(String plan_id, String datetime) {

		int if_id = 0;
		// An empty datetime defaults to today, as in getDuration.
		if (datetime.equals("")) {
			datetime = (new SimpleDateFormat("yyyy-MM-dd"))
					.format(new Date());
		}
		DbService dbService = new DbService(activity);
		Map<String, String> res = dbService.viewInfo(false, "duration", "plan_id='"
				+ plan_id + "' and datetime='" + datetime + "'"
				+ " and isDel!=1 and uid=" + uid + "", null, null,
				null, null, null);
		if (res.size() > 0) {
			if_id = Integer.parseInt(res.get("id"));
		}
		return if_id;
	}

	public List<String> getPlanTitleGroup(String yearAndmonth) {
		List<String> planTitle = new ArrayList<String>();
		// The LIKE '%...%' test matches any datetime that contains the given text, so a year-month
		// string selects that whole month. GROUP BY makes each title appear once.
		String sql = "select plan_title from duration where datetime like '%"
				+ yearAndmonth + "%'" + " and isDel!=1 and uid=" + uid
				+ " group by plan_title";
		database = helper.getWritableDatabase();
		Cursor cursor = database.rawQuery(sql, null);
		while (cursor.moveToNext()) {
			String plan_title = cursor.getString(cursor
					.getColumnIndex("plan_title"));
			planTitle.add(plan_title);

		}
		cursor.close();
		database.close();
		return planTitle;

	}

	public List<Duration> getTaskDurationDataByYearAndMonth(String yearAndmonth) {
		List<Duration> tList = new ArrayList<Duration>();
		// Selects only task rows (duration 0 or -1). The Duration objects carry title, percent,
		// datetime and duration, but not id or plan_id.
		String sql = "select * from duration where datetime like '%"
				+ yearAndmonth + "%' and " + "(duration=0 or  duration=-1)" + " "
				+ " and isDel!=1 "
				+ " and uid=" + uid+ " ";
		database = helper.getWritableDatabase();
		Cursor cursor = database.rawQuery(sql, null);
		while (cursor.moveToNext()) {
			Duration duration = new Duration();
			String plan_title = cursor.getString(cursor
					.getColumnIndex("plan_title"));
			duration.setPlan_title(plan_title);

			float percent = cursor.getFloat(cursor.getColumnIndex("percent"));
			duration.setPercent(percent);

			String datetime = cursor.getString(cursor
					.getColumnIndex("datetime"));
			duration.setDatetime(datetime);

			int task_duration = cursor.getInt(cursor
					.getColumnIndex("duration"));
			duration.setDuration(task_duration);

			tList.add(duration);
		}
		cursor.close();
		database.close();
		return tList;
	}

	public long getFirstDateTime(String planTitle) {
		long date = 0;
		// Takes the row with the lowest id among the title's task rows, that is, the first one
		// inserted rather than the earliest date. The date is parsed with the default time zone.
		// The method returns 0 when no row exists or the text does not parse.
		String sql = "select datetime from duration where  (duration=0 or duration=-1) and plan_title=? and isDel!=1 and uid="
				+ uid + " order by id asc limit 1";
		database = helper.getWritableDatabase();
		Cursor cursor = database.rawQuery(sql, new String[] { planTitle });
		if (cursor.moveToNext()) {
			String first = cursor.getString(cursor.getColumnIndex("datetime"));
			try {
				date =  new SimpleDateFormat("yyyy-MM-dd")
				.parse(first).getTime();
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		cursor.close();
		database.close();
		return date;
	}

	public List<Duration> getDurationDataByYearAndMonth(String yearAndmonth) {
		List<Duration> tList = new ArrayList<Duration>();
		// Excludes duration -1 rows but includes all others. Unlike the task version above, the
		// duration value is not copied into the objects.
		String sql = "select * from duration where datetime like '%"
				+ yearAndmonth + "%' and duration!=-1"
				+ " and isDel!=1 and uid=" + uid + " ";
		database = helper.getWritableDatabase();
		Cursor cursor = database.rawQuery(sql, null);
		while (cursor.moveToNext()) {
			Duration duration = new Duration();
			String plan_title = cursor.getString(cursor
					.getColumnIndex("plan_title"));
			duration.setPlan_title(plan_title);

			float percent = cursor.getFloat(cursor.getColumnIndex("percent"));
			duration.setPercent(percent);

			String datetime = cursor.getString(cursor
					.getColumnIndex("datetime"));
			duration.setDatetime(datetime);
			tList.add(duration);

		}
		cursor.close();
		database.close();
		return tList;
	}

	public long getDurationTimeByYearAndMonth(String yearAndmonth,
			String planTitle) {
		long time = 0;
		// Sums durations for the month. An empty planTitle leaves the filter off, giving the total
		// across all plans; otherwise the title is added as a bound argument.
		String sql = "select sum(duration) as dtime from duration where datetime like '%"
				+ yearAndmonth + "%'" + " and isDel!=1  and uid=" + uid + " ";
		String[] args = null;
		if (!planTitle.equals("")) {
			sql += " and plan_title = ?";
			args = new String[] { planTitle };
		}
		database = helper.getWritableDatabase();
		Cursor cursor = database.rawQuery(sql, args);
		if (cursor.moveToNext()) {
			time = cursor.getLong(0);
		}

		cursor.close();
		database.close();
		return time;

	}

	public int getDurationTaskNumByYearAndMonth(String yearAndmonth,
			String planTitle) {
		int taskNum = 0;
		// Counts completed tasks (duration 0, percent 1) in the month. Rows with plan_id 0 are
		// excluded, which getAllTaskNumById does not do.
		String sql = "select count(id) from duration where datetime like '%"
				+ yearAndmonth
				+ "%' and duration=0"
				+ " and percent=1"
				+ " and plan_id!=0"
				+ " and isDel!=1 "
				+ " and uid="
				+ uid + " ";
		String[] args = null;
		if (!planTitle.equals("")) {
			sql += " and plan_title = ?";
			args = new String[] { planTitle };
		}
		database = helper.getWritableDatabase();
		Cursor cursor = database.rawQuery(sql, args);
		if (cursor.moveToNext()) {
			taskNum = cursor.getInt(0);
		}
		cursor.close();
		database.close();
		return taskNum;
	}

	/** 查看所有时间 */
	public long getAllYear(String planTitle) {
		long allTime = 0;
		String sql = "";
		String[] args = null;
		// Same as the month total but over all dates. The two SQL strings differ only by the
		// optional title filter.
		if (!planTitle.equals("")) {
			sql = "select sum(duration) as dtime from duration  where plan_title = ?"
					+ " and isDel!=1 and uid=" + uid + " ";
			args = new String[] { planTitle };
		} else {
			sql = "select sum(duration) as dtime from duration  where isDel!=1 and uid="
					+ uid + " ";
		}
		database = helper.getWritableDatabase();
		Cursor cursor = database.rawQuery(sql, args);
		if (cursor.moveToNext()) {
			allTime = cursor.getLong(0);
		}
		cursor.close();
		database.close();
		return allTime;
	}

	/** 查看所有完成的任务数 */
	public int getTaskNumAllYear(String planTitle) {
		int taskNum = 0;
		// Counts all completed tasks with the same conditions as the monthly count, but without a
		// date filter.
		String sql = "select count(id) from duration where duration=0 "
				+ "and percent=1 and plan_id!=0"
				+ " and isDel!=1 and uid=" + uid + " ";
		String[] args = null;
		if (!planTitle.equals("")) {
			sql += " and plan_title = ?";
			args = new String[] { planTitle };
		}
		database = helper.getWritableDatabase();
		Cursor cursor = database.rawQuery(sql, args);
		if (cursor.moveToNext()) {
			taskNum = cursor.getInt(0);
		}
		cursor.close();
		database.close();
		return taskNum;
	}

	/**
	 * Soft-deletes every row whose plan_id or plan_title matches, so rows carrying an older copy
	 * of the same title are also marked. versionNum gets a random value from 0 to 665 rather than
	 * an increment. The method always returns true.
	 */
	public boolean delDuritionByPlanId(int plan_id, String title) {
		DbService dbService = new DbService(activity);
		ContentValues cv = new ContentValues();
		cv.put("isDel", 1);
		Random rand = new Random();
		int ran = rand.nextInt(666);
		cv.put("versionNum", ran);
		dbService.update("duration", cv,
				"plan_id=? or plan_title=?", new String[] {
						String.valueOf(plan_id), title });
		return true;
	}
}
