/*
 * Drives Google Drive backup, restore and delete of the app's pass files through one shared
 * instance. Each request method records the pending action and starts Google sign-in; the sign-in
 * result builds the Drive service, locates or creates the ElsaNia folder and then runs the
 * recorded action. Drive calls run as Tasks on one single-thread executor, and their listeners
 * post UI work such as progress updates and drawer creation through PassUtils.postOnUi. The shared
 * progress counters are reset when the dialog is dismissed.
 */
package app.drive;

import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.elsania.wallet.Common.Event;
import com.elsania.wallet.MainActivity;
import com.elsania.wallet.R;
import com.elsania.wallet.Views.PassDrawer;
import com.elsania.wallet.Views.PassStack.PassStack;

import util.PassUtils;
import util.ResultCallback;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import pass.Pass;
import pass.PassParser;

import com.google.api.client.http.FileContent;
import com.google.api.services.drive.Drive;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import dialogs.ProgressDialogFragment;

public class DriveBackupManager {

   /**
    * Action tags stored in pendingAction and matched in onPendingActionReady; any other value
    * makes that switch do nothing.
    */
   private static final String ACTION_UPLOAD = "ACTION_UPLOAD";
   private static final String ACTION_DOWNLOAD = "ACTION_DOWNLOAD";
   private static final String ACTION_DELETE = "ACTION_DELETE";
   
   /**
    * Built in initDriveService after sign-in; every Drive call assumes it is already set.
    */
   private Drive driveService;
   private String driveAccountName = null;
   private GoogleSignInClient signInClient = null;
   /**
    * Maps a Drive file name to its id for the pass files already in the folder. It is rebuilt in
    * backupPasses before any upload, and for duplicate names the id listed last wins.
    */
   private HashMap<String, String> existingFileIds;

   /**
    * One worker thread runs the Drive calls one after another, so uploads, downloads and deletes
    * never overlap each other and stay off the main thread.
    */
   private final Executor executor = Executors.newSingleThreadExecutor();
   /**
    * The action to run once sign-in and folder lookup finish; null means nothing runs after
    * sign-in.
    */
   private String pendingAction = null;

   /**
    * Cached ElsaNia folder; its id is the parent for new uploads and the filter for listings.
    */
   private File appFolder = null;
   /**
    * Serial number and pass type of the pass to delete, read only by deletePasses.
    */
   private String passSerial = null;
   private String passIdentifier = null;
   
   private ProgressDialogFragment progressDialog = null;

   private MainActivity activity;

   /**
    * Progress counters for the dialog: totalSteps is set when the dialog opens, completedSteps
    * grows by one per finished file, and both go back to zero when the dialog closes.
    */
   private volatile int totalSteps = 0;
   private volatile int completedSteps;

   private static volatile DriveBackupManager instance;

   /**
    * When set during a run, the next progress update closes the dialog early; showProgressDialog
    * clears it on each new run.
    */
   private volatile boolean rationalePending = false;

   /**
    * Lazily creates the single shared manager; the method is synchronized, so concurrent first
    * calls share one instance.
    */
   public static synchronized DriveBackupManager getInstance() {
      if (instance == null) {
         synchronized (DrawerCache.class) {
            instance = new DriveBackupManager();
         }
      }
      return instance;
   }

   /**
    * Delete, download and upload requests only record what to do and open sign-in; the work starts
    * after handleSignInResult receives the sign-in result.
    */
   public void requestDelete(String serialNumber, String passTypeId) {
      pendingAction = ACTION_DELETE;
      passSerial = serialNumber;
      passIdentifier = passTypeId;
      startSignIn();
   }

   public void requestDownload() {
      pendingAction = ACTION_DOWNLOAD;
      startSignIn();
   }

   /**
    * Synchronized because the ++ on a volatile field is not atomic on its own.
    */
   public synchronized void incrementProgress() {
      completedSteps++;
   }
   
   /**
    * Entry point for the sign-in Intent returned to the activity; success leads on to building the
    * service and running the pending action, and failure is only logged.
    */
   public void handleSignInResult(Intent data) {
      GoogleSignIn.getSignedInAccountFromIntent(data)
              .addOnSuccessListener(this::onSignedIn)
              .addOnFailureListener(DriveBackupManager::onSignInFailed);
   }

