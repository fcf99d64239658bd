/*
 * Appends analytics events to a JSON array file in the app's external files directory, so they
 * survive as a local backup. AppendEvent resolves the path and takes the in-memory array, which is
 * loaded from the file on first use only. It adds one object per event and then rewrites the whole
 * file with the full array. The class lock on AppendEvent serializes callers, which guards both
 * the shared cache and the file write.
 */
package com.dorrinex.analytics.core;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackupEventStorage {
    public static final String DirectoryName = "ObjectFiles";
    public static final String FileName = "NativeEventBackups.backups";

    /**
     * Returns null when external storage is not available, and AppendEvent then drops the event.
     */
    private static String getStoragePath(Context context) {
        final File dir = context.getExternalFilesDir(DirectoryName);
        if (dir == null) {
            return null;
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath() + '/' + FileName;
    }

    /**
     * Any failure, such as a missing file or text that is not a JSON array, yields an empty array,
     * so the next write replaces the old content with only the new events.
     */
    private static JSONArray File2JsonArray(String filePath) {
        try {
            final String json = new String(Files.readAllBytes(Paths.get(filePath)), StandardCharsets.UTF_8);
            if (TextUtils.isEmpty(json)) {
                return new JSONArray();
            } else {
                return new JSONArray(json);
            }
        } catch (Exception ex) {
            return new JSONArray();
        }
    }

    /**
     * Loaded once per process, after which the filePath argument is ignored; later appends mutate
     * this array in place.
     */
    private static JSONArray CacheJsonArray;

    /**
     * 避免频繁的文件IO
     */
    private static JSONArray GetCurrentJsonArray(String filePath) {
        if (CacheJsonArray == null) {
            CacheJsonArray = File2JsonArray(filePath);
        }
        return CacheJsonArray;
    }

    public static synchronized void AppendEvent(Context context, String eventName, Bundle eventParams) throws JSONException, IOException {
        final String filePath = getStoragePath(context);
        if (filePath == null) {
            return;
        }

        JSONArray currentArray = GetCurrentJsonArray(filePath);
        // Each entry has the shape {"EventName":name,"IsSensitivity":false,"params":{...}}, and
        // params is omitted when the Bundle is null.
        final JSONObject singleEvent = new JSONObject();
        singleEvent.put("EventName", eventName);
        singleEvent.put("IsSensitivity", false);
        if (eventParams != null) {
            Set<String> keys = eventParams.keySet();
            JSONObject params = new JSONObject();
            for (String key : keys) {
                params.put(key, eventParams.get(key));
            }

            singleEvent.put("params", params);
        }

        currentArray.put(singleEvent);

        // The full array is rewritten on every append, so the cost of a write grows with the
        // number of stored events.
        final String json = currentArray.toString();
        Files.write(Paths.get(filePath), json.getBytes(StandardCharsets.UTF_8));
    }
}
