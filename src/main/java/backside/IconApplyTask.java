/*
 * Posted to the UI queue by IconLoadCallback with the cover loaded for one uninstalled app. A null
 * bitmap shows the platform help icon instead. It then sets the title and makes the install button
 * open the store page. Finally it adds the row to the owner's apps container and shows the
 * container.
 */
package backside;

import android.graphics.Bitmap;
import android.view.View;

class IconApplyTask implements Runnable {
    final IconLoadCallback callback;
    final Bitmap bitmap;

    IconApplyTask(IconLoadCallback callback, Bitmap bitmap) {
        this.callback = callback;
        this.bitmap = bitmap;
    }

    public void run() {
        if (bitmap != null) {
            callback.loader.iconView.setImageBitmap(bitmap);
        } else {
            callback.loader.iconView.setImageResource(android.R.drawable.ic_menu_help);
        }

        callback.loader.titleView.setText(callback.loader.title);
        callback.loader.installButton.setOnClickListener(new StoreLinkClickListener(this));

        callback.loader.owner.appsContainer.addView(callback.loader.itemView);
        callback.loader.owner.appsContainer.setVisibility(callback.loader.owner.appsContainer.getChildCount() > 0 ? View.VISIBLE : View.GONE);
    }
}
