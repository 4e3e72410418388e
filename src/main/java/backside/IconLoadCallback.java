/*
 * Passes the loaded bitmap unchanged, including null, to an IconApplyTask posted on the UI queue,
 * because views may only change there.
 */
package backside;

import android.graphics.Bitmap;

import util.PassUtils;
import util.ResultCallback;

class IconLoadCallback implements ResultCallback<Bitmap> {
    final AppIconLoader loader;

    IconLoadCallback(AppIconLoader loader) {
        this.loader = loader;
    }

    @Override
    public void onResult(Bitmap result) {
        PassUtils.postOnUi(new IconApplyTask(this, result), 0);
    }
}
