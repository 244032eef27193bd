/*
 * Implements the same camera interface over PTP/IP through PtpIpInitiator. Each blocking step runs
 * in an AsyncTask, which does the work in the background and reports from onPostExecute on the
 * main thread. ConnectTask opens the session, ShootTask starts a capture whose event listener
 * records the new object's handle, and AcquireFileTask downloads that object and saves it. The
 * tasks share ptpSession, objectHandle, taskId and fileName through the outer instance, so a
 * connect must succeed before shooting, and a shot must report success before the photo is
 * fetched. Preview and connect() do nothing here.
 */
package com.baidu.panocam.app.activity.theta.camera;

import android.content.Context;
import android.os.AsyncTask;

import com.baidu.util.Logger;
import com.baidu.panocam.app.activity.theta.ThetaConnecter;
import com.baidu.panocam.app.activity.theta.util.ThetaHelper;
import com.baidu.panocam.app.activity.theta.util.ThetaTileSaver;
import com.camera.ptpip.PtpIpException;
import com.camera.ptpip.PtpIpInitiator;
import com.camera.ptpip.protocol.event.PtpIpEventListener;

public class PtpThetaCamera implements ThetaConnecter {
    private static final String TAG = PtpThetaCamera.class.getSimpleName();
    private Context context;
    private ThetaTileSaver fileSaver;
    private PtpIpInitiator ptpSession;
    private int objectHandle;
    private long taskId;
    private String fileName;
    /**
     * Bytes of the last downloaded object, kept on the instance after the fetch finishes.
     */
    byte[] fileData = null;

    public PtpThetaCamera(Context context) {
        this.context = context;
    }

    @Override
    public void setPreviewListener(PreviewListener previewListener) {

    }

    @Override
    public void connect() {

    }

    @Override
    public void setConnectListener(ConnectListener connectListener) {
        new ConnectTask().execute(connectListener);
    }

    @Override
    public void shoot(long taskid, String fileName,  ShootListener shootListener) {
        this.taskId = taskid;
        this.fileName = fileName;
        // The ids are stored before the task starts, so callbacks from the capture listener report
        // under this shot until the next shoot replaces them.
        new ShootTask().execute(shootListener);
    }

    @Override
    public void setPhotoListener(PhotoListener acquireFileListener) {
        if (fileSaver == null) {
            fileSaver = new ThetaTileSaver();
        }
        new AcquireFileTask().execute(acquireFileListener);
    }

    @Override
    public void disconnect() {
          // Closes the session and drops it. Shooting or fetching again needs a new session from
          // setConnectListener.
          if (ptpSession != null) {
              ptpSession.close();
          }
          this.ptpSession= null;
    }

    private class ConnectTask extends AsyncTask<ConnectListener, Void, PtpIpInitiator> {
        ConnectListener connectListener;

        @Override
        protected PtpIpInitiator doInBackground(ConnectListener... params) {
            return openPtpSession( params);
        }

        @Override
        protected void onPostExecute(PtpIpInitiator ptpipInitiator) {
            onSessionOpened( ptpipInitiator);
        }

        protected PtpIpInitiator openPtpSession(ConnectListener... params) {
            connectListener = params[0];
            PtpIpInitiator ptpipInitiator = null;
            try {
                // The camera host comes from the panocam.camera system property, with a fixed
                // default; any exception leaves the initiator null, which onSessionOpened reports
                // as a failure.
                ptpipInitiator = new PtpIpInitiator(ThetaHelper.getWifiSocketFactory(context), System.getProperty("panocam.camera", "192.168.1.1"));
            } catch (Exception e) {
                Logger.log(TAG, " 连接失败 ："+e.toString());
                e.printStackTrace();
            }
            return ptpipInitiator;
        }

        protected void onSessionOpened(PtpIpInitiator ptpipInitiator) {

            // The field is set even when null, so a failed connect also drops any earlier session
            // reference.
            ptpSession = ptpipInitiator;
            if (ptpSession != null) {
                connectListener.onConnectSuccess();
            } else {
                connectListener.onConnectFail("连接相机出现异常");
            }
        }


    }

    private class ShootTask extends AsyncTask<ShootListener, Void, Boolean> {
        ShootListener shootListener;

        @Override
        protected Boolean doInBackground(ShootListener... params) {
            return takeShot(params);
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            notifyShotResult(aBoolean);
        }

        protected Boolean takeShot(ShootListener... params) {
            shootListener = params[0];
            Boolean flag = true;
            try {
                // Only PtpIpException is caught; a true result means only that the capture
                // started, and success is reported later by onObjectAdded rather than by this
                // task.
                ptpSession.initiateCapture(new ObjectAddedListener());
            } catch (PtpIpException e) {
                Logger.log(TAG, " 拍照失败 ："+e.toString());
                e.printStackTrace();
                flag = false;
            }
            return flag;
        }

        protected void notifyShotResult(Boolean aBoolean) {
            super.onPostExecute(aBoolean);

            if (!aBoolean) {
                shootListener.onShootFail(taskId,"拍照失败");
            }
        }

        private class ObjectAddedListener extends PtpIpEventListener {

            @Override
            public void onObjectAdded(int objectHandle) {
                super.onObjectAdded(objectHandle);
                Logger.debug("onObjectAdded" + objectHandle);
                // AcquireFileTask downloads this handle, so it is recorded before success is
                // reported.
                PtpThetaCamera.this.objectHandle = objectHandle;

                shootListener.onShootSuccess(taskId);

            }

            @Override
            public void onCaptureComplete(int transactionId) {
                super.onCaptureComplete(transactionId);
                // Capture completion is only logged; success hinges on the object-added event
                // above.
                Logger.debug("onCaptureComplete" + transactionId);

            }

            @Override
            public void onStoreFull(int devicePropCode) {
                super.onStoreFull(devicePropCode);
                // Reported through the same listener, independent of the task's own result.
                shootListener.onShootFail(taskId, "存储空间不足，拍照失败");

            }


        }

    }


    private class AcquireFileTask extends AsyncTask<PhotoListener, Void, Boolean> {
        PhotoListener acquireListener;

        @Override
        protected Boolean doInBackground(PhotoListener... params) {
            return fetchFile(params);
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            reportResult(aBoolean);
        }

        protected Boolean fetchFile(PhotoListener... params) {
            acquireListener = params[0];
            try {
                // Downloads the object recorded by the last onObjectAdded; a PtpIpException or a
                // null reply leaves fileData null and the result false without calling the saver.
                fileData = ptpSession.getObject(objectHandle);
            } catch (PtpIpException e) {
                e.printStackTrace();
                fileData = null;
            }
            boolean success = false;
            if (fileData != null) {

                // Unlike the HTTP path, this uses saveResponse rather than saveAndStitch, and it
                // runs on the AsyncTask's worker thread.
                success = fileSaver.saveResponse(fileData, taskId, fileName, acquireListener);
            }
            return Boolean.valueOf(success);
        }

        protected void reportResult(Boolean success) {
            // Runs on the main thread; a false result from the saver and a failed download give
            // the same message.
            if (success) {
                acquireListener.onPhotoSuccess(taskId);
            } else {
                acquireListener.onPhotoFail(taskId, "获取图片失败");
            }
        }

    }
}
