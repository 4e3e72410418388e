// Stand-in for com.google.api.services.drive.model.FileList (Google Drive API v3 model).
package com.google.api.services.drive.model;

import java.util.ArrayList;
import java.util.List;

/** One page of a files().list() answer. */
public class FileList {

    /**
     * Starts empty, unlike the Drive model's null.
     */
    private List<File> files = new ArrayList<>();

    public List<File> getFiles() {
        return files;
    }

    public FileList setFiles(List<File> files) {
        this.files = files;
        return this;
    }
}
