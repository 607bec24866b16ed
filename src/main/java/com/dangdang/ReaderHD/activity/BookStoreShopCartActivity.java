/*
 * Shows the user's shopping cart as a list, split by a top tab into e-books and paper books, and
 * lets the user favorite, delete or change the count of an item, or go to checkout. Each resume
 * reads the cart id, rebuilds the adapter and sends GetCart. onCommandResultMain sends each reply
 * through handleSuccessResult or handleFailedResult, which post a message to handler, and handler
 * then changes mListMap, the totals and the cart badge count. Row actions depend on call order:
 * editBoxOnClick or modifyOnClick stores mCurrentPosition, mInitEditNum and, for edits,
 * mProductCount before a request is sent, and handler reads those same fields when the reply
 * arrives.
 */
package com.dangdang.ReaderHD.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.dangdang.ReaderHD.BaseActivity;
import com.dangdang.ReaderHD.BaseStoreActivity;
import com.dangdang.ReaderHD.DDAplication;
import com.dangdang.ReaderHD.R;
import com.dangdang.ReaderHD.log.LogM;
import com.dangdang.ReaderHD.network.RequestConstant;
import com.dangdang.ReaderHD.network.command.Command;
import com.dangdang.ReaderHD.network.command.ResourceManager;
import com.dangdang.ReaderHD.uiframework.CommonDialog;
import com.dangdang.ReaderHD.uiframework.TopFirstTab;
import com.dangdang.ReaderHD.umeng.UmengStatistics;
import com.dangdang.ReaderHD.utils.AccountManager;
import com.dangdang.ReaderHD.utils.ConfigManager;
import com.dangdang.ReaderHD.utils.DROSUtility;
import com.dangdang.ReaderHD.utils.DRUiUtility;
import com.dangdang.ReaderHD.utils.SystemLib;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs inside a BookStoreShopCartGroupActivity parent, because showLoading and hideLoading cast
 * getParentActivity to that type and pass the call on to it.
 */
public class BookStoreShopCartActivity extends BaseStoreActivity {
	
	public final static String TAG = "BookStoreShopCartActivity";

	protected ConfigManager mConfigManager;

	/**
	 * The container that holds either the list layout (mFirstContentLayout) or the inflated
	 * empty-cart layout (mContentNullLayout); BroughtCarIsNull and onResume swap one for the
	 * other.
	 */
	protected ViewGroup mContentLayout;
	protected View mFirstContentLayout;
	/**
	 * Stays null until the cart is first shown empty, and onResume uses a non-null value as the
	 * sign that the list layout has to be put back.
	 */
	protected View mContentNullLayout;

	/**
	 * Index into mListMap of the row being acted on. It is set before a dialog opens and read
	 * again when the server reply arrives, so it must not change while a request is in flight.
	 */
	protected int mCurrentPosition = 0;
	/**
	 * Row count before an edit, used to work out the badge change. For example, with a badge of 5,
	 * a row count of 2 edited to 4 gives 5 + 4 - 2 = 7.
	 */
	protected int mInitEditNum = 0;
	/**
	 * Running sum of product_count over the parsed cart entries. It is broadcast as the badge
	 * count and then reset to 0 so the next parse starts clean.
	 */
	protected int mPrompt_num = 0;
	protected Button mButtonPay = null;
    protected TopFirstTab FirstTab = null;
	
    /**
     * Last successful GetCart reply. appendListData parses it, and loadListData clears it when a
     * fresh fetch is needed.
     */
    protected JSONObject mGetJSONObject ;

	protected BookShopCartListAdapter mSimpleAdapter;

	/**
	 * One map per visible row, with the keys productId, price, count, paperBookPrice, bookName,
	 * cover, stars and amount. price and amount are strings prefixed with ¥, and count is a
	 * numeric string.
	 */
	protected ArrayList<HashMap<String, Object>> mListMap = new ArrayList<HashMap<String, Object>>();

	/**
	 * Either "book_ebook" or "book_paper". It is set by the tab and decides which cart entries
	 * appear, whether counts can be edited, and which action menu is shown.
	 */
	protected String mBookType = "book_ebook"; // 默认电子书

	/**
	 * Loaded in onResume from the "init_cartId" preference, or from DROSUtility's database id when
	 * that differs and is non-empty.
	 */
	protected String mCartId = "";
	/**
	 * The count sent with UpdateCart; on success it is written into the current row.
	 */
	protected String mProductCount = "0";
	/**
	 * Set after a delete or update succeeds, so the next loadListData fetches the cart again
	 * instead of re-parsing the cached reply.
	 */
	protected boolean mIsModifyData = false;
	/**
	 * Allows the switch to the paper tab, made when the e-book list first loads empty, to happen
	 * only once.
	 */
	protected boolean mIsFirstEntry = true;

	/**
	 * These final copies of the request enums let the result handlers compare actions with ==.
	 */
	private final RequestConstant.DangDang_Method AddFavoriteNew = RequestConstant.DangDang_Method.AddFavoriteNew;
	private final RequestConstant.DangDang_Method DeleteCart = RequestConstant.DangDang_Method.DeleteCart;
	private final RequestConstant.DangDang_Method UpdateCart = RequestConstant.DangDang_Method.UpdateCart;
	private final RequestConstant.DangDang_Method GetCart = RequestConstant.DangDang_Method.GetCart;
	private final RequestConstant.DangDang_Method TotalNumOfBuyBook = RequestConstant.DangDang_Method.TotalNumOfBuyBook;
	
	private DDAplication mDdApplication;
	
	/**
	 * Message codes for handler; each request outcome has its own code, and MSG_WHAT_SETIMAGE
	 * carries a loaded cover.
	 */
	private final int MSG_WHAT_ADD_SUCCESS = 0;
	private final int MSG_WHAT_ADD_FALIED = 1;
	private final int MSG_WHAT_ADD_HAS = 2;
	private final int MSG_WHAT_DEL_SUCCESS = 3;
	private final int MSG_WHAT_DEL_FALIED = 4;
	private final int MSG_WHAT_UPDATE_SUCCESS = 5;
	private final int MSG_WHAT_UPDATE_FALIED = 6;
	private final int MSG_WHAT_GET_CART_SUCCESS = 7;
	private final int MSG_WHAT_GET_CART_FALIED = 8;
	private final int MSG_WHAT_GET_TOTAL_NUM_SUCCESS = 9;
	
