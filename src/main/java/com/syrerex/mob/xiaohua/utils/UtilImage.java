/*
 * Loads images into ImageViews from a memory cache first, then from files in the app's image
 * directory, then from the network, all keyed by a name derived from each URL. A request goes
 * through ImageLoad. Its constructor tries the LRU cache (backed by a soft-reference map for
 * evicted bitmaps), then the file on disk, and only if both miss does it queue a download on a
 * three-thread pool. After a download, the file is read back through the same cache-then-disk path
 * on the handler's thread. GIF files are handed to Glide, while other files are decoded, scaled
 * down toward the screen size and added to the LRU cache.
 */
package com.syrerex.mob.xiaohua.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.ViewTarget;
import com.syrerex.mob.xiaohua.R;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UtilImage {

    private static final String TAG = "UtilImage";
    /**
     * Caps concurrent downloads at three; further showNet tasks wait in the pool's queue.
     */
    private ExecutorService threadPool = Executors.newFixedThreadPool(3);    //下载线程池
    /**
     * Sized in bytes through sizeOf, with a budget of one eighth of the VM's max heap; bitmaps it
     * evicts move into cacheMap.
     */
    private MyLruCache myLruCache;    //强引用,来缓存图片
    /**
     * Keys are the derived names of downloads currently running and values are their URLs;
     * putIfAbsent on it lets only one task per name download at a time.
     */
    private ConcurrentHashMap<String,String> loadMap = new ConcurrentHashMap<>();    //记录正在下载的图片
    /**
     * Holds soft references to bitmaps evicted from myLruCache, so the garbage collector may
     * reclaim them; getCacheImg removes an entry the first time it is looked up.
     */
    private LinkedHashMap<String, SoftReference<Bitmap>> cacheMap = new LinkedHashMap<>();    //软引用,来缓存图片
    private Context context;
    /**
     * Created with the object and bound to that thread's Looper, so UtilImage must be constructed
     * on a thread that has one; all listener callbacks and post-download view updates run there.
     */
    private Handler handler = new Handler();
    /**
     * Screen size that getImgFromSD3 uses as the target for downscaling decoded bitmaps.
     */
    private DisplayMetrics dm;
    public static final String  IMAGE_NAME_STARTVIEW = "startImage.png";
    /**
     * Callbacks reach it only through ImageLoad.listener, posted to handler; onFail covers a
     * failed download, a download of the same name already in progress, and a downloaded file that
     * could not be shown.
     */
    public interface OnLoadListener {
        void onFail();
        void onSuccess();
    }

    public UtilImage(Context context) {
        this.context = context;
        int maxMemory = (int) Runtime.getRuntime().maxMemory();
        // Example: a 256 MB heap limit gives a 33554432-byte cache; a 1080x1920 bitmap at 4 bytes
        // per pixel takes 8294400 bytes, so about four such bitmaps fit.
        int cacheSize = maxMemory / 8;
        myLruCache = new MyLruCache(cacheSize);  //强引用
        dm = context.getResources().getDisplayMetrics();
    }

    public void LoadImage(ImageView showView, int imgTagId, String httpUrl, boolean changeSize,OnLoadListener onLoadListener){
        // The result is applied only while the view's R.id.image_tag tag equals imgTagId (when a
        // tag is set and imgTagId is positive), so a recycled view does not show an image meant
        // for an earlier item.
        new ImageLoad(showView,imgTagId,httpUrl,changeSize,onLoadListener);
    }

    public void LoadImage(ImageView showView, String httpUrl, boolean changeSize,OnLoadListener onLoadListener){
        // Passing -1 turns off the tag check in updateImage and in the GIF target, because both
        // require id > 0.
        new ImageLoad(showView,-1,httpUrl,changeSize,onLoadListener);
    }

    //供懒加载等使用，不存在则不会去网络加载
    public boolean showLocalImage(ImageView showView,String httpUrl){
        // Returns true only when the file is a GIF handed to Glide; a cache hit, a decoded bitmap
        // and a miss all return false. Unlike ImageLoad, it does no tag check or resizing and
        // fires no listener.
        boolean isGif = false;
        String imgName = getHttpUrlFileName(httpUrl);
        try {
            Bitmap bitmap = getCacheImg(imgName);
            if (bitmap != null){
                showView.setImageBitmap(bitmap);
                return isGif;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        File file = new File(UtilFile.getImageDir(context), imgName);
        if (file.exists()){
            if (isGif(file)){
                Glide.with(context).load(file.getAbsoluteFile()).into(showView);
                isGif = true;
            }else{
                // getImgFromSD3 also puts the decoded bitmap into myLruCache, so the next call for
                // this URL is a cache hit.
                Bitmap bitmap = getImgFromSD3(imgName);
                if (bitmap != null){
                    showView.setImageBitmap(bitmap);
                }
            }
        }
        return isGif;
    }

    //供外部获取网络图片对应的本地文件名
    public static String getHttpUrlFileName(String httpURL){
        // The same derived name serves as the cache key and as the file name in the image
        // directory, so every lookup for one URL meets at one entry.
        return UtilCommon.MD5(httpURL);
    }

    /**
     * Does all its work from the constructor; the caller keeps no reference, and the instance
     * lives on only through the download Runnable or Glide target that captures it.
     */
    private class ImageLoad {
        private ImageView showView;
        private String httpUrl;
        private boolean changeSize;
        private String imgName;
        private OnLoadListener onLoadListener;
        private int id;

        public ImageLoad(ImageView showView, int imgTagId, String httpUrl, boolean changeSize,OnLoadListener onLoadListener){
            this.showView = showView;
            this.id = imgTagId;
            this.httpUrl = httpUrl;
            this.changeSize = changeSize;
            this.onLoadListener = onLoadListener;
            imgName = getHttpUrlFileName(httpUrl);
            // Cache and disk reads, including bitmap decoding, run on the caller's thread; only a
            // miss in both reaches the network.
            if (!showCacheImg() && !showLocalImg()){
                showNet();
            }
        }

        public void showNet(){
            threadPool.submit(new Runnable() {
                @Override
                public void run() {
                    // If another task already holds this name, this request reports failure at
                    // once and is not retried; only the task that won putIfAbsent updates its own
                    // view.
                    if (loadMap.putIfAbsent(imgName,httpUrl) != null){
                        listener(false);
                        UtilCommon.MyLog(TAG, "Runnable", "图片正在下载中,取消此次下载:" + imgName);
                    }else{
                        boolean isSuc = httpDownload(httpUrl);
                        // Removed before the result is applied, whether or not the download
                        // succeeded, so a later request for the same URL can download again after
                        // a failure.
                        loadMap.remove(imgName);
                        if (isSuc){
                            // The view is touched only from the handler's thread; the new file is
                            // read back through the same cache-then-disk path, which also puts it
                            // into myLruCache.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Both can still miss, for example when the downloaded bytes
                                    // do not decode, and that case is reported as a failure.
                                    if (!showCacheImg() && !showLocalImg()){
                                        listener(false);
                                        UtilCommon.MyLog(TAG, "Runnable", "下载图片完成但读取失败:" + imgName+" , httpUrl : "+httpUrl);
                                    }
                                }
                            });
                        }else{
                           listener(false);
                        }
                    }
                }
            });
        }

        //从缓存中读取图片
        private boolean showCacheImg(){
            try {
                // getCacheImg may throw, so any exception counts as a miss and falls through to
                // the disk.
                Bitmap bitmap = getCacheImg(imgName);
                if (bitmap != null){
                    updateImage(bitmap);
                    // Success is reported whether or not updateImage actually applied the bitmap
                    // after its tag check.
                    listener(true);
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        //从本地读取图片
        private boolean showLocalImg(){
            File file = new File(UtilFile.getImageDir(context), imgName);
            if (file.exists()){
                if (isGif(file)){
                    // GIFs bypass the bitmap caches; Glide decodes them and shows
                    // R.drawable.ic_loading until the GIF is ready.
                    Glide.with(context).load(file.getAbsoluteFile()).asGif().placeholder(R.drawable.ic_loading)
                            .into(new ViewTarget<ImageView, GifDrawable>(showView) {
                        @Override
                        public void onResourceReady(GifDrawable resource, GlideAnimation<? super GifDrawable> glideAnimation) {
                            // Same recycled-view check as updateImage: a different integer tag
                            // means the view now belongs to another item, so the GIF is dropped
                            // and no listener fires.
                            Object obj = showView.getTag(R.id.image_tag);
                            if (obj != null && id > 0){
                                int intObj = (int) obj;
                                if (intObj != id){
                                    UtilCommon.MyLog(TAG, "Glide.onResourceReady","error obj:"+obj+",id:"+id);
                                    return ;
                                }
                            }
                            // The GIF view gets a fixed 480-pixel height and 720-pixel width,
                            // regardless of changeSize or the GIF's own size.
                            ViewGroup.LayoutParams params = showView.getLayoutParams();
                            int heightImg = 480;
                            int widthImg = 720;
                            params.height = heightImg;
                            params.width = widthImg;
                            showView.setLayoutParams(params);
                            showView.setImageDrawable(resource);
                            // The GifDrawable does not animate until it is started.
                            resource.start();
                            listener(true);
                        }
                    });
                    // Returns true as soon as the GIF request is queued; the listener hears of it
                    // once the GIF is shown.
                    return true;
                }else{
                    // A file that fails to decode returns false, which after a download leads to
                    // onFail.
                    Bitmap bitmap = getImgFromSD3(imgName);
                    if (bitmap != null){
                        updateImage(bitmap);
                        listener(true);
                        return true;
                    }
                }
            }
            return false;
        }

        private void updateImage(Bitmap bitmap){
            if (bitmap != null){
                Object obj = showView.getTag(R.id.image_tag);
                // The tag is unboxed as an int; a null tag, or an id of zero or less, skips the
                // check.
                if (obj != null && id > 0){
                    int intObj = (int) obj;
                    if (intObj != id){
                        return ;
                    }
                }
                changeViewSize(bitmap.getWidth(),bitmap.getHeight());  //改变视图大小
                showView.setImageBitmap(bitmap);    //显示图片
            }
        }

        //改变视图大小
        private void changeViewSize(int w,int h){
            // Example: with changeSize set, a bitmap decoded to 2160x3840 makes the view 2160
            // pixels wide and 3840 high; without it, the layout is left alone.
            if (changeSize){
                ViewGroup.LayoutParams params = showView.getLayoutParams();
                params.height = h;
                params.width = w;
                showView.setLayoutParams(params);
                showView.invalidate();
            }
        }

        private void listener(final boolean suc){
            // Posts even when already on the handler's thread, so callbacks never run inside
            // LoadImage itself, including on cache hits; a null listener makes every outcome
            // silent.
            if (onLoadListener != null){
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (suc){
                            onLoadListener.onSuccess();
                        }else{
                            onLoadListener.onFail();
                        }
                    }
                });
            }
        }
    }

    private boolean isGif(File file){
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Reads only the header, so no pixel memory is allocated; outMimeType stays null when the
        // file cannot be decoded, which counts as not a GIF.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        String mimeType = options.outMimeType;
        return ! TextUtils.isEmpty(mimeType)  &&mimeType.equals("image/gif");
    }

    /**
     * 从强引用/软引用中获取
     */
    private synchronized Bitmap getCacheImg(String localImgName) throws Exception{
        // The method is synchronized so that the LRU lookup, the promotion of a soft-referenced
        // bitmap and its removal from cacheMap happen as one step.
        Bitmap bitmap = myLruCache.get(localImgName);
        if (bitmap != null){
            UtilCommon.MyLog(TAG, "getImgCache", "从Lru中读取图片:"+localImgName);
        }else{
            SoftReference<Bitmap> sr = cacheMap.get(localImgName); //从引用中来获取图片
            if (sr != null) {
                bitmap = sr.get();
                if (bitmap != null) {
                    // Promoting a surviving bitmap back into the LRU may evict others, which
                    // entryRemoved moves into cacheMap during this same call.
                    myLruCache.put(localImgName, bitmap);
                    UtilCommon.MyLog(TAG, "getImgCache", "从软引用获取图片:"+localImgName);
                }else{
                    UtilCommon.MyLog(TAG, "getImgCache", "从软引用发现图片，但已被回收，从本地重新加载");
                }
                //不管是否能够使用软引用,都移除它
                cacheMap.remove(localImgName);
            }
        }

        return bitmap;
    }

    private Bitmap getImgFromSD(String localImgName){
        File file = new File(UtilFile.getImageDir(context), localImgName);
        Bitmap bitmap = null;
        if (file.exists()){    //如果不存在此图片，则不加载
            try {
                FileInputStream fis = new FileInputStream(file);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] b = new byte[1024];
                int len = 0;
                while( (len=fis.read(b))!=-1){
                    baos.write(b, 0, len);
                }
                fis.close();
                byte[] buff=baos.toByteArray();
                if (buff != null && buff.length != 0 ){
                    bitmap = BitmapFactory.decodeByteArray(buff, 0, buff.length);
                }
                if (bitmap != null) {
                    myLruCache.put(localImgName, bitmap);
                    UtilCommon.MyLog(TAG, "getImgFromSD", "从本地获取图片:"+localImgName);
                }else{
                    UtilCommon.MyLog(TAG, "getImgFromSD", "从本地获取失败:"+localImgName);
                }
                return bitmap;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return bitmap;
    }

    private Bitmap getImgFromSD2(String localImgName){
        File file = new File(UtilFile.getImageDir(context), localImgName);
        Bitmap bitmap = null;
        if (file.exists()){    //如果不存在此图片，则不加载
            try {
                FileInputStream fis = new FileInputStream(file);
                bitmap = BitmapFactory.decodeStream(fis);
                fis.close();
                if (bitmap != null) {
                    myLruCache.put(localImgName, bitmap);
                    UtilCommon.MyLog(TAG, "getImgFromSD2", "从本地获取图片2:"+localImgName);
                }else{
                    UtilCommon.MyLog(TAG, "getImgFromSD2", "从本地获取失败:"+localImgName);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return bitmap;
    }

    private Bitmap getImgFromSD3(String localImgName){
        File file = new File(UtilFile.getImageDir(context), localImgName);
        Bitmap bitmap = null;
        if (file.exists()){    //如果不存在此图片，则不加载
            // Decodes scaled toward the screen size rather than at the file's full size, which
            // bounds the memory each bitmap takes.
            int w = dm.widthPixels;
            int h = dm.heightPixels;
            bitmap = decodeBitmap(file.getAbsolutePath(),w,h);
            if (bitmap != null) {
                long newModifiedTime = System.currentTimeMillis();
                // Refreshes the file's modification time on each successful read, so the timestamp
                // reflects last use rather than download time.
                file.setLastModified(newModifiedTime);
                myLruCache.put(localImgName, bitmap);
                UtilCommon.MyLog(TAG, "getImgFromSD3", "从本地获取图片3:"+localImgName);
            }else{
                UtilCommon.MyLog(TAG, "getImgFromSD3", "从本地获取失败:"+localImgName);
            }
        }

        return bitmap;
    }

    private boolean httpDownload(String httpURL){
        InputStream is = null;
        FileOutputStream os = null;
        BufferedOutputStream bos = null;
        HttpURLConnection conn = null;
        String localImgName = getHttpUrlFileName(httpURL);
        try {
            UtilCommon.MyLog(TAG, "httpDownload", "从网络下载图片开始:" + localImgName);
            URL url = new URL(httpURL);
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoInput(true);
            // An HTTP error status makes getInputStream throw, which ends in the catch and returns
            // false.
            conn.connect();
            is = conn.getInputStream();
            // Writes to a temporary name, renamed to the final one only once the read loop finishes
            // without an exception, so a lookup never finds a partial image.
            File newFile = new File(UtilFile.getImageDir(context), localImgName + ".tmp");
            os = new FileOutputStream(newFile);
            bos = new BufferedOutputStream(os);
            byte[] buf = new byte[1024];
            int len;
            // Copies in 1 KB chunks until read returns -1 at the end of the stream.
            while ((len = is.read(buf)) > 0) {
                bos.write(buf, 0, len);
            }
            bos.close();
            newFile.renameTo(new File(UtilFile.getImageDir(context), localImgName));
            UtilCommon.MyLog(TAG, "httpDownload", "从网络下载图片成功:" + localImgName);
            return true;
        } catch (Exception e) {
           e.printStackTrace();
        } finally {
            // Runs on both the success and failure paths, closing the streams and disconnecting.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
        UtilCommon.MyLog(TAG, "httpDownload", "从网络下载图片失败:" + localImgName);
        return false;
    }

    private boolean saveBitmapPrivate(Bitmap bitmap, String localImgName) {
        boolean result = false;
        BufferedOutputStream out = null;
        try {
            out = new BufferedOutputStream(context.openFileOutput(localImgName, Context.MODE_PRIVATE));
            result = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }

        return result;
    }

    private Bitmap getBitmapPrivate(String localImgName) {
        Bitmap bitmap = null;
        InputStream is = null;
        try {
            is = context.openFileInput(localImgName);
            bitmap = BitmapFactory.decodeStream(is);
            if (bitmap != null){
                myLruCache.put(localImgName, bitmap);
                UtilCommon.MyLog(TAG, "getBitmapPrivate", "从私有路径获取图片:"+localImgName);
            }else{
                UtilCommon.MyLog(TAG, "getBitmapPrivate", "从私有路径获取失败:"+localImgName);
            }
        }catch (FileNotFoundException e){
        } finally {
            if (is != null){
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
        return bitmap;
    }

    private class MyLruCache extends LruCache<String, Bitmap> {
        /**
         * @param maxSize for caches that do not override {@link #sizeOf}, this is
         *                the maximum number of entries in the cache. For all other caches,
         *                this is the maximum sum of the sizes of the entries in this cache.
         */
        public MyLruCache(int maxSize) {
            super(maxSize);
        }

        @Override
        protected int sizeOf(String key, Bitmap value) {
            // Measures each entry in bytes, matching the byte budget passed to the constructor.
            return value.getRowBytes() * value.getHeight();
        }

        @Override
        protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
            // Only true evictions are kept as soft references; replacing a key through put, or an
            // explicit remove, reports evicted as false, and the old bitmap is then dropped from
            // both caches.
            if (evicted) {
                SoftReference<Bitmap> sr = new SoftReference<Bitmap>(oldValue);
                cacheMap.put(key, sr);
            }
        }
    }

    private Bitmap decodeBitmap(String path, int reqWidth, int reqHeight){
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true; //避免oom
        // Fills only outWidth and outHeight for calculateInSize; this call returns no bitmap.
        BitmapFactory.decodeFile(path, options);
        int inSampleSize = calculateInSize(options, reqWidth, reqHeight);

        //位图处理(手机分辨率的限制)
        try {
            Bitmap bitmap;
            //如果inSampleSize不大于1,则不需要缩放
            if (inSampleSize <= 1){
                // Decodes through a fresh stream with default options, so the bounds-only options
                // object is not reused on this path.
                FileInputStream fis = new FileInputStream(path);
                bitmap = BitmapFactory.decodeStream(fis);
                fis.close();
            }else{
                // The bounds flag must be cleared, or this second decode would again return no
                // bitmap.
                options.inSampleSize = inSampleSize;
                options.inJustDecodeBounds = false;
                bitmap = BitmapFactory.decodeFile(path, options);
            }
            return bitmap;
        } catch (Exception e) {
            // A file removed or unreadable between the exists check and decoding lands here and
            // yields null.
            e.printStackTrace();
        }
        return null;
    }

    private int calculateInSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int bHeight = options.outHeight;
        int bWidth = options.outWidth;
        int inSampleSize = 1;
        // An image no larger than the screen in either dimension keeps a sample size of 1.
        if (bHeight > reqHeight || bWidth > reqWidth) {
            int halfHeight = bHeight / 2;
            int halfWidth = bWidth / 2;
            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                // Example: a 4320x7680 image against a 1080x1920 screen has halves of 2160 and
                // 3840; size 1 passes, size 2 gives 3840/2 = 1920, which is not above 1920, so the
                // result is 2 and the decode is 2160x3840. A 4000x3000 image has a half height of
                // 1500, below 1920, so its size stays 1.
                inSampleSize *= 2;
            }
        }

        UtilCommon.MyLog(TAG, "calculateInSize", "inSampleSize:" + inSampleSize + ",bWidth:"+bWidth+",bHeight:"
                +bHeight+",reqWidth:"+reqWidth+",reqHeight:"+reqHeight);
        return inSampleSize;
    }
}
