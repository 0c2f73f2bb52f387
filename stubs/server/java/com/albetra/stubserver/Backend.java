// A replacement for the app's backend server, for running and testing the app here (not the maker's server).
package com.albetra.stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The replacement backend's answers: one method per fid, computed from the data set loaded from
 * data.json and from what earlier requests stored in memory (users, the login of each device by
 * imei/udid, comments, replies, posts, post replies, collections, subscriptions, points, score,
 * exchanges, check-ins, scans, uploaded pictures, feedback, shares and crash logs). Nothing is
 * written back to disk.
 *
 * Answers use the app's envelope {resCode, errmsg, resContent}: 0 success, 3 goods not found,
 * 4 a missing or wrong field (or a refused action) with its errmsg, 99 a body that is not JSON.
 */
final class Backend {

	private static final int PAGE = 25;
	private static final DateTimeFormatter MINUTE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
	private static final DateTimeFormatter SHORT = DateTimeFormatter.ofPattern("MM.dd");

	/** Ends a request with an error code and message. */
	private static final class Fail extends RuntimeException {
		final int code;

		Fail(int code, String msg) {
			super(msg, null, false, false);
			this.code = code;
		}
	}

	private final Path dir;
	private final JSONObject data;
	private final LocalDate today = LocalDate.now();
	private final Map<String, JSONObject> devices = new HashMap<>();
	private final Map<String, byte[]> files = new HashMap<>();
	private final List<JSONObject> feedbacks = new ArrayList<>();
	private final List<JSONObject> shares = new ArrayList<>();
	private final List<String> crashLogs = new ArrayList<>();
	private final Random random = new Random();
	private int nextId = 20000;

	/** Per request: the address the request came to, its device and the device's user. */
	private String base;
	private String appVersion;
	private JSONObject device;
	private JSONObject user;

	Backend(Path dir) {
		this.dir = dir;
		byte[] json = StubServer.read(dir.resolve("data.json"));
		if (json == null) {
			throw new UncheckedIOException(new IOException("no data.json in " + dir.toAbsolutePath()));
		}
		data = JSON.parseObject(new String(json, StandardCharsets.UTF_8));
		for (JSONObject u : list("users")) {
			u.put("psd", psd(u.getString("password")));
		}
		for (JSONObject dm : list("dms")) {
			buildFlyer(dm);
		}
		buildUpdate();
	}

	/** The psd the app sends for a password: Base64 of TEA(password + "0000"). */
	static String psd(String password) {
		return Base64.getEncoder().encodeToString(StubServer.tea((password + "0000").getBytes(StandardCharsets.UTF_8), true));
	}

	// ------------------------------------------------------------------ transport

	JSONObject call(Map<String, String> query, byte[] body, String base) {
		this.base = base;
		appVersion = query.getOrDefault("appversion", "");
		String fid = query.getOrDefault("fid", "");
		String key = query.getOrDefault("imei", "") + "|" + query.getOrDefault("udid", "");
		device = devices.computeIfAbsent(key, k -> obj("key", k, "cityId", data.getIntValue("defaultCityId")));
		user = userById(device.getIntValue("fmuid"));
		try {
			if (fid.equals("uploadUserPic")) return uploadUserPic(body);
			if (fid.equals("uploadPostPic")) return uploadPostPic(body);
			if (fid.equals("uploadDebug")) return uploadDebug(body);
			String content = StubServer.form(new String(body, StandardCharsets.ISO_8859_1)).get("content");
			JSONObject in;
			try {
				in = content == null || content.trim().isEmpty() ? new JSONObject() : JSON.parseObject(content);
			} catch (RuntimeException e) {
				throw new Fail(99, "客户端数据错误");
			}
			if (in == null) throw new Fail(99, "客户端数据错误");
			return dispatch(fid, in);
		} catch (Fail f) {
			JSONObject out = new JSONObject();
			out.put("resCode", f.code);
			out.put("errmsg", f.getMessage());
			if (fid.equals("cancelCollect")) out.put("errMsg", f.getMessage());
			if (fid.equals("rating") || fid.equals("checkin") || fid.endsWith("Exchange")) {
				out.put("points", user == null ? 0 : user.getIntValue("points"));
				out.put("score", user == null ? 0 : user.getIntValue("score"));
			}
			return out;
		}
	}

	private JSONObject dispatch(String fid, JSONObject in) {
		switch (fid) {
		case "start": return ok(startContent());
		case "startInfo": return startInfo(in);
		case "deviceInfo": return deviceInfo(in);
		case "modifyCity": return modifyCity(in);
		case "province": return ok(provinces());
		case "fmrRecommend": return fmrRecommend(in);
		case "searchHot": return searchHot(in);
		case "secKill": return secKill(in);
		case "topic": return topic(in);
		case "keyword": return ok(obj("keyword", data.getJSONArray("keywords")));
		case "search": return search(in);
		case "barcode": return barcode(in);
		case "productPrice": return ok(compare(goods(need(in, "goodsId"))));
		case "shopDetail": return shopDetail(in);
		case "taobaoList": return taobaoList(in);
		case "productComment": return productComment(in);
		case "commentSubmit": return commentSubmit(in);
		case "commentReply": return commentReply(in);
		case "addCollect": return addCollect(in);
		case "addCollectEshop": return addCollectEshop(in);
		case "addCollectTaobao": return addCollectTaobao(in);
		case "forumStart": return forumStart();
		case "forumHotPostList": return forumHotPostList(in);
		case "forumPostList": return forumPostList(in);
		case "forumThemeEdit": return forumThemeEdit(in);
		case "forumPostDetail": return forumPostDetail(in);
		case "postReply": return postReply(in);
		case "addCollectPost": return addCollectPost(in);
		case "postSubmit": return postSubmit(in);
		case "myTotal": return ok(mine());
		case "userlogin": return userlogin(in);
		case "thirdpartylogin": return thirdpartylogin(in);
		case "userlogout": return userlogout();
		case "forummsgpush": return forummsgpush(in);
		case "modifyUser": return modifyUser(in);
		case "myCollect": return myCollect(in);
		case "cancelCollect": return cancelCollect(in);
		case "clearCollect": return clearCollect(in);
		case "myComment": return myComment(in);
		case "replyCommentList": return replyCommentList(in);
		case "commentLatest": return commentLatest(in);
		case "barcodeLatest": return barcodeLatest(in);
		case "myPostList": return myPostList(in);
		case "replyForumList": return replyForumList(in);
		case "feedback": return feedback(in);
		case "pointsExchangeList": return pointsExchangeList();
		case "scoreExchangeList": return scoreExchangeList();
		case "pointsExchange": return pointsExchange(in);
		case "scoreExchange": return scoreExchange(in);
		case "mygift": return logPage(in, "giftLog", "giftList");
		case "myscore": return logPage(in, "scoreLog", "scoreList");
		case "myexchange": return logPage(in, in.containsKey("type") ? "scoreExchanges" : "pointExchanges", "exchangeList");
		case "tasklist": return tasklist();
		case "exchangebc": return exchangebc();
		case "rating": return rating(in);
		case "checkin": return checkin(in);
		case "promotionstart": return promotionstart();
		case "promotiondmlist": return ok(obj("dmlist", flyers(cityId())));
		case "promotionProducts": return promotionProducts(in);
		case "share": return share(in);
		default: throw new Fail(4, "未知的接口: " + fid);
		}
	}

	/** Served files: images/, flyer zips and pages, uploaded pictures, and /page/ web pages. */
	byte[] file(String path, String base) {
		this.base = base;
		if (path.startsWith("/images/") && !path.contains("..")) {
			return StubServer.read(dir.resolve("images").resolve(path.substring(8)));
		}
		if (path.startsWith("/page/goods/")) {
			JSONObject g = find("goods", "goodsId", path.substring(12));
			return g == null ? null : html(g.getString("goodsName"), g.getString("company") + " " + g.getString("descp")
					+ " 参考价 " + lowestPrice(g));
		}
		if (path.startsWith("/page/info/")) {
			JSONObject p = data.getJSONObject("pages").getJSONObject(path.substring(11));
			return p == null ? null : html(p.getString("title"), p.getString("text"));
		}
		return files.get(path);
	}

	private static byte[] html(String title, String text) {
		String t = escape(title);
		return ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + t + "</title></head><body><h1>" + t
				+ "</h1><p>" + escape(text) + "</p></body></html>").getBytes(StandardCharsets.UTF_8);
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	// ------------------------------------------------------------------ helpers

	private static JSONObject ok(Object content) {
		JSONObject out = new JSONObject();
		out.put("resCode", 0);
		out.put("errmsg", "");
		out.put("resContent", content);
		return out;
	}

	private static JSONObject obj(Object... kv) {
		JSONObject out = new JSONObject(new LinkedHashMap<>());
		for (int i = 0; i < kv.length; i += 2) {
			out.put((String) kv[i], kv[i + 1]);
		}
		return out;
	}

	private List<JSONObject> list(String key) {
		return list(data, key);
	}

	private static List<JSONObject> list(JSONObject parent, String key) {
		JSONArray array = parent.getJSONArray(key);
		if (array == null) {
			array = new JSONArray();
			parent.put(key, array);
		}
		List<JSONObject> items = new ArrayList<>();
		for (int i = 0; i < array.size(); i++) items.add(array.getJSONObject(i));
		return items;
	}

	private JSONObject find(String key, String field, Object value) {
		for (JSONObject item : list(key)) {
			if (String.valueOf(item.get(field)).equals(String.valueOf(value))) return item;
		}
		return null;
	}

	private static String need(JSONObject in, String key) {
		String value = in.getString(key);
		if (value == null || value.trim().isEmpty()) throw new Fail(4, "缺少参数 " + key);
		return value.trim();
	}

	private static int num(JSONObject in, String key, Integer def) {
		Object value = in.get(key);
		if (value == null || value.toString().trim().isEmpty()) {
			if (def == null) throw new Fail(4, "缺少参数 " + key);
			return def;
		}
		try {
			return (int) Double.parseDouble(value.toString().trim());
		} catch (NumberFormatException e) {
			throw new Fail(4, "参数 " + key + " 不是数字");
		}
	}

	private static int pageIndex(JSONObject in) {
		int index = num(in, "pageIndex", 0);
		if (index < 0) throw new Fail(4, "参数 pageIndex 错误");
		return index;
	}

	private static JSONObject page(String listKey, List<JSONObject> all, int pageIndex) {
		int from = Math.min(all.size(), pageIndex * PAGE);
		return obj("total", all.size(), listKey, new ArrayList<>(all.subList(from, Math.min(all.size(), from + PAGE))));
	}

	/** Newest first by a time field; of equal times the later added comes first. */
	private static void sortNewest(List<JSONObject> items, String field) {
		Collections.reverse(items);
		items.sort(newest(field));
	}

	private static Comparator<JSONObject> newest(String field) {
		return Comparator.comparing((JSONObject o) -> String.valueOf(o.get(field))).reversed();
	}

	private String img(String name) {
		if (name == null || name.isEmpty() || name.startsWith("http")) return name == null ? "" : name;
		return base + (name.startsWith("/") ? name : "/images/" + name);
	}

