package com.sydadex.fastfield.fields;

import com.sydadex.fastfield.fieldmodels.Field;

/**
 * A list field view that redraws itself with its choices filtered by another field's value.
 */
public interface FieldRefreshFilterListener {

    void render(Field field, String filterValue);
}
