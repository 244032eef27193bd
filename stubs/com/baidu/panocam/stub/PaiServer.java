// Stand-in for the app's web API server: a small HTTP server on 127.0.0.1 answering every endpoint PaiApi calls (see UrlConfig).
package com.baidu.panocam.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Usage: {@code String base = PaiServer.start(0);} then {@code System.setProperty("panocam.server", base)}
 * (start does this), {@link #requests()} to read what arrived, {@link #stop()}. Routing: "upload" (multipart),
 * "pai/appupload", "pai/appuploadpic", "geocoder/", "static/*", "pic/*.jpg", "head/*.jpg", "u.gif", "pano/share",
 * "?qt=gettiles&pid=" (the pano's image);
 * everything else by its "qt" parameter (query or form body). The data set lives in the folder given by the
 * system property "panocam.stubdata", default stubs/com/baidu/panocam/stub/data.
 */
public class PaiServer {

    public static final String DATA_PROPERTY = "panocam.stubdata";
    public static final String DEFAULT_DATA = "stubs/com/baidu/panocam/stub/data";

    /** One request as it arrived. params holds the query and the form or multipart fields. */
    public static class Received {
        public final String method, path;
        public final Map<String, String> params = new LinkedHashMap<String, String>();
        public final Map<String, String> headers = new LinkedHashMap<String, String>();
        public final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();

        Received(String method, String path) {
            this.method = method;
            this.path = path;
        }

        public String qt() {
            return params.get("qt");
        }

        public String bduss() {
            String cookie = headers.get("Cookie");
            if (cookie == null) {
                return null;
            }
            for (String part : cookie.split(";")) {
                String[] kv = part.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals("BDUSS")) {
                    return kv[1];
                }
            }
            return null;
        }

        @Override
        public String toString() {
            return method + " " + path + " " + params;
        }
    }

    private static HttpServer server;
    private static PaiStore store;
    private static File dataDir;
    private static final List<Received> received = Collections.synchronizedList(new ArrayList<Received>());

    /** Starts a fresh server (new state from the data set) on 127.0.0.1:port (0 = a free port); returns its root URL. */
    public static synchronized String start(int port) throws Exception {
        stop();
        dataDir = new File(System.getProperty(DATA_PROPERTY, DEFAULT_DATA));
        PaiStore s = new PaiStore();
        s.load(dataDir);
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.createContext("/", PaiServer::serve);
        http.start();
        String root = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        s.setRoot(root);
        store = s;
        server = http;
        received.clear();
        System.setProperty("panocam.server", root);
        return root;
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public static String root() {
        return System.getProperty("panocam.server");
    }

    /** The server's state, for seeding users (seedUser), broadcasting notices and reading job states. */
    public static PaiStore store() {
        return store;
    }

    /** A copy of every request received since start, oldest first. */
    public static List<Received> requests() {
        synchronized (received) {
            return new ArrayList<Received>(received);
        }
    }

    /** The requests whose qt (or, without one, whose path) is name. */
    public static List<Received> requests(String name) {
        List<Received> out = new ArrayList<Received>();
        for (Received r : requests()) {
            if (name.equals(r.qt()) || (r.qt() == null && r.path.equals(name))) {
                out.add(r);
            }
        }
        return out;
    }

    private static void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().substring(1);
            Received r = new Received(ex.getRequestMethod(), path);
            for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet()) {
                r.headers.put(h.getKey(), h.getValue().get(0));
            }
            parseForm(ex.getRequestURI().getRawQuery(), r.params);
            byte[] body = readAll(ex.getRequestBody());
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            if (type.startsWith("multipart/form-data")) {
                parseMultipart(body, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""), r);
            } else if (body.length > 0) {
                parseForm(new String(body, StandardCharsets.UTF_8), r.params);
            }
            received.add(r);
            route(ex, r);
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void route(HttpExchange ex, Received r) throws Exception {
        PaiStore s = store;
        String path = r.path;
        if (path.equals("upload")) {
            json(ex, s.upload(r.params, r.files.get("data")));
        } else if (path.equals("pai/appupload")) {
            json(ex, s.uploadOwnPhoto(r.params, r.bduss()));
        } else if (path.equals("pai/appuploadpic")) {
            json(ex, s.uploadTaskPic(r.params, r.bduss()));
        } else if (path.startsWith("geocoder")) {
            json(ex, s.geocode(r.params.get("location")));
        } else if (path.equals("u.gif")) {
            send(ex, 200, "image/gif", new byte[0]);
        } else if ("gettiles".equals(r.qt())) {
            String pid = String.valueOf(r.params.get("pid"));
            byte[] stored = s.uploaded(pid);
            send(ex, 200, "image/jpeg", stored != null ? stored : placeholder(pid));
        } else if (path.startsWith("pic/") || path.startsWith("head/") || path.endsWith(".jpg")) {
            String name = path.substring(path.lastIndexOf('/') + 1).replace(".jpg", "");
            byte[] stored = path.startsWith("pic/") ? s.uploaded(name) : null;
            send(ex, 200, "image/jpeg", stored != null ? stored : placeholder(name));
        } else if (path.equals("pano/share")) {
            String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body><img src=\""
                    + s.imageUrl(String.valueOf(r.params.get("pickey"))) + "\"></body></html>";
            send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("static/")) {
            File f = new File(dataDir, path.substring("static/".length()));
            if (!f.isFile() || f.getName().contains("..")) {
                send(ex, 404, "text/plain", new byte[0]);
                return;
            }
            // The shipped files name the server as {root}.
            String text = PaiStore.read(f).replace("{root}", root());
            send(ex, 200, f.getName().endsWith(".html") ? "text/html; charset=utf-8" : "application/json; charset=utf-8",
                    text.getBytes(StandardCharsets.UTF_8));
        } else if (r.qt() != null) {
            json(ex, s.handle(r.qt(), r.params, r.bduss()));
        } else {
            send(ex, 404, "text/plain", new byte[0]);
        }
    }

    private static void json(HttpExchange ex, JSONObject o) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = ex.getResponseBody();
            out.write(body);
            out.close();
        }
        ex.close();
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    static void parseForm(String text, Map<String, String> into) throws IOException {
        if (text == null) {
            return;
        }
        for (String pair : text.split("&")) {
            if (pair.length() == 0) {
                continue;
            }
            String[] kv = pair.split("=", 2);
            into.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
    }

    /** multipart/form-data: string parts go to params, file parts (with a filename) to files. */
    static void parseMultipart(byte[] body, String boundary, Received r) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 2 <= body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            start += 2; // CRLF after the boundary
            int next = indexOf(body, delim, start);
            if (next < 0) {
                break;
            }
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headEnd > 0 && headEnd < next) {
                String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
                int end = next - 2; // CRLF before the next boundary
                byte[] content = new byte[Math.max(0, end - (headEnd + 4))];
                System.arraycopy(body, headEnd + 4, content, 0, content.length);
                String name = attribute(head, "name");
                if (attribute(head, "filename") != null) {
                    r.files.put(name, content);
                } else if (name != null) {
                    r.params.put(name, new String(content, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }

    private static String attribute(String head, String key) {
        String marker = " " + key + "=\"";
        int i = head.indexOf(marker);
        if (i < 0) {
            marker = ";" + key + "=\"";
            i = head.indexOf(marker);
        }
        if (i < 0) {
            return null;
        }
        int s = i + marker.length();
        return head.substring(s, head.indexOf('"', s));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** A small solid JPEG whose colour follows the name, for pictures nobody uploaded (seed data, heads). */
    static byte[] placeholder(String name) throws IOException {
        BufferedImage img = new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.5f, 0.8f);
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                img.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }
}
