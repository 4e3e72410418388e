// Stand-in for com.google.api.services.drive.model.File (Google Drive API v3 model), in the
// package and under the name the app's files use (drivemodel.DriveFile).
package drivemodel;

import java.util.ArrayList;
import java.util.List;

/** A Drive file's metadata: a file or a folder (mime type application/vnd.google-apps.folder). */
public class DriveFile {

    private String id;
    private String name;
    private String mimeType;
    private List<String> parents;
    private Boolean trashed;

    public String getId() {
        return id;
    }

    public DriveFile setId(String id) {
        this.id = id;
        return this;
    }

    public String getName() {
        return name;
    }

    public DriveFile setName(String name) {
        this.name = name;
        return this;
    }

    public String getMimeType() {
        return mimeType;
    }

    public DriveFile setMimeType(String mimeType) {
        this.mimeType = mimeType;
        return this;
    }

    public List<String> getParents() {
        return parents;
    }

    public DriveFile setParents(List<String> parents) {
        this.parents = parents == null ? null : new ArrayList<>(parents);
        return this;
    }

    public Boolean getTrashed() {
        return trashed;
    }

    public DriveFile setTrashed(Boolean trashed) {
        this.trashed = trashed;
        return this;
    }

    @Override
    public String toString() {
        return "DriveFile{id=" + id + ", name=" + name + ", mimeType=" + mimeType + ", parents="
                + parents + ", trashed=" + trashed + "}";
    }
}
