/*
 * Shows a paper book's details in a tab host with three tabs: basic info, product details and
 * catalog. The three content layouts are inflated into one shared tab content container, and each
 * tab is bound to a view id inside them. onCreateViewImpl builds the tabs, opens the first one,
 * then calls initview with the map given earlier to setProductObj. initview fills the basic
 * fields, the HTML catalog and three optional recommendation texts, and shows a no-data view where
 * nothing can be displayed.
 */
package com.dangdang.ReaderHD.fragment;

import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.dangdang.ReaderHD.BaseFragment;
import com.dangdang.ReaderHD.R;
import com.dangdang.ReaderHD.utils.DRUiUtility;

import java.util.HashMap;

public class BookStorePaperDetailBasicInfo extends BaseFragment implements TabHost.OnTabChangeListener {
    public final String URL_ENCODING = "utf-8";
    protected View mContextView;
    protected Object mJsobj;
    protected TabHost mTabHost;
    /**
     * 40 density-independent units in pixels, truncated to an int; on a density of 2.0 this is 80.
     * It is worked out once, when the fragment is constructed.
     */
    protected int mTitleH = (int) (40 * DRUiUtility.getDensity());

    public BookStorePaperDetailBasicInfo() {
        super();
    }

    public void setProductObj(Object obj) {
        mJsobj = obj;
    }

    @Override
    public View onCreateViewImpl(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
        mContextView = inflater.inflate(R.layout.hd_paper_detail_basic_info,
                container, false);
        @SuppressWarnings("unchecked")
        HashMap<String, Object> obj = (HashMap<String, Object>) mJsobj;
        mTabHost = (TabHost) mContextView.findViewById(R.id.book_store_detail_tab);
        // A TabHost found with findViewById must be set up before addTab, or adding tabs fails.
        mTabHost.setup();
        TabWidget tabWidget = mTabHost.getTabWidget();
        tabWidget.setStripEnabled(false);
        LayoutInflater inflater_tab = LayoutInflater.from(getActivity().getApplicationContext());
        // All three layouts go into the same container, so the view ids used by createTab and
        // initview must be unique across them.
        inflater_tab.inflate(R.layout.bs_detail_basic_info, mTabHost.getTabContentView());
        inflater_tab.inflate(R.layout.bs_product_detail_info, mTabHost.getTabContentView());
        inflater_tab.inflate(R.layout.bs_detail_catalog_info, mTabHost.getTabContentView());
        createTab("0", "基本信息", R.id.book_detail_basic_info);
        createTab("1", "商品详情", R.id.bs_product_content);
        createTab("2", "目录", R.id.bs_catalog_content);
        mTabHost.setOnTabChangedListener(this);
        mTabHost.setCurrentTab(0);
        initview(obj);
        return mContextView;
    }

    private void createTab(String tabSpc, String text, int viewId) {
        // The tag string is the id that onTabChanged receives, and viewId is the content view
        // shown for that tab.
        mTabHost.addTab(mTabHost.newTabSpec(tabSpc).setIndicator(createTabView(text)).setContent(viewId));
    }

    private View createTabView(String text) {
        // Inflated with no parent, so the indicator gets its layout parameters from the TabWidget
        // when the tab is added.
        View view = LayoutInflater.from(getActivity().getApplicationContext()).inflate(R.layout.tab_indicator, null);
        TextView tv = (TextView) view.findViewById(R.id.tv_tab);
        tv.setText(text);
        return view;
    }

