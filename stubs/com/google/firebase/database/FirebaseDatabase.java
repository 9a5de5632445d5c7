// Stand-in for the Firebase Realtime Database. The server is not served to this machine, so the
// tree is kept in memory as JSON, starting from the class-path file /firebase-database.json.
package com.google.firebase.database;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the whole tree as one in-memory JsonObject loaded once from the class-path file, with no
 * server or syncing; if loading failed, every read reports that error instead.
 */
public class FirebaseDatabase {

    static final Gson gson = new Gson();
    private static FirebaseDatabase instance;

    private JsonObject root = new JsonObject();
    // set when the data file could not be read; reads then fail
    private String loadError;

    private FirebaseDatabase() {
        try (InputStream in = FirebaseDatabase.class.getResourceAsStream("/firebase-database.json")) {
            if (in == null) {
                loadError = "/firebase-database.json not found";
            } else {
                Reader reader = new InputStreamReader(in, "UTF-8");
                root = JsonParser.parseReader(reader).getAsJsonObject();
            }
        } catch (Exception e) {
            loadError = "/firebase-database.json not loaded: " + e.getMessage();
        }
        if (loadError != null) {
            Log.e("FirebaseDatabase", loadError);
        }
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    /** The root of the tree. */
    public DatabaseReference getReference() {
        return new DatabaseReference(this, new ArrayList<String>());
    }

    String getLoadError() {
        return loadError;
    }

    /** A copy of the node at path, or null when there is none. */
    synchronized JsonElement read(List<String> path) {
        JsonElement node = root;
        for (String segment : path) {
            if (!(node instanceof JsonObject)) {
                return null;
            }
            node = ((JsonObject) node).get(segment);
        }
        return node == null ? null : node.deepCopy();
    }

    synchronized void write(List<String> path, JsonElement value) {
        JsonObject node = root;
        for (String segment : path.subList(0, path.size() - 1)) {
            JsonElement next = node.get(segment);
            if (!(next instanceof JsonObject)) {
                next = new JsonObject();
                node.add(segment, next);
            }
            node = (JsonObject) next;
        }
        // Writing null stores a JSON null, where Firebase deletes the node.
        node.add(path.get(path.size() - 1), value);
    }
}
