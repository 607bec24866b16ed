/*
 * Part of the stand-in bookstore server (see StoreServer): the actions of the personal jobs.
 * Each public method named after a wire action takes the request's parameters and returns its JSON answer.
 * Sign-in is the server's own account list (StoreServer.passwords, seeded from the catalogue's "users"):
 * an account may bind up to MAX_DEVICES devices, and login needs the name, the password and a bound device.
 */
package stubserver;

import static stubserver.StoreServer.ok;
import static stubserver.StoreServer.yuan;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class PersonalArea {

	/** How many devices one account may have bound at once. */
	static final int MAX_DEVICES = 5;

	private final StoreServer server;
	/** Devices bound to each user (their deviceSerialNo). */
	private final Map<String, Set<String>> devices = new ConcurrentHashMap<String, Set<String>>();
	/** Each user's favourites: product ids, oldest first. */
	private final Map<String, List<String>> favorites = new ConcurrentHashMap<String, List<String>>();
	/** Each user's delivery addresses, in the shape getCustAddress answers. */
	private final Map<String, List<JSONObject>> addresses = new ConcurrentHashMap<String, List<JSONObject>>();
	private final AtomicInteger nextAddressId = new AtomicInteger(1001);
	/** Gift-card money of each user, in yuan (activated cards add their face value). */
	public final Map<String, Double> ddMoney = new ConcurrentHashMap<String, Double>();
	/** Catalogue gift cards already activated (card number to user). */
	private final Map<String, String> activatedCards = new ConcurrentHashMap<String, String>();
	/** E-coupons each user has bound and not yet used, in the shape validCoupon answers. */
	public final Map<String, List<JSONObject>> coupons = new ConcurrentHashMap<String, List<JSONObject>>();
	/** Feedback received, in order: the request's fields type, content, mobile, email, deviceSerialNo. */
	public final List<JSONObject> feedback = new CopyOnWriteArrayList<JSONObject>();

	public PersonalArea(StoreServer server) {
		this.server = server;
	}

	private boolean passwordMatches(Map<String, String> p) {
		String pwd = server.passwords.get(String.valueOf(p.get("userName")));
		return pwd != null && pwd.equals(p.get("passWord"));
	}

	/** A new account; a name already taken is refused with errorCode 1. */
	public JSONObject register(Map<String, String> p) throws Exception {
		String name = p.get("userName");
		String pwd = p.get("passWord");
		if (name == null || name.isEmpty() || pwd == null || pwd.isEmpty()
				|| server.passwords.putIfAbsent(name, pwd) != null) {
			return StoreServer.error("1");
		}
		return ok();
	}

	/**
	 * Binds the device to the account and keeps its public key. A wrong name or password is errorCode 1,
	 * a new device past the limit 2. unbindNum: how many more devices the account may bind.
	 */
	public JSONObject bind(Map<String, String> p) throws Exception {
		if (!passwordMatches(p)) {
			return StoreServer.error("1");
		}
		String user = p.get("userName");
		Set<String> mine = devices.computeIfAbsent(user, u -> new LinkedHashSet<String>());
		synchronized (mine) {
			if (!mine.contains(p.get("deviceSerialNo")) && mine.size() >= MAX_DEVICES) {
				return StoreServer.error("2");
			}
			mine.add(p.get("deviceSerialNo"));
			server.publicKeys.put(user, p.get("key"));
			return ok().put("unbindNum", MAX_DEVICES - mine.size());
		}
	}

	/** A token for a bound device: errorCode 1 wrong password, 2 no such account, 3 device not bound. */
	public JSONObject login(Map<String, String> p) throws Exception {
		String user = p.get("userName");
		if (!server.passwords.containsKey(String.valueOf(user))) {
			return StoreServer.error("2");
		}
		if (!passwordMatches(p)) {
			return StoreServer.error("1");
		}
		Set<String> mine = devices.get(user);
		if (mine == null || !mine.contains(p.get("deviceSerialNo"))) {
			return StoreServer.error("3");
		}
		String token = UUID.randomUUID().toString().replace("-", "");
		server.tokens.put(token, user);
		return ok().put("token", token);
	}

	/** Ends the session of the request's token; without a valid token errorCode 1. */
	public JSONObject logout(Map<String, String> p) throws Exception {
		if (server.user(p) == null) {
			return StoreServer.error("1");
		}
		server.tokens.remove(p.get("token"));
		return ok();
	}

	/** Frees the request's device from the token's account (errorCode 1: token not valid). */
	public JSONObject unbind(Map<String, String> p) throws Exception {
		String user = server.user(p);
		if (user == null) {
			return StoreServer.error("1");
		}
		Set<String> mine = devices.get(user);
		if (mine != null) {
			synchronized (mine) {
				mine.remove(p.get("deviceSerialNo"));
			}
		}
		server.publicKeys.remove(user);
		return ok();
	}

	/** Keeps a user's opinion; an empty text is refused with errorCode 1. */
	public JSONObject userFeedback(Map<String, String> p) throws Exception {
		String content = p.get("content");
		if (content == null || content.trim().isEmpty()) {
			return StoreServer.error("1");
		}
		JSONObject f = new JSONObject();
		for (String k : new String[] {"type", "content", "mobile", "email", "deviceSerialNo"}) {
			f.put(k, p.get(k));
		}
		feedback.add(f);
		return ok();
	}

	/**
	 * A new order in the shape StoreServer.orders keeps (status 0, dated now), for the catalogue products
	 * ids with their quantities; receiver may be null (e-books). Checkout adds it to server.orders itself.
	 */
	public JSONObject order(String orderId, String[] ids, int[] quantities, int shippingFen, String shipType,
			String payType, JSONObject receiver) throws Exception {
		JSONArray rows = new JSONArray();
		int total = shippingFen;
		for (int i = 0; i < ids.length; i++) {
			JSONObject b = server.product(ids[i]);
			total += b.getInt("price") * quantities[i];
			rows.put(new JSONObject().put("ProductName", b.getString("title")).put("bargin_price", yuan(b.getInt("price")))
					.put("Quantity", String.valueOf(quantities[i])));
		}
		JSONObject r = receiver == null ? new JSONObject() : receiver;
		return new JSONObject().put("order_id", orderId).put("total", yuan(total)).put("order_status", "0")
				.put("order_creation_date", StoreServer.now())
				.put("ProductIds", String.join(",", ids)).put("ShipType", shipType).put("PayType", payType)
				.put("ReceiverName", r.optString("ReceiverName")).put("ReceiverAddress", r.optString("ReceiverAddress"))
				.put("ReceiverMobileTel", r.optString("ReceiverMobileTel")).put("ShippingFee", yuan(shippingFen))
				.put("TotalBarginPriceCheckOut", yuan(total)).put("IsInvoiceNeed", "False").put("InvoiceTitle", "")
				.put("InvoiceContent", "").put("rows", rows);
	}

	/** One page (pageNum from 1) of the token's user's orders, newest first; none is errorCode 100. */
	public JSONObject getOrderList(Map<String, String> p) throws Exception {
		String user = server.user(p);
		if (user == null) {
			return StoreServer.error("1");
		}
		List<JSONObject> all = new ArrayList<JSONObject>(server.orders.getOrDefault(user, Collections.<JSONObject>emptyList()));
		if (all.isEmpty()) {
			return StoreServer.error("100");
		}
		Collections.reverse(all);
		JSONArray rows = StoreServer.page(all, p, 10, o -> new JSONObject().put("order_id", o.getString("order_id"))
				.put("total", o.getString("total")).put("order_status", o.getString("order_status"))
				.put("order_creation_date", o.getString("order_creation_date")));
		return ok().put("errorCode", "0").put("orderTotalNum", String.valueOf(all.size()))
				.put("orderList", new JSONObject().put("rows", rows));
	}

	/** One of the token's user's orders by orderId (errorCode 3 when the user has no such order). */
	public JSONObject getOrderDetail(Map<String, String> p) throws Exception {
		String user = server.user(p);
		if (user == null) {
			return StoreServer.error("1");
		}
		for (JSONObject o : server.orders.getOrDefault(user, Collections.<JSONObject>emptyList())) {
			if (o.getString("order_id").equals(p.get("orderId"))) {
				return ok().put("orderDetail", o);
			}
		}
		return StoreServer.error("3");
	}

	/** Adds a catalogue product to the token's user's favourites: errorCode 10 when it is there already. */
	public JSONObject addFavoriteNew(Map<String, String> p) throws Exception {
		String user = server.user(p);
		if (user == null) {
			return StoreServer.error("1");
		}
		String pid = p.get("productId");
		if (server.product(String.valueOf(pid)) == null) {
			return StoreServer.error("100");
		}
		List<String> mine = favorites.computeIfAbsent(user, u -> new CopyOnWriteArrayList<String>());
		synchronized (mine) {
			if (mine.contains(pid)) {
				return StoreServer.error("10");
			}
			mine.add(pid);
		}
		return ok();
	}

	/** The token's user's favourites, newest first, with catalogue names, prices (yuan) and covers. */
	public JSONObject getFavList(Map<String, String> p) throws Exception {
		String user = server.user(p);
		if (user == null) {
			return StoreServer.error("1");
		}
		List<String> mine = new ArrayList<String>(favorites.getOrDefault(user, Collections.<String>emptyList()));
		Collections.reverse(mine);
		JSONArray list = new JSONArray();
		for (String pid : mine) {
			JSONObject b = server.product(pid);
			list.put(new JSONObject().put("product_id", pid).put("product_name", b.getString("title"))
					.put("original_price", yuan(b.optInt("originalPrice", b.getInt("price"))))
					.put("sale_price", yuan(b.getInt("price"))).put("FreeBook", b.optBoolean("free"))
					.put("stock_quantity", 100).put("cover", server.coverUrl(pid)));
		}
		return ok().put("favoriteList", list);
	}

	/** Removes a product from the token's user's favourites (errorCode 2 when it is not there). */
	public JSONObject deleteFavorite(Map<String, String> p) throws Exception {
		String user = server.user(p);
		if (user == null) {
			return StoreServer.error("1");
		}
		List<String> mine = favorites.get(user);
		if (mine == null || !mine.remove(p.get("productId"))) {
			return StoreServer.error("2");
		}
		return ok();
	}

	/** The regions under parentId (9000: the provinces; a province: its cities; a city: its districts). */
	public JSONObject getAddressList(Map<String, String> p) throws Exception {
		JSONArray out = new JSONArray();
		for (JSONObject r : server.entries("regions", e -> String.valueOf(e.getInt("parentId")).equals(p.get("parentId")))) {
			out.put(new JSONObject().put("id", r.getInt("id")).put("name", r.getString("name")).put("zip_format", r.getString("zip_format")));
		}
		return ok().put("regions", out);
	}

	private List<JSONObject> addressesOf(String user) {
		return addresses.computeIfAbsent(user, u -> new CopyOnWriteArrayList<JSONObject>());
	}

	private JSONObject addressById(String user, String id) throws Exception {
		for (JSONObject a : addressesOf(user)) {
			if (String.valueOf(a.getInt("custAddressId")).equals(id)) {
				return a;
			}
		}
		return null;
	}

	/**
	 * An address from the form fields of addCustAddress/modifyCustAddress, or null when a required field
	 * is empty or the province, city and region do not belong together.
	 */
	JSONObject addressFrom(Map<String, String> p) throws Exception {
		for (String k : new String[] {"addressDetail", "receiverName", "mobile", "postcode"}) {
			if (p.get(k) == null || p.get(k).trim().isEmpty()) {
				return null;
			}
		}
		JSONObject province = server.find("regions", "id", p.get("provinceId"));
		JSONObject city = server.find("regions", "id", p.get("cityId"));
		JSONObject region = server.find("regions", "id", p.get("regionId"));
		if (province == null || city == null || region == null || province.getInt("parentId") != 9000
				|| city.getInt("parentId") != province.getInt("id")
				|| (region.getInt("id") != city.getInt("id") && region.getInt("parentId") != city.getInt("id"))) {
			return null;
		}
		String tel = p.get("tel") == null ? "" : p.get("tel");
		return new JSONObject().put("country", "中国").put("province", province.getString("name"))
				.put("provinceId", province.getInt("id")).put("cityId", city.getInt("id")).put("townId", region.getInt("id"))
				.put("city", city.getString("name") + "," + (region.getInt("id") == city.getInt("id") ? "" : region.getString("name")))
				.put("addrDetail", p.get("addressDetail")).put("shipMan", p.get("receiverName"))
				.put("shipMb", p.get("mobile") + "," + tel).put("shipZip", p.get("postcode"))
				.put("status", StoreServer.intParam(p, "isDefault", 0));
	}

	/** The token's user's addresses (errorCode 1 without a valid token). */
	public JSONObject getCustAddress(Map<String, String> p) throws Exception {
		String user = server.user(p);
		if (user == null) {
			return StoreServer.error("1");
		}
		return ok().put("address", new JSONArray(addressesOf(user)));
	}

	/** The region ids and fields of one address (errorCode 3: no such address). */
	public JSONObject getCustAddressInfo(Map<String, String> p) throws Exception {
		String user = server.user(p);
		if (user == null) {
			return StoreServer.error("1");
		}
		JSONObject a = addressById(user, p.get("custAddressId"));
		if (a == null) {
			return StoreServer.error("3");
		}
		String[] mb = a.getString("shipMb").split(",", 2);
		return ok().put("addressInfo", new JSONObject().put("province_id", a.getInt("provinceId"))
				.put("city_id", a.getInt("cityId")).put("town_id", a.getInt("townId")).put("ship_man", a.getString("shipMan"))
				.put("addr_detail", a.getString("addrDetail")).put("ship_mb", mb[0]).put("ship_tel", mb.length > 1 ? mb[1] : "")
				.put("ship_zip", a.getString("shipZip")));
	}

	/** A new address: errorCode 2 past five addresses, 3 for a missing field or a wrong region. */
	public JSONObject addCustAddress(Map<String, String> p) throws Exception {
		String user = server.user(p);
		if (user == null) {
			return StoreServer.error("1");
		}
		List<JSONObject> mine = addressesOf(user);
		if (mine.size() >= 5) {
			return StoreServer.error("2");
		}
		JSONObject a = addressFrom(p);
		if (a == null) {
			return StoreServer.error("3");
		}
		mine.add(a.put("custAddressId", nextAddressId.getAndIncrement()).put("number", mine.size() + 1));
		return ok();
	}

	/** Replaces the fields of one of the user's addresses (errorCode 3: no such address or a bad field). */
	public JSONObject modifyCustAddress(Map<String, String> p) throws Exception {
		String user = server.user(p);
		if (user == null) {
			return StoreServer.error("1");
		}
		JSONObject old = addressById(user, p.get("custAddressId"));
		JSONObject a = addressFrom(p);
		if (old == null || a == null) {
			return StoreServer.error("3");
		}
		List<JSONObject> mine = addressesOf(user);
		mine.set(mine.indexOf(old), a.put("custAddressId", old.getInt("custAddressId")).put("number", old.getInt("number")));
		return ok();
	}

	/** Removes one of the user's addresses (errorCode 3: no such address). */
	public JSONObject deleteCustAddress(Map<String, String> p) throws Exception {
		String user = server.user(p);
		if (user == null) {
			return StoreServer.error("1");
		}
		JSONObject a = addressById(user, p.get("custAddressId"));
		if (a == null) {
			return StoreServer.error("3");
		}
		addressesOf(user).remove(a);
		return ok();
	}

	/** The token's user's gift-card money in yuan. */
	public JSONObject getAccountOfDdMoney(Map<String, String> p) throws Exception {
		String user = server.user(p);
		if (user == null) {
			return StoreServer.error("1");
		}
		return ok().put("account", ddMoney.getOrDefault(user, 0.0));
	}

	/**
	 * Activates a catalogue gift card for the user, adding its face value; answers faceValue and the
	 * message info. errorCode 9 unknown card, 2 wrong password, 3 already activated.
	 */
	public JSONObject activateDdMoney(Map<String, String> p) throws Exception {
		String user = server.user(p);
		if (user == null) {
			return StoreServer.error("1");
		}
		JSONObject card = server.find("giftCards", "number", String.valueOf(p.get("ddMoneyName")));
		if (card == null) {
			return StoreServer.error("9");
		}
		if (!card.getString("password").equals(p.get("ddMoneyPwd"))) {
			return StoreServer.error("2");
		}
		if (activatedCards.putIfAbsent(card.getString("number"), user) != null) {
			return StoreServer.error("3");
		}
		ddMoney.merge(user, (double) card.getInt("faceValue"), Double::sum);
		// the personal gift-card page reads faceValue, the pay page's gift-card screen shows info
		return ok().put("faceValue", card.getInt("faceValue"))
				.put("info", "激活成功，面值" + card.getInt("faceValue") + "元已存入礼品卡账户");
	}

	/** The user's bound, unused e-coupons; none is errorCode 2. */
	public JSONObject validCoupon(Map<String, String> p) throws Exception {
		String user = server.user(p);
		if (user == null) {
			return StoreServer.error("1");
		}
		List<JSONObject> mine = coupons.getOrDefault(user, Collections.<JSONObject>emptyList());
		if (mine.isEmpty()) {
			return StoreServer.error("2");
		}
		return ok().put("result", new JSONArray(mine));
	}

	/** Binds a catalogue e-coupon to the user: errorCode 5 unknown code, 100 wrong password or bound already. */
	public JSONObject bindCoupon(Map<String, String> p) throws Exception {
		String user = server.user(p);
		if (user == null) {
			return StoreServer.error("1");
		}
		JSONObject c = server.find("coupons", "code", String.valueOf(p.get("couponCode")));
		if (c == null) {
			return StoreServer.error("5");
		}
		synchronized (coupons) {
			for (List<JSONObject> any : coupons.values()) {
				for (JSONObject bound : any) {
					if (bound.getString("couponCode").equals(c.getString("code"))) {
						return StoreServer.error("100");
					}
				}
			}
			if (!c.getString("password").equals(p.get("couponPsw"))) {
				return StoreServer.error("100");
			}
			coupons.computeIfAbsent(user, u -> new CopyOnWriteArrayList<JSONObject>()).add(new JSONObject()
					.put("couponCode", c.getString("code")).put("couponMoney", String.valueOf((double) c.getInt("money")))
					.put("memo", c.getString("memo")).put("endDate", c.getString("endDate")));
		}
		return ok();
	}
}
