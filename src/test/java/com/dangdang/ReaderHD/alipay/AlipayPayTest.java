/*
 * Tests the Alipay payment path without a server. It makes RSA key pairs, signs answer strings the
 * way Alipay would, and checks that ResultChecker accepts only an answer that is correctly signed,
 * marked success and has status 9000. A second test installs a fake Alipay package in Robolectric,
 * sends a signed order through MobileSecurePayer, and runs the main looper so the handler receives
 * the answer from SecurePayService. tearDown resets the static answer and the PartnerConfig
 * singleton's keys, because both outlive a single test.
 */
package com.dangdang.ReaderHD.alipay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.alipay.android.app.SecurePayService;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Alipay path of the order page (BookStoreShopCarIndentActivity.callAlixPay / mHandler): orders are
 * signed with Rsa, handed to the Alipay app through MobileSecurePayer, and the answer is judged by
 * ResultChecker against the Alipay public key kept in PartnerConfig.
 */
@RunWith(RobolectricTestRunner.class)
public class AlipayPayTest {

	/**
	 * Base order that both tests extend; the tampering case rewrites its total_fee of 25.80.
	 */
	private static final String ORDER = "partner=\"2088000000000001\"&seller=\"pay@shop.example\""
			+ "&out_trade_no=\"P20240101001\"&subject=\"电子书\"&body=\"红楼梦\"&total_fee=\"25.80\""
			+ "&notify_url=\"http://127.0.0.1/notify\"";

	@After
	public void tearDown() {
		// Static and singleton state: without these resets, a canned answer or key from one test
		// would carry into the next.
		SecurePayService.setResultForTests(null);
		PartnerConfig.getInstance().setRSA_ALIPAY_PUBLIC("");
		PartnerConfig.getInstance().setRSA_PRIVATE("");
	}

	private static KeyPair newKeyPair() throws Exception {
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		// Each call yields a new, unrelated pair, which the foreign-key and wrong-public-key cases
		// rely on.
		gen.initialize(1024);
		return gen.generateKeyPair();
	}

	private static String b64(byte[] bytes) {
		return Base64.getEncoder().encodeToString(bytes);
	}

	/** Signs like the Alipay server: SHA1withRSA, Base64. */
	private static String alipaySign(String content, KeyPair keys) throws Exception {
		Signature s = Signature.getInstance("SHA1withRSA");
		s.initSign(keys.getPrivate());
		s.update(content.getBytes(StandardCharsets.UTF_8));
		return b64(s.sign());
	}

	private static String answer(String status, String signedPart, String sign) {
		// The signature covers only signedPart, and sign_type and sign come after it. A passing
		// check therefore means the checker verifies only the text before them.
		return "resultStatus={" + status + "};memo={};result={" + signedPart + "&sign_type=\"RSA\"&sign=\"" + sign + "\"}";
	}

