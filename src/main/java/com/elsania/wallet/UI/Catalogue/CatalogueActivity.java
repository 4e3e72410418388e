package com.elsania.wallet.UI.Catalogue;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.elsania.wallet.R;

import app.catalogue.CatalogueDetailFragment;
import app.catalogue.CatalogueFragment;

import pass.CatalogueItem;

/**
 * Screen of passes offered by the relay server. Hosts CatalogueFragment in its content view; an
 * item's details are laid over the list and taken off again by Back.
 */
public class CatalogueActivity extends AppCompatActivity {

    /**
     * Called by MainActivity once the connectivity check has passed.
     */
    public static void open(Context context) {
        Intent intent = new Intent(context, CatalogueActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.menuCatalogue);
        ActionBar ab = getSupportActionBar();
        if (ab != null) ab.setDisplayHomeAsUpEnabled(true);

        // After a recreation the fragment manager restores the fragments itself.
        if (savedInstanceState == null) {
            // The tag "CATALOGUE" is what showItemDetails looks up to hide the list.
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, CatalogueFragment.newInstance(), "CATALOGUE")
                    .commit();
        }
    }

    /**
     * The list is hidden rather than replaced, so its adapter (and the Realm it holds) lives on
     * until the list fragment itself is destroyed.
     */
    public void showItemDetails(CatalogueItem item) {
        FragmentManager fm = getSupportFragmentManager();
        // A commit after the state was saved would throw, so such a tap is ignored.
        if (fm.isStateSaved()) return;
        CatalogueDetailFragment details = new CatalogueDetailFragment();
        details.item = item;
        Fragment list = fm.findFragmentByTag("CATALOGUE");
        androidx.fragment.app.FragmentTransaction transaction = fm.beginTransaction();
        if (list != null) transaction.hide(list);
        // The back stack entry lets Back remove the details and show the hidden list again.
        transaction.add(android.R.id.content, details, "CATALOGUE_DETAILS")
                .addToBackStack("CATALOGUE_DETAILS")
                .commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The Up arrow behaves as Back: it pops the details, or leaves the screen from the
            // list.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
