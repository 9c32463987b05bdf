/*
 * Part of the account server stand-in (see AccountServer): accounts and their profile, icon, gold,
 * flowers and use time; uploaded files; posts with pictures, comments and replies; love messages
 * with flowers. Gold moves only through the app's own actions: plan rewards (addGold), buying use
 * time (putGold), buying flowers (buyFlower) and goods (Shop).
 */
package accountserver;

import static accountserver.AccountServer.decimal;
import static accountserver.AccountServer.json;
import static accountserver.AccountServer.now;
import static accountserver.AccountServer.num;
import static accountserver.AccountServer.text;

import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

class Accounts {
	/** The price of one flower in gold: the only place it is set. */
	static final double FLOWER_PRICE = 1;
	/** A finished plan earns level * 0.25 gold, levels 1 to 3. */
	static final double MAX_PLAN_REWARD = 0.75;
	/** One gold buys one day of use time. */
	static final int SECONDS_PER_GOLD = 86400;
	/** The names the screens treat as moderators. */
	static final Set<String> ADMINS = Set.of("admin", "moderator", "haode", "10000000000", "13000000000");
	static final Set<String> UPLOAD_DIRS = Set.of("icon", "image");

	static class Account {
		int uid, sex = -1, age, flowerNum, toTime, ifFirstPay = 1;
		String userName, userPsw, driverCode, nickName = "", userIcon = "", userIconS = "";
		double gold;
	}

	static class Share {
		int id, uid, addTime;
		String content, pic1, pic1S;
	}

	static class Comment {
		int id, toaid, fromUid;
		String content;
		long time;
	}

	static class LoveMsg {
		int id, fromUid, toUid, flowerNum;
		String message;
		long addTime;
	}

	final Map<Integer, Account> users = new LinkedHashMap<>();
	final List<Share> shares = new ArrayList<>();
	final List<Comment> comments = new ArrayList<>();
	final List<LoveMsg> loveMsgs = new ArrayList<>();
	private int nextId = 1;

	Accounts(Map<String, AccountServer.Action> routes) {
		routes.put("User/register", this::register);
		routes.put("User/login", this::login);
		routes.put("User/getUserInfo", form -> userAnswer(user(form)));
		routes.put("User/updateUserInfo", this::updateUserInfo);
		routes.put("User/putGold", this::putGold);
		routes.put("User/addGold", this::addGold);
		routes.put("User/buyFlower", this::buyFlower);
		routes.put("User/uidDie", this::uidDie);
		routes.put("Extend/upFiles", this::upFiles);
		routes.put("Share/addShare", this::addShare);
		routes.put("Share/deleteShare", this::deleteShare);
		routes.put("Share/getShareList", this::getShareList);
		routes.put("Share/addComment", this::addComment);
		routes.put("Share/deleteComment", this::deleteComment);
		routes.put("Share/getMyCommentList", this::getMyCommentList);
		routes.put("LoveMsg/addLoveMsg", this::addLoveMsg);
		routes.put("LoveMsg/getLoveMsgList", this::getLoveMsgList);
	}

	Account user(Map<String, String> form) {
		return users.get(num(form, "uid"));
	}

	private boolean isAdmin(Account account) {
		return account != null && ADMINS.contains(account.userName);
	}

	/** The User bean's fields, counts included; never the password. */
	Map<String, Object> userJson(Account a) {
		return json("uid", a.uid, "userName", a.userName, "nickName", a.nickName, "userIcon", a.userIcon,
				"userIconS", a.userIconS, "sex", a.sex, "age", a.age, "gold", a.gold, "flowerNum", a.flowerNum,
				"toTime", a.toTime, "ifFirstPay", a.ifFirstPay, "driverCode", a.driverCode,
				"loveMsgNum", loveMsgsTo(a.uid).size(), "collectNum", AccountServer.shop.collectNum(a.uid),
				"orderNum", AccountServer.shop.orderNum(a.uid));
	}

	private Object userAnswer(Account account) {
		return account == null ? json("code", 2) : json("code", 1, "user", userJson(account));
	}

	/** code 1 with the user; 2 the name is taken; 3 this device already has an account. */
	private Object register(Map<String, String> form) {
		String name = text(form, "userName").trim(), driverCode = text(form, "driverCode");
		if (name.isEmpty() || text(form, "userPsw").isEmpty())
			return json("code", 500);
		for (Account a : users.values()) {
			if (a.userName.equals(name))
				return json("code", 2);
			if (!driverCode.isEmpty() && driverCode.equals(a.driverCode))
				return json("code", 3);
		}
		Account account = new Account();
		account.uid = nextId++;
		account.userName = name;
		account.userPsw = text(form, "userPsw");
		account.driverCode = driverCode;
		// No free use time: the time ends before the registration second until the user buys days with gold.
		account.toTime = now() - 1;
		users.put(account.uid, account);
		return userAnswer(account);
	}

