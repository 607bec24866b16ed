/*
 * Queues HTTP requests from callers and runs them on two background worker threads, one for image
 * requests and one for text requests, chosen by each request's data type. addRequest stores the
 * caller's callback under a per-request key, wraps the request in a Worker, records the Worker's
 * network request so it can be aborted, and puts the Worker on the matching queue. Each worker
 * thread takes Workers in order and runs them through the shared RequestExecutor. It then drops
 * the Worker's map entry through a completion callback into this manager and passes the bytes,
 * status code and URL to the wrapped callback, which forwards them once to the caller's callback
 * and removes it. The Worker returned by addRequest is the handle that removeRequest takes.
 */
package com.dangdang.ReaderHD.network.command;

import com.dangdang.ReaderHD.log.LogM;
import com.dangdang.ReaderHD.network.BaseRequest;
import com.dangdang.ReaderHD.network.RequestConstant.DataType;
import com.dangdang.ReaderHD.network.command.CommandManager.IResultCallback;
import com.dangdang.ReaderHD.network.command.RequestExecutor.Worker;

import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Process-wide singleton; its own thread exists only to create and start the two worker managers,
 * then ends.
 */
public class RequestManager implements Runnable {
    private static final LogM logger = LogM.getLog(RequestManager.class);

    /**
     * Read and written only inside the synchronized getInstance, so concurrent first calls build a
     * single instance.
     */
    private static RequestManager mInstance = null;
    private final Thread mThread;
    private IWorkerManager mCommonWorkerManager;
    private IWorkerManager mPicWorkerManager;
    /**
     * Hashtable because callers add entries while the worker threads read and remove them; keys
     * come from addRequest.
     */
    private Map<String, IResultCallback> mResultMaps = new Hashtable<String, IResultCallback>();
    /**
     * Maps each queued or running Worker to its network request so removeRequest can abort it;
     * entries leave when a worker thread finishes that Worker or on clear.
     */
    private Map<Worker, NetworkHttpRequest> mRequestMaps = new Hashtable<Worker, NetworkHttpRequest>();
    /**
     * Sequence numbers start at 1 and only grow, so no two requests share a result key.
     */
    private final AtomicLong mRequestSeq = new AtomicLong();

    private RequestManager() {
        mThread = new Thread(this, "RequestManager");
        init();
    }

    public synchronized static RequestManager getInstance() {
        if (mInstance == null) {
            mInstance = new RequestManager();
        }
        return mInstance;
    }

