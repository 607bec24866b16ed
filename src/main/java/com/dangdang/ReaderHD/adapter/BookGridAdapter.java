/*
 * Fills book-store grid cells with a name, a star rating, a block of author, date and publisher, a
 * price or free label, and a cover. Behaviour here differs from BaseGridAdapter's other subclasses
 * in two ways. Until a positive total is set with setDataCount, getViewImpl builds nothing. An
 * optional click listener is attached to the price, with the book record as its tag. Covers are
 * loaded asynchronously through ResourceManager and the base's listener.
 */
package com.dangdang.ReaderHD.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dangdang.ReaderHD.R;
import com.dangdang.ReaderHD.domain.SingleBook;
import com.dangdang.ReaderHD.network.command.ResourceManager;
import com.dangdang.ReaderHD.uiframework.StarRate;
import com.dangdang.ReaderHD.utils.DROSUtility;

public class BookGridAdapter extends BaseGridAdapter<SingleBook> {
    private View.OnClickListener mToClickListener;
    private ResourceManager mResourceM;
    /**
     * Expected total of items, also used here as a gate on drawing cells.
     */
    private int mDataCount;

    @Override
    public int initDataCount() {
        return mDataCount;
    }

    public BookGridAdapter(Context context, GridView gridView) {
        super(context, gridView);
        mResourceM = ResourceManager.getManager();
    }

    /** 获得要显示的免费字符串 */
    private String freeText = mContext.getResources().getString(R.string.free);

    @Override
    public View getViewImpl(int position, View convertView, ViewGroup parent) {
        View view = null;
        // While the total is 0 or negative, no cell is built and null is returned for the
        // position.
        if (mDataCount > 0) {
            ViewHolder holder;
            if (!isCreateConvertView(convertView)) {
                holder = (ViewHolder) convertView.getTag();
            }
            else {
                convertView = getFlater().inflate(R.layout.hd_book_store_books_item, null);
                holder = new ViewHolder();
                holder.verticalLine = (ImageView) convertView.findViewById(R.id.single_book_vertical);
                holder.horizontalLine = (ImageView) convertView.findViewById(R.id.single_book_horizontal);
                holder.coverImage = (ImageView) convertView.findViewById(R.id.single_book_cover);
                holder.nameText = (TextView) convertView.findViewById(R.id.single_book_name);
                holder.authorText = (TextView) convertView.findViewById(R.id.single_book_author);
                holder.priceText = (TextView) convertView.findViewById(R.id.single_book_price);
                holder.starRate = (StarRate) convertView.findViewById(R.id.single_book_ratingbar);
                holder.publishDateText = (TextView) convertView.findViewById(R.id.single_book_publishdate);
                holder.publisherText = (TextView) convertView.findViewById(R.id.single_book_publisher);
                convertView.setTag(holder);
            }
            // 设置垂直背景
            if (position % 2 == 0) {
                holder.verticalLine.setVisibility(View.VISIBLE);
            }
            else {
                holder.verticalLine.setVisibility(View.INVISIBLE);
            }
            SingleBook sbook = getData().get(position);
            holder.nameText.setText(sbook.getBookName());
            // A score of 0 is shown as four stars, so unrated books never appear empty.
            int score = (sbook.score != 0) ? sbook.score : 4;
            holder.starRate.setStar(score); // 没有评分时默认4星
            // 作者名超过11个字符时截断并加省略号
            if (!TextUtils.isEmpty(sbook.getAuthor()) && sbook.getAuthor().length() > 11) {
                sbook.setAuthor(sbook.getAuthor().substring(0, 10) + "...");
            }
            // Java string concatenation writes null fields as the text "null".
            String tmpText = sbook.getAuthor() + "\n" + sbook.getPublishDate() + "\n" + sbook.getPublisher();
            holder.authorText.setText(tmpText);
            // Free books show the free label; all others show the yen sign followed by the price
            // as stored.
            if (sbook.freeBook) {
                holder.priceText.setText(freeText);
            }
            else {
                holder.priceText.setText("￥" + sbook.price);
            }
            // 获取图片的路径
            String url = DROSUtility.getPicUrl(sbook.getProductId(), sbook.cover);
            String ctd = (String) holder.coverImage.getContentDescription();
            if (!url.equals(ctd)) {
                holder.coverImage.setImageResource(R.drawable.default_cover);
                holder.coverImage.setContentDescription(null);
                mResourceM.getImageFromAsyc(url, mDrawableListener); // 调用异步线程去下载图片
            }
            holder.coverImage.setTag(url);
            // The book record is put in the price view's tag so the shared listener can tell which
            // book was clicked; without a listener neither the tag nor the listener is set.
            if (mToClickListener != null) {
                holder.priceText.setTag(sbook);
                holder.priceText.setOnClickListener(mToClickListener);
            }
            view = convertView;
        }
        return view;
    }

    /**
     * 设置每个item的高度，可以在图文混排只显示一行的情况下使用适配不同平台
     * 
     * @param convertView
     * @param holder
     */
    private int itemHeight(View convertView, ViewHolder holder) {
        // Measures the cover height plus the vertical padding of single_book_citem once and caches
        // it through setItemHeight; later calls return the cached value.
        int h = getItemHeight();
        if (h == 0) {
            View cItem = convertView.findViewById(R.id.single_book_citem);
            // 由于单个View控件如果分配的高度小于总高度，会致使控件压缩后，图片产生不显示的问题，即当尺寸发生改变时，图片默认被压缩，不显示，所以这里显示的调用一次图片控件的高度。
            int h1 = holder.coverImage.getLayoutParams().height;
            // 获得上下padding值，因为在布局上设置了所以只管获取
            int pad = cItem.getPaddingBottom() + cItem.getPaddingTop();
            h = pad + h1;
            setItemHeight(h);
        }
        return h;
    }

    /**
     * Must be set before cells are bound; cells already drawn pick it up only when they are bound
     * again.
     */
    public void setToClickListener(View.OnClickListener clickListener) {
        mToClickListener = clickListener;
    }

    class ViewHolder {
        ImageView verticalLine;
        ImageView horizontalLine;
        ImageView coverImage;
        TextView nameText;
        TextView authorText;
        TextView priceText;
        StarRate starRate;
        TextView publishDateText;
        TextView publisherText;
    }

    /**
     * Setting a positive total both enables cell drawing and fixes the point at which the base
     * hides the loading spinner.
     */
    public void setDataCount(int dataCount) {
        this.mDataCount = dataCount;
    }
}
