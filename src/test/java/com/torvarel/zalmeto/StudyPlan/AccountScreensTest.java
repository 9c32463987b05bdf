/*
 * Drives the account screens end to end under Robolectric against the AccountServer that AppHost
 * starts for the class, by typing into fields, clicking views and following the intents each
 * screen starts. The helpers fall into two groups: UI steps (type, click, submit, tapInDialog,
 * camera, scrollToEnd) and account setup through CommonUserControler (signUp, logIn, profile,
 * planReward, refresh). The setup calls answer through callbacks on the main looper, so each one
 * waits with waitFor until its AtomicReference is filled. The app and the tests share state
 * through the "userInfo" SharedPreferences, which the app writes and the assertions read back.
 * Registering or logging in makes that account the one later calls and screens act for, so a test
 * calls logIn before acting as an earlier user.
 */
package com.torvarel.zalmeto.StudyPlan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.torvarel.zalmeto.bean.AppComment;
import com.torvarel.zalmeto.bean.LoveMsg;
import com.torvarel.zalmeto.bean.User;
import com.torvarel.zalmeto.bean.UserShare;
import com.torvarel.zalmeto.common.AutoListView;
import com.torvarel.zalmeto.common.MyConfig;
import com.torvarel.zalmeto.control.BaseControl;
import com.torvarel.zalmeto.control.CommonUserControler;
import com.torvarel.zalmeto.fragment.UserFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The account screens, each from its start as a user would, against the server stand-in: register (its
 * checks and answers), the agreement, log in; the user tab; editing the user with a camera icon; buying use
 * time with the gold of plan rewards, and recharge (unpaid); my news and my comments.
 */
public class AccountScreensTest extends AppHost {

	/**
	 * Sets the text directly, with no key events and no looper run; callers that need the screen
	 * to react follow it with click or idle.
	 */
	private static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	/**
	 * The looper is run after the click so that work the handler posts, such as a dialog or a
	 * toast from a local check, is done before the test looks; server answers may still need
	 * waitFor.
	 */
	private static void click(Activity screen, int id) {
		screen.findViewById(id).performClick();
		idle();
	}

