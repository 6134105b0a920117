package com.sydadex.fastfield.fields;

import com.sydadex.fastfield.fieldmodels.Section;

/**
 * Provides common interfaces for all Android form views
 */

public interface FieldLayoutCommon {
    /**
     * Identifies a form view by its field key and owning section.
     */
    String getFieldKey();
    Section getContainingSection();
}
