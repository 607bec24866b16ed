package com.dangdang.ReaderHD.drm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.app.Application;
import android.util.Base64;

import com.dangdang.ReaderHD.epubreader.bookinfo.BookInfo;
import com.dangdang.ReaderHD.epubreader.bookinfo.BookInfoHandler;
import com.dangdang.ReaderHD.epubreader.bookinfo.Resource;
import com.dangdang.ReaderHD.epubreader.bookinfo.ResourceLoader;
import com.dangdang.ReaderHD.utils.ConfigManager;
import com.dangdang.ReaderHD.utils.DangdangFileManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A bought book as the reader opens it: the book_key certificate beside the epub is opened with the
 * device's private key (CertificateManager), and the resources marked encrypt="true" in container.xml
 * are decrypted with that key (Aes through ResourceLoader), in the steps EpubReaderActivity takes
 * (onCreate, its BookInfoHandler thread, EpubEbookRender.display). The activity itself is not started:
 * its layout part_epub_reader_main is not in res/ yet.
 */
@RunWith(RobolectricTestRunner.class)
public class BookDecryptionTest {

	private static final String BOOK_ID = "1900000001";
	/** the book key the server would make: 16 raw AES bytes */
	private static final byte[] BOOK_KEY = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
	/** 35 bytes: not a whole number of AES blocks, so reading it as ciphertext must fail */
	private static final String CSS = "p { text-indent: 2em; color: #333 }";

