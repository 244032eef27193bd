/*
 * Drives a panoramic camera over HTTP at the address from cameraUrl(). Most methods build a nested
 * JSON command (a name plus parameters, usually with a session id) and queue it on the request
 * manager, which answers a ResponseListener asynchronously. startSession asks the camera for a
 * session; the option, update and capture commands refuse an empty session id. Live preview runs
 * on one background thread: it posts the live-preview command over a raw HttpURLConnection, wraps
 * the reply as an HTTP entity, and scans the bytes for JPEG start and end markers, decoding each
 * frame into a Bitmap for the PreviewListener. The connection, executor, buffers and bitmap are
 * fields shared between that thread and disconnect/release, and release must come last because it
 * drops the buffers.
 */
package com.baidu.panocam.app.activity.theta.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.baidu.util.Logger;
import com.baidu.request.ResponseListener;
import com.baidu.request.type.RequestInterface;
import com.baidu.request.type.RequestManager;
import com.baidu.panocam.app.activity.theta.ThetaConnecter.PreviewListener;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ProtocolVersion;
import org.apache.http.StatusLine;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;
import org.json.JSONObject;

/**
 * 基于HttpUrlConnection+RequestManager实现
 */
public class ThetaCameraClient {
    private static final String TAG = ThetaCameraClient.class.getSimpleName();
    /**
     * Queues the JSON and image requests built by the command methods; created once per client
     * from the given context.
     */
    private RequestManager requester;
    /**
     * Connection opened by the most recent preview task; it stays null until the first preview
     * starts, and disconnect() closes it from the caller's thread.
     */
    private HttpURLConnection connection;
    /**
     * 读取数据流的buffer
     */
    private byte[] readBuffer = new byte[20*1024];
    /**
     * 传过来的图像的buffer，不能小于实际的图像大小
     */
    private byte[] jpegBuffer = new byte[1024*1024];
    /**
     * Last decoded preview frame; after the first frame it also serves as inBitmap for later
     * decodes, and release recycles it on the preview thread.
     */
    private Bitmap bitmap = null;
    /**
     * Single-thread executor created lazily by startPreview, so preview tasks and the final
     * recycle run one after another in submission order.
     */
    private ExecutorService executor;

    public ThetaCameraClient(Context context){
        requester = new RequestManager(context);
    }

    /** The camera's address; the system property panocam.camera ("host:port") points it elsewhere. */
    static String cameraUrl() {
        return "http://" + System.getProperty("panocam.camera", "192.168.1.1:80");
    }

    /**
     * 开启session
     */
    public void startSession(ResponseListener listener){
        // Body is just {"name":"camera.startSession"}; only this request sets zero retries and its
        // own short timeout, so a missing camera is reported after one attempt.
        String url = cameraUrl() + "/osc/commands/execute";
        HashMap<String, String> temp = new HashMap<>();
        temp.put("name", "camera.startSession");
        RequestInterface requestInterface = requester.getRequestFactory().newJsonRequest(url, listener);
        requestInterface.setMethod(1);
        requestInterface.setParams(temp);
        requestInterface.setRetries(0);
        requestInterface.setTimeout(500);
        requester.addRequest(requestInterface);
    }

    /**
     * 获取参数状态
     */
    public void getState(ResponseListener listener){
        // Queries the status endpoint rather than the command endpoint, and sets no body
        // parameters.
        String url = cameraUrl() + "/osc/state";
        RequestInterface requestInterface = requester.getRequestFactory().newJsonRequest(url, listener);
        requestInterface.setMethod(1);
        requester.addRequest(requestInterface);
    }

    /**
     * 设置为拍摄照片模式
     */
    public void setCaptureMode(String sessionId, ResponseListener listener){
        // An empty or null session id returns without calling the listener, so the caller gets no
        // callback at all.
        if (TextUtils.isEmpty(sessionId)) return;
        String url = cameraUrl() + "/osc/commands/execute";
        // Builds
        // {"name":"camera.setOptions","parameters":{"sessionId":id,"options":{"captureMode":"image"}}};
        // inner maps are wrapped in JSONObject so they nest as objects in the body.
        Map specs = new HashMap();
        specs.put("captureMode", "image");

        Map parameters = new HashMap();
        parameters.put("sessionId", sessionId);
        parameters.put("options", new JSONObject(specs));

        Map temp = new HashMap();
        temp.put("name", "camera.setOptions");
        temp.put("parameters", new JSONObject(parameters));
        RequestInterface requestInterface = requester.getRequestFactory().newJsonRequest(url, listener);
        requestInterface.setMethod(1);
        requestInterface.setParams(temp);
        requester.addRequest(requestInterface);
    }

