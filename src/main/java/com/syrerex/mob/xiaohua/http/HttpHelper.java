/*
 * Sends app and device details to a fixed HTTP server, fetches pages of Book records, posts
 * arbitrary actions and uploads a file as multipart form data. Every JSON request goes through
 * httpUrlConnPost, which runs on a single-thread executor, so those posts run one at a time in
 * submit order. Each upload instead starts its own thread. Replies arrive on a background thread
 * and are reposted through the shared Handler, so callbacks run on the thread that built this
 * helper; getHttpData is the exception and hands its listener straight to the worker thread.
 * Before each request, initDevice lazily fills the cached device fields on the caller's thread.
 */
package com.syrerex.mob.xiaohua.http;

import android.content.Context;
import android.os.Handler;
import android.telephony.TelephonyManager;

import com.syrerex.mob.xiaohua.R;
import com.syrerex.mob.xiaohua.sql.Book;
import com.syrerex.mob.xiaohua.utils.UtilCommon;
import com.syrerex.mob.xiaohua.utils.UtilFile;
import com.syrerex.mob.xiaohua.utils.UtilImage;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.SocketFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpHelper
{
    private final String TAG = "HttpHelper";
    /**
     * Only one worker, so a slow post (up to 3 s to connect plus 6 s per read) holds back every
     * later post queued behind it.
     */
    private ExecutorService threadPool = Executors.newSingleThreadExecutor();
    private final String DOMAIN = "www.appserver.example";
    /**
     * Ends in "/" so an action name can be appended directly to form the request URL.
     */
    private final String HTTP_SERVER = "http://" + DOMAIN + "/";
    private final String ACTION_VERSION = "devinfo.action";
    private final String ACTION_DYNAMIC = "blist.action";
    /**
     * Public so callers can pass them as the action argument of getHttpData or the upload methods.
     */
    public final String ACTION_JUDGE = "bjudge.action";
    public final String ACTION_ADD_BOOK = "badd.action";
    private Context context;
    /**
     * Cached device fields, null until initDevice runs. They are written on the caller's thread
     * and read later inside worker-thread callbacks, such as the Book construction in getDynamic.
     */
    private String deviceId = null;
    private String deviceName = null;
    private String deviceTel = null;
    /**
     * A no-argument Handler binds to the Looper of the thread that constructs this object. Every
     * reposted callback runs on that thread, and constructing on a thread without a Looper throws.
     */
    private Handler handler = new Handler();

    /**
     * Lets callers post their own work onto the same thread that receives the reposted callbacks.
     */
    public Handler getHandler()
    {
        return handler;
    }

    /**
     * Stays null until some request method has triggered initDevice; it is filled only in the same
     * step as deviceId.
     */
    public String getDeviceTel()
    {
        return deviceTel;
    }

    /**
     * Callbacks from httpUrlConnPost, called on the executor thread. onConnect comes after the
     * connection opens and before the body is written. Because onSuccess is called inside the same
     * try block, an exception it throws also leads to onFail.
     */
    public interface HttpListener
    {
        void onConnect();

        void onSuccess(JSONObject result);

        void onFail(Exception e);
    }

    /**
     * Progress is a whole percent from 0 to 100. The upload methods post every call through the
     * handler.
     */
    public interface HttpUploadListener
    {
        void onProgress(int progress);

        void onFail(Exception e);

        void onSuccess(JSONObject result);
    }

    public interface HttpDynamicData
    {
        void onSuccess(List<Book> books);

        void onFail(Exception e);
    }

    /**
     * On a successful reply onServerResult comes first, followed by any of the other callbacks
     * whose fields are present in the reply.
     */
    public interface HttpInfoCallback
    {
        void onServerConnect();

        void onServerResult(boolean success, JSONObject jsonObject);

        void onVersionUpdate(boolean isForceUpdate, String updateTip, String appUpdateUrl);

        void onWebURL(String webURL);

        void onShareInfo(boolean hasShareImg, String shareImgUrl, String shareTitle);

        void onUpdateStartImg(String startImageURL);
    }

    /**
     * The context is used for string resources, the app's file directory, package version lookups
     * and the telephony service.
     */
    public HttpHelper(Context context)
    {
        this.context = context;
    }

    /**
     * The MD5 of each local image stays an empty string when the file is absent, so the server
     * receives "" rather than a hash.
     */
    public void sendInfo(final HttpInfoCallback infoCallback)
    {
        String path = UtilFile.getFileDir(context);
        // The share image is looked up as the app name plus ".png" in the directory from
        // UtilFile.getFileDir.
        String shareImgName = context.getResources().getString(R.string.app_name) + ".png";
        String shareImgMd5 = "";
        File shareImgFile = new File(path, shareImgName);
        if (shareImgFile.exists()) {
            shareImgMd5 = UtilFile.getFileMD5(shareImgFile);
        }
        String startImgMd5 = "";
        File startImgFile = new File(path, UtilImage.IMAGE_NAME_STARTVIEW);
        if (startImgFile.exists()) {
            startImgMd5 = UtilFile.getFileMD5(startImgFile);
        }
        int vCode = UtilCommon.getPackageVersionCode(context);
        String vName = UtilCommon.getPackageVersionName(context);

        // Must run before the map is built. Even so, a field that is still null becomes the text
        // "null" through the "" + concatenation, rather than the key being left out.
        initDevice();
        Map<String, String> map = new HashMap<String, String>();
        map.put(ParamKeys.V_CODE, "" + vCode);
        map.put(ParamKeys.V_DEV_ID, "" + deviceId);
        map.put(ParamKeys.V_DEV_TEL, "" + deviceTel);
        map.put(ParamKeys.V_MODEL, "" + deviceName);
        map.put(ParamKeys.V_SHAREIMG_MD5, "" + shareImgMd5);
        map.put(ParamKeys.V_STARTIMG_MD5, "" + startImgMd5);
        map.put(ParamKeys.V_NAME, "" + vName);

        httpUrlConnPost(new HttpListener()
        {
            @Override
            public void onConnect()
            {
                UtilCommon.MyLog(TAG, "sendInfo", "onConnect");
                // Reposted so the caller's onServerConnect runs on the handler thread, not on the
                // executor thread.
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        infoCallback.onServerConnect();
                    }
                });
            }

            @Override
            public void onSuccess(final JSONObject result)
            {
                UtilCommon.MyLog(TAG, "sendInfo", "onSuccess:" + result);
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Reports success before the ok flag is checked. The caller therefore sees
                        // true even when ok is false or missing; only the callbacks below depend
                        // on ok.
                        infoCallback.onServerResult(true, result);
                        try {
                            // getBoolean throws when the key is missing or not a boolean, and that
                            // also stops all further parsing.
                            boolean ok = result.getBoolean(ParamKeys.S_OK);
                            if (!ok) {
                                return;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            return;
                        }

                        // Each field is read in its own try block, so a missing or malformed field
                        // skips only its own callback.
                        try {
                            String webUl = result.getString(ParamKeys.S_WEB_URL);
                            infoCallback.onWebURL(webUl);
                        } catch (Exception e) {
                        }

                        try {
                            // The field is read as a string and then parsed. For example, "1"
                            // gives onVersionUpdate(false, ...), "2" gives a forced update, and
                            // "0" or a non-number gives no callback. A missing tip or URL also
                            // suppresses the callback.
                            int uApp = Integer.valueOf(result.getString(ParamKeys.S_UPAPP));
                            if (uApp > 0) {
                                boolean isForceUpdate = (uApp == 2);
                                String updateTip = result.getString(ParamKeys.S_UPAPP_TX);
                                String appUpdateUrl = result.getString(ParamKeys.S_UPAPP_URL);
                                infoCallback.onVersionUpdate(isForceUpdate, updateTip, appUpdateUrl);
                            }
                        } catch (Exception e) {
                        }

                        // hasShareImg is false when the URL is blank after trimming. The callback
                        // is skipped only when the URL is blank and the untrimmed title is empty.
                        // For example, URL " " with title "Hi" still calls onShareInfo(false, " ",
                        // "Hi").
                        try {
                            String shareImgUrl = result.getString(ParamKeys.S_SHARE_URL);
                            boolean hasShareImg = true;
                            if (shareImgUrl.trim().equals("")) {
                                hasShareImg = false;
                            }
                            boolean flag = true;
                            String shareTitle = result.getString(ParamKeys.S_SHARE_TX);
                            if (!hasShareImg && shareTitle.equals("")) {
                                flag = false;
                            }
                            if (flag) {
                                infoCallback.onShareInfo(hasShareImg, shareImgUrl, shareTitle);
                            }
                        } catch (Exception e) {
                        }

                        try {
                            // Only a non-blank URL triggers onUpdateStartImg; a blank or missing
                            // one is ignored.
                            String startImageURL = result.getString(ParamKeys.S_START_URL);
                            if (!startImageURL.trim().equals("")) {
                                infoCallback.onUpdateStartImg(startImageURL);
                            }
                        } catch (Exception e) {
                        }
                    }
                });
            }

            @Override
            public void onFail(final Exception e)
            {
                UtilCommon.MyLog(TAG, "sendInfo", "onFail:" + e);
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // On failure the JSON argument is null, so implementations of
                        // onServerResult must check success before using it.
                        infoCallback.onServerResult(false, null);
                    }
                });
            }
        }, HTTP_SERVER + ACTION_VERSION, map);
    }

    /**
     * The model is read once. The ID and phone number are queried together, and again on every
     * call while the ID stays null or empty. TelephonyManager.getDeviceId needs the
     * READ_PHONE_STATE permission and throws SecurityException without it. That exception reaches
     * the caller of the request method, before anything is submitted.
     */
    private void initDevice()
    {
        if (deviceName == null || deviceName.equals("")) {
            deviceName = android.os.Build.MODEL;
        }

        if (deviceId == null || deviceId.equals("")) {
            TelephonyManager tm = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            deviceId = tm.getDeviceId();
            deviceTel = tm.getLine1Number();
        }
    }

    /**
     * postion is sent as the list-start parameter, and the device ID is sent along with it. The
     * reply's list field is read as text and parsed into a JSON array in a second step. Each entry
     * becomes a Book tagged with deviceId.
     */
    public void getDynamic(final HttpDynamicData httpDynamicData, final int postion)
    {
        initDevice();
        String vName = UtilCommon.getPackageVersionName(context);

        Map<String, String> map = new HashMap<String, String>();
        map.put(ParamKeys.LIST_START, "" + postion);
        map.put(ParamKeys.V_NAME, vName);
        map.put(ParamKeys.V_DEV_ID, "" + deviceId);

        httpUrlConnPost(new HttpListener()
        {

            @Override
            public void onConnect()
            {
                UtilCommon.MyLog(TAG, "getDynamic", "onConnect");
            }

            @Override
            public void onSuccess(JSONObject result)
            {
                UtilCommon.MyLog(TAG, "getDynamic", "onSuccess:" + result);
                // A missing list field or text that is not an array jumps to the outer catch and
                // reports onFail. An empty array gives onSuccess with an empty list.
                try {
                    String listStr = result.getString(ParamKeys.S_LIST);
                    JSONArray jsonArray = new JSONArray(listStr);
                    final List<Book> books = new ArrayList<Book>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // Entries that throw JSONException are skipped one by one, so the caller
                        // can receive a shorter list without any error signal.
                        try {
                            JSONObject obj = jsonArray.getJSONObject(i);
                            Book book = new Book(obj, deviceId);
                            books.add(book);
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                    }
                    // The list is built on the worker thread and handed to the handler thread
                    // complete. It is not modified after it is posted.
                    handler.post(new Runnable()
                    {
                        public void run()
                        {
                            httpDynamicData.onSuccess(books);
                        }
                    });

                } catch (final Exception e) {
                    handler.post(new Runnable()
                    {
                        public void run()
                        {
                            httpDynamicData.onFail(e);
                        }
                    });
                }
            }

            @Override
            public void onFail(final Exception e)
            {
                UtilCommon.MyLog(TAG, "getDynamic", "onFail:" + e);
                handler.post(new Runnable()
                {
                    public void run()
                    {
                        httpDynamicData.onFail(e);
                    }
                });
            }
        }, HTTP_SERVER + ACTION_DYNAMIC, map);
    }

    /**
     * Writes the device ID and model into the caller's map, overwriting any values under those
     * keys. The map must therefore be non-null and mutable. The listener runs directly on the
     * executor thread, not through the handler.
     */
    public void getHttpData(HttpListener httpListener, Map<String, String> params, String action)
    {
        initDevice();
        params.put(ParamKeys.V_DEV_ID, "" + deviceId);
        params.put(ParamKeys.V_MODEL, "" + deviceName);
        httpUrlConnPost(httpListener, HTTP_SERVER + action, params);
    }

    private void httpUrlConnPost(final HttpListener httpListener, final String httpUrl,
            final Map<String, String> params)
    {

        // Runs on the single-thread executor. The method returns at once, and all results come
        // back only through the listener.
        threadPool.submit(new Runnable()
        {

            @Override
            public void run()
            {
                HttpURLConnection httpUrlConnection = null;
                URL url;
                try {
                    url = new URL(httpUrl);
                    httpUrlConnection = (HttpURLConnection) url.openConnection();
                    httpUrlConnection.setConnectTimeout(3000);
                    httpUrlConnection.setUseCaches(false);
                    httpUrlConnection.setInstanceFollowRedirects(true);
                    httpUrlConnection.setReadTimeout(6000); // 响应超时
                    httpUrlConnection.setDoInput(true);
                    httpUrlConnection.setDoOutput(true);
                    httpUrlConnection.setRequestMethod("POST");
                    httpUrlConnection.setRequestProperty("Content-Type",
                            "application/json;charset=UTF-8");
                    // onConnect fires here, after the connection is established and before the
                    // body is written. It does not mean the server accepted the request.
                    httpUrlConnection.connect();
                    if (httpListener != null) {
                        httpListener.onConnect();
                    }

                    // The parameters become one flat JSON object whose values are all strings. For
                    // example, {"a":"1","b":"x"}.
                    JSONObject json = new JSONObject();
                    Iterator<String> iterator = params.keySet().iterator();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        String value = params.get(key);
                        json.put(key, value);
                    }
                    String jsonstr = json.toString();
                    OutputStream outputStream = httpUrlConnection.getOutputStream();
                    BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(outputStream));
                    bw.write(jsonstr);
                    // The flush must come before outputStream.close(), because closing the raw
                    // stream directly does not drain the writer's buffer.
                    bw.flush();
                    outputStream.close();
                    bw.close();

                    // Sends the request and reads the status. Any code other than 200, including
                    // other 2xx codes, is reported as the generic "http state error" failure.
                    int responseCode = httpUrlConnection.getResponseCode();
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        InputStream inputStream = httpUrlConnection.getInputStream();
                        BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
                        StringBuffer sb = new StringBuffer();
                        // Lines are joined without separators. That is enough for JSON, since line
                        // breaks in it are only whitespace between tokens.
                        while (true) {
                            String str = br.readLine();
                            if (str == null) {
                                break;
                            }
                            sb.append(str);
                        }
                        inputStream.close();
                        br.close();
                        // A body that is not a JSON object throws JSONException here, which the
                        // catch below turns into onFail.
                        JSONObject rjson = new JSONObject(sb.toString());
                        if (httpListener != null) {
                            httpListener.onSuccess(rjson);
                        }
                    } else {
                        if (httpListener != null) {
                            httpListener.onFail(new Exception("http state error"));
                        }
                    }

                } catch (Exception e) {
                    if (httpListener != null) {
                        httpListener.onFail(e);
                    }
                } finally {
                    // Runs on every path, so the connection is released whether the request
                    // succeeded or failed.
                    if (httpUrlConnection != null) {
                        httpUrlConnection.disconnect();
                    }
                }

            }
        });

    }

    /**
     * Adds the version name and device ID to params before the thread starts, so params must be
     * non-null and mutable. Each call starts a new thread, so uploads run in parallel with each
     * other and with the queued posts.
     */
    public void uploadFromFile(final String action, final Map<String, String> params,
            final File uploadFile, final String fileContentType,
            final HttpUploadListener httpUploadListener)
    {
        initDevice();
        String vName = UtilCommon.getPackageVersionName(context);
        params.put(ParamKeys.V_NAME, vName);
        params.put(ParamKeys.V_DEV_ID, "" + deviceId);
        UtilCommon.MyLog(TAG, "uploadFromFile", "--------start  thread submit");
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                FileInputStream fStream = null;
                OutputStream os = null;
                HttpURLConnection con = null;
                InputStreamReader isr = null;
                BufferedReader br = null;
                try {
                    String BOUNDARY = "*****";
                    String fileFormName = "fileName";
                    String contentType = fileContentType;
                    String upFileName = "";
                    long fileLength = 0;
                    // With no file, the content type is forced to application/octet-stream and the
                    // file name and length stay empty. An empty file part is still sent.
                    if (uploadFile == null || !uploadFile.exists()) {
                        contentType = "application/octet-stream";
                    } else {
                        upFileName = uploadFile.getName();
                        fileLength = uploadFile.length();
                    }

                    // Each parameter becomes a part of the form
                    // "--BOUNDARY\r\nContent-Disposition: form-data;
                    // name=\"key\"\r\n\r\nvalue\r\n". The file part's headers follow, ending in a
                    // blank line so that the file bytes come next.
                    StringBuilder sb = new StringBuilder();
                    if (params != null) {
                        Iterator<String> iterator = params.keySet().iterator();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            String value = params.get(key);
                            sb.append("--" + BOUNDARY + "\r\n");
                            sb.append("Content-Disposition: form-data; name=\"" + key + "\"\r\n");
                            sb.append("\r\n");
                            sb.append("" + value);
                            sb.append("\r\n");
                        }
                    } else {
                        sb.append("\r\n");
                    }
                    sb.append("--" + BOUNDARY + "\r\n");
                    sb.append("Content-Disposition: form-data; name=\"" + fileFormName + "\"; filename=\""
                            + upFileName + "\"\r\n");
                    sb.append("Content-Type: " + contentType + "\r\n");
                    sb.append("\r\n");

                    // The header is encoded once as UTF-8, so its byte length is the same value
                    // used for progress as the bytes actually written.
                    byte[] headerInfo = sb.toString().getBytes("UTF-8");
                    // Closes the file part with a line break, then writes the final delimiter,
                    // which has a trailing "--".
                    byte[] endInfo = ("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8");

                    String urlStr = HTTP_SERVER + action;
                    URL url = new URL(urlStr);
                    con = (HttpURLConnection) url.openConnection();
                    con.setDoInput(true);
                    con.setDoOutput(true);
                    con.setUseCaches(false);

                    // Chunked mode streams the body in 50 KB chunks instead of buffering it to
                    // find a length. Progress therefore counts bytes handed to the stream, not
                    // bytes the server has received.
                    con.setChunkedStreamingMode(50 * 1024);
                    con.setRequestMethod("POST");
                    con.setRequestProperty("Connection", "Keep-Alive");
                    con.setRequestProperty("Charset", "UTF-8");
                    con.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);
                    con.connect();

                    // For example, a 200-byte header, a 10000-byte file and an 11-byte trailer
                    // give 10211. After the header, progress is 200/10211, about 1%.
                    long allLength = headerInfo.length + fileLength + endInfo.length;
                    // Starting at 1 makes the first report 0% before anything is written. Because
                    // the header is never empty, the total is never zero.
                    long curLen = 1;
                    updateProgs(httpUploadListener, curLen, allLength);

                    os = con.getOutputStream();
                    os.write(headerInfo);
                    // Assigned rather than added, so the initial 1 is dropped and curLen counts
                    // real bytes from this point.
                    curLen = headerInfo.length;
                    updateProgs(httpUploadListener, curLen, allLength);
                    if (uploadFile != null && uploadFile.exists()) {
                        fStream = new FileInputStream(uploadFile);
                        byte[] buffer = new byte[1024];
                        int length = -1;
                        while ((length = fStream.read(buffer)) != -1) {
                            os.write(buffer, 0, length);
                            curLen += length;
                            updateProgs(httpUploadListener, curLen, allLength);
                        }
                        fStream.close();

                    }
                    os.write(endInfo);
                    os.flush();
                    curLen += endInfo.length;
                    updateProgs(httpUploadListener, curLen, allLength);

                    // HttpURLConnection.getInputStream throws IOException for 4xx and 5xx
                    // statuses, so those end in onFail.
                    isr = new InputStreamReader(con.getInputStream());

                    String readJson = null;
                    br = new BufferedReader(isr);

                    // Keeps the last line that has a "{" before a later "}", and takes the whole
                    // line, not the substring. For example, the lines "ok" and "{\"ok\":true}"
                    // yield the second one. JSON split over several lines yields only a fragment,
                    // which then fails to parse.
                    while (true) {
                        String lineStr = br.readLine();
                        if (lineStr == null) {
                            break;
                        }
                        int idx1 = lineStr.indexOf("{");
                        int idx2 = lineStr.lastIndexOf("}");
                        if (idx1 >= 0 && idx2 > idx1) {
                            readJson = lineStr;
                        }
                    }
                    UtilCommon.MyLog(TAG, "uploadFromFile", "readJson:" + readJson);
                    if (readJson == null) {
                        throw new JSONException("no JSON in the answer");
                    }
                    // With no listener, the reply is scanned but never parsed.
                    if (httpUploadListener != null) {
                        final JSONObject object = new JSONObject(readJson);
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                httpUploadListener.onSuccess(object);
                            }
                        });
                    }
                } catch (final Exception e) {
                    e.printStackTrace();
                    if (httpUploadListener != null) {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                httpUploadListener.onFail(e);
                            }
                        });
                    }
                } finally {
                    // Each close swallows its own exception, so one failure does not stop the
                    // remaining resources from being released.
                    if (br != null) {
                        try {
                            br.close();
                        } catch (IOException e) {
                        }
                    }
                    if (isr != null) {
                        try {
                            isr.close();
                        } catch (IOException e) {
                        }
                    }
                    if (fStream != null) {
                        try {
                            fStream.close();
                        } catch (IOException e) {
                        }
                    }
                    if (os != null) {
                        try {
                            os.close();
                        } catch (IOException e) {
                        }
                    }
                    if (con != null) {
                        try {
                            con.disconnect();
                        } catch (Exception e) {
                        }
                    }

                }
            }
        }).start();

    }

    /**
     * Computes the fraction on the calling thread and captures it, then posts the truncated
     * percent. For example, 5105/10211 ≈ 0.49995 gives 49. The loops call this once per 1 KB
     * buffer, so a large file posts many messages.
     */
    private void updateProgs(final HttpUploadListener httpUploadListener, long curLen, long allLen)
    {
        if (httpUploadListener != null) {
            final float pro = (float) curLen / allLen;
            UtilCommon.MyLog(TAG, "updateProgs", "curLen:" + curLen + ",allLen:" + allLen + ",pro:" + pro);
            handler.post(new Runnable()
            {

                @Override
                public void run()
                {
                    httpUploadListener.onProgress((int) (pro * 100));
                }
            });
        }
    }

    /**
     * Builds the same multipart body as uploadFromFile, with a longer boundary. The HTTP/1.1
     * request is written by hand over a raw socket, with an exact Content-Length instead of
     * chunked streaming. params must be non-null and mutable for the same reason as in
     * uploadFromFile.
     */
    public void uploadFromBySocket(final String action, final Map<String, String> params,
            final File uploadFile, final String fileContentType,
            final HttpUploadListener httpUploadListener)
    {
        initDevice();
        String vName = UtilCommon.getPackageVersionName(context);
        params.put(ParamKeys.V_NAME, vName);
        params.put(ParamKeys.V_DEV_ID, "" + deviceId);
        UtilCommon.MyLog(TAG, "uploadFromBySocket", "--------start  thread submit");
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                Socket socket = null;
                InputStream in = null;
                OutputStream os = null;
                InputStreamReader isr = null;
                BufferedReader br = null;
                try {
                    String BOUNDARY = "********";
                    String fileFormName = "fileName";
                    String contentType = fileContentType;
                    String upFileName = "";
                    long fileLength = 0;
                    if (uploadFile == null || !uploadFile.exists()) {
                        contentType = "application/octet-stream";
                    } else {
                        upFileName = uploadFile.getName();
                        fileLength = uploadFile.length();
                    }

                    StringBuilder sb = new StringBuilder();
                    if (params != null) {
                        Iterator<String> iterator = params.keySet().iterator();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            String value = params.get(key);
                            sb.append("--" + BOUNDARY + "\r\n");
                            sb.append("Content-Disposition: form-data; name=\"" + key + "\"\r\n");
                            sb.append("\r\n");
                            sb.append("" + value);
                            sb.append("\r\n");
                        }
                    } else {
                        sb.append("\r\n");
                    }
                    sb.append("--" + BOUNDARY + "\r\n");
                    sb.append("Content-Disposition: form-data; name=\"" + fileFormName + "\"; filename=\""
                            + upFileName + "\"\r\n");
                    sb.append("Content-Type: " + contentType + "\r\n");
                    sb.append("\r\n");

                    byte[] headerInfo = sb.toString().getBytes("UTF-8");
                    byte[] endInfo = ("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8");

                    String urlStr = HTTP_SERVER + action;
                    UtilCommon.MyLog(TAG, "uploadFromBySocket", "urlStr:" + urlStr);
                    URL url = new URL(urlStr);
                    // The resolved address is used only for the log line below; createSocket
                    // resolves the host name itself.
                    String host = url.getHost();
                    InetAddress add = InetAddress.getByName(host);
                    // A URL with no explicit port reports -1, so 80 is used as the default.
                    int port = 80;
                    if (url.getPort() == -1) {
                        port = 80;
                    } else {
                        port = url.getPort();
                    }
                    UtilCommon.MyLog(TAG, "uploadFromBySocket", "host：" + host + "，port：" + port
                            + ",HostAddress：" + add.getHostAddress());
                    SocketFactory socketFactory = SocketFactory.getDefault();
                    // Connects to the host. Every later read then waits at most 60 s before
                    // throwing, which ends in onFail.
                    socket = socketFactory.createSocket(host, port);
                    socket.setSoTimeout(60 * 1000);
                    socket.setReuseAddress(true);
                    socket.setTcpNoDelay(true);
                    socket.setKeepAlive(true);

                    if (!socket.isConnected()) {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                httpUploadListener.onFail(new Exception("Connect fail"));
                            }
                        });
                        return;
                    }

                    long allLength = headerInfo.length + fileLength + endInfo.length;
                    long curLen = 1;
                    updateProgs(httpUploadListener, curLen, allLength);

                    os = socket.getOutputStream();
                    // Autoflush pushes each header line to the socket stream at println, before
                    // the raw os.write calls. This keeps the header text from being reordered
                    // after body bytes.
                    PrintStream ps = new PrintStream(os, true, "UTF-8");
                    // The full URL is used as the request target, not just its path.
                    ps.println("POST " + urlStr + " HTTP/1.1");
                    ps.println("Accept: text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
                    ps.println("Accept-Encoding:gzip, deflate");
                    ps.println("Accept-Language:zh-CN,zh;q=0.8");
                    // Must equal exactly the bytes written after the blank line: header, file and
                    // trailer. If the file's size changes during the upload, the body no longer
                    // matches this length.
                    ps.println("Content-Length: " + allLength);
                    ps.println("Content-Type: multipart/form-data; boundary=" + BOUNDARY);
                    ps.println("Host: " + url.getAuthority());
                    // The server closes the connection after replying, which ends the readLine
                    // loop below with null instead of waiting for the 60-s timeout.
                    ps.println("Connection: close");
                    ps.println();

                    os.write(headerInfo);
                    curLen = headerInfo.length;
                    updateProgs(httpUploadListener, curLen, allLength);

                    if (uploadFile != null && uploadFile.exists()) {

                        in = new FileInputStream(uploadFile);
                        byte[] buf = new byte[1024];
                        int len = 0;
                        while ((len = in.read(buf)) != -1) {
                            os.write(buf, 0, len);
                            curLen += len;
                            updateProgs(httpUploadListener, curLen, allLength);
                        }
                    }
                    os.write(endInfo);
                    curLen += endInfo.length;
                    updateProgs(httpUploadListener, curLen, allLength);
                    UtilCommon.MyLog(TAG, "uploadFromBySocket", "write finish");

                    // The raw reply includes the status line and headers. The brace scan skips
                    // those, so the status code itself is never checked; only whether a
                    // JSON-looking line arrives.
                    isr = new InputStreamReader(socket.getInputStream());

                    String readJson = null;
                    br = new BufferedReader(isr);

                    while (true) {
                        String lineStr = br.readLine();
                        if (lineStr == null) {
                            break;
                        }

                        int idx1 = lineStr.indexOf("{");
                        int idx2 = lineStr.lastIndexOf("}");
                        if (idx1 >= 0 && idx2 > idx1) {
                            readJson = lineStr;
                        }
                    }
                    if (readJson == null) {
                        throw new JSONException("no JSON in the answer");
                    }
                    if (httpUploadListener != null) {
                        final JSONObject object = new JSONObject(readJson);
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                httpUploadListener.onSuccess(object);
                            }
                        });
                    }
                } catch (final Exception e) {
                    e.printStackTrace();
                    if (httpUploadListener != null) {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                httpUploadListener.onFail(e);
                            }
                        });
                    }
                } finally {
                    if (br != null) {
                        try {
                            br.close();
                        } catch (IOException e) {
                        }
                    }
                    if (isr != null) {
                        try {
                            isr.close();
                        } catch (IOException e) {
                        }
                    }
                    // The file stream is closed only here, so it stays open until the whole reply
                    // has been read.
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                        }
                    }
                    if (os != null) {
                        try {
                            os.close();
                        } catch (IOException e) {
                        }
                    }
                    // Closing the socket also releases its streams if the earlier closes were
                    // skipped.
                    if (socket != null) {
                        try {
                            socket.close();
                        } catch (IOException e) {
                        }
                    }

                }
            }
        }).start();

    }

}
