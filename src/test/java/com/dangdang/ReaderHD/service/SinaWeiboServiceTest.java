package com.dangdang.ReaderHD.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.dangdang.ReaderHD.OAuthConstant;
import com.dangdang.ReaderHD.R;
import com.dangdang.ReaderHD.domain.WeiboInfo;
import com.weibo.net.Weibo;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Sina Weibo as the reader settings and the comment screen use it. Sign-in is an
 * outside service that is not rebuilt, so the com.weibo.net stand-in refuses it: the service must
 * then broadcast "default_cancel_weibo" (the settings switch falls back on it), store no account, and
 * a post without a sign-in must fail.
 */
@RunWith(RobolectricTestRunner.class)
public class SinaWeiboServiceTest {

	private Activity activity;
	private final List<String> received = new ArrayList<String>();

	@Before
	public void setUp() {
		// a logout before (ReaderSettingActivity.changeSina) leaves no session token
		Weibo.getInstance().setAccessToken(null);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// the receiver ReaderSettingActivity.sinaWeiboRegister registers
		IntentFilter filter = new IntentFilter();
		filter.addAction("default_cancel_weibo");
		filter.addAction("hd_sina_weibo_authority_succeed");
		activity.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent.getAction());
			}
		}, filter);
	}

	@Test
	public void refusedSignInFromSettingsBroadcastsCancelAndStoresNoAccount() {
		SinaWeiboService service = new SinaWeiboService(activity);
		service.setForReaderSettings(true);
		service.authorizeSina();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("only the cancel broadcast reaches the settings screen", 1, received.size());
		assertEquals("default_cancel_weibo", received.get(0));
		WeiboInfo stored = OAuthConstant.getWeiBoSwitchState(activity, "sina_weibo");
		assertFalse("the sina switch stays off", stored.ismSwitch());
		assertEquals("no token is stored", "", stored.getmToken());
		assertEquals("no account id is stored", "", stored.getmId());
		assertEquals(activity.getString(R.string.read_set_sinamicro_fail), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void postFromCommentScreenNeedsASignIn() throws Exception {
		SinaWeiboService service = new SinaWeiboService(activity);
		service.sendInfoBySina("a comment http://localhost/p", null);
		assertEquals("without a sign-in nothing is posted",
				activity.getString(R.string.jw_string_comment_share_tip_fail), awaitToast());

		// a sign-in stored by an earlier run (prefs "sina_weibo") is used when this run has no session
		WeiboInfo info = new WeiboInfo();
		info.setmSwitch(true);
		info.setmToken("stored-token");
		info.setmExpires(String.valueOf(System.currentTimeMillis() + 3600000L));
		info.setmId("1001");
		OAuthConstant.updateWeiboInfo(activity, "sina_weibo", info);
		ShadowToast.reset();
		service.sendInfoBySina("a comment http://localhost/p", null);
		assertEquals(activity.getString(R.string.jw_string_comment_share_tip_succeed), awaitToast());
	}

	/** Runs the main looper until the posting thread's tip shows. */
	private String awaitToast() throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (ShadowToast.getLatestToast() == null && System.currentTimeMillis() < end) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("a tip is shown", ShadowToast.getLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}
}
