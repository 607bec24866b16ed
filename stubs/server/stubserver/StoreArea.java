/*
 * Part of the stand-in bookstore server (see StoreServer): the actions of the store jobs.
 * Each public method named after a wire action takes the request's parameters and returns its JSON answer.
 * Lists come from the catalogue: column lists from the books' "columns", categories from "category",
 * rankings by sorting on the books' sales / downloads / reviews / score / publishDate, searches by matching
 * title, author, publisher or ISBN; every list is paged with pageNum (from 1) and pageSize.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StoreArea {

	private final StoreServer server;

	public StoreArea(StoreServer server) {
		this.server = server;
	}

	// ---------------------------------------------------------------- multi-action

	/**
	 * Several sub-actions in one request: field=Name<<<action,,x;;k,,v@@@Name2<<<...; the answer carries
	 * each sub-answer under its name in "result", answered as the same action sent alone.
	 */
	public JSONObject multiAction(Map<String, String> p) throws Exception {
		JSONObject result = new JSONObject();
		for (String part : p.getOrDefault("field", "").split("@@@")) {
			int sep = part.indexOf("<<<");
			if (sep <= 0) {
				continue;
			}
			Map<String, String> sub = new HashMap<String, String>(p);
			sub.remove("field");
			for (String kv : part.substring(sep + 3).split(";;")) {
				String[] pair = kv.split(",,", 2);
				sub.put(pair[0], pair.length > 1 ? pair[1] : "");
			}
			result.put(part.substring(0, sep), server.answer(sub.get("action"), sub));
		}
		return StoreServer.ok().put("result", result);
	}

	/** Block iPadV2_ebookADbanner: the banners of the e-book home, one a column marked "banner": "ebook". */
	public JSONObject iPadV2_ebookADbanner(Map<String, String> p) throws Exception {
		return banners("ebook");
	}

	/** Block iPadV2_bookADbanner: the banners of the paper-book home. */
	public JSONObject iPadV2_bookADbanner(Map<String, String> p) throws Exception {
		return banners("paper");
	}

	/**
	 * E-book banners open a column list (type 1, columnId); paper banners a content list (contentId),
	 * or a page of this server when the column has a "link" (type 3, url).
	 */
	JSONObject banners(String kind) throws Exception {
		JSONArray banners = new JSONArray();
		for (JSONObject c : server.entries("columns", c -> kind.equals(c.optString("banner")))) {
			JSONObject banner = new JSONObject().put("name", c.getString("name"))
					.put("img", server.base + "/cover/banner_" + c.getString("code") + ".jpg");
			banners.put("ebook".equals(kind) ? banner.put("type", "1").put("columnId", c.getString("code"))
					: c.has("link") ? banner.put("type", "3").put("url", server.base + c.getString("link"))
					: banner.put("type", "0").put("contentId", c.getString("code")));
		}
		return StoreServer.status(new JSONObject().put("code", 0)).put("data", new JSONObject().put("banners", banners));
	}

	/** The editor's picks: e-books of column "recommend". */
	public JSONObject recommendBookList(Map<String, String> p) throws Exception {
		return ebookPage(column(false, "recommend"), p);
	}

	/**
	 * The books of a column, columnCode (the home's lists) or columnId (a banner's or column's list,
	 * GetBookColumnList); the answer names the column.
	 */
	public JSONObject bookList(Map<String, String> p) throws Exception {
		String code = p.containsKey("columnCode") ? p.get("columnCode") : p.get("columnId");
		if ("charge_font".equals(code)) { // the reader's charged fonts (DangdangConfig.getChargeFontCode())
			return server.area(ReadingArea.class).chargeFontList(p);
		}
		return ebookPage(books(null, code == null ? "" : code), p).put("name", columnName(code));
	}

	/** The paper home's editor's picks: paper books of column "paper_recommend". */
	public JSONObject editorRecommend(Map<String, String> p) throws Exception {
		return ebookPage(column(true, "paper_recommend"), p);
	}

	/** The paper home's new books: paper books of column "paper_new", newest first. */
	public JSONObject newPriority(Map<String, String> p) throws Exception {
		return ebookPage(sorted(column(true, "paper_new"), "pubdate", false), p);
	}

	/** The books of content list contentId (a paper banner's list): name, author, sale and original price in yuan. */
	public JSONObject getMainBanner(Map<String, String> p) throws Exception {
		List<JSONObject> all = books(null, p.get("contentId"));
		JSONArray list = StoreServer.page(all, p, 10, b -> new JSONObject().put("productId", b.getString("productId"))
				.put("productName", b.getString("title")).put("authorName", b.getString("author"))
				.put("salePrice", StoreServer.yuan(b.getInt("price"))).put("originalPrice", StoreServer.yuan(b.getInt("originalPrice"))));
		return StoreServer.ok().put("productList", list).put("productTotalNum", all.size());
	}

	/** Notices of column columnId: one per book of the column, title and full text. */
	public JSONObject getArticles(Map<String, String> p) throws Exception {
		JSONArray result = new JSONArray();
		for (JSONObject b : books(null, p.get("columnId"))) {
			result.put(new JSONObject().put("title", "《" + b.getString("title") + "》" + b.getString("desc"))
					.put("text", "<b>" + b.getString("title") + "</b><br/>" + b.getString("author") + "：" + b.getString("desc")));
		}
		return StoreServer.ok().put("result", result);
	}

	// ---------------------------------------------------------------- categories

	/** Block iPadV2Rcategory, the recommended categories: each e-book category without sub-categories, with its count and its best-rated book. */
	public JSONObject iPadV2Rcategory(Map<String, String> p) throws Exception {
		JSONArray list = new JSONArray();
		for (JSONObject c : categories(false, null)) {
			if (!categories(false, c.getString("code")).isEmpty()) {
				continue;
			}
			List<JSONObject> books = sorted(byCategory(false, c.getString("code")), "score", false);
			if (books.isEmpty()) {
				continue;
			}
			JSONObject top = books.get(0);
			list.put(new JSONObject().put("code", c.getString("code")).put("name", c.getString("name"))
					.put("count", books.size()).put("ebook", new JSONObject().put("bookName", top.getString("title"))
							.put("imgUrl", server.coverUrl(top.getString("productId"))).put("comment", top.getString("desc"))));
		}
		return StoreServer.status(new JSONObject().put("code", "0"))
				.put("data", new JSONObject().put("categoryList", new JSONObject().put("category", list)));
	}

	public JSONObject getBookCategories(Map<String, String> p) throws Exception {
		JSONArray page = categoryPage(false, p);
		return StoreServer.ok().put("categories", page).put("categoryNum", page.length())
				.put("categoryTotalNum", categories(false, p.get("parentCat")).size());
	}

	public JSONObject getPaperBookCategories(Map<String, String> p) throws Exception {
		JSONArray page = categoryPage(true, p);
		return StoreServer.ok().put("categories", page).put("categoryNum", page.length())
				.put("totalNum", categories(true, p.get("parentCat")).size());
	}

	/** E-books of category cat, sorted by displayOrder (saled, pubdate, total_review_count, price) and displayType (asc/desc). */
	public JSONObject getBookListOfCategory(Map<String, String> p) throws Exception {
		return ebookPage(sorted(byCategory(false, p.get("cat")), p.get("displayOrder"), asc(p.get("displayType"))), p);
	}

	public JSONObject getPaperBookListOfCategory(Map<String, String> p) throws Exception {
		List<JSONObject> all = sorted(byCategory(true, p.get("cat")), p.get("displayOrder"), asc(p.get("displayType")));
		JSONArray page = StoreServer.page(all, p, 10, this::ebook);
		return StoreServer.ok().put("paperBookList", page).put("paperBookNum", page.length())
				.put("totalNum", all.size());
	}

	// ---------------------------------------------------------------- rankings

	/** Attention ranking: the editor's picks, most sold first. */
	public JSONObject uniqueBookList(Map<String, String> p) throws Exception {
		return ebookPage(sorted(column(false, "recommend"), "saled", false), p);
	}

	/** Paper best-sellers: most sold first. */
	public JSONObject bestSell(Map<String, String> p) throws Exception {
		return rankPage(sorted(books(true, null), "saled", false), p);
	}

	/** Paper books by rating: best score first, then most reviews. */
	public JSONObject startRanking(Map<String, String> p) throws Exception {
		return rankPage(sorted(sorted(books(true, null), "total_review_count", false), "score", false), p);
	}

	/** New paper books: newest first. */
	public JSONObject newHotSell(Map<String, String> p) throws Exception {
		return rankPage(sorted(books(true, null), "pubdate", false), p);
	}

	// ---------------------------------------------------------------- search

	/** E-books whose title, author or publisher contains key (or whose ISBN is isbn), sorted by sortType and order. */
	public JSONObject searchBooks(Map<String, String> p) throws Exception {
		if (badIsbn(p)) {
			return StoreServer.error("10001");
		}
		return ebookPage(search(false, p), p);
	}

	public JSONObject searchPaperBooks(Map<String, String> p) throws Exception {
		if (badIsbn(p)) {
			return StoreServer.error("10001");
		}
		List<JSONObject> all = search(true, p);
		JSONArray page = StoreServer.page(all, p, 10, this::ebook);
		return StoreServer.ok().put("paperBookList", page).put("totalNum", all.size());
	}

	/** An ISBN search whose code is not 10 or 13 digits is refused. */
	static boolean badIsbn(Map<String, String> p) {
		return p.containsKey("isbn") && !p.get("isbn").trim().matches("\\d{10}|\\d{13}");
	}

	List<JSONObject> search(boolean paper, Map<String, String> p) throws Exception {
		List<JSONObject> found = new ArrayList<JSONObject>();
		String isbn = p.get("isbn");
		String key = p.getOrDefault("key", "").trim().toLowerCase();
		for (JSONObject b : books(paper, null)) {
			boolean match = isbn != null ? isbn.trim().equals(b.getString("isbn"))
					: !key.isEmpty() && (b.getString("title") + "\n" + b.getString("author") + "\n" + b.getString("publisher"))
							.toLowerCase().contains(key);
			if (match) {
				found.add(b);
			}
		}
		return sorted(found, p.get("sortType"), asc(p.get("order")));
	}

	// ---------------------------------------------------------------- cover recognition

	/**
	 * The cover-recognition service (path /cgi/, cmd=search_by_image): names the catalogue book whose
	 * cover, as this server serves it, is the posted img_file part, as
	 * &lt;result&gt;&lt;res&gt;0&lt;/res&gt;&lt;title&gt;..&lt;/title&gt;&lt;barcode&gt;ISBN&lt;/barcode&gt;&lt;/result&gt;; res 1 when no cover matches.
	 */
	byte[] recognizeCover(byte[] body, String contentType) throws Exception {
		byte[] image = part(body, contentType, "img_file");
		String found = "<res>1</res>";
		for (JSONObject b : books(null, null)) {
			if (image != null && Arrays.equals(image, StoreServer.cover(b.getString("productId") + "_l.jpg"))) {
				found = "<res>0</res><title>" + b.getString("title") + "</title><barcode>" + b.getString("isbn") + "</barcode>";
				break;
			}
		}
		return ("<?xml version=\"1.0\" encoding=\"utf-8\"?><result>" + found + "</result>").getBytes(StandardCharsets.UTF_8);
	}

	/** The bytes of the multipart/form-data part of that name, or null. */
	static byte[] part(byte[] body, String contentType, String name) {
		if (contentType == null || !contentType.contains("boundary=")) {
			return null;
		}
		String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "").split(";")[0].trim();
		String text = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : text.split("--" + java.util.regex.Pattern.quote(boundary))) {
			int head = part.indexOf("\r\n\r\n");
			if (head > 0 && part.substring(0, head).contains("name=\"" + name + "\"")) {
				String data = part.substring(head + 4);
				if (data.endsWith("\r\n")) {
					data = data.substring(0, data.length() - 2);
				}
				return data.getBytes(StandardCharsets.ISO_8859_1);
			}
		}
		return null;
	}

	// ---------------------------------------------------------------- helpers

	/** Catalogue books: paper or e-books (null for both), of column (null for any). */
	List<JSONObject> books(Boolean paper, String column) throws Exception {
		return server.entries("books", b -> (paper == null || paper == b.getBoolean("paper"))
				&& (column == null || has(b.getJSONArray("columns"), column)));
	}

	static boolean has(JSONArray a, String v) throws Exception {
		for (int i = 0; i < a.length(); i++) {
			if (a.getString(i).equals(v)) {
				return true;
			}
		}
		return false;
	}

	List<JSONObject> column(boolean paper, String column) throws Exception {
		return books(paper, column == null ? "" : column);
	}

	/** Books of category code or of its sub-categories. */
	List<JSONObject> byCategory(boolean paper, String code) throws Exception {
		List<String> codes = new ArrayList<String>();
		codes.add(code);
		for (int i = 0; i < codes.size(); i++) {
			for (JSONObject c : categories(paper, codes.get(i))) {
				codes.add(c.getString("code"));
			}
		}
		return server.entries("books", b -> paper == b.getBoolean("paper") && codes.contains(b.getString("category")));
	}

	/** Paper or e-book categories whose parent is parent (null for all); the tops' parent is 98.01 (e-books) or 01 (paper). */
	List<JSONObject> categories(boolean paper, String parent) throws Exception {
		return server.entries("categories", c -> c.getBoolean("paper") == paper && (parent == null || parent.equals(c.optString("parent"))));
	}

	/** One page of the sub-categories of parentCat, each with the number of books under it. */
	JSONArray categoryPage(boolean paper, Map<String, String> p) throws Exception {
		List<JSONObject> all = new ArrayList<JSONObject>();
		for (JSONObject c : categories(paper, p.get("parentCat"))) {
			all.add(new JSONObject().put("code", c.getString("code")).put("name", c.getString("name"))
					.put("count", byCategory(paper, c.getString("code")).size()));
		}
		int[] range = StoreServer.range(all.size(), p, 10);
		return new JSONArray(all.subList(range[0], range[1]));
	}

	String columnName(String code) throws Exception {
		JSONObject c = server.find("columns", "code", code);
		return c == null ? "" : c.getString("name");
	}

	static boolean asc(String type) {
		return "asc".equalsIgnoreCase(type);
	}

	/** Sorted copy: by sales (saled), publishDate (pubdate), reviews (total_review_count), price (price, saleprice) or score; unknown keys keep catalogue order. */
	static List<JSONObject> sorted(List<JSONObject> books, String by, boolean asc) {
		Comparator<JSONObject> c;
		if ("pubdate".equals(by)) {
			c = Comparator.comparing(b -> b.optString("publishDate"));
		} else if ("saled".equals(by) || "total_review_count".equals(by) || "score".equals(by)
				|| "price".equals(by) || "saleprice".equals(by) || "sales".equals(by) || "downloads".equals(by) || "reviews".equals(by)) {
			String field = Map.of("saled", "sales", "total_review_count", "reviews", "saleprice", "price").getOrDefault(by, by);
			c = Comparator.comparingInt(b -> b.optInt(field));
		} else {
			return new ArrayList<JSONObject>(books);
		}
		List<JSONObject> list = new ArrayList<JSONObject>(books);
		list.sort(asc ? c : c.reversed());
		return list;
	}

	JSONObject ebookPage(List<JSONObject> books, Map<String, String> p) throws Exception {
		return StoreServer.ebookPage(books, p, 10, this::ebook);
	}

	/** A paper ranking page: name, pid, ddprice (yuan), score, score5 (reviews), publish_date. */
	JSONObject rankPage(List<JSONObject> books, Map<String, String> p) throws Exception {
		JSONArray result = StoreServer.page(books, p, 10, b -> new JSONObject().put("pid", b.getString("productId"))
				.put("name", b.getString("title")).put("author", b.getString("author")).put("publisher", b.getString("publisher"))
				.put("publish_date", b.getString("publishDate")).put("cover", server.coverUrl(b.getString("productId")))
				.put("ddprice", StoreServer.yuan(b.getInt("price"))).put("score", b.getInt("score"))
				.put("score5", b.optInt("reviews")));
		return StoreServer.ok().put("result", result).put("num", books.size());
	}

	/** A catalogue book in the shape of the store's list parsers: the shelf's list item with prices and score. */
	JSONObject ebook(JSONObject b) throws Exception {
		return server.listItem(b).put("salePrice", b.getInt("originalPrice")).put("paperBookPrice", b.getInt("originalPrice"))
				.put("score", b.getInt("score")).put("honor", String.valueOf(b.getInt("score")));
	}
}
