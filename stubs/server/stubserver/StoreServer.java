/*
 * Stand-in for the bookstore server, which can't be had: a small working replacement on this machine.
 * A plain JDK HTTP server (com.sun.net.httpserver) that answers the actions the app sends
 * (action=... in the query or the form body) in the JSON shape each request's parser reads,
 * computed from the catalogue file stubs/server/catalog.json and the state it keeps in memory.
 * Files it serves (CSS, packages, books, covers) live under /files/.
 * Run alone: see README.md. Tests start it in-process with StoreServer.start(port).
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class StoreServer {

	public static final int DEFAULT_PORT = 18080;

	private final HttpServer server;
	/** The catalogue: books, categories, fonts, the app and CSS versions on offer. */
	public final JSONObject catalog;
	/** Files served under /files/name. */
	public final Map<String, byte[]> files = new HashMap<String, byte[]>();
	public final String base;

	private StoreServer(int port, JSONObject catalog) throws Exception {
		this.catalog = catalog;
		JSONArray users = catalog.optJSONArray("users");
		for (int i = 0; users != null && i < users.length(); i++) {
			passwords.put(users.getJSONObject(i).getString("name"), users.getJSONObject(i).getString("password"));
		}
		base = "http://localhost:" + port;
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.setExecutor(Executors.newFixedThreadPool(4));
		server.createContext("/", this::handle);
		server.start();
	}

	public static StoreServer start(int port) throws Exception {
		String text = new String(Files.readAllBytes(Paths.get("stubs/server/catalog.json")), StandardCharsets.UTF_8);
		return new StoreServer(port, new JSONObject(text));
	}

	/** Starts it where the app looks for it: the port of the setting reader.server (default 18080). */
	public static StoreServer startForApp() throws Exception {
		return start(URI.create(System.getProperty("reader.server", "http://localhost:" + DEFAULT_PORT)).getPort());
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		start(port);
		System.out.println("store stub server on http://localhost:" + port);
	}

	private void handle(HttpExchange ex) throws IOException {
		byte[] out;
		String type = "application/json; charset=utf-8";
		int code = 200;
		try {
			String path = ex.getRequestURI().getPath();
			if (path.startsWith("/files/")) {
				out = files.get(path.substring(7));
				type = "application/octet-stream";
				if (out == null) {
					code = 404;
					out = new byte[0];
				}
			} else if (path.startsWith("/cover/")) {
				out = cover(path.substring(7));
				type = "image/png";
			} else if (path.startsWith("/cgi/")) {
				// the cover-recognition stand-in: a multipart POST of a photo, answered in XML
				out = area(StoreArea.class).recognizeCover(readAll(ex.getRequestBody()),
						ex.getRequestHeaders().getFirst("Content-Type"));
				type = "text/xml; charset=utf-8";
			} else {
				Map<String, String> p = params(ex.getRequestURI().getRawQuery());
				p.putAll(params(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8)));
				Object a = answer(p.get("action"), p);
				if (a instanceof byte[]) {
					// a raw answer (certificate, book file), from the offset a Range header asks for
					out = (byte[]) a;
					type = "application/octet-stream";
					String range = ex.getRequestHeaders().getFirst("Range");
					if (range != null && range.startsWith("bytes=")) {
						int from = Integer.parseInt(range.substring(6, range.indexOf('-')));
						out = Arrays.copyOfRange(out, Math.min(from, out.length), out.length);
						code = 206;
					}
				} else {
					out = a.toString().getBytes(StandardCharsets.UTF_8);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			code = 500;
			out = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	/** Signed-up users: name to password. */
	public final Map<String, String> passwords = new ConcurrentHashMap<String, String>();
	/** Tokens handed out at login: token to user name. */
	public final Map<String, String> tokens = new ConcurrentHashMap<String, String>();
	/** Public key (Base64) of the device each user last bound: user name to key. */
	public final Map<String, String> publicKeys = new ConcurrentHashMap<String, String>();
	/**
	 * Orders each user placed, oldest first. One JSONObject per order, in the wire names of
	 * getOrderList and getOrderDetail: order_id, total (yuan text), order_status (0 new, 100 checked,
	 * ..., 1000 done, -100 cancelled), order_creation_date, ProductIds ("id,id"), ShipType, PayType,
	 * ReceiverName, ReceiverAddress, ReceiverMobileTel, ShippingFee, TotalBarginPriceCheckOut,
	 * IsInvoiceNeed ("True"/"False"), InvoiceTitle, InvoiceContent, rows: [{ProductName, bargin_price,
	 * Quantity}]. PersonalArea.order builds one.
	 */
	public final Map<String, List<JSONObject>> orders = new ConcurrentHashMap<String, List<JSONObject>>();
	/** E-books and fonts each user owns (bought, or claimed free): user name to product ids in the order they were added. */
	public final Map<String, Set<String>> bought = new ConcurrentHashMap<String, Set<String>>();
	/**
	 * Readers' comments on each product, oldest first: product id to comments, each in the wire
	 * names of getBookComments: title, content, score (1-5), creation_date ("yyyy-MM-dd HH:mm:ss"),
	 * plus user. None are seeded; addBookComment (or a test) adds them.
	 */
	public final Map<String, List<JSONObject>> comments = new ConcurrentHashMap<String, List<JSONObject>>();
	/**
	 * Shopping carts: cart id to cart {user (name, or absent for a cart made without login),
	 * oneKey (true for a buy-now cart holding just the one product), items: [{productId, count}]
	 * in the order added}. A user's cart is the cart whose user is that name and whose oneKey is
	 * false (DetailArea.cartOf finds it); appendCart makes it, or uses the cartId the app sends.
	 */
	public final Map<String, JSONObject> carts = new ConcurrentHashMap<String, JSONObject>();
	/** Each job area answers its actions with public methods named after them: (Map params) -> JSONObject. */
	private final Object[] areas = {this, new ShelfArea(this), new StoreArea(this), new DetailArea(this),
			new CartArea(this), new PersonalArea(this), new ReadingArea(this)};

	/** The area object of this type (for tests that read an area's state). */
	public <T> T area(Class<T> type) {
		for (Object area : areas) {
			if (type.isInstance(area)) {
				return type.cast(area);
			}
		}
		return null;
	}

	/** The user the request's token belongs to, or null when it carries no valid token. */
	public String user(Map<String, String> p) {
		String token = p.get("token");
		return token == null ? null : tokens.get(token);
	}

	/**
	 * The answer to one action: the area method of that name. It returns a JSONObject, or byte[] for
	 * the actions whose body is raw bytes (book certificates and files).
	 */
	Object answer(String action, Map<String, String> p) throws Exception {
		if ("block".equals(action)) {
			action = "blockofPublic";
		}
		for (Object area : areas) {
			try {
				Method m = area.getClass().getMethod(String.valueOf(action), Map.class);
				return m.invoke(area, p);
			} catch (NoSuchMethodException e) {
				// not this area's action
			} catch (InvocationTargetException e) {
				throw (Exception) e.getCause();
			}
		}
		return error("9998");
	}

	/** The upgrade check: a version newer than the client's is offered with its package. */
	public JSONObject update(Map<String, String> p) throws Exception {
		JSONObject app = catalog.getJSONObject("app");
		JSONObject r = ok();
		boolean newer = compareVersion(app.getString("no"), p.get("clientVersionNo")) > 0;
		r.put("isNew", newer ? 1 : 0);
		r.put("isCompatible", compareVersion(p.get("clientVersionNo"), app.getString("minCompatible")) >= 0 ? 1 : 0);
		if (newer) {
			byte[] apk = ("package " + app.getString("no")).getBytes(StandardCharsets.UTF_8);
			files.put("ReaderHD.apk", apk);
			r.put("version", new JSONObject().put("name", app.getString("name")).put("desc", app.getString("desc"))
					.put("no", app.getString("no")).put("url", base + "/files/ReaderHD.apk").put("fileSize", apk.length));
		}
		return r;
	}

	/** Blocks of public content by code; Android_HD_css gives the reader CSS version and its file, other codes are answered by the area method of that name. */
	public JSONObject blockofPublic(Map<String, String> p) throws Exception {
		String code = p.get("code");
		JSONObject data;
		if ("Android_HD_css".equals(code)) {
			JSONObject css = catalog.getJSONObject("css");
			files.put("epub.css", css.getString("text").getBytes(StandardCharsets.UTF_8));
			data = new JSONObject().put("version", css.getString("version")).put("css", base + "/files/epub.css");
		} else if (code != null && !"blockofPublic".equals(code)) {
			// another job's block: the area method named after the code
			return (JSONObject) answer(code, p);
		} else {
			return status(error("9998"));
		}
		return status(new JSONObject().put("code", "0")).put("data", data.toString());
	}

	/** A plain placeholder cover: one solid colour per product. */
	static byte[] cover(String name) throws IOException {
		BufferedImage img = new BufferedImage(90, 120, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.getHSBColor((name.hashCode() & 0xff) / 255f, 0.5f, 0.8f));
		g.fillRect(0, 0, 90, 120);
		g.dispose();
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		ImageIO.write(img, "png", bo);
		return bo.toByteArray();
	}

	/** The plain success answer: statusCode 0. */
	static JSONObject ok() throws Exception {
		return new JSONObject().put("statusCode", "0");
	}

	static JSONObject status(JSONObject st) throws Exception {
		return new JSONObject().put("status", st);
	}

	static JSONObject error(String errorCode) throws Exception {
		return new JSONObject().put("statusCode", "1").put("code", "1").put("errorCode", errorCode);
	}

	/** Fen to the yuan text the app shows ("8.00"). */
	static String yuan(int fen) {
		return String.format("%d.%02d", fen / 100, fen % 100);
	}

	/** Now as the answers date things: "yyyy-MM-dd HH:mm:ss". */
	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/** The int parameter name, or def when the request has none. */
	static int intParam(Map<String, String> p, String name, int def) {
		return p.containsKey(name) ? Integer.parseInt(p.get(name)) : def;
	}

	/** [from, to) of the page pageNum (from 1) of pageSize (default size) items out of total. */
	static int[] range(int total, Map<String, String> p, int size) {
		size = Math.max(1, intParam(p, "pageSize", size));
		int from = Math.min(total, (Math.max(1, intParam(p, "pageNum", 1)) - 1) * size);
		return new int[] { from, Math.min(total, from + size) };
	}

	/** A catalogue entry turned into a list item. */
	interface Item {
		JSONObject of(JSONObject entry) throws Exception;
	}

	/** One page (pageNum from 1, pageSize, default size) of these entries as items. */
	static JSONArray page(List<JSONObject> all, Map<String, String> p, int size, Item item) throws Exception {
		int[] range = range(all.size(), p, size);
		JSONArray page = new JSONArray();
		for (JSONObject e : all.subList(range[0], range[1])) {
			page.put(item.of(e));
		}
		return page;
	}

	/** The answer of the e-book list parsers: one page of these entries as items. */
	static JSONObject ebookPage(List<JSONObject> all, Map<String, String> p, int size, Item item) throws Exception {
		JSONArray page = page(all, p, size, item);
		return ok().put("ebookList", page).put("ebookNum", page.length()).put("ebookTotalNum", all.size());
	}

	/** A test of a catalogue entry. */
	interface Test {
		boolean passes(JSONObject entry) throws Exception;
	}

	/** The entries of catalogue list name that pass the test, in catalogue order. */
	List<JSONObject> entries(String list, Test test) throws Exception {
		List<JSONObject> out = new ArrayList<JSONObject>();
		JSONArray a = catalog.getJSONArray(list);
		for (int i = 0; i < a.length(); i++) {
			if (test.passes(a.getJSONObject(i))) {
				out.add(a.getJSONObject(i));
			}
		}
		return out;
	}

	/** The first entry of catalogue list name whose field key equals value, or null. */
	JSONObject find(String list, String key, String value) throws Exception {
		List<JSONObject> found = entries(list, e -> e.has(key) && e.get(key).toString().equals(value));
		return found.isEmpty() ? null : found.get(0);
	}

	/** The catalogue book (e-book or paper) of this product id, or null. */
	JSONObject book(String pid) throws Exception {
		return find("books", "productId", pid);
	}

	/** The catalogue book or font of this product id, or null. */
	JSONObject product(String pid) throws Exception {
		JSONObject b = book(pid);
		return b != null ? b : find("fonts", "productId", pid);
	}

	/** The address of a product's cover. */
	String coverUrl(String pid) {
		return base + "/cover/" + pid + "_l.jpg";
	}

	/** A catalogue e-book in the shape of the list parsers (the store's lists add more fields). */
	JSONObject listItem(JSONObject b) throws Exception {
		return new JSONObject().put("productId", b.getString("productId")).put("bookName", b.getString("title"))
				.put("author", b.getString("author")).put("publisher", b.getString("publisher"))
				.put("publishDate", b.getString("publishDate")).put("price", b.getInt("price"))
				.put("desc", b.getString("desc")).put("category", b.getString("category"))
				.put("freeBook", b.getBoolean("free")).put("isFullbook", "true").put("cover", coverUrl(b.getString("productId")));
	}

	/** The products user owns; none for no user. */
	Set<String> owned(String user) {
		return user == null ? Collections.<String>emptySet() : bought.getOrDefault(user, Collections.<String>emptySet());
	}

	/** The user's set of owned products, to add to (made on first use). */
	Set<String> ownedSet(String user) {
		return bought.computeIfAbsent(user, u -> Collections.synchronizedSet(new LinkedHashSet<String>()));
	}

	/** The user's orders, to add to (made on first use). */
	List<JSONObject> ordersOf(String user) {
		return orders.computeIfAbsent(user, u -> new CopyOnWriteArrayList<JSONObject>());
	}

	/** Dotted version compare: positive when a is newer than b. */
	static int compareVersion(String a, String b) {
		String[] x = (a == null ? "0" : a).split("\\.");
		String[] y = (b == null ? "0" : b).split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int d = num(i < x.length ? x[i] : "0") - num(i < y.length ? y[i] : "0");
			if (d != 0) {
				return d;
			}
		}
		return 0;
	}

	private static int num(String s) {
		try {
			return Integer.parseInt(s.replaceAll("\\D", ""));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	static Map<String, String> params(String raw) throws Exception {
		Map<String, String> m = new HashMap<String, String>();
		if (raw == null) {
			return m;
		}
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				m.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return m;
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		for (int n; (n = in.read(b)) > 0;) {
			bo.write(b, 0, n);
		}
		return bo.toByteArray();
	}
}