	private Application app;
	private ConfigManager config;
	private String chapter;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		config = new ConfigManager(app);
		// A chapter over the loader's 1 KB read buffer, in UTF-8 with Chinese text.
		StringBuilder sb = new StringBuilder("<html><head><link href=\"style.css\" rel=\"stylesheet\"/></head><body>");
		for (int i = 0; i < 60; i++) {
			sb.append("<p>第").append(i).append("段：加密的章节正文。</p>");
		}
		chapter = sb.append("<p>THE-END</p></body></html>").toString();
	}

	@Test
	public void boughtBookOpensWithKeyFromDeviceCertificate() throws Exception {
		File epub = writeBook(publicKeyOf(config.getPublicKey()));
		String certPath = new File(epub.getParentFile(), "book_key").getPath();

		// EpubReaderActivity.onCreate: key = fetchDecryptKey(<book dir>/book_key, config.getPrivateKey())
		String key = CertificateManager.fetchDecryptKey(certPath, config.getPrivateKey());
		assertNotNull(key);
		assertArrayEquals(BOOK_KEY, Base64Utils.decode(key));

		// its background thread: new BookInfoHandler(bookDir, null, key) unpacks the book and
		// decrypts the encrypted CSS in place
		BookInfo book = new BookInfoHandler(epub.getPath(), null, key).getBookInfo();
		File css = new File(unpackedDir(epub) + "OEBPS/style.css");
		assertEquals(CSS, new String(Files.readAllBytes(css.toPath()), StandardCharsets.UTF_8));

		// EpubEbookRender.display: setDecryptKeyBytes(Base64Utils.decode(key)), then
		// mResourceLoader.load(resources.get(chapterDir.toLowerCase()), decryptKeyBytes)
		String chapterDir = book.getChapters().get(0).mPath;
		assertEquals(unpackedDir(epub) + "OEBPS/chapter1.xhtml", chapterDir);
		Resource res = book.getResources().get(chapterDir.toLowerCase());
		byte[] data = new ResourceLoader().load(res, Base64Utils.decode(key));
		assertEquals(chapter, new String(data, StandardCharsets.UTF_8));

		// opening the already unpacked book again keeps the decrypted CSS readable
		new BookInfoHandler(epub.getPath(), null, key);
		assertEquals(CSS, new String(Files.readAllBytes(css.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void wrongDeviceKeyGivesNoKey() throws Exception {
		File epub = writeBook(publicKeyOf(config.getPublicKey()));
		String certPath = new File(epub.getParentFile(), "book_key").getPath();

		// another device's private key does not open this device's certificate: the reader gets no
		// key and shows its fail dialog
		KeyPair otherDevice = newRsaKeyPair();
		String otherPrivate = Base64.encodeToString(otherDevice.getPrivate().getEncoded(), Base64.NO_WRAP);
		assertNull(CertificateManager.fetchDecryptKey(certPath, otherPrivate));

		// no certificate downloaded: IOException, which the reader catches the same way
		assertThrows(IOException.class, () -> CertificateManager.fetchDecryptKey(
				new File(epub.getParentFile(), "missing_key").getPath(), config.getPrivateKey()));
	}

	// ---- the book on disk, as a download leaves it ----

	/** productDir/BOOK_ID.epub (chapter1 and style.css encrypted) and productDir/book_key */
	private File writeBook(PublicKey devicePublicKey) throws Exception {
		File dir = new File(DangdangFileManager.getFullProductDir(app, BOOK_ID, "reader_user"));
		dir.mkdirs();
		File epub = new File(dir, BOOK_ID + ".epub");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(epub))) {
			put(zip, "mimetype", "application/epub+zip".getBytes(StandardCharsets.UTF_8));
			put(zip, "dangdang", "version=1.0".getBytes(StandardCharsets.UTF_8));
			put(zip, "META-INF/container.xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
					+ "<container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
					+ "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles>"
					+ "<files><file uri=\"OEBPS/chapter1.xhtml\" encrypt=\"true\"/>"
					+ "<file uri=\"OEBPS/style.css\" encrypt=\"true\"/></files></container>")
					.getBytes(StandardCharsets.UTF_8));
			put(zip, "OEBPS/content.opf", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
					+ "<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\"><manifest>"
					+ "<item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>"
					+ "<item id=\"c1\" href=\"chapter1.xhtml\" media-type=\"application/xhtml+xml\"/>"
					+ "<item id=\"css\" href=\"style.css\" media-type=\"text/css\"/>"
					+ "</manifest><spine toc=\"ncx\"><itemref idref=\"c1\"/></spine></package>")
					.getBytes(StandardCharsets.UTF_8));
			put(zip, "OEBPS/toc.ncx", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
					+ "<ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\"><navMap>"
					+ "<navPoint id=\"n1\" playOrder=\"1\"><navLabel><text>第一章</text></navLabel><content src=\"chapter1.xhtml\"/></navPoint>"
					+ "</navMap></ncx>").getBytes(StandardCharsets.UTF_8));
			put(zip, "OEBPS/chapter1.xhtml", encrypt(chapter.getBytes(StandardCharsets.UTF_8)));
			put(zip, "OEBPS/style.css", encrypt(CSS.getBytes(StandardCharsets.UTF_8)));
		}
		writeCertificate(dir, devicePublicKey);
		return epub;
	}

	private static void put(ZipOutputStream zip, String name, byte[] data) throws Exception {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(data);
		zip.closeEntry();
	}

	/** the settled resource format: 16-byte IV, then AES/CBC/PKCS5Padding under the book key */
	private static byte[] encrypt(byte[] plain) throws Exception {
		byte[] iv = "fedcba9876543210".getBytes(StandardCharsets.US_ASCII);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(BOOK_KEY, "AES"), new IvParameterSpec(iv));
		byte[] body = cipher.doFinal(plain);
		byte[] out = new byte[iv.length + body.length];
		System.arraycopy(iv, 0, out, 0, iv.length);
		System.arraycopy(body, 0, out, iv.length, body.length);
		return out;
	}

	/** book_key as the server sends it: the book key under the device's RSA public key, Base64 */
	private static void writeCertificate(File dir, PublicKey devicePublicKey) throws Exception {
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.ENCRYPT_MODE, devicePublicKey);
		String cert = Base64.encodeToString(rsa.doFinal(BOOK_KEY), Base64.DEFAULT);
		Files.write(new File(dir, "book_key").toPath(), cert.getBytes(StandardCharsets.US_ASCII));
	}

	private static PublicKey publicKeyOf(String base64) throws Exception {
		return KeyFactory.getInstance("RSA").generatePublic(
				new X509EncodedKeySpec(Base64.decode(base64, Base64.DEFAULT)));
	}

	private static KeyPair newRsaKeyPair() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		return generator.generateKeyPair();
	}

	private static String unpackedDir(File epub) {
		return epub.getPath().replace(".epub", File.separator);
	}
}
