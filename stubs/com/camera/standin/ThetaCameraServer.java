// Stand-in for a Theta spherical camera: OSC over HTTP and PTP/IP on 127.0.0.1, shooting JPEG panoramas it draws itself.
package com.camera.standin;

import com.camera.ptpip.PtpIpInitiator;
import com.camera.ptpip.PtpIpInitiator.Packet;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * Simulates a spherical camera on the loopback interface: an HTTP side answers OSC state and
 * execute requests, and a PTP/IP side accepts command and event connections. Both sides share one
 * store of generated JPEG shots. Each capture adds a shot, bumps the fingerprint and sets the
 * latest file uri that /osc/state reports, and PTP object handles are 1-based positions in that
 * store. start must run before httpHost or ptpHost, and commands records the requests it handles.
 */
public class ThetaCameraServer {
    /** Command names and PTP operation codes in the order they arrived, and "closed" when a PTP/IP session ends. */
    public final List<String> commands = Collections.synchronizedList(new ArrayList<String>());

    private HttpServer http;
    private ServerSocket ptp;
    private String sessionId = null;
    private int sessions = 0;
    private int fingerprint = 1;
    private final Map<String, byte[]> files = Collections.synchronizedMap(new LinkedHashMap<String, byte[]>());
    private String latestFileUri = "";
    private final Map<Integer, Socket> eventChannels = new ConcurrentHashMap<Integer, Socket>();

