package com.torvarel.zalmeto.StudyPlan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torvarel.zalmeto.control.CommonUserControler;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The steps the love, shop, resource and web tests share: an account made through the app's client
 * (CommonUserControler), gold from plan rewards, use time bought with it, and what a user does on a
 * screen (type, tap, scroll to the end of a list, answer a dialog).
 */
public abstract class UserSteps extends AppHost {

	/**
	 * A new client on the application context for every call.
	 */
	protected CommonUserControler client() {
		return new CommonUserControler(app);
	}

	/** {code, msg} of a client call */
	protected static Object[] answer(Consumer<CommonUserControler.StringDataCallBack> call) {
		// Blocks until the callback fires; the callback hands back its code and message as { code,
		// msg }.
		AtomicReference<Object[]> box = new AtomicReference<>();
		call.accept((code, msg) -> box.set(new Object[] { code, msg }));
		waitFor(() -> box.get() != null);
		return box.get();
	}

	/** Gold the way the app earns it: a finished plan's reward, 0.75 at most each time. */
	protected void earnGold(int rewards) {
		// Code 1 means the server accepted the reward. For example, two rewards add 1.50 gold.
		for (int i = 0; i < rewards; i++)
			assertEquals(1, answer(c -> client().addGold("0.75", c))[0]);
	}

	/** The main screen, started from the launcher and kept to leave and come back to. */
	protected ActivityController<MainActivity> launcher;

	/** The main screen of a user who has seen the guide, with the user refreshed and the server's config saved. */
	protected MainActivity openMain() throws Exception {
		prefs().edit().putBoolean("ifHaveGuide", true).commit();
		// Started with the launcher intent, as a tap on the home screen would.
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		launcher = Robolectric.buildActivity(MainActivity.class, intent).setup();
		settle();
		return launcher.get();
	}

	/** Another screen covers the main screen. */
	protected void leaveMain() {
		// Paused, then stopped, in the order Android uses when another screen covers this one.
		launcher.pause().stop();
	}

	/** Back on the main screen (onRestart, onResume: the user is refreshed again). */
	protected MainActivity backToMain() throws Exception {
		// Restarted, then resumed; settle() waits for the refresh this triggers.
		launcher.restart().resume();
		settle();
		return launcher.get();
	}

	/**
	 * The use time of a new account ends before its registration: the main screen shows the expiry
	 * dialog. The user closes it and buys a day with gold (plan rewards) on the user tab.
	 */
	protected MainActivity buyADay() throws Exception {
		// The gold is earned before the main screen opens, so the refreshed user already has it.
		earnGold(2);
		MainActivity screen = openMain();
		Dialog noTime = shownDialog();
		assertEquals("您的使用时间已到期", dialogText(noTime));
		// Closed with "no", because "yes" opens the recharge screen instead.
		noTime.findViewById(R.id.ok_cancel_no).performClick();
		tap(screen, R.id.lyUser);
		tap(screen, R.id.tvAddTime);
		AddTimeActivity addTime = follow(screen);
		// The main screen goes to the back here, so coming back to it refreshes the user with the
		// new time.
		leaveMain();
		tap(addTime, R.id.btnDayAdd);
		tap(addTime, R.id.btnCommit);
		waitForToast("恭喜，延期成功");
		addTime.finish();
		return backToMain();
	}

	/** The next screen of this app the screen started (permission requests skipped), or null. */
	protected static Intent started(Activity from) {
		// The empty loop body drops intents that have no component or whose class is not under
		// "com.". Returns null once the queue is empty.
		Intent intent;
		while ((intent = shadowOf(from).getNextStartedActivity()) != null
				&& (intent.getComponent() == null || !intent.getComponent().getClassName().startsWith("com.")))
			;
		return intent;
	}

	/** The next screen of this app the screen started, opened. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T follow(Activity from) throws Exception {
		Intent intent = started(from);
		assertNotNull(from.getClass().getSimpleName() + " started no screen", intent);
		return (T) open(intent);
	}

	protected static void type(View screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	protected static void tap(View screen, int id) {
		View view = screen.findViewById(id);
		assertNotNull("no view " + id, view);
		view.performClick();
		idle();
	}

	protected static void tap(Activity screen, int id) {
		tap(screen.getWindow().getDecorView(), id);
	}

	protected static Dialog shownDialog() {
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	protected static String dialogText(Dialog dialog) {
		return ((TextView) dialog.findViewById(R.id.ok_cancel_con)).getText().toString();
	}

	protected static void waitForToast(String text) {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** The rows of a list's data (without its footer). */
	protected static int items(ListView list) {
		// Works only while the list has a header or footer; otherwise the adapter is not a
		// HeaderViewListAdapter and the cast fails.
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
	}

	/** The row view of the list item at position, scrolled into view (a frame drawn), to be tapped. */
	protected static View row(ListView list, int position) {
		list.setSelection(position);
		// Gives the list 100 ms to lay out after setSelection, so the row has a child view.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// Child indexes count from the first visible row, not from the top of the data.
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		assertNotNull("row " + position + " not shown", row);
		return row;
	}

	/** Scrolls to the last row (its footer in view) and lets the list stop there, as a finger would. */
	protected static void scrollToEnd(ListView list) {
		// The last data row sits before the footers. For example, 10 rows plus one footer give a
		// count of 11, so row 9 is selected.
		row(list, list.getCount() - 1 - list.getFooterViewsCount());
		// The footer has to be the last visible position, or the idle call below is not a real
		// scroll to the end.
		assertEquals(list.getCount() - 1, list.getLastVisiblePosition());
		((AbsListView.OnScrollListener) list).onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		idle();
	}
}
