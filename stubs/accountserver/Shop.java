/*
 * Part of the account server stand-in (see AccountServer): the goods shop (paged list, search,
 * collections, orders), learning resources, and the billing stand-in. Goods priced in gold or
 * flowers are paid from the buyer's own balance when the order is made; money payments
 * (Goods/payRes) stay unpaid unless a test calls AccountServer.markPaid, and recharges
 * (Extend/commonPay) unless a test calls AccountServer.markRechargePaid.
 */
package accountserver;

import static accountserver.AccountServer.json;
import static accountserver.AccountServer.now;
import static accountserver.AccountServer.num;
import static accountserver.AccountServer.text;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class Shop {
	/** Goods.priceType: 1 money (yuan), 2 gold, 3 flowers. */
	static final int MONEY = 1, GOLD = 2, FLOWERS = 3;
	static final String[] PRICE_NAMES = { "", "元", "金币", "玫瑰" };

	static class Goods {
		int id, cid, priceType, salnum, ctime = now(), forApp = 1;
		String typeName, title, content, addtionCon = "", img = "", url = "";
		double price, oldPrice;
	}

	static class Order {
		int id, uid, gid, priceType, ctime;
		double price;
		String payFor;
		boolean paid;
	}

	static class Resource {
		int id, ifFree;
		String showName, fileName;
	}

	final List<Goods> goods = new ArrayList<>();
	final List<Order> orders = new ArrayList<>();
	final List<Resource> resources = new ArrayList<>();
	/** "uid:gid" of each collected goods */
	final Set<String> collects = new HashSet<>();
	/** devices whose next recharge a test marked paid */
	private final Set<String> paidRecharges = new HashSet<>();
	private int nextId = 1;

	Shop(Map<String, AccountServer.Action> routes) {
		goods(1, "学习用品", MONEY, 29.9, 39.9, "错题本套装", "A5 活页错题本三本，附分类标签。");
		goods(1, "学习用品", MONEY, 12.5, 15, "计时番茄钟", "25 分钟专注计时器，静音。");
		goods(2, "礼品", GOLD, 30, 30, "文具礼包", "用金币兑换的一套学习文具。");
		goods(2, "礼品", GOLD, 1, 1, "学习贴纸", "完成计划奖励的小贴纸，一金币一张。");
		goods(3, "心意", FLOWERS, 2, 2, "鼓励卡片", "用两朵玫瑰换一张鼓励卡片。");
		goods(3, "心意", FLOWERS, 5, 5, "学习伙伴徽章", "送给坚持学习的伙伴。");
		goods(1, "书籍", MONEY, 45, 58, "高效学习方法", "讲计划、复习与专注的方法书。");
		resource("学习计划入门（视频）", "intro.mp4", 1);
		resource("番茄工作法讲解", "pomodoro.mp4", 1);
		resource("考前复习策略", "review.mp4", 0);
		routes.put("Goods/getGoodsList", form -> AccountServer.page(goodsFor(num(form, "uid"), ""), num(form, "page")));
		routes.put("Goods/searchGoods", form -> AccountServer.page(goodsFor(num(form, "uid"), text(form, "word").trim()), num(form, "page")));
		routes.put("Goods/getCollectList", this::getCollectList);
		routes.put("Goods/getOrderList", this::getOrderList);
		routes.put("Goods/doCollect", form -> collect(form, true));
		routes.put("Goods/cancelCollect", form -> collect(form, false));
		routes.put("Goods/addCommonOrderAndDetail", this::addOrder);
		routes.put("Goods/payRes", this::payRes);
		routes.put("Extend/commonPay", this::commonPay);
		routes.put("Resource/getResourceList", this::getResourceList);
	}

	private void goods(int cid, String typeName, int priceType, double price, double oldPrice, String title, String content) {
		Goods g = new Goods();
		g.id = nextId++;
		g.cid = cid;
		g.typeName = typeName;
		g.priceType = priceType;
		g.price = price;
		g.oldPrice = oldPrice;
		g.title = title;
		g.content = content;
		goods.add(g);
	}

	private void resource(String showName, String fileName, int ifFree) {
		Resource r = new Resource();
		r.id = nextId++;
		r.showName = showName;
		r.fileName = fileName;
		r.ifFree = ifFree;
		resources.add(r);
		AccountServer.files.put("video/" + fileName, ("placeholder video " + fileName).getBytes());
	}

	int collectNum(int uid) {
		int n = 0;
		for (Goods g : goods)
			n += collects.contains(uid + ":" + g.id) ? 1 : 0;
		return n;
	}

	int orderNum(int uid) {
		return (int) orders.stream().filter(o -> o.uid == uid).count();
	}

	void markPaid(int orderId) {
		for (Order o : orders)
			if (o.id == orderId)
				o.paid = true;
	}

	private boolean bought(int uid, int gid) {
		return orders.stream().anyMatch(o -> o.uid == uid && o.gid == gid && o.paid);
	}

	/** The Goods bean's fields, with collect and hasBuy for this user. */
	private Map<String, Object> goodsJson(Goods g, int uid) {
		return json("id", g.id, "cid", g.cid, "typeName", g.typeName, "priceType", g.priceType,
				"priceTypeName", PRICE_NAMES[g.priceType], "forApp", g.forApp, "title", g.title, "content", g.content,
				"addtionCon", g.addtionCon, "img", g.img, "url", g.url, "ctime", g.ctime, "salnum", g.salnum,
				"price", g.price, "oldPrice", g.oldPrice, "historyPrice", g.oldPrice,
				"collect", collects.contains(uid + ":" + g.id), "hasBuy", bought(uid, g.id));
	}

	private List<Object> goodsFor(int uid, String word) {
		List<Object> list = new ArrayList<>();
		for (Goods g : goods)
			if (word.isEmpty() || g.title.contains(word) || g.content.contains(word) || g.typeName.contains(word))
				list.add(goodsJson(g, uid));
		return list;
	}

	private Goods find(int gid) {
		for (Goods g : goods)
			if (g.id == gid)
				return g;
		return null;
	}

	private Object getCollectList(Map<String, String> form) {
		int uid = num(form, "uid");
		List<Object> list = new ArrayList<>();
		for (Goods g : goods)
			if (collects.contains(uid + ":" + g.id))
				list.add(goodsJson(g, uid));
		return AccountServer.page(list, num(form, "page"));
	}

	/** The user's orders, newest first: the goods with the order's price as oldPrice and paid as hasBuy. */
	private Object getOrderList(Map<String, String> form) {
		int uid = num(form, "uid");
		List<Object> list = new ArrayList<>();
		for (int i = orders.size() - 1; i >= 0; i--) {
			Order o = orders.get(i);
			if (o.uid != uid)
				continue;
			Map<String, Object> item = goodsJson(find(o.gid), uid);
			item.put("oldPrice", o.price);
			item.put("hasBuy", o.paid);
			list.add(item);
		}
		return AccountServer.page(list, num(form, "page"));
	}

	/** Answers code and msg (GoodsController hands the JSON to its caller). */
	private Object collect(Map<String, String> form, boolean add) {
		Goods g = find(num(form, "gid"));
		if (AccountServer.accounts.user(form) == null || g == null)
			return json("code", 0, "msg", "");
		String key = num(form, "uid") + ":" + g.id;
		if (add)
			collects.add(key);
		else
			collects.remove(key);
		return json("code", 1, "msg", add ? "收藏成功~" : "已取消收藏~");
	}

	/**
	 * Makes an order at the server's price. Gold or flower goods are paid at once from the
	 * buyer's balance (code 2 when it is not enough); money goods wait unpaid for the billing.
	 */
	private Object addOrder(Map<String, String> form) {
		Accounts.Account buyer = AccountServer.accounts.user(form);
		Goods g = find(num(form, "gid"));
		if (buyer == null || g == null)
			return json("code", 0, "msg", "下单失败~");
		if ((g.priceType == GOLD && buyer.gold < g.price) || (g.priceType == FLOWERS && buyer.flowerNum < g.price))
			return json("code", 2, "msg", g.priceType == GOLD ? "金币不足~" : "玫瑰花不足~");
		Order o = new Order();
		o.id = nextId++;
		o.uid = buyer.uid;
		o.gid = g.id;
		o.priceType = g.priceType;
		o.price = g.price;
		o.payFor = text(form, "payFor");
		o.ctime = now();
		if (g.priceType == GOLD)
			buyer.gold -= g.price;
		if (g.priceType == FLOWERS)
			buyer.flowerNum -= (int) g.price;
		o.paid = g.priceType != MONEY;
		if (o.paid)
			g.salnum++;
		orders.add(o);
		return json("code", 1, "msg", o.paid ? "兑换成功~" : "订单已生成，待支付~", "orderId", o.id,
				"gold", buyer.gold, "flowerNum", buyer.flowerNum);
	}

	/** The billing stand-in's answer for an order: unpaid (code 0) unless a test marked it paid. */
	private Object payRes(Map<String, String> form) {
		for (Order o : orders)
			if (o.id == num(form, "orderId") && o.uid == num(form, "uid"))
				return o.paid ? json("code", 1, "msg", "支付成功~")
						: json("code", 0, "msg", "未支付~");
		return json("code", 0, "msg", "没有此订单~");
	}

	/** For tests: the next recharge from this device is paid; nothing else ever pays one. */
	void markRechargePaid(String driverCode) {
		paidRecharges.add(driverCode);
	}

	/**
	 * The billing stand-in for a recharge: recorded and unpaid, no gold. Only a recharge a test
	 * marked paid goes through, and makes the device's accounts paying users (ifFirstPay 0).
	 */
	private Object commonPay(Map<String, String> form) {
		String driverCode = text(form, "driverCode");
		boolean paid = paidRecharges.remove(driverCode);
		if (!paid)
			return json("code", 0, "res", "未支付");
		for (Accounts.Account a : AccountServer.accounts.users.values())
			if (!driverCode.isEmpty() && driverCode.equals(a.driverCode))
				a.ifFirstPay = 0;
		return json("code", 1, "res", "支付成功~");
	}

	private Object getResourceList(Map<String, String> form) {
		List<Object> list = new ArrayList<>();
		for (Resource r : resources)
			list.add(json("id", r.id, "showName", r.showName, "fileName", r.fileName, "ifFree", r.ifFree,
					"downUrl", AccountServer.fileUrl("video", r.fileName)));
		return AccountServer.page(list, num(form, "page"));
	}
}
