/*
 * Stand-in for the app's server (the domain in http/HttpHelper.java), which can't be had here.
 * The app reaches it through the JVM's proxy settings (http.proxyHost / http.proxyPort), so the
 * requests arrive as "POST http://<domain>/devinfo.action" and are routed on the path's last part.
 * It keeps devices, posts, comments and uploaded files in memory; its settings (message, web
 * address, latest version, share and start images) come from server.properties in the folder it is
 * given, read anew on every request, and the files those settings name are served from there.
 */
package appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppServer {

    /** Points for a comment and for a new post; the rules the app's s_jifengshuoming states. */
    static final int SCORE_JUDGE = 5;
    static final int SCORE_ADD = 10;
    static final int SCORE_PER_LEVEL = 50;
    static final int MAX_LEVEL = 5;
    static final int PAGE_SIZE = 10;
    static final int THUMB_WIDTH = 200;

    private final HttpServer server;
    private final File dir;
    private final Map<String, Integer> scores = new HashMap<>();
    private final List<JSONObject> posts = new ArrayList<>();
    private final Map<String, byte[]> uploads = new HashMap<>();
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 && !args[0].isEmpty() ? Integer.parseInt(args[0]) : 8088;
        File dir = new File(args.length > 1 ? args[1] : "stubs/appserver");
        AppServer s = new AppServer(port, dir);
        System.out.println("app server stand-in on 127.0.0.1:" + s.getPort() + ", settings in " + dir);
    }

    public AppServer(int port, File dir) throws IOException {
        this.dir = dir;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The star level of a score: 1 to start with, one more for each full SCORE_PER_LEVEL points. */
    static int level(int score) {
        return Math.min(MAX_LEVEL, 1 + score / SCORE_PER_LEVEL);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String action = path.substring(path.lastIndexOf('/') + 1);
        try {
            if (path.startsWith("/files/")) {
                sendFile(ex, action);
                return;
            }
            JSONObject reply;
            synchronized (this) {
                switch (action) {
                    case "devinfo.action":
                        reply = devInfo(ex, readJson(ex));
                        break;
                    case "blist.action":
                        reply = list(ex, readJson(ex));
                        break;
                    case "bjudge.action":
                        reply = judge(readJson(ex));
                        break;
                    case "badd.action":
                        reply = add(ex);
                        break;
                    default:
                        send(ex, 404, "text/plain", "no such action".getBytes(StandardCharsets.UTF_8));
                        return;
                }
            }
            send(ex, 200, "application/json;charset=UTF-8", reply.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private JSONObject devInfo(HttpExchange ex, JSONObject req) throws Exception {
        Properties set = settings();
        String devId = req.optString("vdevid");
        JSONObject r = scoreReply(devId);
        r.put("msg", set.getProperty("msg", ""));
        r.put("webUl", set.getProperty("webUrl", ""));

        int latest = Integer.parseInt(set.getProperty("latestVersionCode", "0").trim());
        String uApp = "0";
        if (latest > Integer.parseInt(req.optString("vcode", "0"))) {
            uApp = Boolean.parseBoolean(set.getProperty("forceUpdate", "false").trim()) ? "2" : "1";
        }
        r.put("uApp", uApp);
        r.put("uAppTx", set.getProperty("updateTip", ""));
        r.put("uAppUl", fileUrl(ex, set.getProperty("apkFile", "")));

        r.put("shareTx", set.getProperty("shareText", ""));
        r.put("shareUl", changedFileUrl(ex, set.getProperty("shareImage", ""), req.optString("vshareimgmd5")));
        r.put("startUl", changedFileUrl(ex, set.getProperty("startImage", ""), req.optString("vstartimgmd5")));
        return r;
    }

    private JSONObject list(HttpExchange ex, JSONObject req) throws Exception {
        int from = Math.max(0, Integer.parseInt(req.optString("no", "0")));
        JSONArray list = new JSONArray();
        // newest first
        for (int i = posts.size() - 1 - from; i >= 0 && list.length() < PAGE_SIZE; i--) {
            JSONObject post = new JSONObject(posts.get(i).toString());
            post.put("pub", level(score(post.getString("oper"))));
            list.put(post);
        }
        JSONObject r = new JSONObject();
        r.put("ok", true);
        r.put("list", list);
        return r;
    }

    private JSONObject judge(JSONObject req) throws Exception {
        String text = req.optString("txt").trim();
        JSONObject post = findPost(req.optString("bid"));
        if (post == null || text.isEmpty()) {
            return refusal(post == null ? "内容不存在" : "评论不能为空");
        }
        String devId = req.optString("vdevid");
        JSONObject judge = new JSONObject();
        judge.put("deviceid", devId);
        judge.put("devicename", req.optString("vmodel"));
        judge.put("exedate", dateFormat.format(new Date()));
        judge.put("text", text);
        post.getJSONArray("judgeList").put(judge);
        addScore(devId, SCORE_JUDGE);
        return scoreReply(devId);
    }

    private JSONObject add(HttpExchange ex) throws Exception {
        String contentType = ex.getRequestHeaders().getFirst("Content-Type");
        String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).trim();
        Map<String, String> fields = new HashMap<>();
        Part file = parseMultipart(ex.getRequestBody().readAllBytes(), boundary, fields);
        String content = fields.getOrDefault("bctx", "").trim();
        if (content.isEmpty()) {
            return refusal("内容不能为空");
        }
        String devId = fields.getOrDefault("vdevid", "");
        JSONObject post = new JSONObject();
        post.put("id", posts.size() + 1);
        post.put("type", Integer.parseInt(fields.getOrDefault("btype", "0").trim()));
        post.put("vtype", 0);
        post.put("cnt", content);
        post.put("tit", fields.getOrDefault("btit", ""));
        post.put("oper", devId);
        post.put("exe", dateFormat.format(new Date()));
        post.put("ourl", "");
        post.put("turl", "");
        post.put("judgeList", new JSONArray());
        if (file != null) {
            String name = "u" + post.getInt("id") + "_" + file.name;
            uploads.put(name, file.data);
            post.put("ourl", fileUrl(ex, name));
            // an HTML page sent as a video is played in a web view by the app
            post.put("vtype", file.type.startsWith("text/html") ? 1 : 0);
            byte[] thumb = thumbnail(file.data);
            if (thumb != null) {
                uploads.put("t_" + name + ".png", thumb);
                post.put("turl", fileUrl(ex, "t_" + name + ".png"));
            }
        }
        posts.add(post);
        addScore(devId, SCORE_ADD);
        return scoreReply(devId);
    }

    private static class Part {
        String name;
        String type;
        byte[] data;
    }

    /** Fills fields with the plain parts and returns the file part, or null when it came empty. */
    private static Part parseMultipart(byte[] body, String boundary, Map<String, String> fields) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.UTF_8);
        Part file = null;
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            int next = indexOf(body, delim, start);
            if (next < 0) {
                break;
            }
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.UTF_8), start);
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            int dataEnd = next - 2; // the CRLF before the next delimiter
            byte[] data = java.util.Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, dataEnd));
            String name = headerParam(head, "name");
            String fileName = headerParam(head, "filename");
            if (fileName == null) {
                fields.put(name, new String(data, StandardCharsets.UTF_8));
            } else if (!fileName.isEmpty() && data.length > 0) {
                file = new Part();
                file.name = fileName.replaceAll("[^A-Za-z0-9._-]", "_");
                int t = head.indexOf("Content-Type:");
                file.type = t < 0 ? "" : head.substring(t + 13).trim();
                file.data = data;
            }
            pos = next;
        }
        return file;
    }

    private static String headerParam(String head, String key) {
        int i = head.indexOf(" " + key + "=\"");
        if (i < 0) {
            i = head.indexOf(";" + key + "=\"");
        }
        if (i < 0) {
            return null;
        }
        int s = i + key.length() + 3;
        return head.substring(s, head.indexOf('"', s));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** A PNG at most THUMB_WIDTH wide, or null for data that is no picture. */
    private static byte[] thumbnail(byte[] data) {
        try {
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(data));
            if (img == null) {
                return null;
            }
            int w = Math.min(THUMB_WIDTH, img.getWidth());
            int h = Math.max(1, img.getHeight() * w / img.getWidth());
            BufferedImage thumb = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = thumb.createGraphics();
            g.drawImage(img, 0, 0, w, h, null);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(thumb, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    private JSONObject findPost(String id) {
        for (JSONObject post : posts) {
            if (String.valueOf(post.optInt("id")).equals(id)) {
                return post;
            }
        }
        return null;
    }

    private int score(String devId) {
        return scores.getOrDefault(devId, 0);
    }

    private void addScore(String devId, int points) {
        scores.put(devId, score(devId) + points);
    }

    private JSONObject scoreReply(String devId) throws Exception {
        JSONObject r = new JSONObject();
        r.put("ok", true);
        r.put("score", score(devId));
        r.put("level", level(score(devId)));
        return r;
    }

    private static JSONObject refusal(String msg) throws Exception {
        JSONObject r = new JSONObject();
        r.put("ok", false);
        r.put("msg", msg);
        return r;
    }

    private Properties settings() throws IOException {
        Properties p = new Properties();
        File f = new File(dir, "server.properties");
        if (f.exists()) {
            try (Reader r = new InputStreamReader(Files.newInputStream(f.toPath()), StandardCharsets.UTF_8)) {
                p.load(r);
            }
        }
        return p;
    }

    private static String fileUrl(HttpExchange ex, String name) {
        if (name.trim().isEmpty()) {
            return "";
        }
        String host = ex.getRequestURI().getHost();
        if (host == null) {
            host = ex.getRequestHeaders().getFirst("Host");
        }
        return "http://" + host + "/files/" + name.trim();
    }

    /** The URL of a settings file, or "" when it is not set or the app already has it (same MD5). */
    private String changedFileUrl(HttpExchange ex, String name, String appMd5) throws Exception {
        File f = new File(dir, name.trim());
        if (name.trim().isEmpty() || !f.isFile()) {
            return "";
        }
        // the app writes its MD5 as a BigInteger in hex, without leading zeros
        byte[] md5 = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(f.toPath()));
        return new BigInteger(1, md5).toString(16).equals(appMd5) ? "" : fileUrl(ex, name);
    }

    private void sendFile(HttpExchange ex, String name) throws IOException {
        byte[] data;
        synchronized (this) {
            data = uploads.get(name);
        }
        File f = new File(dir, name);
        if (data == null && f.isFile() && !name.equals("server.properties")) {
            data = Files.readAllBytes(f.toPath());
        }
        if (data == null) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        } else {
            String type = Files.probeContentType(new File(name).toPath());
            send(ex, 200, type == null ? "application/octet-stream" : type, data);
        }
    }

    private static JSONObject readJson(HttpExchange ex) throws Exception {
        InputStream in = ex.getRequestBody();
        String body = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        return body.isEmpty() ? new JSONObject() : new JSONObject(body);
    }

    private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }
}