	private String infoPage(String key) {
		return key == null || key.isEmpty() ? "" : base + "/page/info/" + key;
	}

	private String goodsPage(String goodsId) {
		return goodsId == null || goodsId.isEmpty() ? "" : base + "/page/goods/" + goodsId;
	}

	private String now() {
		return LocalDateTime.now().format(MINUTE);
	}

	private String day(int offset) {
		return today.plusDays(offset).format(SHORT);
	}

	private static String yuan(String price) {
		return price == null || price.isEmpty() || price.startsWith("¥") ? price : "¥" + price;
	}

	private JSONObject login() {
		if (user == null) throw new Fail(4, "请先登录");
		return user;
	}

	/** The device's user, else the user the body names by fmUid (a device whose login predates a restart). */
	private JSONObject loginOrBody(JSONObject in) {
		if (user != null) return user;
		JSONObject u = userById(num(in, "fmUid", 0));
		if (u == null) throw new Fail(4, "请先登录");
		return u;
	}

	private JSONObject userById(int fmuid) {
		return fmuid == 0 ? null : find("users", "fmuid", fmuid);
	}

	private String nick(int fmuid) {
		JSONObject u = userById(fmuid);
		return u == null ? "游客" : u.getString("nickname");
	}

	private void addLog(JSONObject u, String log, String typename, String descp, String field, int amount) {
		u.getJSONArray(log).add(obj("typename", typename, "descp", descp, "time", now(), field, amount));
	}

	private int cityId() {
		return device.getIntValue("cityId");
	}

	private JSONObject city(int cityId) {
		for (JSONObject p : list("provinces")) {
			for (JSONObject c : list(p, "cities")) {
				if (c.getIntValue("cityId") == cityId) return obj("cityId", cityId, "city", c.getString("city"), "province", p.getString("name"));
			}
		}
		return null;
	}

	private String cityName(int cityId) {
		JSONObject c = city(cityId);
		return c == null ? "" : c.getString("city");
	}

	// ------------------------------------------------------------------ start and home

	private JSONObject startContent() {
		JSONObject info = loginEntity(user);
		info.put("weibouid", user == null || user.getString("weibouid") == null ? "" : user.getString("weibouid"));
		info.put("jiaid", device.computeIfAbsent("jiaid", k -> String.valueOf(nextId++)));
		info.put("city", cityName(cityId()));
		info.put("cityId", cityId());
		info.put("giftpoints", 0);
		info.put("clearcache", 0);
		info.put("resetlocation", 0);
		info.put("jpushregister", 0);
		info.put("addDeviceInfo", device.containsKey("devicepara1") ? 0 : 1);
		List<JSONObject> banners = new ArrayList<>();
		for (JSONObject b : list("banners")) {
			banners.add(obj("bannerPic", img(b.getString("bannerPic")), "bannerType", b.getIntValue("bannerType"),
					"webUrl", infoPage(b.getString("page")), "postId", b.getIntValue("postId"),
					"shareIcon", img(b.getString("shareIcon")), "shareContent", b.getString("shareContent")));
		}
		JSONObject hot = data.getJSONObject("searchHot"), kill = data.getJSONObject("secKill"), topic = data.getJSONObject("topic");
		return obj("updateInfo", updateInfo(), "userInfo", info,
				"keywordUpdate", data.getString("keywordUpdate"), "provinceUpdate", data.getString("provinceUpdate"),
				"taobao", data.getJSONObject("taobao"), "banner", banners, "dm", cityDm(cityId(), true),
				"searchHot", obj("searchTitle", hot.getString("searchTitle"), "searchDescp", hot.getString("searchDescp"),
						"searchPic", img(hot.getString("searchPic"))),
				"secKill", obj("secKillTitle", kill.getString("secKillTitle"), "secKillDescp", kill.getString("secKillDescp"),
						"secKillPic", img(kill.getString("secKillPic")), "secKillIcon", img(kill.getString("secKillIcon")),
						"secKillAd", kill.getString("secKillAd")),
				"topic", obj("topicTitle", topic.getString("topicTitle"), "topicDescp", topic.getString("topicDescp"),
						"topicPic", img(topic.getString("topicPic")), "topicAd", topic.getString("topicAd")),
				"topicBanner", img(data.getString("topicBanner")));
	}

	/**
	 * The data set's upgrade, offered to a client whose appversion (the app's compact number: major digit, two minor
	 * digits, build) is below its versionNum; else updateType 0.
	 */
	private JSONObject updateInfo() {
		JSONObject u = (JSONObject) data.getJSONObject("updateInfo").clone();
		if (!appVersion.matches("\\d{1,9}") || Integer.parseInt(appVersion) >= u.getIntValue("versionNum")) u.put("updateType", 0);
		if (u.getString("updateUrl").startsWith("/")) u.put("updateUrl", base + u.getString("updateUrl"));
		return u;
	}

	/** The new version's package, served where updateInfo's updateUrl points: a zip standing for the APK. */
	private void buildUpdate() {
		String path = data.getJSONObject("updateInfo").getString("updateUrl");
		if (!path.startsWith("/")) return;
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			out.putNextEntry(new ZipEntry("version.txt"));
			out.write(data.getJSONObject("updateInfo").getString("versionTitle").getBytes(StandardCharsets.UTF_8));
			out.closeEntry();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		files.put(path, zip.toByteArray());
	}

	private JSONObject startInfo(JSONObject in) {
		device.put("startpara1", need(in, "startpara1"));
		device.put("startpara2", need(in, "startpara2"));
		return ok(new JSONObject());
	}

	private JSONObject deviceInfo(JSONObject in) {
		// Kept as sent: the app sends an empty value when the device has none.
		if (in.getString("devicepara1") == null) throw new Fail(4, "缺少参数 devicepara1");
		device.put("devicepara1", in.getString("devicepara1"));
		return ok(new JSONObject());
	}

	private JSONObject modifyCity(JSONObject in) {
		int id = num(in, "cityId", -1);
		JSONObject c = city(id);
		if (c == null) {
			String wantedProvince = in.getString("pname"), wantedCity = in.getString("cname");
			for (JSONObject prov : list("provinces")) {
				for (JSONObject ct : list(prov, "cities")) {
					String name = ct.getString("city");
					boolean cityMatch = wantedCity != null && !wantedCity.isEmpty() && name.startsWith(wantedCity);
					boolean provMatch = wantedProvince == null || wantedProvince.isEmpty() || prov.getString("name").startsWith(wantedProvince);
					if (c == null && cityMatch && provMatch) c = city(ct.getIntValue("cityId"));
				}
			}
		}
		if (c == null) throw new Fail(4, "暂不支持该城市");
		device.put("cityId", c.getIntValue("cityId"));
		return ok(obj("cityId", c.getIntValue("cityId"), "city", c.getString("city"), "dm", cityDm(c.getIntValue("cityId"), false)));
	}

	private JSONObject provinces() {
		List<JSONObject> hot = new ArrayList<>();
		for (Object id : data.getJSONArray("hotCities")) {
			hot.add(city(((Number) id).intValue()));
		}
		List<JSONObject> provinces = new ArrayList<>();
		for (JSONObject p : list("provinces")) {
			List<JSONObject> cities = new ArrayList<>();
			for (JSONObject c : list(p, "cities")) cities.add(obj("city", c.getString("city"), "cityId", c.getIntValue("cityId")));
			provinces.add(obj("name", p.getString("name"), "cityList", cities));
		}
		return obj("hotcityList", hot, "provinceList", provinces);
	}

	private JSONObject fmrRecommend(JSONObject in) {
		List<JSONObject> all = new ArrayList<>();
		for (JSONObject r : list("recommends")) {
			all.add(obj("recGoodsName", r.getString("recGoodsName"), "recGoodsPic", img(r.getString("recGoodsPic")),
					"recGoodsUrl", goodsPage(r.getString("goodsId")), "recPrice", r.getString("recPrice"), "recMsg", r.getString("recMsg"),
					"isTmall", r.getIntValue("isTmall"), "feeFree", r.getIntValue("feeFree"), "deal", r.getIntValue("deal"),
					"buyIcon", r.getString("buyIcon")));
		}
		return ok(page("recommendList", all, pageIndex(in)));
	}

	/** Hot goods, the most scanned first. */
	private JSONObject searchHot(JSONObject in) {
		List<JSONObject> hot = new ArrayList<>();
		for (JSONObject g : list("goods")) {
			if (g.getIntValue("hot") == 1) hot.add(g);
		}
		hot.sort(Comparator.comparingInt((JSONObject g) -> -scans(g.getString("goodsId"))));
		List<JSONObject> all = new ArrayList<>();
		for (JSONObject g : hot) {
			int prices = list(g, "shopPrices").size() + list(g, "eshopPrices").size() + list(g, "taobao").size();
			all.add(obj("goodsId", g.getString("goodsId"), "goodsName", g.getString("goodsName"), "imageUrl", img(g.getString("image")),
					"price", lowestPrice(g), "descp", g.getString("descp"), "priceNum", prices));
		}
		return ok(page("goodsList", all, pageIndex(in)));
	}

	private int scans(String goodsId) {
		int count = 0;
		for (JSONObject s : list("scans")) {
			if (s.getString("goodsId").equals(goodsId)) count++;
		}
		return count;
	}

	private JSONObject secKill(JSONObject in) {
		List<JSONObject> all = new ArrayList<>();
		for (JSONObject k : list("secKillList")) {
			JSONObject g = goods(k.getString("goodsId"));
			all.add(obj("imageUrl", img(g.getString("image")), "type", k.getIntValue("type"), "descp", k.getString("descp"),
					"goodsName", g.getString("goodsName"), "origPrice", k.getString("origPrice"), "price", k.getString("price"),
					"buyIcon", k.getString("buyIcon"), "buyUrl", goodsPage(g.getString("goodsId"))));
		}
		JSONObject out = page("goodsList", all, pageIndex(in));
		out.put("banner", img(data.getJSONObject("secKill").getString("secKillPic")));
		return ok(out);
	}

	private JSONObject topic(JSONObject in) {
		List<JSONObject> all = new ArrayList<>();
		for (JSONObject t : list("topicList")) {
			String id = t.getString("goodsId");
			JSONObject g = id.isEmpty() ? t : goods(id);
			all.add(obj("imageUrl", img(g.getString("image")), "goodsName", g.getString("goodsName"), "descp", t.getString("descp"),
					"price", t.getString("price"), "goodsId", id, "buyIcon", t.getString("buyIcon"),
					"buyUrl", id.isEmpty() ? infoPage("help") : goodsPage(id)));
		}
		JSONObject out = page("goodsList", all, pageIndex(in));
		out.put("banner", img(data.getString("topicBanner")));
		return ok(out);
	}

	// ------------------------------------------------------------------ goods, search, compare

	private JSONObject goods(String goodsId) {
		JSONObject g = find("goods", "goodsId", goodsId);
		if (g == null) throw new Fail(3, "没有找到该商品");
		return g;
	}

