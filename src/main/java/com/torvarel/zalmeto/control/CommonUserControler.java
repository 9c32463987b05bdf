/*
 * Builds form parameters for each server action, sends them through post(), and turns the JSON
 * reply into a callback through one of three readers: stringReader for code and res, postForUser
 * for replies that carry a user, and listReader for paged lists. Most requests start from
 * uidParams, which rereads the current uid from "userInfo" at call time. post() shows a toast and
 * passes null to the reader when there is no network or the request fails. It passes an empty
 * JSONObject when the body is not JSON, so readers fall back to their default codes.
 */
package com.torvarel.zalmeto.control;

import android.content.Context;
import android.util.Base64;
import android.widget.Toast;

import com.google.gson.Gson;
import com.synobex.moudel_app_property.config.interf.ResponseFromServer;
import com.synobex.moudle_app_http.http.HttpConnectionUtils;
import com.synobex.moudle_app_http.http.HttpHandler;
import com.synobex.moudle_goods_and_orders.bean.Goods;
import com.synobex.moudle_goods_and_orders.controller.GoodsController;
import com.torvarel.zalmeto.bean.AppComment;
import com.torvarel.zalmeto.bean.LoveMsg;
import com.torvarel.zalmeto.bean.Resource;
import com.torvarel.zalmeto.bean.User;
import com.torvarel.zalmeto.bean.UserShare;
import com.torvarel.zalmeto.common.MyConfig;
import com.torvarel.zalmeto.common.ObjectSaveSharedPre;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户相关的服务器请求：注册登录、用户信息、金币与玫瑰花、上传文件、分享与评论、爱心留言、商品、收藏、订单和资源列表。
 * 每个请求有自己的 HttpHandler，所以同一个控制器上同时发出的请求各自回调；无网络时立即以失败码回调。
 * 失败码：RegisterAndLoginCallBack 注册"0"、登录与修改"-1"（读不懂的应答"500"），其余回调 -1（列表为 null）。
 */
public class CommonUserControler extends BaseControl {
	/**
	 * One instance serves readUser and toBean for every reply.
	 */
	private Gson gson = new Gson();
	/**
	 * Used only by toBean, to print comment times as minutes.
	 */
	private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

	public CommonUserControler(Context activity) {
		super(activity);
	}

	/**
	 * 当前登录用户的uid，每次从"userInfo"重新读取（登录、注销后也是最新的）
	 */
	public int getuid() {
		// Also overwrites the inherited uid field, so later reads of uid in this object see the
		// refreshed value.
		uid = activity.getSharedPreferences("userInfo", Context.MODE_PRIVATE).getInt("uid", 0);
		return uid;
	}

