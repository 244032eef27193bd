/*
 * Starts SinaShareActivity with the ShareObject under the "data" extra that the activity reads.
 * Results come back through the ShareEvent handling inherited from ShareBase, so setListener must
 * be called before share or the result is missed.
 */
package com.baidu.panocam.middleframe.socialisation.sina;

import android.content.Context;
import android.content.Intent;

import com.baidu.panocam.middleframe.socialisation.ShareBase;
import com.baidu.panocam.middleframe.socialisation.ShareObject;

public class SinaShareStarter extends ShareBase {

    public SinaShareStarter(Context c) {
        super(c);
    }

    public void share(ShareObject so) {
        Intent intent = new Intent(context, SinaShareActivity.class);
        intent.putExtra("data", so);
        // A failure to start the activity is only printed, so no ShareEvent follows and the
        // listener is never called.
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