	/**
	 * Works for EditText too, since it extends TextView; root may be a fragment's view, a list row
	 * or a window's decor view.
	 */
	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Waits for the toast the screen shows (the server's answer arrives on the main looper). */
	private static void toast(String text) {
		// Only the latest toast is compared, so an older toast with the same text already
		// satisfies it unless ShadowToast.reset ran first, as submit does.
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	private static Dialog shownDialog() {
		// The dialog may appear only after queued work runs, so this waits for one that is
		// showing; with several dialogs only the newest is ever returned.
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	/** The button of the picture dialog with this text. */
	private static void tapInDialog(Dialog dialog, String label) {
		// Treats the first child of the dialog's content frame as the group of buttons and casts
		// each child to TextView, so a different dialog layout fails with ClassCastException.
		ViewGroup buttons = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		for (int i = 0; i < buttons.getChildCount(); i++) {
			TextView button = (TextView) buttons.getChildAt(i);
			if (button.getText().toString().equals(label)) {
				// performClick works on hidden views as well, so a hidden button would otherwise
				// pass unnoticed.
				assertEquals(label + " hidden", View.VISIBLE, button.getVisibility());
				button.performClick();
				return;
			}
		}
		// Reached only when no child's text equals the label exactly.
		throw new AssertionError("no " + label);
	}

	/** Fills the form, taps the button and returns the toast the screen answers with. */
	private static String submit(Activity screen, int button, boolean agree, int[] fields, String... values) {
		// Clears the latest toast so the wait below sees only the answer to this submit, not one
		// left from the previous call.
		ShadowToast.reset();
		// Fields and values are paired by index; fewer values than fields throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < fields.length; i++)
			type(screen, fields[i], values[i]);
		((CheckBox) screen.findViewById(R.id.checkIfAgree)).setChecked(agree);
		click(screen, button);
		// Any toast ends the wait, because checks made before sending answer at once while the
		// server's answers come later.
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		// Whatever the outcome, the button must be enabled again, so a screen that disables it
		// while sending has to re-enable it on failures too.
		assertTrue(screen.findViewById(button).isEnabled());
		return ShadowToast.getTextOfLatestToast();
	}

	private void offline() {
		// Clearing the active network makes the app see no connection; nothing restores it, so
		// unlike AppHost.withoutNetwork it lasts to the end of the test.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	/** A small picture in one colour, as a camera would take it. */
	private File picture(String name, int color) throws Exception {
		// An 8 by 8 bitmap filled with one colour; PNG is lossless, so any colour change seen
		// later comes from the app's own re-encoding.
		Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		// Written into the app's cache dir under this name, so calling it again with the same name
		// overwrites the file.
		File file = new File(app.getCacheDir(), name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	/** The pixel has this colour, give or take what JPEG does to it. */
	private static void assertColour(int expected, int pixel) {
		// Red, green and blue may each differ by at most 39 and alpha is ignored: Color.RED
		// (255,0,0) against a pixel (230,20,10) passes, against (210,0,0) fails. The pixel in hex
		// is the failure message.
		assertTrue(Integer.toHexString(pixel), Math.abs(Color.red(expected) - Color.red(pixel)) < 40
				&& Math.abs(Color.green(expected) - Color.green(pixel)) < 40 && Math.abs(Color.blue(expected) - Color.blue(pixel)) < 40);
	}

	/** Taps the picture (icon or card), "拍照", and the camera answers with this result, having written this file. */
	private static void camera(AddUserInfoActivity edit, int picture, File photo, int result) throws Exception {
		// The picture id chosen by the caller decides which image, icon or card, receives the
		// result.
		click(edit, picture);
		tapInDialog(shownDialog(), "拍照");
		// The dialog's button must have started the camera for a result; the returned intent is
		// what the result is sent back against.
		Intent camera = shadowOf(edit).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// the camera writes its photo to the file behind the content address it was given (FileProvider's "root" path)
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The authority must match the app's FileProvider, or the output address would not lead to
		// a file the app can read.
		assertEquals("com.torvarel.zalmeto.GeniusPlan2.fileProvider", output.getAuthority());
		// Dropping the leading /root from the content path leaves an absolute file path,
		// /root/a/b.jpg becoming /a/b.jpg, and the photo is copied there as a camera would write
		// it, replacing any earlier shot.
		Files.copy(photo.toPath(), Paths.get(output.getPath().substring("/root".length())), StandardCopyOption.REPLACE_EXISTING);
		// The result carries no data intent, so the screen has to read the photo from the file it
		// named.
		shadowOf(edit).receiveResult(camera, result, null);
	}

	/** A user registered through the app's client (which logs it in), past the guide. */
	private User signUp(String name) {
		// The new account is logged in, so the client acts as this user until the next signUp or
		// logIn.
		User user = register(name);
		// commit writes at once, so the flag is stored before any screen reads it and launches go
		// past the guide.
		prefs().edit().putBoolean("ifHaveGuide", true).commit();
		return user;
	}

	private void logIn(String name) {
		// The callback runs on the main looper, so waitFor both runs the looper and polls this
		// reference.
		AtomicReference<String> res = new AtomicReference<>();
		User user = new User();
		user.setUserName(name);
		user.setUserPsw("secret1");
		new CommonUserControler(app).doLogin(user, (code, u) -> res.set(code));
		waitFor(() -> res.get() != null);
		// Login and update report success as the string "1"; any other code fails the test.
		assertEquals("1", res.get());
	}

	/** The user's nickname (a woman of 31) and icon ("original,small" file names from upFiles, or null), saved on the server. */
	private void profile(String nickName, String icons) {
		// Sex 0 is what the user tab shows as 女 and what checks rbW on the edit screen, as the
		// tests below expect.
		User change = new User();
		change.setNickName(nickName);
		change.setSex(0);
		change.setAge(31);
		AtomicReference<String> updated = new AtomicReference<>();
		new CommonUserControler(app).doUpdateUserInfo(change, icons, (res, u) -> updated.set(res));
		waitFor(() -> updated.get() != null);
		assertEquals("1", updated.get());
		// Saving on the server does not change the stored user, so the refresh brings the new
		// values into prefs before a screen reads them.
		refresh();
	}

	/** A plan's gold reward, as StartPlanActivity asks for it when a plan reaches 100%. */
	private void planReward(String gold) {
		AtomicReference<Integer> code = new AtomicReference<>();
		// gold is a decimal string: two rewards of 0.75 give 1.5 in the tests below, 0.75 and 0.5
		// give 1.25.
		new CommonUserControler(app).addGold(gold, (c, msg) -> code.set(c));
		waitFor(() -> code.get() != null);
		// Here the code is an Integer and 1 means accepted, unlike the string codes of login and
		// update.
		assertEquals(1, (int) code.get());
	}

	/** The app's refresh of the stored user from the server (MainActivity and the user tab do it on resume). */
	private void refresh() {
		AtomicReference<Integer> code = new AtomicReference<>();
		// Only the result code is kept; the refreshed user is read back from prefs.
		new CommonUserControler(app).updateCommonUserInfo(code::set);
		waitFor(() -> code.get() != null);
		assertEquals(1, (int) code.get());
	}

	/** The main screen with the user tab open. */
	private UserFragment userTab() throws Exception {
		// The cast holds only when the launcher reaches MainActivity, which needs the guide marked
		// as seen first.
		MainActivity main = (MainActivity) launch();
		// the server's config (privacy page) is saved before the user opens the tab, as after the guide
		waitFor(() -> !prefs().getString("privacyUrl", "").isEmpty());
		// Clicking lyUser puts the user fragment into the contain frame.
		click(main, R.id.lyUser);
		UserFragment tab = (UserFragment) main.getFragmentManager().findFragmentById(R.id.contain);
		// Gives the fragment's own requests, such as its user refresh and icon load, a second to
		// answer.
		settle();
		return tab;
	}

	/** Lets the list reach its end, as a user scrolling to the bottom does (AutoListView then loads the next page). */
	private static void scrollToEnd(AutoListView list) {
		// Selects the last position, footer included, so the list's end is in view.
		list.setSelection(list.getCount() - 1);
		// The host does not lay the list out by itself; a fixed 480 by 4000 pixel size is tall
		// enough to attach every row of these short lists.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
		// The scroll listener is called directly with the idle state, as the framework would when
		// a scroll stops; no scrolling actually takes place.
		list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	@Test
	public void aGuestRegistersReadsTheAgreementAndLogsIn() throws Exception {
		// With the guide marked as seen, the launcher opens the main screen at once.
		prefs().edit().putBoolean("ifHaveGuide", true).commit();
		MainActivity main = (MainActivity) launch();
		// As a guest, the achievement tab shows a dialog whose yes button leads to registration.
		click(main, R.id.lyAchievement);
		shownDialog().findViewById(R.id.ok_cancel_yes).performClick();
		RegisterActivity register = next(main);
		click(register, R.id.tvReadAboutSoft);
		// The agreement link opens WebActivity with the privacy address that the server's config
		// saved in prefs.
		Intent privacy = shadowOf(register).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), privacy.getComponent().getClassName());
		assertEquals(prefs().getString("privacyUrl", null), privacy.getStringExtra("goUrl"));

		type(register, R.id.edtuser, "carol");
		type(register, R.id.edtpsd, "secret1");
		type(register, R.id.reppsd, "secret1");
		((CheckBox) register.findViewById(R.id.checkIfAgree)).setChecked(true);
		click(register, R.id.register);
		toast("恭喜，注册成功。");
		assertTrue(register.isFinishing());
		// A successful register finishes the screen and stores a uid above 0.
		int uid = prefs().getInt("uid", 0);
		assertTrue(uid > 0);

		// ReadActivity is opened on its own; its ok button finishes it and starts the register
		// screen.
		ReadActivity read = open(new Intent(app, ReadActivity.class));
		assertTrue(((TextView) read.findViewById(R.id.tvRead)).getText().toString().contains("《软件声明》"));
		click(read, R.id.btOk);
		assertTrue(read.isFinishing());
		assertTrue(next(read) instanceof RegisterActivity);

		// After registering, the register screen started the login screen with the user name
		// filled in.
		LoginActivity login = next(register);
		assertEquals("carol", ((EditText) login.findViewById(R.id.edtuser)).getText().toString());
		type(login, R.id.edtpsw, "secret1");
		((CheckBox) login.findViewById(R.id.checkIfAgree)).setChecked(true);
		click(login, R.id.login);
		toast("登陆成功");
		assertEquals(uid, prefs().getInt("uid", 0));
		// Logging in keeps the same uid and leaves no password in prefs.
		assertFalse(prefs().contains("psw"));
		MainActivity home = next(login);
		click(home, R.id.lyUser);
		assertTrue(home.getFragmentManager().findFragmentById(R.id.contain) instanceof UserFragment);
	}

	@Test
	public void registerAndLoginChecksAndAnswers() throws Exception {
		// A fixed ANDROID_ID makes every account registered below come from the same phone.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "phone-of-mia");
		prefs().edit().putBoolean("ifHaveGuide", true).commit();
		RegisterActivity register = open(new Intent(app, RegisterActivity.class));
		int[] form = { R.id.edtuser, R.id.edtpsd, R.id.reppsd };
		// Each submit breaks one rule with the other fields valid and returns the screen's toast;
		// the agreement box is unchecked only here.
		assertEquals("同意本软件协议才可以继续操作！", submit(register, R.id.register, false, form, "mia", "secret1", "secret1"));
		assertEquals("账号或密码不能为空。", submit(register, R.id.register, true, form, "mia", "", ""));
		// A five-character password is refused.
		assertEquals("密码太短，请输入大于六位的密码", submit(register, R.id.register, true, form, "mia", "12345", "12345"));
		// A name of two Chinese characters is refused.
		assertEquals("用户名包含2个汉字，去除重新注册。", submit(register, R.id.register, true, form, "米娅", "secret1", "secret1"));
		assertEquals("两次输入的密码不一致。", submit(register, R.id.register, true, form, "mia", "secret1", "secret2"));
		// six spaces are trimmed away, as before they are sent
		assertEquals("账号或密码不能为空。", submit(register, R.id.register, true, form, "mia", "      ", "      "));
		// The first complete form registers mia; the same form again is refused by the server
		// because the name is taken.
		assertEquals("恭喜，注册成功。", submit(register, R.id.register, true, form, "mia", "secret1", "secret1"));
		assertEquals("此用户名已被注册，请重新更换一个试试。", submit(register, R.id.register, true, form, "mia", "secret1", "secret1"));
		// A new name, max, is still refused because the phone's ANDROID_ID already has an account.
		assertEquals("此手机已经注册过，一个手机只能注册一个账号", submit(register, R.id.register, true, form, "max", "secret1", "secret1"));

		// The successful register above is what started this login screen.
		LoginActivity login = next(register);
		form = new int[] { R.id.edtuser, R.id.edtpsw };
		assertEquals("同意本软件协议才可以继续操作！", submit(login, R.id.login, false, form, "mia", "secret1"));
		assertEquals("用户名或密码不能为空。", submit(login, R.id.login, true, form, "mia", ""));
		// The server rejects an unknown name and a wrong password with different toasts.
		assertEquals("账号不存在", submit(login, R.id.login, true, form, "nobody", "secret1"));
		assertEquals("密码有误", submit(login, R.id.login, true, form, "mia", "secret9"));
		// None of the failed logins moved on to another screen.
		assertNull(shadowOf(login).getNextStartedActivity());

		offline();
		assertEquals("当前无网络连接，请打开网络~", submit(login, R.id.login, true, form, "mia", "secret1"));
		// With no network the login answers at once, and its button keeps the 登陆 label.
		assertEquals("登陆", text(login.getWindow().getDecorView(), R.id.login));
		// A fresh register screen, still offline, reports its own failure toast.
		assertEquals("注册失败，请检查网络。", submit(open(new Intent(app, RegisterActivity.class)), R.id.register, true,
				new int[] { R.id.edtuser, R.id.edtpsd, R.id.reppsd }, "nia", "secret1", "secret1"));
	}

	@Test
	public void theUserTabShowsTheProfileAndLeadsToEachPage() throws Exception {
		User erin = signUp("erin");
		File icon = picture("erin.png", Color.BLUE);
		AtomicReference<String> names = new AtomicReference<>();
		// The same file is sent twice, and the answer joins the two server file names with a
		// comma; profile then saves that pair as the icon.
		new CommonUserControler(app).upFiles(Arrays.asList(icon.getPath(), icon.getPath()), "icon", (c, msg) -> names.set(msg));
		waitFor(() -> names.get() != null);
		profile("Erin", names.get());
		// Deleting the local copies under MyConfig.iconPath makes the tab fetch the icon from the
		// server.
		for (String name : names.get().split(","))
			new File(MyConfig.iconPath, name).delete(); // this device has not cached the icon yet

		UserFragment tab = userTab();
		View view = tab.getView();
		assertEquals("erin", text(view, R.id.tvUserName));
		assertEquals("Erin", text(view, R.id.tvNickName));
		assertEquals("31", text(view, R.id.tvAge));
		assertEquals("女", text(view, R.id.tvSex));
		// A new user has 0 gold, shown with one decimal.
		assertEquals("（余额：0.0学习币）", text(view, R.id.tvGold));
		// toTime is in seconds, so it is multiplied by 1000 for Date and shown to the minute in
		// the host's time zone.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(erin.getToTime() * 1000L)), text(view, R.id.tvToTime));
		assertEquals("当前版本：" + BaseControl.version, text(view, R.id.tv_version));
		// tv_icon is hidden once the user has an icon.
		assertEquals(View.GONE, view.findViewById(R.id.tv_icon).getVisibility());
		ImageView img = view.findViewById(R.id.img_icon);
		// The icon arrives asynchronously, so the test waits for a bitmap, then checks it is the
		// blue picture uploaded.
		waitFor(() -> img.getDrawable() instanceof BitmapDrawable);
		assertColour(Color.BLUE, ((BitmapDrawable) img.getDrawable()).getBitmap().getPixel(1, 1));

		Activity main = tab.getActivity();
		// links and pages are parallel: clicking links[i] must start pages[i].
		int[] links = { R.id.lyBase, R.id.tvAddTime, R.id.rlCollet, R.id.rlOrder, R.id.rlFlawer, R.id.rlLove, R.id.rlRecharge, R.id.rlPrivacy };
		Class<?>[] pages = { AddUserInfoActivity.class, AddTimeActivity.class, CollectActivity.class, OrdersActivity.class,
				ToBuyFlowerActivity.class, LoveMsgActivity.class, RechargeActivity.class, WebActivity.class };
		for (int i = 0; i < links.length; i++) {
			view.findViewById(links[i]).performClick();
			// Each started intent is taken right after its click, so the next check never sees an
			// older one.
			Intent started = shadowOf(main).getNextStartedActivity();
			assertEquals(pages[i].getName(), started.getComponent().getClassName());
			if (links[i] == R.id.rlPrivacy)
				assertEquals(prefs().getString("privacyUrl", null), started.getStringExtra("goUrl"));
		}

		// a password an older version kept in plain text is neither shown nor kept
		prefs().edit().putString("psw", "secret1").commit();
		// Just opening the log-out dialog removes the stored password, before the user confirms.
		view.findViewById(R.id.rlOut).performClick();
		Dialog out = ShadowDialog.getLatestDialog();
		assertEquals("暂时不支持找回密码功能，确保记住了您的密码退出登录？", text(out.getWindow().getDecorView(), R.id.ok_cancel_con));
		assertFalse(prefs().contains("psw"));
		out.findViewById(R.id.ok_cancel_yes).performClick();
		// Confirming sets uid to 0 and finishes the main screen.
		assertEquals(0, prefs().getInt("uid", -1));
		assertTrue(main.isFinishing());
	}

	@Test
	public void editingTheUserTakesANewIconWithTheCameraAndSavesItOnTheServer() throws Exception {
		signUp("gina");
		UserFragment tab = userTab();
		tab.getView().findViewById(R.id.lyBase).performClick();
		AddUserInfoActivity edit = next(tab.getActivity());
		// After the camera's result the picture dialog must have closed, and the icon must show
		// the red photo.
		camera(edit, R.id.ly_icon, picture("photo.png", Color.RED), Activity.RESULT_OK);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		ImageView icon = edit.findViewById(R.id.img_icon);
		assertColour(Color.RED, ((BitmapDrawable) icon.getDrawable()).getBitmap().getPixel(1, 1));
		// a second photo replaces the first in the upload
		camera(edit, R.id.ly_icon, picture("photo.png", Color.RED), Activity.RESULT_OK);
		// After the second icon shot the list still holds two paths, not four.
		assertEquals(2, edit.filePaths.size());
		// The card button uses the same dialog and camera, and its photo goes to img_card instead.
		camera(edit, R.id.btn_card, picture("card.png", Color.GREEN), Activity.RESULT_OK);
		ImageView card = edit.findViewById(R.id.img_card);
		assertColour(Color.GREEN, ((BitmapDrawable) card.getDrawable()).getBitmap().getPixel(1, 1));

		type(edit, R.id.etNickName, "Gina");
		type(edit, R.id.etAge, "27");
		((RadioButton) edit.findViewById(R.id.rbH)).setChecked(true);
		click(edit, R.id.bt_commit);
		toast("修改成功~");
		assertTrue(edit.isFinishing());
		// A successful commit finishes the screen and writes the new values into prefs.
		assertEquals("Gina", prefs().getString("nickName", ""));
		assertEquals(27, prefs().getInt("age", 0));
		assertEquals(1, prefs().getInt("sex", -1));
		for (String url : new String[] { prefs().getString("userIconUrl", ""), prefs().getString("userIconSUrl", "") }) {
			// Both icon addresses saved in prefs serve the red photo, so the card photo did not
			// become the icon.
			assertColour(Color.RED, BitmapFactory.decodeStream(new URL(url).openStream()).getPixel(1, 1));
		}
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // the host's legacy BitmapFactory reads any bytes as a picture
	public void editChecksACancelledCameraAndAFailedUpload() throws Exception {
		signUp("nora");
		// No icon is sent, so the edit screen opens with Nora, 31 and rbW filled in.
		profile("Nora", null);
		AddUserInfoActivity edit = open(new Intent(app, AddUserInfoActivity.class));
		assertEquals("Nora", text(edit.getWindow().getDecorView(), R.id.etNickName));
		assertEquals("31", text(edit.getWindow().getDecorView(), R.id.etAge));
		assertTrue(((RadioButton) edit.findViewById(R.id.rbW)).isChecked());

		// Eleven characters, counting spaces, are refused with a toast, while "Nora B" below
		// passes.
		type(edit, R.id.etNickName, "Nora the 10");
		click(edit, R.id.bt_commit);
		assertEquals("哎呦，这昵称太长了，换个短点的吧，10字以内~", ShadowToast.getTextOfLatestToast());
		type(edit, R.id.etNickName, "Nora B");
		// Age 201 is refused and the screen stays open.
		type(edit, R.id.etAge, "201");
		click(edit, R.id.bt_commit);
		assertEquals("您能活这么久呢~", ShadowToast.getTextOfLatestToast());
		assertFalse(edit.isFinishing());

		// a cancelled camera leaves an older photo of this device unused, and a photo that can't be read is not taken
		camera(edit, R.id.ly_icon, picture("older.png", Color.RED), Activity.RESULT_CANCELED);
		File broken = new File(app.getCacheDir(), "broken.jpg");
		// Three bytes that are no image; in native graphics mode they fail to decode, so the photo
		// is dropped and tv_icon stays visible.
		Files.write(broken.toPath(), new byte[] { 1, 2, 3 });
		camera(edit, R.id.ly_icon, broken, Activity.RESULT_OK);
		assertEquals(View.VISIBLE, edit.findViewById(R.id.tv_icon).getVisibility());
		// An empty age is saved as 0.
		type(edit, R.id.etAge, "");
		click(edit, R.id.bt_commit);
		toast("修改成功~");
		// An empty userIconS shows that neither photo was uploaded.
		assertEquals("", prefs().getString("userIconS", null));
		assertEquals(0, prefs().getInt("age", -1));
		assertEquals("Nora B", prefs().getString("nickName", ""));

		edit = open(new Intent(app, AddUserInfoActivity.class));
		camera(edit, R.id.ly_icon, picture("photo2.png", Color.GREEN), Activity.RESULT_OK);
		// A new photo but no network: the commit toasts, hides the progress bar, keeps the screen
		// open and leaves the icon unset.
		offline();
		click(edit, R.id.bt_commit);
		assertEquals("请连接网络~", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, edit.findViewById(R.id.lyProgressBar).getVisibility());
		assertFalse(edit.isFinishing());
		assertEquals("", prefs().getString("userIconS", null));
	}

	@Test
	public void planRewardsBuyADayOfUseTimeAndRechargeStaysUnpaid() throws Exception {
		User hank = signUp("hank");
		planReward("0.75");
		// Two rewards of 0.75 give 1.5 gold; refresh stores it before the tab reads it.
		planReward("0.75");
		refresh();
		UserFragment tab = userTab();
		tab.getView().findViewById(R.id.tvAddTime).performClick();
		AddTimeActivity addTime = next(tab.getActivity());
		assertEquals("1.5", text(addTime.getWindow().getDecorView(), R.id.tvGold));
		// Nothing is chosen yet, so commit is disabled.
		assertFalse(addTime.findViewById(R.id.btnCommit).isEnabled());

		click(addTime, R.id.btnDayAdd);
		assertEquals("1金币", text(addTime.getWindow().getDecorView(), R.id.tvPayGold));
		// One day costs 1 gold and adds 86400 seconds to toTime, so 1.5 gold leaves 0.5.
		long newEnd = hank.getToTime() + 86400L;
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(newEnd * 1000)),
				text(addTime.getWindow().getDecorView(), R.id.tvToTime));
		assertTrue(addTime.findViewById(R.id.btnCommit).isEnabled());
		click(addTime, R.id.btnCommit);
		toast("恭喜，延期成功");
		assertEquals(0.5f, prefs().getFloat("gold", -1), 0);
		assertEquals(newEnd, prefs().getLong("toTime", 0));
		assertEquals("0.5", text(addTime.getWindow().getDecorView(), R.id.tvGold));
		// A refresh from the server keeps the end time and gold the screen stored, so both sides
		// agree.
		refresh();
		assertEquals(newEnd, prefs().getLong("toTime", 0));
		assertEquals(0.5f, prefs().getFloat("gold", -1), 0);

		click(addTime, R.id.tvRecharge);
		RechargeActivity recharge = next(addTime);
		type(recharge, R.id.etMoney, "30");
		click(recharge, R.id.btnPay);
		TextView result = recharge.findViewById(R.id.tvPayResult);
		waitFor(() -> result.getText().length() > 0);
		// Recharge answers 未支付, keeps its pay button enabled, and changes neither gold nor end
		// time.
		assertEquals("未支付", result.getText().toString());
		assertTrue(recharge.findViewById(R.id.btnPay).isEnabled());
		refresh();
		assertEquals(newEnd, prefs().getLong("toTime", 0));
		assertEquals(0.5f, prefs().getFloat("gold", -1), 0);
	}

	@Test
	public void addTimeKeepsToTheGoldAndAFailedPurchaseChangesNothing() throws Exception {
		User olga = signUp("olga");
		planReward("0.75");
		// With 0.75 plus 0.5, 1.25 gold, a second day costing 2 is refused with a toast and the
		// count stays at 1; a month is refused too.
		planReward("0.5");
		refresh();
		AddTimeActivity addTime = open(new Intent(app, AddTimeActivity.class));
		click(addTime, R.id.btnDayAdd);
		click(addTime, R.id.btnDayAdd);
		assertEquals("金币不足", ShadowToast.getTextOfLatestToast());
		assertEquals("1", text(addTime.getWindow().getDecorView(), R.id.etDayNum));
		click(addTime, R.id.btnMonthAdd);
		assertEquals("0", text(addTime.getWindow().getDecorView(), R.id.etMonthNum));
		// After the refused month, commit is disabled until btnDayDel, after which the price reads
		// 1 gold again.
		assertFalse(addTime.findViewById(R.id.btnCommit).isEnabled());
		click(addTime, R.id.btnDayDel);
		assertEquals("1金币", text(addTime.getWindow().getDecorView(), R.id.tvPayGold));
		assertTrue(addTime.findViewById(R.id.btnCommit).isEnabled());

		offline();
		click(addTime, R.id.btnCommit);
		// Without network the purchase fails and leaves gold at 1.25 and toTime as registered.
		assertEquals("延期失败!", ShadowToast.getTextOfLatestToast());
		assertEquals(1.25f, prefs().getFloat("gold", 0), 0);
		assertEquals(olga.getToTime(), prefs().getLong("toTime", 0));

		RechargeActivity recharge = open(new Intent(app, RechargeActivity.class));
		click(recharge, R.id.btnPay);
		// An empty amount is refused before anything is sent.
		assertEquals("请输入充值金额~", ShadowToast.getTextOfLatestToast());
		type(recharge, R.id.etMoney, "30");
		click(recharge, R.id.btnPay);
		assertEquals("支付失败，请检查网络~", text(recharge.getWindow().getDecorView(), R.id.tvPayResult));
	}

	@Test
	public void myNewsListsTheLoveMessagesSentToMeByPage() throws Exception {
		int me = signUp("iris").getUid();
		// jack is registered last and stays logged in to earn gold, buy a flower and send the
		// messages.
		User jack = signUp("jack");
		profile("Jack", null);
		planReward("0.75");
		planReward("0.75");
		AtomicReference<Integer> bought = new AtomicReference<>();
		new CommonUserControler(app).buyFlower("1", (c, m) -> bought.set(c));
		waitFor(() -> bought.get() != null);
		for (int i = 1; i <= 6; i++) {
			LoveMsg msg = new LoveMsg();
			msg.setToUid(me);
			msg.setMessage("hello " + i);
			// Six messages to iris, of which only the last carries a flower.
			msg.setFlowerNum(i == 6 ? 1 : 0);
			AtomicReference<Integer> sent = new AtomicReference<>();
			new CommonUserControler(app).doAddLoveMsg(msg, (c, m) -> sent.set(c));
			waitFor(() -> sent.get() != null);
			assertEquals(1, (int) sent.get());
		}
		// Logging back in as iris makes the tab and news screen show her messages.
		logIn("iris");
		UserFragment tab = userTab();
		assertEquals("6", text(tab.getView(), R.id.tvMyLove));
		tab.getView().findViewById(R.id.rlLove).performClick();
		LoveMsgActivity news = next(tab.getActivity());
		AutoListView list = news.findViewById(R.id.lvLoveMsgList);
		// More than one entry means at least one message row beyond the footer.
		waitFor(() -> list.getAdapter() != null && list.getCount() > 1);
		assertEquals(View.GONE, news.findViewById(R.id.lyCenterShow).getVisibility());
		View first = list.getAdapter().getView(0, null, list);
		// Newest first: hello 6 from Jack with its one flower, marked as received.
		assertEquals("hello 6", text(first, R.id.summary));
		assertEquals("Jack", text(first, R.id.tvNickName));
		assertEquals("1", text(first, R.id.tvFlowerNum));
		assertEquals("->（收到）", text(first, R.id.tvType));
		// The first page holds five of the six messages, footer rows excluded.
		assertEquals(5, list.getCount() - list.getFooterViewsCount());
		// a row of a VIP's message, recycled for another's, shows no VIP badge
		ReflectionHelpers.setField(list.getItemAtPosition(0), "ifFirstPay", 0);
		View vip = list.getAdapter().getView(0, null, list);
		assertEquals(View.VISIBLE, vip.findViewById(R.id.imgVip).getVisibility());
		assertEquals(View.GONE, list.getAdapter().getView(1, vip, list).findViewById(R.id.imgVip).getVisibility());

		// Reaching the end loads the next page, which holds the sixth and oldest message.
		scrollToEnd(list);
		waitFor(() -> list.getCount() - list.getFooterViewsCount() == 6);
		assertEquals("hello 1", text(list.getAdapter().getView(5, null, list), R.id.summary));
		// Another scroll finds no further page and toasts instead.
		scrollToEnd(list);
		toast("已经到底了~");

		// The row's background opens ToLoveActivity with the sender's UserShare; its icon opens
		// OtherUserInfoActivity.
		first.findViewById(R.id.rlBg).performClick();
		Intent toLove = shadowOf(news).getNextStartedActivity();
		assertEquals(ToLoveActivity.class.getName(), toLove.getComponent().getClassName());
		assertEquals(jack.getUid(), ((UserShare) toLove.getSerializableExtra("userShareObj")).getUid());
		first.findViewById(R.id.img_show_icon).performClick();
		assertEquals(OtherUserInfoActivity.class.getName(), shadowOf(news).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void myCommentsListsTheCommentsIWroteByPage() throws Exception {
		signUp("lena");
		AtomicReference<String> share = new AtomicReference<>();
		// lena posts a share; its id comes back as a string and is what each comment points at.
		new CommonUserControler(app).doAddShare("my first post", null, (c, id) -> share.set(id));
		waitFor(() -> share.get() != null);
		// kate registers, stays logged in and comments six times on lena's share.
		int me = signUp("kate").getUid();
		profile("Kate", null);
		for (int i = 1; i <= 6; i++) {
			AppComment comment = new AppComment();
			comment.setToaid(Integer.parseInt(share.get()));
			comment.setContent("comment " + i);
			AtomicReference<Integer> sent = new AtomicReference<>();
			new CommonUserControler(app).doAddComment(comment, (c, m) -> sent.set(c));
			waitFor(() -> sent.get() != null);
		}
		// lena then sends kate one love message, so kate ends up with six comments and one love
		// message.
		logIn("lena");
		LoveMsg love = new LoveMsg();
		love.setToUid(me);
		love.setMessage("not a comment");
		AtomicReference<Integer> sent = new AtomicReference<>();
		new CommonUserControler(app).doAddLoveMsg(love, (c, m) -> sent.set(c));
		waitFor(() -> sent.get() != null);
		logIn("kate");
		// Back as kate, refresh stores her counts in prefs.
		refresh();

		// no route in the files: the screen starts from an intent; it lists comments, not the love message
		MyCommentActivity mine = open(new Intent(app, MyCommentActivity.class));
		AutoListView list = mine.findViewById(R.id.lvMyCommonList);
		// The first page holds five of her six comments.
		waitFor(() -> list.getCount() - list.getFooterViewsCount() == 5);
		View first = list.getAdapter().getView(0, null, list);
		// Rows read nickname, colon, content, newest first, with tvDelete visible.
		assertEquals("Kate:comment 6", text(first, R.id.tvCommentCon));
		assertEquals(View.VISIBLE, first.findViewById(R.id.tvDelete).getVisibility());
		scrollToEnd(list);
		waitFor(() -> list.getCount() - list.getFooterViewsCount() == 6);
		// The next page brings the sixth and oldest comment; loveMsgNum in prefs still counts the
		// single love message.
		assertEquals("Kate:comment 1", text(list.getAdapter().getView(5, null, list), R.id.tvCommentCon));
		// the comment count is not taken for the number of love messages
		assertEquals(1, prefs().getInt("loveMsgNum", 0));
	}

	@Test
	public void withNothingYetMyNewsAndMyCommentsShowTheirEmptyNotice() throws Exception {
		signUp("pia");
		// A new user with no messages or comments opens both screens directly.
		Activity[] screens = { open(new Intent(app, LoveMsgActivity.class)), open(new Intent(app, MyCommentActivity.class)) };
		for (Activity screen : screens) {
			// Loading is over once tvLoad is gone; then the centre notice shows and the top hint
			// stays hidden.
			waitFor(() -> screen.findViewById(R.id.tvLoad).getVisibility() == View.GONE);
			assertEquals(View.VISIBLE, screen.findViewById(R.id.lyCenterShow).getVisibility());
			assertEquals(View.GONE, screen.findViewById(R.id.tvShowTopHint).getVisibility());
			((AutoListView.OnLoadListener) screen).onLoad();
			// onLoad is called directly, as the list would at its bottom, and with nothing loaded
			// it toasts that the end is reached.
			assertEquals("已经到底了~", ShadowToast.getTextOfLatestToast());
		}
	}
}
