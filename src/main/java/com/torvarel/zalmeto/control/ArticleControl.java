/*
 * Fetches the article list from the server, turns the JSON reply into Article objects, and passes
 * them to a caller's callback. It also posts a leave-word message and reports the reply's numeric
 * code, and it keeps a local copy of articles in the "article" table. Each request stores its
 * callback in a field that the matching handler reads when the reply arrives, so the callback must
 * be set before the response is handled, and a newer request's callback replaces an older one.
 */
package com.torvarel.zalmeto.control;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Handler;
import android.widget.Toast;

import com.synobex.moudle_app_http.http.HttpConnectionUtils;
import com.synobex.moudle_app_http.http.HttpHandler;
import com.torvarel.zalmeto.bean.Article;
import com.torvarel.zalmeto.db.DbService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArticleControl extends BaseControl {
	private MoblieArticleCallBack moblieArticleCallBack;
	private BaseHttpCallBack baseHttpCallBack;

	public ArticleControl(Activity activity) {
		super(activity);
	}

	/**
	 * 获取文章列表
	 */
	public void getMoblieArticleList(MoblieArticleCallBack moblieArticleCallBack) {
		// The handler runs later and reads this field. If this method is called twice before the
		// first reply, both replies go to the second callback.
		this.moblieArticleCallBack = moblieArticleCallBack;
		// When there is no network, nothing is sent and the callback is never called. leaveWord
		// handles this case differently and reports -1.
		if (isNetworkAvailable(activity)) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("comeFrom", appName));
			String url = this.basePath + "Android/getMoblieArticleList";
			HttpConnectionUtils httpConn = new HttpConnectionUtils(
					getMoblieArticleListHandler);
			httpConn.post(url, params);
		}
	}

	private Handler getMoblieArticleListHandler = new HttpHandler(activity) {

		@Override
		protected void succeed(String response) {
			super.succeed(response);
			JSONArray articleLists = null;
			try {
				// A body of the literal text "null", or a body that fails to parse, leaves
				// articleLists null, so the callback receives null instead of an empty list.
				if (!response.equals("null")) {
					articleLists = new JSONArray(response);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			List<Article> articles = new ArrayList<Article>();
			try {
				if (null != articleLists) {

					// Each element must have id, title and goUrl. If any is missing, the
					// JSONException is caught below, the partial list is dropped, and the callback
					// is not called. ifMobile is optional and keeps the Article default.
					for (int i = 0; i < articleLists.length(); i++) {
						JSONObject obj = articleLists.getJSONObject(i);
						Article article = new Article();
						article.setId((obj.getInt("id")));
						article.setTitle(obj.getString("title"));
						article.setGoUrl(obj.getString("goUrl"));
						if (obj.has("ifMobile")) {
							article.setIfMobile(obj.getInt("ifMobile"));
						}
						articles.add(article);
					}
					moblieArticleCallBack.articleLists(articles);
				} else {
					moblieArticleCallBack.articleLists(null);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	public static interface BaseHttpCallBack {
		void httpRes(int state);
	}

	public static interface MoblieArticleCallBack {
		void articleLists(List<Article> articleLists);
	}

	/**
	 * 发表留言
	 */
	public void leaveWord(String leaveWord,
			BaseHttpCallBack baseHttpCallBack) {
		// Works the same way as the article callback: the handler reads this field when the reply
		// arrives.
		this.baseHttpCallBack = baseHttpCallBack;
		if (isNetworkAvailable(activity)) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("leaveWord", leaveWord));
			String url = this.basePath + "Extend/leaveWord";
			HttpConnectionUtils httpConn = new HttpConnectionUtils(
					baseHttpHandler);
			httpConn.post(url, params);
		} else {
			baseHttpCallBack.httpRes(-1);
			Toast.makeText(activity, "当前无网络连接，请打开网络~", Toast.LENGTH_LONG)
					.show();
		}
	}

	private Handler baseHttpHandler = new HttpHandler(activity) {

		@Override
		protected void succeed(String response) {
			super.succeed(response);
			// The code stays -1 when the body is not a JSON object or has no "code". So -1 covers
			// bad replies, timeouts and no network alike.
			int code = -1;
			try {
				JSONObject reponseJson = new JSONObject(response);
				if (reponseJson.has("code")) {
					code = reponseJson.getInt("code");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			baseHttpCallBack.httpRes(code);
		}

		@Override
		protected void failed(String errorMsg) {
			super.failed(errorMsg);
			// Any transport failure reports -1, the same value used for the offline case.
			baseHttpCallBack.httpRes(-1);
			Toast.makeText(activity, "访问超时，请检查网络~", Toast.LENGTH_LONG).show();
		}

	};

	/**
	 * Replaces the whole cached table. All rows are deleted first (a null where clause), then each
	 * article is inserted. An empty list therefore leaves the table empty, and the list must not
	 * be null.
	 */
	public void addArticleToDb(List<Article> articleLists) {
		DbService dbService = new DbService(activity);
		dbService.delete("article", null, null);
		for (Article a : articleLists) {
			ContentValues cv = new ContentValues();
			cv.put("id", a.getId());
			cv.put("goUrl", a.getGoUrl());
			cv.put("ifMobile", a.getIfMobile());
			cv.put("title", a.getTitle());
			dbService.add("article", cv);
		}
	}

	/**
	 * Reads back every column of every cached row, since columns is null and the where string is
	 * empty.
	 */
	public List<Map<String, String>> getArticleListToDb() {
		DbService dbService = new DbService(activity);
		String[] columns = null;
		List<Map<String, String>> infos = dbService.listInfo(false, "article",
				columns, "", null, null, null, null, null);
		return infos;
	}

}
