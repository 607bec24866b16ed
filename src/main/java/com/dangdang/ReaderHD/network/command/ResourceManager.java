/*
 * Loads book cover images by url through three tiers: soft-referenced in-memory maps, files in the
 * image cache directory named by the url's MD5, and a GetPic network Command. The asynchronous
 * entry points queue a task on AsycDrawableManager's single thread; that task checks memory, then
 * disk, and on a miss calls getImageFromNet or getImageFromNetAsClip. Concurrent requests for one
 * url share a single command through the mListener table, and its result fills the cache and goes
 * to every waiting DrawableListener. The clipped form is clipped once, saved under a "_clipx" file
 * name and reloaded from that file. A background thread drains the reference queues to drop map
 * entries whose images were collected, until clear() stops it.
 */
package com.dangdang.ReaderHD.network.command;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.dangdang.ReaderHD.log.LogM;
import com.dangdang.ReaderHD.network.RequestConstant;
import com.dangdang.ReaderHD.utils.DROSUtility;
import com.dangdang.ReaderHD.utils.MemoryStatus;
import com.dangdang.ReaderHD.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** <p>
 * 用于图书封面管理与加载（提供裁切与非裁切两种方式做图片加载）
 *   <li>管理队列（提供缓存队列、命令执行队列）
 *   <li>提供图片加载方式（提供异步加载）
 */
public class ResourceManager {
    private final static LogM logger = LogM.getLog(ResourceManager.class);
    private static final RequestConstant.DangDang_Method Method_GetPic = RequestConstant.DangDang_Method.GetPic;
    /**
     * Suffix added to the MD5 file name for the clipped copy, so the plain and clipped files of
     * one url sit side by side, e.g. <md5> and <md5>_clipx.
     */
    private static final String CLIP_IMG_FLAG = "_clipx";
    private static ResourceManager mInstance = null;

    /**
     * Commands sent and not yet finished or cancelled; a copy-on-write list, so cancelCommanding()
     * can loop over it while cancelCommanding(cmd) removes from it without a
     * ConcurrentModificationException.
     */
    private List<Command> mCommandings;

    /**
     * Plain images keyed by url followed by coverSize; values are soft references, so a present
     * key can still yield null once memory pressure has reclaimed the image.
     */
    private Map<String, SoftRefDrawable> mCache;
    /**
     * Keyed the same way as mCache; both maps register their references with mRefQueue, so the
     * cleaner removes a collected key from both.
     */
    private Map<String, SoftRefDrawable> mCacheAsClip;
    private Map<String, SoftRefBitmap> mBitmapCache; //保留已经裁切的bitmap对象,以防多次裁切

    /**
     * Keyed by url alone, without coverSize, so a request for a url that is already pending joins
     * that command even when it asks for another coverSize.
     */
    private Map<String, Vector<DrawableListener>> mListener; //为了处理多次重复加载同一张图片的情况

    private ReferenceQueue<Drawable> mRefQueue;
    private ReferenceQueue<Bitmap> mBmpRefQueue;

    /**
     * Loop flag of the cleaner thread; volatile so the false written by clear() is seen by that
     * thread, which then ends after its current pass.
     */
    private volatile boolean isCleanRef = true;
    private CacheManager mCacheManager;

    private ResourceManager() {
        init();
    }

    private void init() {
        mCommandings = new CopyOnWriteArrayList<Command>();
        mCache = new Hashtable<String, SoftRefDrawable>();
        mCacheAsClip = new Hashtable<String, SoftRefDrawable>();
        mBitmapCache = new Hashtable<String, SoftRefBitmap>();
        mListener = new Hashtable<String, Vector<DrawableListener>>();

        mRefQueue = new ReferenceQueue<Drawable>();
        mBmpRefQueue = new ReferenceQueue<Bitmap>();
        mCacheManager = CacheManager.getInstance();

        // getManager() creates only one instance, so one cleaner thread runs for the process.
        new CleanReferenceThread().start();
    }

    public synchronized static ResourceManager getManager() {
        if (mInstance == null) {
            mInstance = new ResourceManager();
        }
        return mInstance;
    }

    public void getImageFromAsyc(String url, DrawableListener l) {
        getImageFromAsyc(url, "", l);
    }

