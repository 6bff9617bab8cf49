// Stand-in for DataFixerUpper's JsonOps: the gson JsonElement format.
package com.mojang.serialization;

import com.google.gson.JsonElement;

/**
 * Implements none of the format operations of DataFixerUpper's JsonOps; it only marks JSON as the
 * format.
 */
public class JsonOps implements DynamicOps<JsonElement> {
    public static final JsonOps INSTANCE = new JsonOps();

    protected JsonOps() {
    }

    @Override
    public String toString() {
        return "JSON";
    }
}
