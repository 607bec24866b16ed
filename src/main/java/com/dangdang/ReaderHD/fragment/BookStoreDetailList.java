/*
 * Shows a list of related books for one product inside a fragment. It fetches the list from the
 * server, turns each JSON entry into a row map, and loads cover images in the background. The
 * caller first hands over a parameter map and a continue flag through setProductObj.
 * onCreateViewImpl then builds the adapter and calls loadListData, which either reuses the cached
 * JSON response or picks one of three requests based on the product id and the "Is_relevant_book"
 * value. Network results arrive in onCommandResultMain and are posted to handler, which hides the
 * progress bar and fills mListMap. The same handler swaps in cover images once they have
 * downloaded.
 */
package com.dangdang.ReaderHD.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.dangdang.ReaderHD.BaseFragment;
import com.dangdang.ReaderHD.R;
import com.dangdang.ReaderHD.activity.BookStoreDetailActivity;
import com.dangdang.ReaderHD.activity.BookStoreShopCartActivity;
import com.dangdang.ReaderHD.log.LogM;
import com.dangdang.ReaderHD.network.RequestConstant;
import com.dangdang.ReaderHD.network.command.Command;
import com.dangdang.ReaderHD.network.command.ResourceManager;
import com.dangdang.ReaderHD.utils.DROSUtility;
import com.dangdang.ReaderHD.utils.DangdangConfig;
import com.dangdang.ReaderHD.utils.SystemLib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fragment that owns the list view, its backing row list, the request parameters and the
 * main-thread handler that every callback goes through.
 */
public class BookStoreDetailList extends BaseFragment {

    private   static final  RequestConstant.DangDang_Method SearchBooks							= RequestConstant.DangDang_Method.SearchEbookList;
    private   static final  RequestConstant.DangDang_Method SearchPaperBooks					    = RequestConstant.DangDang_Method.SearchPbookList;
    private   static final  RequestConstant.DangDang_Method GetProductRecommendList              	= RequestConstant.DangDang_Method.GetProductRecommendList;


    /**
     * Last successful response, kept so loadListData can rebuild the rows without another request.
     */
    protected JSONObject mJSONObject;
    protected  Object mJsobj;
    public final  String URL_ENCODING      = "utf-8";
    protected View view;
    protected DangdangConfig.FromStyle 				    mFromMoudle = null;
    //书库搜索关键词
    protected String mSearchWords = null;

    protected String  mTitleName			=		null;
    //传关于图书data
    protected String  mRelevaantEBook = "";
    /**
     * Row maps shown by the list; handleBookDetail fills it and the item click listener reads
     * productId and cover from it by position.
     */
    protected ArrayList<HashMap<String, Object>> mListMap = new ArrayList<HashMap<String, Object>>();
    /**
     * Bound to mListMap when initListAdapter runs; stays null until then, which is why
     * handleBookDetail checks it before notifying.
     */
    protected BookStoreDetailListAdapter mSimpleAdapter;

    private final int   MSG_WHAT_BOOK_GET_SUCCESS               	=  0;
    private final int   MSG_WHAT_BOOK_GET_FALIED                	=  1;
    private final int   MSG_WHAT_PAPER_GET_SUCCESS                  =  2;
    private final int   MSG_WHAT_SETIMAGE           	 			=  4;
    private final int 	MSG_SHOW_LOADING            				=  5;
    private final int 	MSG_SHOW_NO_DATA            				=  6;
    private final int 	MSG_WHAT_GET_DATA_NULL  					=  7;


    /**
     * Sent with both search requests; nothing in this class changes it from 1.
     */
    private int	 mPageIndex 						= 1;
    private int  PAGE_SIZE 							= 10;
    private String mProductId  =		"";

    /**
     * Must be called before the view is created, because initListAdapter reads mJsobj and
     * loadListData reads the flag during onCreateViewImpl.
     */
    public void setProductObj(Object obj, boolean flag){
        mJsobj = obj;
        mContinueFlag = flag;
    }

