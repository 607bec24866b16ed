/*
 * Builds the rows of a font list in one of three modes (free, bought, chargeable), chosen at
 * construction, binding each ProductDomain to a recycled row through ViewHolder. Before rows are
 * drawn, the owning screen supplies the rows with addData, the current font id with
 * setDefaultFontIndentity, the bought list with setBoughtFonts and the click and check listeners
 * with setListener. Row views only carry position or product id tags for those listeners to read.
 * Font name images come from ResourceManager's cache; on a miss the name is shown as text while
 * the image is fetched. A finished fetch is posted through mHandler, which finds the row by its
 * url tag and swaps the text for the image.
 */
package com.dangdang.ReaderHD.adapter;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dangdang.ReaderHD.DDAplication;
import com.dangdang.ReaderHD.R;
import com.dangdang.ReaderHD.activity.FontListActivity;
import com.dangdang.ReaderHD.domain.ProductDomain;
import com.dangdang.ReaderHD.log.LogM;
import com.dangdang.ReaderHD.network.command.ResourceManager;
import com.dangdang.ReaderHD.network.download.DownloadManager;
import com.dangdang.ReaderHD.uiframework.DrawText;
import com.dangdang.ReaderHD.uiframework.ProgressCircleView;
import com.dangdang.ReaderHD.utils.DROSUtility;

import java.util.ArrayList;
import java.util.List;

/**
 * 字体选择做一个adapter，
 */

public class FontListAdapter extends BaseAdapter {
	
	private static final LogM logger = LogM.getLog(FontListAdapter.class);

	/**
	 * Prefix for the right container's tag, followed by the row position; for example row 3 gets
	 * "tag_position=3".
	 */
	public static final String TAG_RIGHT_CONTAINER = "tag_position=";
	// 布局载入器
	private LayoutInflater mFlater;
	// 共配置使用
	private FontListActivity.FontListType mType;
	// 字体页面对象
	private FontListActivity mFontActivity;
	// 数据
	private List<ProductDomain> mData;
	// 当前字体的标识，用于标识是否被选中
	private String mDefaultFontIndentity;
	// 资源管理器
	private ResourceManager mResManager;
	// 消息常量
	private final static int MSG_SET_IMAGE = 0;
	/**
	 * Fonts already bought. CHARGE rows whose id appears here have their buy button disabled; null
	 * counts as an empty list.
	 */
	private List<ProductDomain> mBoughtFonts;
	/**
	 * The list view holding the rows, searched by tag when an async image arrives.
	 */
	private ViewGroup mListV;
	private DDAplication mDangdangApp;
	/**
	 * Shared listeners supplied by setListener. Every row's radio, buy and download views get
	 * these same instances and tell rows apart by their position tag.
	 */
	private CompoundButton.OnCheckedChangeListener mCheckedListener;
	private View.OnClickListener mClickListener;
	/**
	 * Price format and labels read once from resources: manyYuan formats the price, the others
	 * label free fonts and failed downloads.
	 */
	private String manyYuan,mFreeStr,mTryAgain;
	/**
	 * Starts with an empty list, so getCount is 0 until addData supplies rows.
	 */
	public FontListAdapter(FontListActivity context, ViewGroup listV,
			FontListActivity.FontListType type) {
		this.mFontActivity = context;
		this.mFlater = LayoutInflater.from(context);
		this.mData = new ArrayList<ProductDomain>();
		this.mType = type;
		this.mListV = listV;
		mDangdangApp = (DDAplication) context.getApplication();
		manyYuan = context.getString(R.string.many_yuan);
		mFreeStr = context.getString(R.string.free);
		mTryAgain = context.getString(R.string.try_again);
		mResManager = ResourceManager.getManager();
	}

