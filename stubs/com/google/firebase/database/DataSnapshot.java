// Stand-in for the Firebase Realtime Database DataSnapshot: a copy of one node of the stand-in's
// JSON tree, turned into objects with Gson.
package com.google.firebase.database;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Map;

public class DataSnapshot {

    private final JsonElement value;

    DataSnapshot(JsonElement value) {
        this.value = value;
    }

    public <T> T getValue(Class<T> valueType) {
        return value == null ? null : FirebaseDatabase.gson.fromJson(value, valueType);
    }

    /** The children of an object node. */
    public Iterable<DataSnapshot> getChildren() {
        // Children come in the JSON's order here; Firebase orders them by key by default.
        ArrayList<DataSnapshot> children = new ArrayList<>();
        if (value instanceof JsonObject) {
            for (Map.Entry<String, JsonElement> entry : ((JsonObject) value).entrySet()) {
                children.add(new DataSnapshot(entry.getValue()));
            }
        }
        return children;
    }
}
