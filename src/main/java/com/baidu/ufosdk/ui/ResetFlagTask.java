/*
 * Runnable that clears the activity's busy flag, reached through the holder.
 */
package com.baidu.ufosdk.ui;

final class ResetFlagTask implements Runnable {
    final ActivityHolder holder;

    ResetFlagTask(ActivityHolder outer) {
        holder = outer;
    }

    @Override
    public final void run() {
        holder.activity.busy = false;
    }
}