	/**
	 * 注册：res "1" 成功(带用户)，"2" 用户名已被注册，"3" 此手机已注册过，"0" 网络失败，"500" 服务器错误
	 */
	public void doRegister(User user, RegisterAndLoginCallBack callBack) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("userName", user.getUserName()));
		params.add(new BasicNameValuePair("userPsw", user.getUserPsw()));
		params.add(new BasicNameValuePair("driverCode", user.getDriverCode()));
		// "0" is what the callback gets when post passes null; a readable reply passes its own
		// code string.
		postForUser("User/register", params, "0", true, callBack);
	}

	/**
	 * 登录：res "1" 成功(带用户)，"2" 账号不存在，"0" 密码有误，"-1" 网络失败
	 */
	public void doLogin(User user, RegisterAndLoginCallBack callBack) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("userName", user.getUserName()));
		params.add(new BasicNameValuePair("userPsw", user.getUserPsw()));
		postForUser("User/login", params, "-1", true, callBack);
	}

	/**
	 * 修改昵称、性别、年龄；icons 为 upFiles 返回的"原图,小图"文件名，null 表示不换头像。res "1" 成功(带用户)
	 */
	public void doUpdateUserInfo(User user, String icons, RegisterAndLoginCallBack callBack) {
		List<NameValuePair> params = uidParams();
		params.add(new BasicNameValuePair("nickName", user.getNickName()));
		params.add(new BasicNameValuePair("sex", user.getSex() + ""));
		params.add(new BasicNameValuePair("age", user.getAge() + ""));
		params.add(new BasicNameValuePair("icons", icons == null ? "" : icons));
		// save is false, so the returned user is passed to the callback but not written to
		// "userInfo".
		postForUser("User/updateUserInfo", params, "-1", false, callBack);
	}

	/**
	 * 从服务器刷新当前用户并保存到"userInfo"：1 成功，2 无此用户，-1 失败
	 */
	public void updateCommonUserInfo(final ResaultDataCallBack callBack) {
		post("User/getUserInfo", uidParams(), new Reader() {
			@Override
			public void read(JSONObject json) {
				// A null from post (no network or a failed request) and a reply without code both
				// give -1; only code 1 stores the user.
				int code = json == null ? -1 : json.optInt("code", -1);
				if (code == 1) {
					readUser(json, true);
				}
				// Called for every code, after the save when the code is 1.
				callBack.res(code);
			}
		});
	}

	/**
	 * 用金币延长使用时间（一金币一天）：code 1 时 msg 为剩余金币，2 金币不足
	 */
	public void putGold(String toTime, String gold, StringDataCallBack callBack) {
		List<NameValuePair> params = uidParams();
		params.add(new BasicNameValuePair("toTime", toTime));
		params.add(new BasicNameValuePair("gold", gold));
		// The reply's res field reaches the callback as msg; when post passes null, stringReader
		// gives -1 and an empty string.
		post("User/putGold", params, stringReader(callBack));
	}

	/**
	 * 完成计划的金币奖励：code 1 时 msg 为新的金币总数
	 */
	public void addGold(String gold, StringDataCallBack callBack) {
		List<NameValuePair> params = uidParams();
		params.add(new BasicNameValuePair("gold", gold));
		post("User/addGold", params, stringReader(callBack));
	}

	/**
	 * 用金币买玫瑰花：code 1 时 msg 为"金币,玫瑰花数"（如"95.0,3"），2 金币不足，-1 失败
	 */
	public void buyFlower(String flowerNum, StringDataCallBack callBack) {
		List<NameValuePair> params = uidParams();
		params.add(new BasicNameValuePair("flowerNum", flowerNum));
		post("User/buyFlower", params, stringReader(callBack));
	}

	/**
	 * 管理员让该用户立即结束使用时间：code 1 成功
	 */
	public void doUidDie(String toUid, StringDataCallBack callBack) {
		List<NameValuePair> params = uidParams();
		params.add(new BasicNameValuePair("toUid", toUid));
		post("User/uidDie", params, stringReader(callBack));
	}

	/**
	 * 上传文件到服务器目录 dir（icon/image/video）：code 1 时 msg 为新文件名，按 filePaths 的顺序以逗号连接；0 附带提示
	 */
	public void upFiles(List<String> filePaths, String dir, StringDataCallBack callBack) {
		List<NameValuePair> params = uidParams();
		params.add(new BasicNameValuePair("dir", dir));
		try {
			for (int i = 0; i < filePaths.size(); i++) {
				// Each file i adds two fields, name{i} with its file name and file{i} with its
				// content. For example, two paths give name0, file0, name1, file1 after uid and
				// dir.
				params.add(new BasicNameValuePair("name" + i, new File(filePaths.get(i)).getName()));
				// NO_WRAP produces the Base64 text on one line with no line breaks inserted.
				params.add(new BasicNameValuePair("file" + i,
						Base64.encodeToString(readFile(filePaths.get(i)), Base64.NO_WRAP)));
			}
		} catch (IOException e) {
			e.printStackTrace();
			// A read error stops the upload before any request is sent and reports code 0, not -1,
			// so callers can tell it apart from a network failure.
			callBack.stringData(0, "文件读取失败~");
			return;
		}
		post("Extend/upFiles", params, stringReader(callBack));
	}

	private byte[] readFile(String path) throws IOException {
		// An IOException from opening or reading the file propagates to upFiles, which reports it
		// as code 0.
		InputStream in = new FileInputStream(path);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		// Copies the file in 4096-byte chunks until read returns -1; a 10000-byte file takes reads
		// of 4096, 4096 and 1808 bytes.
		while ((n = in.read(buffer)) != -1)
			out.write(buffer, 0, n);
		in.close();
		return out.toByteArray();
	}

	/**
	 * 发表分享；pics 为 upFiles 返回的"原图,小图"文件名，null 表示没有图片。code 1 成功，304 附带提示
	 */
	public void doAddShare(String content, String pics, StringDataCallBack callBack) {
		List<NameValuePair> params = uidParams();
		params.add(new BasicNameValuePair("content", content));
		// A null pics is sent as an empty string, the same way icons is in doUpdateUserInfo.
		params.add(new BasicNameValuePair("pics", pics == null ? "" : pics));
		post("Share/addShare", params, stringReader(callBack));
	}

	/**
	 * 删除分享（自己的，或管理员）：code 1 成功，0 失败
	 */
	public void doDeleteUserShareById(int id, StringDataCallBack callBack) {
		List<NameValuePair> params = uidParams();
		params.add(new BasicNameValuePair("id", id + ""));
		post("Share/deleteShare", params, stringReader(callBack));
	}

	/**
	 * 所有人的分享，按页（UserShare，带评论）
	 */
	public void getShareListByPage(int page, ArrayListDataCallBack callBack) {
		// The list of everyone's shares reuses the per-user request with shareUid 0.
		getShareListByUid(0, page, callBack);
	}

	/**
	 * 某个用户的分享，按页；shareUid 为 0 时是所有人的
	 */
	public void getShareListByUid(int shareUid, int page, ArrayListDataCallBack callBack) {
		List<NameValuePair> params = uidParams();
		params.add(new BasicNameValuePair("shareUid", shareUid + ""));
		params.add(new BasicNameValuePair("page", page + ""));
		post("Share/getShareList", params, listReader(UserShare.class, callBack));
	}

	/**
	 * 评论或回复一条分享（评论者是当前用户）：code 1 成功
	 */
	public void doAddComment(AppComment appComment, StringDataCallBack callBack) {
		List<NameValuePair> params = uidParams();
		// Only toaid and content are sent; the commenter is the uid from uidParams.
		params.add(new BasicNameValuePair("toaid", appComment.getToaid() + ""));
		params.add(new BasicNameValuePair("content", appComment.getContent()));
		post("Share/addComment", params, stringReader(callBack));
	}

	/**
	 * 删除评论：code 1 成功
	 */
	public void doDeleteAppCommentByid(AppComment appComment, StringDataCallBack callBack) {
		List<NameValuePair> params = uidParams();
		params.add(new BasicNameValuePair("id", appComment.getId() + ""));
		post("Share/deleteComment", params, stringReader(callBack));
	}

	/**
	 * 发送爱心留言，附带的玫瑰花从自己的转给对方：code 1 成功，2 玫瑰花不足
	 */
	public void doAddLoveMsg(LoveMsg loveMsg, StringDataCallBack callBack) {
		List<NameValuePair> params = uidParams();
		params.add(new BasicNameValuePair("toUid", loveMsg.getToUid() + ""));
		params.add(new BasicNameValuePair("message", loveMsg.getMessage()));
		params.add(new BasicNameValuePair("flowerNum", loveMsg.getFlowerNum() + ""));
		post("LoveMsg/addLoveMsg", params, stringReader(callBack));
	}

	/**
	 * 别人给我的爱心留言，按页（LoveMsg）；map 的 count 为留言总数
	 */
	public void getLoveMsgList(int page, ArrayListDataCallBack callBack) {
		// count, when the reply has it, reaches the callback through listReader's map.
		post("LoveMsg/getLoveMsgList", pageParams(page), listReader(LoveMsg.class, callBack));
	}

	/**
	 * 我发表的评论，按页（AppComment，新的在前）
	 */
	public void getMyCommentList(int page, ArrayListDataCallBack callBack) {
		post("Share/getMyCommentList", pageParams(page), listReader(AppComment.class, callBack));
	}

	/**
	 * 商品列表，按页（Goods，带当前用户的收藏状态）
	 */
	public void getGoodsListByPage(int page, ArrayListDataCallBack callBack) {
		post("Goods/getGoodsList", pageParams(page), listReader(Goods.class, callBack));
	}

	/**
	 * 按关键词搜索商品，按页
	 */
	public void getGoodsListByWordAndPage(String word, int page, ArrayListDataCallBack callBack) {
		List<NameValuePair> params = pageParams(page);
		params.add(new BasicNameValuePair("word", word));
		post("Goods/searchGoods", params, listReader(Goods.class, callBack));
	}

	/**
	 * 我收藏的商品，按页
	 */
	public void getGoodsListByPageOnlyCollect(int page, ArrayListDataCallBack callBack) {
		post("Goods/getCollectList", pageParams(page), listReader(Goods.class, callBack));
	}

	/**
	 * 我的订单，按页（Goods：oldPrice 为订单金额，hasBuy 为已支付）
	 */
	public void getGoodsListByPageOnlyOrder(int page, ArrayListDataCallBack callBack) {
		post("Goods/getOrderList", pageParams(page), listReader(Goods.class, callBack));
	}

	/**
	 * 学习资源，按页（Resource）
	 */
	public void getResourceListByPage(int page, ArrayListDataCallBack callBack) {
		post("Resource/getResourceList", pageParams(page), listReader(Resource.class, callBack));
	}

	/**
	 * 收藏或取消收藏（按 goods.isCollect() 当前的状态），与 GoodsController.doOrCancelCollect 是同一件事：
	 * code 1 时 msg 为提示，-1 未登录或失败
	 */
	public void doOrCancelCollect(Goods goods, final StringDataCallBack callBack) {
		// A new GoodsController is built for each call, with the uid read fresh; its reply is read
		// from msg, not res as stringReader reads it.
		new GoodsController(activity).doOrCancelCollect(goods, getuid(), new ResponseFromServer() {
			@Override
			public void loading() {
			}

			@Override
			public void finish(JSONObject resJSON, String tag) {
				// Passes code and msg straight through; a reply without code gives -1 and one
				// without msg gives an empty string.
				callBack.stringData(resJSON.optInt("code", -1), resJSON.optString("msg", ""));
			}

			@Override
			public void failer() {
				// A failure gives -1 and an empty message, the same result a network failure gives
				// through stringReader.
				callBack.stringData(-1, "");
			}

			@Override
			public void loadingEnd() {
			}
		});
	}

	private static String fileUrl(String dir, String name) {
		// For example, dir "icon" and name "a.png" give baseWebUrl + "/commonFiles/appFiles/" +
		// appName + "/icon/a.png"; an empty name still gives a URL that ends in a slash.
		return baseWebUrl + "/commonFiles/appFiles/" + appName + "/" + dir + "/" + name;
	}

	private List<NameValuePair> uidParams() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// getuid rereads the preferences, so each request carries the uid current at call time, or
		// 0 when none is stored.
		params.add(new BasicNameValuePair("uid", getuid() + ""));
		return params;
	}

	private List<NameValuePair> pageParams(int page) {
		List<NameValuePair> params = uidParams();
		params.add(new BasicNameValuePair("page", page + ""));
		return params;
	}

	/**
	 * 应答的读取：json 为 null 表示无网络或请求失败，读不懂的应答是一个空的 JSONObject
	 */
	private interface Reader {
		void read(JSONObject json);
	}

	private void post(String action, List<NameValuePair> params, final Reader reader) {
		// Checked before any request. The reader still runs, synchronously, with null, so each
		// callback fires once even when offline.
		if (!isNetworkAvailable(activity)) {
			Toast.makeText(activity, "当前无网络连接，请打开网络~", Toast.LENGTH_LONG).show();
			reader.read(null);
			return;
		}
		new HttpConnectionUtils(new HttpHandler(activity) {
			@Override
			protected void succeed(String result) {
				super.succeed(result);
				JSONObject json;
				try {
					json = new JSONObject(result);
				} catch (JSONException e) {
					e.printStackTrace();
					// An unreadable body becomes an empty object, so readers see missing keys and
					// use their defaults (-1, or "500" in postForUser) rather than the null used
					// for failures.
					json = new JSONObject();
				}
				reader.read(json);
			}

			@Override
			protected void failed(String code) {
				super.failed(code);
				// The toast and the null reader call match the offline path, so callers handle
				// both cases the same way.
				Toast.makeText(activity, "网络连接错误~", Toast.LENGTH_LONG).show();
				reader.read(null);
			}
		}).post(basePath + action, params);
	}

	private Reader stringReader(final StringDataCallBack callBack) {
		return new Reader() {
			@Override
			public void read(JSONObject json) {
				if (json == null) {
					callBack.stringData(-1, "");
				} else {
					// A reply without code gives -1, and one without res gives an empty string.
					callBack.stringData(json.optInt("code", -1), json.optString("res", ""));
				}
			}
		};
	}

	private User readUser(JSONObject json, boolean save) {
		// An absent or non-object "user" gives null, and nothing is saved.
		JSONObject userJson = json.optJSONObject("user");
		if (userJson == null)
			return null;
		User user = gson.fromJson(userJson.toString(), User.class);
		if (save) {
			// Saved into the same "userInfo" preferences that getuid reads from.
			ObjectSaveSharedPre.userSave(user, activity.getSharedPreferences("userInfo", Context.MODE_PRIVATE));
		}
		return user;
	}

	private void postForUser(String action, List<NameValuePair> params, final String failCode, final boolean save,
			final RegisterAndLoginCallBack callBack) {
		post(action, params, new Reader() {
			@Override
			public void read(JSONObject json) {
				// failCode is used only when post passed null; an empty object from an unreadable
				// reply gives "500" below.
				if (json == null) {
					callBack.registerAndLoginRes(failCode, null);
					return;
				}
				String code = json.optString("code", "500");
				// Saving needs both save true and code "1". For example, a login reply with code
				// "2" and a user object still passes that user to the callback but does not store
				// it.
				callBack.registerAndLoginRes(code, readUser(json, save && code.equals("1")));
			}
		});
	}

	/**
	 * 列表应答：list 转为 type 的对象，map 带 totalPage、nowPage、count；失败时 code -1、list 为 null
	 */
	private Reader listReader(final Class<?> type, final ArrayListDataCallBack callBack) {
		return new Reader() {
			@Override
			public void read(JSONObject json) {
				// The map exists even on failure, so callbacks always get a non-null map, which is
				// empty when the request failed.
				Map<String, Object> map = new HashMap<String, Object>();
				List<Object> list = new ArrayList<Object>();
				try {
					JSONArray array = json == null ? null : json.optJSONArray("list");
					// A missing or non-array list, including a null json, is treated as a failure
					// with code -1 and a null list.
					if (array == null) {
						callBack.arrayListData(-1, null, map);
						return;
					}
					for (int i = 0; i < array.length(); i++) {
						// getJSONObject throws when an element is not an object, which turns the
						// whole page into a failure instead of skipping that element.
						list.add(toBean(array.getJSONObject(i), type));
					}
				} catch (JSONException e) {
					e.printStackTrace();
					callBack.arrayListData(-1, null, map);
					return;
				}
				// Only the keys present in the reply are copied, and opt keeps each value's JSON
				// type, so totalPage may arrive as a number or a string.
				for (String key : new String[] { "totalPage", "nowPage", "count" }) {
					if (json.has(key)) {
						map.put(key, json.opt(key));
					}
				}
				// A reply that has a list but no code still passes the list, with code -1.
				callBack.arrayListData(json.optInt("code", -1), list, map);
			}
		};
	}

	/**
	 * 图片地址由文件名拼出；分享的评论放进 appCommonList，并拼成 commentAreaText（与界面追加评论的格式一样）
	 */
	private Object toBean(JSONObject jo, Class<?> type) throws JSONException {
		// LoveMsg rows get only the small icon URL; any type other than UserShare is then handed
		// to Gson unchanged.
		if (type == LoveMsg.class) {
			jo.put("userIconSUrl", fileUrl(MyConfig.ServiceUserIconDir, jo.optString("userIconS")));
		}
		if (type != UserShare.class) {
			return gson.fromJson(jo.toString(), type);
		}
		// The comment array is removed before Gson runs, so it is not part of the JSON mapped into
		// UserShare; the comments are added one by one below instead.
		JSONArray comments = (JSONArray) jo.remove("appCommonList");
		jo.put("userIconUrl", fileUrl(MyConfig.ServiceUserIconDir, jo.optString("userIcon")));
		jo.put("userIconSUrl", fileUrl(MyConfig.ServiceUserIconDir, jo.optString("userIconS")));
		// URLs are built even when pic1 is absent, giving a path that ends in the directory and a
		// slash.
		jo.put("pic1Url", fileUrl(MyConfig.ServiceUserImageDir, jo.optString("pic1")));
		jo.put("pic1SUrl", fileUrl(MyConfig.ServiceUserImageDir, jo.optString("pic1S")));
		UserShare userShare = gson.fromJson(jo.toString(), UserShare.class);
		String commentAreaText = "";
		// A missing comment array leaves commentAreaText empty.
		for (int i = 0; comments != null && i < comments.length(); i++) {
			AppComment appComment = gson.fromJson(comments.getJSONObject(i).toString(), AppComment.class);
			userShare.addComment(appComment);
			// getTime is in seconds and is multiplied by 1000L, so the product is computed as a
			// long; for example, 60 becomes 60000 ms.
			commentAreaText += "<strong>" + appComment.getNickName() + ":</strong>" + appComment.getContent()
					+ "&nbsp; &nbsp;" + simpleDateFormat.format(new Date(appComment.getTime() * 1000L)) + "<br/>";
		}
		userShare.setCommentAreaText(commentAreaText);
		return userShare;
	}

	/**
	 * 结果码回调：1 成功，-1 失败
	 */
	public static interface ResaultDataCallBack {
		public void res(int resaultCode);
	}

	/**
	 * 结果码与字符串回调：-1 表示无网络、请求失败或读不懂的应答
	 */
	public static interface StringDataCallBack {
		public void stringData(int code, String msg);
	}

	/**
	 * 列表回调：code 1 成功；map 带 totalPage、nowPage、count；失败时 code -1、list 为 null
	 */
	public static interface ArrayListDataCallBack {
		public void arrayListData(int code, List<?> list, Map<String, Object> map);
	}

	/**
	 * 注册、登录、修改用户信息的回调：res 为结果码字符串，成功时带服务器上的用户
	 */
	public static interface RegisterAndLoginCallBack {
		public void registerAndLoginRes(String res, User user);
	}
}
