/*
 * Holds process-wide state for the app as the Application subclass: purchase and payment details
 * passed between screens, a list of disabled product ids, new-book prompt counters, and the
 * activities that are open. onCreate hands the application context to the shared managers before
 * any screen uses them. Screens register with addActivity and unregister with removeActivity, so
 * eixtApp can finish every screen that is still listed. eixtApp then clears the counters and
 * managers, marks active downloads as paused and ends the process.
 */
package com.dangdang.ReaderHD;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.dangdang.ReaderHD.log.LogM;
import com.dangdang.ReaderHD.network.DangDangParams;
import com.dangdang.ReaderHD.network.command.CommandManager;
import com.dangdang.ReaderHD.network.command.ResourceManager;
import com.dangdang.ReaderHD.network.download.DownloadManager;
import com.dangdang.ReaderHD.network.download.DownloadManagerFactory;
import com.dangdang.ReaderHD.service.DownloadService;
import com.dangdang.ReaderHD.service.NewBookOpenAccessService;
import com.dangdang.ReaderHD.service.PersonalMsgService;
import com.dangdang.ReaderHD.utils.DROSUtility;
import com.dangdang.ReaderHD.utils.DangdangFileManager;
import com.dangdang.ReaderHD.utils.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

public class DDAplication extends Application{
	
	/** 新书提示 Action*/
	public static final String Action_NewPrompt = "ddReaderHD.intent.action.newprompt";
	/** 重置电子书提示 Action*/
	public static final String Action_NewPrompt_Reset = "ddReaderHD.intent.action.newprompt.reset";
	
    private int mAlreadyBuySuccessNum;
    private String mCurrIndentOrderId;//当前订单的orderId
    private String mCurrIndentPayId;//支付页面的 支付id（包含多条订单）
    private String mCurrIndentPrice;
    private String mCurrIndentCardId;
    /**
     * Starts as an empty string rather than null, so callers can compare it before any entrance
     * has been set.
     */
    private String mCurrIndentPayEntrane = "";//当前支付订单结果页进来的入口
    private Double mGiftCardBalance;
    private boolean mIsOwnNewBookOpenAccess = false;
    private int mOpenAccessNewBookNum = 0;//新开放书籍的数量
    private String mEntrance = "";//当前的支付入口
    /**
     * Stays at -1 until setGiftCardInSource is called.
     */
    private int mGiftCardInSource = -1;
    /**
     * Product ids added through addDisableProucts; lookups and removals match them ignoring case.
     */
    private ArrayList<String> mDisableProucts = new ArrayList<String>();
    
    /**
     * A Vector, so calls from different threads that add or remove activities are each
     * synchronized.
     */
    private List<Activity> mActivitys = new Vector<Activity>();
    private boolean mIsHorizontal = false;
    private int mpromptNewBookNum = 0;
    private int mPrevChosePayMethod = 1;
    private String mEpubCSsPath = null;
    /**
     * Stores the value in mIsHorizontal; getReadBgIsChanged returns that same flag.
     */
    public void setReadBgIsChanged(boolean hor) {
        mIsHorizontal = hor;
    }
    public boolean getReadBgIsChanged() {
        return mIsHorizontal;
    }
    
    public void setEpubCss(String css){
    	mEpubCSsPath = css;
    }
    
    public String getEpubCss(){
    	return mEpubCSsPath;
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	LogM.d(getClass().getSimpleName(), " onCreate() ");
    	
        //配置全局变量
        DangdangFileManager.getFileManagerInstance().setContext(getApplicationContext());
        // Each singleton receives the application context rather than an activity, so it does not
        // keep a finished screen alive.
        CommandManager.getManager().setContext(getApplicationContext());//init command manager
        DROSUtility.getOSUtilityInstance().setContext(getApplicationContext());
        //初始化公共参数
        DangDangParams.initPublicParams(getApplicationContext());
    }
    
    public void setCurrIndentCardId(String currIndentCardId) {
        this.mCurrIndentCardId = currIndentCardId;
    }
    public void setAlreadyBuySuccessNum(int alreadyBuySuccessNum) {
        LogM.d("DangDangApplication setAlreadyBuySuccessNum:" + alreadyBuySuccessNum);
        this.mAlreadyBuySuccessNum = alreadyBuySuccessNum;
    }
    
