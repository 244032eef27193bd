package com.baidu.panocam.album;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.baidu.panocam.app.activity.account.ProfileManager;
import com.baidu.panocam.app.beans.PhotoFileModel;
import com.baidu.panocam.middleframe.database.DatabaseManager;
import com.baidu.panocam.middleframe.util.StorageManager;
import com.baidu.panocam.stub.PaiServer;
import com.baidu.sapi2.SapiWebView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/** What the album tests share: stored panoramas, waiting on the main looper, a signed-in user. */
final class AlbumTestSupport {
    static final String BDUSS = "album-bduss";
    static final String UID = "2001";

    private AlbumTestSupport() {
    }

    /** Runs the main looper until the condition holds, or fails after fifteen seconds. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * A stitched panorama in the album: a small JPEG in the stitched folder and its database row.
     * A null place leaves the row without place and comment.
     */
    static PhotoFileModel storePanorama(long taskId, int stitchStatus, int progress, String place, String comment)
            throws IOException {
        File file = new File(StorageManager.getInstance().getStitchedDir(), "pano" + taskId + ".jpg");
        file.getParentFile().mkdirs();
        BufferedImage img = new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < img.getWidth(); x++) {
            for (int y = 0; y < img.getHeight(); y++) {
                img.setRGB(x, y, Color.getHSBColor(taskId % 7 / 7f, 0.6f, 0.9f).getRGB());
            }
        }
        ImageIO.write(img, "jpg", file);

        PhotoFileModel model = new PhotoFileModel();
        model.setTaskId(taskId);
        model.setFilePath(file.getAbsolutePath());
        model.setTakeTime(taskId);
        model.setStitchStatus(stitchStatus);
        model.setProgress(progress);
        model.setStartX(0);
        model.setOffsetX(360);
        model.setStartY(90);
        model.setOffsetY(180);
        model.getPoiInfo().setId(taskId);
        if (place != null) {
            model.getPoiInfo().setName(place);
            model.getPoiInfo().setAddress("北京市海淀区");
            model.getPoiInfo().setComment(comment);
            model.getPoiInfo().setLat(39.9999);
            model.getPoiInfo().setLng(116.2755);
        }
        DatabaseManager.getInstance().saveTask(model);
        return DatabaseManager.getInstance().findTaskById(taskId);
    }

    /**
     * Starts the stand-in server on a copy of its data set in which one file has other content,
     * and returns the copy's folder (the caller deletes it and clears the property).
     */
    static File startServerWith(String fileName, String content) throws Exception {
        File dir = Files.createTempDirectory("album-data").toFile();
        for (File f : new File(PaiServer.DEFAULT_DATA).listFiles()) {
            Files.copy(f.toPath(), new File(dir, f.getName()).toPath());
        }
        Files.write(new File(dir, fileName).toPath(), content.getBytes(StandardCharsets.UTF_8));
        System.setProperty(PaiServer.DATA_PROPERTY, dir.getAbsolutePath());
        PaiServer.start(0);
        return dir;
    }

    /**
     * Closes a screen so it leaves the event bus. A Theta manager left behind by an earlier test
     * that never closed its album tab belongs to that test's (gone) app and cannot let go of its
     * receiver there; that is not this screen's doing.
     */
    static void close(ActivityController<?> screen) {
        try {
            screen.destroy();
        } catch (IllegalArgumentException leftByAnotherTest) {
            // "Receiver not registered" from that manager
        }
    }

    /** Signs a user in through the sign-in page stand-in; the stand-in server knows the user. */
    static void signIn() {
        PaiServer.store().seedUser(BDUSS, UID, "album tester");
        new SapiWebView(RuntimeEnvironment.getApplication()).signIn(BDUSS, UID, "album tester", "");
        ProfileManager.getInstance().init(RuntimeEnvironment.getApplication(), null);
    }
}
