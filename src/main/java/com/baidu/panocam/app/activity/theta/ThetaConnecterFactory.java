/*
 * Builds a camera link from a numeric type: 1 gives an HTTP camera and 2 a PTP camera. Any other
 * value, for example 7, falls back to the HTTP camera, so the result is never null.
 */
package com.baidu.panocam.app.activity.theta;

import android.content.Context;

import com.baidu.panocam.app.activity.theta.camera.HttpThetaCamera;
import com.baidu.panocam.app.activity.theta.camera.PtpThetaCamera;

public class ThetaConnecterFactory {

    private static final String TAG = ThetaConnecterFactory.class.getSimpleName();

    public static ThetaConnecter create(Context context, int thetaType) {

        ThetaConnecter connecter = null;

        switch (thetaType) {
            case 1:
                connecter = new HttpThetaCamera(context);
                break;
            case 2:
                connecter = new PtpThetaCamera(context);
                break;
        }

        if (connecter == null) {
            connecter = new HttpThetaCamera(context);
        }

        return connecter;

    }


}
