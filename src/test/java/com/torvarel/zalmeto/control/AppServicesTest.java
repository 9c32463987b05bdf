/*
 * Exercises the app's services other than accounts: the server config read by ConfigModule,
 * AppManager's version check and download address, ArticleControl's list and leave-word calls, and
 * DbSyn's two-way sync. Each call answers through a callback, which the test stores in an atomic
 * holder and waits on with await or waitFor. The version test sets what the server offers through
 * AccountServer.setNewVersion before each check.
 */
package com.torvarel.zalmeto.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import accountserver.AccountServer;
import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;

import com.synobex.moudel_app_property.config.ConfigModule;
import com.synobex.moudel_app_property.config.interf.ResponseFromServer;
import com.torvarel.zalmeto.bean.Article;
import com.torvarel.zalmeto.bean.Plan;
import com.torvarel.zalmeto.db.DbService;
import com.torvarel.zalmeto.db.DbSyn;
import com.torvarel.zalmeto.tool.UploadApp;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Config, version check, articles, leave word and data sync against the stand-in. */
public class AppServicesTest extends ServerCalls {
	@Test
	public void configHasThePrivacyPageAndNoFreeUse() throws Exception {
		AtomicReference<JSONObject> config = new AtomicReference<>();
		// Only finish stores anything; the loading and failure hooks are left empty.
		new ConfigModule(context).getConfigInfoFromServer("GuideActivity", new ResponseFromServer() {
			public void loading() {
			}

			public void finish(JSONObject resJSON, String tag) {
				config.set(resJSON);
			}

			public void failer() {
			}

			public void loadingEnd() {
			}
		});
		JSONObject json = await(config);
		assertEquals(1, json.getInt("open"));
		assertEquals(0, json.getInt("alwaysCanUse"));
		assertTrue(json.getString("privacyInfo").contains(json.getString("clickableCon")));
		assertTrue(fetch(json.getString("privacyUrl")).contains("隐私政策"));
	}

	@Test
	public void versionCheckOffersAnUpdateOnlyForAHigherVersionCode() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The device reports a connected Wi-Fi network before any version call is made.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, State.CONNECTED));
		AtomicBoolean shown = new AtomicBoolean();
		UploadApp.InstallApkStatus status = new UploadApp.InstallApkStatus() {
			public void showDialog() {
				shown.set(true);
			}

			public void okClick() {
			}
		};
		AtomicReference<String> url = new AtomicReference<>();
		new AppManager(activity).getDonloadUrl(url::set);
		// Before any version is set on the server, the download address answers "400".
		assertEquals("400", await(url));

		// the server's version is the app's own: no offer
		String apk = "http://127.0.0.1:18080/commonFiles/appFiles/StudyPlan/apk/new.apk";
		int code = Integer.parseInt(BaseControl.versionCode);
		// With the server offering the app's own version code, the address is returned but no
		// dialog may show; settle lets pending callbacks run before the assertion.
		AccountServer.setNewVersion(code, apk, "新版本");
		new AppManager(activity).checkVersionUpdate(status);
		url.set(null);
		new AppManager(activity).getDonloadUrl(url::set);
		assertEquals(apk, await(url));
		settle();
		assertFalse(shown.get());

		// One code higher, the check calls showDialog.
		AccountServer.setNewVersion(code + 1, apk, "新版本");
		new AppManager(activity).checkVersionUpdate(status);
		waitFor(shown::get);
	}

	@Test
	public void articlesAndLeaveWord() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AtomicReference<List<Article>> articles = new AtomicReference<>();
		new ArticleControl(activity).getMoblieArticleList(articles::set);
		assertEquals(2, await(articles).size());
		// Article addresses come back as full URLs under BaseControl.baseWebUrl.
		assertTrue(articles.get().get(0).getGoUrl().startsWith(BaseControl.baseWebUrl));
		AtomicReference<Integer> left = new AtomicReference<>();
		new ArticleControl(activity).leaveWord("more plans, please", left::set);
		assertEquals(1, (int) await(left));
	}

	@Test
	public void dataSyncGivesLocalRowsServerIdsAndBringsBackTheOnesMissing() {
		// A plan added locally gets a server id other than "0" on sync, and its preVersionNum is
		// brought up to its versionNum.
		int uid = register("kim").getUid();
		Plan plan = new Plan();
		plan.setTitle("read");
		plan.setContent("50 pages");
		plan.setLevel(2);
		plan.setAddTime("2025-01-02 08:00:00");
		plan.setUid(uid);
		PlanControl planControl = new PlanControl(context);
		planControl.addPlanToDb(plan);
		sync();
		Map<String, String> synced = planControl.getPlanListToDb().get(0);
		assertNotEquals("0", synced.get("serverId"));
		assertEquals(synced.get("versionNum"), synced.get("preVersionNum"));

		// After the local table is emptied, sync brings the plan back with the same server id, and
		// a further sync adds no copy.
		new DbService(context).delete("plan", null, null);
		sync();
		List<Map<String, String>> back = planControl.getPlanListToDb();
		assertEquals(1, back.size());
		assertEquals("read", back.get(0).get("title"));
		assertEquals(synced.get("serverId"), back.get(0).get("serverId"));
		sync();
		assertEquals(1, planControl.getPlanListToDb().size());
	}

	/**
	 * Runs one sync and waits for finish; the add, update and delete reports are ignored, as the
	 * tests read the database afterwards.
	 */
	private void sync() {
		AtomicBoolean done = new AtomicBoolean();
		new DbSyn(context).dataSynToServer(new DbSyn.UpToServerCallBack() {
			public void addData(String className, List list) {
			}

			public void updateData(String className, List list) {
			}

			public void delData(String className, List<String> idList) {
			}

			public void finish() {
				done.set(true);
			}
		});
		waitFor(done::get);
	}
}
