/*
 * Keeps a form's alert list, created lazily on first use, and identifies alerts by their code
 * compared without regard to case. addAlertResult skips an alert whose code is already present,
 * and removeAlertResult drops only the first alert with a matching code. Subclasses supply field
 * lookup by name and the form id.
 */
package com.sydadex.fastfield.fieldmodels;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Base class for forms that exposes alert results.
 */

public abstract class CommonForm {

    private List<Alert> alerts;

    public List<Alert> getAlertResults() {
        if (alerts == null) {
            alerts = new ArrayList<>();
        }

        return alerts;
    }

    /**
     * Passing null makes the next get or add call start a new empty list.
     */
    public void setAlertResults(List<Alert> alerts) {
        this.alerts = alerts;
    }

    public void addAlertResult(Alert alert) {
        if (alerts == null) {
            alerts = new ArrayList<>();
        }

        // A non-empty list is checked case-insensitively first, so "ABC" is skipped when "abc" is
        // already stored.
        if (alerts.isEmpty()) {
            alerts.add(alert);
        } else {
            if (!alertResultAlreadyExists(alert)) {
                alerts.add(alert);
            }
        }
    }

    public void removeAlertResult(Alert alertResult) {
        // Removes nothing when the list is unset or empty or the argument is null.
        if (alerts != null && alerts.size() > 0 && alertResult != null) {
            Iterator<Alert> i = alerts.iterator();
            while (i.hasNext()) {
                Alert ar = i.next();
                if (ar.getCode().equalsIgnoreCase(alertResult.getCode())) {
                    i.remove();
                    return;
                }
            }
        }
    }

    public void clearAlertResults() {
        getAlertResults().clear();
    }

    public abstract Field getField(String fieldName);
    public abstract int getFormId();

    private boolean alertResultAlreadyExists(Alert alert) {
        for (Alert ar : alerts) {
            if (ar.getCode().equalsIgnoreCase(alert.getCode())) {
                return true;
            }
        }
        return false;
    }
}
