package com.torvarel.zalmeto.StudyPlan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import accountserver.AccountServer;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torvarel.zalmeto.adapter.SelfShareListAdapter;
import com.torvarel.zalmeto.bean.AppComment;
import com.torvarel.zalmeto.bean.LoveMsg;
import com.torvarel.zalmeto.bean.User;
import com.torvarel.zalmeto.bean.UserShare;
import com.torvarel.zalmeto.common.MyConfig;
import com.torvarel.zalmeto.control.UserControler;
import com.torvarel.zalmeto.fragment.LoveFragment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The Love tab: posts by page, the big picture, the comments dialog, a new post with a
 * picture and its deletion, a comment and its deletion, another user's page, love with a bought
 * flower. The tab's VIP check stays in force: until the user's recharge is paid (the billing
 * stand-in pays one only when the test marks it paid), its new post, comment, reply, poster's page
 * and love buttons offer the recharge. Another user's page, a comment there and love are also
 * reached from "my news" on the user tab, which has no VIP check.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoveTabTest extends UserSteps {
	/**
	 * These colours lie far apart in every channel, so near() keeps them apart after JPEG loss.
	 */
	private static final int RED = Color.rgb(200, 40, 40), BLUE = Color.rgb(40, 40, 200);

	/** The first view under root showing this text. */
	private static View withText(View root, String text) {
		// Depth-first, in child order: the first match wins.
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString()))
			return root;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = withText(((ViewGroup) root).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	/** A small JPEG (a solid colour) as a camera or album would give it. */
	private static byte[] photo(int color) {
		// A 60x40 solid colour at JPEG quality 90 keeps its centre within near()'s tolerance of
		// the colour.
		Bitmap bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	private static File write(File file, byte[] data) throws Exception {
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(data);
		}
		return file;
	}

	@Before
	public void emptyTheImageCache() {
		// listFiles() gives null when the directory does not exist; then nothing is deleted.
		// Subdirectories that are not empty are left in place.
		File[] cached = new File(MyConfig.cachePath).listFiles();
		for (int i = 0; cached != null && i < cached.length; i++)
			cached[i].delete();
	}

	/** Posts as the account logged in now: its id. */
	private int post(String content, String pics) {
		// The answer holds the result code, then the new post's id as text.
		Object[] posted = answer(c -> client().doAddShare(content, pics, c));
		assertEquals(1, posted[0]);
		return Integer.parseInt((String) posted[1]);
	}

	/** Uploads a picture and its thumbnail: "name,thumbName". */
	private String upload(String dir, int color) throws Exception {
		File big = write(new File(app.getCacheDir(), "big.jpg"), photo(color));
		File small = write(new File(app.getCacheDir(), "small.jpg"), photo(color));
		// The answer names the two files in the order of the paths, big then small, which the
		// split on "," relies on later.
		Object[] up = answer(c -> client().upFiles(Arrays.asList(big.getPath(), small.getPath()), dir, c));
		assertEquals(1, up[0]);
		return (String) up[1];
	}

	private void comment(int shareId, String text) {
		AppComment comment = new AppComment();
		comment.setToaid(shareId);
		comment.setContent(text);
		assertEquals(1, answer(c -> client().doAddComment(comment, c))[0]);
	}

	private void login(String name) {
		User user = new User();
		user.setUserName(name);
		user.setUserPsw("secret1");
		AtomicReference<String> box = new AtomicReference<>();
		client().doLogin(user, (res, u) -> box.set(res));
		waitFor(() -> box.get() != null);
		assertEquals("1", box.get());
	}

	/**
	 * The host's phone has no ANDROID_ID (the app's driverCode would be ""): it gets one, and the
	 * account is registered with the driverCode the app sends from this phone.
	 */
	private void registerOnThisPhone(String name) {
		// This must come before getUniqueID below, so the registered driverCode is the one the app
		// will send later.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "phone-of-" + name);
		User user = new User();
		user.setUserName(name);
		user.setUserPsw("secret1");
		user.setDriverCode(UserControler.getUniqueID(app));
		AtomicReference<String> box = new AtomicReference<>();
		client().doRegister(user, (res, registered) -> box.set(res));
		waitFor(() -> box.get() != null);
		assertEquals("1", box.get());
	}

	private static int centre(ImageView view) {
		Drawable drawable = view.getDrawable();
		assertTrue(drawable instanceof BitmapDrawable);
		Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
		// The picture is a solid colour, so its centre pixel stands for all of it.
		return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
	}

	/** The account logged in now takes this nickname and an icon of this colour. */
	private void newIcon(String nickName, int color) throws Exception {
		User change = new User();
		change.setNickName(nickName);
		String icon = upload("icon", color);
		AtomicReference<String> saved = new AtomicReference<>();
		client().doUpdateUserInfo(change, icon, (res, user) -> saved.set(res));
		waitFor(() -> saved.get() != null);
		assertEquals("1", saved.get());
	}

	/** The image shows a picture of this colour (not the placeholder). */
	private static boolean shows(ImageView view, int expected) {
		Drawable drawable = view.getDrawable();
		// A placeholder that is not a BitmapDrawable counts as not shown. A bitmap placeholder
		// counts as shown only if it lies near the expected colour.
		return drawable instanceof BitmapDrawable && near(centre(view), expected);
	}

	private static boolean near(int color, int expected) {
		// Each channel may differ by up to 29, which absorbs JPEG rounding. For example, 200 read
		// back as 185 still matches RED.
		return Math.abs(Color.red(color) - Color.red(expected)) < 30 && Math.abs(Color.green(color) - Color.green(expected)) < 30
				&& Math.abs(Color.blue(color) - Color.blue(expected)) < 30;
	}

	private static void loveTab(MainActivity main) {
		tap(main, R.id.lyLove);
		// Fails when the tab button does not put LoveFragment into R.id.contain.
		assertTrue(main.getFragmentManager().findFragmentById(R.id.contain) instanceof LoveFragment);
	}

	@Test
	public void theLoveTabPagesPostsShowsTheBigPictureAndTheCommentsAndKeepsPostingForVips() throws Exception {
		int poster = register("poster").getUid();
		for (int i = 1; i <= 5; i++)
			post("第" + i + "条", null);
		String pics = upload("image", RED);
		int pictured = post("今天的错题本", pics);
		comment(pictured, "加油");
		registerOnThisPhone("reader");
		AtomicReference<Object> count = new AtomicReference<>();
		// The total is read from the server, because posts from other tests of this class are
		// listed too.
		client().getShareListByPage(1, (code, all, map) -> count.set(map.get("count")));
		waitFor(() -> count.get() != null);
		int total = (Integer) count.get();
		MainActivity main = buyADay();
		loveTab(main);
		ListView list = main.findViewById(R.id.lvShareList);
		waitFor(() -> items(list) == 5);
		View first = row(list, 0);
		assertEquals("今天的错题本", ((TextView) first.findViewById(R.id.summary)).getText().toString());
		assertTrue(((TextView) first.findViewById(R.id.tvCommentArea)).getText().toString().contains("poster:加油"));
		// a next page that failed for want of network comes with the next pull
		withoutNetwork(() -> scrollToEnd(list));
		scrollToEnd(list);
		waitFor(() -> items(list) == total);

		// the picture, once its thumbnail is in, opens big
		String thumb = pics.split(",")[1];
		// Waits until the thumbnail is cached before tapping, so this first opening starts from a
		// cached thumbnail.
		waitFor(() -> new File(MyConfig.cachePath + thumb).exists());
		tap(row(list, 0), R.id.img_show_pic1s);
		ShowBigPicActivity big = follow(main);
		ImageView shown = big.findViewById(R.id.imgShow);
		waitFor(() -> big.findViewById(R.id.lyProgressBar).getVisibility() == View.GONE);
		assertTrue(near(centre(shown), RED));
		// Opening the picture big also stores the full picture in the cache under its own name.
		assertTrue(new File(MyConfig.cachePath + pics.split(",")[0]).exists());
		// with neither the picture nor its thumbnail on this device, the big one is fetched
		big.finish();
		// With the cache emptied, the second opening has nothing local and must download the big
		// picture.
		emptyTheImageCache();
		tap(row(list, 0), R.id.img_show_pic1s);
		ShowBigPicActivity fetched = follow(main);
		waitFor(() -> fetched.findViewById(R.id.lyProgressBar).getVisibility() == View.GONE);
		assertTrue(near(centre(fetched.findViewById(R.id.imgShow)), RED));

		// the comments dialog: another's comment has no delete
		tap(row(list, 0), R.id.tvCommentArea);
		Dialog comments = shownDialog();
		ListView commentList = comments.findViewById(R.id.lv);
		assertEquals(1, commentList.getAdapter().getCount());
		View line = row(commentList, 0);
		assertTrue(((TextView) line.findViewById(R.id.tvCommentCon)).getText().toString().contains("加油"));
		assertEquals(View.GONE, line.findViewById(R.id.tvDelete).getVisibility());

		// a reply, a comment, the poster's page, love and a new post are VIP actions on this tab
		tap(line, R.id.tvReplay);
		assertEquals("只有VIP用户具有该权限~", dialogText(shownDialog()));
		comments.dismiss();
		// Each round first dismisses the VIP dialog left by the step before, then checks that this
		// action raises it again.
		for (int action : new int[] { R.id.imgComment, R.id.img_show_icon, R.id.imgMsg }) {
			shownDialog().dismiss();
			tap(row(list, 0), action);
			assertEquals("只有VIP用户具有该权限~", dialogText(shownDialog()));
		}
		shownDialog().dismiss();
		tap(main, R.id.lyAddShare);
		Dialog vip = shownDialog();
		assertEquals("只有VIP用户具有该权限~", dialogText(vip));
		// No screen starts: the VIP dialog stands in the way of the new-post screen.
		assertEquals(null, started(main));

		// its yes opens the recharge: the billing stand-in pays this phone's recharge (the test says so)
		vip.findViewById(R.id.ok_cancel_yes).performClick();
		RechargeActivity recharge = follow(main);
		leaveMain();
		// The recharge is marked paid before the pay tap, under this phone's driverCode, the one
		// the account was registered with.
		AccountServer.markRechargePaid(UserControler.getUniqueID(app));
		type(recharge.getWindow().getDecorView(), R.id.etMoney, "30");
		tap(recharge, R.id.btnPay);
		TextView paid = recharge.findViewById(R.id.tvPayResult);
		waitFor(() -> paid.getText().length() > 0);
		assertEquals("支付成功~", paid.getText().toString());
		// The default of 1 makes the wait end only once the app has written 0.
		waitFor(() -> prefs().getInt("ifFirstPay", 1) == 0);
		recharge.finish();
		main = backToMain();
		tap(main, R.id.lyUser);
		assertEquals("永久免费", ((TextView) main.findViewById(R.id.tvToTime)).getText().toString());
		loveTab(main);
		ListView tab = main.findViewById(R.id.lvShareList);
		waitFor(() -> items(tab) == 5);

		// a VIP: the poster's icon opens the poster's page
		tap(row(tab, 0), R.id.img_show_icon);
		OtherUserInfoActivity page = follow(main);
		ListView posts = page.findViewById(R.id.lvShareList);
		waitFor(() -> items(posts) == 5);
		assertEquals("今天的错题本", ((TextView) row(posts, 0).findViewById(R.id.summary)).getText().toString());
		page.finish();

		// a new post from the tab's button: back on the tab it is first, with the VIP badge
		tap(main, R.id.lyAddShare);
		AddMessageActivity add = follow(main);
		leaveMain();
		type(add.getWindow().getDecorView(), R.id.et_content, "我也来学习");
		tap(add, R.id.tv_add_share);
		waitForToast("发表成功~");
		assertTrue(add.isFinishing());
		main = backToMain();
		// The list stays at five items: the new post comes first and the page keeps its length.
		waitFor(() -> items(tab) == 5 && "我也来学习".equals(((UserShare) tab.getItemAtPosition(0)).getContent()));
		assertEquals(View.VISIBLE, row(tab, 0).findViewById(R.id.imgVip).getVisibility());

		// a comment on the pictured post, then a reply to the poster's comment in the comments dialog
		tap(row(tab, 1), R.id.imgComment);
		Dialog write = shownDialog();
		type(write.getWindow().getDecorView(), R.id.etCon, "一起加油");
		write.findViewById(R.id.ok_cancel_yes).performClick();
		waitForToast("提交成功!");
		assertTrue(((TextView) row(tab, 1).findViewById(R.id.tvCommentArea)).getText().toString().contains("一起加油"));
		tap(row(tab, 1), R.id.tvCommentArea);
		comments = shownDialog();
		tap(row(comments.findViewById(R.id.lv), 0), R.id.tvReplay);
		// The reply closes the comments dialog before it opens its own.
		assertFalse(comments.isShowing());
		Dialog reply = shownDialog();
		EditText replyText = reply.findViewById(R.id.etCon);
		// The reply starts with the commented user's name; append() keeps that prefix.
		assertEquals("@poster:", replyText.getText().toString());
		replyText.append("谢谢");
		reply.findViewById(R.id.ok_cancel_yes).performClick();
		waitForToast("提交成功!");
		assertTrue(((TextView) row(tab, 1).findViewById(R.id.tvCommentArea)).getText().toString().contains("@poster:谢谢"));
		// The poster's newest post comes first, which is the pictured one.
		List<AppComment> stored = ((UserShare) shares(poster).get(0)).getAppCommonList();
		assertEquals("@poster:谢谢", stored.get(stored.size() - 1).getContent());
		assertEquals("reader", stored.get(stored.size() - 1).getNickName());
	}

	private List<?> shares(int uid) {
		AtomicReference<List<?>> box = new AtomicReference<>();
		client().getShareListByUid(uid, 1, (code, list, map) -> box.set(list));
		waitFor(() -> box.get() != null);
		return box.get();
	}

	/** The camera the screen asked for: it takes a photo into the file the app named. */
	private static void takePhoto(Activity screen, int color) throws Exception {
		// Other intents started for a result are skipped until the camera's. A null means there is
		// none left, and the assert below fails.
		ShadowActivity.IntentForResult shot;
		do
			shot = shadowOf(screen).getNextStartedActivityForResult();
		while (shot != null && !MediaStore.ACTION_IMAGE_CAPTURE.equals(shot.intent.getAction()));
		assertNotNull("no camera started", shot);
		assertNotNull(shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		// The photo is written where the app looks for it before the result is delivered, as a
		// camera would do.
		write(new File(MyConfig.picPath + "temp.jpg"), photo(color));
		// The result carries no data, so the app must take the photo from the file.
		shadowOf(screen).receiveResult(shot.intent, Activity.RESULT_OK, null);
		idle();
	}

	/**
	 * The new-post screen's picture (the VIP test opens it from the tab's button and posts text: the
	 * host's native decoder cannot read the picture file, so this test opens it with the intent the
	 * button sends): a photo from the camera, posted with text; the user's own posts listed there,
	 * and deleted.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.LEGACY) // the host's native BitmapFactory.decodeFile needs java.io opened to it
	public void aNewPostWithAPhotoAndDeletingItOnTheNewPostScreen() throws Exception {
		int uid = register("writer").getUid();
		prefs().edit().putBoolean("ifHaveGuide", true).commit();
		AddMessageActivity add = open(new Intent(app, AddMessageActivity.class));
		tap(add, R.id.tv_add_share);
		// With neither text nor photo, the post is refused.
		waitForToast("哦~发点什么吧~自拍照或者文字~");
		// a text post that fails for want of network leaves the screen usable
		type(add.getWindow().getDecorView(), R.id.et_content, "新的一天");
		AddMessageActivity offline = add;
		withoutNetwork(() -> tap(offline, R.id.tv_add_share));
		// The progress bar is hidden again after the failed request.
		assertEquals(View.GONE, add.findViewById(R.id.lyProgressBar).getVisibility());

		// a photo that can't be saved is not added
		GridView grid = add.findViewById(R.id.gridView);
		File saved = new File(MyConfig.picPath, "pic1.jpg");
		// A directory in the photo's place makes saving fail. The grid then keeps its single item.
		saved.mkdirs();
		grid.performItemClick(null, 0, 0);
		withText(shownDialog().getWindow().getDecorView(), "拍照").performClick();
		takePhoto(add, RED);
		assertEquals(1, grid.getAdapter().getCount());
		// Removing the directory lets the next photos be saved.
		saved.delete();

		// a photo removed again is not posted
		grid.performItemClick(null, 0, 0);
		withText(shownDialog().getWindow().getDecorView(), "拍照").performClick();
		takePhoto(add, BLUE);
		// Position 1 is the photo just added; the confirm dialog's positive button removes it.
		grid.performItemClick(null, 1, 1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(1, grid.getAdapter().getCount());
		assertTrue(add.filePaths.isEmpty());

		grid.performItemClick(null, 0, 0);
		Dialog pick = shownDialog();
		withText(pick.getWindow().getDecorView(), "拍照").performClick();
		takePhoto(add, RED);
		assertFalse(pick.isShowing());
		assertEquals(2, grid.getAdapter().getCount());
		// One photo gives two paths: the picture, and its thumbnail with an "s" added to the name.
		assertEquals(Arrays.asList(new File(MyConfig.picPath, "pic1.jpg").getPath(), new File(MyConfig.picPath, "pic1s.jpg").getPath()),
				add.filePaths);
		grid.performItemClick(null, 0, 0);
		// The screen holds one photo at most, so a further tap is refused.
		assertEquals("图片数1张已满", ShadowToast.getTextOfLatestToast());

		type(add.getWindow().getDecorView(), R.id.et_content, "新的一天");
		tap(add, R.id.tv_add_share);
		waitForToast("发表成功~");
		assertTrue(add.isFinishing());
		UserShare posted = (UserShare) shares(uid).get(0);
		assertEquals("新的一天", posted.getContent());
		// The server must keep the exact bytes of both local files.
		assertArrayEquals(read(new File(MyConfig.picPath + "/pic1.jpg")), fetch(posted.getPic1Url()));
		assertArrayEquals(read(new File(MyConfig.picPath + "/pic1s.jpg")), fetch(posted.getPic1SUrl()));

		add = open(new Intent(app, AddMessageActivity.class));
		ListView mine = add.findViewById(R.id.lvShareList);
		waitFor(() -> items(mine) == 1);
		View own = row(mine, 0);
		assertEquals(View.VISIBLE, own.findViewById(R.id.tvDelete).getVisibility());
		// Own posts offer delete and no comment button.
		assertEquals(View.GONE, own.findViewById(R.id.imgComment).getVisibility());
		tap(own, R.id.tvDelete);
		Dialog sure = shownDialog();
		assertEquals("删除之后，其他人将无法在恋吧看到该条分享，是否删除？", dialogText(sure));
		sure.findViewById(R.id.ok_cancel_yes).performClick();
		waitForToast("删除成功！");
		waitFor(() -> items(mine) == 0);
		// The deletion reaches the server, not only the list.
		assertEquals(0, shares(uid).size());
	}

	private static byte[] fetch(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}

	private static byte[] read(File file) throws Exception {
		return Files.readAllBytes(file.toPath());
	}

	/**
	 * Another user's love reaches "my news" (user tab): from there the user opens the sender's page,
	 * which fetches the sender's icon (not the picture of a post) when it is not cached, comments on
	 * a post, buys a flower with gold and sends it with a message; back on the Love tab the comment
	 * shows in the post's comments dialog with a delete for its writer.
	 */
	@Test
	public void fromMyNewsToTheSendersPageACommentAndLoveWithABoughtFlower() throws Exception {
		int reader = register("fan").getUid();
		// Registering logs the new account in, so the icon, post and love message below are the
		// sender's.
		register("sender");
		newIcon("小美", BLUE);
		int postId = post("一起学习吧", upload("image", RED));
		LoveMsg hello = new LoveMsg();
		hello.setToUid(reader);
		hello.setMessage("你好");
		assertEquals(1, answer(c -> client().doAddLoveMsg(hello, c))[0]);
		// Logs back in as the reader before the screens are opened.
		login("fan");
		earnGold(1);
		MainActivity main = buyADay();

		tap(main, R.id.rlLove);
		LoveMsgActivity news = follow(main);
		leaveMain();
		ListView senders = news.findViewById(R.id.lvLoveMsgList);
		waitFor(() -> items(senders) == 1);
		ImageView senderIcon = row(senders, 0).findViewById(R.id.img_show_icon);
		waitFor(() -> shows(senderIcon, BLUE));
		emptyTheImageCache(); // as the system may: the page cannot take the icon from the cache
		tap(row(senders, 0), R.id.img_show_icon);
		OtherUserInfoActivity page = follow(news);
		assertEquals("小美", ((TextView) page.findViewById(R.id.tvNickName)).getText().toString());
		ImageView icon = page.findViewById(R.id.img_icon);
		waitFor(() -> shows(icon, BLUE));
		ListView posts = page.findViewById(R.id.lvShareList);
		waitFor(() -> items(posts) == 1);
		assertEquals(View.GONE, row(posts, 0).findViewById(R.id.imgMsg).getVisibility());
		tap(row(posts, 0), R.id.imgComment);
		Dialog write = shownDialog();
		type(write.getWindow().getDecorView(), R.id.etCon, "说得好");
		write.findViewById(R.id.ok_cancel_yes).performClick();
		waitForToast("提交成功!");
		assertTrue(((TextView) row(posts, 0).findViewById(R.id.tvCommentArea)).getText().toString().contains("说得好"));

		tap(page, R.id.rlToLove);
		ToLoveActivity love = follow(page);
		// With no flowers the send is refused until one is bought.
		assertEquals("0", ((TextView) love.findViewById(R.id.tvHaveFlowerNum)).getText().toString());
		type(love.getWindow().getDecorView(), R.id.et_message, "谢谢你");
		type(love.getWindow().getDecorView(), R.id.etSendFlowerNum, "1");
		tap(love, R.id.btn_sendLove);
		assertEquals("输入的玫瑰花数大于你拥有的数", ShadowToast.getTextOfLatestToast());
		tap(love, R.id.tvToBuy);
		ToBuyFlowerActivity buy = follow(love);
		type(buy.getWindow().getDecorView(), R.id.etBuyFlowerNum, "1");
		// One flower costs one gold, the amount the reader earned above.
		assertEquals("1学习币", ((TextView) buy.findViewById(R.id.tvPayGold)).getText().toString());
		tap(buy, R.id.btnBuy);
		waitForToast("购买成功~");
		assertEquals("1", ((TextView) buy.findViewById(R.id.tvHaveFlowerNum)).getText().toString());
		buy.finish();
		tap(love, R.id.btn_sendLove);
		waitForToast("发送成功~");
		assertTrue(love.isFinishing());
		// One flower bought and one sent leaves 0. The default of -1 fails the check if the key is
		// missing.
		assertEquals(0, prefs().getInt("flowerNum", -1));
		page.finish();
		news.finish();

		main = backToMain();
		loveTab(main);
		ListView list = main.findViewById(R.id.lvShareList);
		// Waits until the post just commented on is first in the list.
		waitFor(() -> items(list) > 0 && ((UserShare) list.getItemAtPosition(0)).getId() == postId);
		tap(row(list, 0), R.id.tvCommentArea);
		Dialog comments = shownDialog();
		View mine = row(comments.findViewById(R.id.lv), 0);
		assertEquals(View.VISIBLE, mine.findViewById(R.id.tvDelete).getVisibility());
		tap(mine, R.id.tvDelete);
		Dialog sure = shownDialog();
		assertEquals("是否确认删除该条评论?", dialogText(sure));
		sure.findViewById(R.id.ok_cancel_yes).performClick();
		waitForToast("删除成功!");
		waitFor(() -> items(list) > 0 && ((UserShare) list.getItemAtPosition(0)).getAppCommonList().isEmpty());
		// With no comments left, the comment area is hidden.
		assertEquals(View.GONE, row(list, 0).findViewById(R.id.tvCommentArea).getVisibility());

		login("sender");
		AtomicReference<Integer> refreshed = new AtomicReference<>();
		// Pulls the sender's counts from the server into the preferences before they are read.
		client().updateCommonUserInfo(refreshed::set);
		waitFor(() -> refreshed.get() != null);
		assertEquals(1, prefs().getInt("flowerNum", 0));
		assertEquals(1, prefs().getInt("loveMsgNum", 0));
	}

	/**
	 * Rows of SelfShareListAdapter (no screen in the files shows it): a post dated the day it was
	 * made, with its picture once downloaded; a recycled row keeps no badge or icon of the post before.
	 */
	@Test
	public void ownPostRowsDateThePostShowItsPictureAndKeepNothingOfTheRowBefore() throws Exception {
		int poster = register("diarist").getUid();
		newIcon("日记", BLUE);
		post("一起学习吧", null);
		post("有图", upload("image", RED));
		// Newest first: get(0) is the pictured post and get(1) the plain one.
		UserShare share = (UserShare) shares(poster).get(0), plain = (UserShare) shares(poster).get(1);
		// Only these local copies change. A value of 0 here makes the first row show the VIP
		// badge.
		share.setIfFirstPay(0);
		// An empty icon name makes the second row clear the icon it inherits from a reused row.
		plain.setUserIconS("");
		// A bare activity is enough to host the list and its adapter.
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		ListView list = new ListView(screen);
		screen.setContentView(list);
		SelfShareListAdapter adapter = new SelfShareListAdapter(new ArrayList<>(Arrays.asList(share, plain)), screen);
		list.setAdapter(adapter);
		View own = row(list, 0);
		// addTime is in seconds and Date takes milliseconds, so 1700000000 s becomes 1700000000000
		// ms.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(share.getAddTime() * 1000L)),
				((TextView) own.findViewById(R.id.tvAddTime)).getText().toString());
		ImageView picture = own.findViewById(R.id.img_show_pic1s), icon = own.findViewById(R.id.img_show_icon);
		waitFor(() -> picture.getVisibility() == View.VISIBLE && shows(picture, RED) && shows(icon, BLUE));
		assertEquals(View.VISIBLE, own.findViewById(R.id.imgVip).getVisibility());

		// The first row's view is passed as convertView, so the adapter reuses it for the plain
		// post.
		View recycled = adapter.getView(1, own, list);
		assertEquals(View.GONE, recycled.findViewById(R.id.imgVip).getVisibility());
		// The icon view still belongs to the reused row, which now shows the plain post.
		assertFalse(shows(icon, BLUE));
	}
}
