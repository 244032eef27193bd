/*
 * Builds and queues the app's HTTP requests through one shared RequestManager. Each method turns
 * its arguments into a parameter map, a URL and headers, then passes the result back through a
 * ResponseListener. getInstance creates a single instance lazily, and init must run before any
 * request because it sets the context and the queue that the methods use. Most methods first call
 * checkNetwork, and many build their fields from buildCommonParams, which copies the device fields
 * fixed in the constructor and adds the current network code. Signed calls compute a signature
 * over the map before adding it, either as a form field or as a trailing query parameter, and file
 * uploads are tagged with the MD5 of the file's bytes so they can be cancelled later.
 */
package com.baidu.panocam.middleframe.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;

import com.baidu.common.util.Md5Util;
import com.baidu.request.ResponseListener;
import com.baidu.request.type.MultipartRequestInterface;
import com.baidu.request.type.RequestInterface;
import com.baidu.request.type.RequestManager;
import com.baidu.util.Logger;
import com.baidu.common.util.NetworkUtil;
import com.baidu.common.util.ParamSigner;
import com.baidu.common.util.ToastUtil;
import com.baidu.panocam.app.activity.account.ProfileManager;
import com.baidu.panocam.app.activity.poi.model.CityPoi;
import com.baidu.panocam.middleframe.util.AppUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 封装的请求接口
 */
public class PaiApi {

    private static final String TAG = PaiApi.class.getSimpleName();
    /**
     * Device and app fields filled once in the constructor. buildCommonParams copies this map for
     * each request, so request-specific keys are never written back into it and do not leak into
     * later calls.
     */
    private Map<String, String> commonParams = new HashMap<String, String>();
    /**
     * Every request is added to this queue and cancelled from it by tag. It stays null until init
     * runs, so a request method called before init fails on its first use of it.
     */
    private RequestManager requestQueue;
    /**
     * Context passed to init, used for the availability check, the offline toast and the network
     * type code.
     */
    private Context context;

    /**
     * Lazily created single instance returned by getInstance.
     */
    private static PaiApi instance;