	/** Lowest price at a supermarket or online store, else on Taobao, else the list price. */
	private static String lowestPrice(JSONObject g) {
		double min = Double.MAX_VALUE;
		for (String key : new String[] {"shopPrices", "eshopPrices", "taobao"}) {
			for (JSONObject p : list(g, key)) min = Math.min(min, Double.parseDouble(p.getString("price")));
			if (min != Double.MAX_VALUE) return String.format("¥%.2f", min);
		}
		return g.getString("salePrice");
	}

	private static String priceRange(List<JSONObject> prices) {
		if (prices.isEmpty()) return "";
		double min = Double.MAX_VALUE, max = 0;
		for (JSONObject p : prices) {
			double price = Double.parseDouble(p.getString("price"));
			min = Math.min(min, price);
			max = Math.max(max, price);
		}
		return min == max ? String.format("¥%.2f", min) : String.format("¥%.2f~¥%.2f", min, max);
	}

	private List<JSONObject> comments(String goodsId) {
		List<JSONObject> found = new ArrayList<>();
		for (JSONObject c : list("comments")) {
			if (c.getString("goodsId").equals(goodsId)) found.add(c);
		}
		sortNewest(found, "date");
		return found;
	}

	/** Chains with a branch in the city. */
	private boolean inCity(JSONObject shop, int cityId) {
		for (JSONObject b : list(shop, "branches")) {
			if (b.getIntValue("cityId") == cityId) return true;
		}
		return false;
	}

	private List<JSONObject> cityShopPrices(JSONObject g) {
		List<JSONObject> found = new ArrayList<>();
		for (JSONObject p : list(g, "shopPrices")) {
			if (inCity(find("shops", "shopId", p.getIntValue("shopId")), cityId())) found.add(p);
		}
		return found;
	}

	/** CompareGoodEntity plus the search fields. */
	private JSONObject goodsSummary(JSONObject g) {
		String id = g.getString("goodsId");
		int shopScore = 0, userScore = 0;
		for (JSONObject c : list(g, "shopComments")) shopScore += c.getIntValue("grade");
		List<JSONObject> comments = comments(id);
		for (JSONObject c : comments) userScore += c.getIntValue("grade");
		int shops = list(g, "shopPrices").size() + list(g, "eshopPrices").size();
		int taobao = shops == 0 && !list(g, "taobao").isEmpty() ? 1 : 0;
		return obj("goodsId", id, "goodsName", g.getString("goodsName"), "imageUrl", img(g.getString("image")), "price", lowestPrice(g),
				"totalScore", shopScore, "totalComment", list(g, "shopComments").size(),
				"feimaorTotalScore", userScore, "feimaorTotalComment", comments.size(), "taobao", taobao,
				"promotion", promotionItems(it -> id.equals(it.getString("goodsId"))).isEmpty() ? 0 : 1,
				"shopNum", taobao == 1 ? list(g, "taobao").size() : shops);
	}

	private JSONObject search(JSONObject in) {
		String[] words = need(in, "searchName").toLowerCase().split("\\s+");
		List<JSONObject> found = new ArrayList<>();
		for (JSONObject g : list("goods")) {
			String text = (g.getString("goodsName") + " " + g.getString("company") + " " + g.getString("author") + " "
					+ g.getString("publishhouse") + " " + g.getString("barcode")).toLowerCase();
			boolean all = true;
			for (String word : words) all &= text.contains(word);
			if (all) found.add(goodsSummary(g));
		}
		JSONObject paged = page("searchList", found, pageIndex(in));
		return ok(obj("totalGoods", paged.get("total"), "searchList", paged.get("searchList")));
	}

	private JSONObject barcode(JSONObject in) {
		String code = need(in, "barcode");
		JSONObject g = find("goods", "barcode", code);
		if (g == null) throw new Fail(3, "没有找到条码为" + code + "的商品");
		String key = device.getString("key");
		List<JSONObject> scans = list("scans");
		JSONObject last = scans.isEmpty() ? null : scans.get(scans.size() - 1);
		if (last == null || !key.equals(last.getString("device")) || !g.getString("goodsId").equals(last.getString("goodsId"))
				|| !now().equals(last.getString("date"))) {
			int taobao = list(g, "shopPrices").isEmpty() && list(g, "eshopPrices").isEmpty() && !list(g, "taobao").isEmpty() ? 1 : 0;
			data.getJSONArray("scans").add(obj("goodsId", g.getString("goodsId"), "cityId", cityId(), "date", now(), "taobao", taobao, "device", key));
		}
		return ok(compare(g));
	}

	/** FMComparePriceEntity: the goods flat and in goodsInfo, prices, Taobao, comments. */
	private JSONObject compare(JSONObject g) {
		String id = g.getString("goodsId");
		JSONObject summary = goodsSummary(g);
		List<JSONObject> shopPrices = cityShopPrices(g);
		JSONObject info = obj("goodsName", g.getString("goodsName"), "barcode", g.getString("barcode"), "company", g.getString("company"),
				"author", g.getString("author"), "publishhouse", g.getString("publishhouse"), "imageUrl", img(g.getString("image")),
				"goodsId", id, "descpUrl", goodsPage(id), "totalprice", lowestPrice(g), "shopNum", shopPrices.size(),
				"eshopNum", list(g, "eshopPrices").size(), "taobaoNum", list(g, "taobao").size(),
				"relatedPromotionNum", promotionItems(it -> id.equals(it.getString("goodsId"))).size(),
				"isCollect", collected("collectGoods", "goodsId", id) ? 1 : 0, "salePrice", g.getString("salePrice"));
		JSONObject out = new JSONObject(new LinkedHashMap<>());
		out.put("error", false);
		out.putAll(info);
		JSONObject nested = new JSONObject(new LinkedHashMap<>(info));
		for (String k : new String[] {"totalScore", "totalComment", "feimaorTotalScore", "feimaorTotalComment"}) nested.put(k, summary.get(k));
		out.put("goodsInfo", nested);

		List<JSONObject> shoplist = new ArrayList<>();
		List<JSONObject> near = new ArrayList<>();
		for (JSONObject p : shopPrices) {
			JSONObject shop = find("shops", "shopId", p.getIntValue("shopId"));
			List<JSONObject> promos = new ArrayList<>();
			for (JSONObject it : promotionItems(it -> id.equals(it.getString("goodsId")))) {
				if (it.getIntValue("shopId") == shop.getIntValue("shopId")) {
					promos.add(obj("error", false, "promotionPicUrl", img(it.getString("image")),
							"promotionDescp", it.getString("promotionName") + " " + it.getString("price") + " " + it.getString("promotionDescp"),
							"promotionDate", it.getString("promtDate")));
				}
			}
			JSONObject dm = shopFlyer(shop.getIntValue("shopId"));
			shoplist.add(obj("error", false, "shopLogoUrl", img(shop.getString("logo")), "shopName", shop.getString("shopName"),
					"shopId", shop.getString("shopId"), "price", yuan(p.getString("price")), "pdmid", dm == null ? 0 : dm.getIntValue("pdmid"),
					"promotionList", promos));
			for (JSONObject b : list(shop, "branches")) {
				if (b.getIntValue("cityId") == cityId()) near.add(obj("shopName", b.getString("shopName"), "price", yuan(p.getString("price"))));
			}
		}
		near.sort(Comparator.comparingDouble((JSONObject o) -> Double.parseDouble(o.getString("price").substring(1))));
		out.put("shopPriceList", obj("error", false, "shopprice", priceRange(shopPrices), "shoplist", shoplist));

		List<JSONObject> eshoplist = new ArrayList<>();
		for (JSONObject p : list(g, "eshopPrices")) {
			JSONObject e = find("eshops", "shopbrandid", p.getString("shopbrandid"));
			eshoplist.add(obj("error", false, "shopLogoUrl", img(e.getString("logo")), "shopName", e.getString("shopName"),
					"shopId", e.getString("shopbrandid"), "price", yuan(p.getString("price")), "updateTime", p.getString("updateTime"),
					"eshopGoodsName", p.getString("eshopGoodsName"), "isBuy", 1, "buyUrl", goodsPage(id),
					"isCollect", collected("collectStores", "eshopGoodsId", p.getString("eshopGoodsId")) ? 1 : 0,
					"shopbrandid", e.getString("shopbrandid"), "eshopGoodsId", p.getString("eshopGoodsId")));
		}
		out.put("eshopPriceList", obj("error", false, "eshopprice", priceRange(list(g, "eshopPrices")), "eshoplist", eshoplist));
		out.put("nearPriceList", near.subList(0, Math.min(2, near.size())));
		List<JSONObject> taobao = taobaoItems(g);
		out.put("taobaolist", taobao.subList(0, Math.min(3, taobao.size())));

		List<JSONObject> shopComments = list(g, "shopComments");
		int[] counts = gradeCounts(shopComments);
		List<JSONObject> commlist = new ArrayList<>();
		for (JSONObject c : shopComments.subList(0, Math.min(3, shopComments.size()))) commlist.add(shopComment(c));
		out.put("commentList", obj("error", false, "totalScore", summary.get("totalScore"), "totalComment", shopComments.size(),
				"goodComment", counts[0], "badComment", counts[2], "commlist", commlist));
		List<JSONObject> userComments = comments(id);
		counts = gradeCounts(userComments);
		List<JSONObject> friends = new ArrayList<>();
		for (JSONObject c : userComments.subList(0, Math.min(3, userComments.size()))) friends.add(friendComment(c, false));
		out.put("feimaoCommentList", obj("error", false, "feimaorTotalScore", summary.get("feimaorTotalScore"),
				"feimaorTotalComment", userComments.size(), "feimaorGoodComment", counts[0], "feimaorBadComment", counts[2], "commlist", friends));
		out.put("floatWin", obj("floatid", "", "icon", "", "title", "", "titlecolor", 0, "typeid", 0, "dialogboxtype", 0,
				"dialogboxMsg", "", "updateurl", ""));
		return out;
	}

	/** Good (grade > 3), middle and bad (grade < 2) counts, as the app splits them. */
	private static int[] gradeCounts(List<JSONObject> comments) {
		int[] counts = new int[3];
		for (JSONObject c : comments) counts[commType(c.getIntValue("grade"))]++;
		return counts;
	}

	private static int commType(int grade) {
		return grade > 3 ? 0 : grade < 2 ? 2 : 1;
	}

	private static JSONObject shopComment(JSONObject c) {
		return obj("postBy", c.getString("postBy"), "grade", c.getFloatValue("grade"), "detail", c.getString("detail"),
				"date", c.getString("date"), "from", c.getString("from"));
	}

