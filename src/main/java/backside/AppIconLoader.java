/*
 * Holds the views and data for one associated app that is not installed. When run, it asks
 * PassUtils to load the store cover image for the package. The result goes to an IconLoadCallback,
 * which posts an IconApplyTask that fills these views and adds the item to the owner's container.
 */
package backside;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import util.PassUtils;

class AppIconLoader implements Runnable {
    final BackSideDialog owner;
    final String packageName;
    final ImageView iconView;
    final TextView titleView;
    final String title;
    final Button installButton;
    final View itemView;

    AppIconLoader(BackSideDialog owner, String packageName, ImageView iconView, TextView titleView, String title, Button installButton, View itemView) {
        this.owner = owner;
        this.packageName = packageName;
        this.iconView = iconView;
        this.titleView = titleView;
        this.title = title;
        this.installButton = installButton;
        this.itemView = itemView;
    }

    @Override
    public void run() {
        PassUtils.loadPlayStoreCover(packageName, new IconLoadCallback(this));
    }
}
