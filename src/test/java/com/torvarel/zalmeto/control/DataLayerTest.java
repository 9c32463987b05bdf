package com.torvarel.zalmeto.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;
import com.torvarel.zalmeto.bean.Achievement;
import com.torvarel.zalmeto.bean.Duration;
import com.torvarel.zalmeto.bean.Plan;
import com.torvarel.zalmeto.db.DbSyn;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The plan data layer on Robolectric's SQLite, through the program's own controls. */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {
	private Context context;
	/**
	 * Host-clock date as yyyy-MM-dd. Plans get it plus " 08:00:00" as add time and achievements
	 * use it as take time, so the "today" lookups below find these rows.
	 */
	private final String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

	@Before
	public void logIn() {
		context = RuntimeEnvironment.getApplication();
		// commit() writes at once, so controls built later in the test already read uid 7.
		context.getSharedPreferences("userInfo", Context.MODE_PRIVATE).edit().putInt("uid", 7).commit();
	}

	/**
	 * No id is set, so addPlanToDb inserts a new row. The edit below shows that a set id makes it
	 * update that row instead.
	 */
	private Plan plan(String title, int level, int uid) {
		Plan plan = new Plan();
		plan.setTitle(title);
		plan.setContent("c");
		plan.setLevel(level);
		plan.setAddTime(today + " 08:00:00");
		plan.setUid(uid);
		return plan;
	}

	/**
	 * The first duration test passes an empty day and then expects that row to count as today's
	 * data for plan 1.
	 */
	private Duration duration(int planId, String title, int seconds, float percent, String day) {
		Duration duration = new Duration();
		duration.setPlan_id(planId);
		duration.setPlan_title(title);
		duration.setDuration(seconds);
		duration.setPercent(percent);
		duration.setDatetime(day);
		duration.setUid(7);
		return duration;
	}

	@Test
	public void planIsAddedListedEditedFinishedAndSoftDeleted() {
		PlanControl planControl = new PlanControl(context);
		assertTrue(planControl.addPlanToDb(plan("read", 2, 7)));
		// This plan belongs to uid 8, so the listing below returns one row, not two.
		planControl.addPlanToDb(plan("other user", 1, 8));
		List<Map<String, String>> list = planControl.getPlanListToDb();
		assertEquals(1, list.size());
		assertEquals("read", list.get(0).get("title"));
		int id = Integer.parseInt(list.get(0).get("id"));

		Plan edited = plan("read more", 3, 7);
		edited.setId(id);
		// The stored version is copied into the edit. After the edit the stored version is "1" and
		// after the soft delete it is "2", one step per change.
		edited.setVersionNum(Integer.parseInt(planControl.getPlanById(id).get("versionNum")));
		planControl.addPlanToDb(edited);
		Map<String, String> stored = planControl.getPlanById(id);
		assertEquals("read more", stored.get("title"));
		assertEquals("1", stored.get("versionNum"));

		edited.setIsFinish(1);
		planControl.updateFinishPlanToDb(edited);
		// A finished plan leaves the open list and shows up in the achievement control's finished
		// list.
		assertEquals(0, planControl.getPlanListToDb().size());
		assertEquals(1, new AchievementControl(context).getFinishPlanToDb().size());

		planControl.delPlanById(id);
		// Deleting keeps the row: isDel becomes "1". The assertion after that shows a deleted plan
		// also leaves the finished list.
		assertEquals("1", planControl.getPlanById(id).get("isDel"));
		assertEquals("2", planControl.getPlanById(id).get("versionNum"));
		assertEquals(0, new AchievementControl(context).getFinishPlanToDb().size());
	}

	@Test
	public void planIsFoundByItsServerId() {
		PlanControl planControl = new PlanControl(context);
		Plan first = plan("first", 1, 7);
		first.setServerId(5);
		Plan second = plan("second", 1, 7);
		second.setServerId(9);
		planControl.addPlanToDb(first);
		planControl.addPlanToDb(second);
		// Only the plan with server id 9 matches; server id 5 is left out.
		List<Map<String, String>> found = planControl.getPlanByServerId(9);
		assertEquals(1, found.size());
		assertEquals("second", found.get(0).get("title"));
	}

	@Test
	public void durationsAreStoredAndSummedPerMonthAndAllTime() {
		DurationControl control = new DurationControl(context);
		// Plan 1 "read" has 600 s on the empty (today) day and 300 s on 2025-01-03. Plan 2 "run"
		// has two 0 s rows in January and a -1 s row in February. By the assertions, January sums
		// to 300 and "read" over all time sums to 600 + 300 = 900. The two 0 s rows count as
		// tasks, the -1 row does not, yet it still appears in February's data list.
		control.addDurationToDb(duration(1, "read", 600, 0.5f, ""));
		control.addDurationToDb(duration(1, "read", 300, 0.2f, "2025-01-03"));
		control.addDurationToDb(duration(2, "run", 0, 1, "2025-01-04"));
		control.addDurationToDb(duration(2, "run", 0, 1, "2025-01-05"));
		control.addDurationToDb(duration(2, "run", -1, 1, "2025-02-06"));

		assertEquals(600, control.getDuration("1", ""));
		assertTrue(control.ifHaveTodayData("1") > 0);
		// Plan 1 has no row on 2025-01-04; that day's row belongs to plan 2.
		assertEquals(0, control.ifHaveDateData("1", "2025-01-04"));
		assertEquals(300, control.getDurationTimeByYearAndMonth("2025-01", ""));
		assertEquals(300, control.getDurationTimeByYearAndMonth("2025-01", "read"));
		assertEquals(2, control.getDurationTaskNumByYearAndMonth("2025-01", "run"));
		assertEquals(900, control.getAllYear("read"));
		assertEquals(2, control.getTaskNumAllYear(""));
		assertEquals(2, control.getAllTaskNumById("2"));
		assertEquals(2, control.getTaskDurationDataByYearAndMonth("2025-01").size());
		assertEquals(1, control.getTaskDurationDataByYearAndMonth("2025-02").size());
		// January holds two titles, "read" and "run".
		assertEquals(2, control.getPlanTitleGroup("2025-01").size());

		// Removing plan 2's rows drops the all-time task count from 2 to 0.
		control.delDuritionByPlanId(2, "run");
		assertEquals(0, control.getTaskNumAllYear(""));
	}

	@Test
	public void achievementIsRecordedOnceADay() {
		AchievementControl control = new AchievementControl(context);
		// 0 means no row for plan 5 today; once a row exists, the call returns its id.
		assertEquals(0, control.ifHaveTodayData("5"));
		Achievement achievement = new Achievement();
		achievement.setPlan_id(5);
		achievement.setPlan_title("read");
		achievement.setPlan_level(2);
		achievement.setTakeTime(today);
		achievement.setUid(7);
		control.addAchievementToDb(achievement);
		int id = control.ifHaveTodayData("5");
		assertTrue(id > 0);
		achievement.setTakeTime("2025-01-01");
		// A second achievement with an earlier date is stored as its own row. Today's id stays the
		// same and the list grows to 2.
		control.addAchievementToDb(achievement);
		assertEquals(id, control.ifHaveTodayData("5"));
		assertEquals(2, control.getAchievementListToDb().size());
	}

	@Test
	public void dbSynSendsTheRightRowsInEachList() throws Exception {
		PlanControl planControl = new PlanControl(context);
		// Four plans: no server id goes to addList; server id 11 with version 2 ahead of
		// pre-version 1 goes to updateList; server id 12 with equal versions needs no sync; server
		// id 13, deleted with equal versions, goes to delServeIdList and also to the no-sync list.
		planControl.addPlanToDb(plan("new", 1, 7));
		Plan changed = plan("changed", 1, 7);
		changed.setServerId(11);
		changed.setVersionNum(2);
		changed.setPreVersionNum(1);
		planControl.addPlanToDb(changed);
		Plan same = plan("same", 1, 7);
		same.setServerId(12);
		planControl.addPlanToDb(same);
		Plan deleted = plan("deleted", 1, 7);
		deleted.setServerId(13);
		deleted.setIsDel(1);
		deleted.setVersionNum(4);
		deleted.setPreVersionNum(4);
		planControl.addPlanToDb(deleted);

		// Holds the first request line; poll below waits on it.
		BlockingQueue<String> bodies = new ArrayBlockingQueue<>(1);
		HttpServer server = null;
		// Retries the bind once a second. When the 61st try (i == 60) still fails, the
		// BindException is rethrown.
		for (int i = 0; server == null; i++) {
			try {
				server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18080), 0);
			} catch (BindException e) {
				// another run on this machine holds the port: wait for it (a minute at most)
				if (i == 60)
					throw e;
				Thread.sleep(1000);
			}
		}
		server.createContext("/", exchange -> {
			InputStream in = exchange.getRequestBody();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			// Records path, "?" and the form body, so the assertions can check both the action and
			// the fields.
			bodies.add(exchange.getRequestURI().getPath() + "?" + out.toString("UTF-8"));
			byte[] answer = "{\"code\":\"1\"}".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
		try {
			new DbSyn(context).dataSynToServer(null);
			// A timeout gives null, and the next line then fails the test.
			String request = bodies.poll(10, TimeUnit.SECONDS);
			assertTrue(request.startsWith("/index.php/AndroidStudyPlan/dataSynToServer?"));
			String synDatas = null;
			for (String pair : request.substring(request.indexOf('?') + 1).split("&")) {
				if (pair.startsWith("synDatas="))
					synDatas = URLDecoder.decode(pair.substring(9), "UTF-8");
			}
			// Entry 0 of the synced array is the Plan table.
			JSONObject plans = new JSONArray(synDatas).getJSONObject(0);
			assertEquals("Plan", plans.getString("tableName"));
			assertEquals(1, plans.getJSONArray("addList").length());
			assertEquals("new", plans.getJSONArray("addList").getJSONObject(0).getString("title"));
			assertEquals(1, plans.getJSONArray("updateList").length());
			assertEquals("changed", plans.getJSONArray("updateList").getJSONObject(0).getString("title"));
			// Id lists are strings of comma-terminated ids, not JSON arrays.
			assertEquals("13,", plans.getString("delServeIdList"));
			assertEquals("12,13,", plans.getString("dontNeedSynServeIdList"));
		} finally {
			// stop(0) frees port 18080 at once for the next run waiting in the bind loop.
			server.stop(0);
		}
	}
}
