/*
 * Picks the DrawerCache key for a pass view and, when one exists, a cached view to reuse. The
 * choice depends on whether the view already has a parent and which entries the cache holds.
 */
package com.elsania.wallet.Views;

import android.view.View;

import pass.PassData;

import app.drive.DrawerCache;

class CachedViewHolder {
    private View cachedView;
    private final String cacheKey;

    public CachedViewHolder(View v,PassData passInfo,String layoutVariant)  {
        String tag;
        if (v.getParent() == null) {
            tag = "";
        } else {
            // The parent's toString with every {...} section removed acts as a placement tag. A
            // view without a parent gets the empty tag.
            tag = v.getParent().toString().replaceAll("\\{.*?\\}", "");  // Remove numbers in the middle
        }

        String hash = PassDrawer.buildPassHash(passInfo, layoutVariant, tag);
        String fragmentHash = PassDrawer.buildPassHash(passInfo, layoutVariant, "fragment");
        // Four cases: no parent and a hash entry drops that entry and uses the fragment key with
        // no view. No parent and a fragment entry reuses the fragment view. A parent and a hash
        // entry reuses that view. Anything else uses the hash key, and getCachedView returns null.
        if (tag.equals("") && DrawerCache.getInstance().hasView(hash)) {
            DrawerCache.getInstance().removeView(hash);
            cacheKey = fragmentHash;
        }  else if (tag.equals("") && DrawerCache.getInstance().hasView(fragmentHash)) {
            // We are trying to add a fragment that is already added somewhere's else
            cachedView = DrawerCache.getInstance().getView(fragmentHash);
            cacheKey = fragmentHash;
        } else if (!tag.equals("") && DrawerCache.getInstance().hasView(hash)) {
            cachedView = DrawerCache.getInstance().getView(hash);
            cacheKey = hash;
        } else {
            cacheKey = hash;
        }
    }

    public String getCacheKey() {
        return cacheKey;
    }

    public View getCachedView() {
        return cachedView;
    }

}
