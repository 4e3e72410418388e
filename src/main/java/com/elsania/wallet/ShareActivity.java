/*
 * Shows a pass handed to the app from outside and lets the user save it. onCreate either forwards
 * a bare launch link straight to MainActivity, or shows a blocking spinner and posts
 * loadPassFromIntent. That method picks a source by intent action and URI scheme. Local and
 * content URIs are parsed at once. http(s) and import links are downloaded by PassParser, whose
 * callback reposts the parsing onto the UI thread. Each load path dismisses the spinner, and a
 * pass that does not load as a file brings up an alert that closes the activity. Save stores the
 * pass, records an import event, moves it to the top of the stored order on a background thread
 * and opens MainActivity pointed at it.
 */
package com.elsania.wallet;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.text.LineBreaker;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.elsania.wallet.Views.PassDrawer;
import com.elsania.wallet.Views.PassStack.PassStack;

import util.PassUtils;

import io.realm.Realm;
import io.realm.RealmResults;

import pass.Pass;
import pass.PassEvent;
import pass.PassParser;

public class ShareActivity extends AppCompatActivity implements View.OnClickListener {
    private PassDrawer passDrawer;
    private Button saveButton;
    private Context context;
    private Intent intent;
    private String action;
    /**
     * The location later given to parseAndSave; while it is null, saveImportedPass does nothing.
     */
    private String passUri = null;
    private PassParser passParser;
    /**
     * Set to "PASS_SOURCE_URL" or "PASS_SOURCE_MAIL" by loadPassFromIntent and read by
     * saveImportedPass to choose the event code.
     */
    private String sourceType = null;
    private ProgressDialog progressDialog = null;
    private final String TAG = "SharedActivity";
    private boolean saving;

