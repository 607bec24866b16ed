/*
 * An abstract ActivityGroup that shows one child activity at a time inside a container view
 * supplied by the subclass, and keeps a stack of string ids so back navigation can return to
 * earlier children with slide animations. Commands sent through sendCommand are tracked in a list,
 * dropped from it when their result arrives, and cancelled together on destroy. Each result is
 * reposted through pHandler so onCommandResultMain runs on the thread that created the group.
 * Subclasses implement initContainer, onCreateImpl and onDestroyImpl. Back key presses go to a
 * nested group, or pop the stack, or finish the group when fewer than two ids are stacked.
 */
package com.dangdang.ReaderHD;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.dangdang.ReaderHD.log.LogM;
import com.dangdang.ReaderHD.network.RequestConstant;
import com.dangdang.ReaderHD.network.command.Command;
import com.dangdang.ReaderHD.network.command.CommandManager;
import com.dangdang.ReaderHD.network.command.ResourceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class BaseGroupActivity extends ActivityGroup implements CommandManager.ICommandHandle, Command.OnCommandResultListener, Animation.AnimationListener {
    private final String TAG = "BaseGroupActivity";
    /**
     * A CopyOnWriteArrayList iterates over a snapshot, so cancelCommanding can loop over it while
     * result callbacks add or remove entries, without ConcurrentModificationException.
     */
    private List<Command> mCommands = new CopyOnWriteArrayList<Command>();

    private Animation mLeftIn, mLeftOut, mRightIn, mRightOut;

    /**
     * Holds the ids of children started with push true, with the top being the one on screen;
     * hasPrev needs at least two entries.
     */
    protected DDStack mStack = new DDStack();
    protected ViewGroup mContainer;

    protected final static int MSG_P_WHAT_ONCOMMANDRESULT = 4;// acitivygroup只存在主线程
    /**
     * Created without a Looper, so it is bound to the thread that constructs the activity; a
     * message with what 4 is unpacked as a CommandResult and handed to onCommandResultMain.
     */
    protected final Handler pHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case BaseGroupActivity.MSG_P_WHAT_ONCOMMANDRESULT: {
                    Command.CommandResult result = (Command.CommandResult)msg.obj;
                    onCommandResultMain(result);
                    break;
                }
            }
        }
    };;
    public boolean onKeyDownImpl(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
        onCreateImpl(savedInstanceState);
        printLog("[ TaskId = " + this.getTaskId() + "]");
    }

    private void init() {
        mLeftIn = AnimationUtils.loadAnimation(this, R.anim.push_left_in);
        mLeftOut = AnimationUtils.loadAnimation(this, R.anim.push_left_out);
        mRightIn = AnimationUtils.loadAnimation(this, R.anim.push_right_in);
        mRightOut = AnimationUtils.loadAnimation(this, R.anim.push_right_out);
    }

    // 默认初始容器无activity,客户端必须自己加一层view,并提供此方法返回该容器
    protected abstract ViewGroup initContainer();

    protected abstract void onCreateImpl(Bundle savedInstanceState);

    protected abstract void onDestroyImpl();

    @Override
    protected final void onDestroy() {
        super.onDestroy();
        printLog(" onDestroy() ");
        try {
            cancelCommanding();
        } catch (Exception e) {
            e.printStackTrace();
        }
        onDestroyImpl();
    }
    @Override
    public final void onCommandResultForBefore(Command.CommandResult result) {
        Command command = result.getCommand();
        if(command!=null){
            try {
                mCommands.remove(command);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        onCommandResult(result);
    }

    /**
     * Posts the result to pHandler, so onCommandResultMain runs on the handler's thread; a
     * subclass that overrides this method skips that hop.
     */
    public void onCommandResult(Command.CommandResult result) {
        Message msg = pHandler.obtainMessage();
        msg.what = MSG_P_WHAT_ONCOMMANDRESULT;
        msg.obj = result;
        pHandler.sendMessage(msg);
    }

    public void onCommandResultMain(Command.CommandResult result) {
        printLog("[onCommandResultMain thread=" + Thread.currentThread() + "]");
    }

    @Override
    public Command sendCommand(final RequestConstant.DangDang_Method action, Object... params) {
        final Command command;
        if (params == null) {
            printLog("  please check params[params == null]");
            command = null;
        } else {
            Command c = Command.create(action, params);
            c.addOnCommandResultListener(this);
            try {
                mCommands.add(c);
            } catch (Exception e) {
                e.printStackTrace();
            }
            command = CommandManager.getManager().sendCommand(c);
        }
        return command;
    }

    @Override
    public void cancelCommand(Command command) {
        CommandManager.getManager().cancelCommand(command);
    }

    /**
     * 在界面跳转后调用,避免后续命令执行
     */
    @Override
    public void cancelCommanding() {
        try {
            printLog(" cancelCommanding()[" + mCommands.size() + mCommands + "]");
            for (Command command : mCommands) {
                cancelCommand(command);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        ResourceManager.getManager().cancelCommanding();
    }

    // 跳转到下一个activity
    public final String nextActivity(Intent intent, int inAnimId, int outAnimId) {
        Animation inA = null, outA = null;
        try {
            if (inAnimId != -1) {
                inA = AnimationUtils.loadAnimation(this, inAnimId);
            }
            if (outAnimId != -1) {
                outA = AnimationUtils.loadAnimation(this, outAnimId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return nextActivity(intent, inA, outA);
    }

    public final String nextActivity(Intent intent, Animation inAnim, Animation outAnim) {
        return switchActivity(intent, inAnim, outAnim, true);
    }

    public final String nextActivity(Intent intent) {
        return switchActivity(intent, mLeftIn, mRightOut, true);
    }

    /**
     * The id is not pushed, so back treats the previously pushed top as current; because the stack
     * size does not change, repeated calls for the same class produce the same id.
     */
    public final String nextActivityNoStack(Intent intent) {
        return switchActivity(intent, null, null, false);
    }

    /**
     * Builds the id from the target class name plus (stack size + 1): with two ids stacked and
     * target com.x.Foo it is "com.x.Foo3". If the intent has no component, the id is just the
     * number.
     */
    private synchronized String switchActivity(Intent intent, Animation inAnim, Animation outAnim, boolean push) {
        // Called on every switch, and it must return a non-null container.
        mContainer = initContainer();
        if (mContainer == null) {
            throw new NullPointerException("[ containerFlipper is null ]");
        }
        String id;
        try {
            id = intent.getComponent().getClassName() + String.valueOf((mStack.size() + 1));
        } catch (Exception e1) {
            e1.printStackTrace();
            id = String.valueOf((mStack.size() + 1));
        }
        View outV = null;
        LocalActivityManager localActm = getLocalActivityManager();
        // The outgoing view is taken from the child on screen before the new one is started.
        if (localActm.getCurrentActivity() != null) {
            outV = localActm.getCurrentActivity().getWindow().getDecorView();
        }
        View inV;
        try {
            // On failure, the id is destroyed and started once more; a second failure propagates
            // to the caller.
            inV = localActm.startActivity(id, intent).getDecorView();
        } catch (Exception e) {
            e.printStackTrace();
            LogM.e(getClass().getSimpleName(),"[ localActm.startActivity error . "+intent+" ]");
            localActm.destroyActivity(id,true);
            inV = localActm.startActivity(id, intent).getDecorView();
        }
        
        // When the incoming animation ends, the current child is told it is ready: a nested group
        // through its onAnimationEnd, any other child by casting it to BaseActivity and calling
        // onReady.
        if (inV != null && inAnim != null) {
            inAnim.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    Activity act = getLocalActivityManager().getCurrentActivity();
                    if(act instanceof BaseGroupActivity){
                        ((BaseGroupActivity)act).onAnimationEnd(animation);
                    }else{
                        ((BaseActivity)act).onReady();
                    }
                }
            });
            inV.startAnimation(inAnim);
        }
        if (outV != null && outAnim != null) {
            outV.startAnimation(outAnim);
        }
        // The container holds only the current child's view.
        mContainer.removeAllViews();
        mContainer.addView(inV);
        if (push) {
            mStack.push(id);
        }
        printLog("[ push id = " + id + "   , stack.size=" + mStack.size() + "]");
        return id;
    }
    /**
     * Runs when this group is itself a nested child whose slide-in has finished, and passes the
     * signal on to its own current child.
     */
    public void onAnimationEnd(Animation animation) {
        ((BaseActivity)getCurrentActivity()).onReady();
    }
    public void onAnimationRepeat(Animation animation) {
        
    }
    public void onAnimationStart(Animation animation) {
    }

    public final void back() {
        if (hasPrev()) {
            String currId = prevActivity();
            LogM.i(TAG, "[ back id = " + currId + "   , stack.size=" + mStack.size() + "]");
        } else {
            LogM.i(TAG, "stack.size <= 1");
            finish();
        }
    }

    public boolean hasPrev() {
        return mStack.size() > 1;
    }

    /**
     * Must only be called with at least two ids stacked, as back and onKeyDown check. With the
     * stack [A1, B2, C3], prevId is B2 and currId is C3, leaving [A1, B2]. B2 is started again
     * with a new intent for its class so its window can be shown, and C3 is destroyed only after
     * the views are swapped.
     */
    public String prevActivity() {
        String prevId = (String)mStack.getPopPrev();
        String currId = (String)mStack.pop();
        LocalActivityManager localActm = getLocalActivityManager();
        View outV = localActm.getActivity(currId).getWindow().getDecorView();
        Activity prevAct = localActm.getActivity(prevId);
        Intent intent = new Intent(getApplicationContext(), prevAct.getClass());
        View inV = getLocalActivityManager().startActivity(prevId, intent).getDecorView();
        outV.startAnimation(mLeftOut);
        inV.startAnimation(mRightIn);
        mContainer.removeAllViews();
        mContainer.addView(inV);
        getLocalActivityManager().destroyActivity(currId, true);
        return currId;
    }

    /**
     * Destroys every child but leaves mStack untouched.
     */
    public void clearAllActivity() {
        getLocalActivityManager().dispatchDestroy(true);
    }

    public void printLog(String string) {
        LogM.d(TAG, "[" + getClass().getSimpleName() + "]" + string);
    }

    /**
     * should override onKeyDownImpl()
     */
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        printLog("[ ag onKeyDown keyCode]" + keyCode);
        boolean isConsumed = false;
        if (onKeyDownImpl(keyCode, event)) {
            isConsumed = true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            Activity act = getLocalActivityManager().getCurrentActivity();
            if(act instanceof BaseGroupActivity){
                act.onKeyDown(keyCode, event);
            }else {
                if (hasPrev()) {
                    prevActivity();
                } else {
                    finish();
                }
            }
            isConsumed = true;
        } else {
            isConsumed = super.onKeyDown(keyCode, event);
        }
        return isConsumed;
    }

    /**
     * Ids are kept in a list whose last element is the top.
     */
    public static class DDStack {
        private ArrayList<String> stack = new ArrayList<String>();

        public boolean isEmpty() {
            return stack == null || stack.size() == 0 ? true : false;
        }

        public void push(String object) {
            stack.add(object);
        }

        public Object pop() {
            Object obj = null;
            if (stack != null && stack.size() > 0) {
                int lastIndex = (stack.size() - 1);
                obj = stack.remove(lastIndex);
            }
            return obj;
        }

        /**
         * Returns the entry just below the top, or null when fewer than two entries exist.
         */
        public Object getPopPrev() {
            Object obj1 = null;
            int lastPreIndex = (stack.size() - 2);
            if (stack != null && stack.size() > 0 && lastPreIndex >= 0) {
                obj1 = stack.get(lastPreIndex);
            }
            return obj1;
        }

        public int size() {
            return stack.size();
        }

        /**
         * 计算出栈的个数
         * 
         * @param object
         * @return
         */
        public int getTheSumToPop(String object) {
            // Returns the index of the first match, which equals the number of entries beneath it,
            // or -1 when the value is absent.
            return stack.indexOf(object);
        }

        /**
         * 指定有条件的出栈.例如队列【xxx，af，qr】，传入af时，af及其之上的界面（af，qr）一并出栈；
         * 传入一个不在栈中的值，不做任何操作
         * 
         * @param object
         */
        public void popSome(String object) {
            // indexOf finds the lowest copy, so with duplicates everything from the first
            // occurrence up to the top is removed.
            int index = stack.indexOf(object);
            int i = stack.size() - 1;// 最后一个索引
            if (index != -1) {
                for (; i >= index;) {
                    stack.remove(i);
                    i--;
                }
            }
        }
    }

    public interface IAnimationStatus {
        public void onReady();
    }
}
