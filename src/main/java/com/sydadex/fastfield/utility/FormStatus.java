/*
 * Form statuses, each tied to a fixed integer code from 1 to 5 that can be read back and looked
 * up.
 */
package com.sydadex.fastfield.utility;

import java.util.EnumSet;

//==============================================================================================================================
/**
 * Statuses that a form can occupy
 */
public enum FormStatus {
    DISPATCHED(1),
    IN_PROGRESS(2),
    SYNC(3),
    SUBMITTED(4),
    PREVIEWED(5);

    private final int statusCode;

    FormStatus(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /**
     * Scans every constant, and any code with no match, such as 0 or 6, returns null, so callers
     * must check for it.
     */
    public static FormStatus getByStatusCode(int statusCode) {
        for (FormStatus status : EnumSet.allOf(FormStatus.class)) {
            if (status.statusCode == statusCode) {
                return status;
            }
        }

        return null;
    }
}
