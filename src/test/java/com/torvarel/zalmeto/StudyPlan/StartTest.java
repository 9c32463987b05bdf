/*
 * Tests the first start and the main screen. The guide with its privacy dialog leads to the main
 * screen, and preferences stored before launch set the tab rules, the login and expiry dialogs,
 * the back-to-exit rule and the update offer. Each test writes the preferences it needs, then
 * launches and follows the started activities. The update test stores an apk on the server, offers
 * it through setNewVersion, and resets the version in a finally block so later tests see no
 * update.
 */
package com.torvarel.zalmeto.StudyPlan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import accountserver.AccountServer;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.torvarel.zalmeto.control.BaseControl;
import com.torvarel.zalmeto.control.CommonUserControler;
import com.torvarel.zalmeto.fragment.LoveFragment;
import com.torvarel.zalmeto.fragment.PlanFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The first run through the guide, and the main screen's tab rules. */
public class StartTest extends AppHost {

	/** Where the server serves a file, as the app builds the address */
	private static String fileUrl(String dir, String name) {
		// The address is the web base, then the app's folder, then dir and name. Both the privacy
		// link and the update apk use it.
		return BaseControl.baseWebUrl + "/commonFiles/appFiles/" + BaseControl.appName + "/" + dir + "/" + name;
	}

	private static Dialog shownDialog() {
		// Only a dialog that is showing counts, so one already dismissed is not returned.
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	private static String dialogText(Dialog dialog) {
		return ((TextView) dialog.findViewById(R.id.ok_cancel_con)).getText().toString();
	}

	@Test
	public void firstRunGoesThroughTheGuideAndItsPrivacyDialogToTheMainScreen() throws Exception {
		Activity launched = launch();
		// Without the guide flag, the launch screen finishes and starts the guide.
		assertTrue(launched.isFinishing());
		GuideActivity guide = next(launched);

		Dialog privacy = shownDialog();
		assertTrue(dialogText(privacy).contains("《隐私政策》"));
		// privacyUrl is saved from the server's config before the dialog shows.
		assertEquals(fileUrl("page", "privacy.html"), prefs().getString("privacyUrl", ""));
		TextView content = privacy.findViewById(R.id.ok_cancel_con);
		Spanned text = (Spanned) content.getText();
		// The first clickable span in the dialog text opens WebActivity with the privacy address
		// as goUrl.
		text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(content);
		Intent web = shadowOf(guide).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
		assertEquals(fileUrl("page", "privacy.html"), web.getStringExtra("goUrl"));
		privacy.findViewById(R.id.ok_cancel_yes).performClick();
		assertFalse(privacy.isShowing());

		guide.findViewById(R.id.imgBtnGo).performClick();
		// Pressing go sets ifHaveGuide, so the next start skips the guide.
		assertTrue(prefs().getBoolean("ifHaveGuide", false));
		MainActivity main = next(guide);
		assertFalse(main.isFinishing());
		assertTrue(main.getFragmentManager().findFragmentById(R.id.contain) instanceof PlanFragment);
		// With no config flags stored, all five tabs show.
		for (int tab : new int[] { R.id.lyPlanP, R.id.lyLoveP, R.id.lyEnergyP, R.id.lyAchievementP, R.id.lyUserP })
			assertEquals(View.VISIBLE, main.findViewById(tab).getVisibility());
	}

	@Test
	public void refusingThePrivacyDialogLeavesTheGuideForTheNextStart() throws Exception {
		GuideActivity guide = next(launch());
		shownDialog().findViewById(R.id.ok_cancel_no).performClick();
		// Declining the privacy dialog closes the guide without setting ifHaveGuide, so the guide
		// runs again next start.
		assertTrue(guide.isFinishing());
		assertFalse(prefs().getBoolean("ifHaveGuide", false));
	}

	@Test
	public void aGuideLeftBeforeTheServersConfigCameSavesItAndShowsNoDialog() throws Exception {
		// The guide is only created and is left at once, before the server's config has arrived.
		GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).create().get();
		guide.findViewById(R.id.imgBtnGo).performClick();
		assertTrue(guide.isFinishing());
		// The config is still saved after the guide finishes, and no privacy dialog opens on the
		// closed screen.
		waitFor(() -> !prefs().getString("privacyUrl", "").isEmpty());
		assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void guestsGetTheLoginPromptAndConfigFlagsHideTabs() throws Exception {
		// twoShow 0 hides the energy tab, and threeShow 0 hides the resource tab.
		prefs().edit().putBoolean("ifHaveGuide", true).putInt("twoShow", 0).putInt("threeShow", 0).commit();
		MainActivity main = (MainActivity) launch();
		assertEquals(View.GONE, main.findViewById(R.id.lyEnergyP).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.lyResourceP).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.lyUserP).getVisibility());

