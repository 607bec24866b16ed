/*
 * Shared base for bookstore screens that sit two activity levels inside a BookStoreActivity:
 * loading, navigation and search requests are forwarded to that grandparent. The search bar works
 * with the inherited fields mBSSearcBgLayout, mKeyGlobal, mBookTypeFlag and mBarCodeFlag (0 is
 * e-book, 1 is paper, going by the hints). Clicks from the action bar, two popups built on first
 * use and the barcode dialog all go through onClick, which updates that search state before
 * calling startSearch. Camera and scanner activities are started from getMainActivity(), so their
 * results go to that activity under request codes chosen by screen type.
 */
package com.dangdang.ReaderHD;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.dangdang.ReaderHD.activity.BookShelfActivity;
import com.dangdang.ReaderHD.activity.BookStoreActivity;
import com.dangdang.ReaderHD.activity.BookStoreSearchActivity;
import com.dangdang.ReaderHD.uiframework.CommonDialog;
import com.dangdang.ReaderHD.umeng.UmengStatistics;
import com.dangdang.ReaderHD.utils.DangdangFileManager;
import com.google.zxing.client.android.CaptureActivity;

import java.io.File;
import java.util.List;

/**
 * Abstract: subclasses supply the concrete screen, while the search, popup and back-key handling
 * is shared here.
 */
public abstract class BaseStoreActivity extends BaseActivity{

    private ImageView mCameraImg;
    private ImageView mBarCodeImg;
    private TextView mElecType;
    private TextView mPaperType;
    /**
     * Built by showCameraSearch; picSearchEvent and showBarCodeSearchDialog dismiss it without a
     * null check, so they need the popup to have been shown at least once.
     */
    private PopupWindow mCameraWindow;
    private PopupWindow mBooktypeWindow;
    /**
     * Replaced by a new Dialog on every openAddCategoryDialog call; dismissDialog and
     * searchByInputBarCode read it directly, so the dialog must have been opened first.
     */
    private Dialog mBarCodeDialog;

    public void showLoading(){
        // Looks two levels up the parent chain and does nothing unless the activity there is a
        // BookStoreActivity.
        Activity act = getParentActivity().getParent();
        if (act instanceof BookStoreActivity) {
        	BookStoreActivity sAct = (BookStoreActivity)act;
        	sAct.showLoading();
        }
    }
    
    public void showLoading( boolean isWhole){
    	
    }