    /**
     * 设置图像格式
     */
    public void setImageFormat(String sessionId, ResponseListener listener){
        if (TextUtils.isEmpty(sessionId)) return;
        String url = cameraUrl() + "/osc/commands/execute";
        // Options nest one level deeper than in setCaptureMode: options.fileFormat holds type,
        // width and height, here a 5376 by 2688 JPEG.
        Map specs = new HashMap();
        specs.put("type", "jpeg");
        specs.put("width",5376);
        specs.put("height",2688);

        Map args = new HashMap();
        args.put("fileFormat", new JSONObject(specs));

        Map parameters = new HashMap();
        parameters.put("sessionId", sessionId);
        parameters.put("options", new JSONObject(args));

        Map temp = new HashMap();
        temp.put("name", "camera.setOptions");
        temp.put("parameters", new JSONObject(parameters));
        RequestInterface requestInterface = requester.getRequestFactory().newJsonRequest(url, listener);
        requestInterface.setMethod(1);
        requestInterface.setParams(temp);
        requester.addRequest(requestInterface);
    }

    /**
     * 更新Session
     */
    public void updateSession(String sessionId, ResponseListener listener){
        // Unlike the option setters, an empty session id is reported through listener.onError with
        // a not-connected message before any request is queued.
        if (TextUtils.isEmpty(sessionId)){
            listener.onError("还没有连接相机");
            return;
        }
        String url = cameraUrl() + "/osc/commands/execute";
        Map temp = new HashMap();
        temp.put("name", "camera.updateSession");

        Map parameters = new HashMap();
        parameters.put("sessionId", sessionId);
        temp.put("parameters", new JSONObject(parameters));
        RequestInterface requestInterface = requester.getRequestFactory().newJsonRequest(url, listener);
        requestInterface.setMethod(1);
        requestInterface.setParams(temp);
        requester.addRequest(requestInterface);

    }

    /**
     * 开始拍照
     */
    public void takePicture(String sessionId, ResponseListener listener){
        if (TextUtils.isEmpty(sessionId)){
            listener.onError("还没有连接相机");
            return;
        }
        String url = cameraUrl() + "/osc/commands/execute";
        // Same body shape and empty-id handling as updateSession, differing only in the command
        // name.
        Map temp = new HashMap();
        temp.put("name", "camera.takePicture");

        Map parameters = new HashMap();
        parameters.put("sessionId", sessionId);
        temp.put("parameters", new JSONObject(parameters));
        RequestInterface requestInterface = requester.getRequestFactory().newJsonRequest(url, listener);
        requestInterface.setMethod(1);
        requestInterface.setParams(temp);
        requester.addRequest(requestInterface);
    }

    /**
     * 获取图像流
     */
    public void getImage(String fileUri, ResponseListener listener){
        String url = cameraUrl() + "/osc/commands/execute";
        Map temp = new HashMap();
        temp.put("name", "camera.getImage");

        Map parameters = new HashMap();
        // fileUri is passed through unchecked; a null value goes into the JSON as given.
        parameters.put("fileUri", fileUri);
        temp.put("parameters", new JSONObject(parameters));
        // Uses the image request type instead of the JSON one, so the reply is handled as image
        // data.
        RequestInterface requestInterface = requester.getRequestFactory().createImageRequest(url, listener);
        requestInterface.setMethod(1);
        requestInterface.setParams(temp);
        requester.addRequest(requestInterface);
    }

    public void disconnect(){
        // Closing the connection from here ends a preview read blocked on it with an error or end
        // of stream, which ends that preview loop.
        if (connection != null) {
            connection.disconnect();
        }
    }

