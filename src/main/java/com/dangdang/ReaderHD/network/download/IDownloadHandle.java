/*
 * Declares the start, pause and resume of a download; each one is chosen by a request method with
 * variable parameters and returns a Download.
 */
package com.dangdang.ReaderHD.network.download;

import com.dangdang.ReaderHD.network.RequestConstant;

/***
 * 异步下载接口
 */
public interface IDownloadHandle {
    Download startDownload(RequestConstant.DangDang_Method method, Object... parameters);

    Download pauseDownload(RequestConstant.DangDang_Method method, Object... parameters);

    Download resumeDownload(RequestConstant.DangDang_Method method, Object... parameters);
}
