/*
 * Drives the book store home screen: one combined request fetches the banner, recommended, free,
 * advert and time-limited sections, and the reply is split and rendered section by section.
 * onCommandResult checks the request tag and the result status, parses the reply and posts it
 * through mHandler, whose handleMessage calls parseContent to fill each area of the layout. The
 * banner gallery, the rotating advert line and the two fixed time-limited tiles keep their state
 * in fields (mBannersArray, mImageUrls, mAdJSONArray, mAdPosition) that the click handlers and
 * onProgress read later. A refresh cancels the gallery and pending commands, then sends the same
 * request again, and the list and banner parsers replace the views and adapters they built before.
 */
package com.dangdang.ReaderHD.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dangdang.ReaderHD.BaseActivity;
import com.dangdang.ReaderHD.BaseStoreActivity;
import com.dangdang.ReaderHD.R;
import com.dangdang.ReaderHD.adapter.ImageSwithcerAdapter;
import com.dangdang.ReaderHD.adapter.LimitTimeAdapter;
import com.dangdang.ReaderHD.adapter.LoadingAdapter;
import com.dangdang.ReaderHD.domain.BookStoreListModule;
import com.dangdang.ReaderHD.log.LogM;
import com.dangdang.ReaderHD.network.RequestConstant;
import com.dangdang.ReaderHD.network.command.Command;
import com.dangdang.ReaderHD.network.command.ResourceManager;
import com.dangdang.ReaderHD.uiframework.BookStoreAdInfoDialog;
import com.dangdang.ReaderHD.uiframework.GuideGallery;
import com.dangdang.ReaderHD.uiframework.GuideGalleryView;
import com.dangdang.ReaderHD.uiframework.HorizontialListView;
import com.dangdang.ReaderHD.uiframework.StarRate;
import com.dangdang.ReaderHD.umeng.UmengStatistics;
import com.dangdang.ReaderHD.utils.DROSUtility;
import com.dangdang.ReaderHD.utils.DangdangConfig;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself with the banner gallery through SetTimerOb in createGallery, so onProgress is
 * the TimerStatus callback that rotates the advert line.
 */
public class BookStoreHomeActivity extends BaseStoreActivity implements LoadingAdapter.LoadMoreListener, GuideGallery.TimerStatus  {

	/**
	 * The combined home request is sent under this method, and onCommandResult only parses replies
	 * whose action equals it.
	 */
	final protected RequestConstant.DangDang_Method MultiActionOfGetArticles = RequestConstant.DangDang_Method.MultiActionOfPublic;
	final protected RequestConstant.DangDang_Method Guessulike = RequestConstant.DangDang_Method.Guessulike;
	final protected RequestConstant.DangDang_Method HomeUniqueBookList = RequestConstant.DangDang_Method.HomeUniqueBookList;
	//////////log tag
	private final String TAG = "BookStoreHomeActivity";
	protected TextView mAdTextView;
	public GuideGalleryView mGuideGalleryView = null;
	/**
	 * mPageIndex and mPageCount are written into every list section of the request; checkHaveMore
	 * compares their product with mCount, e.g. 1 * 100 < 250 means more pages remain.
	 */
	protected int mPageIndex = 1;
	protected int mPageCount = 100;
	/**
	 * Computed once at construction from mPageCount, which is declared above and so already holds
	 * 100; later changes to mPageCount do not change this string.
	 */
	public final String PAGE_SIZE = Integer.toString(mPageCount);
	protected int mCount = 0;
	/**
	 * Advert entries from the Ad section; mAdPosition indexes the one currently on the advert line
	 * and wraps in onProgress.
	 */
	protected JSONArray mAdJSONArray = null;
	/**
	 * Banner entries from the last parsed Banner section; clickBanner indexes it with the gallery
	 * position, and mImageUrls holds their img values in the same order.
	 */
	protected JSONArray mBannersArray = null;
	
	protected int mAdPosition = 0;
	
	///GalleryView上的图片
	protected ArrayList<String> mImageUrls;	
	
	private LoadingAdapter mAttentionAdapter;
	private HorizontialListView mAttentionListview;
	private LoadingAdapter mRecommendAdapter;
	private HorizontialListView mRecommendListview;
	
	private ResourceManager mResManager = ResourceManager.getManager();
	
