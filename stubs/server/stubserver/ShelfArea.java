/*
 * Part of the stand-in bookstore server (see StoreServer): the actions of the shelf jobs.
 * Each public method named after a wire action takes the request's parameters and returns its JSON answer,
 * or the raw bytes of a book certificate or book file.
 */
package stubserver;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ShelfArea {

	private final StoreServer server;
	/** Each book's AES key (16 bytes), made when the book is first asked for. */
	private final Map<String, byte[]> bookKeys = new ConcurrentHashMap<String, byte[]>();
	private final SecureRandom random = new SecureRandom();
	/** Each book file once built, so a resumed download gets the same bytes: name to EPUB. */
	private final Map<String, byte[]> epubs = new ConcurrentHashMap<String, byte[]>();
	/**
	 * Book files are answered only while a permit is free (one is, unless a test takes it to hold
	 * a download on its way, e.g. to pause it).
	 */
	public static final Semaphore bookFileGate = new Semaphore(1);

	public ShelfArea(StoreServer server) {
		this.server = server;
	}

	/** One page (pageNum from 1) of the e-books listed in column columnId: most first by the column's sort field (a ranking), else in catalogue order. */
	public JSONObject rangeBookList(Map<String, String> p) throws Exception {
		JSONObject column = server.find("columns", "code", p.get("columnId"));
		List<JSONObject> books = server.area(StoreArea.class).column(false, p.get("columnId"));
		return StoreServer.ebookPage(StoreArea.sorted(books, column == null ? null : column.optString("sort", null), false), p, 10, server::listItem);
	}

	/** One page (pageNum from 1) of the e-books the token's user owns, in the order they got them. */
	public JSONObject getBuyBookList(Map<String, String> p) throws Exception {
		String user = server.user(p);
		if (user == null) {
			return StoreServer.error("1");
		}
		return StoreServer.ebookPage(ownedBooks(user), p, 10, b -> server.listItem(b).put("fullEpubSize", epub(b, true).length)
				.put("freeEpubSize", epub(b, false).length).put("isReadBook", "true"));
	}

	/** How many e-books the token's user owns (polled after a payment to see new books open). */
	public JSONObject totalNumOfBuyBook(Map<String, String> p) throws Exception {
		String user = server.user(p);
		if (user == null) {
			return StoreServer.error("1");
		}
		return StoreServer.ok().put("total", ownedBooks(user).size());
	}

	/** The e-books user owns, in the order they got them; the fonts they bought are left out. */
	List<JSONObject> ownedBooks(String user) throws Exception {
		List<JSONObject> books = new ArrayList<JSONObject>();
		for (String pid : server.owned(user)) {
			JSONObject b = book(pid);
			if (b != null) {
				books.add(b);
			}
		}
		return books;
	}

	/** The trial key of any e-book, for the device public key the request carries. */
	public Object getReadBookCertificate(Map<String, String> p) throws Exception {
		JSONObject b = book(p.get("productId"));
		if (b == null || p.get("key") == null) {
			return StoreServer.error("9998");
		}
		return certificate(p.get("productId"), p.get("key"));
	}

	/** The full key of a book the token's user owns, for the public key of the device they bound. */
	public Object getFullBookCertificate(Map<String, String> p) throws Exception {
		String user = server.user(p);
		if (user == null) {
			return StoreServer.error("1");
		}
		String pid = p.get("productId");
		String key = server.publicKeys.get(user);
		if (!server.owned(user).contains(pid) || key == null) {
			return StoreServer.error("10003");
		}
		return certificate(pid, key);
	}

	/** The trial EPUB: the first chapter, then the "paytip" page that offers the full book. */
	public Object getReadBookFile(Map<String, String> p) throws Exception {
		JSONObject b = book(p.get("productId"));
		if (b == null) {
			return StoreServer.error("9998");
		}
		return gated(epub(b, false));
	}

	/** The whole EPUB of a book the token's user owns. */
	public Object getBookFile(Map<String, String> p) throws Exception {
		String user = server.user(p);
		if (user == null) {
			return StoreServer.error("1");
		}
		if (!server.owned(user).contains(p.get("productId"))) {
			return StoreServer.error("10003");
		}
		return gated(epub(book(p.get("productId")), true));
	}

	private byte[] gated(byte[] file) throws InterruptedException {
		bookFileGate.acquire();
		bookFileGate.release();
		return file;
	}

	/** The catalogue e-book of this product id, or null. */
	JSONObject book(String pid) throws Exception {
		JSONObject b = server.book(pid);
		return b == null || b.getBoolean("paper") ? null : b;
	}

	/**
	 * A book certificate as drm/CertificateManager reads it: the book key's 16 bytes encrypted with
	 * RSA/ECB/PKCS1Padding for the device public key (Base64 X.509), as Base64 text.
	 */
	private byte[] certificate(String pid, String publicKey) throws Exception {
		PublicKey pub = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey)));
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.ENCRYPT_MODE, pub);
		return Base64.getEncoder().encode(rsa.doFinal(key(pid)));
	}

	private byte[] key(String pid) {
		return bookKeys.computeIfAbsent(pid, k -> {
			byte[] b = new byte[16];
			random.nextBytes(b);
			return b;
		});
	}

	/**
	 * The book as an EPUB in the layout the reader opens (see the help books in res/raw): mimetype,
	 * root file "dangdang" (version=1.0), META-INF/container.xml listing each file with
	 * encrypt="true|false", the OPF, the NCX and the chapters. Chapters are encrypted with the book
	 * key as drm/Aes reads them: a random 16-byte IV, then AES/CBC/PKCS5Padding. Built once per file.
	 */
	byte[] epub(JSONObject b, boolean full) throws Exception {
		String name = b.getString("productId") + (full ? ".epub" : "_trial.epub");
		byte[] built = epubs.get(name);
		if (built == null) {
			built = buildEpub(b, full);
			epubs.put(name, built);
		}
		return built;
	}

	private byte[] buildEpub(JSONObject b, boolean full) throws Exception {
		String pid = b.getString("productId");
		String title = b.getString("title");
		String[][] chapters = full
				? new String[][] {{"简介", b.getString("desc")}, {"第一章", title + "的第一章。"}, {"第二章", title + "的第二章。"}}
				: new String[][] {{"简介", b.getString("desc")}, {"购买全本", "试读到此结束，购买全本继续阅读《" + title + "》。"}};
		StringBuilder files = new StringBuilder();
		StringBuilder items = new StringBuilder();
		StringBuilder spine = new StringBuilder();
		StringBuilder nav = new StringBuilder();
		// a trial ends with its "paytip" page: the reader shows the buy button on a chapter file of that name
		String[] names = new String[chapters.length];
		for (int i = 1; i <= chapters.length; i++) {
			names[i - 1] = !full && i == chapters.length ? "paytip" : "chapter" + i;
			files.append("    <file uri=\"OEBPS/").append(names[i - 1]).append(".xhtml\" encrypt=\"true\"/>\n");
			items.append("    <item id=\"chapter").append(i).append("\" href=\"").append(names[i - 1])
					.append(".xhtml\" media-type=\"application/xhtml+xml\"/>\n");
			spine.append("    <itemref idref=\"chapter").append(i).append("\"/>\n");
			nav.append("    <navPoint id=\"nav").append(i).append("\" playOrder=\"").append(i).append("\"><navLabel><text>")
					.append(chapters[i - 1][0]).append("</text></navLabel><content src=\"").append(names[i - 1]).append(".xhtml\"/></navPoint>\n");
		}
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bo)) {
			byte[] mimetype = "application/epub+zip".getBytes(StandardCharsets.US_ASCII);
			ZipEntry e = new ZipEntry("mimetype");
			e.setMethod(ZipEntry.STORED);
			e.setSize(mimetype.length);
			CRC32 crc = new CRC32();
			crc.update(mimetype);
			e.setCrc(crc.getValue());
			zip.putNextEntry(e);
			zip.write(mimetype);
			put(zip, "META-INF/container.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
					+ "<container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">\n"
					+ "  <rootfiles>\n    <rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/>\n  </rootfiles>\n"
					+ "  <files>\n" + files + "  </files>\n</container>\n");
			put(zip, "dangdang", "version=1.0\n");
			put(zip, "OEBPS/content.opf", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
					+ "<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\" unique-identifier=\"BookId\">\n"
					+ "  <metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:opf=\"http://www.idpf.org/2007/opf\">\n"
					+ "    <dc:title>" + title + "</dc:title>\n    <dc:creator opf:role=\"aut\">" + b.getString("author") + "</dc:creator>\n"
					+ "    <dc:language>zh-CN</dc:language>\n    <dc:identifier id=\"BookId\">urn:dangdang:" + pid + "</dc:identifier>\n"
					+ "    <dc:date>" + b.getString("publishDate") + "</dc:date>\n  </metadata>\n"
					+ "  <manifest>\n    <item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>\n" + items + "  </manifest>\n"
					+ "  <spine toc=\"ncx\">\n" + spine + "  </spine>\n</package>\n");
			put(zip, "OEBPS/toc.ncx", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
					+ "<ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\">\n"
					+ "  <head><meta name=\"dtb:uid\" content=\"urn:dangdang:" + pid + "\"/><meta name=\"dtb:depth\" content=\"1\"/></head>\n"
					+ "  <docTitle><text>" + title + "</text></docTitle>\n  <navMap>\n" + nav + "  </navMap>\n</ncx>\n");
			for (int i = 1; i <= chapters.length; i++) {
				String html = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<html xmlns=\"http://www.w3.org/1999/xhtml\">\n<head><title>"
						+ chapters[i - 1][0] + "</title>\n<script type=\"text/javascript\">document.documentElement.setAttribute(\"data-book\", \"js\");</script></head>\n<body>\n<h1>" + chapters[i - 1][0] + "</h1>\n<p>" + chapters[i - 1][1]
						+ "</p>\n</body>\n</html>\n";
				zip.putNextEntry(new ZipEntry("OEBPS/" + names[i - 1] + ".xhtml"));
				zip.write(encrypt(key(pid), html.getBytes(StandardCharsets.UTF_8)));
			}
		}
		return bo.toByteArray();
	}

	private static void put(ZipOutputStream zip, String name, String text) throws Exception {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(text.getBytes(StandardCharsets.UTF_8));
	}

	/** IV(16) || AES/CBC/PKCS5Padding(key, IV, data) with a random IV. */
	private byte[] encrypt(byte[] key, byte[] data) throws Exception {
		byte[] iv = new byte[16];
		random.nextBytes(iv);
		Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
		aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		byte[] c = aes.doFinal(data);
		byte[] out = new byte[16 + c.length];
		System.arraycopy(iv, 0, out, 0, 16);
		System.arraycopy(c, 0, out, 16, c.length);
		return out;
	}
}