    protected void initview(HashMap<String, Object> obj) {
        if (obj != null) {
            TextView textView = (TextView) mContextView
                    .findViewById(R.id.textView1);
            textView.setText("作者：" + obj.get("author"));
            textView = (TextView) mContextView.findViewById(R.id.textView2);
            // Prices are shown as received, with no formatting, and a missing key prints as
            // "null".
            textView.setText("纸书定价：" + "¥" + (String) obj.get("originalprice"));
            textView = (TextView) mContextView.findViewById(R.id.textView3);
            textView.setText("当当价：" + "¥" + (String) obj.get("price"));
            textView = (TextView) mContextView.findViewById(R.id.textView4);
            textView.setText("出版社：" + obj.get("publisher"));
            textView = (TextView) mContextView.findViewById(R.id.textView5);
            textView.setText("版  次：" + obj.get("versionnum"));
            textView = (TextView) mContextView.findViewById(R.id.textView6);
            textView.setText("页  数：" + obj.get("numberofpages"));
            textView = (TextView) mContextView.findViewById(R.id.textView7);
            textView.setText("字  数：" + obj.get("numberofwords"));
            textView = (TextView) mContextView.findViewById(R.id.textView8);
            textView.setText("印刷时间：" + obj.get("printdate"));
            textView = (TextView) mContextView.findViewById(R.id.textView9);
            textView.setText("开  本：" + obj.get("productsize"));
            textView = (TextView) mContextView.findViewById(R.id.textView10);
            textView.setText("纸  张：" + obj.get("paperquality"));
            textView = (TextView) mContextView.findViewById(R.id.textView11);
            textView.setText("印  次：" + obj.get("printcopy"));
            textView = (TextView) mContextView.findViewById(R.id.textView12);
            textView.setText("ISBN：" + obj.get("isbn"));
            textView = (TextView) mContextView.findViewById(R.id.textView13);
            textView.setText("包  装：" + obj.get("binding"));

            ScrollView tempCatalog = (ScrollView) mContextView.findViewById(R.id.catalog);
            tempCatalog.setVerticalScrollBarEnabled(false);
            tempCatalog.setHorizontalScrollBarEnabled(false);
            textView = (TextView) mContextView.findViewById(R.id.bs_detail_catalog);
            String catalog = (String) obj.get("catalog");
            if (catalog == null) {
                catalog = "";
            }
            // The catalog is HTML. A missing catalog becomes an empty string, so the no-data view
            // below is shown instead of a blank tab.
            Spanned sp = Html.fromHtml(catalog);
            if (sp == null) {
                textView.setText("");
            } else {
                textView.setText(sp);
            }
            // Tests the text actually shown, so a catalog whose markup has no visible text also
            // counts as empty.
            if (textView.getText().toString().equals("")) {
                mContextView.findViewById(R.id.book_info_undata).setVisibility(View.VISIBLE);
            } else {
                mContextView.findViewById(R.id.book_info_undata).setVisibility(View.GONE);
            }

            TextView EditorInfo = (TextView) mContextView.findViewById(R.id.bs_detail_recommed_info);
            // A recommendation is shown only when it is longer than one character. Its HTML is
            // turned into plain text by toString, so links and styling are dropped.
            if (obj.get("editorRecommend") != null && ((String) obj.get("editorRecommend")).length() > 1) {
                EditorInfo.setVisibility(View.VISIBLE);
                Spanned recommendInfo = Html.fromHtml((String) obj.get("editorRecommend"));
                EditorInfo.setText(recommendInfo.toString());
            } else {
                EditorInfo.setVisibility(View.GONE);
            }
            TextView RecommendInfo = (TextView) mContextView.findViewById(R.id.bs_detail_comment_info);
            if (obj.get("massmediaRecommend") != null && ((String) obj.get("massmediaRecommend")).length() > 1) {
                RecommendInfo.setVisibility(View.VISIBLE);
                Spanned recommendMass = Html.fromHtml((String) obj.get("massmediaRecommend"));
                RecommendInfo.setText(recommendMass.toString());
            } else {
                RecommendInfo.setVisibility(View.GONE);
            }

            TextView AthorInfo = (TextView) mContextView.findViewById(R.id.bs_detail_auth_info);
            if (obj.get("authorIntroduce") != null && ((String) obj.get("authorIntroduce")).length() > 1) {
                AthorInfo.setVisibility(View.VISIBLE);
                Spanned recommendAuthor = Html.fromHtml((String) obj.get("authorIntroduce"));
                AthorInfo.setText(recommendAuthor.toString());
            } else {
                AthorInfo.setVisibility(View.GONE);
            }

            // When none of the three recommendation texts is visible, the product-details tab
            // shows its no-data view in place of the detail container.
            if (EditorInfo.getVisibility() == View.GONE
                    && RecommendInfo.getVisibility() == View.GONE
                    && AthorInfo.getVisibility() == View.GONE) {
                mContextView.findViewById(R.id.book_detail_info_undata).setVisibility(View.VISIBLE);
                mContextView.findViewById(R.id.detail_info).setVisibility(View.GONE);
            } else {
                mContextView.findViewById(R.id.book_detail_info_undata).setVisibility(View.GONE);
                mContextView.findViewById(R.id.detail_info).setVisibility(View.VISIBLE);
            }

        }
    }

    @Override
    public void onTabChanged(String tabId) {
    }

    public void clearData() {

    }

    @Override
    public void onDestroyImpl() {

    }
}
