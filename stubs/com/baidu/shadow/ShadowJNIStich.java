// Stand-in for the native stitching library behind JNIStich: writes the shots, pastes them into an equirectangular JPEG and reports back.
package com.baidu.shadow;

import com.baidu.panocam.middleframe.jni.JNIStich;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

@Implements(JNIStich.class)
public class ShadowJNIStich {
    /** Fallback fields of view in degrees while the camera's are still unknown (0). */
    static final float DEFAULT_HFOV = 43, DEFAULT_VFOV = 57;
    /** Width of the full-sphere canvas; its height is half of it. */
    static final int CANVAS_WIDTH = 1024;

    @RealObject
    private JNIStich realObject;

    private static int handles;
    private float hFov = DEFAULT_HFOV, vFov = DEFAULT_VFOV;
    private long taskId;
    /** Shots of the open session by index: path, 3x3 orientation and yaw in degrees. */
    private final Map<Integer, Shot> shots = new TreeMap<>();

    private static class Shot {
        String path;
        float[] matrix;
        float yaw;
    }

    @Implementation
    protected int init() {
        return ++handles;
    }

    /**
     * The shooting plan: [0] the pitch step between rows, [1] shots in the horizon row, [2] shots
     * in each of the rows above and below it.
     */
    @Implementation
    protected float[] initLayerNum(int addr, String tmpDir, float horViewAngle, float verViewAngle, int width, int height, float degree) {
        hFov = horViewAngle > 0 ? horViewAngle : DEFAULT_HFOV;
        vFov = verViewAngle > 0 ? verViewAngle : DEFAULT_VFOV;
        float rowStep = vFov * 0.8f;
        int horizon = (int) Math.ceil(360 / (hFov * 0.8f));
        int tilted = (int) Math.ceil(horizon * Math.cos(Math.toRadians(rowStep)));
        return new float[]{rowStep, horizon, tilted};
    }

    @Implementation
    protected void start(int addr, long taskId, String tmpDir) {
        synchronized (shots) {
            this.taskId = taskId;
            shots.clear();
        }
    }

    @Implementation
    protected void cancel(int addr) {
    }

    /** Writes the JPEG bytes of one shot to name. */
    @Implementation
    protected void setimage(int addr, String name, int w, int h, byte[] buffer, int len, int format) {
        File file = new File(name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(buffer, 0, len);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Implementation
    protected void procimage(int addr, String name, int encodeType, float[] gyroMatix, float adjPitch) {
        Shot shot = new Shot();
        shot.path = name;
        shot.matrix = gyroMatix.clone();
        shot.yaw = adjPitch;
        synchronized (shots) {
            shots.put(encodeType, shot);
        }
    }

    @Implementation
    protected void generateTile(int addr, String imageFile, String tmpDir) {
        new File(tmpDir).mkdirs();
    }

    /**
     * Pastes every readable shot onto a full-sphere canvas by its yaw and pitch, keeps the covered
     * part and writes it to resultFile. Progress goes 0, 50, crop angles, 100; without a readable
     * shot it stops after 0 and writes nothing.
     */
    @Implementation
    protected void stitch(int addr, int numPictures, String resultFile, String tmpDir) {
        long id;
        Shot[] list;
        synchronized (shots) {
            id = taskId;
            list = shots.values().toArray(new Shot[0]);
        }
        realObject.onStitichUpdate(id, 0);
        int width = CANVAS_WIDTH, height = CANVAS_WIDTH / 2;
        BufferedImage canvas = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = canvas.createGraphics();
        boolean[] columns = new boolean[width];
        int top = height, bottom = 0, pasted = 0;
        int shotW = Math.max(1, Math.round(hFov / 360 * width)), shotH = Math.max(1, Math.round(vFov / 180 * height));
        float firstYaw = list.length > 0 ? list[0].yaw : 0;
        for (int i = 0; i < list.length && i < numPictures; i++) {
            BufferedImage img = read(list[i].path);
            if (img == null) {
                continue;
            }
            // The view matrix holds minus the sine of the pitch: a phone tilted up gives a negative [7].
            float pitch = (float) Math.toDegrees(Math.asin(Math.max(-1, Math.min(1, -list[i].matrix[7]))));
            float yaw = ((list[i].yaw - firstYaw) % 360 + 360) % 360;
            int left = Math.round((180 + yaw) / 360 * width) - shotW / 2;
            int y = Math.round((90 - pitch) / 180 * height) - shotH / 2;
            for (int shift = -width; shift <= width; shift += width) {
                g.drawImage(img, left + shift, y, shotW, shotH, null);
            }
            for (int x = 0; x < shotW; x++) {
                columns[((left + x) % width + width) % width] = true;
            }
            top = Math.max(0, Math.min(top, y));
            bottom = Math.min(height, Math.max(bottom, y + shotH));
            if (++pasted == 1) {
                realObject.onStitichUpdate(id, 50);
            }
        }
        g.dispose();
        if (pasted == 0) {
            return;
        }
        // The kept columns start after the widest uncovered gap, wrapping round the canvas.
        int gapStart = 0, gapLen = 0;
        for (int x = 0; x < width; x++) {
            int len = 0;
            while (len < width && !columns[(x + len) % width]) {
                len++;
            }
            if (len > gapLen) {
                gapLen = len;
                gapStart = x;
            }
        }
        int keptW = width - gapLen, firstColumn = (gapStart + gapLen) % width;
        BufferedImage result = new BufferedImage(keptW, bottom - top, BufferedImage.TYPE_INT_RGB);
        Graphics2D rg = result.createGraphics();
        rg.drawImage(canvas, -firstColumn, -top, null);
        rg.drawImage(canvas, width - firstColumn, -top, null);
        rg.dispose();
        File out = new File(resultFile);
        out.getParentFile().mkdirs();
        new File(tmpDir).mkdirs();
        try {
            ImageIO.write(result, "jpg", out);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        realObject.onGetCropPixel(id, Math.round(keptW * 360f / width), Math.round(90 - top * 180f / height),
                Math.round((bottom - top) * 180f / height));
        realObject.onStitichUpdate(id, 100);
    }

    private static BufferedImage read(String path) {
        try {
            return ImageIO.read(new File(path));
        } catch (IOException e) {
            return null;
        }
    }
}
