package com.sydadex.fastfield.fieldmodels;

import java.util.ArrayList;

/**
 * The server's answer to "who gets the next workflow stage": either a field holding the user name
 * or a list of recipients.
 */
public class WorkflowWrapper {

    private String fieldKey;
    private boolean useFieldForUsername;
    private ArrayList<WorkflowInfo> recipients;

    public String getFieldKey() { return fieldKey; }
    public void setFieldKey(String fieldKey) { this.fieldKey = fieldKey; }

    public boolean isUseFieldForUsername() { return useFieldForUsername; }
    public void setUseFieldForUsername(boolean useFieldForUsername) { this.useFieldForUsername = useFieldForUsername; }

    public ArrayList<WorkflowInfo> getRecipients() { return recipients; }
    public void setRecipients(ArrayList<WorkflowInfo> recipients) { this.recipients = recipients; }

    public boolean isEmpty() {
        return !useFieldForUsername && (recipients == null || recipients.isEmpty());
    }
}
