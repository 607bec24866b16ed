/*
 * Shows a popup list for drilling down through book categories. It starts with three fixed
 * first-level rows: recommended, e-book and paper book. Picking the recommended row goes straight
 * to the listener. Picking e-book or paper book sends a network command, and onCommandResult
 * pushes the returned child list onto a stack of CategoryH levels and raises the level. Deeper
 * rows either fetch their own children or hand the category to the listener, the back button pops
 * the stack or closes the window, and every view change goes through the Handler.
 */
package com.dangdang.ReaderHD.uiframework;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dangdang.ReaderHD.BaseActivity;
import com.dangdang.ReaderHD.R;
import com.dangdang.ReaderHD.domain.DataListHolder;
import com.dangdang.ReaderHD.domain.SingleCategory;
import com.dangdang.ReaderHD.log.LogM;
import com.dangdang.ReaderHD.network.RequestConstant;
import com.dangdang.ReaderHD.network.command.ACommandHandle;
import com.dangdang.ReaderHD.network.command.Command;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

public class CategoryTypesWindow extends ACommandHandle {
    /**
     * Message codes for the Handler below. Each maps to one view change, so work started from
     * command results reaches the views only as queued messages.
     */
    private static final int MSG_HIDE_LOADING = 0;
    private static final int MSG_SHOW_LOADING = 1;
    private static final int MSG_LIST_SETDATA = 2;
    private static final int MSG_CHANGE_TITLE = 3;
    private static final int MSG_SET_SELECTION = 4;
    /**
     * Receives the final pick. Which callback fires depends on the first-level branch remembered
     * in mFirstPosition.
     */
    public interface onCategoryItemListener {
        public void onRecommandCategory(SingleCategory sc);
        public void onEBookList(SingleCategory sc);
        public void onEBookListFromRecommand(SingleCategory sc);
        public void onPaperBookList(SingleCategory sc);
    }
    
    /**
     * 第一级别
     */
    public static final String FirstLevelCode = "first_lenvl_code";
    /**
     * Parent codes sent as the category argument for the two first-level branches. They are also
     * the codes given to those first-level rows.
     */
    public static final String ParentCat_EBook = "98.01";
    public static final String ParentCat_PaperBook = "01";
    
    private static final RequestConstant.DangDang_Method GetEBookCategories = RequestConstant.DangDang_Method.GetBookCategories;
    private static final RequestConstant.DangDang_Method GetPaperBookCategories = RequestConstant.DangDang_Method.GetPaperBookCategories;
    
    /**
     * Row indexes of the three first-level entries. They must match the order of the arrays in
     * initCategory.
     */
    public final int Position_Recommand = 0;
    public final int Position_EBook = 1;
    public final int Position_PaperBook = 2;
    
    private String mEBookText="";
    private String mPaperBookText="";
    private onCategoryItemListener mCategoryListener;
    private PopupWindow mPopupWindow;
    private View mParent;
    private Context mContext;
    private View mLoading;
    private View mBackView;
    private TextView mTitleView;
    private ListView mListView;
    private List<SingleCategory> mDatas;
    private CategoryTypesAdapter mTypesAdapter;
    private SingleCategory mCurrentCategory;
    /**
     * Deepest level. At this level a click on any row other than row 0 hands the category to the
     * listener instead of fetching children.
     */
    private final int maxLevel = 3;//设置的最大目录级别
    /**
     * Current depth, 1 for the first-level list. It is raised after each successful category fetch
     * and lowered on back.
     */
    private int mLevel=1;
    /**
     * One CategoryH per shown level, root first. The last entry is the level on screen.
     */
    private List<CategoryH> mDataStack;
    /**
     * First-level row picked last. It chooses the e-book or paper-book path at deeper levels and
     * the prefix in getTypeName.
     */
    private int mFirstPosition = 0;
    private int mSelectPosition = 0;
    /**
     * Rows highlighted by the last MSG_SET_SELECTION, turned back to white before the next row is
     * highlighted.
     */
    private List<Integer> mSelectonBefores = new CopyOnWriteArrayList<Integer>();
    
