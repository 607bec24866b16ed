/*
 * Downloads one request's URL over HTTP GET straight into its destination file, resuming from a
 * stored byte position with a Range header. run() calls executeHttpGet, which opens the
 * connection, reads the body in 16 KiB chunks and hands each chunk to progressCallback.
 * progressCallback writes the chunk through FileOperator and reports progress, finish or failure
 * to the DownloadCallback. pauseTask() may be called from another thread: it sets the atomic pause
 * flag and disconnects, so the reading thread stops at its next chunk or failed read. File errors
 * come back through OperatorCallback and are reported once, with reason 21.
 */
package com.dangdang.ReaderHD.network.download;

import com.dangdang.ReaderHD.log.LogM;
import com.dangdang.ReaderHD.network.IDownloadRequest;
import com.dangdang.ReaderHD.network.RequestConstant;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

public class DownloadTask implements Runnable {
    public static int timeout = 6000;
    private final static LogM logger = LogM.getLog(DownloadTask.class);
    private IDownloadRequest mRequest;
    private DownloadQueue.DownloadCallback mCallback;
    /**
     * One Progress object is reused for every callback; its fields are overwritten just before
     * each report.
     */
    private DownloadManager.Progress mProgrezz;
    private URL mDownUrl;
    /**
     * Bytes already in the file, counted from its start; it also marks where the next write goes.
     */
    private long mProgress;
    /**
     * Expected file size in bytes; it is 0 until the server reports a length on a fresh download.
     */
    private long mTotal;
    private HttpURLConnection mHttpConnection;
    private FileOperator mFileOperator;
    private int responseCode; // http状态码
    private AtomicBoolean isPause = new AtomicBoolean(false);// 暂停下载
    private AtomicBoolean downloadFinish = new AtomicBoolean(false);
    private AtomicBoolean isStarting = new AtomicBoolean(false);// 正在下载
    private AtomicBoolean fileError = new AtomicBoolean(false);// 文件操作出错

