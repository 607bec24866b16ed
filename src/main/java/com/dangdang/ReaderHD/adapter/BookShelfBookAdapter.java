/*
 * Feeds a GridView bookshelf with ShelfBook items and pads the grid with empty cells so the
 * alternating left and right shelf backgrounds always pair up. getView reuses each cell's views
 * through a GridHolder, then fills in the cover, the text, the download state and the read
 * progress. Covers for ids starting with "has_key" come from the book's own bitmap. Other covers
 * come from the ResourceManager cache or from a network fetch, whose listener posts a message to
 * mHandler; mHandler then finds the cover by its url tag inside the grid. setmBookList must be
 * called before the grid first asks for a count.
 */
package com.dangdang.ReaderHD.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dangdang.ReaderHD.R;
import com.dangdang.ReaderHD.activity.BookShelfActivity;
import com.dangdang.ReaderHD.domain.ShelfBook;
import com.dangdang.ReaderHD.network.command.ResourceManager;
import com.dangdang.ReaderHD.network.download.DownloadManager;
import com.dangdang.ReaderHD.uiframework.DownLoadProgressView;
import com.dangdang.ReaderHD.uiframework.ReadProgressView;
import com.dangdang.ReaderHD.utils.DRUiUtility;
import com.dangdang.ReaderHD.utils.DangdangFileManager;

import java.io.File;
import java.util.ArrayList;

