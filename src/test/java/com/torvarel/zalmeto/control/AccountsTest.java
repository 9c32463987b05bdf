/*
 * Calls CommonUserControler against the account server, each test registering its own users and
 * checking the codes and data of its answers. The user, string and list helpers wait for a call's
 * callback and return its arguments as an array, with the code first; user answers carry string
 * codes, the others integer codes. Registering or logging in makes that account the one later
 * calls act for, which is how several tests switch between users.
 */
package com.torvarel.zalmeto.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.torvarel.zalmeto.bean.AppComment;
import com.torvarel.zalmeto.bean.LoveMsg;
import com.torvarel.zalmeto.bean.User;
import com.torvarel.zalmeto.bean.UserShare;
import com.torvarel.zalmeto.common.MyConfig;
import com.torvarel.zalmeto.common.ObjectSaveSharedPre;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Accounts, profile, uploads, gold and flowers, posts, comments and love messages against the stand-in. */
public class AccountsTest extends ServerCalls {
	@Test
	public void registerLoginAndRefreshWithoutFreeTime() {
		User amy = register("amy");
		assertEquals(amy.getUid(), prefs().getInt("uid", 0));
		assertTrue(amy.getToTime() <= System.currentTimeMillis() / 1000);
		assertEquals(1, amy.getIfFirstPay());
		assertEquals(0, amy.getGold(), 0);
		// A taken user name answers "2"; a new name with the device value "device-amy" answers
		// "3".
		assertEquals("2", user(c -> controler.doRegister(account("amy", "secret2", "other"), c))[0]);
		assertEquals("3", user(c -> controler.doRegister(account("ann", "secret2", "device-amy"), c))[0]);

		// Clearing the preferences logs out; a wrong password answers "0" and an unknown name "2",
		// and neither stores a uid.
		prefs().edit().clear().commit();
		assertEquals("0", user(c -> controler.doLogin(account("amy", "wrong!", ""), c))[0]);
		assertEquals("2", user(c -> controler.doLogin(account("nobody", "secret1", ""), c))[0]);
		assertEquals(0, prefs().getInt("uid", 0));
		Object[] login = user(c -> controler.doLogin(account("amy", "secret1", ""), c));
		assertEquals("1", login[0]);
		assertEquals(amy.getUid(), ((User) login[1]).getUid());
		assertEquals(amy.getUid(), prefs().getInt("uid", 0));

		// A refresh overwrites the stale nickname with the server's empty one and stores the
		// account's toTime.
		prefs().edit().putString("nickName", "stale").commit();
		assertEquals(1, refresh());
		assertEquals("", prefs().getString("nickName", null));
		assertEquals(amy.getToTime(), prefs().getLong("toTime", -1));
	}

	@Test
	public void aUserWithoutAUserNameIsStillSaved() {
		// The user has a uid and nickname but no user name, and userSave still writes both.
		User user = new User();
		user.setUid(42);
		user.setNickName("Nia");
		ObjectSaveSharedPre.userSave(user, prefs());
		assertEquals(42, prefs().getInt("uid", 0));
		assertEquals("Nia", prefs().getString("nickName", null));
	}

	@Test
	public void updateUserWithAnUploadedIcon() throws Exception {
		register("bea");
		List<String> paths = Arrays.asList(file("icon.jpg", "big icon").getPath(), file("icons.jpg", "small").getPath());
		// The upload answers the stored names joined by commas; the second is the small icon,
		// which the update returns as userIconS.
		Object[] upload = string(c -> controler.upFiles(paths, "icon", c));
		assertEquals(1, upload[0]);
		String[] names = ((String) upload[1]).split(",");

		User change = new User();
		change.setNickName("Bea");
		change.setSex(0);
		change.setAge(20);
		Object[] updated = user(c -> controler.doUpdateUserInfo(change, (String) upload[1], c));
		assertEquals("1", updated[0]);
		assertEquals("Bea", ((User) updated[1]).getNickName());
		assertEquals(names[1], ((User) updated[1]).getUserIconS());
		// An upload type of "../etc" is refused with 0.
		assertEquals(0, string(c -> controler.upFiles(paths, "../etc", c))[0]);

		assertEquals(1, refresh());
		// After the refresh the saved icon addresses serve exactly the bytes uploaded.
		assertEquals("big icon", fetch(prefs().getString("userIconUrl", "")));
		assertEquals("small", fetch(prefs().getString("userIconSUrl", "")));
		assertEquals(20, prefs().getInt("age", 0));
	}