	@Override
	public int getCount() {
		return this.mData != null ? this.mData.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return this.mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * 单个item的布局设置：左边是选中表示和字体名称，中间是字库容量大小，右侧是售价，右下角是购买按钮；
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View mCacheView;
		ViewHolder mHolder;
		// Child views are inflated and looked up only for a fresh row; recycled rows reuse the
		// ViewHolder kept in the row's tag.
		if (convertView == null) {
			mCacheView = mFlater.inflate(R.layout.book_store_fontlist_item,
					null);

			mHolder = new ViewHolder();
			mHolder.fontNameParent = mCacheView
					.findViewById(R.id.font_list_item_name_parent);
			mHolder.fontNameView = (TextView) mCacheView
					.findViewById(R.id.font_list_item_name);
			mHolder.fontNameImg = (ImageView) mCacheView
					.findViewById(R.id.font_list_item_name_img);
			mHolder.fileSizeView = (TextView) mCacheView
					.findViewById(R.id.font_list_item_filesize);
			mHolder.priveView = (TextView) mCacheView
					.findViewById(R.id.font_list_item_price);
			mHolder.radioView = (RadioButton) mCacheView
					.findViewById(R.id.font_list_item_radiobtn);
			mHolder.rightContainer = mCacheView
					.findViewById(R.id.font_list_item_right_container);
			mHolder.downloadContainer = mCacheView
					.findViewById(R.id.font_list_item_download_container);
			mHolder.buyView = (TextView) mCacheView
					.findViewById(R.id.font_list_item_buy_btn);
			mHolder.downloadView = (ProgressCircleView) mCacheView
					.findViewById(R.id.font_list_item_download_view);
			mHolder.progressView = (DrawText) mCacheView
					.findViewById(R.id.font_list_item_download_progress);
			mCacheView.setTag(mHolder);
		} else {
			mCacheView = convertView;
			mHolder = (ViewHolder) mCacheView.getTag();
		}

		ProductDomain fontDomain = mData.get(position);

		// 填充元素数据的显示内容
		mHolder.fontNameView.setText(fontDomain.productName);
		// The price text is formatted for every row but shown only in BUY and CHARGE modes; FREE
		// rows show the free label instead.
		String prive = String.format(
				manyYuan,
				Float.valueOf(fontDomain.price));

		mHolder.fileSizeView.setText(fontDomain.fileSize);
		// These tags let outside code map a view back to its data: the product id on the download
		// container, the name url on the name parent, and the position on the right container.
		mHolder.downloadContainer.setTag(fontDomain.productId);
		mHolder.fontNameParent.setTag(fontDomain.productNameUrl);
		mHolder.rightContainer.setTag(TAG_RIGHT_CONTAINER + position);

		/*** 下面是设置监听器监听的监听器 ***/
		// Buy点击
		mHolder.buyView.setOnClickListener(mClickListener);
		// The position tag is how the shared click listener knows which row's button was pressed.
		mHolder.buyView.setTag(position);
		// Download点击
		mHolder.downloadView.setOnClickListener(mClickListener);
		mHolder.downloadView.setTag(position);

		mHolder.radioView.setOnCheckedChangeListener(mCheckedListener);
		mHolder.radioView.setTag(position);
		// A second, id-keyed tag carries the product id on the radio button alongside its position
		// tag.
		mHolder.radioView.setTag(R.id.font_list_item_radiobtn,
				fontDomain.productId);
		// 下面针对字体不同加载的类型，则分别填充元素的显示
		if (mType == FontListActivity.FontListType.FREE) {
			// 隐藏【购买】按钮
			mHolder.buyView.setVisibility(View.GONE);
			// item元素显示：如果是最下的选项则是 【不使用字体】
			if ("-1".equals(fontDomain.productId)) {
				mHolder.downloadContainer.setVisibility(View.GONE);
				mHolder.fontNameImg.setVisibility(View.GONE);
				mHolder.fontNameView.setVisibility(View.VISIBLE);
				mHolder.radioView.setVisibility(View.VISIBLE);
				mHolder.fileSizeView.setVisibility(View.GONE);
				mHolder.priveView.setVisibility(View.GONE);
			}
			else {
				processDownload(mHolder.radioView, mHolder.downloadContainer,
						mHolder.downloadView, mHolder.progressView, fontDomain);
				// 则显示字体图片
				mHolder.fileSizeView.setVisibility(View.VISIBLE);
				mHolder.priveView.setVisibility(View.VISIBLE);
				mHolder.priveView.setText(mFreeStr);
				getFontImage(mHolder.fontNameImg, mHolder.fontNameView,
						fontDomain.productNameUrl, null);
			}
			// The checked state is recomputed on every bind, so a recycled radio button never
			// keeps an old row's check.
			isRadioChecked(mHolder.radioView, fontDomain);
		}
		// 加载已购买的字体列表，是否有下载按钮
		else if (mType == FontListActivity.FontListType.BUY) {
			mHolder.fileSizeView.setVisibility(View.VISIBLE);
			mHolder.priveView.setVisibility(View.VISIBLE);
			// 不隐藏 【购买】按钮

			processDownload(mHolder.radioView, mHolder.downloadContainer,
					mHolder.downloadView, mHolder.progressView, fontDomain);
			// 则显示字体图片
			mHolder.priveView.setText(prive);
			String url = DROSUtility.getPicUrlAsOriginal(fontDomain.productId,
					fontDomain.productNameUrl);

			getFontImage(mHolder.fontNameImg, mHolder.fontNameView, url,
					fontDomain.productId);
			isRadioChecked(mHolder.radioView, fontDomain);
		}
		// 可以购买的字体列表，不会有【开始下载】按钮，而直接是【购买】按钮
		else if (mType == FontListActivity.FontListType.CHARGE) {
			mHolder.radioView.setVisibility(View.GONE);
			mHolder.downloadContainer.setVisibility(View.GONE);

			// 显示【 购买】 按钮
			mHolder.buyView.setVisibility(View.VISIBLE);
			// 显示文件大小和名称
			mHolder.fileSizeView.setVisibility(View.VISIBLE);
			mHolder.priveView.setVisibility(View.VISIBLE);
			// 并判读状态
			boolean enable = isBought(fontDomain.productId);
			mHolder.buyView.setEnabled(!enable);
			mHolder.priveView.setText(prive);
			String url = DROSUtility.getPicUrlAsOriginal(fontDomain.productId,
					fontDomain.productNameUrl);
			getFontImage(mHolder.fontNameImg, mHolder.fontNameView, url,
					fontDomain.productId);
		}

		return mCacheView;
	}

