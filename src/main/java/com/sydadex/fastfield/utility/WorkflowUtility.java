/*
 * Looks up workflow details for a form's current workflow stage through the Gatekeeper API.
 */
package com.sydadex.fastfield.utility;

import com.sydadex.fastfield.fieldmodels.Form;
import com.sydadex.fastfield.fieldmodels.WorkflowWrapper;
import com.sydadex.fastfield.gatekeeper.GatekeeperApiClient;
import com.sydadex.fastfield.gatekeeper.GatekeeperException;

public class WorkflowUtility {

    /**
     * Returns null without a network call when the form or its workflow is null; otherwise passes
     * the form id and current stage to retrieveWorkflowInfo and returns its result.
     */
    public static WorkflowWrapper checkForWorkflowInfo(Form form) throws GatekeeperException {

        WorkflowWrapper workflowWrapper = null;

        if (form != null && form.getWorkflow() != null) {
            workflowWrapper = GatekeeperApiClient.getInstance().retrieveWorkflowInfo(form.getFormId(), form.getWorkflow().getStage());
        }

        return workflowWrapper;
    }
}