    @Override
    public View onCreateViewImpl(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view   =    inflater.inflate(R.layout.bs_book_store_detail_list, container,
                false);
        initListAdapter();
        return view;
    }
    /**
     * With no parameter map, only the empty-list view is shown and no request is made. Otherwise
     * mJsobj must be a HashMap whose keys give the search words, source module, relevant-book
     * marker and product id.
     */
    public void initListAdapter(){

        if (mJsobj == null){
            handler.sendEmptyMessage(MSG_SHOW_NO_DATA);
        }else{
            HashMap<String, Object> hashMap = (HashMap<String, Object>) mJsobj;
            mSearchWords = (String)hashMap.get("searchWords");
            mFromMoudle = (DangdangConfig.FromStyle)hashMap.get("frommoudle");
            mRelevaantEBook = (String)hashMap.get("Is_relevant_book");
            mProductId = (String)hashMap.get("productId");
            // The old list is emptied and a new one is created, and the adapter built next is
            // bound to the new list.
            if(mListMap.size()>0){
                mListMap.clear();
            }
            mListMap =	new ArrayList<HashMap<String, Object>>();
            // The "cover" URL is bound into a TextView, detail_list_item_cover_url, so that
            // getView can read the URL back from the row and load the image itself.
            mSimpleAdapter = new BookStoreDetailListAdapter(
                    getActivity().getApplicationContext(),
                    mListMap,
                    R.layout.book_store_detail_info_item,
                    new String[] { "bookName", "stars", "author",
                            "price", "paperBookPrice", "cover" },
                    new int[] { R.id.detail_list_item_book_name,
                            R.id.detail_list_item_book_stars,
                            R.id.detail_list_item_book_autor,
                            R.id.detail_list_item_book_price,
                            R.id.detail_list_item_book_paper_price,
                            R.id.detail_list_item_cover_url});

            // The listener is attached before loading starts, so rows are clickable as soon as the
            // first response fills them.
            ListView listView = (ListView)view.findViewById(R.id.book_detail_list);
            listView.setAdapter(mSimpleAdapter);
            listView.setOnItemClickListener(mItemOnClick);
            loadListData();

        }

    }
    /**
     * E-book search, sorted by "saled" in "desc" order, with the current page and page size; the
     * paper search below differs only in its second argument.
     */
    private void handleOptionSearchBooks() {
        sendCommand(SearchBooks, 0, 0, "desc", "saled", mSearchWords, mPageIndex, PAGE_SIZE);
    }

    private void handleOptionSearchPapers() {
        sendCommand(SearchPaperBooks, 1, 0, "desc", "saled", mSearchWords, mPageIndex, PAGE_SIZE);
    }

    /**
     * The recommend list is requested by product id alone, without search words or paging.
     */
    private void handleOptionGetRecommendList() {
        sendCommand(GetProductRecommendList, mProductId);
    }
    /**
     * The Handler is created with no arguments, so it runs on the thread that builds the fragment.
     * Network and image callbacks go through it to touch views.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Every message hides the progress bar first, so it only stays visible when
            // MSG_SHOW_LOADING is the message being handled.
            view.findViewById(R.id.progressbar_layout).setVisibility(View.GONE);
            switch (msg.what) {
                case MSG_WHAT_BOOK_GET_SUCCESS:
                    JSONObject jsonObject = (JSONObject)msg.obj;
                    mJSONObject = jsonObject;
                    handleBookDetail(jsonObject);
                    break;

                case MSG_WHAT_BOOK_GET_FALIED:
                    SystemLib.showTip(getActivity().getApplicationContext(),getString(R.string.personal_failed));
                    break;

                case MSG_WHAT_GET_DATA_NULL:
                    SystemLib.showTip(getActivity().getApplicationContext(),getString(R.string.personal_prompt_nonet));
                    break;

                case MSG_SHOW_LOADING:
                    view.findViewById(R.id.progressbar_layout).setVisibility(View.VISIBLE);
                    break;

                case MSG_SHOW_NO_DATA:
                    view.findViewById(R.id.book_list_undata).setVisibility(View.VISIBLE);
                    break;



                // Finds the row by its URL tag. If that row has been recycled for another URL,
                // findViewWithTag returns null and the downloaded image is dropped.
                case MSG_WHAT_SETIMAGE:
                    final BookStoreShopCartActivity.ImageHolder holder = (BookStoreShopCartActivity.ImageHolder) msg.obj;
                    ListView listView = (ListView)view.findViewById(R.id.book_detail_list);
                    ImageView commdityCover = (ImageView)listView.findViewWithTag(holder.url);
                    if(commdityCover != null){
                        commdityCover.setImageDrawable(holder.drawable);
                        // Storing the URL as the content description marks the image view as
                        // already showing this URL's image, which stops getView from resetting it
                        // to the default cover.
                        commdityCover.setContentDescription(holder.url);
                    }
                    break;


            }
        }
    };


    /**
     * Despite the name, it only posts the JSON to handler as a success message, so that
     * handleBookDetail runs on the handler's thread.
     */
    protected  void sendMsgToast(JSONObject Object)
    {
        if(handler != null){
            Message msg = handler.obtainMessage(MSG_WHAT_BOOK_GET_SUCCESS);
            msg.obj    = Object;
            handler.sendMessage(msg);

        }
    }




