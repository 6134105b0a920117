package com.sydadex.fastfield.rules;

import com.sydadex.fastfield.utility.Utilities;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One condition of a condition block, parsed from JSON: the key it tests (a field, a variable,
 * another form rule or a constant, as keyType tells), the comparison (equals, notequals,
 * containsall, containsany, notcontains ...) and the values it compares with. A missing values
 * array stays null.
 */
public class Condition {

    /**
     * What the key of a condition names.
     */
    public enum KeyType {
        FIELD("field"),
        CONSTANT("constant"),
        VARIABLE("variable"),
        FORM_RULE("formRule");

        private final String name;

        KeyType(String name) {
            this.name = name;
        }

        public String keyTypeName() {
            return name;
        }

        /**
         * Matches the name in any letter case; an unknown or blank name gives null.
         */
        public static KeyType fromName(String name) {
            for (KeyType keyType : values()) {
                if (keyType.name.equalsIgnoreCase(name)) {
                    return keyType;
                }
            }
            return null;
        }
    }

    private String key;
    private KeyType keyType;
    private String condition;
    private List<String> values;

    /**
     * Errors are logged, not thrown, so a partly built condition can still be returned.
     */
    public Condition(JSONObject json) {
        try {
            this.key = json.optString("key");
            this.keyType = KeyType.fromName(json.optString("keyType"));
            this.condition = json.optString("condition");

            JSONArray jsonValues = json.optJSONArray("values");
            if (jsonValues != null) {
                values = new ArrayList<>();
                for (int i = 0, size = jsonValues.length(); i < size; i++) {
                    values.add(jsonValues.optString(i));
                }
            }
        } catch (Exception e) {
            Utilities.logException(e);
            Utilities.logError("Condition", "Constructor - Error loading json for Condition : JSON = " + json + ", Exception = " + e.getMessage());
        }
    }

    /** Getters and Setters **/

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public KeyType getKeyType() {
        return keyType;
    }

    public void setKeyType(KeyType keyType) {
        this.keyType = keyType;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public List<String> getValues() {
        return values;
    }

    public void setValues(List<String> values) {
        this.values = values;
    }
}
