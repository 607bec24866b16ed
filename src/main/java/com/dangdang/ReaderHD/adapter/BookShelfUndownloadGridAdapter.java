/*
 * Backs a grid of SingleBook entries. addData appends to mList, and getCount pads the list size to
 * an even number of book cells plus two trailing loading cells. getView fills the book cells and
 * hands the last two positions to getLoadingView, which asks the load-more listener for more until
 * setAllLoaded(true). Covers come from ResourceManager's clip cache; on a miss a network fetch is
 * started with mDrawableL, whose callback passes the drawable to mHandler, and the handler finds
 * the cover ImageView by its URL tag. getView reads mCount, so it depends on getCount having run
 * first.
 */
package com.dangdang.ReaderHD.adapter;

import android.content.Context;
import android.content.Intent;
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
import com.dangdang.ReaderHD.domain.SingleBook;
import com.dangdang.ReaderHD.network.command.ResourceManager;
import com.dangdang.ReaderHD.uiframework.MGridView;
import com.dangdang.ReaderHD.utils.DROSUtility;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class BookShelfUndownloadGridAdapter extends BaseAdapter {

	private List<SingleBook> mList;
	protected int mCount;
	private LayoutInflater mInflater;
	protected JSONObject mDialogJSONObject;
	private static final int MSG_WHAT_SETIMAGE = 1;
	private Context mContext;
	/**
	 * Separator inside a view tag string; getSingleBookFromIndex parses the text after it as the
	 * list index.
	 */
	private static final String STR_DIVIDOR = "#index#";
	/**
	 * Clip size used both for the cache lookup and for the network fetch of every cover in this
	 * adapter.
	 */
	private String imgWh = "135*180";
	private ResourceManager resourceM;
	/**
	 * Set through setAllLoaded; while false, the loading cells show a spinner and trigger
	 * loadMore.
	 */
	private boolean mAllLoaded;
	private GridView mGridView;
	private MGridView.onLoadMoreListener mLoadMoreListener;
	private int dataCount;

	public BookShelfUndownloadGridAdapter(Context c, GridView gv) {
		mContext = c;
		mGridView = gv;
		mAllLoaded = false;
		mList = new ArrayList<SingleBook>();
		resourceM = ResourceManager.getManager();
		mInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}

	public void setmLoadMoreListener(MGridView.onLoadMoreListener mLoadMoreListener) {
		this.mLoadMoreListener = mLoadMoreListener;
	}
	
	/**
	 * Puts the product id and JSON payload into the extras key_download_productid and
	 * key_download_jsondata; receivers are matched only by the given action.
	 */
	public void sendBroadcast2Download(String action, String productId, String jsonData) {
		Intent i = new Intent(action);
		i.putExtra("key_download_productid", productId);
		i.putExtra("key_download_jsondata", jsonData);
		mContext.sendBroadcast(i);
	}

	public void sendBroadcast2HideSynBtn(String action) {
		Intent i = new Intent(action);
		mContext.sendBroadcast(i);
	}



	public SingleBook getSingleBookFromIndex(View v) {
		SingleBook sb = null;
		// Expects a tag like "cover#index#3", where the piece after the first separator gives 3. A
		// tag without the separator throws ArrayIndexOutOfBoundsException, and a non-numeric piece
		// throws NumberFormatException.
		int index = Integer.parseInt(v.getTag().toString().split(STR_DIVIDOR)[1]);
		// An index past the end yields null, which callers must handle.
		if (index < mList.size()) {
			sb = mList.get(index);
		}
		return sb;
	}

	/**
	 * Pads the count as follows: 4 books give 4+2=6, 5 books give 5+3=8 (one blank filler, then
	 * two loading cells), 1 book gives 2 and 0 gives 0. The result is cached in mCount, which
	 * getView and getLoadingView read.
	 */
	public int getCount() {
		if (mList != null) {
			mCount = mList.size();
			if (mCount >= 2) {
				if (mCount % 2 == 0) {
					mCount += 2;
				} else {
					mCount += 3;
				}
			} else {
				// Below two books no loading cells are added; a single book is padded to 2 with
				// one blank cell.
				if (mCount % 2 != 0) {
					mCount += 1;
				}
			}
		}

		return mCount;
	}
	
	public boolean isAllLoaded() {
		return mAllLoaded;
	}

	public void setAllLoaded(boolean mAllLoaded) {
		this.mAllLoaded = mAllLoaded;
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Inflates a fresh loading cell on each call, with no recycling.
	 */
	public View getLoadingView(int position) {
		View convertView = mInflater.inflate(R.layout.hd_book_shelf_undownload_books_loading, null);
		if (isLoadFinish()) {
			convertView.findViewById(R.id.bookshelf_undownload_progressbar).setVisibility(View.GONE);
		} else {
			// 加载更多
			if (position == mCount - 2) {
				// Only position mCount-2, the first of the two loading cells, calls loadMore.
				// mLoadMoreListener must have been set through setmLoadMoreListener before this
				// cell is shown while loading is unfinished.
				mLoadMoreListener.loadMore();
			}
		}
		return convertView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		// 最后两个位置始终给出加载中提示
		if (mCount >= 4 && position >= mCount - 2) {
			// Uses mCount from the last getCount call; with 0 or 1 book the count stays below 4,
			// so no loading cell is shown.
			convertView = getLoadingView(position);
		} else {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.hd_book_shelf_undownload_item, null);
				viewHolder = new ViewHolder();
				initView(viewHolder, convertView);
				convertView.setTag(viewHolder);
	
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
				// A recycled loading cell carries no ViewHolder tag, so a book cell is inflated in
				// its place.
				if (viewHolder == null) {
					convertView = mInflater.inflate(R.layout.hd_book_shelf_undownload_item, null);
					viewHolder = new ViewHolder();
					initView(viewHolder, convertView);
					convertView.setTag(viewHolder);
				}
			}
			// Positions between the last book and the loading cells are padding: the cell keeps
			// its slot but hides its book info. With 5 books, for example, position 5 is blank.
			if (position >= mList.size()) {
				viewHolder.mLayout.setVisibility(View.INVISIBLE);
			} else {
				viewHolder.mLayout.setVisibility(View.VISIBLE);
				initViewValue(viewHolder, position);
			}			
		}
		return convertView;
	}

	public void initView(ViewHolder vholder, View v) {
		vholder.mLayout = (RelativeLayout) v.findViewById(R.id.bookshelf_undownload_book_info);
		vholder.mCoverView = (ImageView) v.findViewById(R.id.bookshelf_undownload_book_cover);
		vholder.mDownView = (ImageView) v.findViewById(R.id.bookshelf_undownload_book_downbtn);
		vholder.mBookName = (TextView) v.findViewById(R.id.bookshelf_undownload_book_name);
		vholder.mBookSize = (TextView) v.findViewById(R.id.bookshelf_undownload_book_size);
		vholder.mBookAuthor = (TextView) v.findViewById(R.id.bookshelf_undownload_book_author);
	}

	public void initViewValue(ViewHolder vholder, int position) {
		SingleBook sbook = mList.get(position);
		if (sbook == null)
			return;
		vholder.mBookName.setText(sbook.bookName);
		if (sbook.author != null && !"".equals(sbook.author)) {
			String author = String.format(mContext.getResources().getString(R.string.book_download_author_tip),
					sbook.author);
			vholder.mBookAuthor.setText(author);
		} else {
			vholder.mBookAuthor.setText("");
		}

		// Converts the byte size to megabytes with two decimals: 3,145,728 bytes gives 3.00 and
		// 1,572,864 gives 1.50.
		DecimalFormat df = new DecimalFormat("0.00");
		String size = String.format(mContext.getResources().getString(R.string.book_download_book_size_tip),
				df.format((double) (sbook.getFullEpubSize() / (double) 1024 / 1024)));
		vholder.mBookSize.setText(size);

		String imgUrl = DROSUtility.getPicUrl(sbook.productId, sbook.cover);
		// On a cache miss the default cover is shown, and a network fetch starts only if
		// checkExistAsClip reports nothing; the image then arrives later through mDrawableL.
		Drawable d = resourceM.getImageFromCacheAsClip(imgUrl, imgWh);
		if (d == null) {
			vholder.mCoverView.setImageResource(R.drawable.book_cover_default);
			if (!resourceM.checkExistAsClip(imgUrl)) {
				resourceM.getImageFromNetAsClip(imgUrl, imgWh, 0, null, mDrawableL);
			}

		} else {
			vholder.mCoverView.setImageDrawable(d);
		}
		// mHandler finds this ImageView later by this URL tag. A recycled cell gets the new URL
		// here, so a late image for its old book no longer matches it.
		vholder.mCoverView.setTag(imgUrl);
	}

	/**
	 * Appends the entries and ignores a null list; no notifyDataSetChanged call is made here.
	 */
	public void addData(List<SingleBook> newList) {
		if (newList != null){
			mList.addAll(newList);
		}
	}
	
	/**
	 * Removes the first entry equal to sb; does nothing for null or for an empty list.
	 */
	public void removeData(SingleBook sb) {
		if (sb != null && mList.size() > 0){
			mList.remove(sb);
		}
	}
	
	/**
	 * Set true through setAllLoaded once there is nothing more to load. This hides the spinner and
	 * stops loadMore calls.
	 */
	public boolean isLoadFinish() {
		return mAllLoaded;
	}
	
	public void setDataCount(int dataCount) {
		this.dataCount = dataCount;
	}

	/**
	 * Created without a Looper argument, so handleMessage runs on the thread that constructed the
	 * adapter; image callbacks go through it before touching views.
	 */
	final Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_WHAT_SETIMAGE: {
				ImageHolder ih = (ImageHolder) msg.obj;

				// If no cell in the grid still carries this URL as its tag, the image is dropped.
				ImageView iv = (ImageView) mGridView.findViewWithTag(ih.url);
				if (iv != null) {
					iv.setImageDrawable(ih.drawable);
					iv.setContentDescription(ih.url);
				}

				break;
			}
			default:
				break;
			}
		}
	};

	final ResourceManager.DrawableListener mDrawableL = new ResourceManager.DrawableListener() {

		// Null drawables are ignored; a loaded one is wrapped in an ImageHolder and posted to
		// mHandler after a 30 ms pause.
		public void onFinish(String url, Drawable drawable) {
			if (null != drawable) {
				try {
					Thread.sleep(30);
				} catch (Exception e) {
					e.printStackTrace();
				}
				refreshImage(url, drawable);
			}
		}

		private void refreshImage(String url, Drawable drawable) {
			ImageHolder localImageHolder = new ImageHolder();
			localImageHolder.url = url;
			localImageHolder.drawable = drawable;
			Message msg = mHandler.obtainMessage(MSG_WHAT_SETIMAGE);
			msg.obj = localImageHolder;
			mHandler.sendMessage(msg);
		}
	};

	public int getmListSize() {
		return mList.size();
	}

	public void clearmList() {
		mList.clear();
	}
	
	/**
	 * Carries a loaded drawable and its URL from the image callback to mHandler.
	 */
	static class ImageHolder {
		Drawable drawable;
		String url;
	}

	/**
	 * Caches a book cell's child views; it is stored as the cell's tag and read back when the grid
	 * recycles the cell.
	 */
	class ViewHolder {
		RelativeLayout mLayout;
		ImageView mCoverView;
		ImageView mDownView;
		TextView mBookName;
		TextView mBookSize;
		TextView mBookAuthor;
	}
	
	public interface LoadMoreUndownloadBooksListener {

		public void loadMoreUndownloadBookList();
	}
}
