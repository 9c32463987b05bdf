/*
 * Tests the shop screens on a freshly registered user. earnGold brings the balance used in the
 * shop. goodsTab reopens the main screen so that the saved config shows the goods tab. details
 * opens a goods screen, and close hands its result back to the main screen as a real return would,
 * so a purchase shows in the list row. The goods list pages in fives: the first pull gives 5,
 * scrolling brings the rest up to 7, and a further scroll ends with the bottom toast. Resources
 * are tested by putting ResourceFragment straight into the main screen's container.
 */
package com.torvarel.zalmeto.StudyPlan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.synobex.moudle_goods_and_orders.activity.GoodsInfoActivity;
import com.synobex.moudle_goods_and_orders.bean.Goods;
import com.torvarel.zalmeto.bean.Resource;
import com.torvarel.zalmeto.fragment.GoodsFragment;
import com.torvarel.zalmeto.fragment.ResourceFragment;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.shadows.ShadowVideoView;

/**
 * The goods tab (pages, search, collect, buy with gold, flowers or money, the collections
 * and orders screens), and the resources list with its VIP check and the video player.
 * Money payments stay unpaid (the billing stand-in); gold comes from plan rewards, flowers are
 * bought with it.
 */
public class ShopScreensTest extends UserSteps {

	private static String text(View screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static Goods goods(ListView list, int position) {
		// The list's adapter items are Goods objects, so a position gives the goods behind that
		// row.
		return (Goods) list.getItemAtPosition(position);
	}

	/** Types a word into the goods tab's search box and presses the keyboard's search key. */
	private static void search(MainActivity main, String word) {
		EditText box = main.findViewById(R.id.etSearch);
		box.setText(word);
		// onEditorAction with the search action fires the box's editor listener, as the keyboard
		// key would.
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		idle();
	}

	/** The goods tab, as the main screen shows it once the server's config (threeShow) is saved. */
	private ListView goodsTab() throws Exception {
		// The first opening saves the server's config. Destroying it and opening again lets the
		// goods tab show from that saved config.
		openMain();
		launcher.pause().stop().destroy();
		MainActivity screen = openMain();
		Dialog noTime = shownDialog();
		// The dialog about use time is declined so the tab can be tapped.
		noTime.findViewById(R.id.ok_cancel_no).performClick();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.lyResourceP).getVisibility());
		tap(screen, R.id.lyResource);
		assertTrue(screen.getFragmentManager().findFragmentById(R.id.contain) instanceof GoodsFragment);
		ListView list = screen.findViewById(R.id.lvGoodsList);
		// Five rows are one page, which shows the first pull has arrived.
		waitFor(() -> items(list) == 5);
		return list;
	}

	/** Opens the details of the goods in the first row, and hands its result back when it closes. */
	private GoodsInfoActivity details(ListView list) throws Exception {
		tap(row(list, 0), R.id.tvGotoDetail);
		// follow returns the activity the main screen started, here the details screen.
		return follow(launcher.get());
	}

	private void close(GoodsInfoActivity info) {
		// The request intent is rebuilt so receiveResult can route the result to the main screen's
		// onActivityResult.
		Intent request = new Intent(launcher.get(), GoodsInfoActivity.class);
		info.finish();
		// A result is passed on only when the details screen set one. Idling then lets the list
		// row update.
		if (shadowOf(info).getResultIntent() != null)
			shadowOf(launcher.get()).receiveResult(request, shadowOf(info).getResultCode(), shadowOf(info).getResultIntent());
		idle();
	}

	@Test
	public void theGoodsTabPagesSearchesCollectsBuysWithGoldAndListsCollectionsAndOrders() throws Exception {
		register("shopper");
		earnGold(2);
		ListView list = goodsTab();
		// The first scroll brings a second page, for 7 rows in all. The next scroll finds nothing
		// more and shows the bottom toast.
		scrollToEnd(list);
		waitFor(() -> items(list) == 7);
		scrollToEnd(list);
		waitForToast("已经到底了~");

		search(launcher.get(), "贴纸");
		waitFor(() -> items(list) == 1 && goods(list, 0).getTitle().equals("学习贴纸"));
		// Collecting from the row marks the list's own Goods object as collected.
		tap(row(list, 0), R.id.imgCollect);
		waitForToast("收藏成功~");
		assertTrue(goods(list, 0).isCollect());

		GoodsInfoActivity info = details(list);
		assertEquals("已收藏", text(info.getWindow().getDecorView(), R.id.tvCollect));
		assertEquals("1.0 金币", text(info.getWindow().getDecorView(), R.id.tvGoodsPrice));
		// The balance here is 1.5 gold; the price of 1.0 leaves the 0.5 checked after buying.
		assertEquals("学习币余额：1.5    玫瑰花：0", text(info.getWindow().getDecorView(), R.id.tvBalance));
		tap(info, R.id.btnBuy);
		waitFor(() -> text(info.getWindow().getDecorView(), R.id.tvPayResult).equals("购买成功~"));
		assertEquals(View.VISIBLE, info.findViewById(R.id.tvHasBuy).getVisibility());
		assertEquals("学习币余额：0.5    玫瑰花：0", text(info.getWindow().getDecorView(), R.id.tvBalance));
		// The purchase writes the new 0.5 balance to the gold preference as well as to the screen.
		assertEquals(0.5f, prefs().getFloat("gold", 0), 1e-6);
		close(info);
		// The row shows as bought only through the result that close passed back.
		assertTrue(goods(list, 0).isHasBuy());

		MainActivity screen = launcher.get();
		tap(screen, R.id.lyUser);
		tap(screen, R.id.rlCollet);
		CollectActivity collect = follow(screen);
		ListView collected = collect.findViewById(R.id.lvGoodsList);
		waitFor(() -> items(collected) == 1);
		assertEquals("学习贴纸", goods(collected, 0).getTitle());
		assertTrue(goods(collected, 0).isHasBuy());
		collect.finish();

		tap(screen, R.id.rlOrder);
		OrdersActivity orders = follow(screen);
		ListView ordered = orders.findViewById(R.id.lvGoodsList);
		waitFor(() -> items(ordered) == 1);
		View order = row(ordered, 0);
		assertEquals("学习贴纸", text(order, R.id.tvTitle));
		assertEquals("实付: 1.0 金币", text(order, R.id.tvMoney));
		// Order rows hide the collect control and show the price actually paid.
		assertEquals(View.GONE, order.findViewById(R.id.rlCollect).getVisibility());
	}

	@Test
	public void searchPagesByItsWordFlowersBuyFlowerGoodsMoneyStaysUnpaidAndShortBalancesRefuse() throws Exception {
		register("buyer");
		earnGold(4);
		// answer returns the callback's values, with code 1 first on success. Two flowers are
		// bought with gold before the tab opens.
		assertEquals(1, answer(c -> client().buyFlower("2", c))[0]);
		ListView list = goodsTab();

		// a search of two pages goes on with its word
		search(launcher.get(), "学习");
		// A search for this word spans two pages: 5 rows, then 1 more after the scroll.
		waitFor(() -> items(list) == 5);
		scrollToEnd(list);
		waitFor(() -> items(list) == 6);
		Set<Integer> ids = new HashSet<>();
		for (int i = 0; i < 6; i++) {
			Goods found = goods(list, i);
			// The ids are distinct, so the second page repeats nothing from the first. Each item
			// holds the word in its title, content or type name.
			assertTrue(ids.add(found.getId()));
			assertTrue((found.getTitle() + found.getContent() + found.getTypeName()).contains("学习"));
		}
		scrollToEnd(list);
		waitForToast("已经到底了~");

		search(launcher.get(), "鼓励");
		waitFor(() -> items(list) == 1);
		GoodsInfoActivity info = details(list);
		assertEquals("学习币余额：1.0    玫瑰花：2", text(info.getWindow().getDecorView(), R.id.tvBalance));
		tap(info, R.id.btnBuy);
		waitFor(() -> text(info.getWindow().getDecorView(), R.id.tvPayResult).equals("购买成功~"));
		// The flower goods costs the 2 roses held, so flowerNum drops from 2 to 0.
		assertEquals(0, prefs().getInt("flowerNum", -1));
		close(info);

		search(launcher.get(), "徽章");
		waitFor(() -> items(list) == 1);
		GoodsInfoActivity badge = details(list);
		tap(badge, R.id.btnBuy);
		// With no roses left, the badge is refused.
		waitFor(() -> text(badge.getWindow().getDecorView(), R.id.tvPayResult).equals("玫瑰花不足~"));
		close(badge);

		search(launcher.get(), "文具");
		waitFor(() -> items(list) == 1);
		GoodsInfoActivity gift = details(list);
		tap(gift, R.id.btnBuy);
		waitFor(() -> text(gift.getWindow().getDecorView(), R.id.tvPayResult).equals("学习币不足~"));
		// The 1.0 gold is too little for this gift, and the refused buy leaves the balance
		// unchanged.
		assertEquals(1.0f, prefs().getFloat("gold", 0), 1e-6);
		close(gift);

		search(launcher.get(), "方法书");
		waitFor(() -> items(list) == 1);
		GoodsInfoActivity book = details(list);
		assertEquals("￥45.0 元", text(book.getWindow().getDecorView(), R.id.tvGoodsPrice));
		tap(book, R.id.btnBuy);
		// A money price is left unpaid: the goods is not marked bought, and the buy button stays
		// enabled.
		waitFor(() -> text(book.getWindow().getDecorView(), R.id.tvPayResult).equals("未支付~"));
		assertEquals(View.GONE, book.findViewById(R.id.tvHasBuy).getVisibility());
		assertTrue(book.findViewById(R.id.btnBuy).isEnabled());
		close(book);
		assertFalse(goods(list, 0).isHasBuy());

		MainActivity screen = launcher.get();
		tap(screen, R.id.lyUser);
		tap(screen, R.id.rlOrder);
		OrdersActivity orders = follow(screen);
		ListView ordered = orders.findViewById(R.id.lvGoodsList);
		waitFor(() -> items(ordered) == 2);
		// The money order was placed last yet sits in row 0, so orders are listed newest first. It
		// is unpaid, while the flower order below it is bought.
		assertEquals("实付: ￥45.0 元", text(row(ordered, 0), R.id.tvMoney));
		assertFalse(goods(ordered, 0).isHasBuy());
		assertEquals("实付: 2.0 玫瑰", text(row(ordered, 1), R.id.tvMoney));
		assertTrue(goods(ordered, 1).isHasBuy());
		orders.finish();

		// collected on the goods tab, cancelled on the collections screen
		tap(screen, R.id.lyResource);
		ListView again = screen.findViewById(R.id.lvGoodsList);
		waitFor(() -> items(again) == 5);
		// This time collecting goes through the rlCollect area rather than the image.
		tap(row(again, 0), R.id.rlCollect);
		waitForToast("收藏成功~");
		tap(screen, R.id.lyUser);
		tap(screen, R.id.rlCollet);
		CollectActivity collect = follow(screen);
		ListView collected = collect.findViewById(R.id.lvGoodsList);
		waitFor(() -> items(collected) == 1);
		tap(row(collected, 0), R.id.imgCollect);
		waitForToast("已取消收藏~");
		assertFalse(goods(collected, 0).isCollect());
		collect.finish();
		// Reopening the collections screen shows its empty notice with no rows, so the cancel
		// reached the server.
		CollectActivity reopened = open(new Intent(app, CollectActivity.class));
		waitFor(() -> reopened.findViewById(R.id.tvCenterShow).getVisibility() == View.VISIBLE);
		assertEquals(0, items(reopened.findViewById(R.id.lvGoodsList)));

		// all seven collected: a next page that failed for want of network comes with the next pull
		for (int page = 1; page <= 2; page++)
			for (Object found : goodsPage(page))
				assertEquals(1, answer(c -> client().doOrCancelCollect((Goods) found, c))[0]);
		CollectActivity all = open(new Intent(app, CollectActivity.class));
		ListView allList = all.findViewById(R.id.lvGoodsList);
		waitFor(() -> items(allList) == 5);
		// The scroll made without network loads nothing. The next pull still fetches that page,
		// reaching 7 rows.
		withoutNetwork(() -> scrollToEnd(allList));
		scrollToEnd(allList);
		waitFor(() -> items(allList) == 7);
	}

	private List<?> goodsPage(int page) {
		AtomicReference<List<?>> box = new AtomicReference<>();
		// The client answers on a callback, so its list is boxed and waited for.
		client().getGoodsListByPage(page, (code, list, map) -> box.set(list));
		waitFor(() -> box.get() != null);
		return box.get();
	}

	/** Nothing in the program shows ResourceFragment (MainActivity's resource tab shows the goods): the test puts it in the main screen's container. */
	private ListView resourceTab(MainActivity screen) {
		screen.getFragmentManager().beginTransaction().replace(R.id.contain, new ResourceFragment()).commit();
		idle();
		ListView list = screen.findViewById(R.id.lvResourceList);
		// Three rows means the resource list has loaded.
		waitFor(() -> items(list) == 3);
		return list;
	}

	@Test
	public void resourcesPlayFreeVideosAndKeepTheOthersForVips() throws Exception {
		register("learner");
		MainActivity screen = buyADay();
		ListView list = resourceTab(screen);
		// Scrolling straight to the bottom toast shows that all three resources come in one page.
		scrollToEnd(list);
		waitForToast("已经到底了~");
		View free = row(list, 0);
		assertEquals("学习计划入门（视频）", text(free, R.id.tvShowName));
		assertEquals(View.VISIBLE, free.findViewById(R.id.btnPlay).getVisibility());
		View paid = row(list, 2);
		// The paid resource hides the play button and shows the one that leads to the VIP check.
		assertEquals(View.GONE, paid.findViewById(R.id.btnPlay).getVisibility());
		assertEquals(View.VISIBLE, paid.findViewById(R.id.btnNoPlay).getVisibility());

		tap(paid, R.id.btnNoPlay);
		Dialog vip = shownDialog();
		assertEquals("仅终身免费用户拥有此特权，是否认证为VIP?", dialogText(vip));
		// Agreeing in the VIP dialog opens the recharge screen.
		vip.findViewById(R.id.ok_cancel_yes).performClick();
		assertTrue(follow(screen) instanceof RechargeActivity);
		vip.dismiss();

		// the video starts where the user left it last time
		app.getSharedPreferences("videoInfo", Context.MODE_PRIVATE).edit().putInt("intro.mp4", 4000).commit();
		tap(row(list, 0), R.id.btnPlay);
		PlayVideoActivity player = follow(screen);
		Resource played = (Resource) player.getIntent().getSerializableExtra("resourceObj");
		VideoView video = player.findViewById(R.id.mVideoView);
		ShadowVideoView shadow = shadowOf(video);
		assertEquals(played.getDownUrl(), shadow.getVideoPath());
		assertTrue(played.getDownUrl().endsWith("/video/intro.mp4"));
		assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
		shadow.getOnPreparedListener().onPrepared(null);
		assertEquals(4000, video.getCurrentPosition());
		assertEquals(View.GONE, player.findViewById(R.id.lyProgressBar).getVisibility());
		// After a seek to 9000, back finishes the player and saves 9000 under the same key.
		video.seekTo(9000);
		// keys other than back go on to the system
		assertFalse(player.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_VOLUME_UP)));
		player.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
		assertTrue(player.isFinishing());
		assertEquals(9000, app.getSharedPreferences("videoInfo", Context.MODE_PRIVATE).getInt("intro.mp4", 0));
	}

	@Test
	public void resourcesAskGuestsToLogInAndExpiredUsersToExtend() throws Exception {
		// A guest who taps play gets the login prompt and no player.
		MainActivity guest = openMain();
		ListView list = resourceTab(guest);
		tap(row(list, 0), R.id.btnPlay);
		assertEquals("注册登陆之后，使用更多功能~", dialogText(shownDialog()));

		register("lapsed");
		// The screen opened at registration is destroyed, so the next main screen checks the
		// user's use time. Its dialog is declined so the list can be reached.
		launcher.pause().stop().destroy();
		MainActivity screen = openMain();
		shownDialog().findViewById(R.id.ok_cancel_no).performClick();
		ListView lapsed = resourceTab(screen);
		tap(row(lapsed, 0), R.id.btnPlay);
		Dialog noTime = shownDialog();
		assertEquals("您的使用时间已到期", dialogText(noTime));
		noTime.findViewById(R.id.ok_cancel_yes).performClick();
		assertTrue(follow(screen) instanceof RechargeActivity);
	}
}
