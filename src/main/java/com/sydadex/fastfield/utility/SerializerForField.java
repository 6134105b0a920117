/*
 * Gson serializer for Field that writes the object's normal JSON tree and drops the subFormPages
 * and subFormJson members.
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
 * Excludes the JSON field elements not related to Form object
 *
 */
public class SerializerForField implements JsonSerializer<Field> {

    @Override
    public JsonElement serialize(Field src, Type typeOfSrc, JsonSerializationContext context) {
        // A fresh default Gson builds the tree instead of context, since context would hand a
        // Field back to this serializer.
        JsonObject jsonObject = (JsonObject) new Gson().toJsonTree(src);

        // Exclude fields
        jsonObject.remove("subFormPages");
        jsonObject.remove("subFormJson");

        return jsonObject;
    }

}
