/*
 * Decides how a maintenance request goes through the authorization process. It is skipped entirely
 * when _IS_MAIN_ERROR is "1". If the request carries a complete BPM approval reference and was not
 * run by BPM, the approval is executed. Otherwise the evaluation rules run, unless BPM executed
 * the request. Any failure marks AUTHPROCESS "0", stores a Spanish error response on the detail
 * and is rethrown.
 */
package com.torravio.authorizations.rules;

import com.torravio.authorizations.helper.AuthorizationHelper;
import com.torravio.common.BeanManager;
import com.torravio.common.authorizations.ExecuteAuthorizations;
import com.torravio.common.exception.ExceptionHandler;
import com.torravio.dto.management.Detail;
import com.torravio.enums.EjecutadoPor;
import com.torravio.processor.AbstractCommand;
import com.torravio.processor.RequestTypes;

import org.apache.commons.lang.StringUtils;

/**
 * Clase que valida si una transaccion necesita autorizacion de un usuario
 */
public class ValidateAuthorization extends AbstractCommand {
    private static final long serialVersionUID = 1L;

    public Detail executeCommand(Detail detail) throws Exception {

        boolean isNotMainError = !"1".equals(detail.findFieldByNameCreate("_IS_MAIN_ERROR").getStringValue());

        if (isNotMainError) {
            try {

                // A request with no executor is treated as coming from a form, so the BPM
                // comparisons below always have a value to compare against.
                if (detail.getExecutedBy() == null) {
                    detail.setExecutedBy(EjecutadoPor.FORMULARIO.getValue());
                }

                if (detail.getType().compareTo(RequestTypes.MAINTENANCE.getType()) == 0) {

                    boolean isApproval = isTransactionApproval(detail);

                    // Only a request carrying a full BPM reference and not executed by BPM itself
                    // is sent to ExecuteAuthorizations. A BPM-executed request falls to the else
                    // branch and runs no rules.
                    if (isApproval && !EjecutadoPor.BPM.getValue().equals(detail.getExecutedBy())) {
                        ExecuteAuthorizations executeApproval = new ExecuteAuthorizations();
                        executeApproval.executeNormal(detail);
                    } else {

                        detail.findFieldByNameCreate("NOPROCESSPOSFINANCIAL").setValue("0");

                        boolean isProcessAuth = !EjecutadoPor.BPM.getValue().equals(detail.getExecutedBy());
                        if (isProcessAuth) {
                            // AUTHPROCESS becomes "1" only after the rules return without an
                            // exception; a failure leaves it "0" through the catch block.
                            AuthorizationHelper.getInstance().executeEvaluationRules(detail);
                            detail.findFieldByNameCreate("AUTHPROCESS").setValue("1");
                        }
                    }
                }
            } catch (Exception e) {
                detail.findFieldByNameCreate("AUTHPROCESS").setValue("0");
                ExceptionHandler eh = new ExceptionHandler(e, "es");
                detail.setResponse(eh.manage());
                throw e;
            }
        }
        return detail;
    }

    private boolean isTransactionApproval(Detail pDetail) {
        String messageIdBPM = (String) BeanManager.convertObject(pDetail.findFieldByNameCreate("NUMMSJBPM").getValue(),
                String.class);
        String statusBPM = (String) BeanManager.convertObject(pDetail.findFieldByNameCreate("STATUSBPM").getValue(),
                String.class);
        Long sequenceBPM = (Long) BeanManager.convertObject(
                pDetail.findFieldByNameCreate("SECUENCIABPM").getValue(), Long.class);

        // All three BPM values must be present for an approval: a null or empty message id or
        // status, or a missing sequence, gives false.
        return !(StringUtils.isEmpty(messageIdBPM) ||
        StringUtils.isEmpty(statusBPM) || 
        sequenceBPM == null);    
    }
}