    /**
     * A transport success can still carry a failed result status. That case shows the failure tip
     * instead of parsing. Results for other actions are ignored.
     */
    private void handleSuccessResult(Command.CommandResult result, RequestConstant.DangDang_Method action) {
        Command.ResultExpCode resultCode = result.getResultCode();
        if(resultCode.getResultStatus()){
            JSONObject getJsonObject = (JSONObject) result.getResult();
            if (action == SearchBooks || action == SearchPaperBooks || action == GetProductRecommendList ) {
                sendMsgToast(getJsonObject);
            }
        }else{
            if (action == SearchBooks || action == SearchPaperBooks || action == GetProductRecommendList ) {
                handler.sendEmptyMessage(MSG_WHAT_BOOK_GET_FALIED);
            }

        }

    }

    /**
     * Only results whose type is not Success reach this method; for the three list requests it
     * shows the no-network tip.
     */
    private void handleFailedResult(Command.CommandResult result, RequestConstant.DangDang_Method action) {
        if(action == SearchBooks || action == SearchPaperBooks || action == GetProductRecommendList){
            handler.sendEmptyMessage(MSG_WHAT_GET_DATA_NULL);
        }
    }



    //集中式回调处理
    @Override
    public void onCommandResultMain(Command.CommandResult result) {
        LogM.v(" onCommandResultMain=", result.getCommand().getAction().getMethod());
        // The action decides, in the two helpers, whether this fragment reacts to the result at
        // all.
        RequestConstant.DangDang_Method action = result.getCommand().getAction();
        if (result.getResultType() == Command.CommandResult.ResultType.Success) {
            printLog(" onCommandResult="+ result.getResult());

            handleSuccessResult(result, action);
        }else{
            handleFailedResult(result, action);
        }
    }



    /**
     * SimpleAdapter that sizes itself from the list it was built with and loads each row's cover
     * from cache or asynchronously.
     */
    class BookStoreDetailListAdapter extends SimpleAdapter{

        private ResourceManager resourceM = ResourceManager.getManager();

        private ArrayList<HashMap<String, Object>> mBookList;

        public BookStoreDetailListAdapter(Context context,
                                          List<? extends Map<String, ?>> data, int resource,
                                          String[] from, int[] to) {
            super(context, data, resource, from, to);
            // Keeps the same list reference that was passed in, so rows added to that list by
            // handleBookDetail appear after notifyDataSetChanged.
            mBookList = (ArrayList<HashMap<String, Object>>) data;
        }


        @Override
        public int getCount() {
            return mBookList.size();
        }


        @Override
        public HashMap<String, Object> getItem(int position) {
            // Returns null rather than throwing for positions past the end of the list.
            return (position<mBookList.size()) ?  mBookList.get(position) : null;
        }


        @Override
        public long getItemId(int position) {
            return position;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The super call binds all text fields, including the cover URL, into the recycled or
            // new row view.
            View view = super.getView(position, convertView, parent);
            if (view != null && position < mBookList.size()) {
                ImageView imageView = (ImageView)view.findViewById(R.id.detail_list_item_book_cover);
                TextView  tv      = (TextView) view.findViewById(R.id.detail_list_item_cover_url);
                // Never null, because it comes from toString, so the null check below always
                // passes and the tag is always set.
                String imageUrl   = tv.getText().toString();
                String ctd = (String) imageView.getContentDescription();
                if (imageUrl != null) {
                    imageView.setTag(imageUrl);
                }
                Drawable drawable = resourceM.getImageFromCache(imageUrl);
                // A cache hit is shown at once. On a miss, an image view whose content description
                // already equals this URL is left alone. Any other view gets the default cover and
                // a download request, whose result comes back through mDrawableL.
                if (drawable != null) {
                    imageView.setImageDrawable(drawable);
                }else {
                    if(!imageUrl.equals(ctd)){
                        imageView.setImageResource(R.drawable.default_cover);
                        resourceM.getImageFromAsyc(imageUrl,mDrawableL);
                    }
                }
            }
            return view;
        }

    }

