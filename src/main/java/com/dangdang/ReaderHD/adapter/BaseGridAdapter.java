/*
 * Base for two-column picture-and-text grids whose items are kept in a copy-on-write list. Once at
 * least Min_LoadCount items are held, getCount reports two extra positions, and getView fills them
 * with a loading placeholder. The placeholder's spinner is hidden once the loaded size reaches the
 * total the subclass returns from initDataCount. Subclasses draw real cells in getViewImpl and
 * request covers with mDrawableListener. A finished download is posted to mHandler, which finds
 * the ImageView tagged with that URL and sets the drawable; addData and clearData refresh the grid
 * through the same handler.
 */
package com.dangdang.ReaderHD.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.dangdang.ReaderHD.R;
import com.dangdang.ReaderHD.network.command.ResourceManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 图文混排Grid适配器，主要完成的处理逻辑包括： 1、第一次加载正常显示；2、滚动加载更多时，显示一个占位的View（根据平台的不同，显示的View可能也不同）；3、重用的图片View的异步处理；3、获取数据更新
 * 
 * 
 * @param <T>
 */
public abstract class BaseGridAdapter<T> extends BaseAdapter {
    /**
     * Below this many items no placeholders are added, so a short list never shows the loading
     * cells.
     */
    public final static int Min_LoadCount = 10;
    /**
     * Placeholder views carry this tag instead of a holder, so isCreateConvertView can refuse to
     * reuse them as item cells.
     */
    public final static String TAG_LOAD = "tag_loading";
    private static final int MSG_WHAT_REFRESH = 0;
    private static final int MSG_WHAT_SETIMAGE = 1;
    /**
     * This is the count last returned by getCount, placeholders included. getView reads it, so it
     * relies on getCount having run first.
     */
    private int mCount;
    /** 占位的加载View布局(默认值为图文混排展示的加载layout布局)，数据加载完成后其中的进度条隐藏 */
    private int mLoadingLayout = R.layout.hd_book_store_books_loading;
    protected Context mContext;
    /** 每个item的高度 */
    private int itemHeight = 0;
    /**
     * Copy-on-write list: each add or clear copies the backing array, and reads see a consistent
     * snapshot.
     */
    private List<T> mDatas;
    private GridView mGridView;
    private LayoutInflater mFlater;

    public BaseGridAdapter(Context context, GridView gridView) {
        mContext = context;
        mGridView = gridView;
        mFlater = LayoutInflater.from(context);
        mDatas = new CopyOnWriteArrayList<T>();
    }

    @Override
    public final int getCount() {
        // mDatas is set in the constructor, so this branch always runs. Worked counts: 9 items
        // give 9, 10 give 12 and 18 give 20.
        if (mDatas != null) {
            mCount = mDatas.size();
            if (mCount >= Min_LoadCount) {
                // 这里多加两个item的目的在于当数据加载完成后，如果显示整row的item会显示一个占位View，目的是能够显示出下一行一个item的样子（根据平台的不同占位View可能也不同）
                mCount += 2;
            }
        }
        return mCount;
    }

    @Override
    public Object getItem(int position) {
        return mDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        // The placeholders are the last two positions. With 12 items mCount is 14, so positions 12
        // and 13 get the loading layout, and the even one, 12, shows its vertical divider.
        if (mCount >= Min_LoadCount + 2 && position >= mCount - 2) {

            // 这行代码处理的是全部数据加载完成后，当滚动到最后两个item时，底部显示一个占位item使列始终有两列显示（根据平台的不同占位View可能也不同）,要妥善管理tag，防止回收错乱
            view = mFlater.inflate(mLoadingLayout, null); // 这里就需要一个显示两格的加载layout;
            View verticalLine = view.findViewById(R.id.single_book_vertical);
            if (position % 2 == 0) {
                verticalLine.setVisibility(View.VISIBLE);
            } else {
                verticalLine.setVisibility(View.INVISIBLE);
            }
            view.setTag(TAG_LOAD);
            // Only loaded items count here, not the two placeholders. For example, a total of 20
            // with 18 items loaded keeps the spinner shown.
            if (isLoadFinish()) {
                // 加载完成后把进度条隐藏即可
                View pblay = view.findViewById(R.id.p_progressbar);
                pblay.setVisibility(View.INVISIBLE);
            }
        } else {
            view = getViewImpl(position, convertView, parent);
        }
        return view;
    }

    /**
     * True when a new cell must be inflated: either there is no view to reuse, or the view is a
     * loading placeholder whose tag is not a holder.
     */
    public boolean isCreateConvertView(View convertView) {
        return convertView == null || TAG_LOAD.equals(convertView.getTag());
    }