    /**
     * Does nothing when no dialog exists, and logs any exception from dismiss instead of throwing
     * it, so every load path can call it unconditionally.
     */
    private void dismissProgress() {
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            PassUtils.logEvent(TAG, e.getMessage());
        }
    }

    private void loadPassFromString(String passFilePath) {
        passParser.loadPass(passFilePath);
        passDrawer.setPassData(passParser);
        dismissProgress();
    }

    /**
     * Download callback for elsania-scheme links: ignores a null path, otherwise records it as
     * passUri and moves the parsing onto the UI thread.
     */
    private void loadPassAsync(String passFilePath) {
        if (passFilePath != null) {
            passUri = passFilePath;
            PassUtils.postOnUi(() -> loadPassFromString(passFilePath), 0);
        }
    }

    /**
     * Download callback for http(s) links; it does no null check of its own and defers all work to
     * showDownloadedPass on the UI thread.
     */
    private void onDownloadedPass(String localPath) {
        PassUtils.postOnUi(() -> showDownloadedPass(localPath), 0);
    }

    /**
     * Parses the downloaded file. It shows the import alert when the parser reports the pass was
     * not loaded from a file, and otherwise hands the parser to the drawer.
     */
    private void showDownloadedPass(String localPath) {
        passUri = localPath;
        passParser.loadPass(localPath);
        if (!passParser.loadedFromFile) {
            showImportAlert();
        } else {
            passDrawer.setPassData(passParser);
        }
        dismissProgress();
    }

    private void onImportedPass(String passFilePath) {
        passParser.loadPass(passFilePath);
        if (!passParser.loadedFromFile) {
            showImportAlert();
        } else {
            passDrawer.setPassData(passParser);
        }
        dismissProgress();
    }

    /**
     * Download callback for import links that arrive through ACTION_SEND; it skips a null path
     * like loadPassAsync.
     */
    private void onImportDownloaded(String passFilePath) {
        if (passFilePath != null) {
            passUri = passFilePath;
            PassUtils.postOnUi(() -> onImportedPass(passFilePath), 0);
        }
    }

    /**
     * Runs on the thread started by setPassOnTop, so it opens and closes its own Realm instance.
     * It begins a transaction only when none is open. The pass matching both serial number and
     * type id gets order 0 and every other pass moves back by one: orders 0, 1, 2 with the match
     * at 2 become 1, 2, 0.
     */
    private static void updatePassOrder(PassParser current) {
        Realm realm = Realm.getDefaultInstance();
        RealmResults<Pass> passes = realm.where(Pass.class).findAll();
        if (!realm.isInTransaction()) {
            realm.beginTransaction();
        }
        for (Pass pass : passes) {
            if (pass.getSerialNumber().equals(current.info.serialNumber) && pass.getPassTypeId().equals(current.info.passTypeIdentifier)) {
                pass.setOrderCode(0);
            } else {
                pass.setOrderCode(pass.getOrderCode() + 1);
            }
            realm.insertOrUpdate(pass);
        }
        if (realm.isInTransaction()) {
            realm.commitTransaction();
        }
        realm.close();
        PassStack.setOrdered(true);
    }

    private void loadPassFromIntent() {
        if (Intent.ACTION_VIEW.equals(action)) {
            try {
                passParser = new PassParser();
                String uriScheme = this.intent.getData().getScheme();
                // A missing data URI or a null scheme throws here, and the catch block below
                // handles it.
                switch (uriScheme) {
                    case "elsania":   /* passed as an import link carrying the url in its path */
                        sourceType = "PASS_SOURCE_URL";
                        // substring(1) drops the leading slash of the path; the rest is passed as
                        // the download address.
                        passParser.downloadFile(this.intent.getData().getPath().substring(1), this::loadPassAsync);
                        break;
                    case "content":    /* passed as mail content */
                        sourceType = "PASS_SOURCE_MAIL";
                        passUri = this.intent.getData().toString();
                        passParser.loadPass(passUri);
                        if (!passParser.loadedFromFile) {
                            showImportAlert();
                        } else {
                            passDrawer.setPassData(passParser);
                        }
                        dismissProgress();
                        break;
                    case "https":
                    case "http": /* passed as a url */
                        sourceType = "PASS_SOURCE_URL";
                        passParser.downloadFile(this.intent.getData().toString(), this::onDownloadedPass);
                        break;
                    // Any other scheme, such as file, is read through its path instead of the full
                    // URI string.
                    default:
                        sourceType = "PASS_SOURCE_MAIL";
                        passUri = this.intent.getData().getPath();
                        passParser.loadPass(passUri);
                        if (!passParser.loadedFromFile) {
                            showImportAlert();
                        } else {
                            passDrawer.setPassData(passParser);
                        }
                        dismissProgress();
                }
            } catch (Exception e) {
                Toast.makeText(this, getString(R.string.strErrorInOpeningFile) + this.intent.getDataString() + "; error=" + e.getMessage(), Toast.LENGTH_LONG).show();
                saveButton.setVisibility(View.GONE);
                PassUtils.logError(e);
                dismissProgress();
            }
        }
        if (Intent.ACTION_SEND.equals(action)) {
            try {
                String localPath = PassUtils.getFilePathFromUri(this.intent.getParcelableExtra(Intent.EXTRA_STREAM));
                passParser = new PassParser();
                if (localPath.startsWith("elsania://import/")) {
                    sourceType = "PASS_SOURCE_URL";
                    passParser.downloadFile(localPath.substring("elsania://import/".length()), this::onImportDownloaded);
                } else {
                    sourceType = "PASS_SOURCE_MAIL";
                    passUri = PassUtils.getFilePathFromUri(this.intent.getParcelableExtra(Intent.EXTRA_STREAM));
                    passParser.loadPass(passUri);
                    if (!passParser.loadedFromFile) {
                        showImportAlert();
                    } else {
                        passDrawer.setPassData(passParser);
                    }
                    dismissProgress();
                }
            } catch (Exception e) {
                Toast.makeText(this, getString(R.string.strErrorInOpeningFile) + this.intent.getDataString() + "; error=" + e.getMessage(), Toast.LENGTH_LONG).show();
                saveButton.setVisibility(View.GONE);
                PassUtils.logError(e);
                dismissProgress();
            }
        }
    }

    /**
     * Returns without saving unless a parser exists, the pass loaded from a file and its location
     * is known. The event code depends on the source: 11 for mail or content, 12 for a URL. An
     * exception while recording the event is ignored, so the save already done stands.
     */
    private void saveImportedPass() {
        if (passParser == null || intent == null || !passParser.loadedFromFile || this.passUri == null) {
            return;
        }
        passParser.parseAndSave(passUri,false, true);
        try {
            if (sourceType.equals("PASS_SOURCE_MAIL")) {
                PassEvent.insertEventForPass(11, passParser.info.passTypeIdentifier, passParser.info.serialNumber);
            } else if (sourceType.equals("PASS_SOURCE_URL")) {
                PassEvent.insertEventForPass(12, passParser.info.passTypeIdentifier, passParser.info.serialNumber);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns at once after starting the thread, so onClick opens MainActivity without waiting for
     * the reorder to finish.
     */
    public static void setPassOnTop(PassParser current) {
        /* put the given pass first and push all other passes back by one */
        Thread multiThread = new Thread(() -> updatePassOrder(current));
        multiThread.setName("SET_ON_TOP");
        multiThread.start();
    }

    private void showImportAlert() {
        // runOnUiThread runs the block immediately when already on the UI thread and posts it
        // otherwise. Closing the dialog also finishes the activity, because nothing can be saved.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                View _alertView = getLayoutInflater().inflate(R.layout.layout_import_alert, null);
                // Inter-word justification is available only from API 29.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ((TextView) _alertView.findViewById(R.id.importAlert)).setJustificationMode(LineBreaker.JUSTIFICATION_MODE_INTER_WORD);
                }
                builder.setView(_alertView).setNegativeButton(R.string.strClose, (dialogInterface, i) -> {
                    dialogInterface.dismiss();
                    finish();
                }).create().show();
            }
        });
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Saves, starts the reorder, then finishes and opens MainActivity. The serial number, type
        // id and importFromShared flag are passed so it can locate the imported pass.
        if (id == R.id.saveButton) {
            saveImportedPass();
            saving = false;
            setPassOnTop(passParser);

            Intent intent = new Intent(this, MainActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("serialID", passParser.info.serialNumber);
            bundle.putString("passTypeID", passParser.info.passTypeIdentifier);
            bundle.putBoolean("importFromShared", true);
            intent.putExtras(bundle);
            finish();
            startActivity(intent);
        } else if (id == R.id.cancelButton) {
            saving = false;
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        passDrawer = findViewById(R.id.passDrawer);
        passDrawer.setActivity(this);
        Button cancelButton = findViewById(R.id.cancelButton);
        saveButton = findViewById(R.id.saveButton);
        cancelButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        intent = getIntent();
        action = intent.getAction();
        saving = false;
        context = this;


        if (Intent.ACTION_VIEW.equals(action)) {
            try {
                String data = this.intent.getData().toString();
                if (this.intent.getData().getScheme().equals("elsania") && data.equals("elsania://launch/")) {
                    Intent startMainIntent = new Intent(getApplicationContext(), MainActivity.class);
                    startMainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getApplicationContext().startActivity(startMainIntent);
                    finish();
                    return;
                }
            } catch (Exception e) {
                PassUtils.logEvent(TAG, e.getMessage());
            }
        }

        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(null);
        progressDialog.setMessage(getString(R.string.strPassLoadingProcess));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();
        // The 10 ms delay lets the spinner draw before loadPassFromIntent does its parsing on the
        // UI thread.
        PassUtils.postOnUi(this::loadPassFromIntent, 10);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
