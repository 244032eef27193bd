/*
 * Controls a panoramic camera over HTTP through an asynchronous client, and reports every result
 * to listeners. A connection opens a session, keeps it alive with a timer, reads the camera state
 * to record a fingerprint and latest file URI as a baseline, and sends capture-mode and
 * image-format settings. A shot sends the take-picture command. While the camera reports the shot
 * in progress, a ShootPollTask polls state every second and shares the fingerprint, latestFileUri
 * and pollFailCount fields with this class. The photo fetch downloads whatever latestFileUri
 * names, so it should follow a successful shot.
 */
package com.baidu.panocam.app.activity.theta.camera;

import android.content.Context;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

import com.baidu.request.ResponseListener;
import com.baidu.util.Logger;
import com.baidu.panocam.app.activity.theta.ThetaConnecter;
import com.baidu.panocam.app.activity.theta.util.ThetaTileSaver;

public class HttpThetaCamera implements ThetaConnecter {
    static final String TAG = HttpThetaCamera.class.getSimpleName();
    private Context context;
    private Timer sessionTimer;
    private Timer pollTimer;
    /**
     * Set only when a session opens and cleared by stopTimers; shoot, preview, keep-alive and the
     * mode settings all read it from here.
     */
    private String sessionId;
    ThetaCameraClient httpClient;
    private ThetaTileSaver fileSaver;
    /**
     * Together with latestFileUri, holds the baseline from the last state read; ShootPollTask
     * compares fresh state against both and overwrites them when a shot finishes.
     */
    String fingerprint;
    String latestFileUri;
    /**
     * Together with fileName, set by each shoot call and read by later listener callbacks and the
     * photo save, so a new shoot replaces what a pending fetch reports.
     */
    long taskId;
    private String fileName;
    MessageListener statusListener = new MessageListener() {
        @Override
        public void onInfo(String stateString) {
            Logger.log(TAG, stateString);
        }

        @Override
        public void onError(String msg) {
            Logger.log(TAG, "获取状态失败" + msg);
        }
    };

    int sessionRetryCount = 0;
    int pollFailCount = 0;

    public HttpThetaCamera(Context context) {
        this.context = context;
        httpClient = new ThetaCameraClient(this.context);
    }


    /**
     * Opening the connection happens here, not in connect(): the listener hears success only after
     * the session reply is parsed, and otherwise gets the client's error message.
     */
    @Override
    public void setConnectListener(final ConnectListener connectListener) {
        ResponseListener<JSONObject> responseListener = new ResponseListener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                parseConnectResponse(response, connectListener);
            }

