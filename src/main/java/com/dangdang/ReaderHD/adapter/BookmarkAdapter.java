/*
 * Lists the bookmarks of the book open in EpubReaderActivity, one row each with chapter title,
 * reading progress, time added and, when present, the note text. Titles come from the navigation
 * points that the constructor reads once from the static mBookInfo. findTitleForChapterDir first
 * rewrites the bookmark's chapter path through fixDir, then returns the label of the first
 * navigation point whose source contains that path.
 */
package com.dangdang.ReaderHD.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dangdang.ReaderHD.R;
import com.dangdang.ReaderHD.domain.BookMark;
import com.dangdang.ReaderHD.epubreader.EpubReaderActivity;
import com.dangdang.ReaderHD.epubreader.bookinfo.NavigationPoint;
import com.dangdang.ReaderHD.log.LogM;
import com.dangdang.ReaderHD.utils.ConfigManager;
import com.dangdang.ReaderHD.utils.DangdangFileManager;
import com.dangdang.ReaderHD.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class BookmarkAdapter extends BaseAdapter {
	private final LogM logger = LogM.getLog(BookmarkAdapter.class);
	private Context context;
	private List<BookMark> datas;
	private LayoutInflater inflater;
	private ArrayList<NavigationPoint> navigations;
	private String phoneRootPath;
	private String sdcardRootPath;
	private ConfigManager mConfigManager;
	private boolean isUsingSdcard;
	private String resText;

	public BookmarkAdapter(Context context, List<BookMark> datas) {
		this.context = context;
		this.datas = datas;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// EpubReaderActivity.mBookInfo must already be loaded when this adapter is built.
		this.navigations = EpubReaderActivity.mBookInfo.getNavigations();
		phoneRootPath = DangdangFileManager.getRootPathOnPhone(context);
		sdcardRootPath = DangdangFileManager.getRootPathOnSdcard(context);
		mConfigManager = new ConfigManager(context);
		// Read once, so fixDir keeps using this value for the adapter's lifetime.
		isUsingSdcard = mConfigManager.isCurrentDataInSdcard();

		// 阅读进度-本书
		resText = context.getString(R.string.progress_in_book_template);
	}

	@Override
	public int getCount() {
		int count = 0;
		if (datas != null) {
			count = datas.size();
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		return datas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled rows are reused as they are, and their child views are looked up again on every
		// call.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_bookmark, null);
		}
		// 书签各项的控件
		TextView txtContent = (TextView) convertView.findViewById(R.id.txt_bookmark_content);
		TextView txtPercent = (TextView) convertView.findViewById(R.id.txt_bookmark_percent);
		TextView txtAddTime = (TextView) convertView.findViewById(R.id.txt_bookmark_addtime);
		TextView txtNoteContent = (TextView) convertView.findViewById(R.id.txt_bookmark_notecontent);
		View lineView = convertView.findViewById(R.id.txt_bookmark_line);
		// 获取各bookmark的数据
		final BookMark item = datas.get(position);
		int progress = item.progressInBook;
		// progressInBook is in hundredths of a percent, and values over 10000 are shown as 0. For
		// example, 3025 gives "30.25%" and 3000 gives "30.0%".
		if (progress > 10000) {
			progress = 0;
		}
		String percent = 1f * progress / 100 + "%";
		// 阅读进度(%30.2)
		percent = Utils.formatResourceText(resText, percent);
		txtPercent.setText(percent);
		String title = findTitleForChapterDir(item.chapterHref);
		txtContent.setText(title);
		String addTime = DateFormat.format("yyyy-MM-dd kk:mm:ss", item.addTime).toString();
		txtAddTime.setText(addTime);
		// Both the divider and the note are set on every bind, so a recycled row never keeps a
		// previous bookmark's note.
		if (TextUtils.isEmpty(item.content)) {
			lineView.setVisibility(View.GONE);
			txtNoteContent.setVisibility(View.GONE);
		} else {
			lineView.setVisibility(View.VISIBLE);
			txtNoteContent.setVisibility(View.VISIBLE);
			txtNoteContent.setText(item.content);
		}
		return convertView;
	}

	/**
	 * 得到chapterDir对应的chapterName
	 * 
	 * @param chapterDir
	 * @return
	 */
	private String findTitleForChapterDir(String chapterDir) {
		// Stays null when no navigation point matches, which leaves the row's title empty.
		String title = null;
		// 修改请求页面路径
		chapterDir = fixDir(chapterDir);
		// 导航信息的个数
		int navigationNum = navigations.size();
		for (int i = 0; i < navigationNum; i++) {
			NavigationPoint nav = navigations.get(i);
			// This is a substring match, so when several sources contain the path the earliest
			// navigation point wins.
			boolean isFound = nav.mSrc.contains(chapterDir);
			// 当前章对应的导航，此导航对应的标题
			if (isFound) {
				title = nav.mLabel;
				break;
			}
		}
		return title;
	}

	/**
	 * 修改请求页面路径
	 * 
	 * @param chapterDir
	 * @return
	 */
	private String fixDir(String chapterDir) {
		// Only when storage is mounted and data is configured on the sdcard is the phone root in
		// the path replaced by the sdcard root; otherwise the path comes back unchanged for the
		// lookup.
		if (DangdangFileManager.checkMounted()) {
			if (isUsingSdcard && chapterDir.contains(phoneRootPath)) {
				chapterDir = chapterDir.replace(phoneRootPath, sdcardRootPath);
				logger.i(true, "fixDir() fixed:chapterDir=" + chapterDir);
			}
		}
		return chapterDir;
	}

}