    /***
     * constructor
     **/
    public DownloadTask(IDownloadRequest request,
            DownloadQueue.DownloadCallback callback) {
        this.mProgress = request.getStartPosition();
        this.mTotal = request.getTotalSize();
        this.mRequest = request;
        this.mCallback = callback;
        try {
            // A malformed URL is only printed and leaves mDownUrl null, so the later
            // openConnection throws and the run reports code 408.
            this.mDownUrl = new URL(mRequest.getUrl());
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        mProgrezz = new DownloadManager.Progress();
        OperatorCallback expCallback = new OperatorCallback() {
            @Override
            public void callback(boolean isExecption) {
                // compareAndSet lets only the first file failure report reason 21 and disconnect,
                // even when a seek and several writes fail in turn.
                if (isExecption && fileError.compareAndSet(false, true)) {
                    // fileOptionExp
                    mCallback.onDownloadFailed(responseCode, 21, mRequest);
                    closeConnection();
                }
            }
        };
        // Built after mCallback and mRequest are set, since a failure inside this constructor
        // calls the callback above at once.
        mFileOperator = new FileOperator(mRequest.getDest(), expCallback);
    }

    @Override
    public void run() {
        startDownload();
    }

    /** get/post下载统一入口 **/
    public void startDownload() {
        // Only non-POST modes download; for a POST request the task returns without any callback.
        if (mRequest.getHttpMode() != RequestConstant.HttpMode.POST) { // get
            executeHttpGet();
        }
    }

    private void executeHttpGet() {
        InputStream inStream = null;
        String url = mRequest.getUrl();
        try {
            printLog("[downloadStart] " + url);
            // A stored position at or past the total, including the 0 of 0 of a new request,
            // restarts from scratch. For example, start 500 of total 500 becomes 0 of 0, and the
            // total is then taken from the response length.
            if (mProgress >= mTotal) {
                mProgress = 0;
                mTotal = 0;
            }
            // A task that is paused before it runs leaves here without a callback and without
            // opening a connection.
            if ((mProgress != 0 && mProgress >= mTotal) || isPause()) {
                if (!isPause()) {
                    mCallback.onDownloadFailed(responseCode, 12, mRequest);
                }
                printLog(" downloading ResponseCode: " + responseCode);
                return;
            }

            // file resume download
            printLog("[range:bytes=" + mProgress + "-" + mTotal + "]");
            // All headers must be set before getContentLength below, because that call connects
            // the request.
            mHttpConnection = (HttpURLConnection) mDownUrl.openConnection();
            mHttpConnection.setConnectTimeout(20 * 1000);
            mHttpConnection.setReadTimeout(20 * 1000);
            mHttpConnection.setRequestMethod("GET");
            mHttpConnection.setRequestProperty("Referer", mDownUrl.toString());
            mHttpConnection.setRequestProperty("Connection", "Keep-Alive");
            if (mProgress > 0) {
                // Only a resumed download sends a range; for example, progress 4096 and total
                // 10000 send bytes=4096-10000.
                mHttpConnection.setRequestProperty("Range", "bytes=" + mProgress
                        + "-" + mTotal);
            }

            // This is -1 when the server gives no length. On a ranged reply it counts only the
            // remaining bytes, so the total is taken from it only when progress is 0.
            int contentLen = mHttpConnection.getContentLength();
            // 首次下载设置filesize
            if (mProgress == 0 && contentLen > 0) {
                mTotal = contentLen;
                mProgrezz.progress = mProgress;
                mProgrezz.total = mTotal;
                // responseCode has not been read from the connection yet, so this passes the
                // field's current value, which is 0 on a first run.
                mCallback.onFileTotalSize(mProgrezz, responseCode, mRequest);
            }
            if (contentLen < 0) {
                // Reason 13 means there is no usable length, so nothing is read.
                mCallback.onDownloadFailed(responseCode, 13, mRequest);
                return;
            }
            // 开始下载
            if (!isStarting.compareAndSet(false, true)) {
                // pause() took the started flag first and has already reported the pause, so this
                // run does not read the body.
                return;
            }
            printLog("[contentLength=" + contentLen + "]");
            // For a status of 400 or above HttpURLConnection throws here, and the catch below
            // reports it as code 408.
            inStream = mHttpConnection.getInputStream();
            // A 200 answer to a ranged request carries the whole body, so writing restarts at 0.
            if (mProgress > 0 && mHttpConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                mProgress = 0;
            }
            // The write position matches the start of the received body, so resumed bytes follow
            // those already on disk.
            mFileOperator.seekStartPosition(mProgress);
            // A failed seek was already reported as reason 21 through the file callback, so the
            // run stops without a second failure.
            if (fileError.get()) {
                return;
            }
            // Each read fills at most 16 KiB; its byte count, named offset, is what gets written
            // and added to progress.
            byte[] buffer = new byte[16 * 1024];
            int offset = 0;
            while ((offset = inStream.read(buffer, 0, buffer.length)) != -1) {// 下载主循环
                // Read on every chunk so that progressCallback and the finish or failure callbacks
                // carry the real status.
                responseCode = mHttpConnection.getResponseCode(); // 获取返回码
                progressCallback(responseCode, buffer, offset);
            }
            printLog("[downloadEnd] " + url);
            printLog(" downloading ResponseCode: " + responseCode);
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception is reported as code 408 with reason 12, unless the task was paused or
            // a file error was already reported.
            // Pausing disconnects, which makes the pending read throw.
            responseCode = 408;
            printLog(" code=[" + responseCode + "]");
            if (!isPause() && !fileError.get())
                mCallback.onDownloadFailed(responseCode, 12, mRequest);
        } finally {
            // Runs on every path, early returns included, so the connection, file and stream are
            // closed after a finish, pause or failure.
            closeConnection();
            mFileOperator.close();
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void printError() {
        try {
            InputStream errorStream = mHttpConnection.getErrorStream(); // 得到出错信息
            if (errorStream != null) {
                byte[] bf = new byte[4096];
                errorStream.read(bf, 0, bf.length);// 将出错信息转成字节流，并保存在bf字节数组中
                String error = new String(bf, "UTF-8");
                printLog(error);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /** download dowing callback **/
    private void progressCallback(final int resCode, byte[] buffer, int offset)
            throws IOException {
        // When not paused and the status is 200 or 206, the chunk is written, progress advances
        // and is reported. Any other status reports reason 12 without writing. When paused, the
        // current progress is reported with code 0 and the connection is closed, so the next read
        // fails and the catch stays silent.
        if (!isPause()) {
            if (responseSuccess(resCode)) {
                mFileOperator.writeFile(buffer, offset);
                // writeFile reports its own failure through the file callback, so progress is not
                // advanced for bytes that were not stored.
                if (fileError.get()) {
                    return;
                }
                mProgress += offset;
                mProgrezz.progress = mProgress;
                mProgrezz.total = mTotal;
                mCallback.onDownloading(mProgrezz, resCode, mRequest);
                // For example, with total 10000 and progress 9000, a read of 1000 brings progress
                // to 10000 and ends the download. The finish flag is set first, so a later
                // pauseTask returns false.
                if (mProgress >= mTotal) {
                    setDownloadFinish();
                    mCallback.onDownloadFinish(mProgrezz, resCode, mRequest);
                    mFileOperator.close();
                }
            } else {
                mCallback.onDownloadFailed(resCode, 12, mRequest);
            }
        } else {// pause
            mProgrezz.progress = mProgress;
            mProgrezz.total = mTotal;
            mCallback.onPauseDownload(mProgrezz, 0, mRequest);
            closeConnection();
            printLog("onPause[offset=" + offset + ", progress=" + mProgress
                    + ", total=" + mTotal + ",isPause=" + isPause() + "], url="
                    + mRequest.getUrl());
        }
    }

    /** paused **/
    private boolean isPause() {
        return isPause.get();
    }

    /** 暂停下载任务 **/
    public boolean pauseTask() {
        // Returns true when a pause was requested, and false once the download has finished, in
        // which case nothing changes.
        boolean isPause = false;
        printLog(" =========pauseTask.url[" + mRequest.getUrl() + "]");
        if (!downloadFinish.get()) {
            pause();
            isPause = true;
        }
        return isPause;
    }

    /** 断点暂停 **/
    private void pause() {
        // The flag is set first so that a running read loop sees it on its next chunk. If the task
        // has not yet taken the started flag, taking it here makes executeHttpGet return early,
        // and the pause is reported from this thread instead.
        setPause();
        // 正在请求中
        if (isStarting.compareAndSet(false, true)) {
            /** break point data save **/
            mProgrezz.progress = mProgress;
            mProgrezz.total = mTotal;
            mCallback.onPauseDownload(mProgrezz, 0, mRequest);
            closeConnection();
        }
    }

    /** paused **/
    private void setPause() {
        isPause.set(true);
    }

    /** start downloading **/
    private void setStarting() {
        isStarting.set(true);
    }

    /** started **/
    private boolean isStart() {
        return isStarting.get();
    }

    /** disconnect **/
    private void closeConnection() {
        try {
            // mHttpConnection is null until executeHttpGet opens it, for example when pausing
            // before the run.
            if (mHttpConnection != null) {
                mHttpConnection.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 200 carries a full body and 206 a ranged one; only these two statuses are written to the
     * file.
     */
    private boolean responseSuccess(final int resCode) {
        return (resCode == HttpURLConnection.HTTP_OK || resCode == HttpURLConnection.HTTP_PARTIAL);
    }

    /*** finished **/
    private void setDownloadFinish() {
        downloadFinish.set(true);
    }

    /** get task request **/
    public IDownloadRequest getRequest() {
        return mRequest;
    }

    /**
     * 将下载内容写到文件里
     *
     */
    public static class FileOperator {
        private File tmpFile; // 下载临时文件
        private String destExtName;
        private RandomAccessFile rAccessFile;
        private OperatorCallback mExpCallback;

        /**
         * Creates any missing parent directories and an empty destination file, then opens the
         * file in rwd mode, where each content write is synced to storage. Any failure is reported
         * through the callback and leaves rAccessFile null, so a later seek or write throws inside
         * its own try and reports again.
         */
        public FileOperator(File destFile, OperatorCallback expCallback) {
            try {
                mExpCallback = expCallback;
                File dir = destFile.getParentFile();// 获取上-级目录
                if (!dir.exists())// 目标目录不存在则新建
                    dir.mkdirs();
                if (!destFile.exists())// 目标文件不存在则新建
                    destFile.createNewFile();
                printLog("[FileOperator().dest=" + destFile.getAbsolutePath()
                        + "]");
                tmpFile = destFile;
                rAccessFile = new RandomAccessFile(tmpFile, "rwd");
            } catch (Exception e) {
                e.printStackTrace();
                fileOptionExp();
            }
        }

        private void fileOptionExp() {
            if (mExpCallback != null) {
                mExpCallback.callback(true);
            }
        }

        /***
         * 确定开始位置
         */
        public void seekStartPosition(long position) {
            try {
                rAccessFile.seek(position);
            } catch (Exception e) {
                e.printStackTrace();
                fileOptionExp();
            }
        }

        /** 写到文件里 **/
        public void writeFile(byte[] buffer, int offset) {
            try {
                // Writes the first offset bytes of buffer at the current position, then moves the
                // position forward by that many bytes.
                rAccessFile.write(buffer, 0, offset);
            } catch (Exception e) {
                e.printStackTrace();
                fileOptionExp();
            }
        }

        /** 关闭文件流 **/
        public void close() {
            try {
                // This is called both after a finish and again in executeHttpGet's finally; a
                // second close of a RandomAccessFile does nothing.
                rAccessFile.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public File getTmpFile() {
            return tmpFile;
        }

        public void setTmpFile(File tmpFile) {
            this.tmpFile = tmpFile;
        }

        public String getDestExtName() {
            return destExtName;
        }

        public void setDestExtName(String destExtName) {
            this.destExtName = destExtName;
        }

        private void printLog(String log) {
            logger.i(true, log);
        }
    }

    /***
     * 文件操作错误回调接口
     */
    public interface OperatorCallback {
        void callback(boolean isExecption);
    }

    private void printLog(String log) {
        logger.i(false, log);
    }
}
