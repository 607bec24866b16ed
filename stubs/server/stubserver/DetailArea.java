/*
 * Part of the stand-in bookstore server (see StoreServer): the actions of the detail jobs.
 * Each public method named after a wire action takes the request's parameters and returns its JSON answer.
 * A book's detail comes from its catalogue entry; whether the user owns it from StoreServer.bought, its
 * comments from StoreServer.comments, "bought together" from the orders in StoreServer.orders, and carts
 * live in StoreServer.carts. A paper book names its e-book edition in the catalogue field ebookProductId.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class DetailArea {

	private final StoreServer server;

	public DetailArea(StoreServer server) {
		this.server = server;
	}

	// ---------------------------------------------------------------- detail

	/**
	 * An e-book's detail under "ebook" (prices in fen, sizes of the files the shelf serves, its paper
	 * edition), isBuy 1 when the token's user owns it, and the server's date. An id that is no
	 * catalogue e-book answers without "ebook".
	 */
	public JSONObject getBookInfo(Map<String, String> p) throws Exception {
		JSONObject r = StoreServer.ok().put("currentDate", StoreServer.now());
		JSONObject b = server.book(p.get("productId"));
		if (b == null || b.getBoolean("paper")) {
			return r;
		}
		ShelfArea shelf = server.area(ShelfArea.class);
		JSONObject e = server.area(StoreArea.class).ebook(b).put("isbn", b.getString("isbn"))
				.put("fullEpubSize", shelf.epub(b, true).length).put("freeEpubSize", shelf.epub(b, false).length);
		JSONObject paper = paperOf(b.getString("productId"));
		if (paper != null) {
			e.put("paperProductId", paper.getString("productId"));
		}
		return r.put("ebook", e).put("isBuy", server.owned(server.user(p)).contains(b.getString("productId")) ? 1 : 0);
	}

	/**
	 * A paper book's product data (sub-action of a multi-action): result[0] the prices in yuan, name,
	 * score and presale flag, result[1] the bibliographic fields, stocks[0].stockstatus ("1" in stock,
	 * "0" when the catalogue entry says stock 0), and its e-book edition.
	 */
	public JSONObject productApi(Map<String, String> p) throws Exception {
		JSONObject b = server.book(p.get("productId"));
		if (b == null || !b.getBoolean("paper")) {
			return StoreServer.error("200");
		}
		JSONObject prices = new JSONObject().put("productid", b.getString("productId")).put("productname", b.getString("title"))
				.put("originalprice", StoreServer.yuan(b.getInt("originalPrice"))).put("saleprice", StoreServer.yuan(b.getInt("price")))
				.put("vipprice1", StoreServer.yuan(b.getInt("price") * 95 / 100)).put("productpoints", String.valueOf(b.getInt("score")))
				.put("presale", 0);
		JSONObject info = new JSONObject().put("authorname", b.getString("author")).put("publisher", b.getString("publisher"))
				.put("publishdate", b.getString("publishDate") + " 00:00:00").put("standardid", b.getString("isbn"));
		JSONObject r = StoreServer.ok().put("result", new JSONArray().put(prices).put(info))
				.put("stocks", new JSONArray().put(new JSONObject().put("stockstatus", b.optInt("stock", 1) > 0 ? "1" : "0")));
		if (b.has("ebookProductId")) {
			r.put("ebookProductId", b.getString("ebookProductId"));
		}
		return r;
	}

	/** A paper book's texts (sub-action of a multi-action): its description as descn. */
	public JSONObject getProductTextInfo(Map<String, String> p) throws Exception {
		JSONObject b = server.book(p.get("productId"));
		if (b == null) {
			return StoreServer.error("200");
		}
		return StoreServer.ok().put("descn", b.getString("desc"));
	}

	// ---------------------------------------------------------------- comments and related books

	/** Comments on an e-book, newest first, from startIndex to endIndex (exclusive). */
	public JSONObject getBookComments(Map<String, String> p) throws Exception {
		return comments(p.get("productId"), p);
	}

	/** Comments on a paper book (paperId), as getBookComments. */
	public JSONObject getPaperBookComments(Map<String, String> p) throws Exception {
		return comments(p.get("paperId"), p);
	}

	JSONObject comments(String pid, Map<String, String> p) throws Exception {
		List<JSONObject> all = new ArrayList<JSONObject>(server.comments.getOrDefault(String.valueOf(pid),
				Collections.<JSONObject>emptyList()));
		Collections.reverse(all);
		int from = Math.min(all.size(), Math.max(0, StoreServer.intParam(p, "startIndex", 0)));
		int to = Math.max(from, Math.min(all.size(), StoreServer.intParam(p, "endIndex", 10)));
		JSONArray list = new JSONArray();
		for (JSONObject c : all.subList(from, to)) {
			list.put(new JSONObject().put("title", c.optString("title")).put("content", c.optString("content"))
					.put("score", c.optInt("score", 4)).put("creation_date", c.optString("creation_date")));
		}
		return StoreServer.ok().put("commentList", list).put("commentNum", list.length())
				.put("commentTotalNum", all.size());
	}

	/**
	 * "Bought together" (method list.alsobuy): the other paper books found in the orders that hold
	 * productId, most often first, one page of pageSize.
	 */
	public JSONObject getProductRecommendList(Map<String, String> p) throws Exception {
		String pid = p.get("productId");
		Map<String, Integer> together = new LinkedHashMap<String, Integer>();
		for (List<JSONObject> orders : server.orders.values()) {
			for (JSONObject o : orders) {
				List<String> ids = List.of(o.optString("ProductIds").split(","));
				if (ids.contains(pid)) {
					for (String id : ids) {
						if (!id.equals(pid)) {
							together.merge(id, 1, Integer::sum);
						}
					}
				}
			}
		}
		List<String> ranked = new ArrayList<String>(together.keySet());
		ranked.sort((a, b) -> together.get(b) - together.get(a));
		JSONArray list = new JSONArray();
		for (String id : ranked) {
			JSONObject b = server.book(id);
			if (b != null && b.getBoolean("paper") && list.length() < StoreServer.intParam(p, "pageSize", 10)) {
				list.put(new JSONObject().put("productId", id).put("productName", b.getString("title"))
						.put("authorName", b.getString("author")).put("salePrice", b.getInt("price"))
						.put("originalPrice", b.getInt("originalPrice")).put("score", b.getInt("score"))
						.put("cover", server.coverUrl(id)));
			}
		}
		return StoreServer.ok().put("productList", list).put("total", list.length());
	}

	// ---------------------------------------------------------------- owning and buying

	/**
	 * Gives the token's user a free e-book: errorCode 1 without login, 101 no such e-book, 102 not
	 * free, 103 owned already.
	 */
	public JSONObject bindFreeBookAuthority(Map<String, String> p) throws Exception {
		String user = server.user(p);
		if (user == null) {
			return StoreServer.error("1");
		}
		String pid = String.valueOf(p.get("productId"));
		JSONObject b = server.book(pid);
		if (b == null || b.getBoolean("paper")) {
			return StoreServer.error("101");
		}
		if (!b.getBoolean("free")) {
			return StoreServer.error("102");
		}
		if (!server.ownedSet(user).add(pid)) {
			return StoreServer.error("103");
		}
		return StoreServer.ok();
	}

	/**
	 * Puts a catalogue product (book or font) in a cart and answers its cartId. The cart is the one
	 * cartId names, else the token's user's cart, else a new one (a cart made without login has no
	 * user). oneKeyBuy=true makes a new buy-now cart of just this product (login needed, errorCode 1).
	 * errorCode 7: no such product; 10: an e-book the user owns; 100: already in the cart.
	 */
	public JSONObject appendCart(Map<String, String> p) throws Exception {
		String user = server.user(p);
		String pid = String.valueOf(p.get("productIds"));
		JSONObject b = server.product(pid);
		if (b == null) {
			return StoreServer.error("7");
		}
		if (!b.optBoolean("paper") && server.owned(user).contains(pid)) {
			return StoreServer.error("10");
		}
		boolean oneKey = "true".equals(p.get("oneKeyBuy"));
		if (oneKey && user == null) {
			return StoreServer.error("1");
		}
		String cartId = oneKey ? null : p.get("cartId");
		if (cartId == null || !server.carts.containsKey(cartId)) {
			cartId = oneKey ? null : cartOf(user);
		}
		if (cartId == null) {
			cartId = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
			JSONObject cart = new JSONObject().put("oneKey", oneKey).put("items", new JSONArray());
			if (user != null) {
				cart.put("user", user);
			}
			server.carts.put(cartId, cart);
		}
		JSONObject cart = server.carts.get(cartId);
		synchronized (cart) {
			if (CartArea.item(cart, pid) != null) {
				return StoreServer.error("100");
			}
			cart.getJSONArray("items").put(new JSONObject().put("productId", pid).put("count", 1));
		}
		return StoreServer.ok().put("cartId", cartId);
	}

	/** The id of this user's cart (not a buy-now cart), or null when they have none or user is null. */
	public String cartOf(String user) {
		for (Map.Entry<String, JSONObject> e : server.carts.entrySet()) {
			if (user != null && user.equals(e.getValue().optString("user", null)) && !e.getValue().optBoolean("oneKey")) {
				return e.getKey();
			}
		}
		return null;
	}

	/** The paper edition of an e-book: the paper book whose ebookProductId is it, or null. */
	JSONObject paperOf(String ebookId) throws Exception {
		return server.find("books", "ebookProductId", ebookId);
	}
}