   public void setActivity(MainActivity mainActivity) {
      activity = mainActivity;
   }

   /**
    * Read by updateProgressDialog on each update.
    */
   public void setRationalePending(boolean rationalePending) {
      this.rationalePending = rationalePending;
   }

   public void requestUpload() {
      pendingAction = ACTION_UPLOAD;
      startSignIn();
   }
   
   /**
    * Creates the folder under the Drive root alias; it is called only after a lookup finds no
    * usable folder.
    */
   private File createWalletFolder() throws IOException {
      File fileMetadata =
              new File()
                      .setParents(Collections.singletonList("root"))
                      .setMimeType("application/vnd.google-apps.folder")
                      .setName("ElsaNia");
      // A null response is turned into an IOException so the Task fails instead of handing null to
      // onFolderCreated or onFolderFetched.
      File file = driveService.files().create(fileMetadata)
              .execute();
      if (file == null) {
         throw new IOException("Null result when requesting file creation.");
      }
      return file;
   }

   private FileList queryWalletFolder() throws IOException {
      // Only non-trashed folders named ElsaNia match; the name is not tied to a parent, so a
      // folder anywhere in the visible Drive counts.
      return driveService.files()
              .list()
              .setQ("mimeType = 'application/vnd.google-apps.folder' and trashed = false and name = 'ElsaNia'")
              .setSpaces("drive")
              .execute();
   }

   /**
    * Receives the folder lookup result; false or a null pendingAction runs nothing, otherwise the
    * recorded action is dispatched.
    */
   private void onPendingActionReady(Boolean result) {
      if (result) {
         if (pendingAction == null) {
            return;
         }
         switch (pendingAction) {
            case ACTION_UPLOAD:
               uploadPasses();
               break;
            case ACTION_DOWNLOAD:
               runDownloadAction();
               break;
            case ACTION_DELETE:
               runDeleteAction();
               break;
            default:
               break;
         }
      }
   }

   /**
    * An empty listing creates the folder. Otherwise the first entry that is a folder named
    * ElsaNia is used. If none matches and no folder is known yet, a new one is created.
    */
   private void onFolderListed(ResultCallback<Boolean> callback, FileList result) {
      if (result.getFiles().size() == 0) {
         getOrCreateFolder().addOnSuccessListener(folder -> onFolderCreated(callback, folder));
      } else {
         for (File file : result.getFiles()) {
            if ("application/vnd.google-apps.folder".equals(file.getMimeType())) {
               if ("ElsaNia".equals(file.getName())) {
                  appFolder = file;
                  callback.onResult(true);
                  return;
               }
            }
         }
         if (appFolder != null) {
            return;
         }
         getOrCreateFolder().addOnSuccessListener(folder -> onFolderFetched(callback, folder));
      }
   }

   /**
    * Runs as a Task success listener once the account is known; the service setup then continues
    * into the pending action.
    */
   private void onSignedIn(GoogleSignInAccount googleAccount) {
      PassUtils.logEvent("WALLET_GDRIVE", "Signed in as " + googleAccount.getEmail());

      initDriveService(googleAccount);
   }

   private static void onSignInFailed(Exception exception) {
      Log.e("WALLET_GDRIVE", "Unable to sign in.", exception);
   }

   /**
    * Lists live pkpass files whose parent is the cached folder, one request with a page size of
    * 1000; appFolder must be set first.
    */
   private FileList listPassFiles() throws IOException {
      return driveService.files()
              .list()
              .setQ("mimeType = 'application/vnd.apple.pkpass' and trashed = false and '" + appFolder.getId() + "' in parents")
              .setPageSize(1000)
              .setSpaces("drive")
              .execute();
   }