    final View.OnClickListener mBackClickListener= new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            printLog2("[ backView dataStack.size()="+mDataStack.size()+" ]");
            /**返回到上一层*/
            int size = mDataStack.size();
            // With two or more levels, restore the one below the top. For example, a stack of
            // [root, e-book children] has size 2, so index 0 is restored, index 1 is removed and
            // the level drops from 2 to 1. With only the root left, back closes the window.
            if(size>1){
                int location=size-2;
                CategoryH ch = mDataStack.get(location);
                mDatas = ch.datas;
                mCurrentCategory = ch.currentSc;
                mSelectPosition=ch.currentSelectPosition;
                mDataStack.remove(size-1);
                refreshTypes();
                setTypeTitle();
                mLevel--;
            }else{
                dismissWindow();
            }
        }
    };
    final View.OnClickListener mItemClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            // The adapter sets each row's tag to its position at bind time, so the tag names the
            // row even after views are recycled.
            mSelectPosition = (Integer)v.getTag();
            printLog2("[ onItemClickL position="+mSelectPosition+" ]");
            mCurrentCategory = (SingleCategory)mTypesAdapter.getItem(mSelectPosition);
            // Level 1 rows start a branch. Deeper rows either fetch children or report a pick.
            if(mLevel==1){
                handleFristLevelClick(mSelectPosition, mCurrentCategory);
            }else{
                handleNotFristLevelClick(mSelectPosition,mCurrentCategory);
            }
        }
    };
    /**
     * Built with no Looper argument, so messages run on the thread that created this window. The
     * command callback and the click paths only post messages, and all view changes happen here.
     */
    final Handler handler = new Handler(){
        public void handleMessage(android.os.Message msg) {
            switch(msg.what){
            case MSG_HIDE_LOADING:
                mLoading.setVisibility(View.GONE);
                break;
            case MSG_SHOW_LOADING:
                mLoading.setVisibility(View.VISIBLE);
                break;
            case MSG_LIST_SETDATA:
                mTypesAdapter.setData(mDatas);
                break;
            case MSG_CHANGE_TITLE:
                // The title is read from mCurrentCategory when the message runs, not when it is
                // sent.
                mTitleView.setText(mCurrentCategory.name);
                break;
            case MSG_SET_SELECTION:
                int position = msg.arg1;
                // Clear the old highlight first. findViewWithTag finds only rows currently
                // attached to the list, hence the null checks.
                for(Integer pSelectPos : mSelectonBefores){
                    View tmpV = mListView.findViewWithTag(pSelectPos);
                    if(tmpV!=null){
                        tmpV.setBackgroundColor(Color.WHITE);
                    }
                }
                mSelectonBefores.clear();
                View view = mListView.findViewWithTag(position);
                
                if(view!=null){
                    int color = mContext.getResources().getColor(R.color.yellow_progress_txt);
                    view.setBackgroundColor(color);
                }
                mSelectonBefores.add(position);
                // Store the pick in the top level so that returning to it through back restores it
                // into mSelectPosition.
                int size = mDataStack.size();
                if(size>0){
                    CategoryH ch = mDataStack.get(mDataStack.size()-1);
                    if(ch!=null){
                        ch.currentSelectPosition=position;
                    }
                }
                mTypesAdapter.setSelectPosition(position);
                break;
            }
        }
    };
    
    public CategoryTypesWindow(View parent,Context context) {
        mParent = parent;
        mContext = context;
        initCategory();
    }
    /**
     * Builds the three first-level rows from parallel arrays, where index i of each array gives
     * one row's name and code. The rows go into the root stack entry, which shares the same list
     * object as mDatas.
     */
    private void initCategory(){
        mDatas = new ArrayList<SingleCategory>();
        int[] ress = new int[]{
                R.string.recommand_category,
                R.string.ebook,
                R.string.paperbook,
        };
        String[] codes = new String[]{
                FirstLevelCode,
                ParentCat_EBook,
                ParentCat_PaperBook,
        };
        SingleCategory sc;
        for(int i=0;i<3;i++){
            sc = new SingleCategory();
            sc.code = codes[i];
            sc.count = 1;
            sc.name = mContext.getString(ress[i]);
            mDatas.add(sc);
        }
        
        // datastack
        mDataStack = new Vector<CategoryTypesWindow.CategoryH>();
        CategoryH ch = new CategoryH();
        ch.currentSc = mDatas.get(0);
        ch.datas = mDatas;
        mDataStack.add(ch);
        
        mEBookText = mContext.getString(R.string.ebook);
        mPaperBookText = mContext.getString(R.string.paperbook); 
    }
    
    /**
     * Snapshot of one level: the category whose children are listed, the list itself, and the
     * highlighted row (-1 when none).
     */
    public static class CategoryH{
        public SingleCategory currentSc;
        public int currentSelectPosition;
        public List<SingleCategory> datas;
    }
    /**
     * Popupwindow init,show,dismiss,set visibility
     */
    public void showWindow(int x,int y){
        // The views exist only after initWindow, so every Handler message needs an earlier
        // showWindow.
        initWindow();
        mPopupWindow.showAtLocation(mParent, Gravity.LEFT|Gravity.TOP, x,y);
    }
    private void initWindow(){
        // Builds the layout only once. Later calls reuse the same views, adapter, stack and level.
        if(mPopupWindow==null){
            LayoutInflater inflater=LayoutInflater.from(mContext);
            View layout= inflater.inflate(R.layout.hd_book_store_category_typelist, null);
            mLoading = layout.findViewById(R.id.hd_book_loading_container);
            mBackView = layout.findViewById(R.id.category_types_backbtn);
            mTitleView = (TextView) layout.findViewById(R.id.category_types_title);
            mListView = (ListView) layout.findViewById(R.id.category_types_listview);
            mTypesAdapter = new CategoryTypesAdapter(mContext);
            mTypesAdapter.setOnItemClickListener(mItemClickListener);
            mTypesAdapter.setData(mDatas);
            mListView.setAdapter(mTypesAdapter);
            mBackView.setOnClickListener(mBackClickListener);
            mPopupWindow = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            //set the popupwindow can get focus
            mPopupWindow.setFocusable(true);
            mPopupWindow.setOutsideTouchable(true);
            mPopupWindow.setBackgroundDrawable(new BitmapDrawable());// touch outside to dismiss
            // The level is reset only on this first build, so a reopened window keeps the depth it
            // was closed at.
            initLevel();
        }
    }
    /**
     * 显示当前编目层级的名称
     */
    private void setTypeTitle(){
        Message msg = handler.obtainMessage(MSG_CHANGE_TITLE);
        handler.sendMessage(msg);
    }
    private void initLevel(){
        mLevel=1;
    }
    private void setSelecton(int position){
        Message msg = Message.obtain();
        msg.what = MSG_SET_SELECTION;
        msg.arg1=position;
        handler.sendMessage(msg);
    }
    /**
     * <ul>
     * <li>0 : R.string.recommand_category, "first_lenvl_code",</li>
     * <li>1 : R.string.ebook, ParentCat_EBook,</li>
     * <li>2 : R.string.paperbook, ParentCat_PaperBook,</li>
     * </ul>
     * @param position
     */
    private void handleFristLevelClick(int position,SingleCategory sc){
        // Position is the row index, matched against the Position constants.
        switch(position){
        case Position_Recommand:/** 点击的是推荐分类*/
            if(mCategoryListener!=null){
                mCategoryListener.onRecommandCategory(sc);
            }
            break;
        case Position_EBook:/** 点击的是数字书目*/
            getEBookTypes(CategoryTypesWindow.ParentCat_EBook);
            break;
        case Position_PaperBook:/** 点击的是纸质书目*/
            getPaperBookTypes(CategoryTypesWindow.ParentCat_PaperBook);
            break;
        }
       // Recorded even for the recommended row, so a later getTypeName uses no prefix.
       mFirstPosition = position;
    }
    private void handleNotFristLevelClick(int position,SingleCategory sc){
        /**显示当前全部*/
        if(position==0){
            if(mFirstPosition == Position_EBook){
                mCategoryListener.onEBookList(sc);
            }else if(mFirstPosition == Position_PaperBook){
                mCategoryListener.onPaperBookList(sc);
            }
        }else{
           // Trace: e-book at level 1 leads to level 2 after the fetch, and a child there leads to
           // level 3. At level 3, any row other than row 0 is reported to the listener.
           if(mLevel==maxLevel){ /** 已经是最后一级菜单，直接显示当前分类*/
               if(mFirstPosition == Position_EBook){
                   mCategoryListener.onEBookList(sc);
               }else if(mFirstPosition == Position_PaperBook){
                   mCategoryListener.onPaperBookList(sc);
               }
           }else{/** 还有下级列表*/
               if(mFirstPosition == Position_EBook){
                   getEBookTypes(sc.code);
               }else if(mFirstPosition == Position_PaperBook){
                   getPaperBookTypes(sc.code);
               }
           }
        }
    }
    /**
     * 获取电子书的分类
     */
    public void getEBookTypes(String parentCat){
        // Show the spinner first. The reply comes back through onCommandResult, which hides it.
        showLoading();
        sendCommand(GetEBookCategories,"androidpad",1,100, parentCat);
    }
    /**
     * 获取纸质书的分类
     */
    public void getPaperBookTypes(String parentCat){
        showLoading();
        sendCommand(GetPaperBookCategories,"androidpad",1,100,parentCat);
    }
    /**
     * add the listener for the category item click
     * @param l
     */
    public void setOnCategoryItemListener(onCategoryItemListener l){
        this.mCategoryListener = l;
    }
    public void dismissWindow(){
        if(mPopupWindow!=null){
            mPopupWindow.dismiss();
        }
    }
    public boolean isShowing(){
        return mPopupWindow!=null?mPopupWindow.isShowing():false;
    }
    /**
     * Builds a label of the form prefix, " - ", category name, where the prefix is the e-book or
     * paper-book text chosen by branch. If the current category is the branch root itself, its
     * name equals the prefix and is replaced with the all-content text. On the recommended branch
     * the prefix is empty, giving " - " plus the name. Before any pick it returns an empty string.
     */
    public String getTypeName(){
        String typeName = "";
        if(mCurrentCategory!=null){
            String prefix = "";
            if(mFirstPosition == Position_EBook){
                prefix = mEBookText;
            }else if(mFirstPosition == Position_PaperBook){
                prefix = mPaperBookText;
            }
            String subName = mCurrentCategory.name;
            /**当prefix与单子名称相同时,为分类下面的第一个为全部*/
            if(!TextUtils.isEmpty(prefix)&&prefix.equals(subName)){
                subName = mContext.getString(R.string.category_allcontent);
            }
            typeName = prefix+" - "+subName;
        }
        return typeName;
    }
    
    @Override
    public void onCommandResult(Command.CommandResult result) {
        printLog2("[ onCommandResult "+result+" ]");
        RequestConstant.DangDang_Method action = result.getCommand().getAction();
        // Only a successful transport with a true result status counts. Both failure paths show a
        // toast, which needs mContext to be a BaseActivity.
        if (Command.CommandResult.ResultType.Success == result.getResultType()) {
            Command.ResultExpCode expCode = result.getResultCode();
            if (expCode.getResultStatus()) {
                if(GetEBookCategories.equals(action) || GetPaperBookCategories.equals(action)) {
                    successForGetBookCategory(result);
                    // The level rises only after the new list has been pushed.
                    mLevel++;
                }
            } else {
                BaseActivity baseAct=(BaseActivity) mContext;
                baseAct.showToast(R.string.personal_failed);
            }
        } else {
            BaseActivity baseAct=(BaseActivity) mContext;
            baseAct.showToast(R.string.personal_failed);
        }
        // Hidden on every path, success or failure.
        hideLoading();
    }
    
    private void successForGetBookCategory(Command.CommandResult result){
        DataListHolder dHolder = (DataListHolder)result.getResult();
        mDatas =(List<SingleCategory>) dHolder.datas;
        // Put the parent in front as the all-content row. An empty or null reply gets no such row,
        // so the new level shows no rows.
        if(mDatas!=null && mDatas.size()>0){
            mDatas.add(0,mCurrentCategory);
        }
        // -1 means no row is highlighted at the new level.
        mSelectPosition=-1;
        CategoryH ch = new CategoryH();
        ch.currentSc = mCurrentCategory;
        ch.datas = mDatas;
        ch.currentSelectPosition = mSelectPosition;
        mDataStack.add(ch);
        printLog2("[ successForGetBookCategory dataStack.size="+mDataStack.size()+" ]");
        refreshTypes();
        setTypeTitle();
    }
    private void refreshTypes(){
        handler.sendEmptyMessage(MSG_LIST_SETDATA);
    }
    private void showLoading(){
        Message msg = handler.obtainMessage();
        msg.what=MSG_SHOW_LOADING;
        handler.sendMessage(msg);
    }
    public int getFirstLevelPosition(){
        return mFirstPosition;
    }
    private void hideLoading(){
        Message msg = handler.obtainMessage();
        msg.what=MSG_HIDE_LOADING;
        handler.sendMessage(msg);
    }
    
    /**
     * Binds each SingleCategory to a row. The one click listener is shared by all rows and reads
     * the row from the view tag.
     */
    public static class CategoryTypesAdapter extends BaseAdapter{
        private LayoutInflater flater;
        private List<SingleCategory> datas;
        private int selectPosition=-1;
        private int defaultColor=Color.WHITE;
        private int selectedColor;
        private String firstName;
        private View.OnClickListener mClickListener;
        
        public CategoryTypesAdapter(Context context) {
            flater=LayoutInflater.from(context);
            firstName = context.getString(R.string.category_allcontent);
            selectedColor = context.getResources().getColor(R.color.yellow_progress_txt);
        }
        @Override
        public int getCount() {
            int count=0;
            if(datas!=null){
                count = datas.size();
            }
            return count;
        }

        @Override
        public Object getItem(int position) {
            return datas.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View cacheView = null;
            if(convertView==null){
                cacheView = flater.inflate(R.layout.hd_book_store_category_typelist_item, null);
                // The listener is attached only when a row is inflated; recycled rows keep it.
                cacheView.setOnClickListener(mClickListener);
            }else{
                cacheView = convertView;
            }
            // The tag is reset on every bind so it follows the current position, not the first one
            // the view was made for.
            cacheView.setTag(position);
            SingleCategory sc = datas.get(position);
            TextView textView = (TextView)cacheView.findViewById(R.id.category_types_item_name);
            String categoryName = sc.name;
            // Row 0 of any level but the first is the parent category and is shown as all-content.
            // At the first level, row 0 has FirstLevelCode and keeps its own name.
            if(!FirstLevelCode.equals(sc.code)&&position==0){
                categoryName = firstName;
            }
            textView.setText(categoryName);
            return cacheView;
        }
        public void setData(List<SingleCategory> datas){
            this.datas = datas;
            notifyDataSetChanged();
        }
        public void setSelectPosition(int position){
            this.selectPosition=position;
        }
        public void setOnItemClickListener(View.OnClickListener l){
            this.mClickListener = l;
        }
    }
    
    /**
     * Empties the current list and the stack in place. At the first level, mDatas is the root
     * entry's list, so that list is emptied too.
     */
    public void clear(){
        if(mDatas!=null){
            mDatas.clear();
        }
        if(mDataStack!=null){
            mDataStack.clear();
        }
    }
    private void printLog2(String msg){
        LogM.d("CategoryWindow", msg);
    }
}
