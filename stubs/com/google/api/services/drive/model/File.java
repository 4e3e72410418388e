// Stand-in for com.google.api.services.drive.model.File (Google Drive API v3 model).
package com.google.api.services.drive.model;

import java.util.ArrayList;
import java.util.List;

/** A Drive file's metadata: a file or a folder (mime type application/vnd.google-apps.folder). */
public class File {

    private String id;
    private String name;
    private String mimeType;
    private List<String> parents;
    private Boolean trashed;

    public String getId() {
        return id;
    }

    public File setId(String id) {
        this.id = id;
        return this;
    }

    public String getName() {
        return name;
    }

    public File setName(String name) {
        this.name = name;
        return this;
    }

    public String getMimeType() {
        return mimeType;
    }

    public File setMimeType(String mimeType) {
        this.mimeType = mimeType;
        return this;
    }

    public List<String> getParents() {
        return parents;
    }

    public File setParents(List<String> parents) {
        // Stores a copy of the list, unlike the Drive library's File, whose generated setter keeps
        // the list it is given.
        this.parents = parents == null ? null : new ArrayList<>(parents);
        return this;
    }

    public Boolean getTrashed() {
        return trashed;
    }

    public File setTrashed(Boolean trashed) {
        this.trashed = trashed;
        return this;
    }

    @Override
    public String toString() {
        return "File{id=" + id + ", name=" + name + ", mimeType=" + mimeType + ", parents="
                + parents + ", trashed=" + trashed + "}";
    }
}
