/*
 * Part of the stand-in bookstore server (see StoreServer): the actions of the cart jobs.
 * Each public method named after a wire action takes the request's parameters and returns its JSON answer.
 * Carts live in StoreServer.carts (DetailArea.appendCart fills them). Checkout computes the order from the
 * cart: the e-book side (everything not a paper book) through getEbookOrderFlow / submitEbookOrder, the
 * paper side through getOrderFlow / submitOrder. Gift-card money (PersonalArea.ddMoney) and e-coupons
 * (PersonalArea.coupons) pay the e-book side in full or are refused; what they paid is kept on the cart
 * ("cashUsed", "couponUsed" in fen) until the order is submitted. An order with nothing left to pay is
 * done at once and its e-books and fonts become the user's (StoreServer.bought); any other order waits, unpaid,
 * for Alipay or the card gateway, whose stand-ins never pay.
 */
package stubserver;

import static stubserver.StoreServer.ok;
import static stubserver.StoreServer.yuan;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

public class CartArea {

	/** Alipay's merchant data the alipay action hands out with each payment. */
	static final String ALIPAY_PARTNER = "2088000000000001";
	static final String ALIPAY_SELLER = "pay@shop.example";
	/** Paper orders: shipping fee in fen, free from this much (fen) of books; the invoice contents on offer. */
	static final int SHIPPING_FEE = 500;
	static final int FREE_SHIPPING = 4900;
	static final String[] INVOICE_CONTENTS = {"图书", "资料", "音像", "办公用品"};

	private final StoreServer server;
	private final AtomicLong nextOrder = new AtomicLong(1212000000L);
	private final AtomicLong nextPayment = new AtomicLong(5500000000L);
	/** The merchant's signing key (its private half goes to the app) and Alipay's key (its public half goes to the app). */
	public final KeyPair merchantKeys;
	public final KeyPair alipayKeys;