	private JSONObject friendComment(JSONObject c, boolean nearby) {
		int uid = c.getIntValue("fmUid");
		JSONObject author = userById(uid);
		List<JSONObject> replies = new ArrayList<>();
		for (JSONObject r : list("replies")) {
			if (r.getIntValue("commentId") != c.getIntValue("commid")) continue;
			JSONObject reply = obj("commentId", c.getIntValue("commid"), "fmUid", r.getIntValue("fmUid"), "postBy", nick(r.getIntValue("fmUid")),
					"replyTo", nick(r.getIntValue("replyFmUid")), "detail", r.getString("detail"));
			if (nearby) reply.put("replyToFmUid", r.getIntValue("replyFmUid"));
			replies.add(reply);
		}
		JSONObject out = obj("commid", c.getIntValue("commid"), "fmUid", uid, "postBy", nick(uid), "grade", c.getIntValue("grade"),
				"detail", c.getString("detail"), "date", c.getString("date"), "picurl", author == null ? "" : img(author.getString("profilepic")),
				"from", cityName(c.getIntValue("cityId")), "replylist", replies);
		if (nearby) {
			JSONObject g = goods(c.getString("goodsId"));
			out.put("goodsid", g.getString("goodsId"));
			out.put("goodsname", g.getString("goodsName"));
			out.put("goodsPic", img(g.getString("image")));
		} else {
			out.put("good", 0);
			out.put("bad", 0);
			out.put("guest", author == null ? 1 : 0);
		}
		return out;
	}

	private List<JSONObject> taobaoItems(JSONObject g) {
		List<JSONObject> items = new ArrayList<>();
		for (JSONObject t : list(g, "taobao")) {
			items.add(obj("taobaogoodsname", t.getString("taobaogoodsname"), "taobaogoodspic", img(g.getString("image")),
					"taobaogoodsid", t.getString("taobaogoodsid"), "taobaoshopname", t.getString("taobaoshopname"),
					"price", yuan(t.getString("price")), "fee", t.getIntValue("fee"), "deal", t.getIntValue("deal"), "rank", t.getIntValue("rank"),
					"comment", t.getIntValue("comment"), "locate", t.getString("locate"),
					"isCollect", collected("collectStores", "eshopGoodsId", t.getString("taobaogoodsid")) ? 1 : 0,
					"taobaourl", goodsPage(g.getString("goodsId"))));
		}
		return items;
	}

	private JSONObject shopDetail(JSONObject in) {
		JSONObject shop = find("shops", "shopId", num(in, "shopId", null));
		if (shop == null) throw new Fail(4, "没有找到该超市");
		List<JSONObject> branches = list(shop, "branches");
		JSONObject main = branches.get(0);
		for (JSONObject b : branches) {
			if (b.getIntValue("cityId") == cityId()) {
				main = b;
				break;
			}
		}
		JSONObject promo = null;
		for (JSONObject p : activePromotions(cityId())) {
			if (p.getIntValue("shopId") == shop.getIntValue("shopId")) promo = p;
		}
		JSONObject dm = shopFlyer(shop.getIntValue("shopId"));
		List<JSONObject> shopList = new ArrayList<>();
		for (JSONObject b : branches) {
			shopList.add(obj("shopName", b.getString("shopName"), "shopAddr", b.getString("shopAddr"), "shopTel", b.getString("shopTel"),
					"traffic", b.getString("traffic"), "businessTime", b.getString("businessTime"),
					"longitude", b.getDoubleValue("longitude"), "latitude", b.getDoubleValue("latitude")));
		}
		return ok(obj("error", false, "shopImage", img(shop.getString("logo")), "shopName", shop.getString("shopName"),
				"pmainid", promo == null ? 0 : promo.getIntValue("pmainid"), "promotionTime", promo == null ? "" : promtDate(promo),
				"shopAddr", main.getString("shopAddr"), "shopTel", main.getString("shopTel"), "traffic", main.getString("traffic"),
				"businessTime", main.getString("businessTime"), "pdmid", dm == null ? 0 : dm.getIntValue("pdmid"), "shopList", shopList));
	}

	private JSONObject taobaoList(JSONObject in) {
		JSONObject g = find("goods", "goodsId", need(in, "goodsId"));
		if (g == null) throw new Fail(4, "没有找到该商品");
		List<JSONObject> items = taobaoItems(g);
		return ok(obj("error", false, "totalNum", items.size(), "taobaolist", items));
	}

	// ------------------------------------------------------------------ comments

	private JSONObject productComment(JSONObject in) {
		JSONObject g = find("goods", "goodsId", need(in, "goodsId"));
		if (g == null) throw new Fail(4, "没有找到该商品");
		int type = num(in, "commType", 3), author = num(in, "author", 0), pageIndex = pageIndex(in);
		if (type < 0 || type > 3) throw new Fail(4, "参数 commType 错误");
		List<JSONObject> all = new ArrayList<>();
		for (JSONObject c : author == 1 ? comments(g.getString("goodsId")) : list(g, "shopComments")) {
			if (type == 3 || commType(c.getIntValue("grade")) == type) all.add(author == 1 ? friendComment(c, false) : shopComment(c));
		}
		JSONObject out = page("commentList", all, pageIndex);
		if (author != 1) out.put("totalComments", out.remove("total"));
		out.put("pageNum", PAGE);
		out.put("error", (pageIndex + 1) * PAGE >= all.size() ? 2 : 0);
		return ok(out);
	}

	private JSONObject commentSubmit(JSONObject in) {
		JSONObject g = find("goods", "goodsId", need(in, "goodsId"));
		if (g == null) throw new Fail(4, "没有找到该商品");
		int grade = num(in, "grade", null);
		if (grade < 1 || grade > 5) throw new Fail(4, "评分应为1到5星");
		String message = need(in, "message");
		JSONObject u = user != null ? user : userById(num(in, "fmUid", 0));
		JSONObject c = obj("commid", nextId++, "goodsId", g.getString("goodsId"), "fmUid", u == null ? 0 : u.getIntValue("fmuid"),
				"grade", grade, "detail", message, "date", now(), "cityId", cityId());
		data.getJSONArray("comments").add(c);
		if (u != null) {
			int points = data.getIntValue("commentPoints");
			u.put("points", u.getIntValue("points") + points);
			addLog(u, "giftLog", "评论奖励", "评论" + g.getString("goodsName"), "point", points);
		}
		return ok(friendComment(c, false));
	}

	private JSONObject commentReply(JSONObject in) {
		JSONObject c = find("comments", "commid", num(in, "commentId", null));
		if (c == null || !c.getString("goodsId").equals(need(in, "goodsId"))) throw new Fail(4, "该评论不存在");
		int to = num(in, "replyFmUid", c.getIntValue("fmUid"));
		String message = need(in, "message");
		int from = user == null ? 0 : user.getIntValue("fmuid");
		data.getJSONArray("replies").add(obj("commentId", c.getIntValue("commid"), "fmUid", from, "replyFmUid", to,
				"detail", message, "date", now(), "unread", 1));
		return ok(obj("postBy", nick(from), "replyTo", nick(to), "detail", message, "commentId", c.getIntValue("commid"), "fmUid", from));
	}

	private JSONObject myComment(JSONObject in) {
		int me = login().getIntValue("fmuid");
		List<JSONObject> all = new ArrayList<>();
		for (JSONObject c : list("comments")) {
			if (c.getIntValue("fmUid") != me) continue;
			JSONObject g = goods(c.getString("goodsId"));
			all.add(obj("goodsid", g.getString("goodsId"), "goodsname", g.getString("goodsName"), "grade", c.getIntValue("grade"),
					"postBy", nick(me), "replyTo", "", "date", c.getString("date"), "detail", c.getString("detail")));
		}
		for (JSONObject r : list("replies")) {
			if (r.getIntValue("fmUid") != me) continue;
			JSONObject g = goods(find("comments", "commid", r.getIntValue("commentId")).getString("goodsId"));
			all.add(obj("goodsid", g.getString("goodsId"), "goodsname", g.getString("goodsName"), "grade", 0,
					"postBy", nick(me), "replyTo", nick(r.getIntValue("replyFmUid")), "date", r.getString("date"), "detail", r.getString("detail")));
		}
		sortNewest(all, "date");
		return ok(page("commentList", all, pageIndex(in)));
	}

	/** Others' replies to my comments; reading the first page marks them read. */
	private JSONObject replyCommentList(JSONObject in) {
		int me = login().getIntValue("fmuid"), pageIndex = pageIndex(in);
		List<JSONObject> all = new ArrayList<>();
		for (JSONObject r : list("replies")) {
			if (r.getIntValue("replyFmUid") != me || r.getIntValue("fmUid") == me) continue;
			JSONObject g = goods(find("comments", "commid", r.getIntValue("commentId")).getString("goodsId"));
			JSONObject from = userById(r.getIntValue("fmUid"));
			all.add(obj("goodsid", g.getString("goodsId"), "goodsname", g.getString("goodsName"),
					"picurl", from == null ? "" : img(from.getString("profilepic")), "postBy", nick(r.getIntValue("fmUid")),
					"date", r.getString("date"), "detail", r.getString("detail")));
			if (pageIndex == 0) r.put("unread", 0);
		}
		sortNewest(all, "date");
		return ok(page("commentList", all, pageIndex));
	}

	private JSONObject commentLatest(JSONObject in) {
		List<JSONObject> all = new ArrayList<>();
		for (JSONObject c : list("comments")) {
			if (c.getIntValue("cityId") == cityId()) all.add(c);
		}
		sortNewest(all, "date");
		JSONObject out = page("commentList", all, pageIndex(in));
		List<JSONObject> shown = new ArrayList<>();
		for (Object c : out.getJSONArray("commentList")) shown.add(friendComment((JSONObject) c, true));
		out.put("commentList", shown);
		return ok(out);
	}

	private JSONObject barcodeLatest(JSONObject in) {
		List<JSONObject> all = new ArrayList<>();
		for (JSONObject s : list("scans")) {
			if (s.getIntValue("cityId") != cityId()) continue;
			JSONObject g = goods(s.getString("goodsId"));
			all.add(obj("goodsId", g.getString("goodsId"), "goodsName", g.getString("goodsName"), "imageUrl", img(g.getString("image")),
					"price", lowestPrice(g), "date", s.getString("date"), "from", cityName(s.getIntValue("cityId")), "taobao", s.getIntValue("taobao")));
		}
		sortNewest(all, "date");
		return ok(page("barcodeList", all, pageIndex(in)));
	}

	// ------------------------------------------------------------------ collections

	private boolean collected(String kind, String field, String value) {
		if (user == null) return false;
		for (JSONObject c : list(user, kind)) {
			if (value.equals(c.getString(field))) return true;
		}
		return false;
	}

	private JSONObject addCollect(JSONObject in) {
		JSONObject u = login();
		JSONObject g = find("goods", "goodsId", need(in, "goodsId"));
		if (g == null) throw new Fail(4, "没有找到该商品");
		if (!collected("collectGoods", "goodsId", g.getString("goodsId"))) {
			u.getJSONArray("collectGoods").add(obj("goodsId", g.getString("goodsId"), "date", now()));
		}
		return ok(new JSONObject());
	}

