/*
 * Part of the stand-in bookstore server (see StoreServer): the actions of the reading jobs.
 * Each public method named after a wire action takes the request's parameters and returns its JSON answer.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ReadingArea {

	private final StoreServer server;

	public ReadingArea(StoreServer server) {
		this.server = server;
	}

	/**
	 * A signed-in reader's comment on an e-book, with a score of 1 to 5: kept in StoreServer.comments
	 * (read back by getBookComments). Without a valid token the answer is the token error "1";
	 * no product id, an empty title or content, or a score outside 1-5 is refused.
	 */
	public JSONObject addBookComment(Map<String, String> p) throws Exception {
		String user = server.user(p);
		if (user == null) {
			return StoreServer.error("1");
		}
		String pid = p.get("productId");
		String title = p.getOrDefault("title", "").trim();
		String content = p.getOrDefault("content", "").trim();
		int score;
		try {
			score = Integer.parseInt(p.getOrDefault("score", ""));
		} catch (NumberFormatException e) {
			score = 0;
		}
		if (pid == null || pid.isEmpty() || title.isEmpty() || content.isEmpty() || score < 1 || score > 5) {
			return StoreServer.error("10");
		}
		JSONObject c = new JSONObject().put("title", title).put("content", content).put("score", score)
				.put("creation_date", StoreServer.now()).put("user", user);
		server.comments.computeIfAbsent(pid, k -> Collections.synchronizedList(new ArrayList<JSONObject>())).add(c);
		return StoreServer.ok();
	}

	// ---------------------------------------------------------------- reader fonts (catalogue "fonts")

	/**
	 * Block free_font (DangdangConfig.getFreeFontCode()): the free fonts, each with the address of
	 * its zip under /files/.
	 */
	public JSONObject free_font(Map<String, String> p) throws Exception {
		JSONArray list = new JSONArray();
		for (JSONObject f : fonts(true)) {
			list.put(new JSONObject().put("productname", f.getString("title")).put("downloadURL", fontUrl(f))
					.put("imageURL", server.coverUrl(f.getString("productId")))
					.put("fontSize", String.valueOf(f.optInt("fileSize"))).put("salePrice", f.getInt("price")));
		}
		return StoreServer.ok().put("productList", list);
	}

	/** The charged fonts (bookList of column charge_font, DangdangConfig.getChargeFontCode()), one page. */
	public JSONObject chargeFontList(Map<String, String> p) throws Exception {
		return fontPage(fonts(false), p);
	}

	/** The fonts the token's user bought, one page; the token error "1" without a valid token. */
	public JSONObject userFontList(Map<String, String> p) throws Exception {
		String user = server.user(p);
		if (user == null) {
			return StoreServer.error("1");
		}
		List<JSONObject> owned = new ArrayList<JSONObject>();
		for (JSONObject f : fonts(false)) {
			if (server.owned(user).contains(f.getString("productId"))) {
				owned.add(f);
			}
		}
		return fontPage(owned, p);
	}

	/** The zip of a bought font (action download, productId); the token error "1", or 10003 when not bought. */
	public Object download(Map<String, String> p) throws Exception {
		String user = server.user(p);
		if (user == null) {
			return StoreServer.error("1");
		}
		for (JSONObject f : fonts(false)) {
			if (f.getString("productId").equals(p.get("productId"))) {
				return server.owned(user).contains(p.get("productId")) ? fontZip(f) : StoreServer.error("10003");
			}
		}
		return StoreServer.error("9998");
	}

	/** The catalogue's free (true) or charged (false) fonts. */
	List<JSONObject> fonts(boolean free) throws Exception {
		return server.entries("fonts", f -> f.optBoolean("free") == free);
	}

	/** Fonts in the ebookList shape of bookList and userFontList: price in fen, file size as translator. */
	JSONObject fontPage(List<JSONObject> fonts, Map<String, String> p) throws Exception {
		return StoreServer.ebookPage(fonts, p, 20, f -> new JSONObject().put("productId", f.getString("productId"))
				.put("bookName", f.getString("title")).put("price", f.getInt("price")).put("translator", f.optInt("fileSize"))
				.put("cover", server.coverUrl(f.getString("productId"))));
	}

	/** The address of a free font's zip, which is put under /files/. */
	String fontUrl(JSONObject f) throws Exception {
		String name = "font_" + f.getString("productId") + ".zip";
		server.files.put(name, fontZip(f));
		return server.base + "/files/" + name;
	}

	/** A zip holding the font as "<title>.ttf": the one TrueType font shipped in stubs/server/fonts. */
	static byte[] fontZip(JSONObject f) throws Exception {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bo)) {
			zip.putNextEntry(new ZipEntry(f.getString("title") + ".ttf"));
			zip.write(Files.readAllBytes(Paths.get("stubs/server/fonts/NotoSansLydian-Regular.ttf")));
		}
		return bo.toByteArray();
	}
}
