/*
 * Shows live frames from a connected Theta camera and lets the user keep one as a shot. onCreate
 * gets the connecter from ThetaCameraManager and registers a preview listener. Each frame is
 * stored in previewBitmap, and a post to the main-thread Handler puts it in the view. Pressing
 * shoot posts a ThetaPlaceholder event, saves the latest frame to the cache folder on a new
 * thread, and closes the screen.
 */
package com.baidu.panocam.app.activity.theta;

import de.greenrobot.event.EventBus;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.baidu.common.util.ParamSigner;
import com.baidu.panocam.R;
import com.baidu.panocam.app.activity.BaseActivity;
import com.baidu.panocam.app.activity.theta.event.ThetaPlaceholder;
import com.baidu.panocam.middleframe.util.BitmapUtil;
import com.baidu.panocam.middleframe.util.StorageManager;
import com.baidu.ui.meterial.view.ImageViewMt;
import com.baidu.ui.meterial.view.TextViewMt;

public class ThetaPreviewActivity extends BaseActivity {

    public final static String TAG = ThetaPreviewActivity.class.getSimpleName();

    //************************* Views **************************
    //Shoot Button
    private ImageViewMt shootButton;
    //image view
    private ImageView previewView;

    //************************* Members **************************
    //Theta camera control and connecter
    private ThetaCameraManager controller;
    private ThetaConnecter device;

    /**
     * Created during construction, so its posts run on the main thread, where views may be
     * changed.
     */
    private Handler handler = new Handler();

    private Bitmap previewBitmap;

    /**
     * Cleared on the first tap so that repeated taps before finish takes effect do not post or
     * save twice.
     */
    boolean shootEnabled = true;
    //************************* Overrides **************************

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_theta);

        //bind views
        shootButton = (ImageViewMt) findViewById(R.id.bn_shoot);
        //bind listener
        shootButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (shootEnabled) {

                    shootEnabled = false;

                    EventBus.getDefault().post(new ThetaPlaceholder());
                    //save bitmap
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Saves whatever frame previewBitmap holds when the thread runs, under
                            // the name TAG in the storage cache folder.
                            BitmapUtil.saveBitmap(previewBitmap, StorageManager.getInstance().getCacheDir(), TAG);
                        }
                    }).start();

                    finish();
                }
            }
        });

        TextViewMt bnExit = (TextViewMt) findViewById(R.id.theta_preview_exit);
        bnExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                finish();
            }
        });

        //bind views
        previewView = (ImageView) findViewById(R.id.iv_preview);

        //theta init
        controller = ThetaCameraManager.getInstance(this);
        device = controller.getConnecter();
        // Without a connecter there is nothing to preview, so the screen closes at once.
        if (device == null) {
            finish();
        } else {
            device.setPreviewListener(previewListener);

            //fit the preview to the screen width
            int previewwidth = ParamSigner.getScreenWidth();

            //aspect ratio is 2:1
            int previewheight = previewwidth / 2;

            // The view is sized to a 2:1 box as wide as the screen; a 1080 px wide screen gives a
            // 1080 by 540 preview.
            ViewGroup.LayoutParams lps = previewView.getLayoutParams();
            lps.height = previewheight;
            lps.width = previewwidth;

            previewView.setLayoutParams(lps);
        }
    }

    @Override
    protected void onDestroy() {
        // Drops pending frame posts so that none touch the view after destroy.
        handler.removeCallbacksAndMessages(null);

        if (device != null) {
            device.connect();
            device = null;
        }

        super.onDestroy();
    }

    private ThetaConnecter.PreviewListener previewListener = new ThetaConnecter.PreviewListener() {
        @Override
        public void onFrame(final Bitmap bitmap) {
            // The field is read again inside the post, so when frames arrive faster than the main
            // thread runs, each post shows the newest frame.
            previewBitmap = bitmap;

            handler.post(new Runnable() {
                @Override
                public void run() {
                    previewView.setImageBitmap(previewBitmap);
                }
            });
        }
    };
}