    /**
     * Starts the setup thread and blocks until it dies, retrying join after each interrupt; the
     * interrupt is raised again afterwards so the caller's interrupt status is not lost.
     */
    private void init() {
        mThread.start();
        boolean interrupted = false;
        while (mThread.isAlive()) {
            try {
                mThread.join();
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    public void run() {
        // Both worker managers are created on this thread; the constructor waits for it to
        // finish, so they are set when getInstance returns.
        startWork();
    }

    private void startWork() {
        startCommonWork();
        startPicWork();
    }

    private void startPicWork() {
        if (mPicWorkerManager == null) {
            SingleWorkerCompleted completedCallback = new SingleWorkerCompleted() {

                @Override
                public void workerCompleted(Worker worker) {
                    removeRequestMap(worker);
                }
            };
            mPicWorkerManager = new PicWorkerManager(completedCallback);
        }
        mPicWorkerManager.startWork();
    }

    private void startCommonWork() {
        if (mCommonWorkerManager == null) {
            SingleWorkerCompleted completedCallback = new SingleWorkerCompleted() {

                @Override
                public void workerCompleted(Worker worker) {
                    removeRequestMap(worker);
                }
            };
            mCommonWorkerManager = new CommonWokerManager(completedCallback);
        }
        mCommonWorkerManager.startWork();
    }

    /**
     * Runs on a worker thread through the completion callback, after the Worker's request has been
     * executed.
     */
    private void removeRequestMap(Worker worker) {
        try {
            mRequestMaps.remove(worker);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks each manager whether its thread has ended and calls the matching start method for any
     * that has.
     */
    private void checkWorkThread() {
        if (!commonWorkThreadCanUse()) {
            printLog("[again start commonWorderManager]");
            startCommonWork();
        }

        if (!picWorkThreadCanUse()) {
            printLog("[again start picWorkerManager]");
            startPicWork();
        }
    }

    private boolean commonWorkThreadCanUse() {
        return mCommonWorkerManager.workThreadCanUse();

    }

    private boolean picWorkThreadCanUse() {
        return mPicWorkerManager.workThreadCanUse();
    }




    /**
     * 
     * @param paramRequest
     * @param callback
     * @return Worker 删除请求时用
     */
    public Worker addRequest(BaseRequest paramRequest, IResultCallback callback) {
        NetworkHttpRequest netRequest = new NetworkHttpRequest(paramRequest);
        // For a URL u and the fifth request made, the key is "u#5", so two requests for u still
        // get separate callbacks.
        final String resultKey = paramRequest.getUrl() + "#" + mRequestSeq.incrementAndGet();
        HttpCallBack httpcallBack = new HttpCallBack() {

            @Override
            public void callback(byte[] data, int code, String url) {
                // The callback is looked up by this request's own key, not by the URL passed here.
                IResultCallback callback = mResultMaps.get(resultKey);
                if (callback != null) {
                    callback.callback(data, code, url);
                }
                mResultMaps.remove(resultKey);

            }

        };
        // Callbacks are keyed per request, so requests for the same URL each keep their own
        // callback.
        mResultMaps.put(resultKey, callback);
        // The same Worker object is the map key, the queued item and the handle returned to the
        // caller.
        Worker soonWorker = new Worker(netRequest, httpcallBack);
        mRequestMaps.put(soonWorker, netRequest);
        return putWorker(paramRequest, soonWorker);
    }

    /**
     * PIC goes to the image queue and TXET to the text queue; any other type is only logged, and
     * the Worker is returned without being queued.
     */
    private Worker putWorker(BaseRequest paramRequest, Worker worker) {
        DataType dataType = paramRequest.getDataType();
        paramRequest.getPriority();
        try {
            if (dataType == DataType.PIC) {
                mPicWorkerManager.putWorker(worker);
            } else if (dataType == DataType.TXET) {
                mCommonWorkerManager.putWorker(worker);
            } else {
                printLog("[putWorker() invalid dataType]" + dataType);
            }
        } catch (Exception e) {
            // A failed put is only printed; the caller still gets the Worker back.
            e.printStackTrace();
        }
        return worker;

    }

    /**
     * @param worker
     *            the worker returned by addRequest
     */
    public boolean removeRequest(Worker worker) {
        // Aborts the Worker's network request first, whether the Worker is still queued or already
        // running, then removes it from the queue of its type. Returns true only when the Worker
        // was still waiting in a queue; a Worker already taken by a thread gives false even though
        // abortRequest was called on it.
        if (worker == null)
            return false;
        DataType dataType = worker.getDataType();
        boolean isRemoved = false;
        try {
            abortRequest(worker);
            if (dataType == DataType.PIC) {
                isRemoved = mPicWorkerManager.removeWorker(worker);
            } else if (dataType == DataType.TXET) {
                isRemoved = mCommonWorkerManager.removeWorker(worker);
            } else {
                printLog("[ removeRequest() invalid dataType]" + dataType);
            }
            printLog("removeRequest[" + worker.getUrl() + "]");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isRemoved;
    }

    private void abortRequest(Worker worker) {
        try {
            NetworkHttpRequest netRequest = mRequestMaps.get(worker);
            if (netRequest != null) {
                netRequest.abortRequest();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Empties both queues and both maps without aborting anything; a request already running still
     * finishes, but its caller callback is no longer found, so its result is dropped.
     */
    public void clear() {
        mPicWorkerManager.clear();
        mCommonWorkerManager.clear();
        mResultMaps.clear();
        mRequestMaps.clear();
    }

    /**
     * Stops both loops; each exits at its next check of the run flag.
     */
    public void stopWork() {
        mPicWorkerManager.stopWork();
        mCommonWorkerManager.stopWork();
    }

    /**
     * Owns one queue and one thread; subclasses supply run, the loop that drains the queue.
     */
    public static abstract class IWorkerManager implements Runnable {
        private static final LogM logger = LogM.getLog(IWorkerManager.class);
        protected static String name = "dd-IWorkerM";
        private Thread mThread;
        protected RequestExecutor requestExecutor;
        /**
         * Unbounded, so put never waits for room.
         */
        protected BlockingQueue<Worker> workQueue = new LinkedBlockingQueue<Worker>();
        /**
         * Volatile because startWork and stopWork write it on caller threads while the worker
         * thread reads it.
         */
        private volatile boolean runWorker = true;
        private SingleWorkerCompleted completedCallback;

        public IWorkerManager(SingleWorkerCompleted completedCallback) {
            this.completedCallback = completedCallback;
            mThread = new Thread(this, name);
            // NORM_PRIORITY is 5, so worker threads run at priority 8.
            mThread.setPriority(Thread.NORM_PRIORITY + 3);
            requestExecutor = RequestExecutor.getExecutor();

        }

        protected void removeRequestMap(Worker worker) {
            completedCallback.workerCompleted(worker);
        }

        public Worker putWorker(Worker worker) {
            try {
                workQueue.put(worker);

            } catch (Exception e) {
                e.printStackTrace();
            }
            return worker;
        }

        /**
         * Returns true only if the Worker was still waiting; one already taken by the loop is not
         * in the queue.
         */
        public boolean removeWorker(Worker worker) {
            return workQueue.remove(worker);
        }



        public void startWork() {
            runWorker = true;
            mThread.start();
        }

        public void stopWork() {
            // The loops check this flag only after take returns, so the thread is interrupted to
            // wake it from an empty queue.
            runWorker = false;
            mThread.interrupt();
        }

        public boolean isRunWorker() {
            return runWorker;
        }

        /**
         * A thread not yet started counts as usable; only a missing or terminated thread gives
         * false.
         */
        public boolean workThreadCanUse() {
            if (mThread == null || mThread.getState() == Thread.State.TERMINATED) {
                return false;
            }
            return true;
        }

        public void clear() {
            workQueue.clear();
        }

        public void printLog(String log) {

            logger.i(false, log);
        }

    }

    public static class PicWorkerManager extends IWorkerManager {
        public PicWorkerManager(SingleWorkerCompleted completedCallback) {
            super(completedCallback);
            name = "dd-PicWokerM";
        }

        /**
         * Blocks on take until a Worker arrives, runs it as an image request, then delivers the
         * result.
         */
        public void run() {
            while (isRunWorker()) {
                try {
                    Worker worker = workQueue.take();
                    printLog("  [2-1 pre request url]=" + worker.getUrl());
                    ResultHolder exeResult = requestExecutor.requestImage(worker);
                    // The map entry goes before the result is delivered, so once a caller sees its
                    // result, removeRequest on that Worker finds nothing to abort.
                    removeRequestMap(worker);
                    printLog("  [2-2.finished.url]=" + worker.getUrl());
                    byte[] data = exeResult.result.rets;
                    int code = exeResult.result.code;
                    String url = exeResult.prequest.getUrl();
                    exeResult.httpcallBack.callback(data, code, url);
                    printLog("  [2-3.workQueue.size=" + workQueue.size() + "]");
                    // Pauses 100 ms between requests; an interrupt from stopWork also ends this
                    // sleep early.
                    Thread.sleep(100);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


    public static class CommonWokerManager extends IWorkerManager {
        public CommonWokerManager(SingleWorkerCompleted completedCallback) {
            super(completedCallback);
            name = "dd-CommonWokerM";
        }

        /**
         * Same loop as the image manager but runs each Worker through requestCommon.
         */
        public void run() {
            while (isRunWorker()) {
                try {
                    Worker worker = workQueue.take();
                    printLog("  [1-1.commonWorkQueue.take().url]=" + worker.getUrl());
                    ResultHolder exeResult = requestExecutor.requestCommon(worker);
                    removeRequestMap(worker);
                    printLog("  [1-2.finish.url]=" + worker.getUrl());
                    byte[] data = exeResult.result.rets;
                    int code = exeResult.result.code;
                    String url = exeResult.prequest.getUrl();
                    exeResult.httpcallBack.callback(data, code, url);
                    printLog("  [1-3.current workQueue.size=" + workQueue.size() + "]");
                    Thread.sleep(100);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Lets a worker manager report a finished Worker back to RequestManager without holding a
     * reference to it.
     */
    public interface SingleWorkerCompleted {
        public void workerCompleted(Worker worker);
    }

    /**
     * Carries what the worker loops need to deliver a result: the request for its URL, the
     * outcome, and the callback to call.
     */
    public static class ResultHolder {
        BaseRequest prequest;
        HttpResult result;
        HttpCallBack httpcallBack;
    }

    public static class HttpResult {
        /**
         * Defaults of code -1 and an empty array mean an unfilled result still hands the callback
         * a non-null array.
         */
        public int code = -1;
        public byte[] rets;

        {
            rets = new byte[0];
        }

    }

    /**
     * Receives the response bytes, the status code and the URL of the executed request.
     */
    public interface HttpCallBack {
        public void callback(byte[] data, int code, String url);
    }

    /**
     * Logs at debug level, while the worker managers log at info level.
     */
    public void printLog(String log) {

        logger.d(false, log);
    }
}
