package com.elsania.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elsania.wallet.UI.Catalogue.CatalogueActivity;
import com.google.android.material.navigation.NavigationView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pass.CatalogueItem;
import pass.Pass;
import standin.server.PassKitServer;
import standin.server.RelayServer;

@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {
    private RelayServer relay;
    private final PassKitServer passKit = new PassKitServer().start();

    @Before
    public void startRelay() throws Exception {
        relay = AppLauncher.startRelay();
        File dir = AppWallet.appContext.getCacheDir();
        passKit.putPass(PassFiles.pass(dir, "storeCard", "pass.test.catalogue", "C1"));
        relay.addCatalogueItem(new JSONObject().put("title", "Plain club").put("description", "A plain card")
                .put("longDescription", "Plain, long").put("featured", false)
                .put("passUrl", passKit.downloadUrl("pass.test.catalogue", "C0")));
        relay.addCatalogueItem(new JSONObject().put("title", "Gold club").put("description", "Points on every visit")
                .put("longDescription", "Gold, long").put("url", "https://example.com/gold").put("featured", true)
                .put("passUrl", passKit.downloadUrl("pass.test.catalogue", "C1")));
    }

    @After
    public void stopServers() {
        relay.stop();
        passKit.stop();
    }

    /** Opens the catalogue from the navigation drawer and waits for its list. */
    private static ListView openCatalogue() {
        MainActivity main = AppLauncher.startMain();
        NavigationView nav = main.findViewById(R.id.nav_view);
        // Calls the activity's handler directly with the drawer's menu item, as a tap in the
        // drawer would.
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.availableCardsMenu));
        CatalogueActivity catalogue = (CatalogueActivity) AppLauncher.follow(main, CatalogueActivity.class);
        ListView list = catalogue.findViewById(R.id.catalogueListView);
        // One row per item added in startRelay; the list fills in only after the relay answers.
        AppLauncher.waitFor(() -> list.getChildCount() == 2);
        return list;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsTheServersItemsFeaturedFirst() {
        ListView list = openCatalogue();
        // Gold club is added second but shown first because it is featured.
        assertEquals("Gold club", text(list.getChildAt(0), R.id.titleLabel));
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.featuredLabelContainer).getVisibility());
        assertEquals("Plain club", text(list.getChildAt(1), R.id.titleLabel));
    }

    @Test
    public void installStoresTheItemsPass() {
        ListView list = openCatalogue();
        list.getChildAt(0).findViewById(R.id.installButton).performClick();
        String done = list.getContext().getString(R.string.strImportComplete);
        // The install is finished when the import-complete toast appears; the pass must then be in
        // the database.
        AppLauncher.waitFor(() -> done.equals(ShadowToast.getTextOfLatestToast()));
        assertNotNull(Pass.findBySerialAndPassType("pass.test.catalogue", "C1"));
    }

    @Test
    public void installOfAMissingPassClosesTheImportDialog() {
        ListView list = openCatalogue();
        // Row 1 is the plain item, whose pass URL has no pass behind it at the web service.
        list.getChildAt(1).findViewById(R.id.installButton).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        // The progress dialog shows at once and must close by itself when the download fails.
        assertEquals(true, progress.isShowing());
        AppLauncher.waitFor(() -> !progress.isShowing());
    }

    @Test
    public void detailsRestoredWithoutTheirItemOpenNothing() {
        // Details are shown for an empty item and the activity is recreated, so the fragment comes
        // back without the item it was opened for.
        ActivityController<CatalogueActivity> controller = Robolectric.buildActivity(CatalogueActivity.class).setup();
        controller.get().showItemDetails(new CatalogueItem());
        controller.recreate();
        CatalogueActivity catalogue = controller.get();
        AppLauncher.waitFor(() -> catalogue.getSupportFragmentManager().findFragmentByTag("CATALOGUE_DETAILS") != null);
        catalogue.getSupportFragmentManager().findFragmentByTag("CATALOGUE_DETAILS").getView().findViewById(R.id.openURLButton).performClick();
        // With no item behind it, the URL button starts no activity.
        assertNull(shadowOf(catalogue).getNextStartedActivity());
    }

    @Test
    public void detailsShowTheItemsTitleAndDescription() {
        ListView list = openCatalogue();
        View row = list.getChildAt(0);
        row.findViewById(R.id.openDetailsButton).performClick();
        // openDetailsButton then showMoreButton on the featured row lead to its details fragment.
        row.findViewById(R.id.showMoreButton).performClick();
        CatalogueActivity catalogue = (CatalogueActivity) list.getContext();
        AppLauncher.waitFor(() -> catalogue.getSupportFragmentManager().findFragmentByTag("CATALOGUE_DETAILS") != null);
        View details = catalogue.getSupportFragmentManager().findFragmentByTag("CATALOGUE_DETAILS").getView();
        assertEquals("Gold club", text(details, R.id.titleLabel));
        // longDesc shows the item's description, "Points on every visit", not its longDescription.
        assertEquals("Points on every visit", text(details, R.id.longDesc));
        details.findViewById(R.id.openURLButton).performClick();
        Intent page = shadowOf(catalogue).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://example.com/gold", page.getDataString());
    }

    @Test
    public void pullToRefreshShowsTheServersNewItems() throws Exception {
        ListView list = openCatalogue();
        // Added after the list loaded, so it appears only if the refresh asks the relay again.
        relay.addCatalogueItem(new JSONObject().put("title", "New club").put("featured", false));
        SwipeRefreshLayout refresh = ((Activity) list.getContext()).findViewById(R.id.refreshLayout);
        AppLauncher.pullToRefresh(refresh);
        // Not featured, so it goes after the two others, at index 2.
        AppLauncher.waitFor(() -> list.getChildCount() == 3);
        assertEquals("New club", text(list.getChildAt(2), R.id.titleLabel));
    }
}
