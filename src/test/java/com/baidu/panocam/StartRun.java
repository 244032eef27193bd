/*
 * Runs the app from a launcher intent through StartActivity to MainActivity under native graphics,
 * with one panorama stored before launch. It then prints the visible texts and whether the album
 * row shows a bitmap, and saves the decor view as target/start-screen.png. The run prints results
 * instead of asserting them, except that it fails when StartActivity starts nothing. printTexts
 * walks the view tree recursively and skips any subtree that is not shown.
 */
package com.baidu.panocam;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.panocam.app.activity.MainActivity;
import com.baidu.panocam.album.AlbumTestSupport;
import com.baidu.panocam.app.activity.StartActivity;
import com.baidu.panocam.stub.PaiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command: runs the app from its launcher in Robolectric against the stand-in server,
 * follows StartActivity to MainActivity with one panorama already stored, prints the texts on screen,
 * whether the album row shows that panorama's picture, and writes target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRun {

    @Test
    public void run() throws Exception {
        // Native graphics used first on a worker thread (the image loader) can abort the JVM: use it here once.
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).recycle();
        // The panorama is stored after the server starts and before StartActivity is built, so it
        // is already in the album's data when MainActivity loads.
        System.out.println("stand-in server: " + PaiServer.start(0));
        AlbumTestSupport.storePanorama(1L, 0, 100, "颐和园", "昆明湖");
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.baidu.panocam", StartActivity.class.getName());
        StartActivity start = Robolectric.buildActivity(StartActivity.class, launch).setup().get();
        Intent next = null;
        // Up to 300 tries of 50 ms, about 15 seconds, before the run gives up with an
        // AssertionError.
        for (int i = 0; i < 300 && next == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            next = shadowOf(start).getNextStartedActivity();
        }
        if (next == null) {
            throw new AssertionError("StartActivity opened nothing");
        }
        System.out.println("StartActivity -> " + next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Twenty 50 ms idles, about one second, give asynchronous loads such as the album picture
        // time to post their results before the screen is read.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        View root = main.getWindow().getDecorView();
        System.out.println("Visible texts:");
        printTexts(root);
        // When the row is absent, no drawable is read and the picture is reported as not shown.
        // The same report covers a drawable that is not a BitmapDrawable.
        ImageView row = (ImageView) root.findViewById(R.id.photo_item_photo);
        Object picture = row == null ? null : row.getDrawable();
        System.out.println("Album row picture: " + (picture instanceof BitmapDrawable
                ? "the stored panorama, " + ((BitmapDrawable) picture).getBitmap().getWidth() + " px wide"
                : "not shown"));
        // Before layout the decor view can report a zero size, and createBitmap rejects zero
        // dimensions, so 480 by 800 is used instead.
        int w = root.getWidth() > 0 ? root.getWidth() : 480;
        int h = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target", "start-screen.png");
        // mkdirs creates the target directory when it does not exist, so the write works from a
        // clean checkout.
        out.getParentFile().mkdirs();
        FileOutputStream stream = new FileOutputStream(out);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        stream.close();
        System.out.println("Screenshot: " + out.getAbsolutePath());
        PaiServer.stop();
    }

    private static void printTexts(View view) {
        // A view that is not shown hides its whole subtree, so returning here skips all of its
        // children.
        if (!view.isShown()) {
            return;
        }
        // getGlobalVisibleRect returns false for a text view with no visible area, so only texts
        // that can be seen are printed, and blank ones are skipped as well.
        if (view instanceof TextView && view.getGlobalVisibleRect(new Rect())) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                System.out.println("  " + text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