    public void getImageFromAsyc(String url, String coverSize, DrawableListener l) {
        AsycDrawableManager asycM = AsycDrawableManager.getManager();
        asycM.getDrawable(url, coverSize, l);
    }

    public void getImageAsClipFromAsyc(String url, DrawableListener l) {
        AsycDrawableManager asycM = AsycDrawableManager.getManager();
        asycM.getDrawableAsClip(url, l);
    }

    public void getImageAsClipFromAsyc(String url, String coverSize, DrawableListener l) {
        AsycDrawableManager asycM = AsycDrawableManager.getManager();
        asycM.getDrawableAsClip(url, coverSize, l);
    }

    public Drawable getImageFromCache(String url) {
        return getImageFromCache(url, "");
    }

    public Drawable getImageFromCache(String url, String coverSize) {
        Drawable drawable = null;
        // When Utils.checkStr rejects the url, null is returned without touching the maps or the
        // disk.
        if (Utils.checkStr(url)) {
            // Memory key and disk path differ: the key includes coverSize, but the file is named
            // only by the url's MD5, so url "u" with sizes "_s" and "_l" uses two map entries and
            // one file.
            String keyUrl = getCacheKeyUrl(url, coverSize);
            SoftRefDrawable ref = mCache.get(keyUrl);
            if (ref != null) {
                drawable = ref.get();
            }

            //若缓存中未提取到，此时从磁盘文件中查找
            if (drawable == null) {
                String path = getImagePath(url);
                File file = new File(path);
                if (file.exists()) {
                    try {
                        drawable = Drawable.createFromPath(path);
                        // A disk hit is put into mCache under this coverSize key, so the next call
                        // skips decoding; putCache ignores a null drawable.
                        putCache(url, coverSize, drawable);
                    } catch (Throwable e) {
                        // Throwable rather than Exception, so an error while decoding, such as
                        // OutOfMemoryError, gives a null result instead of ending the calling
                        // thread.
                        e.printStackTrace();
                    }
                }
            }
        }
        return drawable;
    }

    /** 提取已经经过裁切的图片信息，不用非要裁切后saveCache，只要此方法有了就可以了 */
    public Drawable getImageFromCacheAsClip(String url) {
        return getImageFromCacheAsClip(url, "");
    }