    public void release(){
        // Order matters: closing first lets a running preview task finish so the queued recycle
        // can run; after shutdown, a later startPreview submit is rejected with an exception since
        // the executor is not recreated.
        disconnect();
        if (executor!=null){
            // The recycle queues behind a running preview, so no decode still writes into the bitmap.
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    if (bitmap!=null && !bitmap.isRecycled()){
                        bitmap.recycle();
                    }
                }
            });
            executor.shutdown();
        }
        // Buffers are dropped on the caller's thread, so this client cannot preview again after
        // release.
        jpegBuffer = null;
        readBuffer = null;
    }

    /**
     * 开始预览。以MJPEG协议传输
     */
    public void startPreview(final String sessionId, final PreviewListener listener) {
        Logger.log(TAG, " startPreview");
        // The executor is reused, so a second startPreview queues behind a preview still streaming
        // rather than running in parallel.
        if (executor==null){
            executor = Executors.newSingleThreadExecutor();
        }
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    //请求接口，开始读取其视频流
                    String url = cameraUrl() + "/osc/commands/execute";
                    URL mUrl = new URL(url);
                    // Kept in the shared field so disconnect() can reach it from another thread.
                    connection = (HttpURLConnection) mUrl.openConnection();
                    // Connect waits up to 2 s and each read up to 5 s, so a stalled stream ends
                    // the preview with a timeout exception.
                    connection.setConnectTimeout(2000);
                    connection.setReadTimeout(5000);
                    connection.setUseCaches(false);
                    connection.setDoInput(true);
                    connection.setRequestMethod("POST");
                    //请求json
                    Map temp = new HashMap();
                    temp.put("name", "camera._getLivePreview");
                    Map parameters = new HashMap();
                    parameters.put("sessionId",sessionId);
                    temp.put("parameters", new JSONObject(parameters));
                    String requestBody = new JSONObject(temp).toString();
                    //和json相关的请求头
                    byte[] body = requestBody.getBytes("utf-8");
                    connection.setDoOutput(true);
                    connection.addRequestProperty("Content-Type", String.format("application/json; charset=%s", "utf-8"));
                    //写入
                    DataOutputStream out = new DataOutputStream(connection.getOutputStream());
                    out.write(body);
                    out.close();
                    //创建httpResponse对象
                    ProtocolVersion protocolVersion = new ProtocolVersion("HTTP", 1, 1);
                    // getResponseCode gives -1 when the reply is not valid HTTP; this becomes an
                    // IOException so the catch below logs it.
                    if (connection.getResponseCode() == -1) {
                        throw new IOException("Could not retrieve response code from HttpUrlConnection.");
                    }
                    // Status and body are wrapped in an Apache HttpClient response so
                    // parseJpegStream can read the stream through an HttpEntity.
                    StatusLine responseStatus = new BasicStatusLine(protocolVersion, connection.getResponseCode(), connection.getResponseMessage());
                    BasicHttpResponse response = new BasicHttpResponse(responseStatus);
                    // For 1xx, 204 and 304 no entity is set, so the branch below only logs that
                    // the stream is empty.
                    if(hasResponseBody(responseStatus.getStatusCode())) {
                        response.setEntity(buildEntity(connection));
                    }
                    //开始解析取流
                    HttpResponse httpResponse = response;
                    if (httpResponse.getEntity()!=null){
                        // Blocks this worker until the stream ends or fails; frames are delivered
                        // from inside the call.
                        parseJpegStream(httpResponse.getEntity(),listener);
                    }else {
                        Logger.log(TAG, "startPreview：获取预览视频流，返回的数据为空");
                    }

                } catch (Exception e) {
                    // Errors are only logged; the listener is not told that preview stopped.
                    Logger.log(TAG, "startPreview：获取图片流出错：" + e.toString());
                }finally {
                    //无异常或者有异常都会断开连接
                    connection.disconnect();
                }
            }
        };
        executor.submit(runnable);
    }


    /**
     * 取流并解析
     */

    private void parseJpegStream(HttpEntity entity,PreviewListener listener){
        // 几个和解析图片相关的标志
        //0, 查找图片起始标记的    0xFF
        //1, 查找图片起始标记的    0xD8
        //2, 继续写入直到遇到      0xFF
        //3, 判断是否为结束标记    0xD9
        int STATE_INIT = 0;
        int STATE_SEARCH_D8 = 1;
        int STATE_SEARCH_FF = 2;
        int STATE_SEARCH_D9 = 3;
        // State moves 0→1 on 0xFF, 1→2 on 0xD8, 2→3 on 0xFF, and 3→0 on 0xD9 once a frame is
        // complete; jpegIndex counts the bytes of the frame in progress.
        int state = STATE_INIT;
        int jpegIndex = 0;
        // Bitmap参数
        BitmapFactory.Options options = new BitmapFactory.Options();
        // inMutable is required for a decoded bitmap to be reused through inBitmap; inSampleSize 1
        // decodes at full size.
        options.inMutable = true;
        options.inSampleSize = 1;
        boolean firstFrame = false;
        InputStream is = null;
        int readCount;
        try {
            is = entity.getContent();
            if (is!=null){
                // Reads up to 20 KiB per call; a marker split across two reads is still found
                // because state and jpegIndex persist between reads.
                while ((readCount = is.read(readBuffer) )!= -1){
                    for (int i = 0; i < readCount; i++) {
                        byte data = readBuffer[i];
                        switch (state){
                        // Bytes before a 0xFF are discarded without being stored.
                        case 0:
                            if((data & 0xFF) == 0xFF){
                                jpegBuffer[jpegIndex++] = data;
                                state = STATE_SEARCH_D8;
                            }
                            break;
                        case 1:
                            if((data & 0xFF) == 0xD8){
                                jpegBuffer[jpegIndex++] = data;
                                state = STATE_SEARCH_FF;
                            }else if((data & 0xFF) == 0xFF){
                                jpegBuffer[jpegIndex++] = data;
                                state = STATE_SEARCH_D8;
                            }else {
                                state = STATE_INIT;
                                jpegIndex = 0;
                            }
                            break;
                        case 2:
                            // Inside a frame every byte is stored, including the 0xFF that moves
                            // to state 3.
                            jpegBuffer[jpegIndex++] = data;
                            if((data & 0xFF) == 0xff){
                                state = STATE_SEARCH_D9;
                            }
                            break;
                        case 3:
                            jpegBuffer[jpegIndex++] = data;
                            // Trace FF D8 12 FF 00 FF D9: FF 0→1, D8 1→2, 12 stored, FF 2→3, 00
                            // 3→2, FF 2→3, D9 decodes all 7 bytes.
                            if((data & 0xFF) == 0xD9){
                                // Decodes only the first jpegIndex bytes, so leftover data from a
                                // longer earlier frame is ignored.
                                bitmap = BitmapFactory.decodeByteArray(jpegBuffer, 0, jpegIndex, options);
                                // onFrame runs on the preview thread; when inBitmap reuse
                                // succeeds, later frames decode into the same Bitmap object the
                                // listener already received.
                                listener.onFrame(bitmap);
                                if (!firstFrame) {
                                    options.inBitmap = bitmap;
                                    firstFrame = true;
                                }
                                state = STATE_INIT;
                                jpegIndex = 0;
                            }else if((data & 0xFF) != 0xFF){
                                state = STATE_SEARCH_FF;
                            }
                            break;
                        }
                    }
                }
            }else {
                Logger.logError("流数据为空");
            }
        } catch (Exception e) {
            // A read or decode error ends the loop and is only logged; no further frames are
            // delivered.
            Logger.logError("解析图片数据出错" + e.toString());
        }finally {
            try {
                // Runs even after an error, closing the content stream of the basic entity.
                entity.consumeContent();
            } catch (IOException e) {
                Logger.logMessage("Error occured when calling consumingContent");
            }
        }
    }

    private static HttpEntity buildEntity(HttpURLConnection conn) {
        BasicHttpEntity entity = new BasicHttpEntity();

        InputStream eis;
        try {
            // getInputStream throws for error statuses, so the error stream is used instead; it
            // may be null, which parseJpegStream logs as an empty stream.
            eis = conn.getInputStream();
        } catch (IOException ioe) {
            eis = conn.getErrorStream();
        }

        entity.setContent(eis);
        // getContentLength is -1 when the length is unknown, as for an open-ended stream.
        entity.setContentLength(conn.getContentLength());
        entity.setContentEncoding(conn.getContentEncoding());
        entity.setContentType(conn.getContentType());

        return entity;
    }

    /**
     * Examples: 200 gives true, while 101, 204 and 304 give false.
     */
    private static boolean hasResponseBody(int statusCode) {
        // 1xx status codes, 204 No Content and 304 Not Modified should not
        // include a message body
        return !((HttpStatus.SC_CONTINUE <= statusCode && statusCode < HttpStatus.SC_OK)
                || statusCode == HttpStatus.SC_NO_CONTENT
                || statusCode == HttpStatus.SC_NOT_MODIFIED);
    }
}