    /**
     * Chooses the request by product: an e-book id gives an e-book search. Otherwise
     * "relevantBook" gives the recommend list and anything else a paper-book search.
     * handleBookDetail must pick the matching array key for each case.
     */
    protected void getServerData() {
        handler.sendEmptyMessage(MSG_SHOW_LOADING);
        if(mProductId != null && !"".equals(mProductId)){
            if(DROSUtility.checkEbook(mProductId)){
                handleOptionSearchBooks();
            }else{
                if(mRelevaantEBook.equals("relevantBook")){
                    handleOptionGetRecommendList();
                }else{
                    handleOptionSearchPapers();
                }
            }
        }else{
            // A null or empty product id skips the request and shows the empty-list view.
            handler.sendEmptyMessage(MSG_SHOW_NO_DATA);
        }

    }

    protected void handleBookDetail(){
        handleBookDetail(mJSONObject);
    }
    private boolean mContinueFlag = true;
    /**
     * A false continue flag shows the empty-list view and loads nothing, even if a cached response
     * exists.
     */
    public void loadListData(){
        if(!mContinueFlag){
            handler.sendEmptyMessage(MSG_SHOW_NO_DATA);
            return;
        }
        if(mJSONObject == null){
            getServerData();
        }else{
            handleBookDetail();
        }
    }

    /**
     * Converts the response into row maps. A null response shows the no-network tip.
     */
    protected void handleBookDetail(JSONObject jsonObject){
        if(jsonObject == null){
            handler.sendEmptyMessage(MSG_WHAT_GET_DATA_NULL);
        }else{
            JSONArray bookList = null;
            // The array key follows the same three branches as getServerData: "ebookList",
            // "productList" or "paperBookList". A missing array leaves the list unchanged.
            if(DROSUtility.checkEbook(mProductId)){
                bookList = jsonObject.optJSONArray("ebookList");
            }else{
                if(mRelevaantEBook.equals("relevantBook")){
                    bookList = jsonObject.optJSONArray("productList");
                }else{
                    bookList = jsonObject.optJSONArray("paperBookList");
                }
            }
            JSONObject object = null;
            String productId = null;
            if(bookList != null){
                // An empty array shows the empty-list view, but the code below still clears the
                // rows and notifies the adapter.
                if(bookList.length() == 0){
                    handler.sendEmptyMessage(MSG_SHOW_NO_DATA);
                }

                //当当书库 每次翻页，都是重新获取10条信息，所以需要清理掉数据
                if(mPageIndex<=2){
                    mListMap.clear();
                }



                for (int i = 0; i < bookList.length(); i++) {
                    object = bookList.optJSONObject(i);
                    if(object != null){
                        productId = object.optString("productId","");
                        // Holds the eight display fields; "cover" and "productId" are also read
                        // later by the click handler.
                        HashMap<String,Object> hashMap = new HashMap<String, Object>(9);
                        hashMap.put("productId", productId);
                        hashMap.put("pid", object.optString("pid", ""));
                        // A free book gets the free label whatever its source. Otherwise relevant
                        // books use "salePrice", and search results use "price" with a label that
                        // depends on whether the current product is an e-book.
                        if(!object.optBoolean("freeBook", false)){
                            if(mRelevaantEBook.equals("relevantBook")){
                                hashMap.put("price",
                                        "当当价：¥" + DROSUtility.getPrice(object.optString("salePrice","")));
                            }else{
                                if(DROSUtility.checkEbook(mProductId)){
                                    hashMap.put("price",
                                            "电子书价：¥" + DROSUtility.getPrice(object.optString("price","")));
                                }else{
                                    hashMap.put("price",
                                            "当当价：¥" + DROSUtility.getPrice(object.optString("price","")));
                                }
                            }
                        }else{
                            hashMap.put("price", "电子书价：" + getActivity().getApplicationContext().getString(R.string.free));
                        }

                        String tempBookName = null;
                        if(mRelevaantEBook.equals("relevantBook")){
                            // Html.fromHtml strips markup from the author text, which
                            // SimpleAdapter later shows by its string form.
                            hashMap.put("author", Html.fromHtml(object.optString("authorName", "")));
                            hashMap.put("paperBookPrice","原价：¥"+ DROSUtility.getPrice(object.optString("originalPrice","")));
                            tempBookName = object.optString("productName", "");
                        }else{
                            hashMap.put("author", Html.fromHtml(object.optString("author", "")));
                            if(DROSUtility.checkEbook(mProductId)){
                                hashMap.put("paperBookPrice","纸书价：¥"+ DROSUtility.getPrice(object.optString("paperBookPrice","")));
                            }else{
                                hashMap.put("paperBookPrice","原价：¥"+ DROSUtility.getPrice(object.optString("paperBookPrice","")));
                            }

                            tempBookName = object.optString("bookName", "");
                        }


                        // Cuts the name at the last occurrence of the marker and drops everything
                        // after it. For example, "Title(电子书) vol2" becomes "Title", and a name
                        // without the marker is kept whole.
                        int pos = tempBookName.lastIndexOf("(电子书)");
                        String bookName;

                        if ( pos != -1 ) {
                            bookName = tempBookName.substring(0, pos);
                        } else {
                            bookName = tempBookName;
                        }
                        hashMap.put("bookName", bookName);
                        hashMap.put("cover", DROSUtility.getPicUrl(productId, object.optString("cover", null)));
                        // Entries without a "score" get a default rating of "4".
                        hashMap.put("stars",object.optString("score","4"));

                        mListMap.add(hashMap);

                    }
                }

                // The adapter reads the list directly, so this call is what makes the new rows
                // visible.
                if(mSimpleAdapter != null){
                    mSimpleAdapter.notifyDataSetChanged();
                }

            }

        }
    }



