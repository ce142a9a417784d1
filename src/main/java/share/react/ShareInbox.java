package share.react;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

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
            String detailMessage = "staging rename failed: " + out.getName();
            throw new IllegalStateException(detailMessage.toString());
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
        org.json.JSONArray objectCache = new org.json.JSONArray();
        File[] files = dir.listFiles(f -> isJsonFile(f));
        if (files == null) {
            return objectCache;
        }
        for (File file : files) {
            org.json.JSONArray fResp;
            try {
                String content = FilesKt.readText(file, Charsets.UTF_8);
                fResp = new org.json.JSONArray(content);
            } catch (Throwable e) {
                fResp = null;
            }
            if (fResp != null) {
                int n = fResp.length();
                for (int i = 0; i < n; i++) {
                    objectCache.put(fResp.getJSONObject(i));
                }
                file.delete();
            }
        }
        return objectCache;
    }

    private static boolean isJsonFile(File f) {
        return Intrinsics.areEqual(FilesKt.getExtension(f), "json");
    }

    private String sanitizeFileName(String name) {
        String str = StringsKt.substringAfterLast(name, '/', name);
        String str2 = StringsKt.substringAfterLast(str, '\\', str);
        String entry = StringsKt.trim(new Regex("[\\u0000-\\u001f/:*?\"<>|]").replace(str2, "_")).toString();
        return entry.length() == 0 || Intrinsics.areEqual(entry, ".") || Intrinsics.areEqual(entry, "..") ? "payload" : entry;
    }

    private String queryDisplayName(Context ctx, Uri uri) {
        if (!Intrinsics.areEqual(uri.getScheme(), "content")) {
            return null;
        }
        try {
            Cursor cursor = ctx.getContentResolver().query(uri, new String[]{"_display_name"}, null, null, null);
            if (cursor == null) {
                return null;
            }
            String callResult;
            try {
                callResult = cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getString(0) : null;
            } catch (Throwable t) {
                CloseableKt.closeFinally(cursor, t);
                throw t;
            }
            CloseableKt.closeFinally(cursor, null);
            return callResult;
        } catch (Throwable th) {
            return null;
        }
    }

    public File copyUriToInbox(Context ctx, Uri uri) {
        try {
            Intrinsics.checkNotNullParameter(ctx, "ctx");
            Intrinsics.checkNotNullParameter(uri, "uri");
            // Only content URIs from other apps' providers are accepted.
            boolean isContent = Intrinsics.areEqual(uri.getScheme(), "content");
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
