/*
 * Runs a runnable repeatedly on an Android CountDownTimer, once per tick at a 2-second interval
 * and once more in onFinish. Each call to create returns a new, independent timer.
 */
package com.baidu.panocam.app.push;

import android.os.CountDownTimer;

import com.baidu.util.Logger;

public class RetryTimer {

    int retryCount = 3;

    private static final String logTag = RetryTimer.class.getSimpleName();

    public RetryTimer() {
        this.retryCount = 3;
    }

    public static RetryTimer create(){
        return new RetryTimer();
    }

    // 每隔2秒执行一次runnable，持续retryCount * 2秒，结束时再执行一次
    public void runWithRetry(final Runnable runnable){
        // With retryCount 3 this is 3 × 2 × 1000 = 6000 ms, and ticks fire every 2000 ms within
        // that span.
        final int totalLong = retryCount * 2 * 1000;
        CountDownTimer countDownTimer = new CountDownTimer(totalLong, 2 * 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                runnable.run();
                Logger.log(logTag,"onTick");
            }

            @Override
            public void onFinish() {
                runnable.run();
                Logger.log(logTag,"onFinish");
            }
        };
        countDownTimer.start();
    }
}
