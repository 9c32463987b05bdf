/*
 * Runs the goods, collection, order and resource calls against the account server. goodsCall wraps
 * GoodsController's four-method callback so it blocks like the base helpers: finish stores the
 * JSON answer, and failer stores {"failed": true}. Tests register a fresh account, then check
 * paging and search, collecting and cancelling, an order paid with gold against one left unpaid
 * until the test marks it paid, and that a resource's download URL serves its file.
 */
package com.torvarel.zalmeto.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import accountserver.AccountServer;
import android.content.Context;

import com.synobex.moudel_app_property.config.interf.ResponseFromServer;
import com.synobex.moudle_goods_and_orders.bean.Goods;
import com.synobex.moudle_goods_and_orders.controller.GoodsController;
import com.torvarel.zalmeto.bean.Resource;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.Test;

/** Goods, collections, orders with the billing stand-in, and resources against the stand-in. */
public class ShopTest extends ServerCalls {
	/** GoodsController's answer (a JSON object with "failed" set when failer() ran). */
	private static JSONObject goodsCall(Consumer<ResponseFromServer> call) {
		AtomicReference<JSONObject> box = new AtomicReference<>();
		call.accept(new ResponseFromServer() {
			public void loading() {
			}

			public void finish(JSONObject resJSON, String tag) {
				box.set(resJSON);
			}

			public void failer() {
				box.set(new JSONObject(Map.of("failed", true)));
			}

			public void loadingEnd() {
			}
		});
		return await(box);
	}

	private List<?> goods(int page) {
		return (List<?>) list(c -> controler.getGoodsListByPage(page, c))[1];
	}

	@Test
	public void goodsByPageAndWordCollectAndCancel() {
		register("hal");
		Object[] first = list(c -> controler.getGoodsListByPage(1, c));
		assertEquals(1, first[0]);
		assertEquals(5, ((List<?>) first[1]).size());
		// Five goods per page and totalPage 2; page 2 holds the other two, so seven goods in all.
		assertEquals(2, ((Map<?, ?>) first[2]).get("totalPage"));
		assertEquals(2, goods(2).size());
		List<?> found = (List<?>) list(c -> controler.getGoodsListByWordAndPage("贴纸", 1, c))[1];
		assertEquals(1, found.size());
		Goods sticker = (Goods) found.get(0);
		assertEquals(2, sticker.getPriceType());

		// uid 0 reads as logged out, and the collect call answers -1.
		context.getSharedPreferences("userInfo", Context.MODE_PRIVATE).edit().putInt("uid", 0).commit();
		assertEquals(-1, string(c -> controler.doOrCancelCollect(sticker, c))[0]);
		// Logging in stores the account's uid again, so collecting now succeeds.
		user(c -> controler.doLogin(account("hal", "secret1", ""), c));
		Object[] collected = string(c -> controler.doOrCancelCollect(sticker, c));
		assertEquals(1, collected[0]);
		assertEquals("收藏成功~", collected[1]);
		List<?> collects = (List<?>) list(c -> controler.getGoodsListByPageOnlyCollect(1, c))[1];
		assertTrue(((Goods) collects.get(0)).isCollect());
		// With collect set, the same call cancels, and the collected list is then empty.
		sticker.setCollect(true);
		assertEquals(1, string(c -> controler.doOrCancelCollect(sticker, c))[0]);
		assertEquals(0, ((List<?>) list(c -> controler.getGoodsListByPageOnlyCollect(1, c))[1]).size());
	}

	@Test
	public void ordersPayWithGoldOrWaitForTheBilling() throws Exception {
		int uid = register("ivy").getUid();
		GoodsController shop = new GoodsController(context);
		Goods sticker = (Goods) ((List<?>) list(c -> controler.getGoodsListByWordAndPage("贴纸", 1, c))[1]).get(0);
		// A new account has no gold, so the first try answers code 2.
		assertEquals(2, goodsCall(r -> shop.addCommonOrderAndDetail(sticker, uid, "GoodsBuy", r)).getInt("code"));
		earnGold(2);
		JSONObject paidWithGold = goodsCall(r -> shop.addCommonOrderAndDetail(sticker, uid, "GoodsBuy", r));
		assertEquals("兑换成功~", paidWithGold.getString("msg"));
		// Two rewards give 0.75 × 2 = 1.5 gold; 0.5 is left, so the sticker cost 1.
		assertEquals(0.5, paidWithGold.getDouble("gold"), 1e-9);

		Goods book = (Goods) ((List<?>) list(c -> controler.getGoodsListByWordAndPage("方法书", 1, c))[1]).get(0);
		assertEquals(1, book.getPriceType());
		JSONObject order = goodsCall(r -> shop.addCommonOrderAndDetail(book, uid, "GoodsBuy", r));
		String orderId = order.getString("orderId");
		assertEquals("订单已生成，待支付~", order.getString("msg"));
		// While the order is unpaid, payRes answers code 0.
		assertEquals(0, goodsCall(r -> shop.payRes(uid, "45", "GoodsBuy", orderId, r)).getInt("code"));
		List<?> orders = (List<?>) list(c -> controler.getGoodsListByPageOnlyOrder(1, c))[1];
		assertEquals(2, orders.size());
		// Entry 0 is the book order, still not bought; the sticker bought with gold is the other
		// order.
		assertFalse(((Goods) orders.get(0)).isHasBuy());

		// markPaid is the only thing that pays an order, so the next payRes answers code 1.
		AccountServer.markPaid(Integer.parseInt(orderId));
		assertEquals(1, goodsCall(r -> shop.payRes(uid, "45", "GoodsBuy", orderId, r)).getInt("code"));
		assertTrue(((Goods) ((List<?>) list(c -> controler.getGoodsListByPageOnlyOrder(1, c))[1]).get(0)).isHasBuy());
		assertEquals(1, refresh());
		// Refreshing the user info stores orderNum 2 in the preferences.
		assertEquals(2, context.getSharedPreferences("userInfo", Context.MODE_PRIVATE).getInt("orderNum", 0));
	}

	@Test
	public void anOrderThatCannotBeSentEndsItsLoading() {
		StringBuilder calls = new StringBuilder();
		// A blank Goods with uid 0 can't be sent. The check runs right after the call returns, so
		// loading, failer and loadingEnd have already run in that order, and finish never ran.
		new GoodsController(context).addCommonOrderAndDetail(new Goods(), 0, "GoodsBuy", new ResponseFromServer() {
			public void loading() {
				calls.append("loading ");
			}

			public void finish(JSONObject resJSON, String tag) {
				calls.append("finish ");
			}

			public void failer() {
				calls.append("failer ");
			}

			public void loadingEnd() {
				calls.append("loadingEnd");
			}
		});
		assertEquals("loading failer loadingEnd", calls.toString());
	}

	@Test
	public void resourcesFreeAndNotWithTheirFiles() throws Exception {
		register("jon");
		Object[] answer = list(c -> controler.getResourceListByPage(1, c));
		List<?> resources = (List<?>) answer[1];
		assertEquals(3, resources.size());
		assertEquals(1, ((Resource) resources.get(0)).getIfFree());
		// Entry 0 is free and entry 2 is not; entry 0's download URL serves its file's text.
		assertEquals(0, ((Resource) resources.get(2)).getIfFree());
		assertEquals("placeholder video intro.mp4", fetch(((Resource) resources.get(0)).getDownUrl()));
	}
}
