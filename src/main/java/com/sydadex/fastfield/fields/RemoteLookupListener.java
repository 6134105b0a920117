package com.sydadex.fastfield.fields;

import com.sydadex.fastfield.fieldmodels.LookupField;

import java.util.Map;

/**
 * Told when a remote lookup has returned its values.
 */
public interface RemoteLookupListener {

    void onRemoteLookupComplete(Map<String, String> results, LookupField lookup, boolean skipIfValue, String sectionFieldKeyAppend);
}
