/*
 * Shows the back of a stored pass in a full-screen dialog: its description, back fields,
 * associated apps, signature status, and switches for updates and geofencing. setPass loads the
 * parsed pass, and onViewCreated renders it through refreshViews. Without setPass or a passDrawer,
 * that content is skipped. The view references, the Realm instance and the pass record found in
 * populateBackFields are shared by the listeners and lifecycle methods. Switch changes are written
 * back only in onStop. EventBus delivers newly saved passes, which replace the parsed data and
 * redraw the views when their identifiers match the drawer's.
 */
package backside;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import base.BaseDialogFragment;

import com.elsania.wallet.AppWallet;
import com.elsania.wallet.Common.Event;
import com.elsania.wallet.R;
import com.elsania.wallet.Views.PassDrawer;

import util.DateUtils;
import util.PassUtils;

import io.realm.Realm;

import java.io.File;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.drive.NotificationController;
import app.drive.PassSyncer;
import app.drive.PushManager;

import pass.Pass;
import pass.PassEvent;
import pass.PassParser;

import store.LocalPassStore;

public class BackSideDialog extends BaseDialogFragment {
    /**
     * Set from outside before the view is built. refreshViews does nothing while it is null. Its
     * identifiers drive the Realm lookup and the match in onEvent. onDestroy clears it.
     */
    public PassDrawer passDrawer;
    /**
     * Live Realm record found by populateBackFields. It stays null until then, or when no stored
     * record matches. It can only be read while the realm field is open.
     */
    private Pass pass;
    /**
     * Parsed pass content, loaded by setPass and replaced by a matching PASS_IS_SAVED event. Most
     * view-filling methods return early or hide their section when it is null.
     */
    private PassParser passData;
    private Realm realm;
    /**
     * The identifiers given to setPass. They are used for event logging and notification
     * cancelling; the Realm lookup uses passDrawer's identifiers instead.
     */
    String serialNumber;
    String passTypeIdentifier;
    /**
     * A refresh asks the syncer for this one pass only, keyed by its URL and pass type, with a
     * one-element list of serial numbers.
     */
    private void refreshPass() {
        // Before populateBackFields has found a record there is nothing to refresh, so a swipe
        // does not reach the syncer.
        if (pass == null)
            return;
        ArrayList<String> serialNumbers = new ArrayList<String>();
        serialNumbers.add(pass.getSerialNumber());
        PassSyncer.getInstance().fetchPassUpdates(pass.getPassUrl(), pass.getPassTypeId(), serialNumbers);

    }

    private boolean sharing = false;

    /**
     * Long presses go to ignoreLinkLongPress, which returns false, so the helper treats them as
     * not handled.
     */
    LinkTouchHelper.LinkLongPressListener longPressListener = (v, l,p) -> {
        return ignoreLinkLongPress(v,l,p);
    };
    private static boolean ignoreLinkLongPress(TextView v,String l,Point p) {
        return false;
    }
    /**
     * Returns true even when the popup fails to build or show, so a tap on a link is always
     * reported as consumed. The popup opens at the touch point (screen pixels).
     */
    private boolean showLinkPopup( TextView v, String url, Point p) {
        try {
            Context context = getContext();
            // showLinkMenu rebuilds linkPopup on each tap, so it must run before showAtLocation
            // uses that field. Any exception from either step is ignored.
            showLinkMenu(context, url);
            linkPopup.showAtLocation(v, Gravity.TOP | Gravity.START, p.x, p.y);
        } catch (Exception e) {

        }
        return true;
    }
    LinkTouchHelper.LinkClickListener linkClickListener = (v,l,p)->showLinkPopup(v,l,p);