    public Drawable getImageFromCacheAsClip(String url, String coverSize) {
        Drawable drawable = null;
        if (Utils.checkStr(url)) {
            String keyUrl = getCacheAsClipKeyUrl(url, coverSize);
            SoftRefDrawable ref = mCacheAsClip.get(keyUrl);
            if (ref != null) {
                drawable = ref.get();
            }
            if (drawable == null) {
                // Reads the "_clipx" file written by getImageFromNetAsClip; the plain file for the
                // url is never clipped here.
                String path = getClipImagPath(url);
                File file = new File(path);
                if (file.exists()) {
                    try {
                        drawable = Drawable.createFromPath(path);
                        putCacheAsClip(url, coverSize, drawable);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return drawable;
    }

    public String getImagePath(String url) {
        // The url's bytes in the platform default charset go through MD5; the directory string
        // from getCachePath() is joined by plain concatenation, with no separator added here.
        return getCachePath() + DROSUtility.getMd5(url.getBytes());
    }

    public String getClipImagPath(String url) {
        return getImagePath(url) + CLIP_IMG_FLAG;
    }

    /**
     * Looks only at the clipped file on disk, not at the memory maps; an exception, e.g. a null
     * url failing in getBytes, is printed and reported as false.
     */
    public boolean checkExistAsClip(String url) {
        boolean ret = false;
        try {
            String path = getClipImagPath(url);
            File file = new File(path);
            ret = file.exists();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Same check for the plain file, with the same false result on any exception.
     */
    public boolean checkExist(String url) {
        boolean ret = false;
        try {
            String path = getImagePath(url);
            File file = new File(path);
            ret = file.exists();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /** 从统一的已裁切图片队列中提取，若无则自行裁切到一个队列中，保持图片在内存中的唯一性 */
    public Bitmap getClipDrawableFromCache(String url) {
        Bitmap result = null;

        // mBitmapCache is keyed by the bare url, with no coverSize.
        SoftRefBitmap refBmp = mBitmapCache.get(url);
        // get() is called twice; if the referent is collected between the calls, result stays null
        // and the clip is simply redone below.
        if (refBmp != null && refBmp.get() != null) result = refBmp.get();
        if (result == null) {
            // The cast requires the cached image to be a BitmapDrawable; this lookup uses the
            // default empty coverSize key.
            BitmapDrawable drawable = (BitmapDrawable) getImageFromCache(url);
            if (drawable != null) {
                // getClipDrawable also stores the new bitmap in mBitmapCache, so later calls reuse
                // it instead of clipping again.
                result = getClipDrawable(url, drawable);
            }
        }
        return result;
    }

    public Bitmap getClipDrawable(String url, Drawable drawable) {
        Bitmap result = null;
        if (drawable != null) {
            BitmapDrawable bmpDrawable = (BitmapDrawable) drawable;
            //bitmap可能已被回收，此时不再裁切
            boolean recyle = bmpDrawable.getBitmap().isRecycled();
            printLog("[getClipDrawable: recyled=" + recyle + "]");
            if (!recyle) {
                result = DROSUtility.clipBitmap(bmpDrawable.getBitmap());
                if (result != null) {
                    // Registered with mBmpRefQueue so the cleaner drops this url from mBitmapCache
                    // after the bitmap is collected.
                    SoftRefBitmap refBmp = new SoftRefBitmap(result, url, mBmpRefQueue);
                    mBitmapCache.put(url, refBmp);
                }
            }
        }
        return result;
    }

    /**
     * Returns the new Command only for the first request of a url; a caller that joins a pending
     * request, or passes a url rejected by Utils.checkStr, gets null.
     */
    public Command getImageFromNet(final String url, final String coverSize, int streth, String fitType,
                                   final DrawableListener drawableListener) {
        Command command = null;
        if (Utils.checkStr(url)) {
            // Locking mListener makes the get/put pair atomic; Hashtable's own methods lock the
            // same object, so the remove in the result callback cannot slip between them, and each
            // listener added here either joins a live request or starts a new one.
            synchronized (mListener) {
            Vector<DrawableListener> listeners = mListener.get(url);
            if (listeners == null) {
                listeners = new Vector<DrawableListener>();
                listeners.add(drawableListener);
                mListener.put(url, listeners);

                // The callback reads the command's parameters back by position, index 0 as url and
                // index 1 as coverSize, so it relies on this argument order.
                command = Command.create(Method_GetPic, url, coverSize, streth, fitType);
                final Command.OnCommandResultListener cmdListener = new Command.OnCommandResultListener() {
                    @Override
                    public void onCommandResult(Command.CommandResult result) {
                        Drawable drawable = null;
                        Object obj = result.getResult();
                        if (obj != null) {
                            Object[] params = result.getCommand().getParameters();
                            String url = (String) params[0];
                            String coverSize = (String) params[1];
                            drawable = (Drawable) obj;
                            // Fills the memory cache under url plus coverSize, then queues the
                            // disk write on CacheManager's executor, which skips the write when
                            // the file already exists.
                            putCache(url, coverSize, drawable);
                            mCacheManager.saveCache(url, drawable);
                        }

                        //回调给上层处理drawable显示
                        // Taken out before delivery, so the next request for this url sends a new
                        // command.
                        Vector<DrawableListener> listeners = mListener.remove(url);
                        if (listeners != null) {
                            // Every waiting listener gets the same drawable, or null when the
                            // command produced no result; the url used for removal is the method's
                            // parameter, since the one read from the parameters is scoped to the
                            // if block.
                            for (DrawableListener lsr : listeners) {
                                lsr.onFinish(url, drawable);
                            }
                        }
                    }

                    @Override
                    public void onCommandResultForBefore(Command.CommandResult result) {
                        // Delivers the result first, then drops the command from mCommandings so
                        // cancelCommanding() no longer reaches it.
                        onCommandResult(result);
                        removeCommanding(result);
                    }
                };
                command.addOnCommandResultListener(cmdListener);
                addCommanding(command);
                CommandManager.getManager().sendCommand(command);
            } else {
                // Skipping a listener that is already waiting keeps it from receiving onFinish
                // twice for one download.
                if (!listeners.contains(drawableListener)) {
                    listeners.add(drawableListener);
                }
            }
            }
        } else {
            // A rejected url is answered at once on the calling thread with a null drawable, and
            // no command is sent.
            drawableListener.onFinish(url, null);
        }
        return command;
    }

    /** 图片保存到cache目录时就需要裁切为裁切后的文件 */
    public Command getImageFromNetAsClip(final String url, final String coverSize, int streth, String fitType,
                                         final DrawableListener drawableListener) {
        Command command = null;
        if (Utils.checkStr(url)) {
            synchronized (mListener) {
            // Shares mListener with getImageFromNet, so a plain and a clipped request for the same
            // url join one command and all their listeners get whichever form that command's
            // callback delivers.
            Vector<DrawableListener> listeners = mListener.get(url);
            if (listeners == null) {
                listeners = new Vector<DrawableListener>();
                listeners.add(drawableListener);
                mListener.put(url, listeners);

                command = Command.create(Method_GetPic, url, coverSize, streth, fitType);
                final Command.OnCommandResultListener cmdListener = new Command.OnCommandResultListener() {
                    @Override
                    public void onCommandResult(Command.CommandResult result) {
                        Drawable drawable = null;
                        Object obj = result.getResult();
                        if (obj != null) {
                            Bitmap bm = null;
                            try {
                                Object[] params = result.getCommand().getParameters();
                                String url = (String) params[0];
                                String coverSize = (String) params[1];
                                drawable = (Drawable) obj;

                                String path = getClipImagPath(url);
                                File file = new File(path);

                                // The downloaded bitmap is clipped and written to the "_clipx"
                                // file; on this path the unclipped image is neither cached nor
                                // saved.
                                bm = DROSUtility.clipBitmap(((BitmapDrawable) drawable).getBitmap());
                                mCacheManager.saveFile(bm, file);

                                // Reloading from the file gives the cache and the listeners a
                                // freshly decoded image independent of bm, which is why bm can be
                                // recycled in finally.
                                drawable = Drawable.createFromPath(path);
                                putCacheAsClip(url, coverSize, drawable);
                            } catch (Exception e) {
                                e.printStackTrace();
                                // Any failure while clipping, saving or decoding sends null to the
                                // listeners.
                                drawable = null;
                            } finally {
                                if (bm != null) bm.recycle();
                            }
                        }

                        //回调给上层处理drawable显示
                        Vector<DrawableListener> listeners = mListener.remove(url);
                        // As in getImageFromNet, the url's listeners are taken out before
                        // delivery, so a later request starts a new command.
                        if (listeners != null) {
                            for (DrawableListener lsr : listeners) {
                                lsr.onFinish(url, drawable);
                            }
                        }
                    }

                    @Override
                    public void onCommandResultForBefore(Command.CommandResult result) {
                        onCommandResult(result);
                        removeCommanding(result);
                    }
                };
                command.addOnCommandResultListener(cmdListener);
                addCommanding(command);
                CommandManager.getManager().sendCommand(command);
            } else {
                if (!listeners.contains(drawableListener)) {
                    listeners.add(drawableListener);
                }
            }
            }
        } else {
            drawableListener.onFinish(url, null);
        }
        return command;
    }

    /**
     * 向命令队列中添加一个命令对象
     * @param command       网络请求命令对象
     */
    private void addCommanding(Command command) {
        mCommandings.add(command);

    }

    /**
     * Called only after the result has been delivered; failures are printed and ignored.
     */
    private void removeCommanding(Command.CommandResult result) {
        try {
            Command cmd = result.getCommand();
            mCommandings.remove(cmd);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 向缓存中插入一条新的图片信息，图片对象为Drawable类型
     * @param url           图片对应的url
     * @param drawable      图片封装对象
     */
    private void putCacheAsClip(String url, String coverSize, Drawable drawable) {
        // Key is url plus coverSize; the reference keeps both values so the cleaner can rebuild
        // that key after collection.
        if (drawable != null && !TextUtils.isEmpty(url)) {
            String keyUrl = getCacheAsClipKeyUrl(url, coverSize);
            mCacheAsClip.put(keyUrl, new SoftRefDrawable(drawable, url, coverSize, mRefQueue));
        }
    }

    private void putCacheAsClip(String url, Drawable drawable) {
        if (drawable != null && !TextUtils.isEmpty(url)) {
            // Stores under the bare url with the reference's default empty coverSize, so the
            // cleaner's rebuilt key, url + "", matches this entry.
            mCacheAsClip.put(url, new SoftRefDrawable(drawable, url, mRefQueue));
        }
    }

    /**
     * 向缓存中插入一条新的图片信息，图片对象为Drawable类型
     * @param url           图片对应的url
     * @param drawable      图片封装对象
     */
    private void putCache(String url, String coverSize, Drawable drawable) {
        if (drawable != null && !TextUtils.isEmpty(url)) {
            String keyUrl = getCacheKeyUrl(url, coverSize);
            mCache.put(keyUrl, new SoftRefDrawable(drawable, url, coverSize, mRefQueue));
        }
    }

    /**
     * A null coverSize leaves the key as the url, and "" does the same, so getImageFromCache(url)
     * and getImageFromCache(url, "") share an entry; e.g. "u" with "_200" gives "u_200".
     */
    private String getCacheKeyUrl(String url, String coverSize) {
        String keyUrl = url;
        if (coverSize != null) keyUrl += coverSize;
        return keyUrl;
    }

    /**
     * Same rule as getCacheKeyUrl; cleanDrawables relies on that by removing one computed key from
     * both maps.
     */
    private String getCacheAsClipKeyUrl(String url, String coverSize) {
        String keyUrl = url;
        if (coverSize != null) keyUrl += coverSize;
        return keyUrl;
    }

    /** 取消命令队列中的所有命令 */
    public void cancelCommanding() {
        try {
            // Iterates a snapshot of the copy-on-write list, so the removals done by
            // cancelCommanding(cmd) do not disturb the loop.
            for (Command cmd : mCommandings) {
                cancelCommanding(cmd);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void cancelCommanding(Command cmd) {
        try {
            // Listeners are looked up by cmd.getUrl(); once removed, a result that still arrives
            // for that url has no listeners to notify.
            mListener.remove(cmd.getUrl());
            mCommandings.remove(cmd);
            CommandManager.getManager().cancelCommand(cmd);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getCachePath() {
        return DROSUtility.getImageCache();
    }

    /** 清空所有缓存队列 */
    public void clear() {
        // Empties every map and the command list without cancelling commands already sent; a
        // callback that still arrives finds no listeners unless the url was requested again.
        try {
            mCommandings.clear();
            mCache.clear();
            mCacheAsClip.clear();
            mBitmapCache.clear();
            mListener.clear();

            // Shuts CacheManager's executor down at once, so later saveCache calls are rejected by
            // it, which saveCache catches and prints.
            mCacheManager.clear(true);

            // Ends the cleaner loop after its current pass; nothing starts a new cleaner for this
            // instance.
            isCleanRef = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 图片清理线程：<p>
     * 缓存中的图片以SoftReference保存，内存不足时会被回收并进入ReferenceQueue。
     * 本线程定时轮询引用队列，将已被回收的引用从对应的缓存队列中移除。
     */
    class CleanReferenceThread extends Thread {
        public CleanReferenceThread() {
            setName("dd[HD]-CleanReference");
        }

        @Override
        public void run() {
            // Each pass drains both reference queues, then waits five seconds; the flag is checked
            // only between passes.
            while (isCleanRef) {
                cleanDrawables();
                cleanBitmap();

                try {
                    sleep(5000L);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        private void cleanBitmap() {
            //引用对象（SoftRefBitmap）记录了url，就可以依据url对mBitmapCache进行项移除
            SoftRefBitmap refBitmap = (SoftRefBitmap) mBmpRefQueue.poll();
            // Each collected reference carries its url, which is the mBitmapCache key, so one
            // remove per reference suffices.
            while (refBitmap != null) {
                try {
                    String url = refBitmap.getUrl();
                    mBitmapCache.remove(url);
                    printLog(" release reference bitmap url [=" + url);
                    refBitmap = (SoftRefBitmap) mBmpRefQueue.poll();
                    // Pauses 100 ms after each removed entry, so a long queue is drained in spaced
                    // steps rather than at once.
                    sleep(100L);
                 } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        private void cleanDrawables() {
            // poll() does not block; an empty queue ends the pass immediately.
            SoftRefDrawable refDrawable = (SoftRefDrawable) mRefQueue.poll();
            while (refDrawable != null) {
                try {
                    // Rebuilds the key from the url and coverSize kept in the reference; the
                    // reference does not record which map it came from, so the key is removed from
                    // both.
                    String key = getCacheKeyUrl(refDrawable.getUrl(), refDrawable.getCoverSize());
                    mCache.remove(key);
                    mCacheAsClip.remove(key);
                    printLog(" release reference drawable url [=" + key);
                    refDrawable = (SoftRefDrawable) mRefQueue.poll();
                    sleep(100L);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void printLog(String log) {
        logger.d(false, log);
    }

    /** 在单线程中异步获取图片：先从缓存中查找，若无则从网络加载 */
    static class AsycDrawableManager {
        private static AsycDrawableManager mInstance = null;
        /**
         * One worker thread, so cache lookups, including decoding a disk file, run one at a time
         * and off the caller's thread.
         */
        private ExecutorService mExecutorService;
        private AsycDrawableManager() {
            mExecutorService = Executors.newSingleThreadExecutor();
        }

        public synchronized static AsycDrawableManager getManager() {
            if (mInstance == null) {
                mInstance = new AsycDrawableManager();
            }
            return mInstance;
        }

        public void getDrawable(final String url, final DrawableListener listener) {
            getDrawable(url, "", listener);
        }

        /**
         * On a cache hit the listener is called on the executor thread; on a miss it is handed to
         * getImageFromNet and called from that command's result callback.
         */
        public void getDrawable(final String url, final String coverSize, final DrawableListener listener) {
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    ResourceManager rM = ResourceManager.getManager();
                    Drawable drawable = rM.getImageFromCache(url, coverSize);
                    if (drawable == null) {
                        rM.getImageFromNet(url, coverSize, 0, null, listener);
                    } else {
                        listener.onFinish(url, drawable);
                    }
                }
            };

            mExecutorService.execute(task);
        }

        public void getDrawableAsClip(final String url, final DrawableListener listener) {
            getDrawableAsClip(url, "", listener);
        }

        public void getDrawableAsClip(final String url, final String coverSize, final DrawableListener listener) {
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    ResourceManager rM = ResourceManager.getManager();
                    // The clipped cache is checked with the default empty coverSize, while
                    // coverSize is still passed on to getImageFromNetAsClip.
                    Drawable drawable = rM.getImageFromCacheAsClip(url);
                    if (drawable == null) {
                        rM.getImageFromNetAsClip(url, coverSize, 0, null, listener);
                    } else {
                        listener.onFinish(url, drawable);
                    }
                }
            };

            mExecutorService.execute(task);
        }
    }

    /**
     * 用于保存缓存到磁盘以及从磁盘中获取缓存对象
     */
    public static class CacheManager {
        /**
         * Created eagerly when the class loads, so getInstance() only returns it.
         */
        private static final CacheManager mInstance = new CacheManager();
        private ExecutorService executorService;

        private CacheManager() {
            executorService = Executors.newSingleThreadExecutor();
        }

        public synchronized static CacheManager getInstance() {
            return mInstance;
        }

        /**
         * 异步将图片保存到缓存目录，文件已存在时不再保存
         * @param drawable 需为BitmapDrawable，通过getBitmap()取得要保存的Bitmap
         */
        public void saveCache(final String url, final Drawable drawable) {
            // A Thread object used only as a Runnable: the executor calls its run() on its single
            // worker, and the thread itself is never started.
            Thread task = new Thread() {
                @Override
                public void run() {
                    // Finds the file by the url's MD5 in the cache directory; an existing file is
                    // left untouched, so a newer image for the same url does not replace it.
                    String filename = DROSUtility.getMd5(url.getBytes());
                    File file = new File(ResourceManager.getCachePath(), filename);
                    boolean exist = file.exists();
                    if (!exist) {
                        //get bitmap
                        Bitmap bm = ((BitmapDrawable) drawable).getBitmap();
                        // The cast above requires a BitmapDrawable; any other type throws
                        // ClassCastException inside the task on the executor thread.
                        saveFile(bm, file);
                    }
                }
            };

            // submit throws RejectedExecutionException once clear() has shut the executor down;
            // that is caught here and the image is not saved.
            try {
                //执行异步存储到文件中
                executorService.submit(task);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Runs on the caller's thread; getImageFromNetAsClip calls it directly, saveCache through
         * the executor.
         */
        public void saveFile(Bitmap bm, File file) {
            ByteArrayOutputStream baos = null;
            OutputStream outStream = null;
            try {
                // A recycled bitmap cannot be compressed, so it is skipped; the finally block
                // still runs with null streams, which closeStream ignores.
                if (bm.isRecycled()) return;

                baos = new ByteArrayOutputStream();
                // Encodes to PNG in memory first so the full size is known before any file is
                // opened; PNG is lossless, so the quality argument 100 has no effect on the
                // output.
                bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
                byte[] data = baos.toByteArray();

                // The file is opened only when MemoryStatus.hasAvailable accepts the encoded
                // length with 500000 as its second argument; otherwise nothing is written and no
                // error is raised.
                if (MemoryStatus.hasAvailable(data.length, 500000)) {
                    //避免保存文件时发现内存不足
                    outStream = new FileOutputStream(file);
                    outStream.write(data, 0, data.length);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                closeStream(outStream);
                closeStream(baos);
            }
        }

        /**
         * Clear executor
         * @param now  whether clear now(don't wait the element finish)
         */
        public void clear(boolean now) {
            // shutdownNow interrupts a running save and drops queued ones, shutdown lets them
            // finish; either way the single shared instance accepts no further tasks.
            try {
                if (now) {
                    executorService.shutdownNow();
                } else {
                    executorService.shutdown();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private void closeStream(Closeable stream) {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Decodes the url's MD5-named file, or returns null when the url is null, the file is
         * missing or decoding throws an Exception.
         */
        private Drawable getLocalDrawable(String url) {
            Drawable drawable = null;
            if (url != null) {
                String filename = DROSUtility.getMd5(url.getBytes());
                File file = new File(ResourceManager.getCachePath(), filename);
                if (file.exists()) {
                    try {
                        drawable = Drawable.createFromPath(file.getAbsolutePath());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
            return drawable;
        }

        /**
         * Copies in 1024-byte chunks until read returns -1; any exception ends the copy silently,
         * and neither stream is closed here, so the caller owns both.
         */
        public static void copyStream(InputStream is, OutputStream os) {
            try {
                final int buffer_size=1024;
                byte[] bytes= new byte[buffer_size];
                for (;;) {
                    int count=is.read(bytes, 0, buffer_size);
                    if(count==-1)
                        break;
                    os.write(bytes, 0, count);
                }
            } catch(Exception ex){}
        }
    }


    /**
     * Called once per request with the url and the image, or null when none could be loaded; which
     * thread calls it depends on the path taken.
     */
    public interface DrawableListener {
        void onFinish(String url, Drawable drawable);
    }

    /**
     * Keeps the url and coverSize beside the soft reference because get() returns null after
     * collection, yet the cleaner still needs them to rebuild the map key.
     */
    static class SoftRefDrawable extends SoftReference<Drawable> {
        private String url;
        /**
         * Defaults to "", so references built without a coverSize rebuild their key as the bare
         * url.
         */
        private String coverSize = "";

        public SoftRefDrawable(Drawable r, String url) {
            super(r);
            this.url = url;
        }

        public SoftRefDrawable(Drawable r, String url, ReferenceQueue<? super Drawable> q) {
            super(r, q);
            this.url = url;
        }

        public SoftRefDrawable(Drawable r, String url, String coverSize, ReferenceQueue<? super Drawable> q) {
            super(r, q);
            this.url = url;
            this.coverSize = coverSize;
        }

        public String getUrl() {
            return url;
        }

        public String getCoverSize() {
            return coverSize;
        }
    }

    /**
     * Keeps only the url, because mBitmapCache is keyed by the bare url.
     */
    static class SoftRefBitmap extends SoftReference<Bitmap> {
        private String url;

        public SoftRefBitmap(Bitmap r, String url) {
            super(r);
            this.url = url;
        }

        public SoftRefBitmap(Bitmap r, String url, ReferenceQueue<? super Bitmap> q) {
            super(r, q);
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }

}