	private JSONObject addCollectEshop(JSONObject in) {
		JSONObject u = login();
		JSONObject g = find("goods", "goodsId", need(in, "goodsId"));
		String id = need(in, "eshopGoodsId");
		JSONObject p = null;
		for (JSONObject e : g == null ? new ArrayList<JSONObject>() : list(g, "eshopPrices")) {
			if (e.getString("eshopGoodsId").equals(id)) p = e;
		}
		if (p == null) throw new Fail(4, "没有找到该网店商品");
		if (!collected("collectStores", "eshopGoodsId", id)) {
			u.getJSONArray("collectStores").add(obj("colType", 0, "goodsId", g.getString("goodsId"), "eshopGoodsId", id,
					"shopBrandId", p.getString("shopbrandid"), "date", now()));
		}
		return ok(new JSONObject());
	}

	private JSONObject addCollectTaobao(JSONObject in) {
		JSONObject u = login();
		JSONObject g = find("goods", "goodsId", need(in, "goodsId"));
		String id = need(in, "taobaoGoodsId");
		boolean known = false;
		for (JSONObject t : g == null ? new ArrayList<JSONObject>() : list(g, "taobao")) known |= t.getString("taobaogoodsid").equals(id);
		if (!known) throw new Fail(4, "没有找到该淘宝商品");
		if (!collected("collectStores", "eshopGoodsId", id)) {
			u.getJSONArray("collectStores").add(obj("colType", 1, "goodsId", g.getString("goodsId"), "eshopGoodsId", id,
					"shopBrandId", "0", "date", now()));
		}
		return ok(new JSONObject());
	}

	private JSONObject myCollect(JSONObject in) {
		JSONObject u = login();
		int type = num(in, "type", 0), pageIndex = pageIndex(in);
		List<JSONObject> all = new ArrayList<>();
		if (type == 0) {
			for (JSONObject c : list(u, "collectGoods")) {
				JSONObject s = goodsSummary(goods(c.getString("goodsId")));
				s.remove("promotion");
				s.remove("shopNum");
				s.put("collectDate", c.getString("date"));
				all.add(s);
			}
		} else if (type == 1) {
			for (JSONObject c : list(u, "collectStores")) all.add(storeCollection(c));
		} else if (type == 2) {
			for (JSONObject c : list(u, "collectPosts")) {
				JSONObject p = postSummary(find("posts", "postId", c.getIntValue("postId")), true, false);
				p.put("collectDate", c.getString("date"));
				all.add(p);
			}
		} else {
			throw new Fail(4, "参数 type 错误");
		}
		sortNewest(all, "collectDate");
		for (JSONObject o : all) {
			if (type == 2) o.remove("collectDate");
		}
		return ok(page(type == 2 ? "postlist" : "collectList", all, pageIndex));
	}

	private JSONObject storeCollection(JSONObject c) {
		JSONObject g = goods(c.getString("goodsId"));
		String id = c.getString("eshopGoodsId");
		if (c.getIntValue("colType") == 1) {
			for (JSONObject t : list(g, "taobao")) {
				if (!t.getString("taobaogoodsid").equals(id)) continue;
				return obj("collectDate", c.getString("date"), "colType", 1, "eshopgoodsid", id, "eshopurl", goodsPage(g.getString("goodsId")),
						"feeFree", t.getIntValue("fee") == 0 ? 1 : 0, "goodsName", t.getString("taobaogoodsname"), "imageUrl", img(g.getString("image")),
						"price", yuan(t.getString("price")), "rank", t.getIntValue("rank"), "shopbrandid", "0", "shopname", t.getString("taobaoshopname"));
			}
		}
		for (JSONObject p : list(g, "eshopPrices")) {
			if (!p.getString("eshopGoodsId").equals(id)) continue;
			JSONObject e = find("eshops", "shopbrandid", p.getString("shopbrandid"));
			return obj("collectDate", c.getString("date"), "colType", 0, "eshopgoodsid", id, "eshopurl", goodsPage(g.getString("goodsId")),
					"feeFree", 0, "goodsName", p.getString("eshopGoodsName"), "imageUrl", img(g.getString("image")),
					"price", yuan(p.getString("price")), "rank", 0, "shopbrandid", e.getString("shopbrandid"), "shopname", e.getString("shopName"));
		}
		throw new Fail(4, "收藏的商品已下架");
	}

	private JSONObject cancelCollect(JSONObject in) {
		JSONObject u = login();
		int removed = 0;
		if (in.getJSONArray("cancelArr") != null) {
			for (Object id : in.getJSONArray("cancelArr")) removed += remove(u, "collectGoods", c -> c.getString("goodsId").equals(String.valueOf(id)));
		} else if (in.getJSONArray("eshopArr") != null) {
			for (Object o : in.getJSONArray("eshopArr")) {
				JSONObject e = (JSONObject) o;
				removed += remove(u, "collectStores", c -> c.getString("eshopGoodsId").equals(e.getString("eshopGoodsId"))
						&& c.getIntValue("colType") == num(e, "colType", 0));
			}
		} else if (in.getJSONArray("cancelPostArr") != null) {
			for (Object id : in.getJSONArray("cancelPostArr")) removed += remove(u, "collectPosts", c -> c.getString("postId").equals(String.valueOf(id)));
		} else {
			throw new Fail(4, "缺少参数 cancelArr");
		}
		if (removed == 0) throw new Fail(4, "没有找到要取消的收藏");
		return ok(new JSONObject());
	}

	private static int remove(JSONObject u, String kind, Predicate<JSONObject> match) {
		JSONArray array = u.getJSONArray(kind);
		int before = array.size();
		array.removeIf(o -> match.test((JSONObject) o));
		return before - array.size();
	}

	private JSONObject clearCollect(JSONObject in) {
		JSONObject u = login();
		int type = num(in, "type", null);
		if (type < 0 || type > 2) throw new Fail(4, "参数 type 错误");
		u.getJSONArray(new String[] {"collectGoods", "collectStores", "collectPosts"}[type]).clear();
		return ok(new JSONObject());
	}

	// ------------------------------------------------------------------ forum

	private int replyNum(int postId) {
		int count = 0;
		for (JSONObject r : list("postReplies")) {
			if (r.getIntValue("postId") == postId) count++;
		}
		return count;
	}

	/** ForumStartHotpostEntity; with postTime for CollectionPostEntity; with the reward fields too for PostListPostEntity. */
	private JSONObject postSummary(JSONObject p, boolean time, boolean reward) {
		JSONObject author = userById(p.getIntValue("fmUid"));
		JSONObject out = obj("postId", p.getIntValue("postId"), "postBy", nick(p.getIntValue("fmUid")),
				"postLv", author == null ? 0 : author.getIntValue("level"), "postTitle", p.getString("postTitle"),
				"postTypeName", p.getString("postTypeName"), "posttype", p.getIntValue("posttype"), "picExist", p.getIntValue("picExist"),
				"replyNum", replyNum(p.getIntValue("postId")));
		if (time) out.put("postTime", p.getString("postTime"));
		if (reward) {
			out.put("reward", p.getIntValue("reward"));
			out.put("rewardScore", p.getIntValue("rewardScore"));
		}
		return out;
	}

	private List<JSONObject> hotPosts() {
		List<JSONObject> hot = new ArrayList<>();
		for (JSONObject p : list("posts")) {
			if ((p.getIntValue("posttype") & 1) == 1) hot.add(postSummary(p, false, false));
		}
		hot.sort(Comparator.comparingInt((JSONObject p) -> -p.getIntValue("replyNum")).thenComparing(newest("postId")));
		return hot;
	}

	private JSONObject theme(JSONObject t) {
		int id = t.getIntValue("themeId"), posts = 0;
		for (JSONObject p : list("posts")) {
			if (p.getIntValue("themeId") == id && p.getIntValue("pending") == 0) posts++;
		}
		boolean subscribed = user != null && user.getJSONArray("subscribed").contains(id);
		return obj("themeId", id, "themeName", t.getString("themeName"), "themeDescp", t.getString("themeDescp"),
				"themeIcon", img(t.getString("themeIcon")), "themeNum", posts,
				"themeType", t.getIntValue("fixed") == 1 ? 1 : subscribed ? 2 : 0, "themeAuth", t.getIntValue("themeAuth"));
	}

	private JSONObject forumStart() {
		List<JSONObject> banners = new ArrayList<>();
		for (JSONObject b : list("forumBanners")) {
			banners.add(obj("bannerPic", img(b.getString("bannerPic")), "postId", b.getIntValue("postId"), "webUrl", infoPage(b.getString("page")),
					"shareIcon", img(b.getString("shareIcon")), "shareContent", b.getString("shareContent")));
		}
		List<JSONObject> hot = hotPosts();
		List<JSONObject> themes = new ArrayList<>();
		for (JSONObject t : list("themes")) themes.add(theme(t));
		return ok(obj("forumBanner", banners, "hotpost", hot.subList(0, Math.min(5, hot.size())), "hottheme", themes));
	}

	private JSONObject forumHotPostList(JSONObject in) {
		return ok(page("hotpost", hotPosts(), pageIndex(in)));
	}

	private JSONObject forumPostList(JSONObject in) {
		int themeId = num(in, "themeId", null), filter = num(in, "typefilter", 0);
		if (find("themes", "themeId", themeId) == null) throw new Fail(4, "该版块不存在");
		if (filter < 0 || filter > 2) throw new Fail(4, "参数 typefilter 错误");
		List<JSONObject> top = new ArrayList<>(), all = new ArrayList<>();
		for (JSONObject p : list("posts")) {
			if (p.getIntValue("themeId") != themeId || p.getIntValue("pending") == 1) continue;
			if (p.getIntValue("top") == 1) top.add(obj("postTitle", p.getString("postTitle"), "postId", p.getIntValue("postId")));
			if (filter == 0 || (p.getIntValue("posttype") & filter) != 0) all.add(postSummary(p, true, true));
		}
		sortNewest(all, "postTime");
		JSONObject out = page("postlist", all, pageIndex(in));
		out.put("toplist", top);
		return ok(out);
	}

	private JSONObject forumThemeEdit(JSONObject in) {
		JSONObject u = login();
		int themeId = num(in, "themeId", null), add = num(in, "add", null);
		JSONObject t = find("themes", "themeId", themeId);
		if (t == null) throw new Fail(4, "该版块不存在");
		if (t.getIntValue("fixed") == 1) throw new Fail(4, "该版块无需订阅");
		JSONArray subscribed = u.getJSONArray("subscribed");
		subscribed.remove((Object) themeId);
		if (add == 1) subscribed.add(themeId);
		return ok(theme(t));
	}

	private JSONObject myPostList(JSONObject in) {
		int me = login().getIntValue("fmuid");
		List<JSONObject> all = new ArrayList<>();
		for (JSONObject p : list("posts")) {
			if (p.getIntValue("fmUid") == me) all.add(postSummary(p, true, false));
		}
		sortNewest(all, "postTime");
		return ok(page("postlist", all, pageIndex(in)));
	}