    public ThetaCameraServer start() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/osc/state", exchange -> {
            commands.add("state");
            reply(exchange, 200, state().toString().getBytes("UTF-8"), "application/json");
        });
        // Only /osc/state and /osc/commands/execute are served, so /osc/info and
        // /osc/commands/status get the HTTP server's 404, unlike an OSC camera, which answers
        // both.
        http.createContext("/osc/commands/execute", this::execute);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        ptp = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::acceptPtp);
        acceptor.setDaemon(true);
        acceptor.start();
        return this;
    }

    public void stop() {
        http.stop(0);
        try {
            ptp.close();
        } catch (IOException ignored) {
        }
    }

    /** host:port of the OSC (HTTP) side. */
    public String httpHost() {
        return "127.0.0.1:" + http.getAddress().getPort();
    }

    /** host:port of the PTP/IP side. */
    public String ptpHost() {
        return "127.0.0.1:" + ptp.getLocalPort();
    }

    private synchronized JSONObject state() {
        try {
            JSONObject state = new JSONObject().put("sessionId", sessionId == null ? "" : sessionId)
                    .put("batteryLevel", 1.0).put("storageChanged", false).put("_captureStatus", "idle")
                    .put("_recordedTime", 0).put("_recordableTime", 0).put("_latestFileUri", latestFileUri)
                    .put("_batteryState", "charged");
            return new JSONObject().put("fingerprint", "FIG_" + fingerprint).put("state", state);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A shot: draws a 2:1 panorama, stores it under a new file uri and changes the fingerprint. */
    private synchronized int capture() throws IOException {
        int number = files.size() + 1;
        BufferedImage image = new BufferedImage(512, 256, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        for (int x = 0; x < 512; x++) {
            g.setColor(Color.getHSBColor(x / 512f, 0.6f, 0.9f));
            g.drawLine(x, 0, x, 255);
        }
        g.setColor(Color.WHITE);
        g.drawString("shot " + number, 230, 128);
        g.dispose();
        latestFileUri = String.format("100RICOH/R%07d.JPG", number);
        files.put(latestFileUri, jpeg(image));
        fingerprint++;
        return number;
    }

    private static byte[] jpeg(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    private void execute(HttpExchange exchange) throws IOException {
        try {
            JSONObject body = new JSONObject(new String(readAll(exchange.getRequestBody()), "UTF-8"));
            String name = body.optString("name");
            JSONObject parameters = body.optJSONObject("parameters");
            commands.add(name);
            JSONObject out = new JSONObject().put("name", name).put("state", "done");
            switch (name) {
                case "camera.startSession":
                    synchronized (this) {
                        sessionId = "SID_" + (++sessions);
                    }
                    out.put("results", new JSONObject().put("sessionId", sessionId).put("timeout", 180));
                    break;
                case "camera.updateSession":
                case "camera.setOptions":
                    if (!checkSession(exchange, parameters)) {
                        return;
                    }
                    break;
                case "camera.takePicture":
                    if (!checkSession(exchange, parameters)) {
                        return;
                    }
                    // The shot completes by itself about 300 ms later. With no status endpoint, a
                    // client sees it only as a new fingerprint and _latestFileUri in /osc/state,
                    // not through this id as on an OSC camera.
                    out.put("state", "inProgress").put("id", String.valueOf(fingerprint))
                            .put("progress", new JSONObject().put("completion", 0));
                    Thread shot = new Thread(() -> {
                        try {
                            Thread.sleep(300);
                            capture();
                        } catch (Exception ignored) {
                        }
                    });
                    shot.start();
                    break;
                case "camera.getImage":
                    byte[] file = files.get(parameters == null ? "" : parameters.optString("fileUri"));
                    if (file == null) {
                        error(exchange, "invalidParameterValue");
                    } else {
                        reply(exchange, 200, file, "image/jpeg");
                    }
                    return;
                case "camera._getLivePreview":
                    if (checkSession(exchange, parameters)) {
                        preview(exchange);
                    }
                    return;
                default:
                    error(exchange, "unknownCommand");
                    return;
            }
            reply(exchange, 200, out.toString().getBytes("UTF-8"), "application/json");
        } catch (Exception e) {
            error(exchange, "invalidParameterValue");
        }
    }

    private synchronized boolean checkSession(HttpExchange exchange, JSONObject parameters) throws IOException {
        if (sessionId != null && parameters != null && sessionId.equals(parameters.optString("sessionId"))) {
            return true;
        }
        error(exchange, "invalidSessionId");
        return false;
    }

    /** Live preview: a multipart stream of JPEG frames until the client closes it. */
    private void preview(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace; boundary=frame");
        exchange.sendResponseHeaders(200, 0);
        OutputStream out = exchange.getResponseBody();
        try {
            // Ends after 100 frames, at least ten seconds with the 100 ms pauses, whereas a
            // camera's live preview keeps streaming until the client stops it.
            for (int i = 0; i < 100; i++) {
                BufferedImage image = new BufferedImage(128, 64, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = image.createGraphics();
                g.setColor(Color.getHSBColor(i / 100f, 0.7f, 0.8f));
                g.fillRect(0, 0, 128, 64);
                g.dispose();
                byte[] frame = jpeg(image);
                out.write(("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + frame.length + "\r\n\r\n").getBytes("UTF-8"));
                out.write(frame);
                out.write("\r\n".getBytes("UTF-8"));
                out.flush();
                Thread.sleep(100);
            }
        } catch (Exception closed) {
            // the client stopped the preview
        } finally {
            exchange.close();
        }
    }

    private static void error(HttpExchange exchange, String code) throws IOException {
        String body = "{\"state\":\"error\",\"error\":{\"code\":\"" + code + "\"}}";
        reply(exchange, 400, body.getBytes("UTF-8"), "application/json");
    }

    private static void reply(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
        readAll(exchange.getRequestBody());
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- PTP/IP

    private void acceptPtp() {
        int connections = 0;
        while (!ptp.isClosed()) {
            try {
                final Socket socket = ptp.accept();
                final int number = ++connections;
                Thread t = new Thread(() -> servePtp(socket, number));
                t.setDaemon(true);
                t.start();
            } catch (IOException closed) {
                return;
            }
        }
    }

    private void servePtp(Socket socket, int number) {
        try {
            Packet first = PtpIpInitiator.read(socket);
            if (first.type == PtpIpInitiator.INIT_EVENT_REQUEST) {
                eventChannels.put(first.payload.getInt(), socket);
                PtpIpInitiator.send(socket, PtpIpInitiator.INIT_EVENT_ACK, new byte[0]);
                return;
            }
            if (first.type != PtpIpInitiator.INIT_COMMAND_REQUEST) {
                socket.close();
                return;
            }
            ByteBuffer ack = PtpIpInitiator.buffer(4 + 16 + 4);
            // The acknowledgement has no friendly name after the 16-byte block, unlike a PTP/IP
            // responder's Init Command Ack, which carries the responder's name in UTF-16 there.
            ack.putInt(number).put(new byte[16]).putInt(0x00010000);
            PtpIpInitiator.send(socket, PtpIpInitiator.INIT_COMMAND_ACK, ack.array());
            while (true) {
                Packet p = PtpIpInitiator.read(socket);
                if (p.type != PtpIpInitiator.OPERATION_REQUEST) {
                    continue;
                }
                p.payload.getInt();
                int code = p.payload.getShort() & 0xFFFF;
                int tx = p.payload.getInt();
                int param = p.payload.remaining() >= 4 ? p.payload.getInt() : 0;
                commands.add("0x" + Integer.toHexString(code));
                if (code == PtpIpInitiator.GET_OBJECT) {
                    byte[] file = null;
                    synchronized (files) {
                        if (param > 0 && param <= files.size()) {
                            file = new ArrayList<byte[]>(files.values()).get(param - 1);
                        }
                    }
                    if (file == null) {
                        respond(socket, 0x2009, tx);
                        continue;
                    }
                    ByteBuffer start = PtpIpInitiator.buffer(12).putInt(tx).putLong(file.length);
                    PtpIpInitiator.send(socket, PtpIpInitiator.START_DATA, start.array());
                    ByteBuffer data = PtpIpInitiator.buffer(4 + file.length).putInt(tx);
                    data.put(file);
                    PtpIpInitiator.send(socket, PtpIpInitiator.END_DATA, data.array());
                    respond(socket, PtpIpInitiator.RESPONSE_OK, tx);
                } else if (code == PtpIpInitiator.OPEN_SESSION || code == PtpIpInitiator.INITIATE_CAPTURE) {
                    respond(socket, PtpIpInitiator.RESPONSE_OK, tx);
                    if (code == PtpIpInitiator.INITIATE_CAPTURE) {
                        int handle = capture();
                        Socket events = eventChannels.get(number);
                        event(events, PtpIpInitiator.OBJECT_ADDED, tx, handle);
                        event(events, PtpIpInitiator.CAPTURE_COMPLETE, tx, 0);
                    }
                } else {
                    respond(socket, 0x2005, tx);
                }
            }
        } catch (IOException closed) {
            // the initiator went away
            commands.add("closed");
        }
    }

    private static void respond(Socket socket, int code, int tx) throws IOException {
        PtpIpInitiator.send(socket, PtpIpInitiator.OPERATION_RESPONSE,
                PtpIpInitiator.buffer(6).putShort((short) code).putInt(tx).array());
    }

    private static void event(Socket socket, int code, int tx, int param) throws IOException {
        PtpIpInitiator.send(socket, PtpIpInitiator.EVENT,
                PtpIpInitiator.buffer(10).putShort((short) code).putInt(tx).putInt(param).array());
    }
}