    protected AdapterView.OnItemClickListener mItemOnClick = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                                int position, long id) {
            // Ignores clicks past the end of the list and rows that have no productId.
            if (position < mListMap.size() && mListMap.get(position).get("productId") != null) {
                startProductDetail(position);
            }

        }
    };

    /**
     * Opens the detail screen for the clicked row, passing productId, an empty pid, the cover URL
     * and the source module in a serializable BookInfoObject under "book_object".
     */
    private void startProductDetail(int position) {

        BookStoreDetailActivity.BookInfoObject  moduleDetail = new BookStoreDetailActivity.BookInfoObject();
        HashMap<String,Object> hashMap = new HashMap<String, Object>(3);
        String eBookProductId = (String)mListMap.get(position).get("productId");

        // Clicking the product this list belongs to does nothing, so its own detail page is not
        // opened again.
        if (mProductId.equals(eBookProductId)){
            return;
        }

        String  coverUrl = (String)mListMap.get(position).get("cover");
        hashMap.put("productId",eBookProductId);
        hashMap.put("pid", "");
        hashMap.put("cover",coverUrl);

        hashMap.put("fromModle", mFromMoudle);

        moduleDetail.mHashMap = hashMap;
        Intent intent = new Intent(getActivity().getApplicationContext(), BookStoreDetailActivity.class);
        Bundle mBundle = new Bundle();
        mBundle.putSerializable("book_object",moduleDetail);
        intent.putExtras(mBundle);
        // An external source starts the activity from the application context, which needs
        // FLAG_ACTIVITY_NEW_TASK because that context is not an Activity.
        if(mFromMoudle == DangdangConfig.FromStyle.EXTERNAL){
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getActivity().getApplicationContext().startActivity(intent);
        }else{
            nextActivity(intent);
        }

    }

    public void clearData(){

    }

    /**
     * Receives finished cover downloads. A null drawable is ignored, so that row keeps the default
     * cover.
     */
    final ResourceManager.DrawableListener mDrawableL = new ResourceManager.DrawableListener() {

        @Override
        public void onFinish(String url, Drawable drawable) {
            if (drawable != null) {
                try {
                    // The pause runs on whichever thread calls onFinish, before the result is
                    // handed to handler.
                    Thread.sleep(30);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                refreshImage(url, drawable);
            }
        }

        // Packs the URL and drawable into an ImageHolder so the MSG_WHAT_SETIMAGE case can find
        // the row by its URL tag.
        private void refreshImage(String url, Drawable drawable) {
            BookStoreShopCartActivity.ImageHolder holder = new BookStoreShopCartActivity.ImageHolder();
            holder.url = url;
            holder.drawable = drawable;
            Message msg = handler.obtainMessage(MSG_WHAT_SETIMAGE);
            msg.obj = holder;
            handler.sendMessage(msg);
        }
    };
    @Override
    public void onDestroyImpl() {

    }

}
