/*
 * Downloads a URL with OkHttp into a fixed folder on external storage and maps each URL to a file
 * there by its last path segment. get() hands out one lazily made instance whose constructor fixes
 * mFilePath and the client. download enqueues the request; its callback checks the folder and the
 * HTTP status, then streams the body to disk and reports start, progress, success or failure
 * through OnDownloadListener on an OkHttp worker thread. hasFile and deleteNoUseFiles rebuild the
 * same mFilePath-plus-name path, so a caller who saves under getNameFromUrl(url) can later find or
 * delete that file.
 */
package com.cx.droid.xgg.utils;

import android.os.Environment;
import android.support.annotation.NonNull;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 文件下载工具类
 */
public class DownloadUtil {

    private static DownloadUtil mDLUtil;//单例
    private final OkHttpClient mClient;//下载客户端
    private final String TAG = AppLog.getLogTag(this);
    private String FILE_DIR = "/xgg/";
    private String mFilePath;//外部储存位置

    /**
     * 构造方法
     */
    private DownloadUtil() {
        // The path ends in "/" because FILE_DIR does, which lets hasFile and deleteNoUseFiles add
        // a file name by plain string concatenation.
        mFilePath = Environment.getExternalStorageDirectory() + FILE_DIR;
        mClient = new OkHttpClient();
    }

    /**
     * 获得单例
     *
     * @return
     */
    public static DownloadUtil get() {
        if (mDLUtil == null) {
            mDLUtil = new DownloadUtil();
        }

        return mDLUtil;
    }

    /**
     * OnDownloadListener
     * 下载监听回调类
     */
    public interface OnDownloadListener {
        /**
         * 下载成功
         */
        void onDownloadSuccess();

        /**
         * @param progress 已下载字节数
         * @param size     文件总长度
         */
        void onDownloading(long progress, long size);

        /**
         * 下载失败
         */
        void onDownloadFailed(String respMsg);

        /**
         * 下载开始
         */
        void onDownloadStart(long total);
    }

    /**
     * 具体方法
     *
     * @param url             下载连接
     * @param fileName        文件名
     * @param listener        下载监听
     */
    public void download(final String tag, final String url, final String fileName, final OnDownloadListener listener) {
        // With identity encoding OkHttp adds no transparent gzip, so Content-Length,
        // contentLength() and the bytes read all count the same stored bytes.
        final Request request = (new Request.Builder()).url(url).addHeader("Accept-Encoding", "identity").build();
        mClient.newCall(request).enqueue(new Callback() {
            //下载失败
            @Override
            public void onFailure(Call call, IOException e) {
                // Only network-level errors arrive here; an HTTP error status still goes to
                // onResponse.
                listener.onDownloadFailed(e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                InputStream is = null;
                byte[] buf = new byte[2048];
                int len = 0;
                FileOutputStream fos = null;
                //储存下载文件的目录
                if (!isExistDir()) {
                    // This check sits outside the try, so the finally below does not cover it and
                    // the response must be closed here.
                    listener.onDownloadFailed(" Directory is not exist.");
                    response.close();
                    return;
                }

                //进行读取操作
                try {
                    // an error status carries an error page, not the file
                    if (!response.isSuccessful()) {
                        // Returning from inside the try still runs the finally, which closes the
                        // response.
                        listener.onDownloadFailed(response.code() + " " + response.message());
                        return;
                    }
                    //文件总长度
                    long total = response.body().contentLength();
                    AppLog.d(TAG, "total: " + total + "  string: " + response.header("Content-Length"));
                    // With no header, contentLength() is -1, so the start is reported as 0 and
                    // every onDownloading call gets -1 as size.
                    if (response.header("Content-Length") == null) {
                        //没有获取到长度
                        listener.onDownloadStart(0);
                    } else {
                        //获取到了长度
                        if (total <= 0l) {
                            // A header of "0" yields total 0 and ends here before any file is
                            // created.
                            listener.onDownloadFailed("Total <= 0");
                            return;
                        } else {
                            listener.onDownloadStart(total);
                        }
                    }

                    AppLog.d(TAG, "file: " + mFilePath + fileName);
                    File file = new File(mFilePath, fileName);
                    // An existing file of the same name is truncated and overwritten.
                    fos = new FileOutputStream(file);
                    is = response.body().byteStream();

                    long sum = 0;
                    // Reads up to 2048 bytes at a time; if each read fills the buffer, a 5000-byte
                    // body reports sums of 2048, 4096 and 5000.
                    while ((len = is.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                        sum += len;
                        //下载中
                        listener.onDownloading(sum, total);
                    }
                    fos.flush();
                    //下载完成
                    listener.onDownloadSuccess();
                } catch (Exception e) {
                    AppLog.d(TAG, "exception: " + e.getMessage());
                    if (fos != null) {
                        // a partly written file is removed, so hasFile does not take it as downloaded
                        new File(mFilePath, fileName).delete();
                    }
                    listener.onDownloadFailed(e.getMessage());
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            AppLog.d(TAG, "is closed failed.");
                        }
                    }
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (IOException e) {
                            AppLog.d(TAG, "os closed failed.");
                        }
                    }
                    response.close();
                }
            }
        });
    }

    /**
     * 判断下载目录是否存在
     *
     * @return
     */
    private boolean isExistDir() {
        boolean downloadDirIsExist = false;

        try {
            File downloadFile = new File(mFilePath);
            // mkdirs returns false when the folder already exists; createNewFile on that folder
            // then returns false without throwing, so true is still reported. Only an IOException
            // gives false.
            if (!downloadFile.mkdirs()) {
                downloadFile.createNewFile();
            }
            downloadDirIsExist = true;
        } catch (IOException e) {
            AppLog.d(TAG, "create folder error");
        }

        return downloadDirIsExist;
    }

    /**
     * 根据URL来获取文件名
     *
     * @param _url
     * @return
     */
    @NonNull
    public String getNameFromUrl(String _url) {
        return _url.substring(_url.lastIndexOf("/") + 1);
    }

    /**
     * 删除无用的文件
     * @param filesToDelete
     */
    public void deleteNoUseFiles(List<Map<String, String>> filesToDelete) {
        // Each map must hold a "url" key; a missing key passes null to getNameFromUrl, which then
        // throws.
        for (Map<String, String> fileToDelete : filesToDelete) {
            //删除过期文件
            AppLog.d(TAG, "delete file: " + mFilePath + getNameFromUrl(fileToDelete.get("url")));
            File f = new File(mFilePath + getNameFromUrl(fileToDelete.get("url")));
            // isFile is already false for a missing path or a folder, so only regular files are
            // deleted.
            if (f.isFile()) {
                if (f.exists()) {
                    f.delete();
                }
            }
        }
    }

    /**
     * 根据url判断文件是否存在
     * @param _url
     * @return
     */
    public boolean hasFile(String _url){
        AppLog.d(TAG, "file path: " + mFilePath + getNameFromUrl(_url));
        File file = new File(mFilePath + getNameFromUrl(_url));

        // Existence alone counts, which holds up because download deletes a partly written file
        // when it fails.
        return file.exists();
    }

    /**
     * 获取当前路径
     * @return
     */
    public String getFilePath(){
        return mFilePath;
    }
}
