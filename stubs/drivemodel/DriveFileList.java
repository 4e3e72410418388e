// Stand-in for com.google.api.services.drive.model.FileList (Google Drive API v3 model), in the
// package and under the name the app's files use (drivemodel.DriveFileList).
package drivemodel;

import java.util.ArrayList;
import java.util.List;

/** One page of a files().list() answer. */
public class DriveFileList {

    private List<DriveFile> files = new ArrayList<>();

    public List<DriveFile> getFiles() {
        return files;
    }

    public DriveFileList setFiles(List<DriveFile> files) {
        this.files = files;
        return this;
    }
}
