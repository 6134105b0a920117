/*
 * Gson serializer for Field that serializes with default settings, then strips subFormPages and
 * subFormJson from the resulting object.
 */
package com.sydadex.fastfield.utility;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.sydadex.fastfield.fieldmodels.Field;

import java.lang.reflect.Type;

/**
 * Excludes the JSON content of the Section not related to Field object
 *
 */
public class SerializerForSection implements JsonSerializer<Field> {

    @Override
    public JsonElement serialize(Field src, Type typeOfSrc, JsonSerializationContext context) {
        // The cast expects Field to serialize to a JSON object; removing a key that is absent
        // leaves the object unchanged.
        JsonObject jsonObject = (JsonObject) new Gson().toJsonTree(src);

        // Exclude fields
        jsonObject.remove("subFormPages");
        jsonObject.remove("subFormJson");
        return jsonObject;
    }

}
