package share.react;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;
import kotlin.io.FilesKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

public final class ShareInbox {
    public static final ShareInbox INSTANCE = new ShareInbox();

    private ShareInbox() {
    }

    public File getInboxDir(Context ctx) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        File dir = new File(ctx.getFilesDir(), "share-inbox");
        dir.mkdirs();
        return dir;
    }

    private File getBatchDir(Context ctx) {
        File dir = new File(getInboxDir(ctx), "batches");
        dir.mkdirs();
        return dir;
    }

    private File getIntentSendDir(Context ctx) {
        File dir = new File(getInboxDir(ctx), "intent-sends");
        dir.mkdirs();
        return dir;
    }

    // Writes to a temp file first, then renames it into place.
    private void writeJsonFile(org.json.JSONObject obj, File dir) throws IOException {
        File out = new File(dir, UUID.randomUUID() + ".json");
        File tmp = new File(out.getPath() + ".tmp");
        FilesKt.writeText(tmp, new org.json.JSONArray().put(obj).toString(), Charsets.UTF_8);
        if (!tmp.renameTo(out)) {
            throw new IllegalStateException("staging rename failed: " + out.getName());
        }
    }

    private void enqueueBatch(Context ctx, org.json.JSONObject entry) throws IOException {
        writeJsonFile(entry, getBatchDir(ctx));
    }

    public void enqueueText(Context ctx, String text) throws IOException, org.json.JSONException {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        Intrinsics.checkNotNullParameter(text, "text");
        enqueueBatch(ctx, new org.json.JSONObject().put("kind", "text").put("text", text));
    }

    public void enqueueFile(Context ctx, File file, String mimeType) throws IOException, org.json.JSONException {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        Intrinsics.checkNotNullParameter(file, "file");
        enqueueBatch(ctx, new org.json.JSONObject().put("kind", "file").put("path", file.getAbsolutePath()).put("name", file.getName()).put("mime", mimeType == null ? "*/*" : mimeType));
    }

    public void enqueueIntentSend(Context ctx, String deviceId, String text) throws IOException, org.json.JSONException {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        Intrinsics.checkNotNullParameter(deviceId, "deviceId");
        org.json.JSONObject entry = new org.json.JSONObject()
                .put("kind", "intent-send")
                .put("deviceId", deviceId);
        if (!(text == null || text.length() == 0)) {
            entry.put("text", text);
        }
        writeJsonFile(entry, getIntentSendDir(ctx));
    }

    public String readBatchesJson(Context ctx) throws org.json.JSONException {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        return readBatches(getBatchDir(ctx)).toString();
    }

    public String readIntentSendsJson(Context ctx) throws org.json.JSONException {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        return readBatches(getIntentSendDir(ctx)).toString();
    }

    // Merges all readable .json files in dir and deletes each one that was read.
    private org.json.JSONArray readBatches(File dir) throws org.json.JSONException {
        org.json.JSONArray entries = new org.json.JSONArray();
        File[] files = dir.listFiles(f -> isJsonFile(f));
        if (files == null) {
            return entries;
        }
        for (File file : files) {
            org.json.JSONArray batch;
            try {
                String content = FilesKt.readText(file, Charsets.UTF_8);
                batch = new org.json.JSONArray(content);
            } catch (Throwable e) {
                batch = null;
            }
            if (batch != null) {
                int n = batch.length();
                for (int i = 0; i < n; i++) {
                    entries.put(batch.getJSONObject(i));
                }
                file.delete();
            }
        }
        return entries;
    }

    private static boolean isJsonFile(File f) {
        return Intrinsics.areEqual(FilesKt.getExtension(f), "json");
    }

    private String sanitizeFileName(String name) {
        String afterSlash = StringsKt.substringAfterLast(name, '/', name);
        String baseName = StringsKt.substringAfterLast(afterSlash, '\\', afterSlash);
        String cleaned = StringsKt.trim(new Regex("[\\u0000-\\u001f/:*?\"<>|]").replace(baseName, "_")).toString();
        return cleaned.length() == 0 || Intrinsics.areEqual(cleaned, ".") || Intrinsics.areEqual(cleaned, "..") ? "payload" : cleaned;
    }

    private String queryDisplayName(Context ctx, Uri uri) {
        if (!Intrinsics.areEqual(uri.getScheme(), ContentResolver.SCHEME_CONTENT)) {
            return null;
        }
        try {
            Cursor cursor = ctx.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (cursor == null) {
                return null;
            }
            String displayName;
            try {
                displayName = cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getString(0) : null;
            } catch (Throwable t) {
                CloseableKt.closeFinally(cursor, t);
                throw t;
            }
            CloseableKt.closeFinally(cursor, null);
            return displayName;
        } catch (Throwable th) {
            return null;
        }
    }

    public File copyUriToInbox(Context ctx, Uri uri) {
        try {
            Intrinsics.checkNotNullParameter(ctx, "ctx");
            Intrinsics.checkNotNullParameter(uri, "uri");
            // Only content URIs from other apps' providers are accepted.
            boolean isContent = Intrinsics.areEqual(uri.getScheme(), ContentResolver.SCHEME_CONTENT);
            if (isContent) {
                String auth = uri.getAuthority();
                if (auth != null && StringsKt.startsWith(auth, ctx.getPackageName(), false)) {
                    throw new SecurityException("refused uri: " + uri);
                }
            } else {
                throw new SecurityException("refused uri: " + uri);
            }

            String displayName = queryDisplayName(ctx, uri);
            if (displayName == null) {
                String segment = uri.getLastPathSegment();
                displayName = segment != null ? StringsKt.substringAfterLast(segment, '/', segment) : null;
                if (displayName == null) {
                    displayName = "payload";
                }
            }

            File dir = new File(getInboxDir(ctx), UUID.randomUUID().toString());
            dir.mkdirs();
            File out = new File(dir, sanitizeFileName(displayName));

            InputStream input = ctx.getContentResolver().openInputStream(uri);
            if (input == null) {
                throw new IOException("cannot open " + uri);
            }
            try {
                try {
                    FileOutputStream output = new FileOutputStream(out);
                    try {
                        ByteStreamsKt.copyTo(input, output, 8192);
                    } catch (Throwable t) {
                        CloseableKt.closeFinally(output, t);
                        throw t;
                    }
                    CloseableKt.closeFinally(output, null);
                } catch (Throwable t) {
                    CloseableKt.closeFinally(input, t);
                    throw t;
                }
                CloseableKt.closeFinally(input, null);
                return out;
            } catch (Throwable t) {
                out.delete();
                throw t;
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