   /**
    * Runs on the executor. Any exception is logged and turned into FALSE, so a failed upload still
    * reaches markBackedUp through the success listener rather than onBackupError.
    */
   private Boolean uploadPass(String filename, FileContent fileContent) {
      File fileMetadata = new File();
      try {
         // A name already in the folder is updated in place with empty metadata, so only the
         // content changes and the name and parent stay as they are.
         if (existingFileIds.containsKey(filename)) {
            driveService.files()
                    .update(existingFileIds.get(filename), fileMetadata, fileContent)
                    .execute();
         } else {
            // A new file gets the folder as parent, the pkpass MIME type and the stable name; only
            // id and parents are requested back.
            fileMetadata
                    .setParents(Collections.singletonList(appFolder.getId()))
                    .setMimeType("application/vnd.apple.pkpass")
                    .setName(filename);
            driveService.files().create(fileMetadata, fileContent)
                    .setFields("id, parents")
                    .execute();
         }

      } catch (Exception e) {
         PassUtils.logError(e);
         return Boolean.FALSE;
      }
      return Boolean.TRUE;
   }

   /**
    * Still advances the progress, so a failed Task counts toward totalSteps and the dialog can
    * close.
    */
   private void onBackupError(Exception e) {
      PassUtils.postOnUi(this::updateProgressDialog, 0);
   }

   /**
    * Called on the main thread for each finished upload, success or not; each call counts one
    * progress step.
    */
   private void markBackedUp(String serialNumber, String passTypeId, Boolean success) {
      PassUtils.postOnUi(this::updateProgressDialog, 0);
      SharedPreferences preferences = PassUtils.getPrefs();
      // The key is "BACKUP_" plus serial number plus pass type, with no separator, encoded before
      // storage. A failed upload leaves it as it was.
      String backupFlag = "BACKUP_" + serialNumber + passTypeId;
      if (success) {
         preferences.edit().putBoolean(PassUtils.sha256Hex(backupFlag), true).apply();
      }
   }

   /**
    * Runs on the UI thread with one progress step per file to download.
    */
   private void showRestoreProgress(List<String> fileIds) {
      showProgressDialog(activity.getString(R.string.strRestoreProcess), fileIds.size());
      // Collapses the stack before restore and clears refreshOnAttach; the reload comes later from
      // resetProgressDialog.
      activity.passStack.refreshOnAttach = false;
      activity.passStack.collapseExpanded();
   }

   /**
    * A drawer is created only when none is cached yet for this serial number and pass type pair.
    */
   private void cachePassDrawer(PassParser passParser) {
      // The serial number and pass type pair is turned into a cache key by DrawerCache.passKey,
      // the same key used for the lookup and the put.
      String passIdentity = DrawerCache.passKey(passParser.info.serialNumber, passParser.info.passTypeIdentifier);
      if (DrawerCache.getInstance().getDrawer(passIdentity) == null) {
         PassDrawer passDrawer = new PassDrawer(activity);
         passDrawer.setPassIdentifiers(passParser.info.serialNumber, passParser.info.passTypeIdentifier);
         DrawerCache.getInstance().putDrawer(passIdentity, passDrawer);
      }
   }

   /**
    * Download outcome listeners only log; the progress dialog is driven per file from
    * downloadPasses.
    */
   private static void onDownloadFailure(Exception exception) {
      PassUtils.logError(exception);
   }

   private static void onDownloadSuccess(Boolean result) {
      PassUtils.logEvent("WALLET_GDRIVE", "Restore finished.");
   }

   /**
    * Runs on the executor; the TRUE result is never read by the caller.
    */
   private Boolean deleteFile(File file) throws IOException {
      driveService.files().delete(file.getId()).execute();
      return Boolean.TRUE;
   }

   /**
    * Both folder callbacks cache the folder and report success, which lets onPendingActionReady
    * dispatch the action.
    */
   private void onFolderFetched(ResultCallback<Boolean> callback, File driveFile) {
      appFolder = driveFile;
      callback.onResult(true);
   }

   private void onFolderCreated(ResultCallback<Boolean> callback, File driveFile) {
      appFolder = driveFile;
      callback.onResult(true);
   }