            @Override
            public void onError(String msg) {
                connectListener.onConnectFail(msg);
            }
        };
        httpClient.startSession(responseListener);
    }

    private void parseConnectResponse(JSONObject response, ConnectListener connectListener) {
        Logger.log(TAG, "parseConnectResponse:" + response.toString());
        // optString yields an empty string when state is missing, which fails the check below; a
        // missing results object makes the next read throw, and the catch turns that into a
        // failure carrying the exception text.
        try {
            String state = response.optString("state");
            JSONObject results = response.optJSONObject("results");
            String sessionId = results.optString("sessionId");
            boolean success = state.equals("done");
            if (success) {
                // The keep-alive goes first because it stores the session id in the field; the
                // status read and both settings are sent without waiting for replies, so success
                // is reported before they complete and their failures never change the result.
                startSessionKeepAlive(sessionId);
                acquireStatus(statusListener);
                setImageMode(sessionId);
                setFileFormat(sessionId);
                connectListener.onConnectSuccess();
            } else {
                connectListener.onConnectFail("连接失败");
            }
        } catch (Exception e) {
            connectListener.onConnectFail(e.toString());

        }


    }

    /**
     * Stores the session id for later commands and starts a dedicated timer for the keep-alive;
     * the first refresh waits a full period rather than firing at once, and the timer runs until
     * retries run out or stopTimers cancels it.
     */
    private void startSessionKeepAlive(String sessionId) {
        this.sessionId = sessionId;
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                updateSession();
            }
        };

        sessionTimer = new Timer();
        // Refresh the session every 170 seconds.
        sessionTimer.schedule(task, 170 * 1000, 170 * 1000);
    }

    /**
     * 保持链接状态
     */
    private void updateSession() {
        // Sends one keep-alive for the stored session; a reply whose state is done resets the
        // retry counter, while any other state, parse exception or request error goes to
        // retryOrStop.
        Logger.log(TAG, "updateSession");
        ResponseListener<JSONObject> responseListener = new ResponseListener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                try {
                    String state = response.optString("state");
                    boolean success = state.equals("done");
                    if (success) {
                        Logger.log(TAG, "updateSession 成功");
                        sessionRetryCount = 0;
                    } else {
                        retryOrStop();
                    }
                } catch (Exception e) {
                    retryOrStop();
                }
            }

            @Override
            public void onError(String msg) {
                retryOrStop();
            }

            // Retries at once, without waiting for the next timer tick, while the post-incremented
            // counter was below 3: failures at counts 0, 1 and 2 each resend, and the fourth
            // straight failure cancels the keep-alive timer and resets the counter to 0.
            private void retryOrStop() {
                if (sessionRetryCount++ < 3) {
                    Logger.log(TAG, "updateSession 失败重试" + sessionRetryCount);
                    updateSession();
                } else {
                    Logger.log(TAG, "放弃重试");
                    sessionTimer.cancel();
                    sessionRetryCount = 0;
                }

            }
        };
        httpClient.updateSession(sessionId, responseListener);

    }

    public void acquireStatus(final MessageListener acquireStatusListener) {
        Logger.log(TAG, " acquireStatus");
        ResponseListener<JSONObject> responseListener = new ResponseListener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                parseAcquireStatusResponse(response, acquireStatusListener);
            }

            @Override
            public void onError(String msg) {
                acquireStatusListener.onError(msg);
            }
        };
        httpClient.getState(responseListener);
    }

    private void parseAcquireStatusResponse(JSONObject response, MessageListener acquireStatusListener) {
        Logger.log(TAG, "parseAcquireStatusResponse:" + response.toString());
        // Only the fingerprint and _latestFileUri are kept; a reply without a state object throws
        // here, the catch reports it through onError, and the stored baseline stays unchanged.
        try {
            String fingerprint = response.optString("fingerprint");
            JSONObject state = response.optJSONObject("state");
            String sessionId = state.optString("sessionId");
            double batteryLevel = state.optDouble("batteryLevel");
            boolean storageChanged = state.optBoolean("storageChanged");
            String _captureStatus = state.optString("_captureStatus");
            long _recordedTime = state.optLong("_recordedTime");
            long _recordableTime = state.optLong("_recordableTime");
            String _latestFileUri = state.optString("_latestFileUri");
            String _batteryState = state.optString("_batteryState");
            acquireStatusListener.onInfo(response.toString());
            this.fingerprint = fingerprint;
            this.latestFileUri = _latestFileUri;

        } catch (Exception e) {
            acquireStatusListener.onError(e.toString());
        }

    }

    /**
     * The reply or error is only logged; setFileFormat below works the same way for the image
     * format.
     */
    private void setImageMode(String sessionId) {

        ResponseListener responseListener = new ResponseListener() {

            @Override
            public void onResponse(Object response) {

                Logger.log(TAG, " setImageMode::" + response.toString());

            }

            @Override
            public void onError(String msg) {

                Logger.log(TAG, " setImageMode  onError::" + msg);
            }
        };
        httpClient.setCaptureMode(sessionId, responseListener);
    }

    private void setFileFormat(String sessionId) {

        ResponseListener responseListener = new ResponseListener() {

            @Override
            public void onResponse(Object response) {

                Logger.log(TAG, " setFileFormat::" + response.toString());

            }

            @Override
            public void onError(String msg) {

                Logger.log(TAG, " setFileFormat  onError::" + msg);
            }
        };
        httpClient.setImageFormat(sessionId, responseListener);
    }

    @Override
    public void setPreviewListener(final PreviewListener previewListener) {
        Logger.log(TAG, " getLivePreview");
        httpClient.startPreview(sessionId, previewListener);


    }

    /**
     * Asks the client to disconnect when one is still held; disconnect() sets the field to null,
     * hence the check.
     */
    @Override
    public void connect() {
        Logger.log(TAG, " stopLivePreview");
        if (httpClient != null) {
            httpClient.disconnect();
        }

    }

    /**
     * The ids are stored before sending, so the failure callback below and the later photo fetch
     * report under this shot.
     */
    @Override
    public void shoot(long taskid, String fileName, final ShootListener shootListener) {
        this.taskId = taskid;
        this.fileName = fileName;
        Logger.log(TAG, " shoot : "+this.taskId +","+this.fileName);
        ResponseListener<JSONObject> responseListener = new ResponseListener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                parseShootResponse(response, shootListener);
            }

            @Override
            public void onError(String msg) {
                shootListener.onShootFail(taskId, msg);
            }
        };
        httpClient.takePicture(sessionId, responseListener);
    }

    private void parseShootResponse(JSONObject response, ShootListener shootListener) {
        Logger.log(TAG, "parseShootResoponse:" + response.toString());
        try {
            String name = response.optString("name");
            String state = response.optString("state");
            String _id = response.optString("id");
            JSONObject progress = response.optJSONObject("progress");
            int completion = progress.optInt("completion");
            // Only the state field decides the outcome: inProgress starts polling, and any other
            // state is reported as a failure with the state string as its message; a reply without
            // a progress object throws above and fails with the exception text.
            if (state.equals("inProgress")) {
                pollShootStatus(shootListener);
            } else {
                shootListener.onShootFail(taskId,state);
            }

        } catch (Exception e) {
            shootListener.onShootFail(taskId,e.toString());

        }


    }

    private void pollShootStatus(final ShootListener shootListener) {
        ShootPollTask task = new ShootPollTask(this, shootListener);

        // Each shot gets a new timer that checks status every second until the poll task cancels
        // itself, and with it the timer.
        pollTimer = new Timer();
        // The task needs its timer before scheduling, because its cancel() cancels that timer;
        // each shot replaces pollTimer, so stopTimers reaches only the latest one.
        task.timer = pollTimer;
        pollTimer.schedule(task, 1 * 1000, 1 * 1000);
    }


    @Override
    public void setPhotoListener(final PhotoListener acquireFileListener) {
        if (fileSaver == null) {
            fileSaver = new ThetaTileSaver();
        }
        ResponseListener<byte[]> listen = new ResponseListener<byte[]>() {
            @Override
            public void onResponse(final byte[] response) {
                Logger.log(TAG, " acquireFile response.length:" + response.length);
                // Saving and stitching run on a new thread, so both photo callbacks here arrive on
                // that thread; taskId and fileName are read when the thread runs, not when the
                // request was made.
                Runnable fileProcessRunnable = new Runnable() {
                    @Override
                    public void run() {
                        boolean success = fileSaver.saveAndStitch(response, taskId, fileName, acquireFileListener);
                        if (success) {
                            Logger.log(TAG, " parseThetaSAcquireFileResponse 返回 true");
                            acquireFileListener.onPhotoSuccess(taskId);
                        } else {
                            Logger.log(TAG, " parseThetaSAcquireFileResponse 返回 false");
                            acquireFileListener.onPhotoFail(taskId, "获取图片失败");
                        }
                    }

                };
                new Thread(fileProcessRunnable).start();
            }

            @Override
            public void onError(String msg) {
                acquireFileListener.onPhotoFail(taskId, "获取图片失败：" + msg);
            }
        };
        Logger.log(TAG, " _latestFileUri=" + latestFileUri);
        // Downloads the file at latestFileUri, as set by the connect-time status read or by the
        // last completed shot poll.
        httpClient.getImage(latestFileUri, listen);

    }

    @Override
    public void disconnect() {
        // Timers stop first so no keep-alive or poll task reaches the client after release.
        stopTimers();
        httpClient.release();
        httpClient=null;
        fileSaver=null;
    }

    private void stopTimers() {
        // Clearing the session id means any command issued afterwards carries no session;
        // Timer.cancel lets a task already running finish but starts no more.
        sessionId = null;
        if (sessionTimer != null) {
            sessionTimer.cancel();
            sessionTimer = null;
        }
        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer = null;
        }
    }


}