	private final int MSG_WHAT_GET_TOTAL_NUM_TOKEN_FALIED = 16;
	private final int MSG_WHAT_GET_TOTAL_NUM_FALIED = 17;
	private final int MSG_WHAT_GET_DATA_NULL = 18;
	
	private final int MSG_WHAT_SETIMAGE = 19;

	/**
	 * A Handler built with no Looper argument binds to the thread that creates the activity, so
	 * every case below runs there and can touch views and mListMap.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			AccountManager accountManager = new AccountManager(getApplicationContext());
	    	// The badge count as last stored through DROSUtility; the delete and update cases
	    	// change it from this value.
	    	int broughtNum =  DROSUtility.getBroughtPrompt();
	    	int num = 0;
			// Every message except a cover image clears the loading indicator first, so each
			// request's single reply ends its spinner.
			if (msg.what != MSG_WHAT_SETIMAGE) {
				hideLoading();
			}

			switch (msg.what) {
			case MSG_WHAT_ADD_SUCCESS:
				SystemLib.showTip(getApplicationContext(), "收藏成功");
				break;
			case MSG_WHAT_ADD_FALIED:
				SystemLib.showTip(getApplicationContext(), "收藏失败");
				break;
			case MSG_WHAT_ADD_HAS:
				SystemLib.showTip(getApplicationContext(), "我的收藏中已经有相同商品");
				break;
			case MSG_WHAT_GET_TOTAL_NUM_FALIED:
				SystemLib.showTip(getApplicationContext(), "获取定单信息失败, 请重新结算！");

				break;
			case MSG_WHAT_DEL_SUCCESS:
				// Takes the removed row's count off the badge only when the badge is at least that
				// large; for example, a badge of 5 and a count of 2 gives 3. Otherwise num stays
				// 0, and 0 is stored as the badge, then broadcast.
				if (broughtNum >= Integer.parseInt(mListMap.get(mCurrentPosition).get("count").toString()))
			    {
					num = broughtNum - Integer.parseInt(mListMap.get(mCurrentPosition).get("count").toString());
					DROSUtility.setBroughtPrompt(num);
			    }
			    if (accountManager.checkTokenValid())
			    {
			      accountManager.saveRemoveLoginData();
			    }
			    sendBroadcastForPromptNum(num);
			    // The row is removed only after its count has been read above, because removal
			    // shifts every later index.
			    mListMap.remove(mCurrentPosition);
				if (mListMap.size() > 0)
				{
					mButtonPay.setVisibility(View.VISIBLE);
				}          
				else 
				{
					mButtonPay.setVisibility(View.GONE);
				}
				
				if (mSimpleAdapter != null) {
					mSimpleAdapter.notifyDataSetChanged();
				}
				notifyListViewDataChange();
				// Marks the cached reply as stale so the next tab switch or reload fetches the
				// cart from the server again.
				mIsModifyData = true;
				SystemLib.showTip(getApplicationContext(), "删除成功");
				break;
			case MSG_WHAT_DEL_FALIED:
				SystemLib.showTip(getApplicationContext(), "删除失败");
				break;
			case MSG_WHAT_UPDATE_SUCCESS://直接修改列表数据而不网络请求
				// Changes the row in place rather than fetching again; amount is recomputed from
				// the row's ¥ price and the new count.
				mListMap.get(mCurrentPosition).put("count", mProductCount);

				String amount = computerSingleBookAmount(mProductCount,(String) mListMap.get(mCurrentPosition).get("price"));
				mListMap.get(mCurrentPosition).put("amount", amount);
				notifyListViewDataChange();
				if (mSimpleAdapter != null) {
					mSimpleAdapter.notifyDataSetChanged();
				}
				mIsModifyData = true;
			    int curNum = Integer.parseInt(mProductCount);
			    // For example, a badge of 3, a new count of 5 and mInitEditNum of 2 give 3 + 5 - 2
			    // = 6.
			    int promptNum =broughtNum + curNum - mInitEditNum;
			    DROSUtility.setBroughtPrompt(promptNum);
			    if (accountManager.checkTokenValid())
			    {
			      accountManager.saveRemoveLoginData();
			    }
			    sendBroadcastForPromptNum(promptNum);
				SystemLib.showTip(getApplicationContext(), "修改成功");
				break;
			case MSG_WHAT_UPDATE_FALIED:

				// The server's error code, or "1000" from handleFailedResult on a transport
				// failure, which ends in the generic failure tip.
				String errorCode = (String) msg.obj;
				if (errorCode.equals("1")) {
					SystemLib.showTip(getApplicationContext(), "登陆无效，请您重新登陆");
				} else if (errorCode.equals("10")) {
					SystemLib.showTip(getApplicationContext(), "该书库存不足");
				} else if (errorCode.equals("8")) {
					SystemLib.showTip(getApplicationContext(), "不好意思，请您团购");
				} else if (errorCode.equals("5") || errorCode.equals("51")) {
					SystemLib.showTip(getApplicationContext(), "不好意思，该书限购购买数量");
				} else if (errorCode.equals("7")) {
					SystemLib.showTip(getApplicationContext(),
									"很抱歉，该商品库存数暂时不能满足您的需要。请调整数量或删除");
				} else {
					SystemLib.showTip(getApplicationContext(), "修改失败");
				}
				break;
			case MSG_WHAT_GET_CART_SUCCESS://成功获取jsonobject则appendListData
				JSONObject jsonObject = (JSONObject) msg.obj;
				handleCartProducts(jsonObject, accountManager);
				
				break;
			case MSG_WHAT_GET_CART_FALIED:
				errorCode = (String) msg.obj;
				// These two codes show the empty-cart page. Any other code, after its tip or the
				// token handling, re-parses whatever reply is cached.
				if (errorCode.equals("2") || errorCode.equals("-1003")) {
					BroughtCarIsNull();
				} else {
					if (errorCode.equals("1")) {
						// 重新登陆，清除登录信息
						processTokenBad();
					} else if (errorCode.equals("200")) {
						// 其他错误
						SystemLib.showTip(getApplicationContext(), "其他错误");
					}
					loadListData();
				}
				break;
			case MSG_WHAT_GET_TOTAL_NUM_SUCCESS:
				// The pay screen is told which cart it came from through from_submodle, which is 2
				// for e-books and 5 for paper books.
				if (mBookType.equals("book_ebook")) {
					Intent intent = new Intent(getApplicationContext(),
							BookStoreShopCartPayActivity.class);
					intent.putExtra("from_submodle", 2);
					startActivity(intent);
				} else {
					Intent intent2 = new Intent(getApplicationContext(),
							BookStoreShopCartPayActivity.class);
					intent2.putExtra("from_submodle", 5);
					startActivity(intent2);

				}
				break;
			case MSG_WHAT_GET_TOTAL_NUM_TOKEN_FALIED:
				// A null code shows nothing and only hides the loading indicator.
				if(null != msg.obj){
					errorCode = (String) msg.obj;
					if (errorCode.equals("1")) {
						// 重新登陆，清除登录信息
						processTokenBad();
					} else {
						SystemLib.showTip(getApplicationContext(),"获取定单信息失败, 请重新结算！");
					}
				}

				break;
			case MSG_WHAT_GET_DATA_NULL:
				SystemLib.showTip(getApplicationContext(), getString(R.string.personal_prompt_nonet));
				break;
			case MSG_WHAT_SETIMAGE:
				ImageHolder ih = (ImageHolder) msg.obj;
				// getView tags each cover ImageView with its URL, so the lookup finds the view
				// only if a row showing that URL is still on screen.
				ListView commdityLv = (ListView) findViewById(R.id.book_shop_car_list);
				ImageView commdityCover = (ImageView) commdityLv
						.findViewWithTag(ih.url);
				if (commdityCover != null) {
					commdityCover.setImageDrawable(ih.drawable);
					// Records the loaded URL on the view so getView does not reset this cover to
					// the default image when the row is bound again.
					commdityCover.setContentDescription(ih.url);
				}
				break;
			default:
				break;
			}
		}

	};

	/**
	 * Tab 0 selects e-books and tab 1 paper books. The list is cleared and reloaded only once the
	 * adapter exists, and loadListData either fetches again or filters the cached reply by the new
	 * type.
	 */
	protected TopFirstTab.onSelectTabListener mOnSelectTabClick = new TopFirstTab.onSelectTabListener()
	{
		@Override
		public void onSelectTab(int tabId) {

			if(tabId == 0){
				mBookType = "book_ebook";
			}else if(tabId == 1){
				mBookType = "book_paper";
			}
			if(mSimpleAdapter != null)
			{
				mListMap.clear();
				loadListData();
			}
		}

	};
	