    /**
     * 调用外部的接口实现每个item的View
     * 
     * @param position
     * @param convertView
     * @param parent
     * @return
     */
    public abstract View getViewImpl(int position, View convertView, ViewGroup parent);

    /**
     * 该实现由外部的类提供服务，此方法用来告诉图文混排的adapter，现在Grid应该有多少数据项， 这样adapter便可以处理最下边的占位view的展示
     * 注意：如果最终计算的数量小于10个则不会显示占位的view，而是显示正常的页面，可以保证滑动时不会显示占位view,如果最终添加的数量等于或大于10个则滑动时可能会显示占位view
     * 
     * @return
     */
    public abstract int initDataCount();

    /**
     * 添加相应的数据，并刷新界面
     * 
     * @param datas
     */
    public void addData(List<T> datas) {
        if (datas != null) {
            mDatas.addAll(datas);
        }
        // The refresh is posted even when datas is null, and notifyDataSetChanged runs later on
        // the handler's thread rather than inside this call.
        mHandler.sendEmptyMessage(MSG_WHAT_REFRESH);
    }

    /**
     * 清空数据，并刷新界面
     */
    public void clearData() {
        // Unlike clear(), this posts a refresh so the grid redraws with no items.
        if (mDatas != null) {
            mDatas.clear();
            mHandler.sendEmptyMessage(MSG_WHAT_REFRESH);
        }
    }

    /**
     * 设置占位的加载布局
     * 
     * @param resLayout
     */
    public void setLoadingLayout(int resLayout) {
        mLoadingLayout = resLayout;
    }

    /**
     * 获取图文混排展示的数据的数量
     * 
     * @return
     */
    public int getDataCount() {
        return initDataCount();
    }

    /** 加载是否完成 */
    public boolean isLoadFinish() {
        // While initDataCount returns 0 (no total set yet), any list, even an empty one, counts as
        // finished.
        return mDatas.size() >= initDataCount();
    }

    /** 获取每个item的高度 */
    public int getItemHeight() {
        return itemHeight;
    }

    /**
     * 仅仅保存单个view高宽大的数据
     * 
     * @param itemHeight
     */
    public void setItemHeight(int itemHeight) {
        // The stored height only ever grows: it keeps the largest value passed in, and a smaller
        // or negative value is ignored.
        if (itemHeight > this.itemHeight) {
            this.itemHeight = itemHeight;
        }
    }

    public LayoutInflater getFlater() {
        return mFlater;
    }

    public List<T> getData() {
        return mDatas;
    }

    /**
     * Empties the list without posting a refresh; the grid keeps its old cells until something
     * notifies it.
     */
    public void clear() {
        if (mDatas != null) {
            mDatas.clear();
        }
    }

    /**
     * 图片的侦听
     */
    final ResourceManager.DrawableListener mDrawableListener = new ResourceManager.DrawableListener() {
        @Override
        public void onFinish(String url, final Drawable drawable) {
            if (drawable != null) {
                try {
                    // Blocks whichever thread delivered the image for 30 ms before the result is
                    // posted.
                    Thread.sleep(30);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                refreshImage(url, drawable);
            }
        }

        /**
         * 更新具体的图片视图控件
         * 
         * @param url
         * @param drawable
         */
        private void refreshImage(String url, Drawable drawable) {
            ImageHolder holder = new ImageHolder();
            holder.url = url;
            holder.drawable = drawable;
            // obtainMessage takes a message from the shared pool and binds it to this handler, so
            // sendMessage delivers it to handleMessage below.
            Message msg = mHandler.obtainMessage(MSG_WHAT_SETIMAGE);
            msg.obj = holder;
            mHandler.sendMessage(msg);
        }
    };

    /**
     * The no-argument Handler binds to the Looper of the thread that builds the adapter, so
     * construction must happen on a Looper thread, normally the UI thread, for these updates to
     * reach the views.
     */
    final Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_WHAT_REFRESH:
                    notifyDataSetChanged();
                    break;
                case MSG_WHAT_SETIMAGE:
                    ImageHolder holder = (ImageHolder) msg.obj;
                    // findViewWithTag compares tags with equals. It matches only a cover whose tag
                    // was last set to this URL; if that cell has been rebound to another book or
                    // is off screen, nothing is found and the image is dropped. Storing the URL as
                    // the content description lets getViewImpl skip a second download when the
                    // same URL is bound again.
                    ImageView commdityCover = (ImageView) mGridView.findViewWithTag(holder.url);
                    if (commdityCover != null) {
                        commdityCover.setImageDrawable(holder.drawable);
                        commdityCover.setContentDescription(holder.url);
                    }
                    break;
                default:
                    break;
            }
        };
    };

    /**
     * Carries the URL and its drawable in one message object from the download callback to the
     * handler.
     */
    static class ImageHolder {
        String url;
        Drawable drawable;
    }

}
