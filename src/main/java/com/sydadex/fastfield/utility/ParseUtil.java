package com.sydadex.fastfield.utility;

import com.google.gson.Gson;

/**
 * These are Gson models. Field names must match the JSON keys exactly because no naming
 * annotations are used.
 */
public class ParseUtil {

    public static class Result {
        public String code;
        public Data data;
    }

    public static class Data {
        public Form form;
    }

    public static class Form {

        public String uniqueId;
        public FormJson formJson;
    }

    public static class FormJson {

        public Integer accountId;
        public Integer version;
        public Integer formId;
        public String formName;
        public String formThumbnailFileName;
        public String updatedAt;
    }
    /**
     * Method is responsible for parsing a Formlist Field into a form list field object
     * @param formList Formlist containing a JSON content
     * @return {@link Result}
     */
    public static Result parseFormListFields(String formList) {

        Gson gson = new Gson();

        // Gson returns null for null or empty input and throws JsonSyntaxException on malformed
        // JSON. Missing keys leave fields null, including the Integer ones.
        Result result = gson.fromJson(formList, Result.class);

        return result;
    }

}
