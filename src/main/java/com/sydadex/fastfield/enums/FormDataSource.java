package com.sydadex.fastfield.enums;

/**
 * Where a task's form comes from: a dispatch, or a saved form instance.
 */
public enum FormDataSource {
    DISPATCH,
    INSTANCE
}
