/*
 * Fills category grid cells with a book name, an optional description and a cover, on top of the
 * placeholder and image-loading rules of BaseGridAdapter. The expected total comes from
 * setDataCount and drives the base's loading spinner. Covers are requested asynchronously from
 * ResourceManager and delivered through the base's listener and handler.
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
import com.dangdang.ReaderHD.domain.SingleCategory;
import com.dangdang.ReaderHD.network.command.ResourceManager;

public class BookCategoryGridAdapter extends BaseGridAdapter<SingleCategory.SingleCategoryBook> {
    private ResourceManager mResourceM;
    /**
     * Expected total of items; it stays 0 until setDataCount is called, and 0 makes the base treat
     * loading as finished.
     */
    private int mDataCount;

    @Override
    public int initDataCount() {
        return mDataCount;
    }

    public BookCategoryGridAdapter(Context context, GridView gridView) {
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
            convertView = getFlater().inflate(R.layout.hd_book_store_books_item_rcategory, null);
            holder = new ViewHolder();
            holder.verticalLine = (ImageView) convertView.findViewById(R.id.single_book_vertical);
            holder.horizontalLine = (ImageView) convertView.findViewById(R.id.single_book_horizontal);
            holder.coverImage = (ImageView) convertView.findViewById(R.id.single_book_cover);
            holder.nameText = (TextView) convertView.findViewById(R.id.single_book_name);
            holder.descText = (TextView) convertView.findViewById(R.id.single_book_desc);
            // 由于要自适应适配，所以在这里赋予整个item项的高度
            holder.verticalLine.getLayoutParams().height = itemHeight(convertView, holder);
            convertView.setTag(holder);
        }
        // 设置垂直背景
        if (position % 2 == 0) {
            holder.verticalLine.setVisibility(View.VISIBLE);
        }
        else {
            holder.verticalLine.setVisibility(View.INVISIBLE);
        }
        SingleCategory.SingleCategoryBook sbook = getData().get(position);
        holder.nameText.setText(sbook.bookName);

        // An empty description sets "" explicitly, so a recycled cell never keeps the previous
        // book's text.
        if (!TextUtils.isEmpty(sbook.desc)) {
            holder.descText.setText(sbook.desc);
        }
        else {
            holder.descText.setText("");
        }
        // 获取图片的路径
        String url = sbook.cover;
        // The content description holds a URL only after the base handler has delivered that image
        // into this view. A recycled cell already showing cover A and bound to A again skips the
        // reload; bound to B, it shows the default cover, clears the description and requests B.
        String ctd = (String) holder.coverImage.getContentDescription();
        if (!url.equals(ctd)) {
            holder.coverImage.setImageResource(R.drawable.default_cover);
            holder.coverImage.setContentDescription(null);
            mResourceM.getImageFromAsyc(url, mDrawableListener); // 调用异步线程去下载图片,此时显示默认的封面
        }
        // The tag is set even when no download starts, and it replaces any older URL, so a late
        // reply for the previous book no longer finds this cell.
        holder.coverImage.setTag(url);
        return convertView;
    }

    /**
     * 设置每个item的高度，可以在图文混排只显示一行的情况下使用适配不同平台
     * 
     * @param convertView
     * @param holder
     */
    private int itemHeight(View convertView, ViewHolder holder) {
        // The first call measures the cover height plus the top and bottom padding of
        // single_book_citem and stores the sum; later calls return the stored value. For example,
        // a cover of 200 with 10 padding on each side gives 220.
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

    public void setDataCount(int dataCount) {
        this.mDataCount = dataCount;
    }

    class ViewHolder {
        ImageView verticalLine;
        ImageView horizontalLine;
        ImageView coverImage;
        TextView nameText;
        TextView descText;
    }
}
