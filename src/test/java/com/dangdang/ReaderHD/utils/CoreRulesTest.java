package com.dangdang.ReaderHD.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dangdang.ReaderHD.domain.DataListHolder;
import com.dangdang.ReaderHD.domain.ProductDomain;
import com.dangdang.ReaderHD.domain.SingleBook;
import com.dangdang.ReaderHD.drm.CertificateManager;
import com.dangdang.ReaderHD.network.request.GetBookListRequest;
import com.dangdang.ReaderHD.network.request.UniqueBookListRequest;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Rules of the core utility classes as the program's own code uses them: list parsers turning
 * fen into yuan, the one-day login token, and the device RSA key pair used for book certificates.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

	private static final long HOUR = 60 * 60 * 1000L;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Context app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
	}

	/** Book lists: int fen -> "yuan.xx" text; font/column lists: fen -> float yuan, cover _l -> _o. */
	@Test
	public void listParsersConvertFenPricesToYuan() throws Exception {
		String unique = "{\"statusCode\":\"0\",\"ebookNum\":4,\"ebookTotalNum\":4,\"ebookList\":["
				+ "{\"productId\":\"1\",\"bookName\":\"A(电子书)\",\"price\":1999},"
				+ "{\"productId\":\"2\",\"price\":1800},"
				+ "{\"productId\":\"3\",\"price\":5},"
				+ "{\"productId\":\"4\"}]}";
		DataListHolder holder = (DataListHolder) new UniqueBookListRequest.UniqueBookListResponse()
				.parse(unique.getBytes(StandardCharsets.UTF_8));
		@SuppressWarnings("unchecked")
		List<SingleBook> books = (List<SingleBook>) holder.datas;
		assertEquals("19.99", books.get(0).price);
		assertEquals("A", books.get(0).bookName);
		assertEquals("18.00", books.get(1).price);
		assertEquals("0.05", books.get(2).price);
		assertEquals("0.00", books.get(3).price);

		String column = "{\"statusCode\":\"0\",\"ebookList\":[{\"productId\":\"7\",\"price\":1999,"
				+ "\"cover\":\"http://img.example/cover/20_7_l.jpg\",\"translator\":2097152}]}";
		ProductDomain.ProductDataHolder fonts = (ProductDomain.ProductDataHolder) new GetBookListRequest.GetBookListResponse()
				.parse(column.getBytes(StandardCharsets.UTF_8));
		ProductDomain item = fonts.data.get(0);
		assertEquals(19.99f, item.price, 0.0001f);
		assertEquals("http://img.example/cover/20_7_o.jpg", item.productNameUrl);
		assertEquals("2MB", item.fileSize);
	}

	/** A saved login is valid for 24 h, seen by any new AccountManager; older than that it is not. */
	@Test
	public void loginTokenExpiresAfterOneDay() {
		assertFalse(new AccountManager(app).checkTokenValid());

		new AccountManager(app).saveLoginResult("reader@example.com", "tok-1");
		AccountManager account = new AccountManager(app);
		assertTrue(account.checkTokenValid());
		assertEquals("tok-1", account.getToken());

		account.getConfig().getEditor()
				.putLong("token_birthday", System.currentTimeMillis() - 25 * HOUR).commit();
		assertFalse(new AccountManager(app).checkTokenValid());
	}

	/**
	 * The device key pair is made once and kept: a new ConfigManager gives the same keys, and a book
	 * certificate made with the public key opens with the private key in CertificateManager.
	 */
	@Test
	public void deviceKeyPairIsKeptAndOpensCertificates() throws Exception {
		ConfigManager first = new ConfigManager(app);
		String publicKey = first.getPublicKey();
		String privateKey = first.getPrivateKey();
		assertNotNull(publicKey);
		assertNotNull(privateKey);

		ConfigManager second = new ConfigManager(app);
		assertEquals(publicKey, second.getPublicKey());
		assertEquals(privateKey, second.getPrivateKey());

		// The server's side: encrypt a 16-byte book key with the device public key
		byte[] bookKey = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
		PublicKey pub = KeyFactory.getInstance("RSA")
				.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey)));
		Cipher cipher = Cipher.getInstance(CertificateManager.CIPHER);
		cipher.init(Cipher.ENCRYPT_MODE, pub);
		File cert = tmp.newFile("book_key");
		Files.write(cert.toPath(), Base64.getEncoder().encode(cipher.doFinal(bookKey)));

		assertEquals(Base64.getEncoder().encodeToString(bookKey),
				CertificateManager.fetchDecryptKey(cert.getPath(), second.getPrivateKey()));
	}
}