    /**
     * 判断商品是否是禁用状态
     * @param pid 商品id
     */
    public boolean getIsDisabled(String pid) {
        // Returns false for a null or empty list; otherwise scans for a case-insensitive match, so
        // "ABC" matches a stored "abc".
        if (mDisableProucts == null) return false;
        
        if (mDisableProucts.size() == 0) return false;
        
        for (int i = 0; i < mDisableProucts.size(); ++i) {
            String pinfo = mDisableProucts.get(i);
            if (pinfo.equalsIgnoreCase(pid)) {
                ///禁用
                return true;
            }
        }
        return false;
    }
    public void removePid(String pid) {
        if (mDisableProucts == null) return;
        
        if (mDisableProucts.size() == 0) return;
        
        for (int i = 0; i < mDisableProucts.size(); ++i) {
            String pinfo = mDisableProucts.get(i);
            // Removes only the first case-insensitive match and then stops.
            if (pinfo.equalsIgnoreCase(pid)) {
                mDisableProucts.remove(i);
                return;
            }
        }
    }
    
    public void removeAllDisabledBook() {
        if (mDisableProucts == null) return;
        
        if (mDisableProucts.size() == 0) return;
        
        mDisableProucts.clear();
    }
    
    public void setCurrIndentPrice(String currIndentPrice) {
        this.mCurrIndentPrice = currIndentPrice;
    }
    
    public String getCurrIndentPayId() {
        return mCurrIndentPayId;
    }
    
    public void setCurrIndentPayId(String currIndentPayId) {
        this.mCurrIndentPayId = currIndentPayId;
    }
    
    public String getCurrIndentOrderId() {
        return mCurrIndentOrderId;
    }
    public void setCurrIndentOrderId(String currIndentOrderId) {
        this.mCurrIndentOrderId = currIndentOrderId;
    }
    
    public int getAlreadyBuySuccessNum() {
        return mAlreadyBuySuccessNum;
    }
    
    public int getGiftCardInSource() {
        return mGiftCardInSource;
    }
    
    public void setGiftCardInSource(int mGiftCardInSource) {
        this.mGiftCardInSource = mGiftCardInSource;
    }
    
    public String getCurrPayEntrance() {
        return mEntrance;
    }
    
    public void setCurrPayEntrance(String entrance) {
        this.mEntrance = entrance;
    }
    
    public void setGiftCardBalance(Double mbalance) {
    	mGiftCardBalance = mbalance;
    }
    
    public Double getGiftCardBalance() {
    	return mGiftCardBalance;
    }
    
    public String getCurrPayResultEntrane() {
        return mCurrIndentPayEntrane;
    }
    
    public void setCurrPayResultEntrane(String currIndentPayEntrane) {
        this.mCurrIndentPayEntrane = currIndentPayEntrane;
    }
    
    public String getCurrIndentCardId() {
        return mCurrIndentCardId;
    }
    
    public String getCurrIndentPrice() {
        return mCurrIndentPrice;
    }
    
    /**
     * 添加禁用的商品
     * @param productinfo 商品id信息
     */
    public void addDisableProucts(String productinfo) {
    	// A null id is ignored. The duplicate check uses contains, which is case-sensitive, so
    	// "ABC" and "abc" can both be stored.
    	if (productinfo == null || mDisableProucts == null) {
    		return;
    	}
    	
    	if (mDisableProucts.contains(productinfo)) {
    		return;
    	}
        
        this.mDisableProucts.add(productinfo);
    }
    
    public int getOpenAccessNewBookNum() {
        return mOpenAccessNewBookNum;
    }

    public void setOpenAccessNewBookNum(int openAccessNewBookNum) {
        this.mOpenAccessNewBookNum = openAccessNewBookNum;
    }
    
    public boolean getIsOwnNewBookOpenAccess() {
    	return mIsOwnNewBookOpenAccess;
    }
    