    /**
     * Captures version, OS, cuid, pn, screen density, screen width and height, and the device
     * model once. The network code is not stored here; buildCommonParams reads it fresh for each
     * request.
     */
    private PaiApi(){
        commonParams.put("ver", ParamSigner.getVersion());
        commonParams.put("os", ParamSigner.getOs());
        commonParams.put("cuid", ParamSigner.getCuid());
        commonParams.put("pn", ParamSigner.getPn());
        commonParams.put("dpi", Integer.toString(ParamSigner.getDpi()));
        commonParams.put("sw", Integer.toString(ParamSigner.getScreenWidth()));
        commonParams.put("sh", Integer.toString(ParamSigner.getScreenHeight()));

        commonParams.put("model", Build.MODEL);
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     * init still has to be called separately to set up the queue and context.
     */
    public static PaiApi getInstance(){
        if(instance == null){
            instance = new PaiApi();
        }
        return instance;
    }

    /**
     * Stores the context and builds a new RequestManager. Calling it again replaces the queue, so
     * requests queued or tagged on the old one can no longer be cancelled through this class.
     */
    public void init(Context context) {
        this.context = context;
        requestQueue = new RequestManager(context);
    }

    /**
     * 检测网络连接连接
     *
     * @return
     */
    private boolean checkNetwork() {
        // The availability result is returned unchanged whether or not a toast is shown, so
        // callers skip building the request when it is false.
        boolean result = NetworkUtil.isNetworkAvailable(context);
        // The toast is shown only when the network is down and ToastUtil allows it. Any exception
        // from showing it is swallowed, so the method still returns false instead of throwing.
        if (!result && ToastUtil.canShow()) {
            try
            {
                ToastUtil.show(context, "当前网络不可用，请检查您的网络设置");
            }catch (Exception e){

            }

        }
        return result;
    }

    /**
     * 获取网络类型
     *
     * @param mContext
     * @return
     */
    private String getNetworkStatus(Context mContext) {
        // Starts empty and gets exactly one digit appended, so the result is always a
        // one-character string.
        String network_mode = "";
        int networkMode = NetworkUtil.getNetworkType(mContext);
        // maps the network type to the code sent as "nt"
        switch (networkMode) {
            // Several types share one code: types 2, 5 and 6 all give "2", and 7, 8 and 9 all give
            // "3".
            case 1:
                network_mode += "1";
                break;
            case 2:
            case 5:
            case 6:
                network_mode += "2";
                break;
            case 4:
            case 10:
                network_mode += "4";
                break;
            case 7:
            case 8:
            case 9:
                network_mode += "3";
                break;
            // Any type not listed, for example 3, falls here and gives "0".
            default:
                network_mode += "0";
                break;
        }
        return network_mode;
    }

    /**
     * 上传文件
     *
     * @param file
     * @param param
     * @param listener
     * @return
     */
    public boolean uploadFile(File file, HashMap<String, String> param,
            ResponseListener<JSONObject> listener, String mimeType) {
        // Returns true only once the request is queued. With no network it returns false and
        // nothing is sent.
        boolean result = false;
        if (checkNetwork()) {
            String uploadURL = UrlConfig.getInstance().getUploadUrl();
            MultipartRequestInterface requestInterface =
                    requestQueue.getRequestFactory().newMultipartRequest(uploadURL, listener);

            // An empty header map is set, so this upload carries no cookie, unlike the
            // session-bound calls below.
            HashMap<String, String> headers = new HashMap<String, String>();
            requestInterface.setHeaders(headers);

            // The file part is attached before the bytes are read. If the read then fails, the
            // method returns false and the built request is never queued.
            requestInterface.addFile("data", file, mimeType);
            byte[] b = readFileBytes(file);
            if (b == null) {
                return false;
            }
            // The MD5 of the file content serves as both the token field and the request tag. This
            // lets cancelFileRequest find the upload again from the same file.
            String tag = Md5Util.toMd5(b, false);
            param.put("token", tag);
            requestInterface.setTag(tag);
            // Common fields are added after the caller's entries, so a caller key with the same
            // name, such as ver, is overwritten. The caller's own map gains token and all the
            // common fields.
            param.putAll(buildCommonParams());

            requestInterface.setMultipartParams(param);
            requestInterface.setTimeout(20000);
            requestQueue.addRequest(requestInterface);
            result = true;
        }
        return result;
    }

    /**
     * 取消文件上传请求
     *
     * @param file
     */
    public void cancelFileRequest(File file) {
        // Recomputes the tag the same way uploadFile does, so the cancel matches only while the
        // file still holds the same bytes. An unreadable file cancels nothing.
        byte[] b = readFileBytes(file);
        if (b == null) {
            return;
        }
        String tag = Md5Util.toMd5(b, false);
        // Cancels every queued request carrying that tag, so uploads of two files with identical
        // content are cancelled together.
        requestQueue.cancelAll(tag);
    }

    /**
     * 上传拍完后的单张图片
     *
     * @param localUrl
     * @param listener
     * @return
     */
    public boolean uploadPhoto(String localUrl, String address, String poiname, String realname,
            String uid, String pid, double lon, double lat, ResponseListener<JSONObject> listener) {
        boolean result = true;
        // Returns false for an empty or null path, a missing or unreadable file, or no network.
        // Once the request is queued the result is always true.
        if (TextUtils.isEmpty(localUrl)) {
            return false;
        }
        File file = new File(localUrl);
        // Because of short-circuiting, checkNetwork runs only when the file exists. A missing file
        // therefore returns false without the offline toast.
        if (!file.exists() || !checkNetwork()) {
            return false;
        }
        // Takes the text after the last separator, so "/sdcard/pano/a.jpg" gives "a.jpg". A path
        // with no separator gives lastIndexOf -1, so index 0 is used and the whole path is kept.
        String fileName = localUrl.substring(localUrl.lastIndexOf(File.separator) + 1);
        // Starts from a fresh copy of the common fields. Null arguments such as a null poiname are
        // still stored as entries, because HashMap accepts null values.
        Map<String, String> param = buildCommonParams();
        param.put("poi_name", poiname);
        param.put("address", address);
        param.put("realname", realname);
        param.put("name", fileName);
        param.put("pid", pid);
        byte[] b = readFileBytes(file);
        if (b == null) {
            return false;
        }
        // The MD5 is sent only as the md5 field; no tag is set on this request.
        String md5 = Md5Util.toMd5(b, false);
        param.put("md5", md5);
        Logger.log("PhotoUploadModel", " 上传图片的MD5=" + md5);
        param.put("from", "quanjingapp");

        // Latitude comes first, so lat 30.5 and lon 114.3 give "30.5,114.3". This is the reverse
        // of the point field built in getNearbyJobs.
        String loc = Double.toString(lat) + "," + Double.toString(lon);
        param.put("location", loc);

        // The signature covers every field put so far, and sign itself is added only afterwards,
        // so it is not part of its own input. Any field put after this line would be sent without
        // being covered.
        final String sign = AppUtils.sign(param);

        String url = UrlConfig.getInstance().getAppUploadUrl();
        param.put("sign", sign);
        Map<String, String> header = new HashMap<String, String>();

        // The session value is read from ProfileManager at call time and sent as the BDUSS cookie.
        header.put("Cookie", "BDUSS=" + ProfileManager.getInstance().getBduss());
        // The reply arrives as a string and is parsed here. The caller's listener therefore
        // receives either a JSONObject or an error message, never the raw text.
        RequestInterface requestInterface =
                requestQueue.getRequestFactory().newStringRequest(url, new ResponseListener<String>() {

                    @Override
                    public void onResponse(String response) {
                        Logger.print("服务器返回" + response);
                        JSONObject json = null;
                        try
                        {
                            json = new JSONObject(response);
                        }catch(JSONException e)
                        {
                            e.printStackTrace();
                            // If the body is not valid JSON, the caller gets a fixed error
                            // message, and the return keeps onResponse from also being called.
                            listener.onError("本地字符串转json出错");
                            return;
                        }
                        listener.onResponse(json);
                    }

                    @Override
                    public void onError(String errorMsg) {
                        listener.onError(errorMsg);

                    }
                });
        // The method code 1 is passed straight to the request library. The signed map goes in
        // through setParams instead of being appended to the URL, unlike the query-string calls
        // further down.
        requestInterface.setMethod(1);
        requestInterface.setHeaders(header);
        requestInterface.setParams(param);
        requestQueue.addRequest(requestInterface);
        // result is never changed after its initial true, so reaching this line always returns
        // true. The outcome of the upload itself is reported later through the listener.
        return result;
    }

    /**
     * 登录接口
     * 
     * @param bduss
     * @param channelid
     * @param listener
     */
    public void login(String bduss, String channelid, ResponseListener<JSONObject> listener) {
        // Sends only its own fields, not the common ones: qt, channel_id, cuid, a fixed model of
        // "0" and from. All of them are signed before sign is added.
        if (checkNetwork()) {

            // A null channelid returns silently. Nothing is queued and the listener is never
            // called, so a caller waiting for a callback receives none.
            if (channelid == null) {
                return;
            }
            Map<String, String> param = new HashMap<String, String>();

            param.put("qt", "applogin");
            param.put("channel_id", channelid);
            param.put("cuid", ParamSigner.getCuid());
            param.put("model", "0");
            param.put("from", "quanjingapp");

            final String sign = AppUtils.sign(param);

            String url = UrlConfig.getInstance().getAppLoginUrl();
            param.put("sign", sign);

            Map<String, String> header = new HashMap<String, String>();

            // The bduss argument supplies the cookie, not the value held by ProfileManager, so the
            // caller chooses which session is sent.
            header.put("Cookie", "BDUSS=" + bduss);

            RequestInterface requestInterface =
                    requestQueue.getRequestFactory().newStringRequest(url, new ResponseListener<String>() {
                        // Helper on the anonymous listener. onResponse delegates to it, so parse
                        // failures reach the caller's onError instead of onResponse.
                        public void parseResponse(String response) {
                            JSONObject json = null;
                            try
                            {
                                json = new JSONObject(response);
                            }catch(JSONException e)
                            {
                                e.printStackTrace();
                                listener.onError("本地字符串转json出错");
                                return;
                            }
                            listener.onResponse(json);
                        }

                        @Override
                        public void onResponse(String response) {
                            parseResponse(response);

                        }

                        @Override
                        public void onError(String errorMsg) {
                            Logger.print("onError" + errorMsg);
                            listener.onError(errorMsg);

                        }
                    });

            requestInterface.setMethod(1);
            requestInterface.setHeaders(header);
            requestInterface.setParams(param);
            requestQueue.addRequest(requestInterface);
        }
    }

    /**
     * 退出登录接口
     * 
     * @param bduss
     * @param channelid
     * @param listener
     */
    public void logout(String bduss, String channelid, ResponseListener<JSONObject> listener) {
        // Unlike login, it does not check channelid, so a null id is stored in the map and signed
        // as it is.
        if (checkNetwork()) {

            Map<String, String> param = new HashMap<String, String>();
            param.put("qt", "applogout");
            param.put("channel_id", channelid);
            param.put("from", "quanjingapp");
            // The signature covers qt, channel_id and from only, because the common fields are not
            // added to this map.
            final String sign = AppUtils.sign(param);

            String url = UrlConfig.getInstance().getAppLogoutUrl();
            param.put("sign", sign);

            Map<String, String> header = new HashMap<String, String>();

            header.put("Cookie", "BDUSS=" + bduss);

            RequestInterface requestInterface =
                    requestQueue.getRequestFactory().newStringRequest(url, new ResponseListener<String>() {
                        public void parseResponse(String response) {
                            Logger.print("服务器返回" + response);
                            JSONObject json = null;
                            try
                            {
                                json = new JSONObject(response);
                            }catch(JSONException e)
                            {
                                e.printStackTrace();
                                listener.onError("本地字符串转json出错");
                                return;
                            }

                            listener.onResponse(json);
                        }

                        @Override
                        public void onResponse(String response) {
                            parseResponse(response);

                        }

                        @Override
                        public void onError(String errorMsg) {
                            Logger.print("onError" + errorMsg);
                            listener.onError(errorMsg);

                        }
                    });

            requestInterface.setMethod(1);
            requestInterface.setHeaders(header);
            requestInterface.setParams(param);
            requestQueue.addRequest(requestInterface);
        }
    }

    /**
     * 上传任务图片
     * 
     * @param localUrl
     * @return
     */
    public boolean uploadTaskPhoto(String localUrl, String jobid, String realname, String pid,
            ResponseListener<JSONObject> listener) {
        // Applies the same path, existence and network checks as uploadPhoto, each returning
        // false. It signs job_id, pid and realname instead of location and place fields, and it
        // posts to the task picture URL.
        boolean result = true;
        if (TextUtils.isEmpty(localUrl)) {
            return false;
        }
        File file = new File(localUrl);
        if (!file.exists() || !checkNetwork()) {
            return false;
        }

        String fileName = localUrl.substring(localUrl.lastIndexOf(File.separator) + 1);
        Map<String, String> param = buildCommonParams();
        param.put("job_id", jobid);
        param.put("pid", pid);
        byte[] b = readFileBytes(file);
        if (b == null) {
            return false;
        }
        String md5 = Md5Util.toMd5(b, false);
        param.put("md5", md5);
        param.put("realname", realname);
        param.put("name", fileName);
        param.put("from", "quanjingapp");
        // As in uploadPhoto, the signature is computed before sign is put, so every field above is
        // covered and sign is not.
        final String sign = AppUtils.sign(param);

        String url = UrlConfig.getInstance().getAppUploadPicUrl();
        param.put("sign", sign);
        Map<String, String> header = new HashMap<String, String>();

        header.put("Cookie", "BDUSS=" + ProfileManager.getInstance().getBduss());
        RequestInterface requestInterface =
                requestQueue.getRequestFactory().newStringRequest(url, new ResponseListener<String>() {
                    public void parseResponse(String response) {
                        Logger.print("服务器返回" + response);
                        JSONObject json = null;
                        try
                        {
                            json = new JSONObject(response);
                        }catch(JSONException e)
                        {
                            e.printStackTrace();
                            listener.onError("本地字符串转json出错");
                            return;
                        }
                        listener.onResponse(json);
                    }

                    @Override
                    public void onResponse(String response) {
                        parseResponse(response);

                    }

                    @Override
                    public void onError(String errorMsg) {
                        listener.onError(errorMsg);

                    }
                });

        requestInterface.setMethod(1);
        requestInterface.setHeaders(header);
        requestInterface.setParams(param);
        requestQueue.addRequest(requestInterface);

        return true;

    }

    /**
     * 提交任务
     * 
     * @param bduss
     * @param listener
     */
    public void commitTask(String bduss, String jobid, ResponseListener listener) {
        // Carries the signed fields in the URL. buildQuery renders the map, then "&sign=" and the
        // signature are appended, so the query and the signature are both derived from the same
        // map.
        if (checkNetwork()) {

            Map<String, String> param = buildCommonParams();
            param.put("qt", "appsubmitjob");
            param.put("job_id", jobid);
            param.put("from", "quanjingapp");
            String url = UrlConfig.getInstance().getBannerBaseUrl();
            // The query is built before sign is computed, and neither of them includes sign, so
            // the fields in the URL match the fields that were signed.
            url += AppUtils.buildQuery(param, false);

            final String sign = AppUtils.sign(param);
            url += "&sign=" + sign;

            Logger.log("dev01", "commitTask url = " + url);

            // The listener is passed on unwrapped, and parsing is left to the JSON request type.
            RequestInterface requestInterface = requestQueue.getRequestFactory()
                    .newJsonRequest(url, listener);

            Map<String, String> header = new HashMap<String, String>();
            header.put("Cookie", "BDUSS=" + bduss);
            requestInterface.setHeaders(header);
            // Unlike commitCurrentUserTask, the cookie comes from the bduss argument and caching
            // stays at the request default.
            requestQueue.addRequest(requestInterface);
        }
    }

    /**
     * 放弃任务
     * 
     * @param bduss
     * @param listener
     */
    public void dropTask(String bduss, String jobid, ResponseListener<JSONObject> listener) {
        // Same flow as commitTask with qt appdropjob, sent to the map base URL. giveUpTask sends
        // the same qt to a different base URL and uses the stored session instead.
        if (checkNetwork()) {

            Map<String, String> param = buildCommonParams();
            param.put("qt", "appdropjob");
            param.put("from", "quanjingapp");
            param.put("job_id", jobid);
            String url = UrlConfig.getInstance().getMapBaseUrl();
            url += AppUtils.buildQuery(param, false);

            final String sign = AppUtils.sign(param);
            url += "&sign=" + sign;

            Logger.log("dev01", "dropTask url = " + url);

            RequestInterface requestInterface = requestQueue.getRequestFactory()
                    .newJsonRequest(url, listener);
            Map<String, String> header = new HashMap<String, String>();
            header.put("Cookie", "BDUSS=" + bduss);
            requestInterface.setHeaders(header);
            requestQueue.addRequest(requestInterface);
        }
    }

    /**
     * 查询审核状态
     * 
     * @param listener
     */
    public void checkVerifyState(String jobid, ResponseListener<JSONObject> listener) {
        // Sends no cookie and turns caching off for this request. getTaskDetail sends the same qt
        // and fields to a different base URL.
        if (checkNetwork()) {
            Map<String, String> param = buildCommonParams();
            param.put("qt", "appjobst");
            param.put("job_id", jobid);
            param.put("from", "quanjingapp");

            String url = UrlConfig.getInstance().getPaiBaseUrl();
            String param1 = AppUtils.buildQuery(param, false);
            url += param1;

            String sign = AppUtils.sign(param);
            url += "&sign=" + sign;

            Logger.log("dev01", "checkVerifystate url = " + url);
            RequestInterface requestInterface = requestQueue.getRequestFactory().newJsonRequest(url, listener);
            requestInterface.setShouldCache(false);
            requestQueue.addRequest(requestInterface);
        }
    }

    /**
     * 查询用户任务列表
     * 
     * @param bduss
     * @param listener
     */
    public void getPersonalJobList(String bduss, String page, ResponseListener<JSONObject> listener) {
        if (checkNetwork()) {
            Map<String, String> param = buildCommonParams();
            param.put("qt", "apppersonaljoblist");
            param.put("from", "quanjingapp");
            // A null or empty page becomes "0" before it is put into the map and signed.
            if (TextUtils.isEmpty(page)) {
                page = "0";
            }
            param.put("page", page);

            String url = UrlConfig.getInstance().getUserBaseUrl();
            String param1 = AppUtils.buildQuery(param, false);
            url += param1;

            final String sign = AppUtils.sign(param);
            url += "&sign=" + sign;

            RequestInterface requestInterface = requestQueue.getRequestFactory()
                    .newJsonRequest(url, listener);

            Map<String, String> header = new HashMap<String, String>();
            header.put("Cookie", "BDUSS=" + bduss);
            requestInterface.setHeaders(header);
            requestQueue.addRequest(requestInterface);
        }
    }

    /**
     * 查询他人上传的任务列表
     * 
     * @param bduss
     * @param paiUid
     * @param page
     * @param listener
     */
    public void getUserJobList(String bduss, String paiUid, String page,
            ResponseListener<JSONObject> listener) {
        if (checkNetwork()) {
            Map<String, String> param = buildCommonParams();
            param.put("qt", "getuserjob");
            param.put("from", "quanjingapp");
            if (TextUtils.isEmpty(page)) {
                page = "0";
            }
            param.put("page", page);
            // Page size is fixed at "10". pai_uid goes into the signed query, while bduss only
            // supplies the cookie.
            param.put("size", String.valueOf(10));
            param.put("pai_uid", paiUid);
            String url = UrlConfig.getInstance().getMallBaseAltUrl();
            String param1 = AppUtils.buildQuery(param, false);
            url += param1;

            final String sign = AppUtils.sign(param);
            url += "&sign=" + sign;
            Logger.log("dev01", "getUserJob url = " + url);

            RequestInterface requestInterface = requestQueue.getRequestFactory()
                    .newJsonRequest(url, listener);
            Map<String, String> header = new HashMap<String, String>();
            header.put("Cookie", "BDUSS=" + bduss);
            requestInterface.setHeaders(header);
            requestQueue.addRequest(requestInterface);
        }
    }

    /**
     * 查询是否喜欢任务
     * 
     * @param bduss
     * @param listener
     */
    public void getLikeState(String bduss, String jobid, ResponseListener<JSONObject> listener) {
        if (checkNetwork()) {
            // Starts from an empty map instead of buildCommonParams and sends no from field, so
            // only qt and theme_id are signed. The job id is sent under the key theme_id.
            Map<String, String> param = new HashMap<String, String>();
            param.put("qt", "islike");
            param.put("theme_id", jobid);

            String url = UrlConfig.getInstance().getPaiShareBaseUrl();
            String param1 = AppUtils.buildQuery(param, false);
            url += param1;

            final String sign = AppUtils.sign(param);
            url += "&sign=" + sign;
            Logger.log("dev01", "getIsLike url = " + url);

            RequestInterface requestInterface = requestQueue.getRequestFactory()
                    .newJsonRequest(url, listener);
            Map<String, String> header = new HashMap<String, String>();
            header.put("Cookie", "BDUSS=" + bduss);
            requestInterface.setHeaders(header);
            requestQueue.addRequest(requestInterface);
        }
    }

    /**
     * 改变喜欢的状态
     * 
     * @param bduss
     * @param jobid
     * @param listener
     */
    public void sendLike(String bduss, String jobid, ResponseListener<JSONObject> listener) {
        if (checkNetwork()) {
            // Same request shape as getLikeState with qt sendLike. No field for a target state is
            // sent, only theme_id.
            Map<String, String> param = new HashMap<String, String>();
            param.put("qt", "sendLike");
            param.put("theme_id", jobid);

            String url = UrlConfig.getInstance().getPaiShareBaseUrl();
            String param1 = AppUtils.buildQuery(param, false);
            url += param1;

            final String sign = AppUtils.sign(param);
            url += "&sign=" + sign;
            Logger.log("dev01", "sendLike url = " + url);

            RequestInterface requestInterface = requestQueue.getRequestFactory()
                    .newJsonRequest(url, listener);
            Map<String, String> header = new HashMap<String, String>();
            header.put("Cookie", "BDUSS=" + bduss);
            requestInterface.setHeaders(header);
            requestQueue.addRequest(requestInterface);
        }
    }

    /**
     * 查询是否分享过
     * 
     * @param listener
     */
    public void getShareState(String jobid, ResponseListener<JSONObject> listener) {
        if (checkNetwork()) {
            // Signs only qt and job_id and sends them to the pano root URL.
            Map<String, String> param = new HashMap<String, String>();
            param.put("qt", "share");
            param.put("job_id", jobid);
            String url = UrlConfig.getInstance().getPanoRootUrl();
            String param1 = AppUtils.buildQuery(param, false);
            url += param1;

            final String sign = AppUtils.sign(param);
            url += "&sign=" + sign;
            Logger.log("dev01", "hasShare url = " + url);

            RequestInterface requestInterface = requestQueue.getRequestFactory()
                    .newJsonRequest(url, listener);

            // An empty header map is set, so this query carries no cookie.
            Map<String, String> header = new HashMap<String, String>();
            requestInterface.setHeaders(header);
            requestQueue.addRequest(requestInterface);
        }
    }

    /**
     * 获取相册的任务信息
     * 
     * @param bduss
     * @param listener
     */
    public void getAlbumJobInfo(String bduss, String jobid, ResponseListener<JSONObject> listener) {
        if (checkNetwork()) {
            // Signs only qt and job_id, without the common fields, and sends the bduss argument as
            // the cookie.
            Map<String, String> param = new HashMap<String, String>();
            param.put("qt", "jobinfo");
            param.put("job_id", jobid);
            String url = UrlConfig.getInstance().getShareBaseUrl();
            String param1 = AppUtils.buildQuery(param, false);
            url += param1;

            final String sign = AppUtils.sign(param);
            url += "&sign=" + sign;
            Logger.log("dev01", "getAlbumJobInfo url = " + url);

            RequestInterface requestInterface = requestQueue.getRequestFactory()
                    .newJsonRequest(url, listener);
            Map<String, String> header = new HashMap<String, String>();
            header.put("Cookie", "BDUSS=" + bduss);
            requestInterface.setHeaders(header);
            requestQueue.addRequest(requestInterface);
        }
    }

    /**
     * 构建公参
     * 
     * @return
     */
    private Map<String, String> buildCommonParams() {
        // Copies commonParams into a new map so each request can add its own fields without
        // changing the shared one. It then adds nt from the current network type; for example,
        // type 5 gives nt "2".
        Map<String, String> map = new HashMap<String, String>();
        map.putAll(commonParams);
        map.put("nt", getNetworkStatus(context));
        return map;
    }

    /**
     * 读取文件的byte[]
     * 
     * @param f
     * @return
     */
    private byte[] readFileBytes(File f) {

        // The buffer is sized from the file length measured before opening. A file that cannot
        // be opened or read gives null.
        byte[] imageBytes = new byte[(int) f.length()];
        try {
            // A missing file reports length 0, so the buffer is empty; opening it then throws
            // FileNotFoundException and the method returns null.
            BufferedInputStream buf = new BufferedInputStream(new FileInputStream(f));
            buf.read(imageBytes, 0, imageBytes.length);
            buf.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        // The array length is fixed by f.length(), so callers hashing it get an MD5 over exactly
        // that many bytes.
        return imageBytes;

    }

    /**
     * 上报统计数据
     * 
     * @param func
     * @param item
     * @return
     */
    public boolean reportStatistic(String func, int item, String from,
            ResponseListener<String> listener) {
        boolean result = false;
        if (checkNetwork()) {
            // The query starts empty, and each appendParam call adds one field in order. The fixed
            // code, cuid, product and a millisecond timestamp t are always included.
            StringBuilder url = new StringBuilder();
            AppUtils.appendParam(url, "code", "10078");
            AppUtils.appendParam(url, "func", func);
            AppUtils.appendParam(url, "item", Integer.toString(item));
            AppUtils.appendParam(url, "c", ParamSigner.getCuid());
            AppUtils.appendParam(url, "from", from);
            AppUtils.appendParam(url, "product", "ugc_pai");
            AppUtils.appendParam(url, "t", Long.toString(System.currentTimeMillis()));

            // The base URL is prepended when the request is created. The response goes to the
            // listener as a plain string, and caching is off.
            String baseUrl = UrlConfig.getInstance().getTransparentGifUrl();
            RequestInterface request = requestQueue.getRequestFactory().newStringRequest(
                    baseUrl + url,
                    listener);
            request.setShouldCache(false);
            requestQueue.addRequest(request);
            result = true;
        }
        return result;
    }

    /**
     * 获取首页Banner、相册任务、分享页面的数据
     * 
     * @return
     */
    public boolean getHomeInfo(ResponseListener<JSONObject> listener) {
        boolean result = false;
        if (checkNetwork()) {
            // Fetches a fixed URL from UrlConfig with no parameters, signature or cookie, and
            // caching is off for this request.
            String url = UrlConfig.getInstance().getOpJsUrl();
            RequestInterface requestInterface = requestQueue.getRequestFactory()
                    .newJsonRequest(url, listener);
            requestInterface.setShouldCache(false);
            requestQueue.addRequest(requestInterface);
            result = true;
        }
        return result;
    }

    /**
     * 获取版本更新数据
     * 
     * @param listener
     * @return
     */
    public boolean getTopicInfo(ResponseListener<JSONObject> listener) {
        boolean result = false;
        if (checkNetwork()) {
            // Same shape as getHomeInfo, pointed at the version URL.
            String url = UrlConfig.getInstance().getVersionJsUrl();
            RequestInterface requestInterface = requestQueue.getRequestFactory()
                    .newJsonRequest(url, listener);
            requestInterface.setShouldCache(false);
            requestQueue.addRequest(requestInterface);
            result = true;
        }
        return result;
    }

    /**
     * 获取分享界面数据
     * 
     * @param listener
     * @return
     */
    public boolean getNoticeInfo(ResponseListener<JSONObject> listener) {
        boolean result = false;
        if (checkNetwork()) {
            // Same shape as getHomeInfo, pointed at the share URL.
            String url = UrlConfig.getInstance().getShareJsUrl();
            RequestInterface requestInterface = requestQueue.getRequestFactory()
                    .newJsonRequest(url, listener);
            requestInterface.setShouldCache(false);
            requestQueue.addRequest(requestInterface);
            result = true;
        }
        return result;
    }

    /**
     * 取消定位相关请求
     */
    public void cancelLocationRequest() {
        // Uses the exact tag string set by getRecommendInfo, so only those requests are cancelled.
        // reverseGeocode requests carry no tag and are not affected.
        requestQueue.cancelAll("getRecommandInfo");
    }

    /**
     * 通过经纬度查询搜索推荐标签
     * 
     * @param latitude
     * @param longitude
     * @param listener
     * @return
     */
    public boolean reverseGeocode(double latitude, double longitude,
            ResponseListener<JSONObject> listener) {
        boolean result = false;
        if (!checkNetwork()) {
            return result;
        }
        // Uses the same geocoder URL as getRecommendInfo, but it is untagged and keeps the default
        // caching, so several of these can be pending at once.
        String url = UrlConfig.getInstance().getGeocoderUrl(latitude, longitude);
        RequestInterface request = requestQueue.getRequestFactory().newJsonRequest(url, listener);
        requestQueue.addRequest(request);
        result = true;
        return result;
    }

    /**
     * 获取推荐标签
     * 
     * @param listener
     * @return
     */
    public boolean getRecommendInfo(double latitude, double longitude,
            ResponseListener<JSONObject> listener) {
        boolean result = true;
        if (!checkNetwork()) {
            return false;
        }
        String url = UrlConfig.getInstance().getGeocoderUrl(latitude, longitude);
        RequestInterface requestInterface = requestQueue.getRequestFactory()
                .newJsonRequest(url, listener);
        requestInterface.setTag("getRecommandInfo");
        requestInterface.setShouldCache(true);
        // Any earlier request with this tag is cancelled before the new one is added, so only the
        // latest coordinates get a response. The add must come after the cancel, or the new
        // request would be cancelled too.
        requestQueue.cancelAll("getRecommandInfo");
        requestQueue.addRequest(requestInterface);
        return result;
    }

    /**
     * 查询周边任务信息
     * 
     * @param location
     * @param listener
     * @return
     */
    public boolean getNearbyJobs(CityPoi location, ResponseListener<JSONObject> listener) {
        boolean result = false;
        // The network is checked first, so a null location still triggers the offline toast when
        // there is no connection; the method returns false in either case.
        if (!checkNetwork() || location == null) {
            return result;
        }
        double longtitude = location.getLng();
        double latitude = location.getLat();

        Map<String, String> param = buildCommonParams();
        param.put("qt", "getnearjob");
        // Longitude comes first, so lng 114.3 and lat 30.5 give "114.3,30.5". num is fixed at
        // "200".
        param.put("point", longtitude + "," + latitude);
        param.put("num", Integer.toString(200));
        param.put("from", "quanjingapp");
        String param1 = AppUtils.buildQuery(param, false);
        Logger.trace("param=" + param1);
        String sign = AppUtils.sign(param);
        String url = UrlConfig.getInstance().getRoot() + param1;
        url += "&sign=" + sign;
        Logger.trace(url);
        RequestInterface requestInterface = requestQueue.getRequestFactory().newJsonRequest(url, listener);
        requestInterface.setTag("getNearbyTask");
        // Uses the same cancel-then-add order as getRecommendInfo, so a new query replaces any
        // pending one with this tag.
        requestQueue.cancelAll("getNearbyTask");
        requestQueue.addRequest(requestInterface);
        result = true;
        return result;
    }

    /**
     * 查询城市列表
     * 
     * @param listener
     * @return
     */
    public boolean getCityList(ResponseListener<JSONObject> listener) {
        boolean result = true;
        if (!checkNetwork()) {
            return false;
        }
        RequestInterface requestInterface1 = requestQueue.getRequestFactory().newJsonRequest(
                UrlConfig.getInstance().getCityListUrl(), listener);
        requestInterface1.setTag("getCityList");
        requestInterface1.setShouldCache(true);
        // Cancel-then-add keeps at most one city list request with this tag in the queue, and
        // caching is on for it.
        requestQueue.cancelAll("getCityList");
        requestQueue.addRequest(requestInterface1);
        return result;
    }

    /**
     * 获取消息列表
     * 
     * @param pageIndex
     * @param listener
     * @return
     */
    public boolean getMessageList(int pageIndex, ResponseListener<JSONObject> listener) {
        boolean result = false;
        if (!checkNetwork()) {
            return result;
        }
        Map<String, String> param = buildCommonParams();
        param.put("qt", "appmsglist");
        // The page is sent as given, so 2 becomes "2", with size fixed at "50". The cookie is read
        // from ProfileManager, and caching is off.
        param.put("page", Integer.toString(pageIndex));
        param.put("size", Integer.toString(50));
        param.put("from", "quanjingapp");
        String param1 = AppUtils.buildQuery(param, false);
        String sign = AppUtils.sign(param);
        String url = UrlConfig.getInstance().getPaiRootUrl();
        url += param1;
        url += "&sign=" + sign;
        Logger.trace(url);
        RequestInterface requestInterface = requestQueue.getRequestFactory()
                .newJsonRequest(url, listener);
        Map<String, String> header = new HashMap<String, String>();
        String bduss = ProfileManager.getInstance().getBduss();
        header.put("Cookie", "BDUSS=" + bduss);
        requestInterface.setHeaders(header);
        requestInterface.setShouldCache(false);
        requestQueue.addRequest(requestInterface);
        result = true;
        return result;
    }

    /**
     * 获取摄影师的等级和角度情况
     * 
     * @param pid
     * @param listener
     * @return
     */
    public boolean getAngles(String pid, ResponseListener<JSONObject> listener) {
        boolean result = false;
        if (!checkNetwork()) {
            return result;
        }
        // Signs pid together with the common fields and sends it to the root URL with the stored
        // session cookie and caching off.
        Map<String, String> param = buildCommonParams();
        param.put("qt", "getangles");
        param.put("pid", pid);
        param.put("from", "quanjingapp");
        String param1 = AppUtils.buildQuery(param, false);
        String sign = AppUtils.sign(param);
        String url = UrlConfig.getInstance().getRoot() + param1;
        url += "&sign=" + sign;
        Logger.trace(url);
        RequestInterface requestInterface = requestQueue.getRequestFactory()
                .newJsonRequest(url, listener);
        Map<String, String> header = new HashMap<String, String>();
        String bduss = ProfileManager.getInstance().getBduss();
        header.put("Cookie", "BDUSS=" + bduss);
        requestInterface.setHeaders(header);
        requestInterface.setShouldCache(false);
        requestQueue.addRequest(requestInterface);
        result = true;
        return result;
    }

    /**
     * 获取个人相册具体图片
     * 
     * @param listener
     * @param jobId
     * @param uid
     * @return
     */
    public boolean getAlbumPics(ResponseListener<JSONObject> listener, String jobId, String uid) {
        boolean result = false;
        if (!checkNetwork()) {
            return result;
        }
        Map<String, String> param = buildCommonParams();
        param.put("qt", "getpics");
        param.put("jobid", jobId);
        param.put("uid", uid);
        param.put("from", "quanjingapp");
        String param1 = AppUtils.buildQuery(param, false);
        String sign = AppUtils.sign(param);
        String url = UrlConfig.getInstance().getPanoBaseUrl() + param1;
        // The log line is written before sign is appended, so it shows the URL without its
        // signature.
        Logger.trace("getAlbumDetailList: " + url);
        url += "&sign=" + sign;
        RequestInterface requestInterface = requestQueue.getRequestFactory()
                .newJsonRequest(url, listener);
        Map<String, String> header = new HashMap<String, String>();
        String bduss = ProfileManager.getInstance().getBduss();
        header.put("Cookie", "BDUSS=" + bduss);
        requestInterface.setHeaders(header);
        requestInterface.setShouldCache(false);
        requestQueue.addRequest(requestInterface);
        result = true;
        return result;
    }

    /**
     * 从自动化接口获取专题列表
     * 
     * @param listener
     * @return
     */
    public boolean getTopicList(ResponseListener<JSONObject> listener) {
        boolean result = false;
        if (!checkNetwork()) {
            return result;
        }
        // A fixed, unsigned URL with no cookie, and caching stays at the request default.
        String url = UrlConfig.getInstance().getTaskOpJsUrl();
        Logger.trace(url);
        RequestInterface requestInterface = requestQueue.getRequestFactory()
                .newJsonRequest(url, listener);
        requestQueue.addRequest(requestInterface);
        result = true;
        return result;
    }

    /**
     * 分页获取推荐专题列表
     *
     * 
     * @param listener
     * @param page
     * @return
     */
    public boolean getFeaturedList(ResponseListener<JSONObject> listener, int page) {
        boolean result = false;
        if (!checkNetwork()) {
            return result;
        }
        // Builds the URL in order: base URL, then query, then "&sign=" and the signature. page 1
        // gives page "1" and size "10" in both the query and the signature.
        StringBuilder url = new StringBuilder();
        url.append(UrlConfig.getInstance().getFeaturedBaseUrl());
        Map<String, String> param = buildCommonParams();
        param.put("qt", "jijin");
        param.put("page", Integer.toString(page));
        param.put("size", Integer.toString(10));
        param.put("from", "quanjingapp");
        String param1 = AppUtils.buildQuery(param, false);
        String sign = AppUtils.sign(param);
        url.append(param1);
        url.append("&sign=").append(sign);
        Logger.trace(url.toString());
        RequestInterface requestInterface = requestQueue.getRequestFactory().newJsonRequest(url.toString(), listener);
        requestQueue.addRequest(requestInterface);
        result = true;
        return result;
    }

    /**
     * Delegates with caching turned on.
     */
    public boolean loadImage(String url, ResponseListener<Bitmap> listener) {
        return loadImageWithCache(url, listener, true);
    }

    /**
     * 加载图片
     * 
     * @param url
     * @param listener
     * @return
     */
    public boolean loadImageWithCache(String url, ResponseListener<Bitmap> listener, boolean shouldCache) {
        boolean result = false;
        if (!checkNetwork()) {
            return result;
        }
        // The listener receives a Bitmap from the image request, and shouldCache is applied as
        // given.
        RequestInterface imgRequest = requestQueue.getRequestFactory().newImageRequest(
                url, listener);
        imgRequest.setShouldCache(shouldCache);
        requestQueue.addRequest(imgRequest);
        result = true;
        return result;
    }

    /**
     * 查询某一任务的详细信息
     * 
     * @param jobId
     * @param responseListener
     * @return
     */
    public boolean getTaskDetail(String jobId, ResponseListener<JSONObject> responseListener) {
        boolean result = false;
        if (!checkNetwork()) {
            return result;
        }
        // Sends the same qt and fields as checkVerifyState, but to the mall base URL, with no
        // cookie and caching off.
        Map<String, String> paramHashMap = buildCommonParams();
        paramHashMap.put("qt", "appjobst");
        paramHashMap.put("job_id", jobId);
        paramHashMap.put("from", "quanjingapp");
        String params = AppUtils.buildQuery(paramHashMap, false);
        String url = UrlConfig.getInstance().getMallBaseUrl();
        url += params;

        final String sign = AppUtils.sign(paramHashMap);
        url += "&sign=" + sign;

        Logger.log("dev02", "getTaskDetail url = " + url);
        RequestInterface request = requestQueue.getRequestFactory().newJsonRequest(url, responseListener);
        request.setShouldCache(false);
        requestQueue.addRequest(request);
        result = true;
        return result;
    }

    /**
     * 领取任务
     * 
     * @param jobId
     * @param jobLv
     * @param respondListener
     * @return
     */
    public boolean receiveTask(String jobId, int jobLv, ResponseListener<JSONObject> respondListener) {
        boolean result = false;
        if (!checkNetwork()) {
            return result;
        }

        Map<String, String> paramHashMap = buildCommonParams();
        paramHashMap.put("qt", "appclaimjob");
        paramHashMap.put("job_id", jobId);
        // The level is converted to text, so jobLv 3 becomes "3", and it is covered by the
        // signature.
        paramHashMap.put("job_level", String.valueOf(jobLv));
        paramHashMap.put("from", "quanjingapp");
        String param = AppUtils.buildQuery(paramHashMap, false);
        String url = UrlConfig.getInstance().getPanoRootUrl() + param;

        final String sign = AppUtils.sign(paramHashMap);
        url += "&sign=" + sign;

        Logger.log("dev02", "receiveTask url = " + url);
        RequestInterface r = requestQueue.getRequestFactory().newJsonRequest(url, respondListener);
        r.setShouldCache(false);
        Map<String, String> header = new HashMap<String, String>();
        // The session cookie is read from ProfileManager at call time, as in giveUpTask and
        // commitCurrentUserTask.
        header.put("Cookie", "BDUSS=" + ProfileManager.getInstance().getBduss());
        r.setHeaders(header);
        requestQueue.addRequest(r);
        result = true;
        return result;
    }

    /**
     * 放弃任务
     * 
     * @param jobId
     * @param respondListener
     * @return
     */
    public boolean giveUpTask(String jobId, ResponseListener<JSONObject> respondListener) {
        boolean result = false;
        if (!checkNetwork()) {
            return result;
        }
        Map<String, String> paramHashMap = buildCommonParams();
        paramHashMap.put("qt", "appdropjob");
        paramHashMap.put("job_id", jobId);
        paramHashMap.put("from", "quanjingapp");
        String param = AppUtils.buildQuery(paramHashMap, false);
        // Uses the alternate pano root URL, while dropTask sends the same qt to the map base URL.
        String url = UrlConfig.getInstance().getPanoRootAltUrl() + param;

        final String sign = AppUtils.sign(paramHashMap);
        url += "&sign=" + sign;

        Logger.log("dev02", "giveUpTask url = " + url);

        RequestInterface request = requestQueue.getRequestFactory().newJsonRequest(url, respondListener);
        request.setShouldCache(false);
        Map<String, String> header = new HashMap<String, String>();
        header.put("Cookie", "BDUSS=" + ProfileManager.getInstance().getBduss());
        request.setHeaders(header);
        requestQueue.addRequest(request);
        result = true;
        return result;
    }

    /**
     * 提交当前用户领取的任务
     * 
     * @param jobId
     * @param respondListener
     * @return
     */
    public boolean commitCurrentUserTask(String jobId, ResponseListener<JSONObject> respondListener) {
        boolean result = false;
        if (!checkNetwork()) {
            return result;
        }
        Map<String, String> paramHashMap = buildCommonParams();
        paramHashMap.put("qt", "appsubmitjob");
        paramHashMap.put("job_id", jobId);
        paramHashMap.put("from", "quanjingapp");
        String param = AppUtils.buildQuery(paramHashMap, false);
        // Sends the same fields to the same base URL as commitTask, but takes the cookie from
        // ProfileManager and turns caching off.
        String url = UrlConfig.getInstance().getBannerBaseUrl() + param;

        final String sign = AppUtils.sign(paramHashMap);
        url += "&sign=" + sign;

        Logger.log("dev02", "commitTask url = " + url);

        RequestInterface request = requestQueue.getRequestFactory().newJsonRequest(url, respondListener);
        request.setShouldCache(false);
        Map<String, String> header = new HashMap<String, String>();
        header.put("Cookie", "BDUSS=" + ProfileManager.getInstance().getBduss());
        request.setHeaders(header);
        requestQueue.addRequest(request);
        result = true;
        return result;
    }

}