    LinearLayout appsContainer;
    /**
     * Builds a new focusable popup for one URL with open, copy and share actions. Each action
     * dismisses the popup before acting. If inflating or binding throws, the exception is ignored
     * and linkPopup keeps its previous value.
     */
    private void showLinkMenu(Context context, String url) {
        try {
            LayoutInflater inflater = (LayoutInflater) requireContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.link_popup, null);
            TextView openText = (TextView) layout.findViewById(R.id.linkOpen);
            TextView copyText = (TextView) layout.findViewById(R.id.linkCopy);
            TextView shareText = (TextView)layout.findViewById(R.id.linkShare);
            // Focusable plus outside-touchable, so a touch outside the popup dismisses it.
            linkPopup = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            linkPopup.setOutsideTouchable(true);
            copyText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissLinkPopup();
                    ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    // The app's package name serves as the clip label; the clip text is the raw
                    // URL.
                    ClipData clip = ClipData.newPlainText(context.getPackageName(), url);
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(context, R.string.copytoclipboard, Toast.LENGTH_SHORT).show();
                }
            });

            openText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        dismissLinkPopup();
                        // If no activity can handle the URI, startActivity throws. The empty catch
                        // then leaves the tap with no visible effect.
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url));
                        startActivity(i);
                    } catch (Exception e) {
                    }
                }
            });
            shareText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissLinkPopup();
                    // Plain-text send with no chooser wrapper, so the system picks or asks for the
                    // target app.
                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("text/plain");
                    share.putExtra(Intent.EXTRA_TEXT, url);
                    startActivity(share);
                }
            });
        } catch (Exception e) {}

    }

    /**
     * The sharing flag blocks a second share while the file copy is pending. It is cleared in the
     * success callback, or when the copy throws.
     */
    private void sharePass() {
        if (sharing)
            return;
        sharing = true;
        try {
            // Copies the cached pass file, whose path is built from the serial number and pass
            // type. The callback receives the copy and shares it through the app's FileProvider
            // authority. Only then are the flag cleared and event 16 logged.
            PassUtils.copyPassFile(new File(PassParser.buildCachePath(pass.getSerialNumber(), pass.getPassTypeId()))
                    , pass.getSerialNumber()
                    , getContext()
                    , c -> {
                        Intent share = new Intent();
                        share.setAction(Intent.ACTION_SEND);
                        share.setType("application/vnd.apple.pkpass");
                        share.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getContext(), "com.elsania.wallet.provider", c));
                        startActivity(share);
                        sharing = false;
                        PassEvent.insertEventForPass(16, passTypeIdentifier, serialNumber);

                    });
        }catch(Exception e){
            sharing = false;
            Toast.makeText(getContext(), R.string.errorInSend, Toast.LENGTH_LONG).show();
        }
    }

    private TextView titleLabel,lastUpdateLabel, primaryFields;
    private SwitchCompat refreshSwitch,geoFenceSwitch;
    private LinearLayout backFieldsContainer,geoFenceLayout,geoFenceSeparator,refreshContainer,refreshContainerSeparator;
    private PopupWindow linkPopup;

    /**
     * Rebuilds the back-field list from scratch on each call. Only fields with a "value" key are
     * drawn, each followed by a 1 dp divider with a 10 dp top margin. After the fields, it looks
     * up the stored pass record and sets the switches and the last-update label from it.
     */
    private void populateBackFields() {
        if (passData == null)
            return;
        // A missing style object, or one without backFields, yields an empty array, so the
        // container ends up cleared and empty.
        JSONObject rootObject = passData.getStyleObject();
        boolean shaded = true;
        try {
            backFieldsContainer.removeAllViews();

            JSONArray fields;
            if (rootObject!=null&&rootObject.has("backFields")) {
                fields = rootObject.getJSONArray("backFields");
            }else{
                fields = new JSONArray();
            }

            for(int i = 0;i<fields.length();i++) {
                JSONObject object = fields.getJSONObject(i);
                if(object.has("value")){
                    // The index passed is the field's position in the whole backFields array,
                    // counting skipped entries. For example, in [no value, has value] the drawn
                    // field uses index 1. The boolean result decides whether the field gets the
                    // shaded background.
                    shaded = NotificationController.getInstance().removeMatching(passData.info.serialNumber, passData.info.passTypeIdentifier, "backFields", i);
                    LinearLayout ll = createBackFieldLayout(object, shaded);
                    backFieldsContainer.addView(ll);
                    LinearLayout separator = new LinearLayout(getContext());
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, PassUtils.dpToPxInt(getContext(), 1));
                    params.topMargin = PassUtils.dpToPxInt(getContext(), 10);
                    separator.setLayoutParams(params);
                    separator.setBackgroundColor(ContextCompat.getColor(AppWallet.appContext, R.color.divider));
                    backFieldsContainer.addView(separator);
                }
            }
        } catch (JSONException e) {
            PassUtils.logError(e);
        }

        // Runs even when the back fields failed to parse, because the JSON catch above does not
        // return.
        pass = realm.where(Pass.class).equalTo("serialNumber", passDrawer.serialNumber).equalTo("passTypeIdentifier", passDrawer.passTypeIdentifier).findFirst();

        if (pass != null) {
            boolean needsDisplay = false;
            //if there is a beacon, relevantDate or locations - show the geoFence switch
            try{
                // Locations, beacons or a relevant date each make the geofence switch visible. Its
                // checked state mirrors the geofence flag, and a null flag counts as false.
                if (passData.passJson.has("locations") || passData.passJson.has("beacons") || passData.passJson.has("relevantDate"))
                    needsDisplay = true;
                geoFenceLayout.setVisibility(needsDisplay?View.VISIBLE:View.GONE);
                geoFenceSeparator.setVisibility(needsDisplay?View.VISIBLE:View.GONE);
                if (needsDisplay)
                    geoFenceSwitch.setChecked(pass.isGeoFenceEnabled()==null?false:pass.isGeoFenceEnabled());
            }catch(Exception e){
                PassUtils.logError(e);
            }
            // A sequence of 1 means the pass is registered for updates; onStop compares the switch
            // against this value to decide whether to register or unregister.
            refreshSwitch.setChecked(pass.getSequence() == 1);
            lastUpdateLabel.setText(PassUtils.formatLocalDateTime(pass.getUpdateDate()));
        } else {
            // Without a stored record there is nothing to register or delete, so both controls are
            // disabled. The geofence row keeps whatever visibility the layout gives it.
            refreshSwitch.setEnabled(false);
            deletePassButton.setEnabled(false);
        }
    }

    private LinearLayout sharePassButtonParent;
    private SwipeRefreshLayout refreshLayout;

    /**
     * The event is logged before the removal. The store deletion is posted to the UI queue, so it
     * runs after dismiss has been called.
     */
    private void deletePass(){
        PassEvent.insertEventForPass(15,passTypeIdentifier,serialNumber);
        // Event 15 above is keyed by the dialog's own identifiers, logged before the record is
        // removed.
        PassUtils.postOnUi(new Runnable() {
            @Override
            public void run() {
                LocalPassStore.getInstance().deletePass(pass);
            }
        }, 0);
        dismiss();
    }
    private ImageButton verifyStatusButton;
    private Button deletePassButton, closeButton, sharePassButton;
    private ImageView thumbImage;

    private void dismissLinkPopup() {
        if (linkPopup != null)
            if (linkPopup.isShowing())
                linkPopup.dismiss();
    }

    /**
     * Only entries with an idGooglePlay key produce a row. Installed apps are added right away
     * with an Open button that launches them. Apps that are not installed get a background thread
     * that loads a store cover and adds the row later. A missing or unreadable associatedApps key
     * hides the container.
     */
    private void populateAssociatedApps() {
        try {
            // passJson.has throws if passJson is null, and the catch below also hides the
            // container in that case.
            if (passData == null || !passData.passJson.has("associatedApps")) {
                appsContainer.setVisibility(View.GONE);
                return;
            }
        }catch(Exception e){
            appsContainer.setVisibility(View.GONE);
            return;
        }
        try {
            // Clearing first keeps repeated calls, such as after a PASS_IS_SAVED refresh, from
            // duplicating rows. Rows added later by loader threads are still appended.
            appsContainer.removeAllViews();
            JSONArray associatedApps = passData.passJson.getJSONArray("associatedApps");
            for (int i = 0; i < associatedApps.length(); i++) {
                JSONObject appObject = associatedApps.getJSONObject(i);
                if (appObject.has("idGooglePlay")) {
                    View item = LayoutInflater.from(getContext()).inflate(R.layout.back_side_app_item, null);
                    ImageView appIconImage = item.findViewById(R.id.appIconImage);
                    TextView appNameLabel = item.findViewById(R.id.appNameLabel);
                    TextView appInstalledLabel = item.findViewById(R.id.appInstalledLabel);
                    Button openGooglePlayButton = item.findViewById(R.id.openGooglePlayButton);
                    String packageName = appObject.getString("idGooglePlay");
                    String title = appObject.getString("title");

                    // Installed apps use their real launcher icon from PackageManager, with no
                    // network load.
                    if (PassUtils.isPackageInstalled(packageName)) {
                        appInstalledLabel.setText(R.string.strInstalled);
                        openGooglePlayButton.setText(R.string.strOpen);
                        appIconImage.setImageDrawable(getAppIcon(packageName));
                        appNameLabel.setText(appObject.getString("title"));
                        openGooglePlayButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    PassEvent.insertEventForPass(17, passTypeIdentifier, serialNumber);
                                    // Any failure to build or start the launch intent is logged
                                    // and the tap does nothing else.
                                    Intent i = AppWallet.appContext.getPackageManager().getLaunchIntentForPackage(packageName);
                                    startActivity(i);
                                } catch (Exception e) {PassUtils.logError(e);}
                            }
                        });
                        appsContainer.addView(item);
                    } else {
                        appInstalledLabel.setVisibility(View.GONE);
                        openGooglePlayButton.setText(R.string.strInstall);
                        // The row is not added here. IconApplyTask adds it on the UI thread once
                        // the cover load reports back, so uninstalled apps appear after installed
                        // ones.
                        AppIconLoader app = new AppIconLoader(BackSideDialog.this, packageName, appIconImage, appNameLabel, title, openGooglePlayButton, item);
                        new Thread(app).start();
                    }
                }
            }
            // Counts only the rows added so far. If every app is uninstalled, the container stays
            // hidden until the first IconApplyTask shows it.
            appsContainer.setVisibility(appsContainer.getChildCount() > 0 ? View.VISIBLE : View.GONE);
        } catch (Exception e) {
            PassUtils.logError(e);
        }
    }

    /**
     * Fills every section from passData and the shared snapshot bitmap. The thumbnail is posted to
     * the UI queue; the rest runs in place. Any exception in the pass sections is logged and stops
     * the remaining sections. The close button is published to AppWallet even when passData is
     * null.
     */
    private void refreshViews(){
        if (passDrawer == null)
            return;
        PassUtils.postOnUi(new Runnable() {
            @Override
            public void run() {
                Context context = getContext();
                if (AppWallet.passSnapshot != null&&context!=null) {
                    // The thumbnail is 90 dp tall, and its width keeps the bitmap's aspect ratio
                    // using integer division. For a 300x150 snapshot, 90*300/150 gives 180 dp
                    // wide.
                    LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(
                            PassUtils.dpToPxInt(context, 90 * AppWallet.passSnapshot.getWidth() / AppWallet.passSnapshot.getHeight())
                            , PassUtils.dpToPxInt(context, 90));
                    parms.rightMargin = PassUtils.dpToPxInt(context, 16);
                    thumbImage.setLayoutParams(parms);
                    thumbImage.setImageBitmap(AppWallet.passSnapshot);
                }
            }
        }, 0);

        if (passData != null){
            try {
                titleLabel.setText(R.string.strLastUpdated);
                primaryFields.setText(passData.localize(passData.info.description));
                populateBackFields();
                populateAssociatedApps();
                setupVerifyStatus();

                // The refresh switch and its separator are only shown for passes that name a web
                // service URL, since updates need one.
                refreshContainerSeparator.setVisibility((passData.info.webServiceUrl == null)?View.GONE:View.VISIBLE);
                refreshContainer.setVisibility((passData.info.webServiceUrl == null)?View.GONE:View.VISIBLE);

                LinearLayout.LayoutParams parms = (LinearLayout.LayoutParams) sharePassButtonParent.getLayoutParams();
                // The parent holds the share and delete buttons, so it wraps them either way. When
                // sharingProhibited is true the share button is hidden.
                parms.height = FrameLayout.LayoutParams.WRAP_CONTENT;
                if (passData.info.sharingProhibited != null && passData.info.sharingProhibited) {
                    sharePassButton.setVisibility(View.GONE);
                }
                else {
                    sharePassButton.setVisibility(View.VISIBLE);
                }
                sharePassButtonParent.setLayoutParams(parms);
            }catch(Exception e){
                PassUtils.logError(e);
            }
        }
        // Published globally so other code can reach the close button; onStop and onDismiss set it
        // back to null.
        AppWallet.backSideCloseButton = closeButton;
    }
    /**
     * The lock icon starts invisible and becomes visible only when verifySignature leaves
     * verifyState at 0. Any exception, including a null passData, leaves it hidden. The click
     * listener is attached immediately, before the posted check runs.
     */
    private void setupVerifyStatus() {
        PassUtils.postOnUi(new Runnable() {
            @Override
            public void run() {
                verifyStatusButton.setVisibility(View.INVISIBLE);

                try {
                    if (passData != null) {
                        passData.verifySignature();
                    }
                    if (passData.verifyState == 0) {
                        verifyStatusButton.setImageResource(R.drawable.ic_green_lock);
                        verifyStatusButton.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                }
            }
        },0);

        verifyStatusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = getString(R.string.strVerifyStatusPrompt);
                // The prompt dialog is anchored to the tapped lock button.
                VerifyStatusDialog d = new VerifyStatusDialog(getContext());
                d.setMessage(text);
                d.showAt(v);
            }
        });
    }

    /**
     * A package that is no longer installed gets the platform's help icon instead of failing.
     */
    private Drawable getAppIcon(String packageName) {
        PackageManager pm = AppWallet.appContext.getPackageManager();
        Drawable icon = null;
        try {
            icon = pm.getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            icon = AppWallet.appContext.getResources().getDrawable(android.R.drawable.ic_menu_help, AppWallet.appContext.getTheme());
        }
        return icon;
    }

    /**
     * Loads the saved pass synchronously on the calling thread. It must run before onViewCreated
     * for the dialog to show any pass content.
     */
    public void setPass(String serialNumber, String passTypeIdentifier){
        this.serialNumber = serialNumber;
        this.passTypeIdentifier = passTypeIdentifier;
        passData = new PassParser();
        passData.loadSavedPass(passTypeIdentifier,serialNumber);
    }
    @Override
    public void onStart() {
        super.onStart();
        Dialog d = getDialog();
        if(d!=null) {
            try {
                // Full-screen, centred window with a transparent background, so only the inflated
                // layout's own background shows.
                d.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                d.getWindow().setGravity(Gravity.CENTER);
                d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }catch(Exception e){PassUtils.logError(e);}
        }
    }

    @Override
    public void onStop() {
        // Teardown order: clear the shared snapshot, cancel notifications, stop receiving events,
        // and close the link popup. Only then are switch changes saved.
        PassUtils.logEvent("BackSide Dialog", "OnStop called");
        AppWallet.passSnapshot = null;
        NotificationController.getInstance().cancelNotifications(serialNumber, passTypeIdentifier, 2);
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        dismissLinkPopup();
        try {
            passDrawer.backSideShowing = false;
            // Switch changes are applied only when the dialog stops. The current switch states are
            // compared with the stored sequence and geofence values, so only real changes are
            // written.
            if (pass != null && pass.isValid()) {
                boolean geoFenceChanged = false;
                // Only sequence values 0 and 1 trigger a change; any other value leaves
                // registration alone whatever the switch shows.
                if (pass.getSequence() == 1 && !refreshSwitch.isChecked()) {
                    PassEvent.insertEventForPass(25, passTypeIdentifier, serialNumber);
                    LocalPassStore.getInstance().unregisterFromUpdates(pass);

                }
                if (pass.getSequence() == 0 && refreshSwitch.isChecked()) {
                    PassEvent.insertEventForPass(24, passTypeIdentifier, serialNumber);
                    PushManager.getInstance().registerPass(pass);
                }

                // The geofence row is visible only when populateBackFields found locations,
                // beacons or a relevant date. Otherwise the switch state is never saved.
                if (geoFenceLayout.getVisibility()==View.VISIBLE) {
                    // a missing geofence value is shown as unchecked
                    if (geoFenceSwitch.isChecked() && !Boolean.TRUE.equals(pass.isGeoFenceEnabled())) {
                        geoFenceChanged = true;
                        PassEvent.insertEventForPass(26,passTypeIdentifier,serialNumber);
                    }
                    else if (!geoFenceSwitch.isChecked() && Boolean.TRUE.equals(pass.isGeoFenceEnabled()))
                    {
                        geoFenceChanged = true;
                        PassEvent.insertEventForPass(27,passTypeIdentifier,serialNumber);

                    }
                    // The geofence flag is written inside a single Realm transaction. The catch
                    // block cancels the transaction if it is still open, so a failure leaves
                    // nothing half-written.
                    if (geoFenceChanged) {
                        realm.beginTransaction();
                        pass.setGeoFenceEnabled(geoFenceSwitch.isChecked());
                        realm.insertOrUpdate(pass);
                        realm.commitTransaction();
                    }
                }
            }
        }catch(Exception e) {
            PassUtils.logError(e);
            // The realm field is also used here, so it must still be open when onStop runs.
            if (realm.isInTransaction())
                realm.cancelTransaction();
        }finally{
            // Runs even when saving fails, so the close-button reference and FLAG_BACK_SIDE are
            // always cleared on stop.
            super.onStop();
            AppWallet.backSideCloseButton = null;
            PassUtils.clearFlags(PassUtils.FLAG_BACK_SIDE);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        refreshViews();
        // Notifications are cancelled after the views are filled, because populateBackFields
        // consults NotificationController to shade fields.
        NotificationController.getInstance().cancelNotifications(serialNumber, passTypeIdentifier, 2);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // FLAG_BACK_SIDE stays set while the dialog is up. onStop, onDismiss and onDestroyView
        // each clear it.
        PassUtils.setFlags(PassUtils.FLAG_BACK_SIDE);
        try {
            // getDialog can return null, for example when the fragment is not shown as a dialog;
            // the exception is logged and the default animation stays.
            getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        } catch (Exception ignore) {
            PassUtils.logError(ignore);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // Repeats the cleanup from onStop, so a dismiss also clears the global close button and
        // the flag.
        AppWallet.backSideCloseButton = null;
        PassUtils.clearFlags(PassUtils.FLAG_BACK_SIDE);

    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Event j) {
        // Delivered on the main thread, so views can be touched directly. Event names other than
        // these two are ignored.
        switch (j.eventName) {
            case "PASS_IS_SAVED":
                if (j.data != null){
                    PassParser saved = (PassParser) j.data;
                    // Takes the saved pass and refreshes only when it is the one shown here. The
                    // refresh spinner always stops.
                    if (saved.info.serialNumber.equals(passDrawer.serialNumber) && saved.info.passTypeIdentifier.equals(passDrawer.passTypeIdentifier)){
                        passData = saved;
                        passDrawer.setPassIdentifiers(passData.info.serialNumber, passData.info.passTypeIdentifier);
                        refreshViews();

                    }
                }
                // Stops the swipe spinner for any saved pass, even one shown elsewhere or with
                // null data.
                refreshLayout.setRefreshing(false);
                break;
            case "PASS_THUMB_READY":
                break;
        }
    }

    /**
     * Builds one vertical block: an optional 12 sp label, then a 16 sp value whose links open the
     * link popup. A non-blank attributedValue wins over value. If both are blank, an empty text
     * view is still added.
     */
    public LinearLayout createBackFieldLayout(JSONObject field, boolean shaded) {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Shading comes from populateBackFields, from the notification match for this field's
        // index.
        if (shaded)
            layout.setBackgroundColor(ContextCompat.getColor(AppWallet.appContext, R.color.backFieldBG));
        try {
            layoutParams.topMargin =  PassUtils.dpToPxInt(getContext(),8);
            layoutParams.leftMargin = PassUtils.dpToPxInt(getContext(),16);
            layoutParams.rightMargin = PassUtils.dpToPxInt(getContext(),16);

            layout.setLayoutParams(layoutParams);

            if (field.has("label")) {
                TextView label = new TextView(getContext());
                LinearLayout.LayoutParams pParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                label.setText(passData.localize(field.getString("label")));
                label.setTextSize(12);
                label.setTextColor(ContextCompat.getColor(AppWallet.appContext, R.color.backFieldLabel));
                label.setLayoutParams(pParams);

                label.setGravity(Gravity.START);
                layout.addView(label);

            }

            TextView tv = new TextView(getContext());
            if (field.has("attributedValue")&&!field.getString("attributedValue").trim().isEmpty()) {
                // Before HTML parsing, single quotes become double quotes, and both real newlines
                // and literal backslash-n pairs become line breaks. For example, "Call\nus"
                // renders as two lines.
                tv.setText(DateUtils.fromHtml(passData.localize(field.getString("attributedValue")).replace("'", "\"").replace("\n", "<br>").replace("\\n", "<br>")));
            }
            else if (field.has("value")&&!field.getString("value").trim().isEmpty()){
                tv.setText(DateUtils.fromHtml(PassUtils.formatFieldValue(passData,field).replace("'", "\"").replace("\n","<br>").replace("\\n", "<br>")));
            }

            LinearLayout.LayoutParams pParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            tv.setTextSize(16);
            tv.setTextColor(ContextCompat.getColor(AppWallet.appContext, R.color.backFieldText));
            // LinkTouchHelper routes link taps to showLinkPopup and long presses to the ignoring
            // listener.
            LinkTouchHelper.with(tv).setOnLinkLongPressListener(longPressListener).setOnLinkClickListener(linkClickListener);
            tv.setLayoutParams(pParams);

            tv.setGravity(Gravity.START);
            layout.addView(tv);

        } catch (JSONException e) {
            // On a JSON error the block is returned with whatever was already added to it.
            PassUtils.logError(e);
        }

        return layout;
    }

    @Override

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Binds every view the other methods use, opens the Realm and registers for EventBus. It
        // also wires the refresh, close, delete and share actions. All of this must happen before
        // onViewCreated calls refreshViews.
        View dialogView = inflater.inflate(R.layout.back_side_dialog, container, false);
        verifyStatusButton = dialogView.findViewById(R.id.verifyStatus);
        deletePassButton = dialogView.findViewById(R.id.deletePassButton);
        sharePassButton = dialogView.findViewById(R.id.sharePassButton);
        sharePassButtonParent = dialogView.findViewById(R.id.sharePassButtonParent);
        titleLabel = dialogView.findViewById(R.id.titleLabel);
        lastUpdateLabel = dialogView.findViewById(R.id.lastUpdateLabel);
        closeButton = dialogView.findViewById(R.id.closeButton);
        // Published early so it is available while the dialog is shown, before refreshViews sets
        // it again.
        AppWallet.backSideCloseButton = closeButton;
        thumbImage = (ImageView) dialogView.findViewById(R.id.thumbImage);
        primaryFields = dialogView.findViewById(R.id.primaryFields);

        refreshSwitch = dialogView.findViewById(R.id.refreshSwitch);
        geoFenceSwitch = dialogView.findViewById(R.id.geoFenceSwitch);

        backFieldsContainer = dialogView.findViewById(R.id.backFieldsContainer);
        geoFenceLayout = dialogView.findViewById(R.id.geoFenceLayout);
        geoFenceSeparator = dialogView.findViewById(R.id.geoFenceSeparator);
        appsContainer = dialogView.findViewById(R.id.appsContainer);

        refreshContainerSeparator = dialogView.findViewById(R.id.refreshContainerSeparator);
        refreshContainer = dialogView.findViewById(R.id.refreshContainer);
        refreshLayout = (SwipeRefreshLayout) dialogView.findViewById(R.id.refreshLayout);

        // This Realm instance belongs to the dialog and is closed in onDestroy, so pass records must not
        // be used after destroy.
        realm  = Realm.getDefaultInstance();

        // The spinner started by the swipe is stopped only by a PASS_IS_SAVED event in onEvent.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                PassEvent.insertEventForPass(23,passTypeIdentifier,serialNumber);
                refreshPass();
            }
        });
        // Registered here and unregistered in onStop; onEvent relies on this registration.
        EventBus.getDefault().register(this);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PassEvent.insertEventForPass(22,passTypeIdentifier,serialNumber);
                // Dismissing triggers onDismiss and onStop, where the switch changes are saved.
                if(getDialog()!=null)
                    getDialog().dismiss();

            }
        });
        deletePassButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first confirmation only proceeds on the positive button, and only for a
                // live, valid record.
                PassUtils.showAlertDialog(getActivity(), getString(R.string.doYouWantToDelete), getString(R.string.strDelete), getString(R.string.strKeep), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            if (pass != null && pass.isValid()) {
                                // The preference key is the SHA-256 hex of "BACKUP_" plus the
                                // serial number and pass type. A true value means the pass has a
                                // backup and needs a second confirmation.
                                if(PassUtils.getPrefs().getBoolean(PassUtils.sha256Hex("BACKUP_"+pass.getSerialNumber()+pass.getPassTypeId()),false)){
                                    PassUtils.showAlertDialog(getActivity(), getString(R.string.strDelSavedCard), getString(R.string.strDelete), getString(R.string.strCancel), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Only the positive button posts the remote-delete
                                            // event with the drawer's pass info. deletePass below
                                            // runs for either button of this second dialog.
                                            if(which == DialogInterface.BUTTON_POSITIVE){
                                                if(passDrawer!=null&& passDrawer.passData!=null) {
                                                    EventBus.getDefault().post(new Event("DELETE_PASS_FROM_GOOGLE", passDrawer.passData.info));
                                                }
                                            }
                                            deletePass();
                                        }
                                    });
                                }else
                                deletePass();
                            }

                        }

                    }
                });
            }
        });

        sharePassButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sharePass();
            }
        });

        return dialogView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        PassUtils.logEvent("BackSide Dialog","OnDestroy called");
        AppWallet.passSnapshot = null;
        passDrawer = null;
        // Closing the Realm invalidates the pass record, so nothing may read pass after this
        // point.
        realm.close();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the flag when the view goes away, even if onStop or onDismiss did not.
        PassUtils.clearFlags(PassUtils.FLAG_BACK_SIDE);
    }
}
