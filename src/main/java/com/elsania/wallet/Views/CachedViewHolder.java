package com.elsania.wallet.Views;

import android.view.View;

import pass.PassFields;

import app.drive.DrawerCache;

/**
 * Picks the DrawerCache key for a field view and the cached view to reuse, if any.
 */
class CachedViewHolder {
    private View cachedView;
    private final String cacheKey;

    public CachedViewHolder(View v,PassFields field,String passTypeIdentifierAlias)  {
        String tag;
        if (v.getParent() == null) {
            tag = "";
        } else {
            // Brace groups are removed so the parent's text gives a stable tag.
            tag = v.getParent().toString().replaceAll("\\{.*?\\}", "");  // Remove numbers in the middle
        }

        String hash = PassDrawer.buildPassHash(field, passTypeIdentifierAlias, tag);
        String fragmentHash = PassDrawer.buildPassHash(field, passTypeIdentifierAlias, "fragment");
        // A detached view with a normal entry drops that entry and moves to the "fragment" key
        // with no cached view.
        if (tag.equals("") && DrawerCache.getInstance().contains(hash)) {
            DrawerCache.getInstance().remove(hash);
            cacheKey = fragmentHash;
        }  else if (tag.equals("") && DrawerCache.getInstance().contains(fragmentHash)) {
            // We are trying to add a fragment that is already added somewhere's else
            cachedView = DrawerCache.getInstance().get(fragmentHash);
            cacheKey = fragmentHash;
        } else if (!tag.equals("") && DrawerCache.getInstance().contains(hash)) {
            cachedView = DrawerCache.getInstance().get(hash);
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
