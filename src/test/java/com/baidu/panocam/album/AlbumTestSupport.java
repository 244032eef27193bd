package com.baidu.panocam.album;

import com.baidu.libs.LibsTestSupport;
import com.baidu.panocam.app.beans.PhotoFileModel;
import com.baidu.panocam.middleframe.database.DatabaseManager;
import com.baidu.panocam.middleframe.util.StorageManager;
import com.baidu.panocam.stub.PaiServer;
import com.baidu.shadow.ShadowCameraDevice;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** What the album tests share (and the task tests too): stored panoramas, a changed data set, a signed-in user. */
public final class AlbumTestSupport {
    static final String BDUSS = "album-bduss";
    static final String UID = "2001";

    private AlbumTestSupport() {
    }

    /**
     * A stitched panorama in the album: a small JPEG in the stitched folder and its database row.
     * A null place leaves the row without place and comment.
     */
    public static PhotoFileModel storePanorama(long taskId, int stitchStatus, int progress, String place, String comment)
            throws IOException {
        File file = new File(StorageManager.getInstance().getStitchedDir(), "pano" + taskId + ".jpg");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), ShadowCameraDevice.jpeg(Color.getHSBColor(taskId % 7 / 7f, 0.6f, 0.9f), 64, 32));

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
     * Starts the stand-in server on a copy of its data set in which one file has other content
     * (the copy goes when the JVM exits; the caller clears the property).
     */
    public static void startServerWith(String fileName, String content) throws Exception {
        File dir = Files.createTempDirectory("stub-data").toFile();
        dir.deleteOnExit();
        for (File f : new File(PaiServer.DEFAULT_DATA).listFiles()) {
            File copy = new File(dir, f.getName());
            Files.copy(f.toPath(), copy.toPath());
            copy.deleteOnExit();
        }
        Files.write(new File(dir, fileName).toPath(), content.getBytes(StandardCharsets.UTF_8));
        System.setProperty(PaiServer.DATA_PROPERTY, dir.getAbsolutePath());
        PaiServer.start(0);
    }

    /** Signs a user in through the sign-in page stand-in; the stand-in server knows the user. */
    static void signIn() {
        PaiServer.store().seedUser(BDUSS, UID, "album tester");
        LibsTestSupport.signIn(BDUSS, UID, "album tester");
    }
}
