/*
 * Shows an ebook's author, paper and ebook prices, publisher and ISBN in five text views. The data
 * comes from the map given to setProductObj, which must be called before the view is created,
 * because onCreateViewImpl passes mJsobj to initview.
 */
package com.dangdang.ReaderHD.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dangdang.ReaderHD.BaseFragment;
import com.dangdang.ReaderHD.R;
import com.dangdang.ReaderHD.utils.DROSUtility;

import java.util.HashMap;

public class BookStoreEbookDetailBasicInfo extends BaseFragment {
    protected final String URL_ENCODING = "utf-8";
    protected Object mJsobj;
    protected View mContextview;

    public BookStoreEbookDetailBasicInfo() {
        super();
    }

    public void setProductObj(Object obj) {
        mJsobj = obj;
    }

    @Override
    public View onCreateViewImpl(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
        mContextview = inflater.inflate(R.layout.hd_ebook_detail_basic_info, container, false);
        initview(mJsobj);
        return mContextview;
    }

    /**
     * The null test checks mJsobj but reads from object. The only caller passes mJsobj, so the two
     * are the same. The map must be a HashMap or the cast throws.
     */
    protected void initview(Object object) {
        if (mJsobj != null) {
            @SuppressWarnings("unchecked")
            HashMap<String, Object> obj = (HashMap<String, Object>) object;
            TextView textView = (TextView) mContextview
                    .findViewById(R.id.textView1);
            // String concatenation prints a missing author or publisher as the text "null". Only
            // ISBN is replaced with an empty string.
            textView.setText("作者：" + obj.get("author"));
            textView = (TextView) mContextview.findViewById(R.id.textView2);
            // Both prices are read as Strings and formatted through DROSUtility.getPrice before
            // the yuan sign is added.
            textView.setText("纸书定价：" + "¥"
                    + DROSUtility.getPrice(((String) obj.get("paperBookPrice"))));
            textView = (TextView) mContextview.findViewById(R.id.textView3);
            textView.setText("电子书价：" + "¥"
                    + DROSUtility.getPrice((((String) obj.get("price")))));
            textView = (TextView) mContextview.findViewById(R.id.textView4);
            textView.setText("出版社：" + obj.get("publisher"));
            textView = (TextView) mContextview.findViewById(R.id.textView5);
            String ISBN = (String) obj.get("ISBN");
            if (ISBN == null)
                ISBN = "";
            textView.setText("ISBN：" + ISBN);
        }
    }

    public void clearData() {

    }

    @Override
    public void onDestroyImpl() {

    }
}