	/** Others' replies to my posts; reading the first page marks them read. */
	private JSONObject replyForumList(JSONObject in) {
		int me = login().getIntValue("fmuid"), pageIndex = pageIndex(in);
		List<JSONObject> all = new ArrayList<>();
		for (JSONObject r : list("postReplies")) {
			JSONObject p = find("posts", "postId", r.getIntValue("postId"));
			int from = r.getIntValue("fmUid");
			if (!replyToMe(r, me)) continue;
			JSONObject author = userById(from);
			all.add(obj("host", from == p.getIntValue("fmUid") ? 1 : 0, "forumAdmin", author == null ? 0 : author.getIntValue("forumAdmin"),
					"postBy", nick(from), "postByPic", author == null ? "" : img(author.getString("profilepic")), "postDetail", r.getString("detail"),
					"postId", r.getIntValue("replyId"), "postLv", author == null ? 0 : author.getIntValue("level"), "postTime", r.getString("postTime"),
					"replyPostId", p.getIntValue("postId"), "replyPostTypeName", p.getString("postTypeName"), "replyTitle", p.getString("postTitle")));
			if (pageIndex == 0) r.put("unread", 0);
		}
		sortNewest(all, "postTime");
		return ok(page("postlist", all, pageIndex));
	}

	/** Another user's reply to my post, or to my reply that it quotes. */
	private boolean replyToMe(JSONObject r, int me) {
		if (r.getIntValue("fmUid") == me) return false;
		JSONObject quoted = r.getIntValue("replyPostId") == 0 ? null : find("postReplies", "replyId", r.getIntValue("replyPostId"));
		return find("posts", "postId", r.getIntValue("postId")).getIntValue("fmUid") == me
				|| quoted != null && quoted.getIntValue("fmUid") == me;
	}

	/** A post that this device may see: one under review only to its author. */
	private JSONObject post(int postId) {
		JSONObject p = find("posts", "postId", postId);
		if (p == null) throw new Fail(4, "该帖子不存在");
		if (p.getIntValue("pending") == 1 && (user == null || user.getIntValue("fmuid") != p.getIntValue("fmUid"))) {
			throw new Fail(4, "该帖子正在审核中");
		}
		return p;
	}

	/** The replies of a post, oldest first: the floors 1, 2, ... */
	private List<JSONObject> replies(int postId) {
		List<JSONObject> found = new ArrayList<>();
		for (JSONObject r : list("postReplies")) {
			if (r.getIntValue("postId") == postId) found.add(r);
		}
		return found;
	}

	/** BasePostDetailEntity's author fields; host marks the post's author. */
	private JSONObject author(int fmuid, JSONObject post) {
		JSONObject u = userById(fmuid);
		return obj("postBy", nick(fmuid), "postLv", u == null ? 0 : u.getIntValue("level"), "fmUid", fmuid,
				"postByPic", u == null ? "" : img(u.getString("profilepic")), "host", fmuid == post.getIntValue("fmUid") ? 1 : 0,
				"forumAdmin", u == null ? 0 : u.getIntValue("forumAdmin"));
	}

	/** PostDetailEntity; postPicOrig1 is the comma-separated URLs of the post's pictures. */
	private JSONObject postDetail(JSONObject p) {
		int id = p.getIntValue("postId");
		List<String> pics = new ArrayList<>();
		for (String pic : (p.getString("postPic") == null ? "" : p.getString("postPic")).split(",")) {
			if (!pic.trim().isEmpty()) pics.add(img(pic.trim()));
		}
		JSONObject out = author(p.getIntValue("fmUid"), p);
		out.putAll(obj("postId", id, "postTime", p.getString("postTime"), "postDetail", p.getString("detail"),
				"postPicOrig1", String.join(",", pics), "reward", p.getIntValue("reward"), "rewardScore", p.getIntValue("rewardScore"),
				"isCollect", collected("collectPosts", "postId", String.valueOf(id)) ? 1 : 0,
				"link", p.getString("link") == null ? "" : p.getString("link"), "postTitle", p.getString("postTitle"),
				"posttype", p.getIntValue("posttype"), "postTypeName", p.getString("postTypeName"), "replyNum", replyNum(id),
				"themeId", p.getIntValue("themeId")));
		return out;
	}

	/** ReplyEntity of replies[index]: its floor, and the floor, author and text of the reply it quotes. */
	private JSONObject replyEntity(JSONObject p, List<JSONObject> replies, int index) {
		JSONObject r = replies.get(index), quoted = null;
		int quotedId = r.getIntValue("replyPostId"), quotedNo = 0;
		for (int i = 0; i < replies.size(); i++) {
			if (quotedId != 0 && replies.get(i).getIntValue("replyId") == quotedId) {
				quoted = replies.get(i);
				quotedNo = i + 1;
			}
		}
		JSONObject out = author(r.getIntValue("fmUid"), p);
		out.putAll(obj("postId", r.getIntValue("replyId"), "postTime", r.getString("postTime"), "postDetail", r.getString("detail"),
				"postPicOrig1", "", "reward", 0, "rewardScore", 0, "postNo", index + 1, "invalid", r.getIntValue("invalid"),
				"replyPostId", quotedId, "replyPostNo", quotedNo, "replyPostBy", quoted == null ? "" : nick(quoted.getIntValue("fmUid")),
				"replyContent", quoted == null ? "" : quoted.getString("detail"),
				"replyInvalid", quoted == null ? (quotedId == 0 ? 0 : 1) : quoted.getIntValue("invalid")));
		return out;
	}

	/** The post on page 0, and a page of its replies. */
	private JSONObject forumPostDetail(JSONObject in) {
		JSONObject p = post(num(in, "postId", null));
		int pageIndex = pageIndex(in);
		List<JSONObject> replies = replies(p.getIntValue("postId")), all = new ArrayList<>();
		for (int i = 0; i < replies.size(); i++) all.add(replyEntity(p, replies, i));
		JSONObject out = page("replylist", all, pageIndex);
		out.put("totalreply", out.remove("total"));
		if (pageIndex == 0) out.put("postdetail", postDetail(p));
		return ok(out);
	}

	/** A reply to the post (replyPostId 0) or to one of its replies; answers the new ReplyEntity. */
	private JSONObject postReply(JSONObject in) {
		JSONObject u = login();
		JSONObject p = post(num(in, "postId", null));
		int quotedId = num(in, "replyPostId", 0);
		String text = need(in, "postDetail");
		if (text.length() > 200) throw new Fail(4, "回复不能超过200字");
		List<JSONObject> replies = replies(p.getIntValue("postId"));
		if (quotedId != 0 && replies.stream().noneMatch(r -> r.getIntValue("replyId") == quotedId)) throw new Fail(4, "回复的楼层不存在");
		JSONObject r = obj("replyId", nextId++, "postId", p.getIntValue("postId"), "fmUid", u.getIntValue("fmuid"), "replyPostId", quotedId,
				"detail", text, "postTime", now(), "unread", 1);
		data.getJSONArray("postReplies").add(r);
		replies.add(r);
		return ok(replyEntity(p, replies, replies.size() - 1));
	}

	private JSONObject addCollectPost(JSONObject in) {
		JSONObject u = login();
		JSONObject p = post(num(in, "postId", null));
		if (!collected("collectPosts", "postId", p.getString("postId"))) {
			u.getJSONArray("collectPosts").add(obj("postId", p.getIntValue("postId"), "date", now()));
		}
		return ok(new JSONObject());
	}

	/** A new post; in a theme with themeAuth 1 it waits for review, seen only by its author. */
	private JSONObject postSubmit(JSONObject in) {
		JSONObject u = login();
		JSONObject t = find("themes", "themeId", num(in, "themeId", null));
		if (t == null) throw new Fail(4, "该版块不存在");
		String title = need(in, "postTitle"), detail = need(in, "postDetail");
		if (detail.length() < 4) throw new Fail(4, "内容不能少于4个字");
		String pic = in.getString("postPic") == null ? "" : in.getString("postPic").trim();
		if (pic.startsWith(base + "/")) pic = pic.substring(base.length());
		JSONObject p = obj("postId", nextId++, "themeId", t.getIntValue("themeId"), "fmUid", u.getIntValue("fmuid"), "postTitle", title,
				"postTypeName", t.getString("themeName"), "picExist", pic.isEmpty() ? 0 : 1, "posttype", 0, "top", 0, "reward", 0,
				"rewardScore", 0, "postTime", now(), "detail", detail, "postPic", pic, "pending", t.getIntValue("themeAuth"));
		data.getJSONArray("posts").add(p);
		return ok(postSummary(p, true, true));
	}

	// ------------------------------------------------------------------ account

	private JSONObject loginEntity(JSONObject u) {
		if (u == null) return obj("fmuid", 0, "nickname", "", "profilepic", "", "weibochannel", 0, "points", 0, "score", 0);
		return obj("fmuid", u.getIntValue("fmuid"), "nickname", u.getString("nickname"), "profilepic", img(u.getString("profilepic")),
				"weibochannel", u.getIntValue("weibochannel"), "points", u.getIntValue("points"), "score", u.getIntValue("score"));
	}

	private JSONObject mine() {
		JSONObject out = obj("fmuid", 0, "nickname", "", "profilepic", "", "level", 0, "forummsgnopush", 0, "points", 0, "score", 0,
				"postCnt", 0, "unreadForum", 0, "unreadComment", 0);
		if (user == null) return out;
		int me = user.getIntValue("fmuid"), posts = 0, unreadForum = 0, unreadComment = 0;
		for (JSONObject p : list("posts")) {
			if (p.getIntValue("fmUid") == me) posts++;
		}
		for (JSONObject r : list("postReplies")) {
			if (replyToMe(r, me) && r.getIntValue("unread") == 1) unreadForum++;
		}
		for (JSONObject r : list("replies")) {
			if (r.getIntValue("replyFmUid") == me && r.getIntValue("fmUid") != me && r.getIntValue("unread") == 1) unreadComment++;
		}
		out.putAll(loginEntity(user));
		out.remove("weibochannel");
		out.put("level", user.getIntValue("level"));
		out.put("forummsgnopush", user.getIntValue("forummsgnopush"));
		out.put("postCnt", posts);
		out.put("unreadForum", unreadForum);
		out.put("unreadComment", unreadComment);
		return out;
	}

	private JSONObject newUser(String email, String psd, String nickname) {
		int id = nextId++;
		JSONObject u = obj("fmuid", id, "email", email, "psd", psd, "nickname", nickname, "profilepic", "", "level", 1, "points", 0,
				"score", 0, "checkinCnt", 0, "subscribed", new JSONArray());
		for (String k : new String[] {"collectGoods", "collectStores", "collectPosts", "giftLog", "scoreLog", "pointExchanges", "scoreExchanges"}) {
			u.put(k, new JSONArray());
		}
		data.getJSONArray("users").add(u);
		return u;
	}

	private JSONObject userlogin(JSONObject in) {
		String email = need(in, "email");
		int register = num(in, "register", 0);
		JSONObject u = find("users", "email", email);
		if (register == 2) {
			if (u == null) throw new Fail(4, "该账号不存在");
			JSONObject out = ok(new JSONObject());
			out.put("errmsg", "重置密码的邮件已发送");
			return out;
		}
		String psd = need(in, "psd");
		if (register == 1) {
			if (u != null) throw new Fail(4, "该账号已注册");
			u = newUser(email, psd, "用户" + nextId);
		} else if (register != 0) {
			throw new Fail(4, "参数 register 错误");
		} else if (u == null || !psd.equals(u.getString("psd"))) {
			throw new Fail(4, "账号或密码错误");
		}
		device.put("fmuid", u.getIntValue("fmuid"));
		user = u;
		return ok(loginEntity(u));
	}

