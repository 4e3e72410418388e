/*
 * Ends a pass refresh on its own thread once the activity's pingCount reaches 7, counting in
 * one-second steps; events that reset pingCount to 0 lengthen the wait.
 */
package com.elsania.wallet;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import util.PassUtils;

class RefreshWaitTask implements Runnable {
    final MainActivity activity;

    RefreshWaitTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // counts seconds until the ping counter reaches 7, then ends the refresh
        while(activity.pingCount < 7) {
            try {
                Thread.sleep(1000);
                activity.pingCount++;
            } catch (InterruptedException e) {
                Log.d("RefreshPasses", "Refresh waiting thread interrupted, count=" + activity.pingCount);
            }
        }
        // The drawer stays locked only when the refresh was narrowed to one pass.
        activity.postMenuEnabled(true);
        activity.setDrawerLockedState(activity.hasSerialFilter);
        PassUtils.postOnUi(this::showRefreshResult,0);
    }

    private void showRefreshResult() {
        activity.swipeRefresh.setRefreshing(false);
        activity.passStack.setInRefresh(false);
        // The toast with passCount is skipped while the activity is finishing.
        if (!activity.isFinishing()) {
            Context ctx = activity.getApplicationContext();
            String resultMessage = activity.getString(R.string.strRefreshedPasses, activity.passCount);
            Toast refreshedToast = Toast.makeText(ctx, resultMessage, Toast.LENGTH_LONG);
            refreshedToast.show();
        }
    }
}
