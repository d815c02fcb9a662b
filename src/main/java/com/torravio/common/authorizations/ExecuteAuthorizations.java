/*
 * Handles a BPM authorization answer for one step of a flow, identified by message number
 * NUMMSJBPM and step SECUENCIABPM. executeNormal picks a branch from STATUSBPM and the step's
 * denial state. An executed status runs pending pre-authorizations. An approval updates the step
 * and may run the main transaction once all approvers agreed. A denial marks the step denied and
 * passes the main flow detail, marked executed-by 'N', to callRequestProcessorByAuth. Approve and
 * deny both require the caller to be the step's authorizing user, snapshot the flow row before
 * changing it and write both copies with Helper.update; afterwards the caller's notification for
 * the message is expired.
 */
package com.torravio.common.authorizations;

import com.torravio.authorizations.StatusFlowTypes;
import com.torravio.authorizations.helper.AuthorizationHelper;
import com.torravio.common.ApplicationDates;
import com.torravio.common.BeanManager;
import com.torravio.common.Helper;
import com.torravio.common.exception.TorravioException;
import com.torravio.dto.management.Detail;
import com.torravio.enums.EjecutadoPor;
import com.torravio.hb.persistence.flow.Tflowtransaction;
import com.torravio.hb.persistence.flow.TflowtransactionKey;
import com.torravio.processor.helper.ProcessorHelper;
import com.torravio.processor.maintenance.MaintenanceCommand;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExecuteAuthorizations extends MaintenanceCommand {

    private static final Logger log = LoggerFactory.getLogger(ExecuteAuthorizations.class);
    private static final long serialVersionUID = 1L;

    /**
     * A status matching none of the three branches leaves the flow untouched, but the flush and
     * notification expiry still run.
     */
    public Detail executeNormal(Detail detail) throws Exception {
        String messageIdBPM = (String) BeanManager.convertObject(detail.findFieldByName("NUMMSJBPM").getValue(),
                String.class);
        String statusBPM = (String) BeanManager.convertObject(detail.findFieldByNameCreate("STATUSBPM").getValue(),
                String.class);

        Long sequenceBPM = (Long) BeanManager.convertObject(detail.findFieldByNameCreate("SECUENCIABPM").getValue(),
                Long.class);
        String observationBPM = (String) BeanManager.convertObject(detail.findFieldByNameCreate("OBSBPM").getValue(),
                String.class);
        // The observation is stored in the user@user@text form that the mail template splits on
        // '@' and '|', so those characters are turned into spaces first. Example: user u1 with
        // text 'ok|see @note' gives 'u1@u1@ok see  note', and an empty text gives 'u1@u1@'.
        observationBPM = StringUtils.isEmpty(observationBPM) ? "" : observationBPM;
        observationBPM = observationBPM.replaceAll("@", " ");
        observationBPM = observationBPM.replaceAll("\\|", " ");
        observationBPM = detail.getUser() + "@" + detail.getUser() + "@" + observationBPM;

        //Verificamos Negacion
        boolean isDeny = AuthorizationHelper.getInstance().isDenied(messageIdBPM, sequenceBPM);

        // Denial is checked alongside the status, so an AUTORIZADO answer for a step that isDenied
        // reports as denied falls through to the deny branch.
        if (statusBPM.compareTo(StatusFlowTypes.EJECUTADO.getStatus()) == 0) {
            //Verificamos  en las Pre-autorizaciones si alguna transacción debe ser ejecutada
            //en caso de que el mismo usuario sea el que debe ejecutar la trn_aprobada
            AuthorizationHelper.getInstance().processPreAuthorizations(detail, messageIdBPM, sequenceBPM);
        } else if (statusBPM.compareTo(StatusFlowTypes.AUTORIZADO.getStatus()) == 0 && !isDeny) {
            approvedTransaction(detail, messageIdBPM, sequenceBPM, observationBPM);
        } else if (statusBPM.compareTo(StatusFlowTypes.NEGADO.getStatus()) == 0 || isDeny) {
            denyFlowTransaction(detail, messageIdBPM, sequenceBPM, observationBPM);
        }

        Helper.flushTransaction();

        // REVISAMOS LA NOTIFICACIÓN
        AuthorizationHelper.getInstance().expireUserNotify(messageIdBPM, detail.getUser(), detail.getCompany());

        return detail;
    }

    /**
     * Marks the step NEGADO, passes the main flow detail to the request processor, sends
     * notifications, writes the step, calls expireFlowsWithOutSequence for the message and this
     * sequence, and finally runs the workflow with status NEG on the caller's detail.
     */
    private void denyFlowTransaction(Detail pActualDetail, String pMessageId, Long pSequence, String pObservation) throws Exception {
        //Obtenemos le registro actual segun la secuencia
        TflowtransactionKey tFlowKey = new TflowtransactionKey(pMessageId, pSequence, ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
        Tflowtransaction tFlowTransaction = (Tflowtransaction) Helper.getBean(Tflowtransaction.class, tFlowKey);

        //Verificamos que la secuencia de autorización sea la del mismo usuario
        if (!pActualDetail.getUser().equals(tFlowTransaction.getCusuario_autorizador())) {
            List<String> userList = new ArrayList<String>();
            userList.add(tFlowTransaction.getCusuario_autorizador());
            throw new TorravioException("AUT000",
                    "EL USUARIO QUE DEBE NEGAR LA TRANSACCIÓN TIENE EL {0}",
                    new Object[]{AuthorizationHelper.getInstance().obtainNameAuth(userList)});
        }
        // Snapshot taken before any setter, so Helper.update receives the unchanged state next to
        // the changed row.
        Tflowtransaction tFlowTransactionOld = (Tflowtransaction) tFlowTransaction.cloneMe();
        tFlowTransaction.setCestatusflujo(StatusFlowTypes.NEGADO.getStatus());

        //Asignamos valores necesarios para los siguientes flujos
        setCommonValues(pActualDetail, tFlowTransaction, pObservation);

        //Ejecutamos lógica de flujo para negación
        Detail originalDetail = AuthorizationHelper.getInstance().obtainMainDetailFlow(pMessageId);
        originalDetail.setExecutedBy("N");
        AuthorizationHelper.getInstance().callRequestProcessorByAuth(pActualDetail, originalDetail);
        // processNotify gets a second result of obtainMainDetailFlow; the flags true, false, true
        // follow the order verifyAllApproved passes as true, isAllApproved, isAllDeny, so a denial
        // reports not all approved and all denied.
        AuthorizationHelper.getInstance().processNotify(AuthorizationHelper.getInstance().obtainMainDetailFlow(pMessageId), tFlowTransaction, true, false, true, pObservation);
        Helper.update(tFlowTransaction, tFlowTransactionOld);

        AuthorizationHelper.getInstance().expireFlowsWithOutSequence(pMessageId, pSequence);

        //Logica para el workflow por cada nodo de autorizacion
        //rechazado
        pActualDetail.findFieldByNameCreate("CODIGO_ESTATUS_WORKFLOW_INSTANCIA").setValue("NEG");
        ProcessorHelper.getInstance().manageWorkFlow(pActualDetail);
    }

    /**
     * Marks the step AUTORIZADO, refreshes notifications for the message and lets
     * verifyAllApproved decide whether the whole flow is finished. The row is written only after
     * that, so a status change made in verifyAllApproved goes into the same update.
     */
    private void approvedTransaction(Detail pActualDetail, String pMessageId, Long pSequence, String pObservation) throws Exception {
        TflowtransactionKey tFlowKey = new TflowtransactionKey(pMessageId, pSequence, ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
        Tflowtransaction tFlowTransaction = (Tflowtransaction) Helper.getBean(Tflowtransaction.class, tFlowKey);

        //Verificamos que la secuencia de autorización sea la del mismo usuario
        if (!pActualDetail.getUser().equals(tFlowTransaction.getCusuario_autorizador())) {
            List<String> userList = new ArrayList<String>();
            userList.add(tFlowTransaction.getCusuario_autorizador());
            throw new TorravioException("AUT000",
                    "EL USUARIO QUE DEBE APROBAR LA TRANSACCIÓN TIENE EL {0}",
                    new Object[]{AuthorizationHelper.getInstance().obtainNameAuth(userList)});
        }

        // Snapshot taken before the status and common values change, for Helper.update.
        Tflowtransaction tFlowTransactionOld = (Tflowtransaction) tFlowTransaction.cloneMe();
        tFlowTransaction.setCestatusflujo(StatusFlowTypes.AUTORIZADO.getStatus());

        //Actualizamos observación y demas
        setCommonValues(pActualDetail, tFlowTransaction, pObservation);

        //Tomamos notificación del mensaje actual
        verifyNotify(tFlowTransaction.getPk().getNumeromensaje());

        //Verificamos si todos aprobaron para realizar la ejecucion automatica
        verifyAllApproved(pActualDetail, tFlowTransaction, pSequence, pObservation);

        Helper.update(tFlowTransaction, tFlowTransactionOld);
    }

    /**
     * Passes the flow rows that obtainAuthNotification returns for the message, together with the
     * main flow detail, to notifyFlowTransaction with an empty text.
     */
    private void verifyNotify(String pMessageId) throws Exception {
        List<Tflowtransaction> listFlowTransaction = AuthorizationHelper.getInstance().obtainAuthNotification(pMessageId);
        Detail detailMainFlow = AuthorizationHelper.getInstance().obtainMainDetailFlow(pMessageId);
        AuthorizationHelper.getInstance().notifyFlowTransaction(detailMainFlow, listFlowTransaction, "");
    }

    /**
     * isAllDeny is only queried when not all approved. When all approved and
     * isAutomaticExecuteTransaction is true for the step's transaction, the step is set to
     * PREAUTORIZACION and the main detail is not run here. Otherwise the main detail is run as
     * executed by BPM, pending users are notified, and the workflow codes are copied from the
     * caller's detail before manageWorkFlow.
     */
    private void verifyAllApproved(Detail pActualDetail, Tflowtransaction pTflowTransaction, Long pSequence, String pObservation) throws Exception {
        boolean isAllApproved = AuthorizationHelper.getInstance().isAllApproved(pTflowTransaction.getPk().getNumeromensaje(), pSequence);
        boolean isAllDeny = !isAllApproved && AuthorizationHelper.getInstance().isDenied(pTflowTransaction.getPk().getNumeromensaje(), pSequence);

        //Tomamos el detalle del flujo para volver a enviarlo
        Detail mainFlowDetail = AuthorizationHelper.getInstance().obtainMainDetailFlow(pTflowTransaction.getPk().getNumeromensaje());
        if (isAllApproved) {
            boolean isBackToUser = AuthorizationHelper.getInstance().isAutomaticExecuteTransaction(pTflowTransaction.getCsubsistema(), pTflowTransaction.getCtransaccion(), pTflowTransaction.getVersiontransaccion());
            pTflowTransaction.setObservaciones(pObservation);
            if (isBackToUser) {
                pTflowTransaction.setCestatusflujo(StatusFlowTypes.PREAUTORIZACION.getStatus());
            } else {
                mainFlowDetail.setExecutedBy(EjecutadoPor.BPM.getValue());
                AuthorizationHelper.getInstance().callRequestProcessorByAuth(pActualDetail, mainFlowDetail);
                //Notificamos a los pendientes
                AuthorizationHelper.getInstance().verifyPendingNotify(mainFlowDetail);

                //Logica para el workflow por cada nodo de autorizacion
                //aprobado
                mainFlowDetail.findFieldByNameCreate("CODIGO_FLUJO_WORKFLOW").setValue(pActualDetail.findFieldByNameCreate("CODIGO_FLUJO_WORKFLOW").getStringValue());
                mainFlowDetail.findFieldByNameCreate("CODIGO_FLUJO_WORKFLOW_INSTANCIA").setValue(
                        pActualDetail.findFieldByNameCreate("CODIGO_FLUJO_WORKFLOW_INSTANCIA").getStringValue());
                ProcessorHelper.getInstance().manageWorkFlow(mainFlowDetail);
            }
            // In both the pre-authorization and the run case, expireFlowsWithOutSequence is called
            // for the message with this step's sequence.
            AuthorizationHelper.getInstance().expireFlowsWithOutSequence(pTflowTransaction.getPk().getNumeromensaje(), pTflowTransaction.getPk().getSecuenciaflujo());
        }
        // Notification runs whatever the outcome, with the two computed flags.
        AuthorizationHelper.getInstance().processNotify(mainFlowDetail, pTflowTransaction, true, isAllApproved, isAllDeny, pObservation);
    }

    /**
     * Copies audit data from the caller's request onto the step: observation, terminal, database
     * timestamp, session, and the caller's own message id, kept in a separate column from the
     * flow's message number used in the key.
     */
    private void setCommonValues(Detail pActualDetail, Tflowtransaction pFlowTransaction, String pObservation) {
        pFlowTransaction.setObservaciones(pObservation);
        pFlowTransaction.setCterminal(pActualDetail.getTerminal());
        pFlowTransaction.setFreal(ApplicationDates.getDBTimestamp());
        pFlowTransaction.setSesion(pActualDetail.getSessionid());
        pFlowTransaction.setNumeromensaje_proceso(pActualDetail.getMessageId());
    }

    /**
     * Reversal does nothing; the detail is returned as received.
     */
    public Detail executeReverse(Detail detail) throws Exception {
        return detail;
    }
}
