// Stand-in for com.google.api.client.http.FileContent (Google API client).
package com.google.api.client.http;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Upload content read from a local file, with its MIME type. */
public class FileContent {

    private final String type;
    private final File file;

    public FileContent(String type, File file) {
        if (file == null) {
            throw new NullPointerException("file");
        }
        this.type = type;
        this.file = file;
    }

    public String getType() {
        return type;
    }

    public File getFile() {
        return file;
    }

    public long getLength() {
        return file.length();
    }

    public InputStream getInputStream() throws IOException {
        return new FileInputStream(file);
    }
}
