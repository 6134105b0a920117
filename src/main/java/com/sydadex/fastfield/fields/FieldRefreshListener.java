package com.sydadex.fastfield.fields;

import com.sydadex.fastfield.fieldmodels.Field;

/**
 * A field view that redraws itself from its field.
 */
public interface FieldRefreshListener {

    void render(Field field);
}