		main.findViewById(R.id.lyUser).performClick();
		Dialog login = shownDialog();
		assertEquals("注册登陆之后，使用更多功能~", dialogText(login));
		login.findViewById(R.id.ok_cancel_yes).performClick();
		// Agreeing to the login prompt starts registration and finishes the main screen.
		assertTrue(next(main) instanceof RegisterActivity);
		assertTrue(main.isFinishing());
	}

	@Test
	public void anExpiredUseTimeBlocksTheLoveTabAndOffersRecharge() throws Exception {
		register("expired");
		// toTime is in seconds, here an hour in the past.
		prefs().edit().putBoolean("ifHaveGuide", true).putLong("toTime", System.currentTimeMillis() / 1000 - 3600)
				.putInt("ifFirstPay", 1).commit();
		MainActivity main = (MainActivity) launch();
		Dialog noTime = shownDialog();
		assertEquals("您的使用时间已到期", dialogText(noTime));
		noTime.dismiss();

		main.findViewById(R.id.lyLove).performClick();
		// Tapping the love tab shows the expiry dialog again instead of switching fragments.
		assertTrue(noTime.isShowing());
		assertFalse(main.getFragmentManager().findFragmentById(R.id.contain) instanceof LoveFragment);
		noTime.findViewById(R.id.ok_cancel_yes).performClick();
		assertTrue(next(main) instanceof RechargeActivity);
	}

	@Test
	public void aLoggedInUserWithTimeLeftOpensTheLoveTab() throws Exception {
		register("paidup");
		// 10 * 86400 seconds puts the end of use time ten days ahead.
		prefs().edit().putBoolean("ifHaveGuide", true).putLong("toTime", System.currentTimeMillis() / 1000 + 10 * 86400)
				.commit();
		MainActivity main = (MainActivity) launch();
		settle();
		main.findViewById(R.id.lyLove).performClick();
		idle();
		assertTrue(main.getFragmentManager().findFragmentById(R.id.contain) instanceof LoveFragment);
	}

	@Test
	public void backTwiceWithinASecondExits() throws Exception {
		prefs().edit().putBoolean("ifHaveGuide", true).commit();
		MainActivity main = (MainActivity) launch();
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The first back press only shows the toast and leaves the screen open.
		assertEquals("再按一次退出~", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		// other keys go on to the system
		assertFalse(main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// A second back within the second finishes the screen.
		assertTrue(main.isFinishing());
	}

	@Test
	public void aNewerApkOnTheServerIsOfferedDownloadedAndInstalled() throws Exception {
		register("updater");
		File apk = new File(app.getCacheDir(), "StudyPlan.apk");
		// A small file stands in for the package body; only its upload and download are checked.
		try (FileOutputStream out = new FileOutputStream(apk)) {
			out.write(new byte[] { 'P', 'K', 3, 4 });
		}
		AtomicReference<String> name = new AtomicReference<>();
		// The file is uploaded to the image folder, and the callback gives the name the server
		// stored it under.
		new CommonUserControler(app).upFiles(Collections.singletonList(apk.getPath()), "image", (code, names) -> name.set(names));
		waitFor(() -> name.get() != null);
		// One version code above the app's own, with the uploaded file's address, makes the server
		// offer an update with this message.
		AccountServer.setNewVersion(Integer.parseInt(BaseControl.versionCode) + 1, fileUrl("image", name.get()), "新版本");
		prefs().edit().putBoolean("ifHaveGuide", true).commit();

		try {
			installUpdate();
		} finally {
			AccountServer.setNewVersion(0, null, null);
		}
	}

	private void installUpdate() throws Exception {
		MainActivity main = (MainActivity) launch();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("新版本", shadowOf(offer).getMessage().toString());
		// without the install permission the app asks for it first
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Dialog permission = null;
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog.isShowing() && dialog.findViewById(R.id.ok_cancel_con) != null && dialogText(dialog).contains("安装"))
				permission = dialog;
		permission.findViewById(R.id.ok_cancel_yes).performClick();
		// startedAction leaves the matching intent in place, so the next line takes that same
		// settings intent.
		assertTrue(startedAction(main, Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES));
		Intent settings = shadowOf(main).getNextStartedActivity();

		shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
		// Granting the permission and returning from settings resumes the update, which ends by
		// viewing the apk with the package-archive type.
		shadowOf(main).receiveResult(settings, Activity.RESULT_OK, null);
		waitFor(() -> startedAction(main, Intent.ACTION_VIEW));
		assertEquals("application/vnd.android.package-archive", shadowOf(main).getNextStartedActivity().getType());
		// the package handed to the installer lies in the app's own storage, where no other app writes
		assertTrue(new File(app.getCacheDir(), "image/HxjbApp.apk").exists());
	}

	/** Whether the screen started an intent of this action (the storage permission requests are skipped). */
	private static boolean startedAction(Activity activity, String action) {
		Intent started;
		// Intents before the match are removed, which drops the storage permission requests. The
		// match itself is only peeked, so it stays for the caller.
		while ((started = shadowOf(activity).peekNextStartedActivity()) != null && !action.equals(started.getAction()))
			shadowOf(activity).getNextStartedActivity();
		return started != null;
	}
}
