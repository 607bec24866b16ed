/*
 * Fills a general-purpose dialog from the common_dialog layout: a title with an optional icon, a
 * message or an edit field, sure and cancel buttons, and a checkbox row. onCreateD inflates the
 * layout, sets it as content and caches the child views in fields, and the setters then change
 * those views. Setters that use the fields need onCreateD to have run first.
 */
package com.dangdang.ReaderHD.uiframework;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dangdang.ReaderHD.R;

public class CommonDialog extends IDialog {
    private ImageView mTitleLogo;
    private TextView mTitleView;
    private TextView mInfoView;
    private EditText mEditView;
    private Button mSureView;
    private Button mCancleView;
    private View mCheckView;
    private ImageView mCheckbox;

    public CommonDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    public CommonDialog(Context context, int theme) {
        super(context, theme);
    }

    public CommonDialog(Context context) {
        super(context);
    }

    /**
     * Uses mContext from IDialog. The ids looked up here must exist in common_dialog.
     */
    @Override
    public void onCreateD() {
        LayoutInflater inflater=LayoutInflater.from(mContext);
        View layout= inflater.inflate(R.layout.common_dialog, null);
        this.setContentView(layout);
        mTitleLogo = (ImageView)findViewById(R.id.dialog_title_logo);
        mTitleView = (TextView)findViewById(R.id.dialog_title);
        mInfoView = (TextView)findViewById(R.id.dialog_content_tip);
        mEditView = (EditText)findViewById(R.id.dialog_content_modify);
        mSureView = (Button)findViewById(R.id.make_sure);
        mCancleView = (Button)findViewById(R.id.make_cancle);
        mCheckView = findViewById(R.id.checkbox_selected_tip);
        mCheckbox = (ImageView)findViewById(R.id.checkbox_selected);
    }

    /**
     * Looks the button up on each call rather than using mSureView, so it acts on whatever view
     * the content holds under that id.
     */
    public void setOnSureClickListener(android.view.View.OnClickListener l){
        View sureView=  findViewById(R.id.make_sure);
        sureView.setOnClickListener(l);
    }
    public void setOnCancleClickListener(android.view.View.OnClickListener l){
        View cancleView=  findViewById(R.id.make_cancle);
        cancleView.setOnClickListener(l);
    }
    public void setOnCheckboxClickListener(View.OnClickListener l){
        mCheckbox.setOnClickListener(l);
    }
    /**
     * Sets the icon as the background and makes the logo view visible.
     */
    public void setTitleIcon(int resid){
        mTitleLogo.setBackgroundResource(resid);
        mTitleLogo.setVisibility(View.VISIBLE);
    }
    public void setTitleInfo(String info){
        mTitleView.setText(info);
    }
    public void setInfo(String info){
        mInfoView.setText(info);
    }
    /**
     * Switches the body to the edit field. The message view is hidden whatever visibility is
     * passed.
     */
    public void setEditInfoVisible(int visible){
        mEditView.setVisibility(visible);
        mInfoView.setVisibility(View.GONE);
    }
    /**
     * Callers read the typed text through this view.
     */
    public EditText getEditText(){
        return this.mEditView;
    }
    public void setSureButtonText(String text){
        this.mSureView.setText(text);
    }
    public void setCancleButtonText(String text){
        this.mCancleView.setText(text);
    }

    /**
     * 此处为显示/隐藏checkbox view
     * @param visibility
     */
    public void setCheckViewVisibility(int visibility){
        mCheckView.setVisibility(visibility);
    }
    public void setCheckViewImageResource(int resId){
        mCheckbox.setImageResource(resId);
    }
}