   /**
    * Runs on the executor and handles the ids one by one: read the metadata for the name, stream
    * the content into a temp file, parse and save it, then post drawer caching and a progress step
    * to the UI.
    */
   private Boolean downloadPasses(List<String> fileIds) throws IOException {
      java.io.File file;
      for (String fileId : fileIds) {
         // The metadata call supplies the name used for the temp file; a second get on the same id
         // streams the bytes.
         File driveFile = driveService.files().get(fileId).execute();
         try (InputStream inputStream = driveService.files().get(fileId).executeMediaAsInputStream()) {
            String fileName = PassUtils.sha256Hex(driveFile.getName());
            // The hashed Drive name is the temp-file prefix; createTempFile adds a unique suffix
            // and creates an empty file.
            file = java.io.File.createTempFile(fileName, "");
            // createTempFile has just created the file, so it is deleted here and the next check
            // finds it missing, letting the stream write it anew.
            if (file.exists()) {
               file.delete();
            }
            if (!file.exists()) {
               try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                  byte[] buffer = new byte[1024];
                  int len = 0;
                  while ((len = inputStream.read(buffer)) != -1) {
                     fileOutputStream.write(buffer, 0, len);
                  }
                  fileOutputStream.flush();
               }
               inputStream.close();
               PassParser passParser = new PassParser();
               // Parsing reads the temp file path, so every byte must already be written and the
               // output stream closed.
               passParser.parseAndSave(file.getPath(), false, true);
               try {
                  // Any non-empty locations value posts a request for location access.
                  String locations = passParser.passJson.get("locations").toString();
                  if (!locations.isEmpty()) {
                     EventBus.getDefault().post(new Event("LOCATIONS_ACCESS_ALLOWED_REQUEST", null));
                  }
               } catch (Exception e) {
                  // passes without locations need no location access
               }
               // The drawer is built through postOnUi rather than on this executor thread.
               PassUtils.postOnUi(() -> cachePassDrawer(passParser), 0);
               // Marks the pass stack as not ordered after each restored pass.
               PassStack.setOrdered(false);
               PassUtils.postOnUi(this::updateProgressDialog, 0);
            }
         }
      }
      return Boolean.TRUE;
   }

   /**
    * Runs after sign-in and always ends by trying the pending action, whether or not the service
    * was rebuilt.
    */
   private void initDriveService(GoogleSignInAccount googleAccount) {
      // The service is built once per account and reused, so a sign-in with another account
      // builds it again with that account's credential.
      if (driveService == null || !googleAccount.getAccount().name.equals(driveAccountName)) {
         driveAccountName = googleAccount.getAccount().name;
         // The credential asks only for the drive.file scope, the same scope requested in
         // startSignIn.
         GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
                 activity, Collections.singleton("https://www.googleapis.com/auth/drive.file"));
         try {
            credential.setSelectedAccountName(googleAccount.getAccount().name);
         } catch (Exception exception) {
            Log.d("WALLET_GDRIVE", "signIn: Security Exception: " + exception.getMessage());
         }
         // Sets the Account object as well, after any failure of the name-based setter has been
         // logged.
         credential.setSelectedAccount(googleAccount.getAccount());
         driveService = new Drive.Builder(new HttpTransport(), new JsonFactory(), credential)
                 .setApplicationName("Wallet")
                 .build();
      }
      runPendingAction();
   }

   // Makes sure the app folder is known before the pending action runs
   private void runPendingAction() {
      // Without a pending action the folder lookup is skipped entirely.
      if (pendingAction == null) {
         return;
      }
      findWalletFolder(this::onPendingActionReady);
   }

   /**
    * Each call counts one finished step, even when no dialog is showing. Example: with 3 files,
    * totalSteps is 3; the third call makes completedSteps 3, which meets the limit, so the dialog
    * closes and both counters go back to 0.
    */
   private void updateProgressDialog() {
      incrementProgress();
      if (progressDialog != null && progressDialog.isShowing()) {
         // Copies the counters into the dialog on the UI thread through postOnUi.
         PassUtils.postOnUi(new Runnable() {
            @Override
            public void run() {
               if (progressDialog != null) {
                  progressDialog.setTotal(totalSteps);
                  progressDialog.setProgress(completedSteps);
               }
            }
         }, 0);
         // A pending rationale aborts the progress run: counters go back to zero, the dialog is
         // closed and its reference is dropped after 50 ms.
         if (rationalePending) {
            try {
               progressDialog.dismiss();
            } catch (IllegalStateException e) {
               Log.d("WALLET_GDRIVE", "updateDriveDialog: dialog already dismissed");
            }
            completedSteps = 0;
            totalSteps = 0;
            EventBus.getDefault().post(new Event("RESET_RATIONALE", null));
            PassUtils.postOnUi(this::resetProgressDialog, 50);
            return;
         }
         if (!progressDialog.isShowing()) {
            return;
         }
         // Finishing resets the counters, posts RESET_RATIONALE and after 50 ms drops the dialog
         // reference and reloads the pass stack.
         if (completedSteps >= totalSteps) {
            try {
               progressDialog.dismiss();
            } catch (IllegalStateException e) {
               Log.d("WALLET_GDRIVE", "updateDriveDialog: (459) dialog already dismissed");
            }
            completedSteps = 0;
            totalSteps = 0;
            EventBus.getDefault().post(new Event("RESET_RATIONALE", null));
            PassUtils.postOnUi(this::resetProgressDialogLater, 50);
         }
      }
   }

   /**
    * Without a known folder the request is dropped; otherwise the folder's pass files are listed
    * and matched against the stored pass.
    */
   private void runDeleteAction() {
      if (appFolder == null) {
         pendingAction = null;
         return;
      }
      listPasses().addOnSuccessListener(this::deletePasses);
   }

   /**
    * Both reset helpers clear the dialog reference so the next run creates a new dialog, then
    * reload the pass stack.
    */
   private void resetProgressDialog() {
      progressDialog = null;
      activity.passStack.reload();
   }

   private void resetProgressDialogLater() {
      progressDialog = null;
      activity.passStack.reload();
   }
   
   /**
    * The listing runs on the executor; restorePasses then runs from the success listener.
    */
   private void runDownloadAction() {
      if (appFolder == null || activity == null || activity.isFinishing()) {
         pendingAction = null;
         return;
      }
      listPasses()
              .addOnSuccessListener(this::restorePasses)
              .addOnFailureListener(PassUtils::logError);
   }

   /**
    * Lists ElsaNia folders on the executor and hands the result to onFolderListed; failures are
    * logged and the checker is not called.
    */
   private void findWalletFolder(ResultCallback<Boolean> checker) {
      Tasks.call(executor, this::queryWalletFolder)
              .addOnSuccessListener(result -> onFolderListed(checker, result))
              .addOnFailureListener(PassUtils::logError)
              .addOnCanceledListener(() -> Log.d("WALLET_GDRIVE", "cancelled"));
   }

   /**
    * Despite the name this always creates a new folder on the executor; it does not look one up
    * first.
    */
   private Task<File> getOrCreateFolder() {
      return Tasks.call(executor, this::createWalletFolder);
   }

   private Task<FileList> listPasses() {
      return Tasks.call(executor, this::listPassFiles);
   }

   /**
    * Builds the sign-in client with the drive.file scope and email and launches it with request
    * code 1; activity must already be set.
    */
   private void startSignIn() {
      GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
              .requestScopes(new Scope("https://www.googleapis.com/auth/drive.file"))
              .requestEmail()
              .build();

      GoogleSignInClient client = GoogleSignIn.getClient(activity, options);
      activity.startActivityForResult(client.getSignInIntent(), 1);
   }

   /**
    * Does nothing when the activity is gone or finishing, leaving totalSteps unchanged.
    */
   private void showProgressDialog(String message, int total) {
      if (activity == null || activity.isFinishing()) {
         return;
      }
      // A new run clears any pending rationale so the first update does not close the dialog at
      // once.
      setRationalePending(false);
      totalSteps = total;
      FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
      Fragment prev = activity.getSupportFragmentManager().findFragmentByTag("GDrive");
      // Removing an old "GDrive" fragment in the same transaction keeps at most one progress
      // dialog attached.
      if (prev != null) {
         transaction.remove(prev);
      }
      // The transaction is put on the back stack before the dialog is shown.
      transaction.addToBackStack(null);
      try {
         progressDialog = ProgressDialogFragment.newInstance(message, total);
         progressDialog.show(transaction, "GDrive");
      } catch (IllegalStateException e) {
         Log.d("WALLET_GDRIVE", "showDriveDialog: (418) failed to open dialog");
         prev = activity.getSupportFragmentManager().findFragmentByTag("GDrive");
         if (prev != null) {
            transaction.remove(prev);
         }
      }
   }

   /**
    * Reads every stored pass from the default Realm; with none, a toast is shown and the request
    * is dropped.
    */
   private void uploadPasses() {
      RealmResults<Pass> dbPasses =
              Realm.getDefaultInstance().where(Pass.class).findAll();
      if (dbPasses.size() == 0) {
         if (activity != null && !activity.isFinishing()) {
            showToast(activity.getString(R.string.strCardsNotFound));
         }
         pendingAction = null;
         return;
      }
      if (activity == null || activity.isFinishing()) {
         pendingAction = null;
         return;
      }
      // The folder listing must finish first so backupPasses can decide between update and create
      // for each file.
      listPasses().addOnSuccessListener(filesList -> backupPasses(dbPasses, filesList));
   }

   private void showToast(String message) {
      Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
   }

   /**
    * Runs on the main thread. It builds the name to id map, opens the dialog with one step per
    * pass and queues one upload per pass on the executor.
    */
   private void backupPasses(RealmResults<Pass> passes, FileList fileList) {
      existingFileIds = new HashMap<>();
      for (File file : fileList.getFiles()) {
         if (!file.getId().equals(appFolder.getId())) {
            if ("application/vnd.apple.pkpass".equals(file.getMimeType())) {
               existingFileIds.put(file.getName(), file.getId());
            }
         }
      }
      // The total equals passes.size(), and each upload reports exactly one step through
      // markBackedUp or onBackupError, so the dialog closes after the last one.
      showProgressDialog(activity.getString(R.string.strBackuping), passes.size());
      for (Pass pass : passes) {
         String serialNumber = pass.getSerialNumber();
         String passTypeId = pass.getPassTypeId();
         // The Drive name is pass type, underscore, serial, e.g. "pass.example_123.pkpass"; it must
         // stay stable, or re-uploads create new files instead of updating existing ones.
         String filename = passTypeId + '_' + serialNumber + ".pkpass";
         // The uploaded content is the cached pkpass file at the path PassParser builds from the
         // pass's serial number and pass type.
         java.io.File file = new java.io.File(PassParser.buildCachePath(pass.getSerialNumber(), pass.getPassTypeId()));
         FileContent content = new FileContent("application/vnd.apple.pkpass", file);
         Tasks.call(executor, () -> uploadPass(filename, content))
                 .addOnFailureListener(this::onBackupError)
                 .addOnSuccessListener(success -> markBackedUp(serialNumber, passTypeId, success));

      }
   }

   /**
    * Keeps only pkpass entries other than the folder itself; an empty result shows a toast and
    * drops the request.
    */
   private void restorePasses(FileList result) {
      List<String> fileIds = new ArrayList<>();
      for (File file : result.getFiles()) {
         if (!file.getId().equals(appFolder.getId())) {
            if ("application/vnd.apple.pkpass".equals(file.getMimeType())) {
               fileIds.add(file.getId());
            }
         }
      }
      if (fileIds.size() == 0) {
         if (activity != null && !activity.isFinishing()) {
            showToast(activity.getString(R.string.strNoPassesInDrive));
         }
         pendingAction = null;
         return;
      }
      if (activity == null || activity.isFinishing()) {
         pendingAction = null;
         return;
      }
      // The dialog is opened through postOnUi with the file count as total, and the download Task
      // is queued on the executor after it.
      PassUtils.postOnUi(() -> showRestoreProgress(fileIds), 0);

      Tasks.call(executor, () -> {
                 return downloadPasses(fileIds);
              })
              .addOnSuccessListener(DriveBackupManager::onDownloadSuccess)
              .addOnFailureListener(DriveBackupManager::onDownloadFailure);
   }

   /**
    * Deletes each entry whose name equals the stored pass's backup name; the folder itself is
    * skipped.
    */
   private void deletePasses(FileList result) {
      for (File file : result.getFiles()) {
         if (file.getId().equals(appFolder.getId())) {
            continue;
         }
         // Built the same way as the upload name, pass type, underscore, serial, so it matches the
         // file that backupPasses wrote.
         String fileName = passIdentifier + '_' + passSerial + ".pkpass";

         if (fileName.equals(file.getName())) {
            // Each delete is queued on the executor; its result and any failure are not observed.
            Tasks.call(executor, () -> deleteFile(file));
         }
      }
   }
}
