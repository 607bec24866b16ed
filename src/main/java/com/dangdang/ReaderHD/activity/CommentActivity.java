/*
 * Shows a screen where the user writes a titled comment with a star score for a book, can share it
 * to Sina and Tencent Weibo, and browses the product's existing comments in pages of eight.
 * onCreateImpl builds the form, registers a receiver for Sina authorization broadcasts and
 * requests the first page; onCommandResultMain stores each returned page and onLoadMore asks for
 * the next. The send button first posts to whichever weibo services are selected, then submits the
 * comment through HandleNetModule, which relays the outcome to handler, where a tip is shown and
 * the activity closes. onResume must run before sending, because it copies the product id extra
 * into mProductID, which sharing, cover lookup and submission all read.
 */
package com.dangdang.ReaderHD.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dangdang.ReaderHD.BaseActivity;
import com.dangdang.ReaderHD.OAuthConstant;
import com.dangdang.ReaderHD.R;
import com.dangdang.ReaderHD.adapter.CommentListAdapter;
import com.dangdang.ReaderHD.adapter.LoadingAdapter;
import com.dangdang.ReaderHD.domain.DataListHolder;
import com.dangdang.ReaderHD.domain.ShelfBookStore;
import com.dangdang.ReaderHD.domain.SingleBook;
import com.dangdang.ReaderHD.domain.WeiboInfo;
import com.dangdang.ReaderHD.log.LogM;
import com.dangdang.ReaderHD.network.RequestConstant;
import com.dangdang.ReaderHD.network.command.ACommandHandle;
import com.dangdang.ReaderHD.network.command.Command;
import com.dangdang.ReaderHD.network.command.ResourceManager;
import com.dangdang.ReaderHD.service.ShelfBookStoreService;
import com.dangdang.ReaderHD.service.SinaWeiboService;
import com.dangdang.ReaderHD.uiframework.BookStoreAdInfoDialog;
import com.dangdang.ReaderHD.uiframework.StarRate;
import com.dangdang.ReaderHD.umeng.UmengStatistics;
import com.dangdang.ReaderHD.utils.AccountManager;
import com.dangdang.ReaderHD.utils.DROSUtility;
import com.dangdang.ReaderHD.utils.DangdangConfig;
import com.dangdang.ReaderHD.utils.SystemLib;
import com.dangdang.ReaderHD.utils.Utils;
import com.tencent.weibo.api.TAPI;
import com.tencent.weibo.oauthv2.OAuthV2;
import com.tencent.weibo.oauthv2.OAuthV2Client;
import com.tencent.weibo.webview.OAuthV2AuthorizeWebView;

import java.io.File;
import java.net.URLEncoder;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * 评论
 * 
 */

public class CommentActivity extends BaseActivity implements LoadingAdapter.LoadMoreListener{

    public static final String TAG="CommentActivity";
    /**
     * The shared link is this prefix followed by the part of mProductID after its last underscore,
     * as built in getProductLink.
     */
    public static final String PRODUCT_LINK_PREFIX = "http://product.bookstore.example/product.aspx?product_id=";

    private final RequestConstant.DangDang_Method AddBookComment = RequestConstant.DangDang_Method.AddBookComment;
    public HandleNetModule mHandleNetModule = new HandleNetModule();
    private ProgressDialog mLoadingDialog = null;

    /**
     * Length bound for the shared text only: the product link is appended when the total stays
     * below it, while the comment itself is never shortened.
     */
    public static final int MAX_CONTENT_LENGTH = 130;
    public static final String ACTION_COMMENT_KEY_PRODUCTID = "key_productid";
    public static final String ACTION_COMMENT_KEY_BOOK_DIR = "book_dir";

    private String mBookDir;//书籍存放目录，用来获取封面
    private String mProductID;//商品id,用来分享新浪微博
    private String mBookName;//书名

    /**
     * Message codes that HandleNetModule posts to handler, one for each possible outcome of a
     * comment submission.
     */
    private static final int MSG_WHAT_ADD_SUCCESS         = 0;
    private static final int MSG_WHAT_ADD_FALIED          = 1;
    private static final int MSG_WHAT_TOKEN_FALIED        = 2;
    private OAuthV2 mOAuth;
	private int mListCount;//评论总数

