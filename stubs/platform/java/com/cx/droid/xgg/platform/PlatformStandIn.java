/*
 * Stand-in for the advert platform's HTTP API (a sign-in service and a server that commands
 * screens), which can't be had here. It answers the calls that model/WsDataManager makes, each a
 * POST of a JSON body, and serves the advert files, from what its data file publishes; that file
 * is read again on every call. The app reaches it through the JVM's proxy setting. See README,
 * "Stand-ins".
 */
package com.cx.droid.xgg.platform;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class PlatformStandIn {
    private static final String API = "/ggx/a";
    private static final String FILES = "/ggx/files/";

    private final Path mData;
    private final Path mFiles;
    private final HttpServer mServer;
    /** token to the code it was bound with, for the screens not logged out */
    private final Map<String, String> mTokens = new ConcurrentHashMap<>();
    private final Set<String> mOnline = ConcurrentHashMap.newKeySet();

    public PlatformStandIn(int port, Path dataFile, Path filesDir) throws IOException {
        mData = dataFile;
        mFiles = filesDir;
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/", this::handle);
        mServer.setExecutor(Executors.newCachedThreadPool());
    }

    public void start() {
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    public Set<String> getOnlineScreens() {
        return mOnline;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] out = null;
        if (path.startsWith(FILES)) {
            Path file = mFiles.resolve(path.substring(FILES.length())).normalize();
            if (file.startsWith(mFiles) && Files.isRegularFile(file)) {
                out = Files.readAllBytes(file);
            }
        } else if (path.startsWith(API)) {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<?, ?> params = new Gson().fromJson(body, Map.class);
            JsonObject published = JsonParser.parseString(Files.readString(mData)).getAsJsonObject();
            JsonObject answer = answer(path.substring(API.length()), params == null ? new HashMap<>() : params, published);
            if (answer != null) {
                ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                out = answer.toString().getBytes(StandardCharsets.UTF_8);
            }
        }
        int status = out == null ? 404 : 200;
        if (out == null) {
            // as a web server does, a missing path gets a short error page
            out = "<html><body>404 Not Found</body></html>".getBytes(StandardCharsets.UTF_8);
        }
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
        ex.close();
    }

    private JsonObject answer(String call, Map<?, ?> params, JsonObject published) {
        JsonObject a = new JsonObject();
        if (call.equals("/screen/ggxScreen/screenForLock")) {
            String code = text(params.get("randomCode"));
            JsonObject codes = published.getAsJsonObject("codes");
            if (code.isEmpty()) {
                return status(a, "2002", "Please enter the binding code.");
            }
            if (!codes.has(code)) {
                return status(a, "2003", "The binding code " + code + " is not issued.");
            }
            String token = UUID.randomUUID().toString();
            mTokens.put(token, code);
            a.addProperty("loginName", codes.get(code).getAsString());
            a.addProperty("token", token);
            return status(a, "2001", "Screen bound.");
        }
        // A login ends with logout, or when its code is taken out of the published codes.
        String token = text(params.get("token"));
        JsonElement name = mTokens.containsKey(token) ? published.getAsJsonObject("codes").get(mTokens.get(token)) : null;
        if (name == null || !name.getAsString().equals(text(params.get("loginName")))) {
            return status(a, "2005", "The screen is not logged in.");
        }
        switch (call) {
            case "/app/facade/logout":
                mTokens.remove(token);
                break;
            case "/app/facade/getPlayContent":
                a.add("contentlist", published.get("contentlist"));
                break;
            case "/screeninterrupt/ggxScreenInterrupt/messageInterrupt":
                a.add("contentlist", published.get("captions"));
                break;
            case "/zhibo/zbCloud/getWatchUrl":
                a.add("watchUrl", published.get("watchUrl"));
                break;
            case "/screen/ggxScreen/screenForOnline":
                mOnline.add(text(params.get("screenCode")));
                break;
            case "/app/facade/updateAPK":
                a.add("version", published.get("version"));
                a.add("softpath", published.get("softpath"));
                break;
            default:
                return null;
        }
        return status(a, "2001", "OK");
    }

    private static JsonObject status(JsonObject a, String code, String msg) {
        a.addProperty("code", code);
        a.addProperty("msg", msg);
        return a;
    }

    private static String text(Object value) {
        return value == null ? "" : value.toString();
    }
}
