/*
 * Settings screen for the reader: it loads page-turn animation, volume-key, reading-tip timer,
 * background and orientation options from shared preferences into slider buttons, and binds Sina
 * and Tencent Weibo accounts. Each toggle writes its preference and, for most options, broadcasts
 * the new value so the open reader can react at once. Weibo binding runs through OAuth: Tencent
 * returns via onActivityResult, while Sina reports back through broadcasts caught by an inner
 * receiver that must be registered in onCreate. On leaving, changeDir compares the
 * orientation-background flag with the value seen at creation and tells the application whether it
 * changed.
 */
package com.dangdang.ReaderHD.epubreader;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dangdang.ReaderHD.DDAplication;
import com.dangdang.ReaderHD.OAuthConstant;
import com.dangdang.ReaderHD.R;
import com.dangdang.ReaderHD.domain.WeiboInfo;
import com.dangdang.ReaderHD.service.SinaWeiboService;
import com.dangdang.ReaderHD.uiframework.SlipMButton;
import com.dangdang.ReaderHD.uiframework.SlipPButton;
import com.dangdang.ReaderHD.umeng.UmengStatistics;
import com.dangdang.ReaderHD.utils.ConfigManager;
import com.dangdang.ReaderHD.utils.DROSUtility;
import com.dangdang.ReaderHD.utils.DangdangConfig;
import com.dangdang.ReaderHD.utils.SystemLib;
import com.tencent.weibo.oauthv2.OAuthV2;
import com.tencent.weibo.oauthv2.OAuthV2Client;
import com.tencent.weibo.webview.OAuthV2AuthorizeWebView;
import com.weibo.net.Utility;
import com.weibo.net.Weibo;

import java.util.Date;

public class ReaderSettingActivity extends Activity {
	public String TAG = ReaderSettingActivity.class.getSimpleName();
	protected ConfigManager mConfigManager;
	private SinaWeiboService mService;
	/**
	 * Snapshot of "read_vertical_bg" taken in onCreate, kept unchanged so changeDir can detect
	 * whether the user toggled it during this visit.
	 */
	private boolean mIsHorizontal = false;
	private WeiboInfo mSina;
	private TextView mSinaNick;
	private WeiboInfo mTencent;
	private TextView mTencentNick;
	private OAuthV2 mOAuth;
	private BroadcastReceiver mSinaWeiboCancelReceiver;
	public static final String SINA_WEIBO_AUTHORITY_SUCCEED = "hd_sina_weibo_authority_succeed";
	public static final int TENCENT_RESULT_CODE = 2;