    public void hideLoading(){
        Activity act = getParentActivity().getParent();
        if (act instanceof BookStoreActivity) {
        	BookStoreActivity sAct = (BookStoreActivity)act;
        	sAct.hideLoading();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        printLog(" onPause() ");
    }
    
    /**
     * Walks parent then grandparent and returns null if either is missing; unlike showLoading
     * there is no instanceof check, so a grandparent of another type makes the cast throw.
     */
    public BookStoreActivity getStoreGroupActivity(){ 
        BookStoreActivity bGAct = null;
        Activity act = getParent();
        if (act != null) {
            act = act.getParent();
            if ( act != null )
                bGAct = (BookStoreActivity)act;
        }
        return bGAct;
    }
    
    /**
     * Each start* navigation method forwards to the group activity and silently does nothing when
     * getStoreGroupActivity returns null.
     */
    public void startHome(){ 
        BookStoreActivity bGAct = getStoreGroupActivity();
        if (bGAct != null) {
            bGAct.startContentByFlag( 0 );
        }
    }
    
    public void startCategory(){ 
        BookStoreActivity bGAct = getStoreGroupActivity();
        if (bGAct != null) {
            bGAct.startCategory();
        }
    }
    
    public void startShopcart(){ 
        BookStoreActivity bGAct = getStoreGroupActivity();
        if (bGAct != null) {
            bGAct.startShopcart();
        }
    }
    
    public void startTop(){ 
        BookStoreActivity bGAct = getStoreGroupActivity();
        if (bGAct != null) {
            bGAct.startTop();
        }
    }
    
    public void startPapers(){ 
        BookStoreActivity bGAct = getStoreGroupActivity();
        if (bGAct != null) {
            bGAct.startPapers();
        }
    }

    public void startSearch(String keyWord, Object flag) {
    	BookStoreActivity bGAct = getStoreGroupActivity();
        if (bGAct != null){
            bGAct.startSearch(keyWord, flag );
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Re-applies the stored keyword and type hint every time the screen comes back to the
        // foreground.
        setSearchEditHintFlag();
    }

    public void setSearchEditHintFlag(){
        if ( mBSSearcBgLayout != null ) {
            // The text is restored before the hint is switched, because setSearchEditHint only
            // changes the hint when the box is empty.
            setSearchEditText( mKeyGlobal );
            mBSSearcBgLayout.clearEditTextFocus();
            switchSearchEditHint( mBookTypeFlag );
        }
    }
    
    protected void switchSearchEditHint( int flag ){
        if ( flag == 0 ) {
            setSearchEditHint( R.string.search_ebook_type );
        } else {
            setSearchEditHint( R.string.search_pbook_type );
        }
    }

    /**
     * A blank box shows a toast inside searchStrBlank and nothing else happens; otherwise
     * mBarCodeFlag is reset to 0 to mark a keyword search, as opposed to the 1 set by the barcode
     * path.
     */
    public void startKeyWordSearch(){
        if ( !searchStrBlank() ) {
            mKeyGlobal = getSearchStr();
            mBarCodeFlag = 0;
            // mBookTypeFlag is autoboxed to an Integer for the Object parameter.
            startSearch(mKeyGlobal, mBookTypeFlag);
        }
    }
    
    /**
      * 隐藏软键盘
      */
    public void hideSoftKeyBoard(Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        boolean isopen = imm.isActive();
        if (isopen) {
            // hideSoftInputFromWindow needs a window token, so nothing happens when no view has
            // focus.
            if (getCurrentFocus() != null) {
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            }
        }
    }
    
    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch ( v.getId() ) {
            case R.id.other_search_type :
                showCameraSearch(findViewById( R.id.other_search_type ));
                break;
            case R.id.btn_type_action_bar_img :
                showOrHideBookType(findViewById( R.id.btn_type_action_bar_img ));
                break;
           case R.id.btn_action_bar_search :
               UmengStatistics.onEvent(this , "search");
               // Keyboard is hidden and focus cleared before the search, so the bar is not left in
               // edit mode when results load.
               hideSoftKeyBoard(this);
                clearSearchEditFocus();
                startKeyWordSearch();
                break;
            case R.id.barcode_search_layout_close_btn :    //条形码搜索Dialog
                dismissDialog();
                break;
            case R.id.barcode_search_btn :
                // The search only runs, and the dialog only closes, when the typed barcode is
                // non-empty; otherwise the dialog stays open with its tip visible.
                if (searchByInputBarCode()) {
                    UmengStatistics.onEvent(this , "barcode_search");
                    startSearch(mKeyGlobal, mBookTypeFlag);
                    dismissDialog();
                }
                break;
            case R.id.barcode_isbn_scan_btn :
                UmengStatistics.onEvent(this, "barcode_search");
                barcodeScanSearchEvent();
                break;
            case R.id.bookstore_book_type_elec:
                changeSearchBarState(0, R.string.search_ebook_type);
                break;
            case R.id.bookstore_book_type_paper:
                changeSearchBarState(1, R.string.search_pbook_type);
                break;
            case R.id.camera_search_img:
                UmengStatistics.onEvent(this , "cover_search");
                // Keyword is cleared in both the field and mKeyGlobal so a cover search does not
                // show a stale keyword.
                mKeyGlobal = "";
                setSearchEditText( "" );                
                picSearchEvent();
                break;
            case R.id.barcode_search_img:
                showBarCodeSearchDialog();
                break;
            default:
                break;
        }
    }
    
    public void barcodeScanSearchEvent(){
        // Picks a distinct request code depending on whether this is the search screen, then
        // closes the barcode dialog that held the scan button.
        if (this instanceof BookStoreSearchActivity) { 
            startScanActivity(64);
        } else {
            startScanActivity( 57);
        }
        dismissDialog();
    }
    
    public void picSearchEvent(){
        // Same screen-dependent choice of request code as the scan path; the popup holding the
        // camera icon is closed afterwards.
        if (this instanceof BookStoreSearchActivity) { 
            startPicSearch(71);
        } else {
            startPicSearch(70);
        }
        mCameraWindow.dismiss();
    }
    

    /**
     * Static, so one path is shared by every instance; each startPicSearch call overwrites it with
     * a path relative to the external storage root.
     */
    public static String mSdCardTempFileName = "";
    
    /**
     * Start the camera by dispatching a camera intent.
     */
    public void startPicSearch(int rid) {
        // Needs mounted external storage; otherwise only a toast is shown and no file or intent is
        // created.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File parentFile = new File(Environment.getExternalStorageDirectory(),
                    DangdangFileManager.ROOT_PATH);
            // mkdir creates only the last directory level and its result is not checked.
            if (!parentFile.exists())
                parentFile.mkdir();

            // currentThreadTimeMillis is the thread's CPU time, not wall-clock time; a value of
            // 1234 gives ROOT_PATH + "tmp_bmp_1234.jpg".
            mSdCardTempFileName = DangdangFileManager.ROOT_PATH + "tmp_bmp_"
                    + SystemClock.currentThreadTimeMillis() + ".jpg";
            File mSdCardTempFile = new File(Environment.getExternalStorageDirectory(),
                    mSdCardTempFileName);
            Uri picUri = Uri.fromFile(mSdCardTempFile);
            // The capture intent is only fired when some activity can handle it, and EXTRA_OUTPUT
            // tells the camera to write the full image to picUri.
            if ( isIntentAvailable(this , MediaStore.ACTION_IMAGE_CAPTURE )) {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, picUri);
                getMainActivity().startActivityForResult(intent, rid);
            } else {
                Toast.makeText(getMainActivity(),
                        getMainActivity().getString(R.string.camera_unavailable),
                        Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getMainActivity(),
                    getMainActivity().getString(R.string.search_no_sdcard),
                    Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * MATCH_DEFAULT_ONLY limits the query to activities accepting the default category, the same
     * set a plain start of the intent would reach; true when at least one matches.
     */
    private boolean isIntentAvailable(Context context , String action ) {
        final PackageManager packageManager = context.getPackageManager();
        final Intent intent = new Intent( action );
        List<ResolveInfo> resolveInfo = packageManager.queryIntentActivities(intent , PackageManager.MATCH_DEFAULT_ONLY);
        return resolveInfo.size() > 0;
    }
    
    /**
     * The popup is built lazily on first use and reused afterwards.
     */
    private void showCameraSearch(View view) {
        if (mCameraWindow == null) {
            View contentView = LayoutInflater.from(this).inflate(
                    R.layout.hd_book_store_camera_search_popupview, null);
            mCameraImg = (ImageView) contentView.findViewById(R.id.camera_search_img);
            mCameraImg.setOnClickListener(this);
            mBarCodeImg = (ImageView) contentView.findViewById(R.id.barcode_search_img);
            mBarCodeImg.setOnClickListener(this);
            mCameraWindow = new PopupWindow(contentView, LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            // 设置PopupWindow后退键
            mCameraWindow.setBackgroundDrawable(getResources().getDrawable(
                    R.drawable.bookstore_popupview_bg));
            mCameraWindow.setFocusable(true);
            // Focusable plus outside-touchable with a background lets a tap outside the popup
            // close it as well.
            mCameraWindow.setOutsideTouchable(true);
        }
        // Drops down 190 px left of and 5 px below the anchor's bottom-left corner.
        mCameraWindow.showAsDropDown(view, -190, 5);
    }
    
    private void showOrHideBookType(View view) {
        if (mBooktypeWindow == null) {
            View contentView = LayoutInflater.from(this).inflate(R.layout.hd_book_store_book_type,
                    null);
            mElecType = (TextView) contentView.findViewById(R.id.bookstore_book_type_elec);
            mElecType.setOnClickListener(this);
            mPaperType = (TextView) contentView.findViewById(R.id.bookstore_book_type_paper);
            mPaperType.setOnClickListener(this);
            mBooktypeWindow = new PopupWindow(contentView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // 设置PopupWindow后退键
            mBooktypeWindow.setBackgroundDrawable(getResources().getDrawable(
                    R.drawable.bookstore_popupview_bg));
            mBooktypeWindow.setFocusable(true);
            mBooktypeWindow.setOutsideTouchable(true);
        }
        
        // The current type is highlighted before showing so the popup reflects mBookTypeFlag,
        // including changes made elsewhere.
        switchPorEbookTypeBackground(mBookTypeFlag);
        
        // 设置popview的显示位置
        mBooktypeWindow.showAsDropDown(view, -80, 10);
    }
    
    public boolean searchByInputBarCode(){
        boolean z = false;
        EditText mBarEdit = (EditText) mBarCodeDialog.findViewById(R.id.input_barcode_edittext);
        // Only an exactly empty string is rejected; unlike keyword search the input is not
        // trimmed, so " " passes and becomes the keyword.
        if ( "".equals( mBarEdit.getText().toString() ) ) {
            TextView tip = (TextView) mBarCodeDialog.findViewById(R.id.barcode_null_tip);
            tip.setVisibility(View.VISIBLE);

        } else {
            // A barcode search always forces paper type (1) and marks mBarCodeFlag as 1,
            // overriding the type the user picked.
            mBookTypeFlag = 1;
            mKeyGlobal = mBarEdit.getText().toString();
            mBarCodeFlag = 1;
            z = true;
        }
        return z;
    }
    
    public void startScanActivity(int rid){
        Intent tent = new Intent(getMainActivity(), CaptureActivity.class);
        getMainActivity().startActivityForResult( tent, rid);
    }
    
    public void dismissDialog(){
        // The isShowing check lets dismissDialog be called more than once, as the scan and search
        // paths do.
        if (mBarCodeDialog.isShowing()) {
            mBarCodeDialog.dismiss();
        }
    }
    
    protected void showBarCodeSearchDialog() {
        mCameraWindow.dismiss();
        openAddCategoryDialog(R.layout.hd_book_store_barcode_search);
    }
    
    public void openAddCategoryDialog(int resid) {
        // A new Dialog is built on every call and the previous reference is dropped.
        mBarCodeDialog = new Dialog(getMainActivity());
        mBarCodeDialog.setContentView(resid);
        // An empty ColorDrawable replaces the default window frame, so only the layout's own
        // background shows.
        mBarCodeDialog.getWindow().setBackgroundDrawable(new ColorDrawable());

        mBarCodeDialog.setCanceledOnTouchOutside(false);
        Window dialogWindow = mBarCodeDialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        dialogWindow.setGravity(Gravity.CENTER);
        // With centre gravity, y = -50 lifts the dialog 50 px above the screen centre.
        lp.y = -50;
        dialogWindow.setAttributes(lp);

        mBarCodeDialog.show();
        // Listeners are attached after show; all three buttons send their clicks to this
        // activity's onClick.
        initDialogView(mBarCodeDialog);
    }
    
    public void initDialogView(Dialog dialog) {
        ImageView closeBtn = (ImageView) dialog
                .findViewById(R.id.barcode_search_layout_close_btn);
        closeBtn.setOnClickListener(this);
        ImageView scanBtn = (ImageView) dialog
                .findViewById(R.id.barcode_isbn_scan_btn);
        scanBtn.setOnClickListener(this);
        Button searchBtn = (Button) dialog.findViewById(R.id.barcode_search_btn);
        searchBtn.setOnClickListener(this);
    }
    
    protected void changeSearchBarState(int flag, int resId) {
        mBookTypeFlag = flag;
        setSearchEditHint( resId );
        // The new hint only appears when the box is empty, because setSearchEditHint checks the
        // text first.
        mBooktypeWindow.dismiss();
    }
    
    
    /**
     * Only flags 0 and 1 are handled; any other value leaves both labels as they were.
     */
    public void switchPorEbookTypeBackground(int flag) { // 设置背景和字体颜色
        if (flag == 0) {
            mElecType.setTextColor(Color.parseColor("#FFFFFF"));
            mElecType.setBackgroundResource(R.drawable.booktype_popup_view_selected);
            mPaperType.setTextColor(Color.parseColor("#000000"));
            mPaperType.setBackgroundResource(0);
        } else if (flag == 1) {
            mElecType.setTextColor(Color.parseColor("#000000"));
            mElecType.setBackgroundResource(0);
            mPaperType.setTextColor(Color.parseColor("#FFFFFF"));
            mPaperType.setBackgroundResource(R.drawable.booktype_popup_view_selected);
        }
    }
    
    protected void setSearchEditHint( int resId ){
        if ( "".equals(mBSSearcBgLayout.getSearchEditText()) ) {
            mBSSearcBgLayout.setSearchEditHint( resId );
        }
    }
    
    protected String getSearchStr(){
        // Null-safe, unlike searchStrBlank, setSearchEditText and setSearchEditHint, which need
        // mBSSearcBgLayout to be set.
        return (mBSSearcBgLayout != null ? mBSSearcBgLayout.getSearchEditText().trim() : "");
    }
    
    protected void setSearchEditText( String str ){
        mBSSearcBgLayout.setSearchEditText(str);
    }
    
    protected boolean searchStrBlank(){
        boolean z = false;
        if (mBSSearcBgLayout.getSearchEditText().trim().equals("")) {
            Toast.makeText(getApplicationContext(), getString(R.string.jw_string_toast_search),
                    Toast.LENGTH_SHORT).show();
            z = true;
        }
        return z;
    }
    
    protected int getBookTypeFlag(){
        return mBookTypeFlag;
    }

    @Override
    public void onBackPressed() {
    	// Exit confirmation: the "sure" button, labelled with the cancel text, just closes the
    	// dialog, while the "cancel" button, labelled exit, closes the whole app.
    	final CommonDialog dialogBuilder ;
		// Falls back to this activity when there is no main activity to host the dialog.
		Activity thiz = getMainActivity();
		if ( thiz == null ) {
			thiz = this;
		}
		dialogBuilder = new CommonDialog(thiz , R.style.dialog_commonbg);
		dialogBuilder.setTitleInfo(getString(R.string.shelf_friendly_tips));
		dialogBuilder.setInfo(getString(R.string.shelf_quit_dangdang_reader));
		dialogBuilder.setSureButtonText(getString(R.string.shelf_cancel));
		dialogBuilder.setCancleButtonText(getString(R.string.jw_string_shelf_menu_exit));
		dialogBuilder.setOnSureClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialogBuilder.dismiss();			
			}
		});
		dialogBuilder.setOnCancleClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
    			((DDAplication)getApplication()).eixtApp(); 
    			dialogBuilder.dismiss();
			}
		});
		dialogBuilder.show();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        printLog("[onKeyDown keyCode="+keyCode +" ]");
        boolean z = true;
        // Back is consumed only when hasPrev() is false, which jumps home or to the shelf; with a
        // previous page the method returns false without calling super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!hasPrev()) {
                startActivityByCondition();
                z = true;
            } else{
                z = false;
            }
        } else {
            z = super.onKeyDown(keyCode, event);
        }
        return z;
    }
    
    public void startActivityByCondition(){
        // The search screen goes back to the store home; every other store screen opens the book
        // shelf.
        if (this instanceof BookStoreSearchActivity) {
            startHome();
        } else {
            startBookShelf();
        }
    }
    
    public void startBookShelf(){
    	// The intent is built with the group activity as its context but started from this
    	// activity.
    	Intent intent = new Intent(getStoreGroupActivity(),
    			BookShelfActivity.class);
    	startActivity(intent);
    }
}