	/** The body comes from the third-party login screen: a platform and the user's id there. */
	private JSONObject thirdpartylogin(JSONObject in) {
		String uid = null, channel = null;
		for (String k : new String[] {"weibouid", "uid", "userId", "userid", "openid"}) {
			if (uid == null && in.getString(k) != null && !in.getString(k).isEmpty()) uid = in.getString(k);
		}
		for (String k : new String[] {"weibochannel", "plat", "platform", "type"}) {
			if (channel == null && in.getString(k) != null) channel = in.getString(k);
		}
		if (uid == null) throw new Fail(4, "缺少参数 weibouid");
		JSONObject u = null;
		for (JSONObject o : list("users")) {
			if (uid.equals(o.getString("weibouid")) && String.valueOf(channel).equals(o.getString("channel"))) u = o;
		}
		if (u == null) {
			String name = in.getString("nickname") != null ? in.getString("nickname") : in.getString("nick");
			u = newUser("", "", name == null || name.isEmpty() ? "用户" + nextId : name);
			u.put("weibouid", uid);
			u.put("channel", String.valueOf(channel));
			u.put("weibochannel", channel != null && channel.matches("\\d+") ? Integer.parseInt(channel) : 0);
			String pic = in.getString("profilepic") != null ? in.getString("profilepic") : in.getString("icon");
			if (pic != null) u.put("profilepic", pic);
		}
		device.put("fmuid", u.getIntValue("fmuid"));
		user = u;
		JSONObject out = loginEntity(u);
		out.put("weibouid", uid);
		return ok(out);
	}

	/** Keeps an uploaded JPEG, served under the path returned. */
	private String upload(byte[] body, String prefix) {
		if (body.length < 4 || (body[0] & 0xff) != 0xFF || (body[1] & 0xff) != 0xD8) throw new Fail(4, "图片格式错误");
		String path = "/upload/" + prefix + "_" + nextId++ + ".jpg";
		files.put(path, body);
		return path;
	}

	private JSONObject uploadUserPic(byte[] body) {
		JSONObject u = login();
		String path = upload(body, "u" + u.getIntValue("fmuid"));
		u.put("profilepic", path);
		return ok(obj("profilepic", img(path)));
	}

	private JSONObject uploadPostPic(byte[] body) {
		return ok(obj("picUrl", img(upload(body, "p" + login().getIntValue("fmuid")))));
	}

	/** Logs this device out; the account stays for the next login. */
	private JSONObject userlogout() {
		device.remove("fmuid");
		user = null;
		return ok(new JSONObject());
	}

	/** The forum do-not-disturb flag (1 = no forum messages pushed), which myTotal reports as forummsgnopush. */
	private JSONObject forummsgpush(JSONObject in) {
		JSONObject u = login();
		int noPush = num(in, "nomsgpush", null);
		if (noPush != 0 && noPush != 1) throw new Fail(4, "参数 nomsgpush 错误");
		u.put("forummsgnopush", noPush);
		return ok(new JSONObject());
	}

	private JSONObject modifyUser(JSONObject in) {
		JSONObject u = loginOrBody(in);
		if (num(in, "fmUid", u.getIntValue("fmuid")) != u.getIntValue("fmuid")) throw new Fail(4, "只能修改自己的资料");
		String nick = need(in, "nick");
		if (nick.length() > 10) throw new Fail(4, "昵称不能超过10个字");
		u.put("nickname", nick);
		return ok(loginEntity(u));
	}

