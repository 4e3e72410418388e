// Stand-in for com.google.api.services.drive.Drive (Google Drive API v3 client). Drive is behind
// sign-in, so the files are kept locally.
package com.google.api.services.drive;

import android.content.Context;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.FileContent;
import com.google.api.services.drive.model.FileList;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.http.HttpTransport;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The Drive "files" resource over a local folder: {@code <app data dir>/app_drive-standin/<account
 * name>/} (Context.getDir("drive-standin")), one folder per signed-in account. Each entry is
 * {@code <id>.json} (id, name, mimeType, parents, trashed, created) plus, for a file with content,
 * {@code <id>.bin}. A new entry without parents goes into "root".
 * <p>
 * files().list() answers a q made of clauses joined with "and": {@code name = '...'},
 * {@code mimeType = '...'} (also {@code !=}), {@code trashed = true|false},
 * {@code '<id>' in parents}; other queries fail with an IOException, as Drive answers 400.
 * Spaces other than "drive" hold nothing; the page size defaults to 100 (at most 1000), in order
 * of creation. setFields is accepted; all fields are returned.
 */
public class Drive {

    private static final Object LOCK = new Object();

    private final GoogleAccountCredential credential;
    private final String applicationName;

    private Drive(Builder builder) {
        credential = builder.credential;
        applicationName = builder.applicationName;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public Files files() {
        return new Files();
    }

    public static final class Builder {
        private final GoogleAccountCredential credential;
        private String applicationName;

        public Builder(HttpTransport transport, JsonFactory jsonFactory,
                GoogleAccountCredential credential) {
            // The transport and JSON factory are dropped without a check; the library's builder
            // rejects a null transport or a null JSON factory with a NullPointerException.
            this.credential = credential;
        }

        public Builder setApplicationName(String applicationName) {
            this.applicationName = applicationName;
            return this;
        }

        public Drive build() {
            return new Drive(this);
        }
    }

    // ---- the local store ----

    /** The signed-in account's folder; without an account nothing can be reached (401). */
    private File accountDir() throws IOException {
        String account = credential == null ? null : credential.getSelectedAccountName();
        if (account == null || account.isEmpty()) {
            throw new IOException("401 Unauthorized: no account selected");
        }
        Context context = credential.getContext();
        File dir = new File(context.getDir("drive-standin", Context.MODE_PRIVATE),
                account.replaceAll("[^A-Za-z0-9._@-]", "_"));
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        return dir;
    }

    private static JSONObject toJson(com.google.api.services.drive.model.File f, long created) throws IOException {
        try {
            JSONObject o = new JSONObject();
            o.put("id", f.getId());
            o.put("name", f.getName());
            o.put("mimeType", f.getMimeType());
            o.put("parents", new JSONArray(f.getParents()));
            o.put("trashed", Boolean.TRUE.equals(f.getTrashed()));
            o.put("created", created);
            return o;
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static com.google.api.services.drive.model.File fromJson(JSONObject o) throws JSONException {
        ArrayList<String> parents = new ArrayList<>();
        JSONArray a = o.getJSONArray("parents");
        for (int i = 0; i < a.length(); i++) {
            parents.add(a.getString(i));
        }
        return new com.google.api.services.drive.model.File()
                .setId(o.getString("id"))
                .setName(o.optString("name", null))
                .setMimeType(o.optString("mimeType", null))
                .setParents(parents)
                .setTrashed(o.getBoolean("trashed"));
    }

    private static JSONObject readMeta(File dir, String id) throws IOException {
        File meta = new File(dir, id + ".json");
        if (id == null || id.contains("/") || !meta.isFile()) {
            throw new FileNotFoundException("404 Not Found: File not found: " + id);
        }
        try {
            return new JSONObject(new String(java.nio.file.Files.readAllBytes(meta.toPath()), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static void writeMeta(File dir, JSONObject o) throws IOException {
        try {
            // Written beside it and moved in, so that a reader never sees it half written.
            File tmp = new File(dir, o.getString("id") + ".json.tmp");
            java.nio.file.Files.write(tmp.toPath(), o.toString().getBytes(StandardCharsets.UTF_8));
            java.nio.file.Files.move(tmp.toPath(), new File(dir, o.getString("id") + ".json").toPath(),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING, java.nio.file.StandardCopyOption.ATOMIC_MOVE);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static void writeContent(File dir, String id, FileContent content) throws IOException {
        try (InputStream in = content.getInputStream();
             OutputStream out = new FileOutputStream(new File(dir, id + ".bin"))) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
    }

    /** Every entry's metadata, in order of creation. */
    private static java.util.List<JSONObject> allMeta(File dir) throws IOException {
        java.util.List<JSONObject> all = new ArrayList<>();
        File[] metas = dir.listFiles((d, name) -> name.endsWith(".json"));
        if (metas != null) {
            for (File m : metas) {
                all.add(readMeta(dir, m.getName().substring(0, m.getName().length() - 5)));
            }
        }
        Collections.sort(all, (a, b) -> Long.compare(a.optLong("created"), b.optLong("created")));
        return all;
    }

    private static long lastCreated;

    private static long nextCreated() {
        lastCreated = Math.max(lastCreated + 1, System.currentTimeMillis());
        return lastCreated;
    }

    // ---- the "files" resource ----

    public class Files {

        public Create create(com.google.api.services.drive.model.File metadata) {
            return new Create(metadata, null);
        }

        public Create create(com.google.api.services.drive.model.File metadata, FileContent content) {
            return new Create(metadata, content);
        }

        public Update update(String fileId, com.google.api.services.drive.model.File metadata, FileContent content) {
            return new Update(fileId, metadata, content);
        }

        public Delete delete(String fileId) {
            return new Delete(fileId);
        }

        public Get get(String fileId) {
            return new Get(fileId);
        }

        public List list() {
            return new List();
        }

        public class Create {
            private final com.google.api.services.drive.model.File metadata;
            private final FileContent content;

            Create(com.google.api.services.drive.model.File metadata, FileContent content) {
                this.metadata = metadata;
                this.content = content;
            }

            /**
             * The fields mask is ignored and every stored field comes back; Drive v3 itself
             * returns only id, name, mimeType and kind unless fields names more.
             */
            public Create setFields(String fields) {
                return this;
            }

            public com.google.api.services.drive.model.File execute() throws IOException {
                synchronized (LOCK) {
                    File dir = accountDir();
                    java.util.List<String> parents = metadata.getParents();
                    if (parents == null || parents.isEmpty()) {
                        // The literal "root" is stored and later returned as the parent, whereas
                        // Drive takes "root" only as an alias and reports the root folder's own id
                        // in parents.
                        parents = Collections.singletonList("root");
                    }
                    for (String parent : parents) {
                        // Only "root" is treated as a special parent; any other alias, such as
                        // "appDataFolder", must exist here as an entry or creation fails with the
                        // 404 from readMeta, whereas Drive puts such a file in the app data
                        // folder.
                        if (!"root".equals(parent)) {
                            readMeta(dir, parent);
                        }
                    }
                    com.google.api.services.drive.model.File created = new com.google.api.services.drive.model.File()
                            .setId(UUID.randomUUID().toString().replace("-", ""))
                            .setName(metadata.getName() != null ? metadata.getName() : "Untitled")
                            .setMimeType(metadata.getMimeType() != null ? metadata.getMimeType()
                                    : content != null && content.getType() != null ? content.getType()
                                    : "application/octet-stream")
                            .setParents(parents)
                            .setTrashed(Boolean.TRUE.equals(metadata.getTrashed()));
                    if (content != null) {
                        writeContent(dir, created.getId(), content);
                    }
                    writeMeta(dir, toJson(created, nextCreated()));
                    return created;
                }
            }
        }

        /** Changes the name, MIME type or trashed flag given in the metadata, and the content. */
        public class Update {
            private final String fileId;
            private final com.google.api.services.drive.model.File metadata;
            private final FileContent content;

            Update(String fileId, com.google.api.services.drive.model.File metadata, FileContent content) {
                this.fileId = fileId;
                this.metadata = metadata;
                this.content = content;
            }

            /**
             * Ignored, as in Create.setFields.
             */
            public Update setFields(String fields) {
                return this;
            }

            public com.google.api.services.drive.model.File execute() throws IOException {
                synchronized (LOCK) {
                    File dir = accountDir();
                    JSONObject o = readMeta(dir, fileId);
                    try {
                        com.google.api.services.drive.model.File f = fromJson(o);
                        // Parents in the metadata are ignored, so the entry stays where it is;
                        // Drive v3 refuses a parents value in an update and moves files only
                        // through addParents and removeParents, which this stub lacks.
                        if (metadata != null) {
                            if (metadata.getName() != null) {
                                f.setName(metadata.getName());
                            }
                            if (metadata.getMimeType() != null) {
                                f.setMimeType(metadata.getMimeType());
                            }
                            if (metadata.getTrashed() != null) {
                                f.setTrashed(metadata.getTrashed());
                            }
                        }
                        if (content != null) {
                            writeContent(dir, fileId, content);
                        }
                        writeMeta(dir, toJson(f, o.optLong("created")));
                        return f;
                    } catch (JSONException e) {
                        throw new IOException(e);
                    }
                }
            }
        }

        /** Deletes the entry for good; a folder takes its contents with it. */
        public class Delete {
            private final String fileId;

            Delete(String fileId) {
                this.fileId = fileId;
            }

            public Void execute() throws IOException {
                synchronized (LOCK) {
                    File dir = accountDir();
                    readMeta(dir, fileId);
                    deleteTree(dir, fileId);
                    return null;
                }
            }

            private void deleteTree(File dir, String id) throws IOException {
                for (JSONObject o : allMeta(dir)) {
                    JSONArray parents = o.optJSONArray("parents");
                    for (int i = 0; parents != null && i < parents.length(); i++) {
                        if (id.equals(parents.optString(i))) {
                            deleteTree(dir, o.optString("id"));
                            break;
                        }
                    }
                }
                new File(dir, id + ".bin").delete();
                new File(dir, id + ".json").delete();
            }
        }

        public class Get {
            private final String fileId;

            Get(String fileId) {
                this.fileId = fileId;
            }

            /**
             * Ignored; all stored fields are returned.
             */
            public Get setFields(String fields) {
                return this;
            }

            public com.google.api.services.drive.model.File execute() throws IOException {
                synchronized (LOCK) {
                    try {
                        return fromJson(readMeta(accountDir(), fileId));
                    } catch (JSONException e) {
                        throw new IOException(e);
                    }
                }
            }

            /** The file's content; a folder has none (403, as Drive answers). */
            public InputStream executeMediaAsInputStream() throws IOException {
                synchronized (LOCK) {
                    File dir = accountDir();
                    readMeta(dir, fileId);
                    File data = new File(dir, fileId + ".bin");
                    if (!data.isFile()) {
                        throw new IOException("403 Forbidden: Only files with binary content can be downloaded");
                    }
                    return new ByteArrayInputStream(java.nio.file.Files.readAllBytes(data.toPath()));
                }
            }

            public void executeMediaAndDownloadTo(OutputStream out) throws IOException {
                try (InputStream in = executeMediaAsInputStream()) {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                }
            }
        }

        public class List {
            private String q;
            private String spaces = "drive";
            private int pageSize = 100;

            public List setQ(String q) {
                this.q = q;
                return this;
            }

            public List setSpaces(String spaces) {
                this.spaces = spaces;
                return this;
            }

            public List setPageSize(Integer pageSize) {
                this.pageSize = pageSize == null ? 100 : Math.max(1, Math.min(1000, pageSize));
                return this;
            }

            /**
             * Ignored; all stored fields are returned.
             */
            public List setFields(String fields) {
                return this;
            }

            public FileList execute() throws IOException {
                // Queries that Drive accepts but this parser lacks, such as contains, or and not,
                // fail here with the 400 IOException.
                java.util.List<Clause> clauses = Clause.parse(q);
                java.util.List<com.google.api.services.drive.model.File> files = new ArrayList<>();
                boolean driveSpace = false;
                for (String s : (spaces == null ? "drive" : spaces).split(",")) {
                    driveSpace |= s.trim().equals("drive");
                }
                synchronized (LOCK) {
                    File dir = accountDir();
                    // Any space list without "drive", such as "appDataFolder", yields an empty
                    // list, whereas Drive lists the files in the app data folder.
                    if (driveSpace) {
                        for (JSONObject o : allMeta(dir)) {
                            try {
                                com.google.api.services.drive.model.File f = fromJson(o);
                                // Matches beyond pageSize are dropped, and the FileList carries no
                                // next page token, so they can't be fetched; Drive would return
                                // them on later pages through nextPageToken.
                                if (Clause.matchAll(clauses, f) && files.size() < pageSize) {
                                    files.add(f);
                                }
                            } catch (JSONException e) {
                                throw new IOException(e);
                            }
                        }
                    }
                }
                return new FileList().setFiles(files);
            }
        }
    }

    /** One clause of a files().list() query. */
    private static final class Clause {
        private static final String STR = "'((?:[^'\\\\]|\\\\.)*)'";
        private static final Pattern IN_PARENTS =
                Pattern.compile(STR + "\\s+in\\s+parents", Pattern.CASE_INSENSITIVE);
        private static final Pattern FIELD =
                Pattern.compile("(name|mimeType)\\s*(=|!=)\\s*" + STR);
        private static final Pattern TRASHED =
                Pattern.compile("trashed\\s*(=|!=)\\s*(true|false)", Pattern.CASE_INSENSITIVE);

        final String field; // "name", "mimeType", "trashed" or "parents"
        final boolean negate;
        final String value;

        private Clause(String field, boolean negate, String value) {
            this.field = field;
            this.negate = negate;
            this.value = value;
        }

        static java.util.List<Clause> parse(String q) throws IOException {
            java.util.List<Clause> clauses = new ArrayList<>();
            if (q == null || q.trim().isEmpty()) {
                return clauses;
            }
            for (String part : splitAnd(q)) {
                String c = part.trim();
                Matcher m;
                if ((m = IN_PARENTS.matcher(c)).matches()) {
                    clauses.add(new Clause("parents", false, unescape(m.group(1))));
                } else if ((m = FIELD.matcher(c)).matches()) {
                    clauses.add(new Clause(m.group(1), m.group(2).equals("!="), unescape(m.group(3))));
                } else if ((m = TRASHED.matcher(c)).matches()) {
                    clauses.add(new Clause("trashed", m.group(1).equals("!="),
                            m.group(2).toLowerCase(Locale.ROOT)));
                } else {
                    throw new IOException("400 Bad Request: Invalid Value: q (" + c + ")");
                }
            }
            return clauses;
        }

        /** Splits at " and " outside quoted strings. */
        private static java.util.List<String> splitAnd(String q) {
            java.util.List<String> parts = new ArrayList<>();
            StringBuilder cur = new StringBuilder();
            boolean quoted = false;
            for (int i = 0; i < q.length(); i++) {
                char ch = q.charAt(i);
                if (quoted && ch == '\\' && i + 1 < q.length()) {
                    cur.append(ch).append(q.charAt(++i));
                    continue;
                }
                if (ch == '\'') {
                    quoted = !quoted;
                }
                if (!quoted && Character.isWhitespace(ch)
                        && q.regionMatches(true, i + 1, "and", 0, 3)
                        && i + 4 < q.length() && Character.isWhitespace(q.charAt(i + 4))) {
                    parts.add(cur.toString());
                    cur.setLength(0);
                    i += 4;
                    continue;
                }
                cur.append(ch);
            }
            parts.add(cur.toString());
            return parts;
        }

        private static String unescape(String s) {
            return s.replaceAll("\\\\(.)", "$1");
        }

        boolean matches(com.google.api.services.drive.model.File f) {
            boolean result;
            switch (field) {
                case "parents":
                    result = f.getParents() != null && f.getParents().contains(value);
                    break;
                case "name":
                    result = value.equals(f.getName());
                    break;
                case "mimeType":
                    result = value.equals(f.getMimeType());
                    break;
                default: // trashed
                    result = Boolean.parseBoolean(value) == Boolean.TRUE.equals(f.getTrashed());
                    break;
            }
            return result != negate;
        }

        static boolean matchAll(java.util.List<Clause> clauses, com.google.api.services.drive.model.File f) {
            for (Clause c : clauses) {
                if (!c.matches(f)) {
                    return false;
                }
            }
            return true;
        }
    }
}
