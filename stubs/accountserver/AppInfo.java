/*
 * Part of the account server stand-in (see AccountServer): the app's config (show flags, privacy
 * texts and page; alwaysCanUse is always 0), the version check (an update only when a test sets a
 * version above the client's versionCode), the article list, leave word, and the data sync of plans,
 * durations and achievements (DbSyn).
 */
package accountserver;

import static accountserver.AccountServer.json;
import static accountserver.AccountServer.num;
import static accountserver.AccountServer.text;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

class AppInfo {
	/** The latest version: its code, apk address and message (code 0: none). */
	private int versionCode;
	private String apkPath = "", upMessage = "";
	final List<Map<String, Object>> articles = new ArrayList<>();
	final List<String> leaveWords = new ArrayList<>();
	/** table name to server id to the row's fields, as the client sent them */
	final Map<String, Map<Integer, Map<String, String>>> synRows = new HashMap<>();
	private int nextSynId = 1;

	AppInfo(Map<String, AccountServer.Action> routes) {
		page("privacy.html", "隐私政策", "本应用只在你的账号下保存你填写的资料、计划和分享，不向第三方提供。");
		page("article1.html", "如何制定学习计划", "把大目标拆成每天能完成的小任务，并为每个任务定好时长。");
		page("article2.html", "番茄工作法", "专注 25 分钟，休息 5 分钟，四轮之后长休息一次。");
		articles.add(json("id", 1, "title", "如何制定学习计划", "goUrl", AccountServer.fileUrl("page", "article1.html"), "ifMobile", 1));
		articles.add(json("id", 2, "title", "番茄工作法", "goUrl", AccountServer.fileUrl("page", "article2.html"), "ifMobile", 1));
		routes.put("AppConfig/getConfigInfo", form -> config());
		routes.put("Android/checkVersion", form -> num(form, "versionCode") < versionCode
				? json("apkPath", apkPath, "upMessage", upMessage) : json("apkPath", ""));
		routes.put("Android/getDonloadUrl", form -> apkPath.isEmpty() ? "400" : apkPath);
		routes.put("Android/getMoblieArticleList", form -> articles.isEmpty() ? "null" : articles);
		routes.put("Extend/leaveWord", this::leaveWord);
		routes.put("AndroidStudyPlan/dataSynToServer", this::dataSyn);
	}

	private void page(String name, String title, String body) {
		String html = "<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h3>" + title
				+ "</h3><p>" + body + "</p></body></html>";
		AccountServer.files.put("page/" + name, html.getBytes(StandardCharsets.UTF_8));
	}

	void setNewVersion(int versionCode, String apkPath, String upMessage) {
		this.versionCode = versionCode;
		this.apkPath = apkPath == null ? "" : apkPath;
		this.upMessage = upMessage == null ? "" : upMessage;
	}

	/** The keys GuideActivity and MainActivity read. */
	private Object config() {
		return json("open", 1, "clickableCon", "《隐私政策》",
				"privacyInfo", "欢迎使用！请阅读《隐私政策》，了解我们如何保存你的资料。同意后开始使用。",
				"dialog_ok_text", "同意", "dialog_negative_text", "不同意", "oneShow", 1, "twoShow", 1, "threeShow", 1,
				"fourShow", 1, "fiveShow", 1, "sixShow", 1, "alwaysCanUse", 0, "toAccountFlag", 1,
				"privacyUrl", AccountServer.fileUrl("page", "privacy.html"));
	}

	private Object leaveWord(Map<String, String> form) {
		if (text(form, "leaveWord").trim().isEmpty())
			return json("code", 0);
		leaveWords.add(text(form, "leaveWord"));
		return json("code", 1);
	}

	/**
	 * For each table: deletes the rows in delServeIdList, stores the rows of updateList and gives
	 * the rows of addList server ids. Both come back in updateList with localId, serverId and
	 * preVersionNum = versionNum, so the client marks them synced. The user's rows the device does
	 * not hold (not in any of its lists) come back in addList with "id" = the server id.
	 */
	private Object dataSyn(Map<String, String> form) {
		int uid = num(form, "uid");
		List<Object> dataList = new ArrayList<>();
		for (JsonElement element : JsonParser.parseString(text(form, "synDatas")).getAsJsonArray()) {
			JsonObject table = element.getAsJsonObject();
			String name = table.get("tableName").getAsString();
			Map<Integer, Map<String, String>> rows = synRows.computeIfAbsent(name, k -> new LinkedHashMap<>());
			Set<Integer> held = new HashSet<>(ids(table, "dontNeedSynServeIdList"));
			for (int id : ids(table, "delServeIdList")) {
				held.add(id);
				if (rows.containsKey(id) && (uid + "").equals(rows.get(id).get("uid")))
					rows.get(id).put("isDel", "1");
			}
			List<Object> updateList = new ArrayList<>();
			for (JsonElement row : table.getAsJsonArray("updateList")) {
				Map<String, String> fields = strings(row.getAsJsonObject());
				int serverId = Integer.parseInt(fields.get("serverId"));
				Map<String, String> old = rows.get(serverId);
				if (old != null && !String.valueOf(old.get("uid")).equals(fields.get("uid")))
					serverId = nextSynId++;
				held.add(serverId);
				updateList.add(keep(rows, fields, serverId));
			}
			for (JsonElement row : table.getAsJsonArray("addList")) {
				int serverId = nextSynId++;
				held.add(serverId);
				updateList.add(keep(rows, strings(row.getAsJsonObject()), serverId));
			}
			List<Object> addList = new ArrayList<>();
			for (Map.Entry<Integer, Map<String, String>> row : rows.entrySet())
				if (!held.contains(row.getKey()) && (uid + "").equals(row.getValue().get("uid"))
						&& !"1".equals(row.getValue().get("isDel")))
					addList.add(row.getValue());
			dataList.add(json("tableName", name, "addList", addList, "updateList", updateList));
		}
		return json("code", "1", "toast", "同步成功", "dataList", dataList);
	}

	/** Stores the row under its server id and answers it with localId for the client's update. */
	private Map<String, String> keep(Map<Integer, Map<String, String>> rows, Map<String, String> fields, int serverId) {
		Map<String, String> stored = new LinkedHashMap<>(fields);
		stored.put("id", serverId + "");
		stored.put("serverId", serverId + "");
		stored.put("preVersionNum", fields.get("versionNum"));
		rows.put(serverId, stored);
		Map<String, String> answer = new LinkedHashMap<>(stored);
		answer.put("localId", fields.get("id"));
		return answer;
	}

	private static Map<String, String> strings(JsonObject row) {
		Map<String, String> fields = new LinkedHashMap<>();
		for (Map.Entry<String, JsonElement> e : row.entrySet())
			fields.put(e.getKey(), e.getValue().isJsonNull() ? "" : e.getValue().getAsString());
		return fields;
	}

	private static List<Integer> ids(JsonObject table, String key) {
		List<Integer> ids = new ArrayList<>();
		if (table.has(key))
			for (String id : table.get(key).getAsString().split(","))
				if (!id.trim().isEmpty())
					ids.add(Integer.parseInt(id.trim()));
		return ids;
	}
}
