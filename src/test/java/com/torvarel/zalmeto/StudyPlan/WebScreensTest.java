/*
 * Drives the app's web screen, its message screen and ArticleControl through Robolectric, checking
 * what each loads or shows and, where a page address is involved, fetching that page over HTTP to
 * confirm the server really serves it. Tests that open a screen directly rather than through
 * openMain first set the "ifHaveGuide" preference themselves, as openMain does. Registration,
 * opening intents, taps, toasts and preferences come from the inherited helpers.
 */
package com.torvarel.zalmeto.StudyPlan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.torvarel.zalmeto.bean.Article;
import com.torvarel.zalmeto.control.ArticleControl;
import com.torvarel.zalmeto.control.BaseControl;

import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

/**
 * The web page (WebActivity, here from the user tab's privacy link), leaving a message
 * (LeaveWordActivity: nothing in the program starts it, so its intent does) and the article list
 * with its cache (ArticleControl has no screen: through the control).
 */
public class WebScreensTest extends UserSteps {

	/**
	 * Reads the whole body at url as UTF-8 text and closes the stream even if reading fails, so a
	 * test can check the content behind an address the app uses.
	 */
	private static String fetch(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	@Test
	public void thePrivacyLinkOpensItsPageInTheAppsWebScreen() throws Exception {
		register("reader");
		MainActivity screen = openMain();
		tap(screen, R.id.lyUser);
		tap(screen, R.id.rlPrivacy);
		WebActivity web = follow(screen);
		String privacy = prefs().getString("privacyUrl", "");
		assertTrue(fetch(privacy).contains("隐私政策"));
		WebView view = web.findViewById(R.id.webView);
		ShadowWebView shadow = shadowOf(view);
		assertEquals(privacy, shadow.getLastLoadedUrl());
		assertTrue(view.getSettings().getJavaScriptEnabled());
		assertEquals(View.VISIBLE, web.findViewById(R.id.lyProgressBar).getVisibility());
		// A progress report of 50 already hides the bar, so the screen does not wait for 100
		// before showing the page.
		shadow.getWebChromeClient().onProgressChanged(view, 50);
		assertEquals(View.GONE, web.findViewById(R.id.lyProgressBar).getVisibility());
		// a link on the page opens in the same screen
		String next = privacy.replace("privacy.html", "article1.html");
		// A true return means the screen's client took the link and loaded it in the same web
		// view, which the last loaded URL then confirms.
		assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(view, next));
		assertEquals(next, shadow.getLastLoadedUrl());
	}

	@Test
	public void anAddressWithoutItsServerIsOpenedOnTheAppsServer() throws Exception {
		prefs().edit().putBoolean("ifHaveGuide", true).commit();
		// goUrl holds only a path; the expected URL shows the screen prefixes it with
		// BaseControl.baseWebUrl.
		WebActivity web = open(new Intent(app, WebActivity.class).putExtra("goUrl", "/commonFiles/appFiles/StudyPlan/page/article2.html"));
		String loaded = shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl();
		assertEquals(BaseControl.baseWebUrl + "/commonFiles/appFiles/StudyPlan/page/article2.html", loaded);
		assertTrue(fetch(loaded).contains("番茄工作法"));
	}

	@Test
	public void aMessageIsLeftAnEmptyOneRefusedAndBackGoesToTheMainScreen() throws Exception {
		prefs().edit().putBoolean("ifHaveGuide", true).commit();
		LeaveWordActivity leave = open(new Intent(app, LeaveWordActivity.class));
		// The first commit is made with an empty box and must end in the failure toast.
		tap(leave, R.id.btCommit);
		waitForToast("提交失败，请重试");
		EditText word = leave.findViewById(R.id.etLeaveWord);
		word.setText("希望增加按周统计");
		tap(leave, R.id.btCommit);
		waitForToast("提交成功，感谢您的支持");
		// After a successful commit the box is emptied and the progress bar hidden again.
		assertEquals("", word.getText().toString());
		assertEquals(View.GONE, leave.findViewById(R.id.lyProgressBar).getVisibility());
		// Back both finishes this screen and starts MainActivity; started skips any intent that is
		// not one of the app's own screens.
		leave.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(leave.isFinishing());
		assertEquals(MainActivity.class.getName(), started(leave).getComponent().getClassName());
	}

	@Test
	public void theArticleListComesFromTheServerAndItsCacheKeepsTheLastList() throws Exception {
		prefs().edit().putBoolean("ifHaveGuide", true).commit();
		// ArticleControl needs an Activity, so LeaveWordActivity is opened only to supply one.
		ArticleControl control = new ArticleControl(open(new Intent(app, LeaveWordActivity.class)));
		AtomicReference<List<Article>> box = new AtomicReference<>();
		control.getMoblieArticleList(box::set);
		waitFor(() -> box.get() != null);
		List<Article> articles = box.get();
		assertEquals(2, articles.size());
		assertEquals("如何制定学习计划", articles.get(0).getTitle());
		assertEquals(1, articles.get(0).getIfMobile());
		assertTrue(fetch(articles.get(1).getGoUrl()).contains("番茄工作法"));

		// Adding the same two articles twice still leaves two cached rows, and a later one-item
		// list leaves one, so each add replaces the cache with the list given.
		control.addArticleToDb(articles);
		control.addArticleToDb(articles);
		List<Map<String, String>> cached = control.getArticleListToDb();
		assertEquals(2, cached.size());
		assertEquals("2", cached.get(1).get("id"));
		assertEquals(articles.get(1).getGoUrl(), cached.get(1).get("goUrl"));
		assertEquals("番茄工作法", cached.get(1).get("title"));
		control.addArticleToDb(articles.subList(0, 1));
		assertEquals(1, control.getArticleListToDb().size());
	}
}