	@Test
	public void goldAndFlowersMoveOnlyThroughTheAppsActions() {
		User cat = register("cat");
		// With no gold, buying a day answers 2, and a direct addGold of 100 is refused with 0;
		// gold only comes in 0.75 rewards.
		assertEquals(2, string(c -> controler.putGold(cat.getToTime() + 86400 + "", "1", c))[0]);
		assertEquals(0, string(c -> controler.addGold("100", c))[0]);
		earnGold(2);
		// Two rewards give 1.5 gold; one flower leaves "0.5,1", so a flower costs 1 and a second
		// buy with 0.5 answers 2. One more reward makes 1.25, and a day leaves 0.25, so a day also
		// costs 1.
		assertEquals(Arrays.asList(1, "0.5,1"), Arrays.asList(string(c -> controler.buyFlower("1", c))));
		assertEquals(2, string(c -> controler.buyFlower("1", c))[0]);
		earnGold(1);
		assertEquals(Arrays.asList(1, "0.25"), Arrays.asList(string(c -> controler.putGold(cat.getToTime() + 86400 + "", "1", c))));
		assertEquals(cat.getToTime() + 86400, ((User) user(c -> controler.doLogin(account("cat", "secret1", ""), c))[1]).getToTime());

		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AtomicReference<Integer> pay = new AtomicReference<>();
		// A pay call through UserControler answers code 0 here.
		new UserControler(activity).pay("30", (code, res) -> pay.set(code));
		assertEquals(0, (int) await(pay));
	}

	@Test
	public void postCommentReplyAndDelete() throws Exception {
		User dan = register("dan");
		List<String> pics = Arrays.asList(file("pic1.jpg", "photo").getPath(), file("pic1s.jpg", "thumb").getPath());
		String names = (String) string(c -> controler.upFiles(pics, "image", c))[1];
		assertEquals(1, string(c -> controler.doAddShare("hello", names, c))[0]);
		// A post with empty text and no pictures answers 304.
		assertEquals(304, string(c -> controler.doAddShare("", null, c))[0]);

		UserShare share = (UserShare) ((List<?>) list(c -> controler.getShareListByPage(1, c))[1]).get(0);
		assertEquals("hello", share.getContent());
		assertEquals("thumb", fetch(share.getPic1SUrl()));
		AppComment comment = new AppComment();
		comment.setToaid(share.getId());
		comment.setContent("nice");
		assertEquals(1, string(c -> controler.doAddComment(comment, c))[0]);
		// The second comment is written in the "@name:" form of a reply.
		comment.setContent("@dan:thanks");
		assertEquals(1, string(c -> controler.doAddComment(comment, c))[0]);
		share = (UserShare) ((List<?>) list(c -> controler.getShareListByUid(dan.getUid(), 1, c))[1]).get(0);
		assertEquals(2, share.getAppCommonList().size());
		assertTrue(share.getCommentAreaText().startsWith("<strong>dan:</strong>nice&nbsp; &nbsp;"));
		AppComment first = (AppComment) share.getAppCommonList().get(0);
		assertEquals(1, string(c -> controler.doDeleteAppCommentByid(first, c))[0]);
		int shareId = share.getId();

		// Registering eve makes her the acting user: she cannot delete dan's post (0) and has no
		// posts of her own.
		register("eve");
		assertEquals(0, string(c -> controler.doDeleteUserShareById(shareId, c))[0]);
		assertEquals(0, ((List<?>) list(c -> controler.getShareListByUid(controler.getuid(), 1, c))[1]).size());
		// Back as dan, the page shows one comment left after the delete, and his own delete of the
		// post succeeds, leaving a count of 0.
		user(c -> controler.doLogin(account("dan", "secret1", ""), c));
		Object[] page = list(c -> controler.getShareListByPage(1, c));
		assertEquals(1, ((UserShare) ((List<?>) page[1]).get(0)).getAppCommonList().size());
		assertEquals(1, string(c -> controler.doDeleteUserShareById(shareId, c))[0]);
		assertEquals(0, ((Map<?, ?>) list(c -> controler.getShareListByPage(1, c))[2]).get("count"));
	}

	@Test
	public void loveMessageCarriesFlowers() {
		User fay = register("fay");
		// gus is registered last, so he earns the gold, buys the flower and sends the message.
		User gus = register("gus");
		earnGold(2);
		string(c -> controler.buyFlower("1", c));
		LoveMsg msg = new LoveMsg();
		msg.setToUid(fay.getUid());
		msg.setMessage("study together?");
		msg.setFlowerNum(5);
		// Five flowers with only one bought answers 2; one flower goes through.
		assertEquals(2, string(c -> controler.doAddLoveMsg(msg, c))[0]);
		msg.setFlowerNum(1);
		assertEquals(1, string(c -> controler.doAddLoveMsg(msg, c))[0]);

		// Logging in as fay both shows what she received and makes her the user whose messages are
		// listed.
		User fayNow = (User) user(c -> controler.doLogin(account("fay", "secret1", ""), c))[1];
		assertEquals(1, fayNow.getFlowerNum());
		assertEquals(1, fayNow.getLoveMsgNum());
		Object[] msgs = list(c -> controler.getLoveMsgList(1, c));
		LoveMsg got = (LoveMsg) ((List<?>) msgs[1]).get(0);
		assertEquals("study together?", got.getMessage());
		assertEquals(gus.getUid(), got.getFromUid());
		assertEquals(1, ((Map<?, ?>) msgs[2]).get("count"));
		assertTrue(got.getUserIconSUrl().contains("/commonFiles/appFiles/" + BaseControl.appName + "/" + MyConfig.ServiceUserIconDir + "/"));
		// A failed login answers with no user.
		assertNull(user(c -> controler.doLogin(account("fay", "bad", ""), c))[1]);
	}
}