	/** code 1 with the user; 2 no such account; 0 wrong password. */
	private Object login(Map<String, String> form) {
		for (Account a : users.values())
			if (a.userName.equals(text(form, "userName").trim()))
				return a.userPsw.equals(text(form, "userPsw")) ? userAnswer(a) : json("code", 0);
		return json("code", 2);
	}

	private Object updateUserInfo(Map<String, String> form) {
		Account account = user(form);
		if (account == null)
			return json("code", 2);
		account.nickName = text(form, "nickName");
		account.sex = num(form, "sex");
		account.age = num(form, "age");
		if (!text(form, "icons").isEmpty()) {
			String[] icons = text(form, "icons").split(",");
			account.userIcon = icons[0];
			account.userIconS = icons[icons.length - 1];
		}
		return userAnswer(account);
	}

	/** Buys use time: one gold a day, added to the stored end time; res is the gold left. */
	private Object putGold(Map<String, String> form) {
		Account account = user(form);
		double gold = decimal(form, "gold");
		if (account == null || gold <= 0 || gold != Math.floor(gold))
			return json("code", 0, "res", "");
		if (account.gold < gold)
			return json("code", 2, "res", "金币不足");
		account.gold -= gold;
		account.toTime += (int) gold * SECONDS_PER_GOLD;
		return json("code", 1, "res", String.valueOf(account.gold));
	}

	/** A plan's reward; res is the new gold total. */
	private Object addGold(Map<String, String> form) {
		Account account = user(form);
		double gold = decimal(form, "gold");
		if (account == null || gold <= 0 || gold > MAX_PLAN_REWARD)
			return json("code", 0, "res", "");
		account.gold += gold;
		return json("code", 1, "res", String.valueOf(account.gold));
	}

	/** res "gold,flowerNum" after buying; code 2 when the gold is not enough. */
	private Object buyFlower(Map<String, String> form) {
		Account account = user(form);
		int flowers = num(form, "flowerNum");
		if (account == null || flowers <= 0)
			return json("code", 0, "res", "");
		if (account.gold < flowers * FLOWER_PRICE)
			return json("code", 2, "res", "金币不足");
		account.gold -= flowers * FLOWER_PRICE;
		account.flowerNum += flowers;
		return json("code", 1, "res", account.gold + "," + account.flowerNum);
	}

	/** A moderator ends another user's time at once. */
	private Object uidDie(Map<String, String> form) {
		Account target = users.get(num(form, "toUid"));
		if (!isAdmin(user(form)) || target == null)
			return json("code", 0, "res", "");
		target.toTime = now() - 1;
		target.ifFirstPay = 1;
		return json("code", 1, "res", "");
	}

	/** Stores file0..fileN (base64) under dir; res is their new names, comma-joined, in order. */
	private Object upFiles(Map<String, String> form) {
		String dir = text(form, "dir");
		if (user(form) == null)
			return json("code", 0, "res", "请先登录~");
		if (!UPLOAD_DIRS.contains(dir) || !form.containsKey("file0"))
			return json("code", 0, "res", "没有可上传的文件~");
		List<String> names = new ArrayList<>();
		for (int i = 0; form.containsKey("file" + i); i++) {
			String original = text(form, "name" + i);
			int dot = original.lastIndexOf('.');
			String name = num(form, "uid") + "_" + nextId++ + (dot >= 0 ? original.substring(dot).replaceAll("[^.A-Za-z0-9]", "") : "");
			AccountServer.files.put(dir + "/" + name, Base64.getDecoder().decode(text(form, "file" + i)));
			names.add(name);
		}
		return json("code", 1, "res", String.join(",", names));
	}

	/** code 304 carries a message for the screen. */
	private Object addShare(Map<String, String> form) {
		Account account = user(form);
		if (account == null)
			return json("code", 304, "res", "请先登录~");
		String[] pics = text(form, "pics").split(",");
		if (text(form, "content").trim().isEmpty() && pics[0].isEmpty())
			return json("code", 304, "res", "哦~发点什么吧~");
		Share share = new Share();
		share.id = nextId++;
		share.uid = account.uid;
		share.addTime = now();
		share.content = text(form, "content");
		share.pic1 = pics[0];
		share.pic1S = pics[pics.length - 1];
		shares.add(0, share);
		return json("code", 1, "res", String.valueOf(share.id));
	}

	private Object deleteShare(Map<String, String> form) {
		Account account = user(form);
		for (Share share : shares) {
			if (share.id == num(form, "id") && account != null && (share.uid == account.uid || isAdmin(account))) {
				shares.remove(share);
				comments.removeIf(c -> c.toaid == share.id);
				return json("code", 1, "res", "");
			}
		}
		return json("code", 0, "res", "");
	}