	@Test
	public void signedAnswerPassesAndTamperedOrForeignOneFails() throws Exception {
		KeyPair alipay = newKeyPair();
		PartnerConfig.getInstance().setRSA_ALIPAY_PUBLIC(b64(alipay.getPublic().getEncoded()));
		String paid = ORDER + "&success=\"true\"";
		String sign = alipaySign(paid, alipay);

		ResultChecker ok = new ResultChecker(answer("9000", paid, sign));
		assertEquals(ResultChecker.RESULT_CHECK_SIGN_SUCCEED, ok.checkSign());
		assertTrue(ok.isPayOk());

		// amount changed after signing
		ResultChecker tampered = new ResultChecker(answer("9000", paid.replace("25.80", "0.01"), sign));
		// The old signature now covers a body whose fee became 0.01, so the digest no longer
		// matches.
		assertEquals(ResultChecker.RESULT_CHECK_SIGN_FAILED, tampered.checkSign());
		assertFalse(tampered.isPayOk());

		// signed with a key that is not Alipay's
		ResultChecker foreign = new ResultChecker(answer("9000", paid, alipaySign(paid, newKeyPair())));
		assertEquals(ResultChecker.RESULT_CHECK_SIGN_FAILED, foreign.checkSign());
		assertFalse(foreign.isPayOk());

		// correctly signed but not a success: neither "success=false" nor a non-9000 status is paid
		String unpaid = ORDER + "&success=\"false\"";
		// Signed with the real Alipay key, so checkSign succeeds, yet success="false" still means
		// not paid.
		ResultChecker notSuccess = new ResultChecker(answer("9000", unpaid, alipaySign(unpaid, alipay)));
		assertEquals(ResultChecker.RESULT_CHECK_SIGN_SUCCEED, notSuccess.checkSign());
		assertFalse(notSuccess.isPayOk());
		// Status 4000 with the same valid paid body and signature is still not paid, so the status
		// and the success flag must both pass.
		assertFalse(new ResultChecker(answer("4000", paid, sign)).isPayOk());

		// the merchant's order signature (Rsa.sign) is what Alipay verifies: plain SHA1withRSA
		KeyPair merchant = newKeyPair();
		// Rsa.sign takes the Base64 PKCS#8 private key; verifying its output with the JDK shows it
		// is plain Base64 SHA1withRSA.
		String orderSign = Rsa.sign(ORDER, b64(merchant.getPrivate().getEncoded()));
		Signature verifier = Signature.getInstance("SHA1withRSA");
		verifier.initVerify(merchant.getPublic());
		verifier.update(ORDER.getBytes(StandardCharsets.UTF_8));
		assertTrue(verifier.verify(Base64.getDecoder().decode(orderSign)));
	}

	@Test
	public void cancelledAnswerFromAlipayAppIsNotPaid() throws Exception {
		Activity page = Robolectric.buildActivity(Activity.class).setup().get();
		PackageInfo alipayApp = new PackageInfo();
		alipayApp.packageName = MobileSecurePayHelper.ALIPAY_PACKAGE;
		alipayApp.applicationInfo = new ApplicationInfo();
		alipayApp.applicationInfo.packageName = MobileSecurePayHelper.ALIPAY_PACKAGE;
		// With a package under ALIPAY_PACKAGE, detectMobile_sp sees Alipay as installed.
		shadowOf(page.getPackageManager()).installPackage(alipayApp);

		// installed: no install prompt, the order goes to the app
		assertTrue(new MobileSecurePayHelper(page).detectMobile_sp());
		assertNull(ShadowDialog.getLatestDialog());

		KeyPair merchant = newKeyPair();
		PartnerConfig.getInstance().setRSA_PRIVATE(b64(merchant.getPrivate().getEncoded()));
		// This public key comes from an unrelated pair and matches no signer used in this test.
		PartnerConfig.getInstance().setRSA_ALIPAY_PUBLIC(b64(newKeyPair().getPublic().getEncoded()));
		String order = ORDER + "&sign=\"" + Rsa.sign(ORDER, PartnerConfig.getInstance().getRSA_PRIVATE())
				+ "\"&sign_type=\"RSA\"";

		final List<Message> got = new ArrayList<Message>();
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Message.obtain(msg) copies the message because the looper recycles the original
				// after handleMessage returns.
				got.add(Message.obtain(msg));
			}
		};
		assertTrue(new MobileSecurePayer().pay(order, handler, AlixId.RQF_PAY, page));
		// The answer is posted to the handler, so the looper must be idled before the assertions
		// can see it.
		shadowOf(Looper.getMainLooper()).idle();

		// SecurePayService records the exact order string it received, signature fields included.
		assertEquals(order, SecurePayService.getLastOrder());
		assertEquals(1, got.size());
		assertEquals(AlixId.RQF_PAY, got.get(0).what);
		ResultChecker checker = new ResultChecker((String) got.get(0).obj);
		// The answer from the app gives RESULT_INVALID_PARAM and is not paid.
		assertEquals(ResultChecker.RESULT_INVALID_PARAM, checker.checkSign());
		assertFalse(checker.isPayOk());
	}
}
