package com.baidu.panocam.app.activity.camera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.baidu.panocam.app.queue.service.ProcessService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.function.BooleanSupplier;

/** What the camera tests share: the stitch service run by hand. */
public class CameraTestSupport {
    private ServiceController<ProcessService> service;
    private int startId;

    /** Delivers every startService the app made to one ProcessService, created on the first. */
    void pumpService() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.buildService(ProcessService.class, intent).create();
            }
            service.get().onStartCommand(intent, 0, ++startId);
        }
    }

    /** Runs the main looper and the service until done holds, or fails after ten seconds. */
    void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            pumpService();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        if (!done.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    void stopService() {
        if (service != null) {
            service.destroy();
        }
    }
}