	/** All posts, or one user's when shareUid is set; newest first, with their comments. */
	private Object getShareList(Map<String, String> form) {
		List<Object> list = new ArrayList<>();
		for (Share s : shares) {
			Account poster = users.get(s.uid);
			if (poster == null || (num(form, "shareUid") != 0 && s.uid != num(form, "shareUid")))
				continue;
			List<Object> shareComments = new ArrayList<>();
			for (Comment c : comments)
				if (c.toaid == s.id)
					shareComments.add(commentJson(c));
			Map<String, Object> item = json("id", s.id, "uid", s.uid, "content", s.content, "pic1", s.pic1,
					"pic1S", s.pic1S, "addTime", s.addTime, "loveNum", loveMsgsTo(s.uid).size(),
					"appCommonList", shareComments);
			item.putAll(posterJson(poster));
			list.add(item);
		}
		return AccountServer.page(list, num(form, "page"));
	}

	/** The AppComment bean's fields. */
	private Map<String, Object> commentJson(Comment c) {
		return json("id", c.id, "toaid", c.toaid, "fromUid", c.fromUid, "nickName", nameOf(users.get(c.fromUid)),
				"content", c.content, "time", c.time);
	}

	/** The comments and replies the user wrote, newest first. */
	private Object getMyCommentList(Map<String, String> form) {
		List<Object> list = new ArrayList<>();
		for (Comment c : comments)
			if (c.fromUid == num(form, "uid"))
				list.add(0, commentJson(c));
		return AccountServer.page(list, num(form, "page"));
	}

	private String nameOf(Account account) {
		return account == null ? "" : account.nickName.isEmpty() ? account.userName : account.nickName;
	}

	private Map<String, Object> posterJson(Account a) {
		return json("userName", a.userName, "nickName", a.nickName, "userIcon", a.userIcon, "userIconS",
				a.userIconS, "sex", a.sex, "age", a.age, "ifFirstPay", a.ifFirstPay);
	}

	/** A comment or a reply (a reply is a comment whose text starts with "@name:"). */
	private Object addComment(Map<String, String> form) {
		Account account = user(form);
		boolean shareExists = shares.stream().anyMatch(s -> s.id == num(form, "toaid"));
		if (account == null || !shareExists || text(form, "content").trim().isEmpty())
			return json("code", 0, "res", "");
		Comment comment = new Comment();
		comment.id = nextId++;
		comment.toaid = num(form, "toaid");
		comment.fromUid = account.uid;
		comment.content = text(form, "content");
		comment.time = now();
		comments.add(comment);
		return json("code", 1, "res", String.valueOf(comment.id));
	}

	/** The comment's writer, the post's owner or a moderator may delete it. */
	private Object deleteComment(Map<String, String> form) {
		Account account = user(form);
		for (Comment c : comments) {
			if (c.id != num(form, "id") || account == null)
				continue;
			boolean ownsShare = shares.stream().anyMatch(s -> s.id == c.toaid && s.uid == account.uid);
			if (c.fromUid == account.uid || ownsShare || isAdmin(account)) {
				comments.remove(c);
				return json("code", 1, "res", "");
			}
		}
		return json("code", 0, "res", "");
	}

	/** The sender's flowers go with the message to the receiver; code 2 when they are not enough. */
	private Object addLoveMsg(Map<String, String> form) {
		Account from = user(form), to = users.get(num(form, "toUid"));
		int flowers = num(form, "flowerNum");
		if (from == null || to == null || flowers < 0)
			return json("code", 0, "res", "");
		if (from.flowerNum < flowers)
			return json("code", 2, "res", "玫瑰花不足");
		from.flowerNum -= flowers;
		to.flowerNum += flowers;
		LoveMsg msg = new LoveMsg();
		msg.id = nextId++;
		msg.fromUid = from.uid;
		msg.toUid = to.uid;
		msg.flowerNum = flowers;
		msg.message = text(form, "message");
		msg.addTime = now();
		loveMsgs.add(0, msg);
		return json("code", 1, "res", String.valueOf(from.flowerNum));
	}

	private List<LoveMsg> loveMsgsTo(int uid) {
		List<LoveMsg> list = new ArrayList<>();
		for (LoveMsg m : loveMsgs)
			if (m.toUid == uid)
				list.add(m);
		return list;
	}

	/** The messages sent to the user, newest first; count is their total. */
	private Object getLoveMsgList(Map<String, String> form) {
		List<Object> list = new ArrayList<>();
		for (LoveMsg m : loveMsgsTo(num(form, "uid"))) {
			Map<String, Object> item = json("id", m.id, "fromUid", m.fromUid, "toUid", m.toUid, "message",
					m.message, "flowerNum", m.flowerNum, "addTime", m.addTime);
			if (users.containsKey(m.fromUid))
				item.putAll(posterJson(users.get(m.fromUid)));
			list.add(item);
		}
		return AccountServer.page(list, num(form, "page"));
	}
}