public class BookShelfBookAdapter extends BaseAdapter {
	/**
	 * Suffixes appended to a book id to tag that book's download progress view and status text, so
	 * each one can be looked up by tag.
	 */
	public static final String DOWNLOAD_TAG = "#download#";
	public static final String DOWNLOAD_PROGRESS_TAG = "#download_progress#";
	/**
	 * Minimum number of cells, so a short list still draws a full shelf of empty slots.
	 */
	public static final int DEFAULT_NUM = 8;
	/** 缓存图标规格 */
	public static final String IMGWH = "150*200";
	private ArrayList<ShelfBook> mBookList;
	private GridView mGridView;
	private LayoutInflater mInflater;
	private Context mContext;
	private View.OnClickListener mDownloadButtonlistener;
	/** 刷新实体 */
	private static final int MSG_WHAT_REFRESH = 0;
	/** 设置图片 */
	private static final int MSG_WHAT_SETIMAGE = 1;
	/**
	 * The no-argument Handler binds to the Looper of the thread that builds the adapter, so image
	 * results from the listener are applied on that thread.
	 */
	final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_WHAT_REFRESH:
					notifyDataSetChanged();
					break;
				case MSG_WHAT_SETIMAGE:
					ImageHolder holder = (ImageHolder) msg.obj;
					String url = holder.url;
					// Only the cell whose cover is still tagged with this url matches. A cell
					// recycled for another book, or a has_key cover whose tag is null, is skipped,
					// so the late image is dropped.
					ImageView commdityCover = (ImageView) mGridView.findViewWithTag(url);
					if (commdityCover != null) {
						setCover(commdityCover, holder.drawable, url);
					}
					break;
			}
		}

	};

	/**
	 * A null drawable is ignored, so the cover keeps the default image set in initCoverViewSrc.
	 */
	final ResourceManager.DrawableListener mDrawableL = new ResourceManager.DrawableListener() {
		public void onFinish(String url, Drawable drawable) {
			if (drawable != null) {
				refreshImage(url, drawable);
			}
		}

		/**
		 * 刷新图片
		 * 
		 * @param url
		 * @param drawable
		 */
		private void refreshImage(String url, Drawable drawable) {
			// A Message carries a single obj, so the url and the drawable travel together in one
			// ImageHolder.
			ImageHolder holder = new ImageHolder();
			holder.url = url;
			holder.drawable = drawable;
			// 发送消息
			Message msg = mHandler.obtainMessage(MSG_WHAT_SETIMAGE);
			msg.obj = holder;
			mHandler.sendMessage(msg);
		}

	};

	public BookShelfBookAdapter(Context context, GridView gridview) {
		mContext = context;
		mGridView = gridview;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		// Pads to an even count once the list reaches eight. For example, 9 books give 10 cells, 8
		// books give 8, and 3 books still give 8.
		if (mBookList.size() >= DEFAULT_NUM) {
			return mBookList.size() % 2 == 0 ? mBookList.size() : mBookList
					.size() + 1;
		} else {
			return DEFAULT_NUM;
		}
	}

	@Override
	public Object getItem(int position) {
		// Padding positions past the list return null, which getView renders as an empty slot.
		return position >= mBookList.size() ? null : mBookList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		GridHolder holder = null;
		if (convertView == null) {
			holder = new GridHolder();
			convertView = mInflater
					.inflate(R.layout.hd_book_shelf_content_item, null);
			initView(holder, convertView);
			convertView.setTag(holder);
		} else {
			holder = (GridHolder) convertView.getTag();

		}
		// Even positions get the left shelf image and odd positions the right one, so each pair of
		// cells forms one shelf.
		if (position % 2 == 0) {
			holder.mShelfBg.setBackgroundResource(R.drawable.gridbg_left);
		} else {
			holder.mShelfBg.setBackgroundResource(R.drawable.gridbg_right);
		}
		if (getItem(position) != null) {
			initViewValue(holder, (ShelfBook) getItem(position));
		} else {
			//恢复默认选项
			holder.mProductId.setText("");
			// A recycled view may still show a book, so the id is cleared and the content hidden
			// for empty slots.
			holder.mRelativeLayout.setVisibility(View.INVISIBLE);
		}
		return convertView;
	}

	private class GridHolder {
		ImageView mCoverView;
		ImageView mCoverShadowView;
		TextView mDownloadProgress;
		ImageView mBookStatus;
		TextView mTitleView;
		TextView mAuthor;
		TextView mDateStr;
		ReadProgressView mReadProgressView;
		DownLoadProgressView mDownLoadProgressView;
		ImageView mPlayView;
		ImageView mShelfBg;
		TextView mProductId;
		RelativeLayout mRelativeLayout;
	}

	public void initView(GridHolder holder, View view) {
		holder.mCoverView = (ImageView) view
				.findViewById(R.id.bookshelf_content_item_coverview);
		holder.mCoverShadowView = (ImageView) view
				.findViewById(R.id.bookshelf_content_item_covershadow);
		holder.mDownloadProgress = (TextView) view
				.findViewById(R.id.bookshelf_content_item_download_progress);
		holder.mBookStatus = (ImageView) view
				.findViewById(R.id.bookshelf_content_item_book_status);
		holder.mTitleView = (TextView) view
				.findViewById(R.id.bookshelf_content_item_book_title);
		holder.mAuthor = (TextView) view
				.findViewById(R.id.bookshelf_content_item_book_author);
		holder.mDateStr = (TextView) view
				.findViewById(R.id.bookshelf_content_item_book_date);
		holder.mReadProgressView = (ReadProgressView) view
				.findViewById(R.id.bookshelf_content_item_readprogressview);
		holder.mDownLoadProgressView = (DownLoadProgressView) view
				.findViewById(R.id.bookshelf_content_item_downloadview);
		holder.mPlayView = (ImageView) view
				.findViewById(R.id.bookshelf_content_item_playview);
		holder.mShelfBg = (ImageView) view
				.findViewById(R.id.bookshelf_content_item_bg);
		holder.mRelativeLayout = (RelativeLayout) view
				.findViewById(R.id.bookshelf_content_item_relativelayout);
		holder.mProductId = (TextView) view.findViewById(R.id.book_item_productid);
	}

	public void initAuthorTextValue(TextView author, String value) {
		// An empty author shows a single space rather than the formatted author tip, which keeps
		// the row's height.
		if ("".equals(value)) {
			author.setText(" ");
		} else {
			author.setText(String.format(mContext.getResources().getString(
					R.string.book_download_author_tip), value));
		}
	}

	/**
	 * Makes the content visible again, because an empty slot hid it. The play view gets the bare
	 * book id as its tag, so the shared download click listener can tell which book was pressed.
	 */
	public void initViewValue(GridHolder holder, ShelfBook book) {
		holder.mRelativeLayout.setVisibility(View.VISIBLE);
		initCoverViewSrc(holder.mCoverView, book);
		holder.mProductId.setText(book.getmBookId());
		holder.mCoverShadowView.setVisibility(View.VISIBLE);
		holder.mTitleView.setText(book.getmTitle());
		initAuthorTextValue(holder.mAuthor, book.getmAuthor());
		holder.mDateStr.setText(book.getmPublishDate() + "");
		holder.mReadProgressView.setVisibility(View.VISIBLE);
		holder.mReadProgressView.setmDensity(DRUiUtility.getDensity());
		holder.mDownLoadProgressView.setmDensity(DRUiUtility.getDensity());
		holder.mPlayView.setTag(book.getmBookId());
		holder.mPlayView.setOnClickListener(mDownloadButtonlistener);
		holder.mDownLoadProgressView
				.setTag(book.getmBookId() + DOWNLOAD_TAG);

		holder.mDownloadProgress.setTag(book.getmBookId() + DOWNLOAD_PROGRESS_TAG);
		initDownloadViewValue(holder, book);
		initReadProgressViewValue(holder, book);
	}

	/**
	 * @Title: initStatusImg
	 * @Description: 根据电子书状态显示图片标签
	 * @param holder
	 * @param book
	 */
	private boolean initStatusImg(GridHolder holder, ShelfBook book) {
		// Only the exact string "true" counts as a full book and shows the new badge. Any other
		// value shows the trial badge. The result feeds the badge visibility in
		// initReadProgressViewValue.
		boolean isBook = false;
		if(!"true".equals(book.getmIsBook())){
			holder.mBookStatus.setImageResource(R.drawable.bookself_book_try);
		}else {
			holder.mBookStatus.setImageResource(R.drawable.bookself_book_new);
			isBook = true;
		}
		return isBook;
	}
	
	/**
	 * true means GONE and false means VISIBLE.
	 */
	private void setViewGone(View view,boolean gone){
		if(gone){
			view.setVisibility(View.GONE);
		}else{
			view.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * @Title: setDefaultBookCover 
	 * @Description: 设置电子书的背景
	 * @param book
	 * @param paraImageView
	 */
	public void setDefaultBookCover(ShelfBook book,ImageView paraImageView){
		// Reads cover.jpg from the book's directory. Both a missing file and a failed decode fall
		// back to the clipped default cover.
		File localCover = new File(book.getmBookDir() + File.separator + "cover.jpg");
		if (localCover.exists()) {
			Bitmap bt = DangdangFileManager.getClipBitmap(localCover.getAbsolutePath(),
					-1, DangdangFileManager.IMAGE_DECODER_SIZE * DangdangFileManager.IMAGE_DECODER_SIZE); //本地图片没有网络
			if(bt==null){
				paraImageView.setImageBitmap(DangdangFileManager.getClipDefaultCover(mContext.getApplicationContext()));
			}else{
				paraImageView.setImageBitmap(bt);
			}
		}else{
			paraImageView.setImageBitmap(DangdangFileManager.getClipDefaultCover(mContext.getApplicationContext()));
		}
	}

	public void initCoverViewSrc(ImageView coverView, ShelfBook book) {
		String productId = book.getmBookId();
		Bitmap bitmap = book.getmCover();
		// For has_key ids, the tag is cleared so no network result can match this view, and the
		// stored bitmap is used only when getmIsDLCover is "true".
		if (productId.startsWith("has_key")) {
			coverView.setTag(null);
			if (bitmap != null && "true".equals(book.getmIsDLCover())) {
				coverView.setImageBitmap(bitmap);
			} else {
				coverView.setImageBitmap(DangdangFileManager
						.getClipDefaultCover(mContext.getApplicationContext()));
			}
		} else {
			String mCoverUrl = book.getmCoverUrl();
			// The url tag is set before any fetch starts, so the handler can find this view when
			// the image arrives.
			coverView.setTag(mCoverUrl);
			ResourceManager resourceM = ResourceManager.getManager();
			// 网络图片
			Drawable drawable = resourceM.getImageFromCacheAsClip(mCoverUrl,
					IMGWH);
			if (drawable != null) {
				setCover(coverView, drawable, mCoverUrl);
			} else {
				coverView.setImageBitmap(DangdangFileManager
						.getClipDefaultCover(mContext.getApplicationContext()));
				// The default cover is shown meanwhile, and a network request is made only when
				// checkExistAsClip reports no clip for the url.
				if (!resourceM.checkExistAsClip(mCoverUrl)) {
					resourceM.getImageFromNetAsClip(mCoverUrl, IMGWH, 0, null,
							mDrawableL);
				}
			}
		}
	}

	public void initDownloadViewValue(GridHolder holder, ShelfBook book) {
		Float pregress = book.getmDownProgress();
		// A progress of 1 means the download is complete, so the download view and play button are
		// hidden. Otherwise the fraction is scaled for the view, e.g. 0.45 becomes 45.
		if (pregress == 1) {
			holder.mDownLoadProgressView.setVisibility(View.GONE);
			holder.mPlayView.setVisibility(View.GONE);
			holder.mDownloadProgress.setText("");
		} else {
			holder.mDownLoadProgressView.setVisibility(View.VISIBLE);
			holder.mDownLoadProgressView
					.updateDownloadProgress(pregress * 100);
			holder.mPlayView.setVisibility(View.VISIBLE);
			holder.mDownloadProgress.setVisibility(View.VISIBLE);
			DownloadManager.Status status = book.getmStatus();
			BookShelfActivity.setViewImgByStatus(holder.mPlayView, status);
			setDownloadStatusText(status, holder.mDownloadProgress);
		}
	}

	/**
	 * Maps the download status to its label, and DOWNLOADING and RESUME share one label. Any other
	 * status leaves the text unchanged.
	 */
	private void setDownloadStatusText(DownloadManager.Status status, TextView downStatusText) {

		switch (status) {
			case UNSTART:
				downStatusText.setText(R.string.downloadstatus_undownload);
				break;
			case PAUSE:
				downStatusText.setText(R.string.downloadstatus_pause);
				break;
			case FAILED:
				downStatusText.setText(R.string.downloadstatus_failed);
				break;
			case PENDING:
				downStatusText.setText(R.string.downloadstatus_wait);
				break;
			case DOWNLOADING:
			case RESUME:
				downStatusText.setText(R.string.downloadstatus_downloading);
				break;
		}
	}

	public void initReadProgressViewValue(GridHolder holder, ShelfBook book) {
		String readProgress = book.getmReadProgress();
		String lastReadTime = book.getmLastReadDate();
		// A missing read progress is treated as "0".
		if (readProgress == null) {
			readProgress = "0";
		}
		boolean status = initStatusImg(holder, book);
		// A last read time of "0" means never opened: the badge is always shown and the bar is set
		// to zero. Otherwise the badge is hidden for full books and kept for trials.
		if ("0".equals(lastReadTime)) {
			holder.mBookStatus.setVisibility(View.VISIBLE);
			holder.mReadProgressView.updateReadProgress(0.0F);
		} else {
			setViewGone(holder.mBookStatus,status);
			float pro = 0;
			// Unparsable progress text falls back to 0 instead of failing the whole cell.
			try {
				pro = Float.parseFloat(readProgress);
			} catch (NumberFormatException e) {
				e.printStackTrace();
				pro = 0;
			}
			holder.mReadProgressView.updateReadProgress(pro);
		}
	}

	public void setDownloadButtonlistener(
			View.OnClickListener mDownloadButtonlistener) {
		this.mDownloadButtonlistener = mDownloadButtonlistener;
	}

	/**
	 * The list is kept by reference. getCount and getItem read it directly, so it must be set
	 * before the grid binds.
	 */
	public void setmBookList(ArrayList<ShelfBook> mBookList) {
		this.mBookList = mBookList;
	}
	
	/**
	 * If setImageDrawable throws, the clipped default cover is shown instead.
	 */
	private void setCover(ImageView coverView, Drawable drawable, String url) {
		try {
			coverView.setImageDrawable(drawable);
		} catch (Exception e) {
			e.printStackTrace();
			coverView.setImageBitmap(DangdangFileManager.getClipDefaultCover(mContext.getApplicationContext()));
		}
	}

	/**
	 * Title: ImageHolder
	 * 
	 * @Description: 记录图片地址及图片
	 */
	static class ImageHolder {
		String url;
		Drawable drawable;
	}

}
