/*
 * Sends an app-upgrade request through the inherited command mechanism and reacts when the result
 * arrives. Depending on the outcome, it opens the upgrade screen, stores a personal message, or
 * shows a toast. None of that UI work runs directly in the result callback: each step is posted as
 * a message to mHandler and runs on that handler's thread. The Entry given at construction decides
 * what is shown. The Detail entry suppresses both the upgrade screen and the no-update toast.
 */
package com.dangdang.ReaderHD.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.dangdang.ReaderHD.R;
import com.dangdang.ReaderHD.activity.UpgradeActivity;
import com.dangdang.ReaderHD.domain.UpgradeInfo;
import com.dangdang.ReaderHD.network.RequestConstant;
import com.dangdang.ReaderHD.network.command.ACommandHandle;
import com.dangdang.ReaderHD.network.command.Command;
import com.dangdang.ReaderHD.service.PersonalMsgService;
import com.dangdang.ReaderHD.uiframework.LoadingDialog;

public class UpgradeHandle extends ACommandHandle {
    
    private static final RequestConstant.DangDang_Method AppUpgrade = RequestConstant.DangDang_Method.Upgrade;
    
    private Context mContext;
    private String mChannelCode;
    private UpgradeInfo mUInfo;
    private Entry mEntry;
    private Toast mToast;
    private LoadingDialog mLoadingDialog;
    private onUpgradeListener mUpgradeListener;
    private static final int MSG_TOAST = 0;
    private static final int MSG_UPGRADE_INFO = 1;
    private static final int MSG_SHOW_LOADING = 2;
    private static final int MSG_HIDE_LOADING = 3;
    public static final int requestCode = 11;
    
    /**
     * A Handler built without a looper binds to the looper of the thread running the constructor,
     * so this object should be created on the UI thread for these messages to touch views there.
     */
    final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_TOAST:
                    showToast(msg.arg1);
                    break;
                case MSG_UPGRADE_INFO:
                    startUpgrade();
                    break;
                case MSG_SHOW_LOADING:
                    // Failures when showing or dismissing the dialog are printed and dropped, so
                    // one bad call does not break the handler for later messages.
                    try {
                        if(mLoadingDialog != null){
                            mLoadingDialog.show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case MSG_HIDE_LOADING:
                    try {
                        if(mLoadingDialog != null){
                            mLoadingDialog.dismiss();
                        }
                    } catch (Exception e) {
                    	e.printStackTrace();
                    }
                    break;
            }
        }
    };
    
    public UpgradeHandle(Context act,Entry e) {
        
        if(act == null)
            throw new NullPointerException("[ Activity act, parameter act not null  ]");
        if(e == null)
            throw new NullPointerException("[ Entry e, parameter e not null  ]");
        
        mContext  = act;
        mEntry    = e;
        // Only an Activity context gets a loading dialog, because a dialog needs an Activity
        // window. Otherwise mLoadingDialog stays null and the show and hide messages do nothing.
        if(mContext instanceof Activity){
            mLoadingDialog = new LoadingDialog(mContext,R.style.dialog_transbg);
        }
        
        // The channel id is read once here and sent with every check.
        ConfigManager configManager = new ConfigManager(act);
        mChannelCode =  configManager.getChannelId();
    }
    
    private void showLoading(){mHandler.sendEmptyMessage(MSG_SHOW_LOADING);}
    
    private void hideLoading(){mHandler.sendEmptyMessage(MSG_HIDE_LOADING);}
    
    /**检查程序更新*/
    public void checkUpgrade(boolean loading){
        
        // The request is sent whether or not the dialog is requested.
        if(loading){
            showLoading();
        }   
        
        sendCommand(AppUpgrade,"1",mChannelCode);
    }
    
    @Override
    public void onCommandResult(Command.CommandResult result) {
        
        // Drops a show message that has not run yet, so a fast reply cannot make the dialog appear
        // after the hide and stay up.
        mHandler.removeMessages(MSG_SHOW_LOADING);
        hideLoading();
        
        Object obj = result.getResult();
        mUInfo = (UpgradeInfo)obj;
        
        // For example, Success with a true status and a new version from the Launch entry posts
        // the upgrade screen and saves a message, while from Detail it only saves the message. A
        // failed transport toasts network_error for every entry.
        if(result.getResultType() == Command.CommandResult.ResultType.Success){
            
            Command.ResultExpCode resultCode = result.getResultCode();
            if(resultCode.getResultStatus()){
                if(mUInfo.isNew()){
                    if(mEntry != Entry.Detail){
                        mHandler.sendEmptyMessage(MSG_UPGRADE_INFO);
                    }
                    saveMsg();
                }else{
                    if(mEntry != Entry.Detail){
                        sendMsg2Toast(R.string.noupdate_tip);
                    }
                }
            }else{
                sendMsg2Toast(R.string.update_config_fail);
            }
        }else{
            sendMsg2Toast(R.string.network_error);
        }
        
        // The listener is called for every outcome, including failures, and may run before the
        // posted UI messages are handled.
        if(mUpgradeListener != null){
            mUpgradeListener.onUpgrade(mUInfo);
        }
    }
    
    private void saveMsg(){
    	try {
	        String msg   = mContext.getString(R.string.personal_msgs_upgrade);
	        // Puts the target version into the resource template. Any failure here or in storing
	        // the message is printed and ignored.
	        msg          = Utils.formatResourceText(msg, mUInfo.destVersion); 
	        PersonalMsgService msgService = new PersonalMsgService(mContext);
			msgService.saveMsg(msg);
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
    
    protected void sendMsg2Toast(int res){
        Message msg = mHandler.obtainMessage(MSG_TOAST);
        msg.arg1    = res;
        mHandler.sendMessage(msg);
    }
    
    public void showToast(int resid){
        try {
            // One Toast is reused, so a second message replaces the text of the first instead of
            // queueing another.
            if(mToast == null){
                mToast = Toast.makeText(mContext, resid,Toast.LENGTH_LONG);
            }else{
                mToast.setDuration(Toast.LENGTH_LONG);
                mToast.setText(resid);
            }
            mToast.show();
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }
    
    private void startUpgrade(){
        
        // The entry is sent by its constant name, such as "Launch", not by its string "applaunch".
        // NEW_TASK is needed because mContext need not be an Activity.
        Intent intent = new Intent(mContext, UpgradeActivity.class);
        intent.putExtra("info", mUInfo);
        intent.putExtra("entry", mEntry.name());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }
    
    public void onDestory() {
        
    }
    
    public enum Entry{
        
        Default     ("default"),     
        Detail      ("detail"),
        Launch      ("applaunch");
        
        public String entry;
        
        Entry(String e){
            entry = e;
        }
        
        public String getEntry() {
            return entry;
        }
        /**
         * The field lives on a shared constant, so a change here is seen by every user of that
         * constant.
         */
        public void setEntry(String entry) {
            this.entry = entry;
        }
        public static Entry convert(String e){
            // Looks up the constant by name: "Detail" yields Detail, but "detail" makes
            // Enum.valueOf throw IllegalArgumentException. It returns null when Utils.checkStr
            // rejects the string.
            return Utils.checkStr(e) ? Enum.valueOf(Entry.class,e) : null;
        }
    }
    
    public void setOnUpgradeListener(onUpgradeListener l){
        mUpgradeListener = l;
    }
    
    public interface onUpgradeListener{
        void onUpgrade(UpgradeInfo info);
    }
}