	protected AdapterView.OnItemClickListener mItemOnClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
          // Opens the detail page only for a real row that has a product id.
          if (position < mListMap.size() && mListMap.get(position).get("productId") != null) {
            startProductDetail(position);
          }

		}
	};

	/**
	 * 结算
	 */
	
	View.OnClickListener mBtnPay = new View.OnClickListener() {
		public void onClick(View v) {
			AccountManager accountManager = new AccountManager(
					getApplicationContext());
			// Checkout does nothing on an empty cart; without a valid token it opens the login
			// page instead.
			if (mListMap != null && mListMap.size() > 0)
			{
				// 判断用户是否登录
				if (!accountManager.checkTokenValid()) {
					Intent intent = new Intent(getApplicationContext(),
							BookPersonalActivity.class);
					intent.putExtra("key_personal", "login");
					startActivity(intent);
				} else {
					doNewBookOpenAccess();
				}
			}
		}
	};

	/**
	 * 查看收藏
	 */
	View.OnClickListener mBtnfavorites = new View.OnClickListener() {
		public void onClick(View v) {
			AccountManager accountManager = new AccountManager(getApplicationContext());
			if (!accountManager.checkTokenValid()) {
				Intent intent = new Intent(getApplicationContext(),
						BookPersonalActivity.class);
				intent.putExtra("key_personal", "login");
				startActivity(intent);
			} else {
				Intent intent = new Intent(getApplicationContext(),
						BookPersonalActivity.class);
				intent.putExtra("key_personal", "favList");
				startActivity( intent);
			}
		}
	};

	/**
	 * 浏览首页
	 */
	View.OnClickListener mBtnvisit = new View.OnClickListener() {
		public void onClick(View v) {
			startHome();
		}
	};

	@Override
	public void showLoading(boolean isWhole) {
		BookStoreShopCartGroupActivity groupAct = (BookStoreShopCartGroupActivity) getParentActivity();
		groupAct.showLoading(isWhole);
	}

	@Override
	public void hideLoading() {
		BookStoreShopCartGroupActivity groupAct = (BookStoreShopCartGroupActivity) getParentActivity();
		groupAct.hideLoading();
	}

	protected void getServerData() {

		handleOptionGetCart();

	}

	/**
	 * Broadcasts the badge count under "action_prompt_num" so that other screens listening for
	 * this action can update their cart count.
	 */
	protected void sendBroadcastForPromptNum(int num) {
		final Intent promptNumBroad = new Intent(
				"dangdangHD.broadcast.ACTION.NOTIFY_SHOPCART_PROMPT_NUM");
		promptNumBroad.putExtra("action_prompt_num", num);
		sendBroadcast(promptNumBroad);
	}

	/**
	 * Sorts a reply that arrived by the reply's own status. Successful replies post the matching
	 * success message, except GetCart, whose JSON is cached in mGetJSONObject and then posted.
	 * Failed replies post the failure message with the server error code where one is used.
	 */
	private void handleSuccessResult(Command.CommandResult result,
			RequestConstant.DangDang_Method action) {
		JSONObject jsonObj = (JSONObject) result.getResult();
		Command.ResultExpCode resultCode = result.getResultCode();
		if (resultCode.getResultStatus()) {
			if (action == AddFavoriteNew) {
					handler.sendEmptyMessage(MSG_WHAT_ADD_SUCCESS);
			} else if (action == DeleteCart) {
					handler.sendEmptyMessage(MSG_WHAT_DEL_SUCCESS);
			} else if (action == UpdateCart) {
				handler.sendEmptyMessage(MSG_WHAT_UPDATE_SUCCESS);

			} else if (action == TotalNumOfBuyBook) {
				int num = 0;
				try {
					// If "total" is missing, num stays 0 and 0 is still stored, and checkout goes
					// ahead.
					num = jsonObj.getInt("total");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				if (num >= 0) {
					mDdApplication.setAlreadyBuySuccessNum(num);
				}
				handler.sendEmptyMessage(MSG_WHAT_GET_TOTAL_NUM_SUCCESS);
			}else if (action == GetCart) {
				mGetJSONObject =(JSONObject)result.getResult();
				postCart(mGetJSONObject);
			}

		} else {
			if (action == AddFavoriteNew) {
				// errorCode 10 means the item is already in favorites, and it gets its own tip.
				if (jsonObj.optInt("errorCode") == 10) {
					// 已经添加
					handler.sendEmptyMessage(MSG_WHAT_ADD_HAS);
				} else {
					handler.sendEmptyMessage(MSG_WHAT_ADD_FALIED);
				}
			} else if (action == DeleteCart) {
				handler.sendEmptyMessage(MSG_WHAT_DEL_FALIED);
			} else if (action == UpdateCart) {
				String errorCode = resultCode.getResultErrorCode();
				postUpdateFailed(errorCode);
			} else if (action == TotalNumOfBuyBook) {
				String errorCode = resultCode.getResultErrorCode();
				postTotalNumTokenFailed(errorCode);
			} else if (action == GetCart) {
				String errorCode = resultCode.getResultErrorCode();
				sendMsgToast(errorCode);
			} 

		}

	}

	/**
	 * Handles replies that did not arrive as a success; UpdateCart passes the code "1000", which
	 * handler turns into the generic failure tip.
	 */
	private void handleFailedResult(Command.CommandResult result, RequestConstant.DangDang_Method action) {

		if (action == AddFavoriteNew) {
			handler.sendEmptyMessage(MSG_WHAT_ADD_FALIED);
		} else if (action == DeleteCart) {
			handler.sendEmptyMessage(MSG_WHAT_DEL_FALIED);
		} else if (action == UpdateCart) {
			postUpdateFailed("1000");
		} else if (action == TotalNumOfBuyBook) {
			handler.sendEmptyMessage(MSG_WHAT_GET_TOTAL_NUM_FALIED);
		}else if (action == GetCart) {
				handler.sendEmptyMessage(MSG_WHAT_GET_DATA_NULL);		
		}
		
	}
	
	@Override
	public void onCommandResultMain(Command.CommandResult result) {
		// Every request's reply comes through here and is split by result type, with the request
		// method used as the action.
		LogM.v(" onCommandResultMain=", result.getCommand()
				.getAction().getMethod());
		RequestConstant.DangDang_Method action = result.getCommand().getAction();
		if (result.getResultType() == Command.CommandResult.ResultType.Success) {
				printLog(" onCommandResult=" + result.getResult());
				handleSuccessResult(result, action);
		} else {
			handleFailedResult(result, action);
		}
	}

	/**
	 * Posts a GetCart failure together with its code for handler to act on.
	 */
	protected void sendMsgToast(String code) {
		Message msg = handler.obtainMessage(MSG_WHAT_GET_CART_FALIED);
		msg.obj = code;
		handler.sendMessage(msg);
	}

	protected void postCart(JSONObject jsObject)
	{
		if (handler != null)
	    {
	      Message msg = handler.obtainMessage(MSG_WHAT_GET_CART_SUCCESS);
	      msg.obj = jsObject;
	      handler.sendMessage(msg);
	    }
		
	}

	protected void postTotalNumTokenFailed(String code) {
		Message msg = handler.obtainMessage(MSG_WHAT_GET_TOTAL_NUM_TOKEN_FALIED);
		msg.obj = code;
		handler.sendMessage(msg);
	}

	protected void postUpdateFailed(String code) {
		Message msg = handler.obtainMessage(MSG_WHAT_UPDATE_FALIED);
		msg.obj = code;
		handler.sendMessage(msg);
	}

	/**
	 * The cart id, channel id and fixed "109" are sent in the same form as in the delete and
	 * update calls.
	 */
	private void handleOptionGetCart() {

		showLoading(true);
		sendCommand(GetCart, mCartId, mConfigManager.getChannelId(),
				"109");
	}
	  private void handleOptionAddFavoriteNew(String productId)
	  {
	    showLoading(false);
	    sendCommand(AddFavoriteNew, productId);
	  }
	  
	    private void handleOptionDelCart(String cartId, String productId, String orderSource, String fromUrl)
	  {
	    showLoading(false);
	    sendCommand(DeleteCart, cartId, productId, orderSource, fromUrl);
	  }
	    
	    
		private void handleOptionUpdateCart(String cartId, String productId,
				String orderSource, String fromUrl, String productCount) {
			showLoading(false);
			sendCommand(UpdateCart, cartId, productId, orderSource, fromUrl,
					productCount);
		}

	/**
	 * Called on every resume. It makes a new row list and a new adapter bound to that same list
	 * instance, so later changes to mListMap appear after notifyDataSetChanged. Replacing mListMap
	 * without also making a new adapter would leave the list showing the old rows.
	 */
	public void initListAdapter() {
		if(mListMap.size() > 0)
		{
			mListMap.clear();
		}
		mListMap = new ArrayList<HashMap<String, Object>>();
		FirstTab = (TopFirstTab) findViewById(R.id.top_first_tab);
		mButtonPay = (Button) findViewById(R.id.btn_action_pay);
		mSimpleAdapter = new BookShopCartListAdapter(
				this,
				mListMap,
				R.layout.book_store_shopcar_info_item,
				new String[] { "bookName", "stars", "count", "price", "amount",
						"cover" },
				new int[] { R.id.shopcar_list_item_book_name,
						R.id.shopcar_list_item_book_stars,
						R.id.shopcar_list_item_book_count,
						R.id.shopcar_list_item_book_price,
						R.id.shopcar_list_item_book_amount,
						R.id.shopcar_list_item_cover_url});
		


		FirstTab.setOnSelectTabListener(mOnSelectTabClick);
		mButtonPay.setOnClickListener(mBtnPay);
		ListView listView = (ListView) findViewById(R.id.book_shop_car_list);
		listView.setAdapter(mSimpleAdapter);
		listView.setOnItemClickListener(mItemOnClick);

	}

	/**
	 * After an edit, this clears the cache and fetches again. Otherwise it rebuilds rows from the
	 * cached GetCart reply, so a tab switch needs no request.
	 */
	public void loadListData() {
		if (mIsModifyData) {
			mIsModifyData = false;
			mGetJSONObject = null;
			getServerData();// 获得数据更新数据 全局的getjsonobject置空mgetjsonobject
		} else {
			appendListData();
		}
	}

	/**
	 * Checkout first asks for the count of books already bought; its success message is what opens
	 * the pay screen.
	 */
	private void doNewBookOpenAccess() {

		showLoading(false);
		UmengStatistics.onEvent(this, "settlement");
		// 获取已订成功数量
		sendCommand(TotalNumOfBuyBook);

	}
	
	/**
	 * Reads the reply's result, cartinfo and products in turn. A products value of "{}" sets the
	 * badge to 0, broadcasts it and shows the empty page, while any other value goes on to
	 * loadListData.
	 */
	protected void handleCartProducts(JSONObject jsonObject, AccountManager accountManager){
		String productList = jsonObject.optString("result");
		if (!productList.equals("")) {
			JSONObject resultObj = null;
			try {
				resultObj = new JSONObject(productList);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			String cartInfo = resultObj.optString("cartinfo");
			JSONObject cartObj = null;
			try {
				cartObj = new JSONObject(cartInfo);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (cartObj.optString("products").equals("{}")) {
				// 购物车为空
				hideLoading();
				mPrompt_num = 0;
				// 更新购物车数量提示
				DROSUtility.setBroughtPrompt(mPrompt_num);
				if (accountManager.checkTokenValid()) {
					accountManager.saveRemoveLoginData();
				}
				sendBroadcastForPromptNum(mPrompt_num);
				BroughtCarIsNull();
				return;
			}
		}
		hideLoading();
		loadListData();
	}

	// 购物车为空
	public void BroughtCarIsNull() {
		mContentLayout.removeView(mFirstContentLayout);
		mContentNullLayout = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.hd_book_store_shopcart_null, null);
		mContentNullLayout.setTag("book_store_brought_car_null");
		ViewGroup.LayoutParams contentlp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		mContentLayout.addView(mContentNullLayout, contentlp);

		// These buttons belong to the layout just inflated, so they can only be found after it has
		// been added to the container.
		View favorites_btn = findViewById(R.id.favorites_btn);
		favorites_btn.setOnClickListener(mBtnfavorites);
		View visit_btn = findViewById(R.id.visit_btn);
		visit_btn.setOnClickListener(mBtnvisit);
	}

	/**
	 * Opens the detail page with a BookInfoObject whose map holds the productId, the cover URL and
	 * an empty pid.
	 */
	private void startProductDetail(int position) {
		 BookStoreDetailActivity.BookInfoObject moduleDetail = new BookStoreDetailActivity.BookInfoObject();
	    HashMap<String, Object> hashMap = new HashMap<String, Object>(3);
	    String eBookProductId = (String) mListMap.get(position).get("productId");
	    String coverUrl = (String) mListMap.get(position).get("cover");
	    hashMap.put("productId", eBookProductId);
	    hashMap.put("pid", "");

	      hashMap.put("cover", coverUrl);
	      moduleDetail.mHashMap = hashMap;      
	      Intent intent = new Intent(this, BookStoreDetailActivity.class);

	      Bundle mBundle = new Bundle();
	      mBundle.putSerializable("book_object", moduleDetail);

	      intent.putExtras(mBundle);
	      nextActivity(intent);
	}

	
	/**
	 * Returns "" for a count of zero or less; otherwise it strips ¥ from the price, multiplies by
	 * the count and returns the result prefixed with ¥. A count that is not numeric makes parseInt
	 * throw.
	 */
	private String computerSingleBookAmount(String count,  String price) {
	    float moneyNumAll = 0;
	    String amount = "";
	    String bookNum =  count;
	      if (Integer.parseInt(count) > 0) {
	        String money = price;
	        float currentMoneyNum = Float.parseFloat(money.replace("¥", ""));
	        // Two decimals with HALF_DOWN trim float noise. For example, ¥12.3 × 3 = 36.899998f
	        // becomes 36.90, then "¥36.9".
	        BigDecimal ab = new BigDecimal((currentMoneyNum)
	            * Integer.parseInt(bookNum) + moneyNumAll).setScale(2, RoundingMode.HALF_DOWN);
	        moneyNumAll = Float.parseFloat(ab.toString());
	        amount = "¥" + moneyNumAll;
	      }
	    return amount;
	}
	
	/**
	 * 通知listView数据更新变化
	 */
	void notifyListViewDataChange() {
		ListView listView = (ListView) findViewById(R.id.book_shop_car_list);

		TextView amountNum = (TextView) findViewById(R.id.product_amount_num);
		TextView moneyNum = (TextView) findViewById(R.id.product_money_num);

		float moneyNumAll = 0;
		int bookNumAll = 0;

		if (mListMap != null && mListMap.size() > 0) {
			for (int i = 0; i < mListMap.size(); i++) {

				String money = (String) mListMap.get(i).get("price");
				String bookNum = (String) mListMap.get(i).get("count");

				float currentMoneyNum = Float.parseFloat(money.replace("¥",
						""));
				BigDecimal ab = new BigDecimal((currentMoneyNum)
						* Integer.parseInt(bookNum) + moneyNumAll).setScale(2, RoundingMode.HALF_DOWN);
				moneyNumAll = Float.parseFloat(ab.toString());

				bookNumAll += Integer.parseInt(bookNum);
			}

		}
		
		if(mListMap.size()>0)
		{
			findViewById(R.id.line_dividor_money).setVisibility(View.VISIBLE);
		}
		else
		{
			findViewById(R.id.line_dividor_money).setVisibility(View.GONE);
		}

		amountNum.setText("" + bookNumAll);
		moneyNum.setText("¥" + moneyNumAll);

		if (listView != null) {
			ListAdapter listAdapter = listView.getAdapter();
			if (listAdapter instanceof BaseAdapter) {

				((BaseAdapter) listAdapter).notifyDataSetChanged();

			}
		}
	}

	@Override
	protected void onCreateImpl(Bundle savedInstanceState) {
		// Builds the title bar and content view first, because the findViewById calls below need
		// that layout.
		createBSTileBar(R.layout.hd_book_store_shopcart,BaseActivity.TabStyle.SEARCH);
	    
   
	    mDdApplication = (DDAplication)getApplication();
	    mContentLayout = (ViewGroup)findViewById(R.id.shopcart_view_container);
	    mConfigManager = new ConfigManager(getApplicationContext());
	    mFirstContentLayout = findViewById(R.id.shopcart_view_fist_container);

	      //广播注册  
	      registerNeedReceiver();
	}
	
	@Override
	protected void onDestroyImpl() {
		unregisterNeedReceiver();//注销后台广播
	}

	
	/**
	 * Parses the cached reply's result, then cartinfo, then products, which is an object holding
	 * one JSON entry per product, and adds a row for each entry of the current type. Every entry's
	 * count is added to mPrompt_num before the type filter, so the badge counts both tabs;
	 * disabled products are taken back out. A null cache or empty result leaves the list
	 * unchanged.
	 */
	protected void appendListData() {
		JSONObject json = null;
		// 获取数据
		AccountManager accountManager = new AccountManager(getApplicationContext());
		
		if (mGetJSONObject != null) {
			String bookList = mGetJSONObject.optString("result");
			if (bookList.equals("")) {
				// "到此为止啦~>"购物车为空
				
				mGetJSONObject = null;
			} else {
				// 只有正常的数据方才显示列表
				try {
					JSONObject resultJson = new JSONObject(bookList);
					String mproduct = resultJson
							.optString("cartinfo");
					JSONObject j = new JSONObject(mproduct);
					mproduct = j.optString("products");
					json = new JSONObject(mproduct);
					
				} catch (JSONException e1) {
					e1.printStackTrace();
				}

				// A parse failure at any level leaves json null and drops the cached reply.
				if (json == null) {
					mGetJSONObject = null;
				} else {

					Iterator<String> keyIter = json.keys();// 获取该json字符串中所有键值 key
					
					while (keyIter.hasNext()) {
						String key = keyIter.next();
						try {
							String value = json.optString(key);
							
							JSONObject jsonptmap = new JSONObject(value);
							int book_count = 0;
							if (jsonptmap != null) {
								book_count = Integer.parseInt(jsonptmap.optString("product_count", ""));
								mPrompt_num += book_count;
							}
							
								
							HashMap<String, Object> hashMap = new HashMap<String, Object>(9);
							
							String productId = jsonptmap.optString("product_id", "");
							
							// Disabled products take back the count just added and get no row.
							if(mDdApplication.getIsDisabled(productId) && mPrompt_num > 0){
								mPrompt_num -= book_count;
								continue;
							}
							
							// DROSUtility.checkEbook decides the type, and entries of the other
							// tab are skipped after their count has been added.
							if ((mBookType.equals("book_ebook") && !DROSUtility
									.checkEbook(productId))
									|| (mBookType.equals("book_paper") && DROSUtility
											.checkEbook(productId))) {
								continue;
							}

							hashMap.put("productId", productId);
							hashMap.put("price", "¥" + jsonptmap.optString("sale_price", ""));
							hashMap.put("count", jsonptmap.optString("product_count", ""));
							hashMap.put("paperBookPrice", "¥" + jsonptmap.optString("original_price"));
							String bookTmpName = jsonptmap.optString("product_name", "");
							
							// Cuts the name at the last "(电子书)" marker, so a name ending in that
							// marker is shown without it.
							int flag_ebook = bookTmpName.lastIndexOf("(电子书)");

							String bookName;
							if (flag_ebook != -1) {
								bookName = bookTmpName.substring(0, flag_ebook);
							} else {
								bookName = bookTmpName;
							}
							hashMap.put("bookName", bookName);
						
							// 纸书封面地址由商品id拼出
							if (mBookType.equals("book_paper")
									&& !DROSUtility.checkEbook(key)) {
								// the cover of the configured image host (DROSUtility.getPicUrl), not a fixed outside one
								StringBuffer sb = new StringBuffer(DROSUtility.getPicUrl(productId, null));
								if(sb.toString()!= null){
									try {
										jsonptmap.put("cover", sb.toString());
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
								hashMap.put("cover", sb.toString());

								hashMap.put("stars", jsonptmap.optString("score", "5"));

								String singleBookAmount = computerSingleBookAmount(
								jsonptmap.optString("product_count", ""),
								jsonptmap.optString("sale_price"));
								hashMap.put("amount", singleBookAmount);
							} else
							{
								hashMap.put("cover", jsonptmap.optString("cover", ""));
							
								hashMap.put("stars", jsonptmap.optString("score", "4"));

								String singleBookAmount = computerSingleBookAmount(
								jsonptmap.optString("product_count", ""),
								jsonptmap.optString("sale_price", ""));
								hashMap.put("amount", singleBookAmount);
							}

							mListMap.add(hashMap);

						} catch (JSONException e) {
							e.printStackTrace();
						}
						// The pay button's visibility follows the row count after each entry.
						if (mListMap.size() > 0) {
							mButtonPay.setVisibility(View.VISIBLE);
						} else {
							mButtonPay.setVisibility(View.GONE);
						}
					}
					// 更新购物车数量提示
					if(mPrompt_num >= 0)
				    {
						DROSUtility.setBroughtPrompt(mPrompt_num);
				      if (accountManager.checkTokenValid())
				      {
				        accountManager.saveRemoveLoginData();
				      }
				      sendBroadcastForPromptNum(mPrompt_num);
				      mPrompt_num = 0;
				    }
					if (mListMap.size() >=0) {
						if (mListMap.size() == 0) {
							mButtonPay.setVisibility(View.GONE);
							//为ebook，且为第一次进入 切换到纸书列表
							if(mBookType.equals("book_ebook") && mIsFirstEntry)
							{
								mIsFirstEntry = false;
								FirstTab.setSelectTab(1);
								if (FirstTab.mSelectTabListener != null)
								{
									FirstTab.mSelectTabListener
											.onSelectTab(1);
								}
								
							}

						} else {
							mButtonPay.setVisibility(View.VISIBLE);
						}
						notifyListViewDataChange();

					}
					if (mSimpleAdapter != null) {
						mSimpleAdapter.notifyDataSetChanged();
					}
				}
			}
		}

	}

	/**
	 * Carries a loaded cover and its URL from the image listener to handler.
	 */
	public  static class ImageHolder{
		public Drawable drawable;
		public String url;
	}
	
	/**
	 * Loaded covers are handed to handler as MSG_WHAT_SETIMAGE messages, so the ImageView is
	 * changed in handleMessage rather than in this callback.
	 */
	final ResourceManager.DrawableListener  mDrawableL= new ResourceManager.DrawableListener(){
		@Override
		public void onFinish(String url, Drawable drawable) {
			if (drawable != null) {
				try {
					Thread.sleep(30);
				} catch (Exception e) {	
					e.printStackTrace();
				}
				refreshImage(url, drawable);
			}
		}

		private void refreshImage(String url, Drawable drawable) 
		{
			ImageHolder holder = new ImageHolder();
			
			holder.url = url;
			holder.drawable = drawable;
			
			Message msg = handler.obtainMessage(MSG_WHAT_SETIMAGE);
			msg.obj = holder;
			handler.sendMessage(msg);
		}

	};
	
	/**
	 * Binds each row's text fields through SimpleAdapter's key-to-view mapping, then adds the
	 * count and menu click handlers and loads the cover by URL.
	 */
	class BookShopCartListAdapter extends SimpleAdapter {

		ArrayList<HashMap<String, Object>> mBookList;
		private  ResourceManager resourceM = ResourceManager.getManager(); 
		public BookShopCartListAdapter(Context context,
				List<? extends Map<String, ?>> data, int resource,
				String[] from, int[] to) {
			super(context, data, resource, from, to);
			// Keeps the same list instance the activity passes in, so getCount and getItem follow
			// mListMap for as long as this adapter is in use.
			mBookList = (ArrayList<HashMap<String, Object>>) data;
		}

		public int getCount() {
			return mBookList.size();
		}

		public HashMap<String, Object> getItem(int position) {
			if (position < mBookList.size())
				return mBookList.get(position);
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			// The position is copied into a final local so the click listeners made below can use
			// it.
			final int iposition = position;
			if (view != null && position < mBookList.size()) {
				TextView editTextView = (TextView) view.findViewById(R.id.shopcar_list_item_book_count);
				// E-book counts get a transparent background; editBoxOnClick ignores them anyway,
				// so only paper-book counts open the edit dialog.
				if(mBookType.equals("book_ebook"))
				{
					editTextView.setBackgroundColor(0x00FFFFFF);
				}else
				{
					editTextView.setBackgroundResource(R.drawable.shoppingcart_edit_number_bg);
				}
				View.OnClickListener mEditModify = new View.OnClickListener()
				{

					public void onClick(View v) {
						editBoxOnClick(iposition);
					}
				};
				editTextView.setOnClickListener(mEditModify);

				ImageView modifyButton = (ImageView) view
						.findViewById(R.id.modify_button);
				
				View.OnClickListener mBtnModify = new View.OnClickListener() {
					public void onClick(View v) {
						modifyOnClick(iposition);
					}
				};
				modifyButton.setOnClickListener(mBtnModify);
				
				ImageView imageView = (ImageView) view.findViewById(R.id.shopcar_list_item_book_cover);
				TextView tv = (TextView) view.findViewById(R.id.shopcar_list_item_cover_url);
				Drawable drawable;
				
				// The cover URL is read from a text view that SimpleAdapter filled from the row's
				// "cover" key.
				String imageUrl = tv.getText().toString();
				String ctd = (String) imageView.getContentDescription();     
				if (imageUrl != null) {
					imageView.setTag(imageUrl);
				}
				drawable = resourceM.getImageFromCache(imageUrl);
				if (drawable != null) {
					imageView.setImageDrawable(drawable);
				} else if (!imageUrl.equals(ctd)) {
					imageView.setImageResource(R.drawable.default_cover);
					resourceM.getImageFromAsyc(imageUrl, mDrawableL);
				}
			}
			return view;
		}
		
	}

	/**
	 * 编辑弹出框
	 */
	public void CreateDialog(String tip, int id,String describe) {

		final int tip_id = id;
		final CommonDialog builder = new CommonDialog(getMainActivity(),
				R.style.dialog_commonbg);
		builder.setInfo(tip);
		if(mBookType.equals("book_paper") && id == 2){//为纸质书添加一个EditText
			builder.setEditInfoVisible(View.VISIBLE);
			builder.setTitleInfo(tip);
			builder.getEditText().setText(describe);
			// getTextSize returns pixels while setTextSize takes scaled units, so dividing by the
			// density keeps the text from growing on dense screens.
			builder.getEditText().setTextSize(
							builder.getEditText().getTextSize()
									/ DRUiUtility.getDensity());
			builder.getEditText().setSelection(describe.length());
		}
		    
		builder.setOnSureClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// The check skips the action if the list shrank after the dialog opened.
				if (mListMap.size() > mCurrentPosition) {
					String productId = (String) mListMap.get(mCurrentPosition)
							.get("productId");

					switch (tip_id) 
					{
					case 0:// 收藏
						handleOptionAddFavoriteNew(productId);
						break;
					case 1:// 删除
						handleOptionDelCart(mCartId, productId,
								mConfigManager.getChannelId(),
								"109");
						break;
					case 2:// 编辑
						if (mBookType.equals("book_paper")) {
							String productCount = builder.getEditText()
									.getText().toString();
							// Empty input or zero is rejected, and the early return keeps the
							// dialog open. Parsing and formatting again turns input such as "007"
							// into "7".
							if (productCount == null
									|| productCount.equals("")
									|| Integer.parseInt(productCount) == 0) {
								SystemLib.showTip(getApplicationContext(),
										"修改失败,请输入大于零的数字");
								return;
							}

							productCount = (Integer.parseInt(productCount)) + "";
							mProductCount = productCount;
							builder.getEditText().setText(productCount);
							handleOptionUpdateCart(mCartId, productId,
									mConfigManager.getChannelId(),
									"109",
									productCount);
						}

						break;
					default:
						break;
					}
					// The dialog closes only after an action has been sent or skipped; invalid
					// counts return before this point.
					builder.dismiss();
				}
			}

		});
		builder.setOnCancleClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				
				builder.dismiss();
			}
		});

		builder.show();
	}

	/**
	 * Only paper rows can be edited. The row index and its current count are stored before the
	 * dialog opens, because the update reply reads both, and the dialog title is item 2 of the
	 * paper menu array.
	 */
	public void editBoxOnClick(int position) {
		if (!mBookType.equals("book_ebook")) {
			mCurrentPosition = position;// 对要操作的item进行全局限定

			if (mListMap.size() > mCurrentPosition) {
				String[] arraystr = getResources().getStringArray(R.array.brougt_paper_items);
				String describe = mListMap.get(mCurrentPosition).get("count").toString();
				int initNum = Integer.parseInt(describe);
				mInitEditNum = initNum;// 为了比对编辑中的变量，给予初始化变
				CreateDialog(arraystr[2], 2, describe);
			}

		}

	}

	/**
	 * Shows the e-book or paper action menu. The chosen index becomes the dialog's action id, and
	 * its text is always taken from the paper array at that index. Adding to favorites (index 0)
	 * without a valid token opens login instead.
	 */
	public void modifyOnClick(int position) {
		int itemsId = R.array.brougt_Ebook_items;
		if (mBookType.equals("book_paper")) {
			itemsId = R.array.brougt_paper_items;
		}

		mCurrentPosition = position;// 对要操作的item进行全局限定
		new AlertDialog.Builder(getMainActivity())
				.setItems(itemsId, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// get the click item number
						if (mListMap.size() > mCurrentPosition) {

							int id2 = id;
							String[] arraystr = getResources()
									.getStringArray(R.array.brougt_paper_items);
							AccountManager accountManager = new AccountManager(getApplicationContext());
							String describe = mListMap.get(mCurrentPosition).get("count").toString();
							int initNum = Integer.parseInt(describe);
							mInitEditNum = initNum;// 为了比对编辑中的变量，给予初始化变量

							if (!accountManager.checkTokenValid() && id2 == 0) {
								Intent intent = new Intent(getApplicationContext(),
										BookPersonalActivity.class);
								intent.putExtra("key_personal", "login");
								startActivity(intent);
							} else {
								CreateDialog(arraystr[id], id2,describe);
							}
						}

					}
				}).show();
	}

	private void registerNeedReceiver() {
		try {
			IntentFilter userfiIntentFilter = new IntentFilter();
			userfiIntentFilter.addAction("dangdangHD.action.payCommit.continue");
			registerReceiver(mContinueBuyReceiver, userfiIntentFilter);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void unregisterNeedReceiver() {
		try {
			unregisterReceiver(mContinueBuyReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * When the "dangdangHD.action.payCommit.continue" broadcast arrives, the user is sent to the
	 * home screen.
	 */
	protected final BroadcastReceiver mContinueBuyReceiver = new BroadcastReceiver() {		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("dangdangHD.action.payCommit.continue".equals(action))
			{
				startHome();
			}
		}
	};
	
	@Override
	protected void onPause() {
		super.onPause();
		UmengStatistics.onPause(this);	
		printLog(" onPause() ");
	}
	
	/**
	 * Each resume shows the list layout again, settles the cart id, rebuilds the adapter and
	 * fetches the cart, so the list always reflects the server after returning from other screens.
	 */
	@Override
	public void onResume(){
		super.onResume();
		UmengStatistics.onResume(this);	
		
		SharedPreferences sp = mConfigManager.getPreferences();
		if(mContentNullLayout != null){
			// 移除空购物车页面，恢复列表布局
			mContentLayout.removeView(mContentNullLayout);
			ViewGroup.LayoutParams contentlp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
			// The list layout is detached from any current parent first, because addView throws
			// when a view already has a parent.
			if(mFirstContentLayout.getParent() != null){
				((ViewGroup) mFirstContentLayout.getParent()).removeView(mFirstContentLayout);
			}
			mContentLayout.addView(mFirstContentLayout, contentlp);

		}
		mCartId = sp.getString("init_cartId", "");
		 // A non-empty database cart id that differs from the stored one replaces it and is
		 // written back to preferences.
		 if ((!this.mCartId.equals(DROSUtility.getDataBaseCartId(this))) && (!"".equals(DROSUtility.getDataBaseCartId(this)))) {
		      this.mCartId = DROSUtility.getDataBaseCartId(this);
		      SharedPreferences.Editor editor = sp.edit();
		      editor.putString("init_cartId", this.mCartId);
		      editor.commit();
		 }
		mDdApplication.setCurrIndentCardId(mCartId);
		initListAdapter();
		getServerData();
	}

}
