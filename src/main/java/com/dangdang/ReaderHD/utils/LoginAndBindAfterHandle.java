/*
 * Runs the follow-up work after a login, logout or unbind. Each public handler pauses or cleans up
 * downloads through DownloadManagerFactory and DownloadService, and then resets the reader font
 * with FontListHandle when the current default font is not a free one, broadcasting that change.
 * The DownloadService is created on first need and reused after that. A login triggers cleanup
 * only when the new user name differs from the one AccountManager already holds. Exceptions during
 * cleanup are printed rather than thrown.
 */
package com.dangdang.ReaderHD.utils;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.dangdang.ReaderHD.R;
import com.dangdang.ReaderHD.network.download.DownloadManager;
import com.dangdang.ReaderHD.network.download.DownloadManagerFactory;
import com.dangdang.ReaderHD.service.DownloadService;

public class LoginAndBindAfterHandle {
    private Context mContext;
    private DownloadService downloadService;
    private AccountManager mAccountManager;
    
    /**
     * Context may not be null because every handler uses it to send broadcasts and read string
     * resources. The AccountManager is built once here and read later by changeUser.
     */
    public LoginAndBindAfterHandle(Context context) {
        if(context == null) {
            throw new NullPointerException("[ parameter context cannot null ]");
        }
        this.mContext = context;
        this.mAccountManager = new AccountManager(context);
    }
    
    
    /**
     * Each path that uses downloadService calls this first, because the field stays null until
     * then.
     */
    private void initDownloadService() {
        if(null == downloadService) {
            downloadService = new DownloadService(mContext);
        }
    }
    
    /**
     * Pauses running downloads, deletes download records whose type is not FONT_FREE, and then
     * falls back to the default font if needed.
     */
    public void afterUnBind() {
        try {
            // 暂停所有下载
            pauseAllDownload();
            // 清除除系统自带之外的所有字体包
            initDownloadService();
            downloadService.deleteDownloadByNotDType(DownloadService.DType.FONT_FREE);
            // 恢复默认缺省字体
            setFont2Default();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * 登陆后处理
     * @param userName
     */
    public void afterLogin(String userName){
        // 发送登录广播
        Intent intent = new Intent("dangdangHD.action.personal.login");
        mContext.sendBroadcast(intent);
        if(changeUser(userName)){
            try {
                // 清除除系统自带之外的所有字体包
                initDownloadService();
                downloadService.deleteDownloadByNotDType(DownloadService.DType.FONT_FREE);
                // 恢复默认缺省字体
                setFont2Default();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * 退出登录后处理
     */
    public void afterLogout() {
        try {
            Intent intent_logout;
            intent_logout = new Intent("dangdangHD.action.personal.logout");
            mContext.sendBroadcast(intent_logout);
            // 暂停 
            pauseAllDownload();
            // 将下载中和等待中的任务全部改为暂停
            initDownloadService();
            String allDow = DownloadManager.Status.DOWNLOADING.getStatus();
            String allPend = DownloadManager.Status.PENDING.getStatus();
            String allPause = DownloadManager.Status.PAUSE.getStatus();
            // DOWNLOADING and PENDING rows are both switched to PAUSE in one update.
            String[] oldStatus={allDow ,allPend};
            downloadService.updateAllStatusToOther(oldStatus, allPause);
            // 恢复默认缺省字体
            setFont2Default();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * 判断是否更换用户登录
     * @param userName
     * @return
     */
    public boolean changeUser(String userName){
        boolean ret = false;
        String preUserName = mAccountManager.getUsername();
        if(!TextUtils.isEmpty(userName)){
            if(!TextUtils.isEmpty(preUserName)){
                if(!userName.equals(preUserName)){ ret = true; }
            }
        }
        return ret;
    }
    
    /**
     * 暂停所有下载
     */
    private void pauseAllDownload(){
        DownloadManagerFactory.getFactory().pauseAll();
    }
    
    /**
     * 设置默认字体
     */
    private void setFont2Default(){
        FontListHandle fHandle = FontListHandle.getHandle(mContext);
        String fontPid = fHandle.getDefaultFontFlag();
        if(!fHandle.isFreeFontById(fontPid)){
            fHandle.setDefaultFont("-1");
            fHandle.setDefaultFontName(mContext.getString(R.string.default_str));
            fHandle.setDefaultFontPath("");
            notifyFontChangeByDefault();
        }
    }
    
    /**
     * Notify font change by default
     */
    private void notifyFontChangeByDefault() {
        // The receiver gets an empty font type together with the localized default font name.
        String fontName = mContext.getString(R.string.default_str);
        Intent intent = new Intent();
        intent.setAction("com.dd.ReaderHD_font_type");
        intent.putExtra("fonttype", "");
        intent.putExtra("fontname", fontName);  //font_name
        mContext.sendBroadcast(intent);
    }
    
    
}
