/*
 * When the install button is tapped, logs event 17 for the owning dialog's pass and opens the
 * store page for the loader's package. It first tries the market URI. If no activity handles that,
 * it falls back to the web page URL for the same package.
 */
package backside;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import pass.PassEvent;

class StoreLinkClickListener implements View.OnClickListener {
    final IconApplyTask task;

    StoreLinkClickListener(IconApplyTask task) {
        this.task = task;
    }

    @Override
    public void onClick(View v) {
        PassEvent.insertEventForPass(17, task.callback.loader.owner.passTypeIdentifier,
                task.callback.loader.owner.serialNumber);
        try {
            task.callback.loader.owner.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + task.callback.loader.packageName)));
        } catch (ActivityNotFoundException anf) {
            task.callback.loader.owner.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + task.callback.loader.packageName)));
        }
    }
}
