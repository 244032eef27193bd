package com.baidu.pano.util;

import com.baidu.panocam.PanoApplication;
import com.baidu.panocam.app.queue.TaskDispatcher;
import com.baidu.panocam.app.queue.restitch.ReStitchHelper;

/**
 * Start-up work of the stitch queue: the dispatcher gets the context it starts the stitch service
 * with, and the saved re-stitch tasks are loaded.
 */
public class StartupTasks {

    public static void run() {
        TaskDispatcher.getInstance().setContext(PanoApplication.getContext());
        ReStitchHelper.loadTasks();
    }
}
