/*
 * Shows the start page and, on a supported device, runs InitTask in the background before opening
 * MainActivity and finishing. On first use or after a version change, the task copies bundled
 * sample JPEG assets into the stitched directory and records each one as a finished task. It then
 * removes task rows whose state no longer matches the files on disk, the running process service
 * or the re-stitch queue. Next it retries failed shares and waits for the camera start-up flag. An
 * unsupported device just finishes after one second.
 */
package com.baidu.panocam.app.activity;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;

import com.baidu.util.Logger;
import com.baidu.common.util.ParamSigner;
import com.baidu.common.util.PreferenceUtil;
import com.baidu.panocam.R;
import com.baidu.panocam.app.activity.account.PromoManager;
import com.baidu.panocam.app.activity.poi.model.PoiInfo;
import com.baidu.panocam.app.beans.PhotoFileModel;
import com.baidu.panocam.app.push.PushManager;
import com.baidu.panocam.app.queue.restitch.ReStitchHelper;
import com.baidu.panocam.app.queue.service.ProcessServiceHolder;
import com.baidu.panocam.middleframe.database.DatabaseManager;
import com.baidu.panocam.middleframe.share.ShareHelper;
import com.baidu.panocam.middleframe.util.DeviceSupport;
import com.baidu.panocam.middleframe.util.IntentUtil;
import com.baidu.panocam.middleframe.util.StorageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class StartActivity extends BaseActivity {
    /**
     * Holds this activity so InitTask can reach system services and start MainActivity.
     */
    private Context context;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.start_page);
        context = this;

        if (DeviceSupport.isSupported(this)) {
            startup();

            // 初始化推送
            PushManager.getInstance().initPush(this);

            ShareHelper.share("", 1, false);

        } else {
            // On an unsupported device the start page stays visible for 1000 ms before the
            // activity finishes.
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            };
            new Handler().postDelayed(task, 1000);
        }
    }

    private void startup() {

        PromoManager.getInstance().fetchActivity(this);

        // Work runs off the main thread; onPostExecute then opens MainActivity on the main thread.
        new InitTask().execute();

    }

    /**
     * Copies every asset at the asset root whose name ends in "jpg" and saves a completed task row
     * for each one. It returns true only when the asset list and the name array are both non-null
     * and no IOException occurs. The task id is the asset's position in the full listing, while
     * picIndex counts only the JPEGs. For example, with assets [a.txt, b.jpg, c.jpg] the ids are 1
     * and 2, and the comments are aryName[0] and aryName[1]. JPEGs beyond aryName.length get a
     * null comment.
     */
    private boolean copySampleImages() {
        AssetManager assetManager = getAssets();
        InputStream in = null;
        OutputStream out = null;
        try {
            String[] files = assetManager.list("");
            String[] aryName = getResources().getStringArray(R.array.ary_default_pic_name);
            int picIndex = 0;

            if (files != null && aryName != null) {
                for (int i = 0; i < files.length; i++) {
                    if (files[i].endsWith("jpg")) {
                        in = assetManager.open(files[i]);
                        File outFile = new File(StorageManager.getInstance().getStitchedDir(), files[i]);
                        // An earlier copy is deleted first so the new copy fully replaces it.
                        if (outFile.exists()) {
                            outFile.delete();
                        }
                        out = new FileOutputStream(outFile);
                        copyStream(in, out);
                        in.close();
                        in = null;
                        out.flush();
                        out.close();
                        out = null;

                        PhotoFileModel fileModel = new PhotoFileModel();
                        fileModel.setTaskId(i);
                        fileModel.setFilePath(outFile.getAbsolutePath());
                        fileModel.setProgress(100);
                        fileModel.setStitchStatus(0);
                        fileModel.setTakeTime(Long.MIN_VALUE);
                        fileModel.setStartX(0);
                        fileModel.setOffsetX(360);
                        fileModel.setStartY(90);
                        fileModel.setOffsetY(180);

                        PoiInfo info = fileModel.getPoiInfo();
                        info.setStatus(-2);
                        String comment = null;
                        if (picIndex < aryName.length) {
                            comment = aryName[picIndex++];
                        }
                        info.setComment(comment);

                        String path = fileModel.getFilePath();
                        // Deleting by path before saving means a repeated copy, for example after
                        // a version update, replaces the old row instead of adding a second one.
                        DatabaseManager.getInstance().deleteByFilePath(path);
                        DatabaseManager.getInstance().saveTask(fileModel);
                    }
                }
                return true;
            }

        } catch (IOException e) {
            // Closes whichever stream was still open when the failure happened; the method then
            // returns false.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
        return false;
    }

    private void copyStream(InputStream in, OutputStream out) throws IOException {
        // Copies in 1 KB chunks until read returns -1; the caller flushes and closes both streams.
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }



    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public static boolean isFirstLaunch() {
        int versionCode = PreferenceUtil.getInt("versionCode");
        // Compares the stored version code against 3.
        return versionCode < 3;
    }

    /**
     * Stores the current version code as a side effect, so it returns true only on the first call
     * after the version changes.
     */
    private boolean checkVersionUpdated() {
        boolean isVersionUpdated = false;
        int currentCode = ParamSigner.getVersionCode();
        int versionCode = PreferenceUtil.getInt("versionCode");
        if (versionCode != currentCode) {
            PreferenceUtil.putInt("versionCode", currentCode);
            isVersionUpdated = true;
        }

        return isVersionUpdated;
    }

    class InitTask extends AsyncTask<Object, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Object... params) {

            // check new version and init data
            if (!PreferenceUtil.getBoolean("sharekey_copysample") || checkVersionUpdated()) {
                if (copySampleImages()) {
                    PreferenceUtil.putBoolean("sharekey_copysample", true);
                }
            }

            // init database data
            boolean serviceRunning = false;
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningServiceInfo> serviceList = null;
            try {
                // getRunningServices is wrapped in a try block; if it throws, the service is
                // treated as not running.
                serviceList = am.getRunningServices(Integer.MAX_VALUE);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (serviceList != null) {
                for (ActivityManager.RunningServiceInfo service : serviceList) {
                    if ("com.baidu.panocam.app.queue.service.ProcessService".equals(service.service.getClassName())) {
                        serviceRunning = true;
                    }
                }
            }

            // A row whose file is missing is deleted unless the re-stitch queue holds its id. With
            // status 1 and the service running, it is kept only while the service queue holds its
            // path or the re-stitch queue holds its id. A row whose file exists but has status 1
            // loses its id row unless the re-stitch queue holds that id.
            List<PhotoFileModel> fileModels = DatabaseManager.getInstance().loadAllTasks();
            for (PhotoFileModel fileModel : fileModels) {
                File file = new File(fileModel.getFilePath());
                if (!file.exists()) {
                    if (1 != fileModel.getStitchStatus() || !serviceRunning) {
                        if (!ReStitchHelper.containsTask(fileModel.getTaskId())) {
                            DatabaseManager.getInstance().deleteByFilePath(fileModel.getFilePath());
                            DatabaseManager.getInstance().deleteById(fileModel.getTaskId());
                        }
                    }
                    if (serviceRunning) {
                        boolean contained = ProcessServiceHolder.getInstance().containsStitchName(fileModel.getFilePath());
                        if (!contained && !ReStitchHelper.containsTask(fileModel.getTaskId())) {
                            DatabaseManager.getInstance().deleteByFilePath(fileModel.getFilePath());
                            DatabaseManager.getInstance().deleteById(fileModel.getTaskId());
                        }
                    }
                } else {
                    if (fileModel.getStitchStatus() == 1 && !ReStitchHelper.containsTask(fileModel.getTaskId())) {
                        DatabaseManager.getInstance().deleteById(fileModel.getTaskId());
                    }
                }
            }

            ShareHelper.retryFailed();

            // wait init camera finish
            boolean hasCamera = PreferenceUtil.getBoolean("has_backcam");
            if (hasCamera) {
                boolean bInitFinished = PreferenceUtil.isInitFinished("");
                while (!bInitFinished) {
                    Logger.debug("init not finish!!!!!");
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    bInitFinished = PreferenceUtil.isInitFinished("");

                    boolean canUseCamera = PreferenceUtil.getBooleanWithDefault("can_use_camera", true);
                    if (!canUseCamera) {
                        bInitFinished = true;
                    }
                }
            } else {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Always true, so onPostExecute always opens MainActivity.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            openMainActivity(result);
        }

        protected void openMainActivity(Boolean result) {
            if (result) {
                Intent intent = new Intent(context, MainActivity.class);
                // Preview launches pass the jobID and userID query parameters on to MainActivity;
                // finish then takes the start page off the back stack.
                if (IntentUtil.isPreview(getIntent())) {
                    intent.putExtra("preview", true);
                    intent.putExtra("jobID", IntentUtil.getQueryParam(getIntent(), "jobID"));
                    intent.putExtra("userID", IntentUtil.getQueryParam(getIntent(), "userID"));
                }
                startActivity(intent);
                finish();
            }
        }
    }

}
