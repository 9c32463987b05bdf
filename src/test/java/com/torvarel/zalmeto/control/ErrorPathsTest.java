/*
 * Sends one call of each kind through CommonUserControler under three failures: no active network,
 * nothing listening on the server port, and a server that answers HTML. It then checks the code
 * each callback gets. Register and login answer "0" and "-1" when no answer arrives and "500" when
 * the answer can't be parsed. The other calls answer -1 in all three cases. Tests that stop the
 * server call startServer in finally so later tests find it running.
 */
package com.torvarel.zalmeto.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import accountserver.AccountServer;
import android.content.Context;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;
import com.synobex.moudle_goods_and_orders.bean.Goods;

import java.net.InetSocketAddress;
import java.util.Arrays;

import org.junit.Test;

/** No network, a failing request and an unreadable answer give each callback its failure code. */
public class ErrorPathsTest extends ServerCalls {
	/** The answers of one call of each kind, in order. */
	private void assertFailures(String registerCode, String loginCode, int refreshCode) {
		// uid 1 makes the user look logged in, so calls that need a uid are tried rather than
		// refused for that reason.
		context.getSharedPreferences("userInfo", Context.MODE_PRIVATE).edit().putInt("uid", 1).commit();
		Goods goods = new Goods();
		goods.setId(1);
		assertEquals(registerCode, user(c -> controler.doRegister(account("lee", "secret1", "x"), c))[0]);
		Object[] login = user(c -> controler.doLogin(account("lee", "secret1", ""), c));
		assertEquals(loginCode, login[0]);
		assertNull(login[1]);
		assertEquals(refreshCode, refresh());
		// Only the code and the list are compared; the third entry, the map, is not checked.
		assertEquals(Arrays.asList(-1, null), Arrays.asList(list(c -> controler.getGoodsListByPage(1, c))).subList(0, 2));
		assertEquals(Arrays.asList(-1, ""), Arrays.asList(string(c -> controler.buyFlower("1", c))));
		assertEquals(-1, string(c -> controler.doOrCancelCollect(goods, c))[0]);
	}

	@Test
	public void noNetworkAnswersAtOnce() {
		// With no active network info, the controls see no connection.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFailures("0", "-1", -1);
	}

	@Test
	public void aFailingRequestAnswersFailure() throws Exception {
		AccountServer.stop();
		try {
			assertFailures("0", "-1", -1);
		} finally {
			startServer();
		}
	}

	@Test
	public void anUnreadableAnswerAnswersFailure() throws Exception {
		AccountServer.stop();
		// Takes the port freed by stop() and answers 200 with an HTML page on every path.
		HttpServer garbled = HttpServer.create(new InetSocketAddress("127.0.0.1", AccountServer.PORT), 0);
		garbled.createContext("/", exchange -> {
			byte[] body = "<html>oops</html>".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		garbled.start();
		try {
			assertFailures("500", "500", -1);
		} finally {
			garbled.stop(0);
			startServer();
		}
	}
}
