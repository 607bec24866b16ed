/*
 * Fills paper-book grid cells with a name, a rating, a block of author, date and publisher, a
 * price, an optional review count and a cover. The price view is hidden when there is no price.
 * The review count shows only when the adapter type is Star. As in the other grids, the total from
 * setDataCount drives the base's placeholder spinner, and covers load asynchronously through
 * ResourceManager with the URL as the view tag.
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
import com.dangdang.ReaderHD.domain.SinglePaperBook;
import com.dangdang.ReaderHD.network.command.ResourceManager;
import com.dangdang.ReaderHD.uiframework.StarRate;
import com.dangdang.ReaderHD.utils.DROSUtility;
import com.dangdang.ReaderHD.utils.Utils;

public class BookPaperGridAdapter extends BaseGridAdapter<SinglePaperBook> {
    private View.OnClickListener mToClickListener;
    private ResourceManager mResourceM;
    private int mDataCount;
    /**
     * A null type behaves like any type other than Star, so the review count stays hidden.
     */
    private PaperType mType;

    @Override
    public int initDataCount() {
        return mDataCount;
    }

    public BookPaperGridAdapter(Context context, GridView gridView) {
        super(context, gridView);
        mResourceM = ResourceManager.getManager();
    }

    @Override
    public View getViewImpl(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (!isCreateConvertView(convertView)) {
            holder = (ViewHolder) convertView.getTag();
        }
        else {
            convertView = getFlater().inflate(R.layout.hd_book_store_books_item_paper, null);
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
            holder.totalReviewText = (TextView) convertView.findViewById(R.id.single_book_totalreview);
            convertView.setTag(holder);
        }
        // 设置垂直背景
        if (position % 2 == 0) {
            holder.verticalLine.setVisibility(View.VISIBLE);
        }
        else {
            holder.verticalLine.setVisibility(View.INVISIBLE);
        }
        SinglePaperBook sbook = getData().get(position);
        holder.nameText.setText(sbook.bookName);
        // The score is shown as given; unlike the e-book grid, 0 is not replaced by a default.
        holder.starRate.setStar(sbook.score);
        // 作者名超过11个字符时截断并加省略号
        if (!TextUtils.isEmpty(sbook.getAuthor()) && sbook.getAuthor().length() > 11) {
            sbook.setAuthor(sbook.getAuthor().substring(0, 10) + "...");
        }
        String tmpText = sbook.getAuthor() + "\n" + sbook.getPublishDate() + "\n" + sbook.getPublisher();
        holder.authorText.setText(tmpText);
        // A null or empty price hides the price view with INVISIBLE, which keeps its space. A
        // priced book restores visibility, because a recycled cell may have been hidden by an
        // earlier book.
        if (!TextUtils.isEmpty(sbook.price)) {
            holder.priceText.setText("￥" + sbook.price);
            if (holder.priceText.getVisibility() != View.VISIBLE) {
                holder.priceText.setVisibility(View.VISIBLE);
            }
        }
        else {
            holder.priceText.setVisibility(View.INVISIBLE);
        }
        // The review text comes from the totalreview string resource with the book's count
        // inserted by Utils.formatResourceText. Other types use GONE, so the view takes no space.
        if (mType != null && mType == PaperType.Star) {
            String totalReview = mContext.getString(R.string.totalreview);
            totalReview = Utils.formatResourceText(totalReview, sbook.totalReview);
            holder.totalReviewText.setText(totalReview);
            holder.totalReviewText.setVisibility(View.VISIBLE);
        }
        else {
            holder.totalReviewText.setVisibility(View.GONE);
        }
        // 获取图片的路径
        String url = DROSUtility.getPicUrl(sbook.productId, sbook.cover);
        String ctd = (String) holder.coverImage.getContentDescription();
        if (!url.equals(ctd)) {
            holder.coverImage.setImageResource(R.drawable.default_cover);
            holder.coverImage.setContentDescription(null);
            mResourceM.getImageFromAsyc(url, mDrawableListener); // 调用异步线程去下载图片
        }
        holder.coverImage.setTag(url);
        // The price view carries the book record as its tag, so the shared click listener can
        // identify the book; nothing is attached when no listener is set.
        if (mToClickListener != null) {
            holder.priceText.setTag(sbook);
            holder.priceText.setOnClickListener(mToClickListener);
        }
        return convertView;
    }

    /**
     * 设置每个item的高度，可以在图文混排只显示一行的情况下使用适配不同平台
     * 
     * @param convertView
     * @param holder
     */
    private int itemHeight(View convertView, ViewHolder holder) {
        // Here the height is read directly from the layout params of single_book_citem rather than
        // summed from cover and padding. A negative value such as WRAP_CONTENT (-2) is not stored
        // by setItemHeight but is still returned.
        int h = getItemHeight();
        if (h == 0) {
            View cItem = convertView.findViewById(R.id.single_book_citem);
            h = cItem.getLayoutParams().height;
            setItemHeight(h);
        }
        return h;
    }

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
        TextView totalReviewText;
    }

    public void setDataCount(int dataCount) {
        this.mDataCount = dataCount;
    }

    /**
     * 设置adapter显示哪种类型的数据
     * 
     * @param type
     */
    public void setType(PaperType type) {
        mType = type;
    }

    /**
     * Only Star changes rendering in this class, by showing the review count; BestSell and NewBook
     * render identically.
     */
    public enum PaperType {
        BestSell, Star, NewBook
    }
}