	/**
	 * A finished download makes the font selectable by showing the radio button. Any other status
	 * hides the radio and shows the download container with its progress.
	 */
	private void processDownload(RadioButton radioView, View downloadContainer,
			ProgressCircleView downloadView, DrawText progressView,
			ProductDomain fontDomain) {
		DownloadManager.Status status = fontDomain.status;
		if (status == DownloadManager.Status.FINISH) {
			radioView.setVisibility(View.VISIBLE);
			downloadContainer.setVisibility(View.GONE);
		} else {
			radioView.setVisibility(View.GONE);
			downloadContainer.setVisibility(View.VISIBLE);
			setDownloadStatus(downloadView, progressView, fontDomain);
		}
	}

	/**
	 * 判断当前项目行是否被选中，然后做相应的操作，有选中就无选中
	 * 
	 * @param radioButton
	 * @param fontDomain
	 */
	private void isRadioChecked(RadioButton radioButton,
			ProductDomain fontDomain) {
		// setDefaultFontIndentity must have been called before FREE or BUY rows are bound, since
		// equals is called on that field.
		if (mDefaultFontIndentity.equals(fontDomain.productId)) {
			radioButton.setChecked(true);
		} else {
			radioButton.setChecked(false);
		}
		this
				.printLog("[isRadioChecked="
						+ ((mDefaultFontIndentity.equals(fontDomain.productId)))
						+ ", [mType=" + mType.name() + "]"
						+ ",  indentity=" + mDefaultFontIndentity
						+ ", productId=" + fontDomain.productId + "],"
						+ "[pos=" + radioButton.getTag() + "]");
	}

	/**
	 * Passes the status and percent to the circle view, then picks the label. FAILED gives the
	 * try-again text and PENDING the waiting text. Otherwise the percent is shown once progress is
	 * above zero (percent 42 gives "42%"), with an empty label before that.
	 */
	private void setDownloadStatus(ProgressCircleView downloadView,
			DrawText progressView, ProductDomain fontDomain) {
		ProductDomain mfontDomain = fontDomain;
		downloadView.setDownloadStatus(mfontDomain.status);
		int percent = fontDomain.percent();
		downloadView.updateProgress(percent);

		String text;
		DownloadManager.Status status = mfontDomain.status;
		if (status == DownloadManager.Status.FAILED) {// 下载失败
			text = mTryAgain;// 重试
		} else if (status == DownloadManager.Status.PENDING) {// 等待下载
			text = mFontActivity.getString(R.string.downloadstatus_waito); // 等候下载
		} else {
			if (mfontDomain.progress > 0) {
				text = percent + "%";
			} else {
				text = "";
			}
		}
		progressView.setText(text);
	}

	/**
	 * When productId is given, the url is passed through getPicUrlAsOriginal first; FREE rows pass
	 * null and use the name url as is. The final url becomes the image view's tag so mHandler can
	 * find the row later. On a cache miss the name is shown as text and a 174*45 image is
	 * requested with mDrawableL as the callback.
	 */
	private void getFontImage(ImageView fontNameImg, TextView fontNameView,
			String imgUrl, String productId) {
		String mfntNameUrl  = imgUrl;
		if(productId!=null){
		  mfntNameUrl  = DROSUtility.getPicUrlAsOriginal(productId, mfntNameUrl);
		}
		Drawable drawable = mResManager
				.getImageFromCache(mfntNameUrl);
		fontNameImg.setTag(mfntNameUrl);
		if (drawable != null) {
			setFongNameDrawable(fontNameImg, fontNameView, drawable);
		} else {
			setFontNameText(fontNameImg, fontNameView);
			mResManager.getImageFromNet(mfntNameUrl, "174*45", 0, null,mDrawableL);
		}
	}