    /**
     * Whatever the outcome, the loading dialog is dismissed and the activity then finishes, so
     * each submission ends this screen. A token failure is passed on to the inherited
     * processTokenBad instead of a tip.
     */
    final Handler handler = new Handler(){
        public void handleMessage(Message msg) {
            dismissLoadingDialog();
            switch (msg.what) {
                case MSG_WHAT_ADD_SUCCESS:
                    SystemLib.showTip(getApplicationContext(), R.string.jw_string_comment_send_success);
                    break;
                case MSG_WHAT_ADD_FALIED: 
                	SystemLib.showTip(getApplicationContext(), R.string.jw_string_comment_send_fial);
                    break;
                case MSG_WHAT_TOKEN_FALIED:
                	processTokenBad();
                    break;
            }
            finish();
        };
    };



    @Override
    protected void onCreateImpl(Bundle savedInstanceState) {

        setContentView(R.layout.publish_comment);
        ImageView back = (ImageView)findViewById(R.id.bookshelf_btn);
        back.setImageDrawable(getResources().getDrawable(R.drawable.titlebar_back_btn));
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(modeSetListener);
        TextView mTitleTipView = (TextView) findViewById(R.id.pubish_title_tip);
        mTitleTipView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTitleTipView.getTextSize());
        mTitleView = (TextView) findViewById(R.id.pubish_title);
        mTitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTitleView.getTextSize());
        mEditText = (EditText) findViewById(R.id.publish_edit_content);
        mEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mEditText.getTextSize());
        mSendBtn = (Button) findViewById(R.id.btn_publish_send);
        mSendBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, mSendBtn.getTextSize());
        mSendBtn.setOnClickListener(mPublishSendListener);

        mSinaLayout = (RelativeLayout)findViewById(R.id.sina_weibo_layout);
        mTencentLayout = (RelativeLayout)findViewById(R.id.tencent_weibo_layout);
        mSinaLayout.setOnClickListener(mCheckWeiboListener);
        mTencentLayout.setOnClickListener(mCheckWeiboListener);
        mSinaSelectedImage = (ImageView)findViewById(R.id.sina_weibo_selected);
        mTencentSelectedImage = (ImageView)findViewById(R.id.tencent_weibo_selected);
        mStarView=(StarRate)findViewById(R.id.pubish_comment_star_rate);
        mStarView.setStarFocusable(true);
        // Every new comment starts at five stars, and the user can change the score because the
        // star view is made focusable.
        mStarView.setStar(5);

        mBookDir = getIntent().getStringExtra(ACTION_COMMENT_KEY_BOOK_DIR);
        mBookName = getIntent().getStringExtra("book_name");
        // The default comment text is a resource template with the book name filled in; if the
        // intent carries no book name, String.format inserts the text "null".
        String contentPrex = String.format(getResources().getString(R.string.jw_string_comment_default_content),mBookName);
        
        mEditText.setText(contentPrex);
        mEditText.setSelection(0);

        mService = new SinaWeiboService(this);
        mBookStoreService=ShelfBookStoreService.getInstance(this);
        // The receiver registered here is unregistered in onDestroyImpl; both calls have to stay
        // paired.
        sinaWeiboRegister();

        // mOAuth is replaced wholesale by the object returned from the authorization web view in
        // onActivityResult, so only the client settings made here survive until then.
        mOAuth = new OAuthV2("http://e.bookstore.example");
        mOAuth.setClientId("YOUR_TENCENT_CLIENT_ID");
        mOAuth.setClientSecret(DangdangConfig.TENCENT_CONSUMER_SECRET);
        OAuthV2Client.getQHttpClient().shutdownConnection();
        
        //热评评论列表
        initCommentList();
    }
    
    /**
     * mStartIndex is the first index of the next page to request and always moves in steps of
     * mSize.
     */
    protected int mStartIndex = 0;// start from 0 inclusive
    protected int mSize = 8;
    protected void initCommentList(){
    	// This runs in onCreateImpl before onResume overwrites the extra with "-1", so the real
    	// product id is still available here.
    	mProductId = getIntent().getStringExtra(ACTION_COMMENT_KEY_PRODUCTID);
    	ListView listview = (ListView) findViewById(R.id.comment_listview);
        mCommentListAdapter = new CommentListAdapter(this, this, listview);
        mCommentListAdapter.setLoadingStatus(true);
        listview.setAdapter(mCommentListAdapter);
        listview.setOnItemClickListener(mOnItemClickListener);
        // The first request asks for items 0 to 8, and mStartIndex then becomes 8 before any reply
        // has arrived.
        sendCommand(GetCommentList, mProductId, mStartIndex, mStartIndex + mSize);
        mStartIndex += mSize;
    }
    

    @Override
	public void onCommandResultMain(final Command.CommandResult result){
		RequestConstant.DangDang_Method action = result.getCommand().getAction();
		// On a failed page request mStartIndex steps back so the same page can be requested
		// again; if nothing has loaded yet, the loading row is turned off.
		if (result.getResultType() != Command.CommandResult.ResultType.Success) {
			if (GetCommentList.equals(action)) {
				mStartIndex -= mSize;
				if (mCommentListAdapter.getData() == null || mCommentListAdapter.getData().size() == 0) {
					mCommentListAdapter.setLoadingStatus(false);
				}
			}
			showToast(R.string.personal_failed);
			return;
		}
		
		if (GetCommentList.equals(action)) {
			DataListHolder holder = (DataListHolder) result.getResult();
			if ( holder != null) {
				// dataCount is the server's total number of comments, not the size of this page.
				mListCount = holder.dataCount;
				@SuppressWarnings("unchecked")
				List<SingleBook> books= (List<SingleBook>) holder.datas;
				// With 20 comments in total, the replies for pages ending at 8 and 16 keep the
				// loading row on; after the third request mStartIndex is 24, and 20 <= 24 turns it
				// off.
				if (mListCount <= mStartIndex) {
					mCommentListAdapter.setLoadingStatus(false);// no more data
				}
				// The first page replaces the adapter data and every later page is appended.
				if (mCommentListAdapter.getData() == null || mCommentListAdapter.getData().size() == 0) {
				    mCommentListAdapter.setData(books);
				} else {
				    mCommentListAdapter.appendData(books);
				}
			}
		}
	}

    @Override
	public void onLoadMore() {
		// Because index + mSize equals mStartIndex, the first test amounts to mListCount >
		// mStartIndex. The size test blocks a repeat request while a page is still pending: after
		// asking for items 8 to 16, mStartIndex is 16 but only 8 items are loaded.
		int index = mStartIndex - mSize;
		if (mListCount > index+mSize && mCommentListAdapter.getData().size() >= mStartIndex) {
			sendCommand(GetCommentList, mProductId, mStartIndex, mStartIndex + mSize);
			mStartIndex += mSize;
		}
	}
   
    /**
     * The only handled click is the title bar back button, which goes through destroyPage so
     * pending commands are cancelled.
     */
    final View.OnClickListener modeSetListener = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.bookshelf_btn:// topction bar shelf button
                    destroyPage();
                    break;
            }
        }
    };

    View.OnClickListener mCheckWeiboListener = new View.OnClickListener() {
       
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.sina_weibo_layout:
                // Selecting a service requires a network connection and may start authorization,
                // whereas deselecting only clears the flag and resets the icon.
                if (!mSinaSelected) {
                	boolean isNetLink=DROSUtility.isConnect(getApplicationContext());
                	if(!isNetLink){
                		Toast.makeText(getApplicationContext(), getString(R.string.network_error), Toast.LENGTH_LONG).show();
                		return;
                	}
                    shareSinaWeibo();
                } else {
                    mSinaSelected = false;
                    mSinaSelectedImage.setImageResource(R.drawable.personal_switch_btn);
                }
                break;
            case R.id.tencent_weibo_layout:
                if (!mTencentSelected) {
                	boolean isNetLink=DROSUtility.isConnect(getApplicationContext());
                	if(!isNetLink){
                		Toast.makeText(getApplicationContext(), getString(R.string.network_error), Toast.LENGTH_LONG).show();
                		return;
                	}
                    shareTencentWeibo();
                } else {
                    mTencentSelected = false;
                    mTencentSelectedImage.setImageResource(R.drawable.personal_switch_btn);
                }
                break;
            }
        }
    };
    
    private SinaWeiboService mService;
    // 发布按钮
    View.OnClickListener mPublishSendListener = new View.OnClickListener() {
        // These fields belong to the listener and are overwritten on every click, so no state from
        // an earlier click is kept.
        String title = null;
        String content = null;
        @Override
        public void onClick(View v) {
            // 参数：标题,评论内容,分享的url,图片url
            title = mTitleView.getText().toString();
            content = mEditText.getText().toString();
            // Both title and content must contain something other than whitespace; otherwise a tip
            // is shown and nothing is sent.
            if (title.trim().length() != 0 && content.trim().length() != 0) {
				// append the product link to the shared text only if it stays short enough
				String share = content;
				// For example, a 100-character comment plus a 40-character link gives 140, which
				// is not below 130, so the bare comment is shared.
				if ((share+getProductLink()).length() < MAX_CONTENT_LENGTH) {
					share += getProductLink();
				}
				
				// Sharing happens before the comment is submitted, and sendTencentWeibo waits for
				// the Tencent reply within this click handler.
				if(mSinaSelected){
                    mService.sendInfoBySina(share,getCoverPath(mProductID));
                }
                if(mTencentSelected){
                    sendTencentWeibo(share, getCoverPath(mProductID));
                }
                int score=mStarView.getStar();

				// Only the content is URL-encoded here; the title is passed to the command
				// unchanged.
				content = URLEncoder.encode(content);
				
				// The product id sent to the server is the URL-encoded part of mProductID after
				// its last underscore.
				handleOptionAddBookComment(URLEncoder.encode(getSubString(mProductID,"_",true)),title,content,score);
            } else {
                SystemLib.showTip(getApplicationContext(), R.string.jw_string_comment_pub_tip);
            }
        }
    };

    protected AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
		{
			CommentListAdapter adapter = (CommentListAdapter) parent.getAdapter();
			// Positions beyond the loaded data are ignored, so a click only opens a dialog for a
			// real comment.
			if (adapter.getData().size() > position) {
				List<SingleBook> datas=adapter.getData();
				SingleBook data=datas.get(position);
				if(data!=null){
					showCommentInfo(data.desc);
				}
			}
		}
	};
	

	protected void showCommentInfo(String desc) {
		// The full comment text is shown in a dialog, because the list row may show it only in
		// part.
		BookStoreAdInfoDialog adInfo = new BookStoreAdInfoDialog(this, R.style.dialog_transbg);
		adInfo.getTextView().setText(desc);
		adInfo.show();
	}
	
    private CommentListAdapter mCommentListAdapter;

    private TextView mTitleView;
    private EditText mEditText;
    private Button mSendBtn;

    private ShelfBookStoreService mBookStoreService;

    private boolean mSinaSelected;
    private boolean mTencentSelected;
    private ImageView mSinaSelectedImage;
    private ImageView mTencentSelectedImage;
    private RelativeLayout mSinaLayout;
    private RelativeLayout mTencentLayout;
	private StarRate mStarView;
	protected final RequestConstant.DangDang_Method GetCommentList = RequestConstant.DangDang_Method.GetBookComments;
	protected String mProductId;

    private BroadcastReceiver     mSinaWeiboCancelReceiver;
    
    void loginSinaWeibo() {

    
    
    }

   public void sinaWeiboRegister() {
        // The receiver only reacts to SINA_WEIBO_AUTHORIZE_SUCCEED, which switches the Sina toggle
        // on after authorization finishes elsewhere.
        mSinaWeiboCancelReceiver = new SinaWeiboCancelReceiver();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(SINA_WEIBO_AUTHORIZE_SUCCEED);
        registerReceiver(mSinaWeiboCancelReceiver, intentFilter);
    }

   public static final String SINA_WEIBO_AUTHORIZE_SUCCEED ="hd_sina_weibo_authorize_succeed";

  class SinaWeiboCancelReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action=intent.getAction();
            if(SINA_WEIBO_AUTHORIZE_SUCCEED.equals(action)){
                mSinaSelected = true;
                mSinaSelectedImage.setImageResource(R.drawable.weibo_selected);
            }
        }
        
    }
  
  
  public void shareSinaWeibo() {
	  // The stored Sina state decides the path: no stored id resets the settings and starts
	  // authorization, a switched-on account that passes the expiry comparison is selected at
	  // once, and any other case authorizes again.
	  WeiboInfo sinaInfo = OAuthConstant.getWeiBoSwitchState(getApplicationContext(), "sina_weibo");
	  // The stored expiry must be a decimal number of milliseconds, because Long.parseLong throws
	  // on anything else.
	  boolean tokenExpair = Utils.compareLong(Long.parseLong(sinaInfo.getmExpires()), new Date().getTime());
	  if("".equals(sinaInfo.getmId())){
		  mService.setForReaderSettings(false);
		  OAuthConstant.updateWeiboInfo(getApplicationContext(), "sina_weibo", new WeiboInfo());
		  mService.authorizeSina();
	  }else{
		  if(sinaInfo.ismSwitch() && tokenExpair){
			  mSinaSelected = true;
              mSinaSelectedImage.setImageResource(R.drawable.weibo_selected);
		  }else{
			  mService.setForReaderSettings(false);
			  mService.authorizeSina();
		  }
	  }
  }
  
   public void authronizedTencent(){
        Intent intent = new Intent(this,
                OAuthV2AuthorizeWebView.class);
        intent.putExtra("oauth", mOAuth);
        // Request code 2 must match the case that onActivityResult handles, where the returned
        // OAuthV2 object is read.
        startActivityForResult(intent, 2);
    }
    
    public void shareTencentWeibo() {
	  // Follows the same three-way decision as shareSinaWeibo, except that authorization opens the
	  // Tencent OAuth web view instead of going through the Sina service.
	  WeiboInfo tencentInfo = OAuthConstant.getWeiBoSwitchState(getApplicationContext(), "tencent_weibo");
	  boolean tokenExpair = Utils.compareLong(Long.parseLong(tencentInfo.getmExpires()), new Date().getTime());
	  if("".equals(tencentInfo.getmId())){
	      OAuthConstant.updateWeiboInfo(getApplicationContext(), "tencent_weibo", new WeiboInfo());
	      authronizedTencent();
	  }else{
		  if(tencentInfo.ismSwitch() && tokenExpair){
			  mTencentSelected = true;
              mTencentSelectedImage.setImageResource(R.drawable.weibo_selected);
		  }else{
		      authronizedTencent();
		  }
	  }
  }
    
    public void sendTencentWeibo(String s , String path){
        TAPI tAPI= new TAPI("2.a");
         try{
             // If no cover image exists at path, the post is sent as text only through tAPI.add.
             if(!mService.picExist(path)){
            	 path = null;
             }
             // The token and open id are taken from stored settings only when mOAuth has no access
             // token of its own.
             oAuthSetting(mOAuth);
             String format="json";
             String content= s;
             String clientip="127.0.0.1";
             String jsonString ;
             if(path == null){
                 jsonString= tAPI.add( mOAuth, format, content, clientip);
             }else{
                 jsonString= tAPI.addPic( mOAuth, format, content, clientip,path);
             }
             JSONObject json = new JSONObject(jsonString);
             String ret= json.getString("ret");
             String str;
             // A "ret" of "0" counts as success; any other value, as well as a missing or
             // unparsable reply caught below, gives no selection change, only a tip or a stack
             // trace.
             if("0".equals(ret)){
                 str = getString(R.string.jw_string_comment_share_tencent_tip_succeed);
             }else{
                 str = getString(R.string.jw_string_comment_share_tencent_tip_fail);
             }
             Toast.makeText(getApplicationContext(), str, Toast.LENGTH_SHORT).show();
         }catch( Exception e ){
         e.printStackTrace();
         }
         // The connection is shut down after the request completes or after a caught exception.
         tAPI.shutdownConnection();
     }
    
     public void oAuthSetting(OAuthV2 oauth) {
        // A token from a fresh authorization in this session takes precedence over the stored one,
        // which is used only when mOAuth holds none.
        if(null == oauth.getAccessToken() || "".equals(oauth.getAccessToken())){
             WeiboInfo tencentInfo = OAuthConstant.getWeiBoSwitchState(getApplicationContext(), "tencent_weibo");
             oauth.setAccessToken(tencentInfo.getmToken());
             oauth.setOpenid(tencentInfo.getmId());
        }
        }
    String getProductLink()
    {
        String productLink = PRODUCT_LINK_PREFIX + getSubString(mProductID,"_",true);
        // The result starts with a line break, so the text from the resource and the link appear
        // on their own line below the comment.
        return "\r\n" + getString(R.string.jw_string_comment_from) + productLink;
    }

    //截取子字符串
    public String getSubString(String ori, String filter, boolean afterFilter) {
        String ret = null;
        // Null or empty input gives an empty string rather than null.
        if (ori == null || "".equals(ori)) {
            return "";
        }
        
        // For "abc_123" with "_", afterFilter true gives "123" and false gives "abc"; input
        // without the filter is returned whole.
        int startIndex = ori.lastIndexOf(filter);
        if (startIndex != -1) {
            if (afterFilter) {
                // Skipping exactly one character after the match fits single-character filters
                // such as "_" and File.separator.
                ret = ori.substring(startIndex + 1);
            } else {
                ret = ori.substring(0, startIndex);
            }
        }else{
            ret=ori;
        }
        return ret;
    }

    public String getCoverPath(String productId) {
    	String coverPath = null;
		// For product ids containing "has_key", the cover is expected as cover.jpg in the
		// directory above mBookDir; for example "/a/b/book" gives "/a/b/cover.jpg".
		if (productId.contains("has_key")) {
		    String userId = getSubString(mBookDir, File.separator, false);
			coverPath = userId + File.separator+"cover.jpg";
			return coverPath;
		}
	    // Other books are looked up on the shelf, and the "cover" field of their stored JSON is
	    // turned into a local path by ResourceManager.
	    ShelfBookStore  shelfbook = mBookStoreService.getBookById(productId);
	    JSONObject object = null;
		try {
			object = new JSONObject(shelfbook.getmBookJson());
		} catch (Exception e) {
			e.printStackTrace();
		}
		// If the stored JSON cannot be parsed the path is empty, which sendTencentWeibo then
		// treats as a missing picture if picExist rejects it.
		coverPath = object == null ? "" : ResourceManager.getManager()
				.getClipImagPath(object.optString("cover", ""));
		return coverPath;
    }
    
    
    private void dismissLoadingDialog() {
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            try {
                mLoadingDialog.dismiss();
                // The field is cleared so that the next showLoadingDialog builds a new dialog.
                mLoadingDialog = null;
            } catch (Exception ex) {
                LogM.d("dismissLoadingDialog()\n" + ex.toString());
            }
        }
    }
    private void showLoadingDialog() {
        // Only one dialog exists at a time; a call while one is already present does nothing.
        if (mLoadingDialog == null) {
            mLoadingDialog = new ProgressDialog(this);
            mLoadingDialog.setMessage("请稍候...");
            mLoadingDialog.setIndeterminate(true);
            mLoadingDialog.setCancelable(true);
            mLoadingDialog.show();
        }
    }
       
    private void handleOptionAddBookComment(String productid, String titleContent, String commentContent,int score) {
        showLoadingDialog();
        // The result comes back through HandleNetModule.onCommandResult, and the dialog opened
        // above is closed in handler.
        mHandleNetModule.sendCommand(AddBookComment, productid, titleContent, commentContent,score);
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if(intent!=null){
            String productID = intent.getStringExtra(ACTION_COMMENT_KEY_PRODUCTID);
            // A valid id is stored back into the current intent so that the following onResume
            // copies it into mProductID.
            if(productID!=null&&!"-1".equals(productID)){
                getIntent().putExtra(ACTION_COMMENT_KEY_PRODUCTID, productID);
            }
        }
    }

    public class HandleNetModule extends ACommandHandle {
        @Override
        public void onCommandResult(final Command.CommandResult result) {
            // The base handling runs before the result is examined.
            printLog(" onCommandResult=" + result.getCommand().getAction().getMethod());
            super.onCommandResult(result);
            final RequestConstant.DangDang_Method action = result.getCommand().getAction();
            if (result.getResultType() == Command.CommandResult.ResultType.Success) {
                printLog(" onCommandResult=" + result.getResult());
                Command.ResultExpCode rec = result.getResultCode();
                // Only AddBookComment results are handled. Error code "1" counts as a token
                // failure, and any other rejection counts as a plain failure.
                if (action == AddBookComment) {
                    if (rec.getResultStatus()) {
                        handler.sendEmptyMessage(MSG_WHAT_ADD_SUCCESS);
                        
                    } else {
                    	// tokenError
                        if("1".equals(rec.getResultErrorCode())) {
                        	handler.sendEmptyMessage(MSG_WHAT_TOKEN_FALIED);
                        } else {
                        	handler.sendEmptyMessage(MSG_WHAT_ADD_FALIED);
                        }
                    }
                }
            } else {
                // A failed request is classified with the same token rule, so handler receives
                // exactly one message for each AddBookComment result.
                Command.ResultExpCode rec = result.getResultCode();
                if (action == AddBookComment) {
                	// tokenError
                    if("1".equals(rec.getResultErrorCode())) {
                    	handler.sendEmptyMessage(MSG_WHAT_TOKEN_FALIED);
                    	return;
                    } 

                    handler.sendEmptyMessage(MSG_WHAT_ADD_FALIED);
                } 
            }
        }

    }
    
    public static String getUrl() {
        // Builds the comment submission address from the configured application host.
        return DangdangConfig.getAppHost()+"/mobile/api.do?action=addBookComment";
    }
    
    protected boolean loginRegister() {
        AccountManager am = new AccountManager(this);
        // A missing token or one that fails checkTokenValid gives false.
        if(!am.checkTokenValid()||am.getToken()==null){
            return false;
        }
        return true;
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        UmengStatistics.onResume(this);
        if(getIntent()!=null){
            String productID = getIntent().getStringExtra(ACTION_COMMENT_KEY_PRODUCTID);
            // After copying, the extra is set to "-1", so later resumes keep the current
            // mProductID until a new intent brings a different id.
            if(productID!=null&&!"-1".equals(productID)){
                mProductID=productID;
                getIntent().putExtra(ACTION_COMMENT_KEY_PRODUCTID, "-1");
            }
        }
        loginRegister();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        UmengStatistics.onPause(this);
    }
    
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch(requestCode){
        // Request and result code 2 belong to the Tencent authorization web view, which returns
        // the updated OAuthV2 object under "oauth".
        case 2:
            switch(resultCode){
            case 2:
                mOAuth = (OAuthV2) intent.getExtras().getSerializable("oauth");	
                // Status 0 marks success; the new token is saved only when the stored Tencent
                // switch is on, but the toggle is selected in either case.
                if (mOAuth.getStatus() == 0){
                    WeiboInfo tencentInfo = OAuthConstant.getWeiBoSwitchState(getApplicationContext(), "tencent_weibo");
                    if(tencentInfo.ismSwitch()){
                        tencentWeiboAuthorizeSucceed();
                    }
                    mTencentSelected = true;
                    mTencentSelectedImage.setImageResource(R.drawable.weibo_selected);
                    SystemLib.showTip(getApplicationContext(), R.string.read_set_tencent_weibo_success);
                }else {
                    SystemLib.showTip(getApplicationContext(), R.string.read_set_tencent_weibo_fail);
                }
                break;
            }
        }	
    }
    
    
    /**
     * 腾讯微博授权成功触发
     */
  	 public void tencentWeiboAuthorizeSucceed(){
    		// The web view reports expiry as seconds in a string; an empty or missing value is
    		// treated as 0, so the token counts as expiring now.
    		String oauth_time = mOAuth.getExpiresIn();
    		if(oauth_time == null || oauth_time.trim().equals("")){
    			oauth_time = "0";
    		}else{
    			// For example, "7200" becomes 7200000 milliseconds, and the stored expiry is the
    			// current time plus two hours.
    			int int_oauth_tiem = Integer.parseInt(oauth_time);
    			oauth_time = (int_oauth_tiem*1000)+"";
    		}
    		long oauth_expire_long = new Date().getTime() + Long.parseLong(oauth_time);
    		String expire = String.valueOf(oauth_expire_long);
    		
    		WeiboInfo tencentInfo = new WeiboInfo();
     		tencentInfo.setmSwitch(true);
     		tencentInfo.setmToken(mOAuth.getAccessToken());
     		tencentInfo.setmId(mOAuth.getOpenid());
     		tencentInfo.setmExpires(expire);
     		//授权后更新
     		OAuthConstant.updateWeiboInfo(getApplicationContext(), "tencent_weibo", tencentInfo);
    		
    		String tencentName = "";
    		 // A failed nickname lookup is only logged, and an empty name is then stored.
    		 try {
				tencentName = DROSUtility.getTencentUserNickName(mOAuth);
			} catch (Exception e) {
				e.printStackTrace();
			}
    		OAuthConstant.updateWeiboNickName(getApplicationContext(), "tencent_weibo", tencentName);
    		
    	 
     }
   
    
    
    protected void destroyPage() {
        // Pending commands are cancelled before finishing, and the null check allows this method
        // to run more than once.
        if (mHandleNetModule != null) {
            mHandleNetModule.cancelCommanding();
            mHandleNetModule = null;
        }
        finish();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag_super = true;

        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            destroyPage();
            // Back is consumed here so it goes through destroyPage() instead of the default finish.
            return true;
        default:
            flag_super = super.onKeyDown(keyCode, event);
            break;
        }
        return flag_super;
    }
    
    
    @Override
    protected void onDestroyImpl() {
        // Unregistering a receiver that is not registered throws, so the exception is caught and
        // only printed.
        try{
            unregisterReceiver(mSinaWeiboCancelReceiver);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
