package com.baidu.panocam.middleframe.socialisation.sina;

import android.content.Context;
import android.content.Intent;

import de.greenrobot.event.EventBus;

import com.baidu.panocam.middleframe.socialisation.ShareBase;
import com.baidu.panocam.middleframe.socialisation.ShareEvent;
import com.baidu.panocam.middleframe.socialisation.ShareObject;

public class SinaShareStarter extends ShareBase {

    public SinaShareStarter(Context c) {
        super(c);
    }

    public void share(ShareObject so) {
        Intent intent = new Intent(context, SinaShareActivity.class);
        // The key data must match what SinaShareActivity reads.
        intent.putExtra("data", so);
        try {
            // A failed launch is only logged; no ShareEvent follows.
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One starter serves one share: it leaves the bus with its result, so a later share's result
     * does not reach it again.
     */
    @Override
    public void onEventMainThread(ShareEvent event) {
        EventBus.getDefault().unregister(this);
        super.onEventMainThread(event);
    }

}