	public CartArea(StoreServer server) {
		this.server = server;
		try {
			KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
			gen.initialize(1024);
			merchantKeys = gen.generateKeyPair();
			alipayKeys = gen.generateKeyPair();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	// ---------------------------------------------------------------- cart

	/**
	 * The cart's products under result.cartinfo.products (product id to product_id, product_name,
	 * product_count, sale_price, original_price in yuan, cover, score); an empty cart answers products {}.
	 * errorCode 2: no such cart.
	 */
	public JSONObject getCart(Map<String, String> p) throws Exception {
		JSONObject cart = cart(p);
		if (cart == null) {
			return StoreServer.error("2");
		}
		JSONObject products = new JSONObject();
		for (JSONObject item : items(cart)) {
			JSONObject b = server.product(item.getString("productId"));
			products.put(b.getString("productId"), line(b, item.getInt("count")));
		}
		JSONObject result = new JSONObject().put("cartinfo", new JSONObject().put("products", products));
		return ok().put("result", result);
	}

	/**
	 * Sets a product's quantity: errorCode 2 no such cart or product in it, 5 a quantity under 1 or an
	 * e-book above 1, 7 more than the catalogue's stock of that paper book.
	 */
	public JSONObject updateCart(Map<String, String> p) throws Exception {
		JSONObject cart = cart(p);
		JSONObject item = cart == null ? null : item(cart, p.get("productId"));
		if (item == null) {
			return StoreServer.error("2");
		}
		int count;
		try {
			count = Integer.parseInt(String.valueOf(p.get("productCount")));
		} catch (NumberFormatException e) {
			return StoreServer.error("5");
		}
		JSONObject b = server.product(item.getString("productId"));
		if (count < 1 || (!paper(b) && count > 1)) {
			return StoreServer.error("5");
		}
		if (b.has("stock") && count > b.getInt("stock")) {
			return StoreServer.error("7");
		}
		synchronized (cart) {
			item.put("count", count);
		}
		return ok();
	}

	/** Takes a product out of the cart: errorCode 2 no such cart or product in it. */
	public JSONObject deleteCart(Map<String, String> p) throws Exception {
		JSONObject cart = cart(p);
		if (cart == null || item(cart, p.get("productId")) == null) {
			return StoreServer.error("2");
		}
		synchronized (cart) {
			remove(cart, p.get("productId"));
		}
		return ok();
	}

	// ---------------------------------------------------------------- e-book checkout

	/**
	 * The e-book side of the token's user's cart under result: cart_items, cart_count, total, what
	 * gift-card money (cust_cash_used, of the balance cust_cash) and a coupon (coupon_amount) paid, and
	 * payable. errorCode 1 not logged in, 2 no e-books in the cart.
	 */
	public JSONObject getEbookOrderFlow(Map<String, String> p) throws Exception {
		JSONObject cart = cart(p, false);
		if (cart == null) {
			return refused(p);
		}
		return ok().put("result", ebookOrder(server.user(p), cart, side(cart, false)));
	}

	/** Notes that the user chose to pay the e-book order online: errorCode 1 not logged in, 2 no e-books. */
	public JSONObject saveEbookPayment(Map<String, String> p) throws Exception {
		JSONObject cart = cart(p, false);
		if (cart == null) {
			return refused(p);
		}
		cart.put("ebookPayment", "online");
		return ok();
	}

	/**
	 * Turns the e-book side of the cart into an order of the user (StoreServer.orders) and takes it out
	 * of the cart. With nothing left to pay the order is done and its e-books become the user's;
	 * otherwise it waits for payment. Answers result: order_id, total, payable, cart_count, cart_items.
	 * errorCode 1 not logged in, 2 no e-books, 3 no payment saved first.
	 */
	public JSONObject submitEbookOrder(Map<String, String> p) throws Exception {
		JSONObject cart = cart(p, false);
		if (cart == null) {
			return refused(p);
		}
		if (!cart.has("ebookPayment")) {
			return StoreServer.error("3");
		}
		String user = server.user(p);
		List<JSONObject> ebooks = side(cart, false);
		JSONObject result = ebookOrder(user, cart, ebooks);
		JSONObject order = order(ebooks, 0, "", "网上支付", null).put("payable", result.getString("payable"));
		if (fen(result.getString("payable")) == 0) {
			order.put("order_status", "1000");
			Set<String> mine = server.ownedSet(user);
			for (JSONObject item : ebooks) {
				mine.add(item.getString("productId"));
			}
		}
		file(user, cart, order, "ebookPayment", "cashUsed", "couponUsed");
		return ok().put("result", result.put("order_id", order.getString("order_id")).put("have_part_order", false));
	}

	// ---------------------------------------------------------------- paper checkout

	/**
	 * The paper side of the cart under result: cart_items, cart_count, bargin_total, shipping_fee (free
	 * from FREE_SHIPPING fen of books), total, the chosen shipment (ship_type, ship_date_type), payment
	 * (cash on delivery), invoice and delivery address (empty until saveShipAddress), and city_is_cod
	 * (false where the catalogue region says cod false). errorCode 1 not logged in, 2 no paper books.
	 */
	public JSONObject getOrderFlow(Map<String, String> p) throws Exception {
		JSONObject cart = cart(p, true);
		if (cart == null) {
			return refused(p);
		}
		return ok().put("result", paperOrder(cart, side(cart, true)));
	}

	/** Keeps the delivery address the user chose for the paper order: errorCode 1 not logged in, 2 no paper books, 3 no address. */
	public JSONObject saveShipAddress(Map<String, String> p) throws Exception {
		JSONObject cart = cart(p, true);
		if (cart == null) {
			return refused(p);
		}
		JSONObject province = region(p.get("provinceId"));
		JSONObject city = region(p.get("cityId"));
		if (blank(p.get("shipName")) || blank(p.get("shipAddress")) || blank(p.get("shipMb")) || province == null || city == null) {
			return StoreServer.error("3");
		}
		JSONObject ship = new JSONObject();
		for (String k : new String[] {"shipName", "shipAddress", "shipZip", "provinceId", "cityId", "townId", "addrId", "shipTel", "shipMb"}) {
			ship.put(k, p.getOrDefault(k, ""));
		}
		JSONObject town = region(p.get("townId"));
		String district = town == null || town.getInt("id") == city.getInt("id") ? "" : town.getString("name");
		cart.put("ship", ship.put("provinceName", province.getString("name")).put("cityName", city.getString("name") + district)
				.put("cod", province.optBoolean("cod", true) && city.optBoolean("cod", true)));
		return ok();
	}

	/** Keeps the shipment type and delivery time (1-3): errorCode 2 no paper books, 5 an unknown delivery time. */
	public JSONObject saveShipment(Map<String, String> p) throws Exception {
		JSONObject cart = cart(p, true);
		if (cart == null) {
			return refused(p);
		}
		if (!List.of("1", "2", "3").contains(String.valueOf(p.get("shipDateType")))) {
			return StoreServer.error("5");
		}
		cart.put("shipType", p.getOrDefault("shipType", "1")).put("shipDateType", p.get("shipDateType"));
		return ok();
	}

	/** The invoice contents a shop offers. */
	public JSONObject getInvoice(Map<String, String> p) throws Exception {
		JSONArray list = new JSONArray();
		for (String c : INVOICE_CONTENTS) {
			list.put(new JSONObject().put("invoice_content", c));
		}
		return ok().put("invoice", list);
	}

	/** Keeps the invoice title and content (content one of getInvoice's, else errorCode 5). */
	public JSONObject submitInvoice(Map<String, String> p) throws Exception {
		JSONObject cart = cart(p, true);
		if (cart == null) {
			return refused(p);
		}
		if (!List.of(INVOICE_CONTENTS).contains(p.get("invoiceContent"))) {
			return StoreServer.error("5");
		}
		cart.put("invoiceTitle", p.getOrDefault("invoiceTitle", "")).put("invoiceContent", p.get("invoiceContent"));
		return ok();
	}

	/** Keeps the payment: payId 1, payType 0 (cash on delivery) is the only one offered (else errorCode 14). */
	public JSONObject savePayment(Map<String, String> p) throws Exception {
		JSONObject cart = cart(p, true);
		if (cart == null) {
			return refused(p);
		}
		if (!"1".equals(p.get("payId")) || !"0".equals(p.get("payType"))) {
			return StoreServer.error("14");
		}
		cart.put("payType", "0");
		return ok();
	}

	/**
	 * Turns the paper side of the cart into an order of the user, paid in cash on delivery, and takes it
	 * out of the cart. Answers result: order_id, cart_count, total, payable. errorCode 1 not logged in,
	 * 2 no delivery address (or no paper books), 4 the address's city takes no cash on delivery,
	 * 14 no payment saved.
	 */
	public JSONObject submitOrder(Map<String, String> p) throws Exception {
		JSONObject cart = cart(p, true);
		if (cart == null) {
			return refused(p);
		}
		JSONObject ship = cart.optJSONObject("ship");
		if (ship == null) {
			return StoreServer.error("2");
		}
		if (!ship.getBoolean("cod")) {
			return StoreServer.error("4");
		}
		if (!cart.has("payType")) {
			return StoreServer.error("14");
		}
		List<JSONObject> books = side(cart, true);
		JSONObject flow = paperOrder(cart, books);
		JSONObject receiver = new JSONObject().put("ReceiverName", ship.getString("shipName"))
				.put("ReceiverAddress", ship.getString("provinceName") + ship.getString("cityName") + ship.getString("shipAddress"))
				.put("ReceiverMobileTel", ship.getString("shipMb"));
		JSONObject order = order(books, fen(flow.getString("shipping_fee")), "普通快递", "货到付款", receiver);
		if (cart.has("invoiceTitle")) {
			order.put("IsInvoiceNeed", "True").put("InvoiceTitle", cart.getString("invoiceTitle"))
					.put("InvoiceContent", cart.getString("invoiceContent"));
		}
		order.put("payable", flow.getString("total"));
		file(server.user(p), cart, order, "shipType", "shipDateType", "payType", "invoiceTitle", "invoiceContent");
		return ok().put("result", new JSONObject().put("order_id", order.getString("order_id")).put("cart_count", flow.getInt("cart_count"))
				.put("total", flow.getString("total")).put("payable", flow.getString("total")).put("have_part_order", false));
	}

	// ---------------------------------------------------------------- gift-card money and coupons

	/**
	 * Pays the e-book side of the cart with the user's gift-card money: amount (yuan) must be what is
	 * still payable. errorCode 1 not logged in, 2 balance below the amount, 3 amount not what is payable.
	 */
	public JSONObject payByDdMoney(Map<String, String> p) throws Exception {
		String user = server.user(p);
		if (user == null) {
			return StoreServer.error("1");
		}
		JSONObject cart = cart(p);
		List<JSONObject> ebooks = side(cart, false);
		int amount = fen(p.get("amount"));
		if (ebooks.isEmpty() || amount <= 0 || amount != payable(cart, ebooks)) {
			return StoreServer.error("3");
		}
		Map<String, Double> money = server.area(PersonalArea.class).ddMoney;
		synchronized (money) {
			int balance = fen(String.valueOf(money.getOrDefault(user, 0.0)));
			if (balance < amount) {
				return StoreServer.error("2");
			}
			money.put(user, (balance - amount) / 100.0);
		}
		cart.put("cashUsed", cart.optInt("cashUsed") + amount);
		return ok();
	}

	/**
	 * Pays the e-book side of the cart with one of the user's e-coupons (used up by it): errorCode 1 not
	 * logged in, 2 no such coupon of the user, 3 nothing to pay, 4 the coupon is worth less than what
	 * is payable.
	 */
	public JSONObject payByCoupon(Map<String, String> p) throws Exception {
		String user = server.user(p);
		if (user == null) {
			return StoreServer.error("1");
		}
		JSONObject cart = cart(p);
		List<JSONObject> ebooks = side(cart, false);
		int due = ebooks.isEmpty() ? 0 : payable(cart, ebooks);
		if (due == 0) {
			return StoreServer.error("3");
		}
		List<JSONObject> coupons = server.area(PersonalArea.class).coupons.getOrDefault(user, Collections.<JSONObject>emptyList());
		synchronized (coupons) {
			for (JSONObject c : coupons) {
				if (c.getString("couponCode").equals(p.get("couponCode"))) {
					if (fen(c.getString("couponMoney")) < due) {
						return StoreServer.error("4");
					}
					coupons.remove(c);
					cart.put("couponUsed", cart.optInt("couponUsed") + due);
					return ok();
				}
			}
		}
		return StoreServer.error("2");
	}

	// ---------------------------------------------------------------- online payment

	/**
	 * Starts an Alipay payment of an unpaid order of the user: a payment id and the merchant data the
	 * app signs the order with (partnerId, accountId, privateKey, Alipay's publicKey, returnUrl).
	 * errorCode 1 not logged in, 3 no such unpaid order of the user, 4 totalPrice not what it owes.
	 */
	public JSONObject alipay(Map<String, String> p) throws Exception {
		JSONObject r = payment(p);
		if (r.has("errorCode")) {
			return r;
		}
		Base64.Encoder b64 = Base64.getEncoder();
		return r.put("partnerId", ALIPAY_PARTNER).put("accountId", ALIPAY_SELLER)
				.put("privateKey", b64.encodeToString(merchantKeys.getPrivate().getEncoded()))
				.put("publicKey", b64.encodeToString(alipayKeys.getPublic().getEncoded()))
				.put("returnUrl", server.base + "/alipay/notify");
	}

	/** A payment id for paying an unpaid order of the user by card (same errors as alipay). */
	public JSONObject paymentInfo(Map<String, String> p) throws Exception {
		return payment(p);
	}

	private JSONObject payment(Map<String, String> p) throws Exception {
		String user = server.user(p);
		if (user == null) {
			return StoreServer.error("1");
		}
		JSONObject order = null;
		for (JSONObject o : server.orders.getOrDefault(user, Collections.<JSONObject>emptyList())) {
			if (o.getString("order_id").equals(p.get("orderId")) && "0".equals(o.getString("order_status"))) {
				order = o;
			}
		}
		if (order == null) {
			return StoreServer.error("3");
		}
		if (fen(p.get("totalPrice")) != fen(order.optString("payable", order.getString("total")))) {
			return StoreServer.error("4");
		}
		String paymentId = String.valueOf(nextPayment.incrementAndGet());
		order.put("paymentId", paymentId);
		return ok().put("paymentId", paymentId);
	}

	// ---------------------------------------------------------------- helpers

	/** The cart the request names by cartId, else the token's user's cart; null when there is none. */
	JSONObject cart(Map<String, String> p) {
		JSONObject cart = server.carts.get(String.valueOf(p.get("cartId")));
		if (cart == null) {
			String id = server.area(DetailArea.class).cartOf(server.user(p));
			cart = id == null ? null : server.carts.get(id);
		}
		return cart;
	}

	static List<JSONObject> items(JSONObject cart) throws Exception {
		List<JSONObject> out = new ArrayList<JSONObject>();
		synchronized (cart) {
			JSONArray items = cart.getJSONArray("items");
			for (int i = 0; i < items.length(); i++) {
				out.add(items.getJSONObject(i));
			}
		}
		return out;
	}

	static JSONObject item(JSONObject cart, String productId) throws Exception {
		for (JSONObject item : items(cart)) {
			if (item.getString("productId").equals(productId)) {
				return item;
			}
		}
		return null;
	}

	static void remove(JSONObject cart, String productId) throws Exception {
		JSONArray items = cart.getJSONArray("items");
		for (int i = items.length() - 1; i >= 0; i--) {
			if (items.getJSONObject(i).getString("productId").equals(productId)) {
				items.remove(i);
			}
		}
	}

	/** The cart's items of the paper side or of the other (e-books and fonts); none when cart is null. */
	List<JSONObject> side(JSONObject cart, boolean paperSide) throws Exception {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (JSONObject item : cart == null ? Collections.<JSONObject>emptyList() : items(cart)) {
			if (paper(server.product(item.getString("productId"))) == paperSide) {
				out.add(item);
			}
		}
		return out;
	}

	static boolean paper(JSONObject b) {
		return b.optBoolean("paper");
	}

	/** One product line in the wire names of the cart and the order flows. */
	JSONObject line(JSONObject b, int count) throws Exception {
		String id = b.getString("productId");
		return new JSONObject().put("product_id", id)
				.put("product_name", b.getString("title") + (paper(b) || server.book(id) == null ? "" : "(电子书)"))
				.put("product_count", String.valueOf(count)).put("sale_price", yuan(b.getInt("price")))
				.put("original_price", yuan(b.optInt("originalPrice", b.getInt("price"))))
				.put("cover", server.coverUrl(id)).put("score", String.valueOf(b.optInt("score", 4)));
	}

	/** What the lines cost in fen: catalogue price times quantity. */
	int total(List<JSONObject> lines) throws Exception {
		int total = 0;
		for (JSONObject item : lines) {
			total += server.product(item.getString("productId")).getInt("price") * item.getInt("count");
		}
		return total;
	}

	int payable(JSONObject cart, List<JSONObject> ebooks) throws Exception {
		return Math.max(0, total(ebooks) - cart.optInt("cashUsed") - cart.optInt("couponUsed"));
	}

	/** cart_items (the lines of these cart items) and cart_count (their quantity), as both order flows start. */
	JSONObject lines(List<JSONObject> items) throws Exception {
		JSONArray lines = new JSONArray();
		int count = 0;
		for (JSONObject item : items) {
			lines.put(line(server.product(item.getString("productId")), item.getInt("count")));
			count += item.getInt("count");
		}
		return new JSONObject().put("cart_items", lines).put("cart_count", count);
	}

	JSONObject ebookOrder(String user, JSONObject cart, List<JSONObject> ebooks) throws Exception {
		double balance = server.area(PersonalArea.class).ddMoney.getOrDefault(user, 0.0);
		return lines(ebooks).put("total", yuan(total(ebooks)))
				.put("payable", yuan(payable(cart, ebooks)))
				.put("cust_cash_used", yuan(cart.optInt("cashUsed")))
				.put("cust_cash", yuan(fen(String.valueOf(balance))))
				.put("coupon_amount", yuan(cart.optInt("couponUsed")));
	}

	/** The paper order of these cart items in the wire names of getOrderFlow. */
	JSONObject paperOrder(JSONObject cart, List<JSONObject> books) throws Exception {
		int goods = total(books);
		int shipping = goods >= FREE_SHIPPING ? 0 : SHIPPING_FEE;
		JSONObject ship = cart.optJSONObject("ship");
		JSONObject r = lines(books).put("have_part_order", false)
				.put("bargin_total", yuan(goods)).put("shipping_fee", yuan(shipping))
				.put("total", yuan(goods + shipping)).put("ship_type", cart.optString("shipType", "1"))
				.put("ship_date_type", cart.optString("shipDateType", "3")).put("pay_id", "1").put("pay_type", "0")
				.put("pay_type_name", "货到付款").put("invoice_need", cart.has("invoiceTitle") ? "1" : "0")
				.put("invoice_title", cart.optString("invoiceTitle")).put("invoice_content", cart.optString("invoiceContent"))
				.put("shop_id", "0").put("country_id", "9000").put("city_is_cod", ship == null || ship.getBoolean("cod"));
		String[][] names = {{"ship_name", "shipName"}, {"ship_address", "shipAddress"}, {"ship_zip", "shipZip"},
				{"province_id", "provinceId"}, {"city_id", "cityId"}, {"town_id", "townId"}, {"addr_id", "addrId"},
				{"ship_tel", "shipTel"}, {"ship_mb", "shipMb"}, {"province_name", "provinceName"}, {"city_name", "cityName"}};
		for (String[] n : names) {
			r.put(n[0], ship == null ? "" : ship.optString(n[1]));
		}
		return r;
	}

	/** The cart of the request when the user is logged in and it holds products of that side, else null. */
	JSONObject cart(Map<String, String> p, boolean paperSide) throws Exception {
		JSONObject cart = server.user(p) == null ? null : cart(p);
		return side(cart, paperSide).isEmpty() ? null : cart;
	}

	/** The refusal when cart(p, side) finds none: errorCode 1 not logged in, else 2 nothing of that side. */
	JSONObject refused(Map<String, String> p) throws Exception {
		return StoreServer.error(server.user(p) == null ? "1" : "2");
	}

	/** A new order (PersonalArea.order, with the next order id) of these cart items. */
	JSONObject order(List<JSONObject> items, int shippingFen, String shipType, String payType, JSONObject receiver)
			throws Exception {
		String[] ids = new String[items.size()];
		int[] counts = new int[items.size()];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = items.get(i).getString("productId");
			counts[i] = items.get(i).getInt("count");
		}
		return server.area(PersonalArea.class).order(String.valueOf(nextOrder.incrementAndGet()), ids, counts, shippingFen,
				shipType, payType, receiver);
	}

	/** Adds the order to the user's and takes its products, and the checkout choices keys, out of the cart. */
	void file(String user, JSONObject cart, JSONObject order, String... keys) throws Exception {
		server.ordersOf(user).add(order);
		synchronized (cart) {
			for (String id : order.getString("ProductIds").split(",")) {
				remove(cart, id);
			}
			for (String k : keys) {
				cart.remove(k);
			}
		}
	}

	JSONObject region(String id) throws Exception {
		return server.find("regions", "id", String.valueOf(id));
	}

	static boolean blank(String s) {
		return s == null || s.trim().isEmpty() || "null".equals(s);
	}

	/** Yuan text ("8", "8.00", "8.0000") to fen; -1 when it is no number. */
	static int fen(String yuan) {
		try {
			return new BigDecimal(String.valueOf(yuan).trim()).movePointRight(2).setScale(0, java.math.RoundingMode.HALF_UP).intValueExact();
		} catch (RuntimeException e) {
			return -1;
		}
	}
}