	//handler 消息定义，包括推荐图书，图标
	private final int MSG_WHAT_MULTI_GET_SUCCESS = 0;
	private final int MSG_WHAT_MULTI_GET_FAILED = 1;
	private final int MSG_WHAT_LEFT_IMAGE = 2;
	private final int MSG_WHAT_RIGHT_IMAGE = 3;
	private final int MSG_WHAT_BANNER_CLICK = 4;
	private final int MSG_WHAT_GUESSY_GET_SUCCESS = 5;
	private final int MSG_WHAT_ATTENTION_GET_SUCCESS = 6;
	/**
	 * handler ,接收下载到的图书信息及图片信息
	 */
	@SuppressLint("HandlerLeak")
	protected final Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(android.os.Message msg) {
			// Every message hides the loading indicator first, including cover-image and
			// banner-click messages.
			hideLoading();
			switch(msg.what)
			{
			case MSG_WHAT_MULTI_GET_SUCCESS:
				hideLoading();
				JSONObject jsonobj = (JSONObject)msg.obj;
				parseContent(jsonobj);
				break;
			case MSG_WHAT_MULTI_GET_FAILED:
				hideLoading();
				
				break;
			case MSG_WHAT_LEFT_IMAGE:
				ImageView left = (ImageView)findViewById(R.id.limit_cover);
                left.setImageDrawable((Drawable)msg.obj);
				break;
			case MSG_WHAT_RIGHT_IMAGE:
				ImageView right = (ImageView)findViewById(R.id.limit_cover_right);
                right.setImageDrawable((Drawable)msg.obj);
				break;
			case MSG_WHAT_BANNER_CLICK:
			{
				// Reduces the position into the banner range; with 5 images a position of 7
				// becomes 2, is logged as rotate_special_3 and is used as index 2 in clickBanner.
				msg.arg1%=mImageUrls.size(); 
				int special_num =  msg.arg1+1;
				UmengStatistics.onEvent(getApplication(), "rotate_special_"+special_num);
				clickBanner(msg.arg1);
			}
				break;
			case MSG_WHAT_GUESSY_GET_SUCCESS:
				parsesLikeList((String)msg.obj);
				break;
			case MSG_WHAT_ATTENTION_GET_SUCCESS:
				parsesAttentionList((String)msg.obj);
				break;
				default:
					break;
			}
		}
	};
	
	
	  /**
     * 图标的url回调接口
     */
    final ResourceManager.DrawableListener mDrawableL = new ResourceManager.DrawableListener() {
        @Override
		public void onFinish(String url, Drawable drawable) {
        	// Matches the finished URL against the tags that showLimitImage set on the two tiles
        	// before starting the download, so each cover reaches its own slot; a null drawable or
        	// a URL matching neither tag posts nothing.
        	RelativeLayout left = (RelativeLayout) findViewById(R.id.book_store_popular_left);
        	RelativeLayout right = (RelativeLayout)findViewById(R.id.book_store_popular_right);
        	Message msg = new Message();
            if (drawable != null && url.equalsIgnoreCase((String) left.getTag())) {
                msg.what = MSG_WHAT_LEFT_IMAGE;
                msg.obj = drawable;
                mHandler.sendMessage(msg);
            }
            else if (drawable != null && url.equalsIgnoreCase((String)right.getTag()))
            {
            	 msg.what = MSG_WHAT_RIGHT_IMAGE;
                 msg.obj = drawable;
                 mHandler.sendMessage(msg);
            }
        }
    };

    

	/**
	 * Shared by the limited, free and recommended horizontal lists; each list logs its own event
	 * name and then opens the detail page for the tapped entry.
	 */
	protected AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			switch(parent.getId()){
			case (R.id.bs_home_limit_list):
			case (R.id.bs_home_free_list):
			case (R.id.bs_home_recommend_list):
			{
				if(parent.getId() ==R.id.bs_home_recommend_list) {
					     UmengStatistics.onEvent(getApplication(), "editor_recommend");
					}else  if(parent.getId() == R.id.bs_home_limit_list) {
						UmengStatistics.onEvent(getApplication(), "Flash_sale");
					}else if(parent.getId() == R.id.bs_home_free_list) {
						UmengStatistics.onEvent(getApplication(), "freebook");
					}
				LoadingAdapter apter = (LoadingAdapter)parent.getAdapter();
					// Positions past the adapter's data are ignored; entries are maps holding
					// book_productId and book_image_url.
					if(apter.getData().size() > position)
					{
						ArrayList<HashMap<String, Object>> listMap = (ArrayList<HashMap<String, Object>>)apter.getData();
						HashMap<String, Object> hashMap = listMap.get(position);
						startProductDetail((String)hashMap.get("book_productId"), (String)hashMap.get("book_image_url"));
					}
			}
				break;
				default:
					break;
			}
		}
	};
	
	/**
	 * Handles the advert line and the two fixed time-limited tiles; each tile reads its product id
	 * from a TextView and its cover URL from its tag, both filled in by showLimitImage.
	 */
	protected View.OnClickListener mOnClickListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case(R.id.notifytext):
				showAdInfo();
				break;
			case(R.id.book_store_popular_left):
			{
				UmengStatistics.onEvent(getApplication(), "Flash_sale");
				View relative = findViewById(R.id.book_store_popular_left);
				TextView productId = (TextView)findViewById(R.id.bs_book_product_id);  
				startProductDetail((String)productId.getText(), (String)relative.getTag());
			}
				break;
			case(R.id.book_store_popular_right):
			{
				UmengStatistics.onEvent(getApplication(), "Flash_sale");
				View layout = findViewById(R.id.book_store_popular_right);
				TextView productId = (TextView)findViewById(R.id.bs_book_product_rid);
				startProductDetail((String)productId.getText(), (String)layout.getTag());
			}
				break;
				default:
					break;
			}
		}
		
	};
	
    @Override 
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {         
            return super.onKeyDown(keyCode, event);
    }

    ////////////////////////////////////////////////////////
	@Override
	protected void onCreateImpl(Bundle savedInstanceState) {
		// Inflates the home layout before initData, since the parsers later look up their views in
		// it.
		createBSTileBar(R.layout.hd_book_store_home, BaseActivity.TabStyle.REFRESH_SEARCH);
		showLoading();
		initData();
	}
	
	
    @Override
    public void onRefreshEvent(View v)
    {
    	// Stops the current banner gallery before the new request, because parseBanner builds a
    	// fresh gallery and switch timer for the reply.
    	cancel();
    	cancelCommanding();
    	showLoading();
    	initData();
    }
    
    
    
    @Override
	public void showLoading() {
    	// The parent activity must be a BookStoreHomeGroupActivity; any other parent makes this
    	// cast throw ClassCastException.
    	BookStoreHomeGroupActivity groupAct = (BookStoreHomeGroupActivity) getParentActivity();
    	groupAct.showLoading();
	}

	@Override
	public void hideLoading() {
		BookStoreHomeGroupActivity groupAct = (BookStoreHomeGroupActivity) getParentActivity();
    	groupAct.hideLoading();
	}

   
	@Override
	public void onPause() {
		super.onPause();
		// The gallery exists only after a Banner section with entries has been parsed, hence the
		// null check here and in onResume.
		if(mGuideGalleryView != null){
			mGuideGalleryView.pause();
		}
		UmengStatistics.onPause(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if(mGuideGalleryView != null){
			mGuideGalleryView.resume();
		}
		UmengStatistics.onResume(this);
	}

	protected void cancel(){
		if(mGuideGalleryView != null)
			mGuideGalleryView.cancel();
	} 
	
	
    
	/**
	 * 跳转图书详情界面
	 */
	private void startProductDetail(String productId, String cover) {
		// The product id and cover URL travel to the detail screen inside a serializable
		// BookInfoObject under the extra key book_object.
		BookStoreDetailActivity.BookInfoObject obj = new BookStoreDetailActivity.BookInfoObject();
		HashMap<String, Object> hashMap = new HashMap<String, Object>(3);
		hashMap.put("productId", productId);
		hashMap.put("cover", cover);

		obj.mHashMap = hashMap;
		Intent intent = new Intent(this, BookStoreDetailActivity.class);

		Bundle bundle = new Bundle();
		bundle.putSerializable("book_object", obj);
		intent.putExtras(bundle);
		nextActivity(intent);
	}
	
	/**点击Banner跳资源列表
	*@param id	图书列表对应的栏目ID
	*@param title	标题
	*/
    private void startResList(String id, String title){
    	// clickBanner passes null when columnId is missing, and then no screen is opened.
    	if(id!=null){
            Intent intent = new Intent(this,BookResListActivity.class);
            intent.putExtra("ColumnId", id);
            intent.putExtra("title", title);
            nextActivity(intent);
    	}
    }
    
  	/**点击Banner跳资源列表
  	*@param id	资源列表对应的内容ID
  	*@param title	标题
  	*/
      private void startPaperResList(String id, String title){
      	if(id!=null){
              Intent intent = new Intent(this,BookResListActivity.class);
              intent.putExtra("cotentId", id);
              intent.putExtra("title", title);
              nextActivity(intent);
      	}
      }

	protected void initData() {
		// The trailing tag_book_load argument is what onCommandResult checks as the last command
		// parameter.
		sendCommand(MultiActionOfGetArticles,getBookMultiUrl(),"tag_book_load");
	}
	
	public String getBookMultiUrl(){
		// Builds five sections named Banner, Recommend, Free, Ad and Time, joined by @@@; each
		// name is followed by a URL-encoded <<< and then key,,value pairs separated by ;;. The
		// list sections carry mPageIndex and PAGE_SIZE, and the column codes come from
		// DangdangConfig.
		return "&field=Banner" + URLEncoder.encode("<<<")+ "action,,block;;returnType,,json;;code,,iPadV2_ebookADbanner"
				+ "@@@Recommend" + URLEncoder.encode("<<<")+ "action,,recommendBookList;;deviceType,,androidpad;;pageNum,,"+mPageIndex+";;pageSize,,"+PAGE_SIZE
				+ "@@@Free" + URLEncoder.encode("<<<")+ "action,,bookList;;deviceType,,androidpad;;pageNum,,"+mPageIndex+";;pageSize,,"+PAGE_SIZE+";;customSort,,true;;columnCode,,"+DangdangConfig.getFreeBookCode()
				+ "@@@Ad" + URLEncoder.encode("<<<")+ "action,,getArticles;;columnId,,"+DangdangConfig.getEBookHomeAd()
				+ "@@@Time" + URLEncoder.encode("<<<")+ "action,,bookList;;deviceType,,androidpad;;pageNum,,"+mPageIndex+";;pageSize,,"+PAGE_SIZE+";;columnCode,,"
				+DangdangConfig.getHomeTimelimit();
	}


	/**
	 * 更新gallery指示点的位置
	 * @param cur
	 */
	public void changePointView(int cur)
	{
		// Requires the gallery built by createGallery; before a banner is parsed mGuideGalleryView
		// is still null.
		mGuideGalleryView.changePointView(cur);
	}
	
	/**
	 * 释放一些资源
	 */
    @Override
    protected void onDestroyImpl() {
    	// Stops the gallery, then clears and drops both adapters built by the free and recommended
    	// parsers.
    	cancel();
        if(mAttentionAdapter != null) {
        	mAttentionAdapter.clearData();
        	mAttentionAdapter = null;
        }
        
        if(mRecommendAdapter != null) {
        	mRecommendAdapter.clearData();
        	mRecommendAdapter = null;
        }
        
    }
    
    
    
    
    @Override
    public void onCommandResult(Command.CommandResult result) {
    	RequestConstant.DangDang_Method action = result.getCommand().getAction();
    	Object[] params = result.getCommand().getParameters();
    	// The tag is the last parameter the command was sent with; replies carrying any other tag
    	// become a failure message instead of being parsed.
    	if(!((String)params[params.length - 1]).equals("tag_book_load")) {
    		sendMsgFailed();
    		return;
    	}

    	if (result.getResultType() != Command.CommandResult.ResultType.Success) {
    		sendMsgFailed();
    		return;
    	}
    	// Only the combined request is parsed; its string reply becomes a JSONObject, and a parse
    	// error posts the failure message instead.
    	if (action == MultiActionOfGetArticles) {
    		String muResult = (String) result.getResult();
    		try {
    			JSONObject jsObject_result = new JSONObject(muResult);
    			sendMsgSuc(jsObject_result);
    		} catch (Exception e) {
    			sendMsgFailed();
    			e.printStackTrace();
    		}
    	}
    }
    
    protected void parsesLikeList(String like) {}
    
    public void parsesAttentionList(String attention) {}
    
    // 消息发给handler,用以更新界面
    protected void sendMsgFailed() {
        // Posting to mHandler moves the view updates into handleMessage on the handler's thread
        // instead of running them in the caller.
        Message msg = mHandler.obtainMessage(MSG_WHAT_MULTI_GET_FAILED);
        mHandler.sendMessage(msg);
    }

    protected void sendMsgSuc(JSONObject jsObject) {
        Message msg = mHandler.obtainMessage(MSG_WHAT_MULTI_GET_SUCCESS);
        msg.obj = jsObject;
        mHandler.sendMessage(msg);
    }
    
    protected void sendMsgSuc(String like) {
        Message msg = mHandler.obtainMessage(MSG_WHAT_GUESSY_GET_SUCCESS);
        msg.obj = like;
        mHandler.sendMessage(msg);
    }
    
    protected void sendMsgAttentionSuc(String attention) {
        Message msg = mHandler.obtainMessage(MSG_WHAT_ATTENTION_GET_SUCCESS);
        msg.obj = attention;
        mHandler.sendMessage(msg);
    }
	
    /**
	 * 点击Banner响应函数
	 */
	protected void clickBanner(int pos)
	{
		 // Positions beyond the banner array are ignored, which also covers a null or empty array
		 // after a failed banner parse.
		 if(mBannersArray != null && mBannersArray.length() > pos)
		 {
			 JSONObject object =  (JSONObject)mBannersArray.optJSONObject(pos);
			 // The type field chooses the action: 1 opens a column list by columnId, 2 does
			 // nothing, 3 views url with an ACTION_VIEW intent, and any other value, including a
			 // missing type, opens a content list by contentId.
			 if(object.optString("type", "").equals("1"))
			 {
				 startResList(object.optString("columnId",null), object.optString("name",null));
			 }else if(object.optString("type", "").equals("2"))
			 {
				 
			 }else if(object.optString("type", "").equals("3"))
			 {
	            Intent intent = new Intent();
	            intent.setAction(android.content.Intent.ACTION_VIEW);
	            // If no installed app can view this URI, startActivity throws
	            // ActivityNotFoundException.
	            Uri content_url = Uri.parse(object.optString("url", ""));
	            intent.setData(content_url);
	            startActivity(intent);
			 }else//默认
			 {
			     startPaperResList(object.optString("contentId",null), object.optString("name",null));
			 }
		 }
	}

	/**
	 * 解析返回信息
	 * @param object
	 */
	protected void parseContent(JSONObject object)
	{
		 if(object == null)
		 {
			 LogM.e(TAG, "parseContent object==null");
			 return;
		 }
		 
		 // Sections are parsed in the order Banner, Recommend, Free, Ad, Time, and a failure in
		 // one does not stop the rest; a missing result object leaves every area unchanged.
		 JSONObject result = object.optJSONObject("result");
		 
		 if(result != null)
		 {
			 String bannerstr = null;
			 try {
				 // getString throws JSONException for a missing section, which is only logged, so
				 // null reaches that section's parser; the banner, advert and time-limited parsers
				 // then skip their area, while the two list parsers still build a fresh adapter
				 // from the null text.
				 bannerstr =  result.getString("Banner");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			 parseBanner(bannerstr);
			 
			 String recommend = null;
			 try {
				 recommend =  result.getString("Recommend");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			 parsesRecommedList(recommend);
			 
			 
			 String attention = null;
			 try {
				 attention =  result.getString("Free");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			 parsesFreeList(attention);
			 
			String ad = null;
			try {
				ad = result.getString("Ad");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			parseAd(ad);
			String time_limit = null;
			try {
				time_limit = result.getString("Time");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			parseLimitTime(time_limit);
		 }
	}
	
	protected void parseLimitTime(String limit){
		 JSONObject object = null;
    	 // Null input reaches createLimitview as a null object, which returns at once; text that
    	 // is not valid JSON returns here without touching any view.
    	 if(limit != null)
		 {
    		 try {
    			 object =  new JSONObject(limit);
    	      } catch (Exception e) {
	       	  e.printStackTrace();
	    		return;
    		 }
    	 }
	     createLimitview(object, limit);
	}
	
	
	protected void createLimitview(JSONObject jsonobject , String limit){
		// A statusCode of 1 marks an empty section; optInt gives 0 when statusCode is absent, so
		// such objects are still shown.
		if (jsonobject == null ||jsonobject.optInt("statusCode") == 1)//空数据
		{
		    return;
		}
		TextView tip = (TextView)findViewById(R.id.time_limit_text);
		tip.setText(jsonobject.optString("name",""));
		JSONArray bookList = jsonobject.optJSONArray("ebookList");
		// More than two books switch to the horizontal list and hide the two fixed tiles; two or
		// fewer fill the tiles through showLimitImage. ebookList must be present, since its length
		// is read directly.
		if (bookList.length()>2) {
			View relative = findViewById(R.id.book_store_popular_left);
			relative.setVisibility(View.GONE);
			
			View layout = findViewById(R.id.book_store_popular_right);
			layout.setVisibility(View.GONE);
			
			//显示横向列表
			HorizontialListView listview = (HorizontialListView)findViewById(R.id.bs_home_limit_list);
			listview.setVisibility(View.VISIBLE);
			LimitTimeAdapter adapter = new  LimitTimeAdapter(this, this,listview);
			BookStoreListModule bSHomeHList = new BookStoreListModule();
			// The list module parses the raw section text into the adapter, which is why the
			// original string is passed along with the parsed object.
			bSHomeHList.parsesList(limit, adapter);
			listview.setAdapter(adapter);
			listview.setOnItemClickListener(mOnItemClickListener);
		}else if(bookList.length()<=2){
			//显示左右两个图标
			showLimitImage(jsonobject);

		}
	}
	
	
	protected void showLimitImage(JSONObject jsonobject){
		JSONArray bookList = jsonobject.optJSONArray("ebookList");
		// Entry 0 fills the left tile and entry 1 the right one, and every entry starts a cover
		// download; with a single book the right tile keeps whatever visibility it had.
		for (int i=0;i<bookList.length();i++) {
			 JSONObject object =  bookList.optJSONObject(i);
			 String productId = object.optString("productId", "");
			 // This URL, built from the product id and cover field, becomes the tile's tag and is
			 // what mDrawableL compares against.
			 String url = DROSUtility.getPicUrl(productId,object.optString("cover", null));
			 String name = object.optString("bookName", "");
			 String price = object.optString("price","");
			 String saleprice = object.optString("salePrice","");
			 // honor defaults to 4 stars when absent; a value that is not an integer makes
			 // parseInt throw NumberFormatException.
			 String startsNum = object.optString("honor","4");
			 if(i == 0)
			 {
				 View relative = findViewById(R.id.book_store_popular_left);
				 relative.setVisibility(View.VISIBLE);
				 relative.setTag(url);
				 TextView textname =  (TextView)findViewById(R.id.bs_book_name);

                // Cuts the name at the last (电子书) marker, dropping it and anything after; e.g.
                // Title(电子书) becomes Title, and names without the marker are kept whole.
                int pos = name.lastIndexOf("(电子书)");
                String bookName;
                if (pos != -1) {
                    bookName = name.substring(0, pos);
                } else {
                    bookName = name;
                }
				textname.setText(bookName);
	            
				StarRate stars = (StarRate)findViewById(R.id.submoduel_item_recommend_book_stars);
				stars.setStar(Integer.parseInt(startsNum));
				
				TextView textprice =  (TextView)findViewById(R.id.bs_book_price);
				//加中划线
				textprice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG); 
				textprice.setText("¥"+DROSUtility.getPrice(saleprice));
				
				TextView limitprice =  (TextView)findViewById(R.id.bs_book_limit_price);
				limitprice.setText("¥"+DROSUtility.getPrice(price));
				
				TextView productIdText = (TextView) findViewById(R.id.bs_book_product_id);
				// The product id is kept in this TextView so mOnClickListener can read it back
				// when the tile is tapped.
				productIdText.setText (productId);
				
				relative.setOnClickListener(mOnClickListener);
			 }else if(i == 1)
			 {
				 View layout = findViewById(R.id.book_store_popular_right);
				 layout.setVisibility(View.VISIBLE);
				 layout.setTag(url);
				 
				 TextView textname =  (TextView)findViewById(R.id.bs_book_name_right);
                int pos = name.lastIndexOf("(电子书)");
                String bookName;
                if (pos != -1) {
                    bookName = name.substring(0, pos);
                } else {
                    bookName = name;
                }
                textname.setText(bookName);
	            
				StarRate stars = (StarRate)findViewById(R.id.submoduel_item_recommend_book_stars_right);
				stars.setStar(Integer.parseInt(startsNum));
				
				TextView textprice =  (TextView)findViewById(R.id.bs_book_price_right);
				//加中划线
				textprice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG); 
				textprice.setText("¥"+DROSUtility.getPrice(saleprice));
				
				TextView limitprice =  (TextView)findViewById(R.id.bs_book_limit_price_right);
				limitprice.setText("¥"+DROSUtility.getPrice(price));
				
				
				TextView productIdR = (TextView) findViewById(R.id.bs_book_product_rid);
				productIdR.setText(productId);
				
				layout.setOnClickListener(mOnClickListener);
			 }
			 
			 //下载图标
			 mResManager.getImageFromNet(url, null, 0, null, mDrawableL);
		}
	}
	
	
	
	/**
	 * 解析广告信息
	 * @param ad
	 */
	protected void parseAd(String ad)
	{
		JSONObject object = null;
		// As with the time-limited section, null goes on to createAdview, which returns at once,
		// and invalid JSON returns here.
		if(ad != null)
		{
			try {
				object = new JSONObject(ad);
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
		}
		
		createAdview(object);
	}

	 public void createAdview(JSONObject jsonobject ) {
			// Same empty-section rule as createLimitview: statusCode 1 shows nothing, a missing
			// statusCode counts as data.
			if (jsonobject == null ||jsonobject.optInt("statusCode") == 1)//空数据
				return;
			mAdJSONArray=jsonobject.optJSONArray("result");
					 if(mAdJSONArray != null && mAdJSONArray.length() > 0)
					 {
						 // mAdPosition is kept from earlier parses; if it is past the new array's
						 // end optJSONObject returns null and the line is left unchanged.
						 // mAdTextView is only assigned here, and onProgress writes to it
						 // afterwards.
						 JSONObject adobject =  (JSONObject)mAdJSONArray.optJSONObject(mAdPosition);
						 if(adobject != null)
						 {   
					    	 mAdTextView = (TextView)findViewById(R.id.notifytext);
					   		 mAdTextView.setOnClickListener(mOnClickListener);
					   		 mAdTextView.setText(adobject.optString("title", ""));
			  }
		}
	}

	 /**
	  * 解析免费图书列表
	  * @param attention
	  */
	public void parsesFreeList(String attention){
		// Drops the previous adapter's data first, so a refresh replaces the free list instead of
		// adding to it.
		if(mAttentionAdapter != null) {
			mAttentionAdapter.clearData();
			mAttentionAdapter = null;
        }
		mAttentionListview = (HorizontialListView)findViewById(R.id.bs_home_free_list);
		mAttentionAdapter = new LoadingAdapter(this, this,mAttentionListview);
		BookStoreListModule bSHomeHList = new BookStoreListModule();
		bSHomeHList.parsesList(attention, mAttentionAdapter);
		mAttentionListview.setAdapter(mAttentionAdapter);
		mAttentionListview.setOnItemClickListener(mOnItemClickListener);
	}

	/**
	 * 解析Banner
	 * @param bannerstr
	 */
	public void parseBanner(String bannerstr)
	{
		JSONObject banner = null;
		if(bannerstr != null)
		{
			try {
				banner = new JSONObject(bannerstr);
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
		}
		
		
		// A null result means there is no banner to show, and the previous banner area is left in
		// place.
		View listheader = createGallery(banner,this,true);
		if(listheader != null)
		{
			initSwitchview(listheader);
		}
	}
	
	public void initSwitchview(View listheader){
		LinearLayout linearlayout = (LinearLayout)findViewById(R.id.book_store_home_imageswitch);
		// Clears the container first so a refreshed gallery replaces the old one instead of
		// stacking under it.
		linearlayout.removeAllViews();
		linearlayout.addView(listheader,new WindowManager.LayoutParams(WindowManager.LayoutParams.FILL_PARENT,WindowManager.LayoutParams.WRAP_CONTENT));
	}
	
	/**
	 * 根据Banner数据创建轮播图，没有可显示的Banner时返回null
	 */
	protected View createGallery(JSONObject bannerJSONObject, Context context, boolean isEbook) {
       View view1 = null;
		if (bannerJSONObject != null) {

			// A missing status block counts as success, as does a status without a code; any
			// nonzero code shows no banner.
			JSONObject status = bannerJSONObject.optJSONObject("status");
			if(status == null || status.optInt("code") == 0)
			{
				JSONObject data = bannerJSONObject.optJSONObject("data");
				if(data != null)
				{
					// mBannersArray is replaced even when missing or empty, which makes
					// clickBanner ignore later clicks.
					mBannersArray = data.optJSONArray("banners");
					if(mBannersArray != null && mBannersArray.length() > 0){
						mImageUrls = new ArrayList<String>();
						for(int i=0;i<mBannersArray.length();i++)
						{
					     	// An entry without img contributes an empty string, keeping mImageUrls
					     	// aligned index by index with mBannersArray.
					     	String img = mBannersArray.optJSONObject(i).optString("img", "");
							mImageUrls.add(img);
						}
						mGuideGalleryView = new GuideGalleryView(this);
						mGuideGalleryView.SetTimerOb(this);
						ImageSwithcerAdapter imageAdapter = new ImageSwithcerAdapter(mGuideGalleryView.getGuideGalleryView(), mImageUrls, this,getResources().getDrawable(R.drawable.bs_switch_bg));	
			            mGuideGalleryView.setImageSize(mImageUrls.size());
						mGuideGalleryView.setAdapter(imageAdapter);
						// Automatic switching starts only with two or more banners.
						if(mBannersArray.length() > 1)
							mGuideGalleryView.startSwitchTask();
						
						mGuideGalleryView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> arg0, View arg1,
									int arg2, long arg3) {
								 // Positions are reduced modulo the image count before posting;
								 // handleMessage reduces them again and routes them to
								 // clickBanner.
								 mHandler.obtainMessage(MSG_WHAT_BANNER_CLICK,arg2%mImageUrls.size(),0).sendToTarget();
							}
						});
						
						view1 = mGuideGalleryView.getGuideGalleryView();
					}
				}	
			}
		}
		return view1;
	}
	
	/**
	 * 解析编辑推荐
	 * @param recommend
	 */
	public void parsesRecommedList(String recommend)
	{
		// Drops the previous adapter's data first, so a refresh replaces the recommended list
		// instead of adding to it.
		if(mRecommendAdapter != null) {
			mRecommendAdapter.clearData();
			mRecommendAdapter = null;
        }
		mRecommendListview = (HorizontialListView)findViewById(R.id.bs_home_recommend_list);
		mRecommendAdapter = new LoadingAdapter(this, this,mRecommendListview);
		BookStoreListModule bSHomeHList = new BookStoreListModule();
		bSHomeHList.parsesList(recommend, mRecommendAdapter);
		mRecommendListview.setAdapter(mRecommendAdapter);
		mRecommendListview.setOnItemClickListener(mOnItemClickListener);
	}
	
	protected void showAdInfo()
	{
		 // Shows the full text of the advert currently on the line, rendered from HTML in a dialog
		 // on the main activity; nothing happens before adverts are parsed.
		 if(mAdJSONArray != null && mAdJSONArray.length() > mAdPosition)
		 {
			 JSONObject adobject =  (JSONObject)mAdJSONArray.optJSONObject(mAdPosition);
			 BookStoreAdInfoDialog adInfo = new BookStoreAdInfoDialog(getMainActivity(),R.style.dialog_transbg);
			 adInfo.getTextView().setText(Html.fromHtml(adobject.optString("text", "")));
			 adInfo.show();
		 }
	}

	@Override
	public void onProgress() {
		 if(mAdJSONArray != null && mAdJSONArray.length() > 0)
		 {
			 // Advances to the next advert and wraps; with 3 adverts position 2 moves to 3 and is
			 // reset to 0.
			 mAdPosition++;
			 if(mAdPosition == mAdJSONArray.length())
				 mAdPosition = 0;
			 JSONObject adobject =  (JSONObject)mAdJSONArray.optJSONObject(mAdPosition);
			 if(adobject != null)
				 mAdTextView.setText(adobject.optString("title", ""));
		 }
	}
	/**
	 * 检查是否有更多图书资源
	 * 
	 * @return
	 */
	public boolean checkHaveMore() {
			// With the defaults, a count of 250 gives true on pages 1 and 2 (100, 200 < 250) and
			// false on page 3 (300); while mCount is 0 it is always false.
			if(mPageIndex * mPageCount < mCount)
				return true;
		return false;
	}
	
	@Override
	public void onLoadMore()
	{
		
	}
}