	public void sinaWeiboRegister() {
		mSinaWeiboCancelReceiver = new SinaWeiboCancelReceiver();
		IntentFilter filter = new IntentFilter();
		// cancel write weibo
		filter.addAction("default_cancel_weibo");
		filter.addAction(SINA_WEIBO_AUTHORITY_SUCCEED);
		// From API 33 a context-registered receiver must declare whether it is exported; these
		// actions come only from inside the app, so it is registered as not exported.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mSinaWeiboCancelReceiver, filter,
					Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mSinaWeiboCancelReceiver, filter);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.book_reader_setting);
		Utility.setStrictMode();
		mSinaNick = (TextView) findViewById(R.id.sina_weibo_name);
		mTencentNick = (TextView) findViewById(R.id.tencent_weibo_name);
		ImageView back = ((ImageView) findViewById(R.id.bookshelf_btn));

		back.setImageDrawable(getResources().getDrawable(
				R.drawable.titlebar_back_btn));
		back.setVisibility(View.VISIBLE);
		back.setOnClickListener(modeSetListener);
		mConfigManager = new ConfigManager(getApplicationContext());
		mIsHorizontal = mConfigManager.getPreferences().getBoolean(
				"read_vertical_bg", false);
		mSina = OAuthConstant.getWeiBoSwitchState(this,
				"sina_weibo");
		// A stored account with an empty id is treated as unbound: it is cleared and written back
		// so every field, including the switch, starts from a consistent empty state.
		if ("".equals(mSina.getmId())) {
			mSina.clear();
			OAuthConstant.updateWeiboInfo(getApplicationContext(),
					"sina_weibo", mSina);
		}
		mSinaNick.setText(mSina.getmNickName());
		mTencent = OAuthConstant.getWeiBoSwitchState(this,
				"tencent_weibo");
		if ("".equals(mTencent.getmId())) {
			mTencent.clear();
			OAuthConstant.updateWeiboInfo(getApplicationContext(),
					"tencent_weibo", mTencent);
		}
		mTencentNick.setText(mTencent.getmNickName());
		mService = new SinaWeiboService(this);
		// Tencent OAuth 2 parameters are prepared here and passed whole to the authorize web view;
		// the same object comes back filled in through onActivityResult.
		mOAuth = new OAuthV2("http://ebook.example");
		mOAuth.setClientId("YOUR_TENCENT_CLIENT_ID");
		mOAuth.setClientSecret(DangdangConfig.TENCENT_CONSUMER_SECRET);
		// Closes any connection held by the shared Tencent HTTP client so authorization and
		// nickname requests start fresh.
		OAuthV2Client.getQHttpClient().shutdownConnection();
		// The receiver must exist before init wires the Sina toggle, because Sina authorization
		// reports cancel or success only through these broadcasts.
		sinaWeiboRegister();
		init();

	}

	@Override
	protected void onResume() {
		super.onResume();
		UmengStatistics.onResume(this);
		// Re-syncs both Weibo sliders with the in-memory account state, which may have changed
		// while another screen was on top.
		updateStatus();
	}

	@Override
	public void onPause() {
		super.onPause();
		UmengStatistics.onPause(this);
	}

	protected void updateStatus() {

		SlipPButton slipbutton_sina = (SlipPButton) findViewById(R.id.SlipButton_sina);
		slipbutton_sina.setCheck(mSina.ismSwitch());
		SlipPButton slipbutton_tencent = (SlipPButton) findViewById(R.id.SlipButton_tencent);
		slipbutton_tencent.setCheck(mTencent.ismSwitch());
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Back is handled here but not consumed: after syncing state, the call falls through to
		// super, which finishes the activity.
		case KeyEvent.KEYCODE_BACK:
			updateStatus();
			changeDir();
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	protected void changeDir() {
		boolean close_s = mConfigManager.getPreferences().getBoolean(
				"read_vertical_bg", false);
		// Only a real change sets the flag; toggling twice back to the start value reports false.
		if (mIsHorizontal != close_s) {
			((DDAplication) getApplication()).setReadBgIsChanged(true);
		} else {
			((DDAplication) getApplication()).setReadBgIsChanged(false);
		}
	}

	protected void init() {
		initAnimal();
		initVolumn();
		initTimer();
		initSina();
		initTencent();
		initCloseBg();
		initChangeOrientation();
	}

	protected void initChangeOrientation() {
		// The orientation row is hidden, yet its button is still initialised and wired, so the
		// stored preference keeps its value.
		findViewById(R.id.change_orientation_bg).setVisibility(View.GONE);
		findViewById(R.id.change_orientation_line).setVisibility(View.GONE);
		final SharedPreferences sp_flip = mConfigManager.getPreferences();
		SlipPButton tipButton = (SlipPButton) findViewById(R.id.change_orientation);
		boolean close_s = sp_flip.getBoolean(
				"read_vertical_bg", false);
		tipButton.setCheck(close_s);
		tipButton
				.SetOnChangedListener(new SlipPButton.OnChangedListener() {
					@Override
					public void OnChanged(boolean CheckState) {
						change_orientation_bg(CheckState);
					}
				});
	}

	protected void change_orientation_bg(boolean checkState) {
		SharedPreferences sp_tip = mConfigManager.getPreferences();
		SharedPreferences.Editor editor = sp_tip.edit();
		editor.putBoolean("read_vertical_bg", checkState);
		editor.commit();
	}

	protected void initCloseBg() {
		final SharedPreferences sp_flip = mConfigManager.getPreferences();
		SlipPButton tipButton = (SlipPButton) findViewById(R.id.change_bg);
		boolean close_s = sp_flip.getBoolean("close_change_bg",
				false);
		tipButton.setCheck(close_s);
		tipButton.SetOnChangedListener(new SlipPButton.OnChangedListener() {
			@Override
			public void OnChanged(boolean CheckState) {
				change_close_bg(CheckState);
			}
		});
	}

	/**
	 * The preference is committed before the broadcast, so a receiver reading "close_change_bg"
	 * sees the new value as well as the "changeBg" extra.
	 */
	protected void change_close_bg(boolean checkState) {
		SharedPreferences sp_tip = mConfigManager.getPreferences();
		SharedPreferences.Editor editor = sp_tip.edit();
		editor.putBoolean("close_change_bg", checkState);
		editor.commit();
		Intent intent = new Intent();
		intent.setAction("com.dd.ReaderHD_change_bg");
		intent.putExtra("changeBg", checkState);
		sendBroadcast(intent);
	}

	protected void initTencent() {
		boolean open = mTencent.ismSwitch();

		SlipPButton sinaButton = (SlipPButton) findViewById(R.id.SlipButton_tencent);
		sinaButton.setCheck(open);
		sinaButton
				.SetOnChangedListener(new SlipPButton.OnChangedListener() {
					@Override
					public void OnChanged(boolean CheckState) {
						changeTencent(CheckState);
					}
				});
	}

	protected void initSina() {

		boolean open = mSina.ismSwitch();

		SlipPButton sinaButton = (SlipPButton) findViewById(R.id.SlipButton_sina);
		sinaButton.setCheck(open);
		sinaButton.SetOnChangedListener(new SlipPButton.OnChangedListener() {
			@Override
			public void OnChanged(boolean mChange) {
				changeSina(mChange);
			}
		});
	}

	public void updateSinaSwitch(boolean update) {
		SharedPreferences sp = mConfigManager.getPreferences();
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("is_sina_register", update);
		editor.commit();
	}

	private void authorizeTencent() {
		Intent intent = new Intent(this, OAuthV2AuthorizeWebView.class);
		intent.putExtra("oauth", mOAuth);
		startActivityForResult(intent, TENCENT_RESULT_CODE);
	}

	protected void changeTencent(boolean checkState) {
		// Acts only when the request disagrees with the token: switching on without a token starts
		// authorization, switching off with a token unbinds; the other two combinations do
		// nothing.
		if (checkState && "".equals(mTencent.getmToken())) {
			authorizeTencent();
		} else if (!checkState && !"".equals(mTencent.getmToken())) {
			mTencentNick.setText("");
			mTencent.clear();
			OAuthConstant.updateWeiboInfo(this, "tencent_weibo",
					mTencent);
		}
	}

	protected void changeSina(boolean checkState) {
		if (checkState && "".equals(mSina.getmToken())) {
			mService.setForReaderSettings(true);
			mService.authorizeSina();
		} else if (!checkState && !"".equals(mSina.getmToken())) {
			mSinaNick.setText("");
			mSina.clear();
			Weibo weibo = Weibo.getInstance();
			weibo.setAccessToken(null);
			OAuthConstant.updateWeiboInfo(this, "sina_weibo",
					mSina);
		}
	}

	protected void initTimer() {
		final SharedPreferences sp_tip = mConfigManager.getPreferences();
		SlipMButton tipButton = (SlipMButton) findViewById(R.id.SlipMButton_tip);
		int background = R.drawable.read_setting_long_bg;
		int selectBg[] = { R.drawable.read_setting_selected_left_btn,
				R.drawable.read_setting_selected_mid_btn,
				R.drawable.read_setting_selected_right_btn };
		int text[] = { R.string.halfhour, R.string.onehour, R.string.close };
		tipButton.init(background, selectBg, text);
		// Default 2 selects the third position, labelled close, so tips are off until the user
		// picks an interval.
		int tipState = sp_tip.getInt("pref_read_tip", 2);
		tipButton.SetDefaultPosition(tipState);
		tipButton
				.SetOnChangedBuListener(new SlipMButton.OnChangedBuListener() {
					@Override
					public void OnChanged(int checkState) {
						SharedPreferences.Editor editor = sp_tip.edit();
						// Only indices 0 to 2 are stored; any other index leaves the preference as
						// it was but is still broadcast by changeTimer.
						switch (checkState) {
						case 0:
							editor.putInt("pref_read_tip", 0);
							break;
						case 1:
							editor.putInt("pref_read_tip", 1);
							break;
						case 2:
							editor.putInt("pref_read_tip", 2);
							break;
						default:
							break;
						}
						// The new index travels in the broadcast extra; the preference is
						// committed only after the broadcast is sent.
						changeTimer(checkState);
						editor.commit();
					}
				});
	}

	protected void changeTimer(int checkState) {
		Intent intent = new Intent();
		intent.setAction("com.dd.ReaderHD_time");
		intent.putExtra("Time", checkState);
		sendBroadcast(intent);
	}

	protected void initVolumn() {
		// With no extras the volume-key option shows as on; if extras exist without "Volumn",
		// Bundle.getBoolean yields false.
		boolean volumn = true;
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		if (null != bundle) {
			volumn = bundle.getBoolean("Volumn");
		}
		SlipPButton volumnButton = (SlipPButton) findViewById(R.id.SlipButton_volumn);
		volumnButton.setCheck(volumn);
		volumnButton
				.SetOnChangedListener(new SlipPButton.OnChangedListener() {
					@Override
					public void OnChanged(boolean checkState) {
						changeVolumn(checkState);
					}
				});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Exceptions from unregistering are caught and printed, so teardown completes even if the
		// receiver is not registered.
		try {
			unregisterReceiver(mSinaWeiboCancelReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void changeVolumn(boolean checkState) {
		Intent intent = new Intent();
		intent.setAction("com.dd.ReaderHD_volumn");
		intent.putExtra("VolumnType", checkState);
		sendBroadcast(intent);
	}

	protected void initAnimal() {
		final SharedPreferences sp_flip = mConfigManager.getPreferences();
		SlipMButton slipbutton = (SlipMButton) findViewById(R.id.SlipButton);
		int background = R.drawable.read_setting_long_bg;
		int selectBg[] = { R.drawable.read_setting_selected_left_btn,
				R.drawable.read_setting_selected_mid_btn,
				R.drawable.read_setting_selected_right_btn };
		int text[] = { R.string.simulation, R.string.glide, R.string.close };
		slipbutton.init(background, selectBg, text);
		// The key is spelled "animation_tpye" and must match every reader of this preference;
		// default 2 is the close position.
		int flipState = sp_flip.getInt("animation_tpye", 2);
		slipbutton.SetDefaultPosition(flipState);
		slipbutton
				.SetOnChangedBuListener(new SlipMButton.OnChangedBuListener() {
					@Override
					public void OnChanged(int checkState) {
						SharedPreferences sp = mConfigManager.getPreferences();
						SharedPreferences.Editor editor = sp.edit();
						switch (checkState) {
						case 0:
							editor.putInt("animation_tpye", 0);
							break;
						case 1:
							editor.putInt("animation_tpye", 1);
							break;
						case 2:
							editor.putInt("animation_tpye", 2);
							break;
						default:
							break;
						}
						changeAnimal(checkState);
						editor.commit();
					}
				});
	}

	protected void changeAnimal(int checkState) {
		Intent intent = new Intent();
		intent.setAction("com.dd.ReaderHD_change_animal");
		intent.putExtra("AnimalType", checkState);
		sendBroadcast(intent);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// The Tencent web view is expected to answer with result code 2, equal to the request
		// code; any other result is ignored silently.
		if (requestCode == TENCENT_RESULT_CODE
				&& resultCode == TENCENT_RESULT_CODE) {
			mOAuth = (OAuthV2) data.getExtras().getSerializable("oauth");
			// Status 0 means authorization succeeded; any other status only shows the failure tip
			// and leaves mTencent unchanged.
			if (mOAuth.getStatus() == 0) {
				mTencent.setmSwitch(true);
				mTencent.setmToken(mOAuth.getAccessToken());
				String expires = mOAuth.getExpiresIn();
				long int_expires = 0;
				// expires_in is in seconds and is turned into an absolute time in milliseconds:
				// "3600" gives now + 3,600,000; a null or blank value gives just now.
				if (expires != null && !expires.trim().equals("")) {
					int_expires = Long.parseLong(expires) * 1000;
				}
				expires = String.valueOf(new Date().getTime() + int_expires);
				mTencent.setmExpires(expires);
				mTencent.setmId(mOAuth.getOpenid());
				// Account data is saved before the nickname lookup, so a failed lookup still
				// leaves the binding stored, with an empty nickname.
				OAuthConstant.updateWeiboInfo(getApplicationContext(),
						"tencent_weibo", mTencent);
				String info = "";
				try {
					info = DROSUtility.getTencentUserNickName(mOAuth);
				} catch (Exception e) {
					e.printStackTrace();
				}
				mTencentNick.setText(info);
				OAuthConstant.updateWeiboNickName(getApplicationContext(),
						"tencent_weibo", info);
				SystemLib.showTip(getApplicationContext(),
						R.string.read_set_tencent_weibo_success);
			} else {
				SystemLib.showTip(getApplicationContext(),
						R.string.read_set_tencent_weibo_fail);
			}
		}
	}

	/**
	 * Listens for the two actions registered in sinaWeiboRegister and keeps the Sina slider and
	 * nickname in step with the outcome of authorization.
	 */
	class SinaWeiboCancelReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if ("default_cancel_weibo".equals(intent
					.getAction())) {
				// On cancel the slider returns to the stored switch state, which is still off when
				// no account was bound, undoing the user's tap.
				SlipPButton slipbutton_sina = (SlipPButton) findViewById(R.id.SlipButton_sina);
				slipbutton_sina.setCheck(mSina.ismSwitch());
			} else if (SINA_WEIBO_AUTHORITY_SUCCEED.equals(intent.getAction())) {
				mSina.setmToken(intent.getStringExtra("token"));
				mSina.setmExpires(intent.getStringExtra("expires"));
				mSina.setmSwitch(true);
				mSina.setmId(intent.getStringExtra("uid"));
				// Fetches the nickname for the returned uid; here only the nickname is persisted
				// through updateWeiboNickName, while the other fields are set in memory.
				String nick = mService.getSinaUserNickName(mSina.getmId());
				mSinaNick.setText(nick);
				OAuthConstant.updateWeiboNickName(getApplicationContext(),
						"sina_weibo", nick);
			}
		}
	}

	/**
	 * Title-bar back button: records whether the orientation background changed, then closes the
	 * screen, as the hardware back key does.
	 */
	final View.OnClickListener modeSetListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.bookshelf_btn:
				changeDir();
				finish();
				break;
			default:
				break;
			}
		}
	};

}