    public void setIsOwnNewBookOpenAccess(boolean isOwnNewBookOpenAccess) {
    	this.mIsOwnNewBookOpenAccess = isOwnNewBookOpenAccess;
    }
    
    public int getPromptNewBookNum() {
    	return mpromptNewBookNum;
    }
    
    public void setPromptNewBookNum(int promptNewBookNum) {
    	// Adds to the running total rather than replacing it: a total of 2 plus a call with 3
    	// gives 5 and sends the Action_NewPrompt broadcast. A call that leaves the total at 0 or
    	// below sends nothing.
    	this.mpromptNewBookNum += promptNewBookNum;
    	if (mpromptNewBookNum > 0) {
	    	Intent intent = new Intent(Action_NewPrompt);
	    	sendBroadcast(intent);
    	}
    }
    
    /**
     * The only method that sets the prompt count back to zero; setPromptNewBookNum can only add to
     * it.
     */
    public void reSetPromptNewBookNum() {
    	mpromptNewBookNum = 0;
    }
    
    /**
     * 开通新书提醒
     */
    public void openAccessNewBookTip () {
    	PersonalMsgService msgService = new PersonalMsgService(getApplicationContext());
    	
    	String currentDate = Utils.dateFormat(new Date());
    	// If the date cannot be formatted, no message is saved.
    	if (currentDate != null) {
    		///发送消息
    		msgService.saveMsg("您购买的电子书已于" + currentDate + "开通阅读权限！");
    	}
    }

    public int getPrevChosePayMethod() {
        return mPrevChosePayMethod;
    }

    public void setPrevChosePayMethod(int mPrevChosePayMethod) {
        this.mPrevChosePayMethod = mPrevChosePayMethod;
    }

    public void eixtApp () {
        
        clearAlreadyBookNum();
        
        // Clears the static flags of NewBookOpenAccessService and drops its thread reference.
        if (NewBookOpenAccessService.thread != null) {
            NewBookOpenAccessService.isresult = true;
            NewBookOpenAccessService.isRunning = false;
            NewBookOpenAccessService.thread = null;
            LogM.d("eixtApp() thread:" + NewBookOpenAccessService.thread + "\n");
        }
        
        try {
        	for (Activity activity : mActivitys) {
        		// Group activities clear the child activities they host before the group itself is
        		// finished.
        		if (activity instanceof BaseGroupActivity) {
        			BaseGroupActivity groupAct = (BaseGroupActivity)activity;
            		groupAct.clearAllActivity();
        		}
        		activity.finish();
        	}
        	
        	mActivitys.clear();//清理
        	
            CommandManager.getManager().clear();
            ResourceManager.getManager().clear();
            DownloadManagerFactory.getFactory().clear();
            // Runs after the managers are cleared and before the process exits, so stored
            // downloads are not left as active.
            handleDownloadStatus();
            
	        // Not reached if any earlier step in the try throws; the exception is then printed and
	        // the process keeps running.
	        System.exit(0);// 直接关闭虚拟机
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }
    
    private void handleDownloadStatus() {
        // Every stored download in DOWNLOADING or PENDING status is rewritten as PAUSE.
        String[] statuss = {DownloadManager.Status.DOWNLOADING.getStatus(), DownloadManager.Status.PENDING.getStatus()}; //状态
        DownloadService downloadService = new DownloadService(getApplicationContext());
        downloadService.updateAllStatusToOther(statuss, DownloadManager.Status.PAUSE.getStatus());
    }
    
    /**
     * Resets the purchase count, the open-access count, the prompt count and the open-access flag.
     */
    public void clearAlreadyBookNum() {
        setAlreadyBuySuccessNum(0);
        setOpenAccessNewBookNum(0);
        reSetPromptNewBookNum();
        setIsOwnNewBookOpenAccess(false);
    }
    
    public void addActivity(Activity act) {
    	// Each activity is listed once; adding the same one again does nothing.
    	if (!mActivitys.contains(act)) {
    		mActivitys.add(act);
    	}
    }
    
    public void removeActivity(Activity act) {
    	if (mActivitys.contains(act)) {
    		mActivitys.remove(act);
    	}
    }
}