	/**
	 * 设置 字体文字的方式显示 字体名称
	 * 
	 * @param fontNameImg
	 * @param fontNameView
	 */
	private void setFontNameText(ImageView fontNameImg, TextView fontNameView) {
		fontNameView.setVisibility(View.VISIBLE);
		fontNameImg.setVisibility(View.GONE);
	}

	/**
	 * 字体为图片的设置 - 显示图片隐藏文字
	 * 
	 * @param fontNameImg
	 * @param fontNameView
	 */
	private void setFongNameDrawable(ImageView fontNameImg,
			TextView fontNameView, Drawable drawable) {
		fontNameView.setVisibility(View.GONE);
		fontNameImg.setVisibility(View.VISIBLE);
		fontNameImg.setImageDrawable(drawable);
	}

	/**
	 * Replaces the list reference rather than copying it, and does not call notifyDataSetChanged,
	 * so the caller must do that afterwards.
	 */
	public void addData(List<ProductDomain> data) {
		this.mData = data;
	}

	/**
	 * 得到已经购买的列表
	 */
	public void setBoughtFonts(List<ProductDomain> fts) {
		mBoughtFonts = fts;
	}

	/**
	 * Linear scan of the bought list by product id. A null list skips the scan, leaving only the
	 * application's disabled check.
	 */
	private boolean isBought(String productId) {
		boolean ret = false;
		if (mBoughtFonts != null) {
			for (ProductDomain fd : mBoughtFonts) {
				if (productId.equals(fd.productId)) {
					ret = true;
					break;
				}
			}
		}

		return ret || mDangdangApp.getIsDisabled(productId);
	}

	public void setDefaultFontIndentity(String defaultFontIndentity) {
		this.mDefaultFontIndentity = defaultFontIndentity;
	}

	/**
	 * 字体控件元素
	 */
	public static class ViewHolder {
		View fontNameParent;
		ImageView fontNameImg;
		TextView fontNameView;
		TextView fileSizeView;
		TextView priveView;
		RadioButton radioView;
		View rightContainer;
		View downloadContainer;
		TextView buyView;
		ProgressCircleView downloadView;
		DrawText progressView;
	}

	// 图片下载完成后的监听，异步解析完成回调
		final ResourceManager.DrawableListener mDrawableL = new ResourceManager.DrawableListener() {

			@Override
			public void onFinish(String url, Drawable drawable) {
				if (drawable != null) {
					Message msg = mHandler.obtainMessage(MSG_SET_IMAGE);
					msg.obj = new ImageHolder(url, drawable);
					mHandler.sendMessage(msg);
				}
			}
		};

		// 图片加载完成后更新界面
		final Handler mHandler = new Handler() {

			public void handleMessage(android.os.Message msg) {
				switch (msg.what) {
				case MSG_SET_IMAGE: {// 图片封面

					ImageHolder h = (ImageHolder) msg.obj;
					// findViewWithTag returns the first view under the list whose tag equals the
					// url, which may be the image view itself. The loop below climbs until it
					// reaches a view containing the name text, stopping at the list. If the row
					// has scrolled away or been rebound to another url, nothing matches and the
					// image is dropped.
					View fontNameParent = mListV
							.findViewWithTag(h.url);
					// The tag may sit on the image view itself; climb to the view holding the name.
					while (fontNameParent != null && fontNameParent != mListV
							&& fontNameParent.findViewById(R.id.font_list_item_name) == null
							&& fontNameParent.getParent() instanceof View) {
						fontNameParent = (View) fontNameParent.getParent();
					}

					if (fontNameParent != null) {
						TextView fontNameView = (TextView) fontNameParent
								.findViewById(R.id.font_list_item_name);
						ImageView fontNameImg = (ImageView) fontNameParent
								.findViewById(R.id.font_list_item_name_img);
						if (fontNameView != null && fontNameImg != null) {
							setFongNameDrawable(fontNameImg, fontNameView,
									h.drawable);
						}
					}

				}
					break;
				}
			}
		};
		/**
		 *字体图片 
		 */
		public static class ImageHolder {
			String url;
			Drawable drawable;

			public ImageHolder(String url, Drawable drawable) {
				this.url = url;
				this.drawable = drawable;
			}
		}

	/**
	 * Must be called before rows are bound, since getView attaches whichever listeners are stored
	 * at that moment.
	 */
	public void setListener(CompoundButton.OnCheckedChangeListener cm, View.OnClickListener l) {
		mCheckedListener = cm;
		mClickListener = l;
	}

	private void printLog(String log) {
		logger.d(false, log);
	}
}