	private JSONObject feedback(JSONObject in) {
		String detail = need(in, "detail");
		if (detail.length() > 500) throw new Fail(4, "反馈内容不能超过500字");
		String email = in.getString("email") == null ? "" : in.getString("email").trim();
		if (!email.isEmpty() && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+|\\d{5,}")) throw new Fail(4, "联系方式格式错误");
		feedbacks.add(obj("detail", detail, "email", email, "fmuid", user == null ? 0 : user.getIntValue("fmuid"), "time", now()));
		return ok(new JSONObject());
	}

	private JSONObject uploadDebug(byte[] body) {
		byte[] raw;
		try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(body))) {
			raw = in.readAllBytes();
		} catch (IOException e) {
			throw new Fail(4, "日志格式错误");
		}
		if (raw.length < 8) throw new Fail(4, "日志格式错误");
		String text = new String(StubServer.tea(raw, false), StandardCharsets.UTF_8);
		crashLogs.add(text);
		System.err.println("stub server: crash log received, " + text.length() + " chars");
		return ok(new JSONObject());
	}

	/** The shares recorded so far, oldest first (type, sharech, target, time). */
	List<JSONObject> shares() {
		return new ArrayList<>(shares);
	}

	private JSONObject share(JSONObject in) {
		int type = num(in, "type", null);
		String[] targets = {"goodsid", "pdetailid", "pdmid", "web", "postid"};
		if (type < 15 || type > 19) throw new Fail(4, "参数 type 错误");
		shares.add(obj("type", type, "sharech", in.getString("sharech"), "target", need(in, targets[type - 15]), "time", now()));
		return ok(new JSONObject());
	}

	// ------------------------------------------------------------------ points, score, welfare

	private JSONObject pointsExchangeList() {
		List<JSONObject> items = new ArrayList<>();
		for (JSONObject it : list("pointItems")) {
			JSONObject copy = new JSONObject(new LinkedHashMap<>(it));
			copy.remove("stock");
			copy.remove("kind");
			copy.remove("money");
			copy.put("soldout", it.getIntValue("stock") > 0 ? 0 : 1);
			items.add(copy);
		}
		return ok(obj("points", user == null ? 0 : user.getIntValue("points"), "exchangelist", items));
	}

	/** The score store's gifts (ExchangeScoreEntity) with the user's score and points. */
	private JSONObject scoreExchangeList() {
		List<JSONObject> items = new ArrayList<>();
		for (JSONObject it : list("scoreItems")) {
			JSONObject copy = new JSONObject(new LinkedHashMap<>(it));
			copy.remove("pic");
			copy.remove("page");
			copy.put("exchangeGoodsPic", img(it.getString("pic")));
			copy.put("detailUrl", infoPage(it.getString("page")));
			items.add(copy);
		}
		return ok(obj("score", user == null ? 0 : user.getIntValue("score"), "points", user == null ? 0 : user.getIntValue("points"),
				"exchangelist", items));
	}

	/** Checks paraN against its label, required flag and kind (1 digits, 2 letters or digits, 3 email, 4 email or digits). */
	private static String para(JSONObject item, JSONObject in, int n) {
		String label = item.getString("para" + n), v = in.getString("para" + n);
		v = v == null ? "" : v.trim();
		if (label == null || label.isEmpty()) return v;
		if (v.isEmpty()) {
			if (item.getIntValue("para" + n + "optional") == 0) throw new Fail(4, "请填写" + label);
			return v;
		}
		String[] patterns = {".*", "\\d+", "[A-Za-z0-9]+", "[^@\\s]+@[^@\\s]+\\.[^@\\s]+", "[^@\\s]+@[^@\\s]+\\.[^@\\s]+|\\d+"};
		int check = item.getIntValue("para" + n + "check");
		if (check > 0 && check < patterns.length && !v.matches(patterns[check])) throw new Fail(4, label + "格式错误");
		return v;
	}

	private JSONObject pointsExchange(JSONObject in) {
		JSONObject u = login();
		int typeid = num(in, "typeid", null), exchangeid = num(in, "exchangeid", null);
		JSONObject item = find("pointItems", "exchangeid", exchangeid);
		if (item == null || item.getIntValue("typeid") != typeid) throw new Fail(4, "兑换项目不存在");
		if (item.getIntValue("stock") <= 0) throw new Fail(4, "该项目已兑完");
		String p1 = para(item, in, 1), p2 = para(item, in, 2);
		int cost = item.getIntValue("point");
		if (u.getIntValue("points") < cost) throw new Fail(4, "积分不足");
		u.put("points", u.getIntValue("points") - cost);
		item.put("stock", item.getIntValue("stock") - 1);
		boolean card = "card".equals(item.getString("kind"));
		String cardno = card ? String.format("%08d%08d", random.nextInt(100000000), random.nextInt(100000000)) : "";
		String cardpsd = card ? String.format("%06d", random.nextInt(1000000)) : "";
		u.getJSONArray("pointExchanges").add(obj("typename", item.getString("typename"), "money", item.getString("money"),
				"account", card ? "" : (p1 + " " + p2).trim(), "cardno", cardno, "cardpsd", cardpsd, "descp", item.getString("descp"), "time", now()));
		addLog(u, "giftLog", "积分兑换", item.getString("descp"), "point", -cost);
		return obj("resCode", 0, "errmsg", "", "points", u.getIntValue("points"));
	}

	private JSONObject scoreExchange(JSONObject in) {
		JSONObject u = login();
		JSONObject item = find("scoreItems", "exchangeid", num(in, "exchangeid", null));
		if (item == null) throw new Fail(4, "兑换项目不存在");
		if (item.getIntValue("stock") <= 0) throw new Fail(4, "该礼品已兑完");
		String p1 = para(item, in, 1), p2 = para(item, in, 2), p3 = para(item, in, 3);
		int cost = item.getIntValue("score");
		if (u.getIntValue("score") < cost) throw new Fail(4, "积分券不足");
		u.put("score", u.getIntValue("score") - cost);
		item.put("stock", item.getIntValue("stock") - 1);
		u.getJSONArray("scoreExchanges").add(obj("exchangeId", item.getIntValue("exchangeid"), "exchangeGoodsName", item.getString("exchangeGoods"),
				"exchangeDescp", "待发货", "memo", (p1 + " " + p2 + " " + p3).trim(), "time", now()));
		addLog(u, "scoreLog", "积分券兑换", item.getString("exchangeGoods"), "score", -cost);
		return obj("resCode", 0, "errmsg", "", "points", u.getIntValue("points"), "score", u.getIntValue("score"));
	}

	private JSONObject logPage(JSONObject in, String kind, String listKey) {
		JSONObject u = login();
		List<JSONObject> all = list(u, kind);
		sortNewest(all, "time");
		return ok(page(listKey, all, pageIndex(in)));
	}

	private boolean checkedInToday(JSONObject u) {
		return u != null && today.toString().equals(u.getString("lastCheckin"));
	}

	private JSONObject tasklist() {
		JSONObject t = theme(find("themes", "themeId", data.getIntValue("welfareThemeId")));
		List<JSONObject> tasks = new ArrayList<>();
		for (JSONObject k : list("tasks")) {
			tasks.add(obj("taskid", k.getIntValue("taskid"), "typeid", k.getIntValue("typeid"), "title", k.getString("title"),
					"detail", k.getString("detail"), "explain", k.getString("explain"), "taskicon", img(k.getString("taskicon")),
					"hoticon", img(k.getString("hoticon")), "login", k.getIntValue("login"), "downloadurl", infoPage(k.getString("page")),
					"downloadwebview", k.getIntValue("downloadwebview"), "shareIcon", img(k.getString("shareIcon")),
					"shareContent", k.getString("shareContent")));
		}
		return ok(obj("points", user == null ? 0 : user.getIntValue("points"), "score", user == null ? 0 : user.getIntValue("score"),
				"checkinPoints", data.getIntValue("checkinPoints"), "checkinScore", data.getIntValue("checkinScore"),
				"checkinCnt", user == null ? 0 : user.getIntValue("checkinCnt"), "checkinToday", checkedInToday(user) ? 1 : 0,
				"fmUid", user == null ? 0 : user.getIntValue("fmuid"), "themeId", t.get("themeId"), "themeName", t.get("themeName"),
				"themeDescp", t.get("themeDescp"), "themeIcon", t.get("themeIcon"), "themeNum", t.get("themeNum"),
				"themeAuth", t.get("themeAuth"), "tasklist", tasks));
	}

	/** The broadcast line: recent exchanges of all users, names masked. */
	private JSONObject exchangebc() {
		List<JSONObject> events = new ArrayList<>();
		for (JSONObject u : list("users")) {
			String name = u.getString("nickname");
			String masked = name.isEmpty() ? "**" : name.charAt(0) + "**";
			for (JSONObject e : list(u, "pointExchanges")) events.add(obj("time", e.getString("time"), "text", masked + " 用积分兑换了" + e.getString("descp")));
			for (JSONObject e : list(u, "scoreExchanges")) events.add(obj("time", e.getString("time"), "text", masked + " 用积分券兑换了" + e.getString("exchangeGoodsName")));
		}
		sortNewest(events, "time");
		List<String> names = new ArrayList<>();
		for (JSONObject e : events.subList(0, Math.min(10, events.size()))) names.add(e.getString("text"));
		return ok(obj("namelist", names));
	}

	/** A rating task pays its points once per user; the answer carries the totals at the top level. */
	private JSONObject rating(JSONObject in) {
		JSONObject task = find("tasks", "taskid", num(in, "taskid", null));
		if (task == null || task.getIntValue("typeid") != 101) throw new Fail(4, "该任务不存在");
		JSONObject u = login();
		JSONArray rated = u.getJSONArray("rated");
		if (rated == null) u.put("rated", rated = new JSONArray());
		if (!rated.contains(task.getIntValue("taskid"))) {
			rated.add(task.getIntValue("taskid"));
			u.put("points", u.getIntValue("points") + task.getIntValue("points"));
			addLog(u, "giftLog", "任务奖励", task.getString("title"), "point", task.getIntValue("points"));
		}
		return obj("resCode", 0, "errmsg", "", "points", u.getIntValue("points"), "score", u.getIntValue("score"));
	}

	/** One check-in a day: checkinScore each time, checkinPoints more on every 10th. */
	private JSONObject checkin(JSONObject in) {
		JSONObject u = loginOrBody(in);
		if (checkedInToday(u)) throw new Fail(4, "今天已经签到过了");
		int count = u.getIntValue("checkinCnt") + 1, score = data.getIntValue("checkinScore");
		u.put("checkinCnt", count);
		u.put("lastCheckin", today.toString());
		u.put("score", u.getIntValue("score") + score);
		addLog(u, "scoreLog", "签到", "第" + count + "次签到", "score", score);
		if (count % 10 == 0) {
			int points = data.getIntValue("checkinPoints");
			u.put("points", u.getIntValue("points") + points);
			addLog(u, "giftLog", "签到奖励", "累计签到" + count + "次", "point", points);
		}
		return obj("resCode", 0, "errmsg", "", "points", u.getIntValue("points"), "score", u.getIntValue("score"));
	}

	// ------------------------------------------------------------------ promotions and flyers

	private String promtDate(JSONObject promo) {
		return day(promo.getIntValue("beginDay")) + "-" + day(promo.getIntValue("endDay"));
	}

	private List<JSONObject> activePromotions(int cityId) {
		List<JSONObject> active = new ArrayList<>();
		for (JSONObject p : list("promotions")) {
			if (p.getJSONArray("cityIds").contains(cityId) && p.getIntValue("beginDay") <= 0 && p.getIntValue("endDay") >= 0) active.add(p);
		}
		return active;
	}

	/** Items of the promotions running in the device's city, with their shop and dates. */
	private List<JSONObject> promotionItems(Predicate<JSONObject> match) {
		List<JSONObject> items = new ArrayList<>();
		for (JSONObject p : activePromotions(cityId())) {
			for (JSONObject it : list(p, "items")) {
				JSONObject copy = new JSONObject(new LinkedHashMap<>(it));
				copy.put("pmainid", p.getIntValue("pmainid"));
				copy.put("shopId", p.getIntValue("shopId"));
				copy.put("promtDate", promtDate(p));
				if (match.test(copy)) items.add(copy);
			}
		}
		return items;
	}

	private JSONObject promotionEntity(JSONObject it) {
		JSONObject shop = find("shops", "shopId", it.getIntValue("shopId"));
		String branch = shop.getString("shopName");
		for (JSONObject b : list(shop, "branches")) {
			if (b.getIntValue("cityId") == cityId()) {
				branch = b.getString("shopName");
				break;
			}
		}
		String goodsId = it.getString("goodsId");
		return obj("expired", it.getIntValue("endDay") < 0 ? 1 : 0, "goodsid", goodsId, "imageUrl", img(it.getString("image")),
				"isCompare", goodsId.isEmpty() ? 0 : 1, "pdetailid", it.getIntValue("pdetailid"), "price", it.getString("price"),
				"promotionDescp", it.getString("promotionDescp") + "（" + it.getString("promtDate") + "）",
				"promotionName", it.getString("promotionName"), "shopNameAndDistance", branch);
	}

	private JSONObject promotionProducts(JSONObject in) {
		String goodsId = in.getString("goodsid") == null ? "" : in.getString("goodsid").trim();
		int pmainid = num(in, "pmainid", goodsId.isEmpty() ? null : 0), ptypeid = num(in, "ptypeid", 0);
		List<JSONObject> items;
		if (!goodsId.isEmpty()) {
			items = promotionItems(it -> goodsId.equals(it.getString("goodsId")));
		} else {
			// pmainid 0 is every store's promotions.
			if (pmainid != 0 && find("promotions", "pmainid", pmainid) == null) throw new Fail(4, "该促销不存在");
			items = promotionItems(it -> (pmainid == 0 || it.getIntValue("pmainid") == pmainid) && (ptypeid == 0 || it.getIntValue("ptypeid") == ptypeid));
		}
		List<JSONObject> all = new ArrayList<>();
		for (JSONObject it : items) all.add(promotionEntity(it));
		JSONObject out = page("promotionList", all, pageIndex(in));
		out.put("pmainid", pmainid);
		out.put("ptypeid", ptypeid);
		return ok(out);
	}

	private JSONObject promotionstart() {
		List<JSONObject> promos = new ArrayList<>();
		for (JSONObject p : activePromotions(cityId())) {
			List<JSONObject> top = new ArrayList<>();
			for (JSONObject it : list(p, "items")) {
				if (it.getIntValue("endDay") >= 0 && top.size() < 4) {
					top.add(obj("imageUrl", img(it.getString("image")), "pdetailid", it.getIntValue("pdetailid"), "pmainid", p.getIntValue("pmainid"),
							"ptypeid", it.getIntValue("ptypeid"), "promotionPrice", it.getString("price")));
				}
			}
			promos.add(obj("pmainid", p.getIntValue("pmainid"), "shopName", find("shops", "shopId", p.getIntValue("shopId")).getString("shopName"),
					"promtDate", promtDate(p), "typeTitle", p.getString("typeTitle"), "shopTopList", top));
		}
		return ok(obj("dmlist", flyers(cityId()), "promotionList", promos));
	}

	/** The DM of the city's running promotion of a chain, or null. */
	private JSONObject shopFlyer(int shopId) {
		for (JSONObject p : activePromotions(cityId())) {
			if (p.getIntValue("shopId") == shopId) {
				JSONObject dm = find("dms", "pmainid", p.getIntValue("pmainid"));
				if (dm != null) return dm;
			}
		}
		return null;
	}

	private List<JSONObject> flyers(int cityId) {
		List<JSONObject> flyers = new ArrayList<>();
		for (JSONObject p : activePromotions(cityId)) {
			JSONObject dm = find("dms", "pmainid", p.getIntValue("pmainid"));
			if (dm == null) continue;
			String folder = base + "/dm/" + dm.getString("name");
			flyers.add(obj("pdmid", dm.getIntValue("pdmid"), "promotionName", dm.getString("promotionName"), "date", promtDate(p),
					"downloadUrl", folder + "_" + dm.getIntValue("pdmid") + ".zip", "homePagePicUrl", folder + "/p1.jpg",
					"listPicUrl", folder + "/p1.jpg", "homePageDescp", dm.getString("homePageDescp"), "newrelease", dm.getIntValue("newrelease")));
		}
		return flyers;
	}

	/** The home card and city switch DM: the city's running promotions. */
	private JSONObject cityDm(int cityId, boolean withPic) {
		List<JSONObject> shops = new ArrayList<>();
		TreeSet<Integer> all = new TreeSet<>();
		for (JSONObject p : activePromotions(cityId)) {
			TreeSet<Integer> types = new TreeSet<>();
			for (JSONObject it : list(p, "items")) types.add(it.getIntValue("ptypeid"));
			all.addAll(types);
			shops.add(obj("promtDate", promtDate(p), "pmainid", p.getIntValue("pmainid"), "ptypeIdList", new ArrayList<>(types),
					"shopName", find("shops", "shopId", p.getIntValue("shopId")).getString("shopName"), "typeTitle", p.getString("typeTitle")));
		}
		JSONObject dm = obj("dmTitle", shops.isEmpty() ? cityName(cityId) + "暂无超市促销" : cityName(cityId) + "有" + shops.size() + "家超市正在促销",
				"promotionshopList", shops, "ptypeAll", new ArrayList<>(all));
		if (withPic) {
			List<JSONObject> flyers = flyers(cityId);
			dm.put("dmPic", flyers.isEmpty() ? "" : flyers.get(0).getString("homePagePicUrl"));
		}
		return dm;
	}

	/** Builds a flyer's page JPEGs and its zip (pages p1.jpg, p2.jpg, ...), served under /dm/. */
	private void buildFlyer(JSONObject dm) {
		String name = dm.getString("name");
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			JSONArray pages = dm.getJSONArray("pages");
			for (int i = 0; i < pages.size(); i++) {
				byte[] page = StubServer.jpeg(320, 480, Integer.parseInt(pages.getString(i), 16));
				files.put("/dm/" + name + "/p" + (i + 1) + ".jpg", page);
				out.putNextEntry(new ZipEntry("p" + (i + 1) + ".jpg"));
				out.write(page);
				out.closeEntry();
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		files.put("/dm/" + name + "_" + dm.getIntValue("pdmid") + ".zip", zip.toByteArray());
	}
}
