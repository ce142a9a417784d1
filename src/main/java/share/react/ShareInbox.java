package share.react;

import E3.b_2;
import E3.h_2;

import I3.l_2;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import s3.k_2;

public final class ShareInbox {
    public static final ShareInbox INSTANCE = new ShareInbox();

    private ShareInbox() {
    }

    public File getInboxDir(Context ctx) {
        l_2.f(ctx, "ctx");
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
        h_2.f(tmp, new org.json.JSONArray().put(obj).toString(), null, 2, null);
        if (!tmp.renameTo(out)) {
            String detailMessage = "staging rename failed: " + out.getName();
            throw new IllegalStateException(detailMessage.toString());
        }
    }

    private void enqueueBatch(Context ctx, org.json.JSONObject entry) throws IOException {
        writeJsonFile(entry, getBatchDir(ctx));
    }

    public void enqueueText(Context ctx, String text) throws IOException, org.json.JSONException {
        l_2.f(ctx, "ctx");
        l_2.f(text, "text");
        enqueueBatch(ctx, new org.json.JSONObject().put("kind", "text").put("text", text));
    }

    public void enqueueFile(Context ctx, File file, String mimeType) throws IOException, org.json.JSONException {
        l_2.f(ctx, "ctx");
        l_2.f(file, "file");
        enqueueBatch(ctx, new org.json.JSONObject().put("kind", "file").put("path", file.getAbsolutePath()).put("name", file.getName()).put("mime", mimeType == null ? "*/*" : mimeType));
    }

    public void enqueueIntentSend(Context ctx, String deviceId, String text) throws IOException, org.json.JSONException {
        l_2.f(ctx, "ctx");
        l_2.f(deviceId, "deviceId");
        org.json.JSONObject entry = new org.json.JSONObject()
                .put("kind", "intent-send")
                .put("deviceId", deviceId);
        if (!(text == null || text.length() == 0)) {
            entry.put("text", text);
        }
        writeJsonFile(entry, getIntentSendDir(ctx));
    }

    public String readBatchesJson(Context ctx) throws org.json.JSONException {
        l_2.f(ctx, "ctx");
        return readBatches(getBatchDir(ctx)).toString();
    }

    public String readIntentSendsJson(Context ctx) throws org.json.JSONException {
        l_2.f(ctx, "ctx");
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
            Object result;
            try {
                String content = h_2.d(file, null, 1, null);
                result = k_2.a(new org.json.JSONArray(content));
            } catch (Throwable e) {
                result = k_2.a(s3.l_2.a(e));
            }
            org.json.JSONArray fResp = (org.json.JSONArray) (k_2.c(result) ? null : result);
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
        return I3.l_2.b(E3.h_2.k(f), "json");
    }

    private String sanitizeFileName(String name) {
        String str = R3.h_2.D0(name, '/', null, 2, null);
        String str2 = R3.h_2.D0(str, '\\', null, 2, null);
        String entry = R3.h_2.E0(new R3.g_2("[\\u0000-\\u001f/:*?\"<>|]").b(str2, "_")).toString();
        return entry.length() == 0 || I3.l_2.b(entry, ".") || I3.l_2.b(entry, "..") ? "payload" : entry;
    }

    private String queryDisplayName(Context ctx, Uri uri) {
        if (!I3.l_2.b(uri.getScheme(), "content")) {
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
                E3.c_2.a(cursor, t);
                throw t;
            }
            E3.c_2.a(cursor, null);
            return callResult;
        } catch (Throwable th) {
            return null;
        }
    }

    public File copyUriToInbox(Context ctx, Uri uri) {
        try {
            l_2.f(ctx, "ctx");
            l_2.f(uri, "uri");
            // Only content URIs from other apps' providers are accepted.
            boolean isContent = I3.l_2.b(uri.getScheme(), "content");
            if (isContent) {
                String auth = uri.getAuthority();
                if (auth != null && R3.h_2.E(auth, ctx.getPackageName(), false, 2, null)) {
                    throw new SecurityException("refused uri: " + uri);
                }
            } else {
                throw new SecurityException("refused uri: " + uri);
            }

            String displayName = queryDisplayName(ctx, uri);
            if (displayName == null) {
                String segment = uri.getLastPathSegment();
                displayName = segment != null ? R3.h_2.D0(segment, '/', null, 2, null) : null;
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
                        b_2.b(input, output, 0, 2, null);
                    } catch (Throwable t) {
                        E3.c_2.a(output, t);
                        throw t;
                    }
                    E3.c_2.a(output, null);
                } catch (Throwable t) {
                    E3.c_2.a(input, t);
                    throw t;
                }
                E3.c_2.a(input, null);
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
