/*
 * Builds one page of pending authorization flows for the user named in the USERTRANSACTION field
 * and writes them as records into the TFLUJOTRANSACCIONES table of the same request detail.
 * execute reads the subsystem, transaction and request-date criteria and the paging settings from
 * that table, clears its records, fetches the flows through AuthorizationHelper and sets the
 * more-pages flag. addPendingAuthorizations turns each flow into a record, and setCommonData fills
 * the fields that both record states share. The contador field counts the records added and is set
 * to zero only when the object is created.
 */
package com.torravio.authorizations.query;

import com.torravio.authorizations.StatusFlowTypes;
import com.torravio.authorizations.helper.AuthorizationHelper;
import com.torravio.common.ApplicationDates;
import com.torravio.common.BeanManager;
import com.torravio.common.FileHelper;
import com.torravio.common.Helper;
import com.torravio.dto.management.Detail;
import com.torravio.dto.management.Record;
import com.torravio.dto.management.Table;
import com.torravio.hb.persistence.flow.Tflowtransaction;
import com.torravio.hb.persistence.person.Tperson;
import com.torravio.hb.persistence.person.TpersonKey;
import com.torravio.hb.persistence.safe.Tuser;
import com.torravio.hb.persistence.safe.TuserKey;
import com.torravio.processor.query.QueryCommand;

import java.io.InputStream;
import java.sql.Clob;
import java.sql.Date;
import java.util.List;

public class ObtainPendingAuthorizations extends QueryCommand {

    private int contador = 0;

    /**
     * permite obtener las autorizaciones pendientes de un usuario.
     * @throws Exception 
     */
    @Override
    public Detail execute(Detail detail) throws Exception {

        String userFlow = detail.findFieldByNameCreate("USERTRANSACTION").getStringValue();

        Table tableAuthState = detail.findTableByName("TFLUJOTRANSACCIONES");

        String subSystem = (String) tableAuthState.findCriterionByName("CSUBSISTEMA").getValue();
        String transaction = (String) tableAuthState.findCriterionByName("CTRANSACCION").getValue();
        // The request date criterion may arrive in another type, so BeanManager converts it to
        // java.sql.Date before it is passed to the flow query.
        Date solicitudeDate = (Date) BeanManager.convertObject(
                tableAuthState.findCriterionByName("FECHASOLICITUD").getValue(), Date.class);

        // The criteria and paging values are read first, because the table is about to be refilled
        // with only this page's records.
        tableAuthState.clearRecords();

        int page = tableAuthState.getPageNumber();
        int recordsByPage = tableAuthState.getRequestedRecords();

        // The page size is requested as is, so page 2 of 10 starts at row 10. One row more comes
        // back when more pages follow; the loop below never adds it.
        List<Tflowtransaction> listTflowTransaction = AuthorizationHelper.getInstance().obtainPendingAuthorizationFlow(
                userFlow, page, recordsByPage, subSystem, transaction, solicitudeDate);

        // More pages are flagged when more than the page size came back. An empty list always gives
        // "0".
        if (!listTflowTransaction.isEmpty() && listTflowTransaction.size() > recordsByPage) {
            tableAuthState.setHasMorePages("1");

        } else {
            tableAuthState.setHasMorePages("0");

        }

        for (Tflowtransaction tFlowTransaction : listTflowTransaction) {
            // This stops at the page size, so the extra look-ahead row is dropped. For example,
            // with 10 per page and 11 flows returned, flows 1 to 10 become records (contador 0 to
            // 9) and the 11th is skipped.
            if (contador >= recordsByPage) {
                break;
            }
            addPendingAuthorizations(tableAuthState, tFlowTransaction, recordsByPage);
        }

        return detail;
    }

    private void addPendingAuthorizations(Table pTableAuthState, Tflowtransaction pTflowTransaction, int pRecordsByPage)
            throws Exception {

        // The message number decides the record's state. A flow still pending execution gets only
        // the common data plus PREAUTORIZACION. Any other flow also gets the authorizer, the
        // authorizer's legal name, the result as reason and INGRESADO.
        boolean isPendingAuth = AuthorizationHelper.getInstance().isPendingExecution(
                pTflowTransaction.getPk().getNumeromensaje());

        Record recordAuthState = new Record();
        setCommonData(recordAuthState, pTflowTransaction);
        if (isPendingAuth) {

            recordAuthState.findFieldByNameCreate("ESTADOAUTORIZACION").setValue(StatusFlowTypes.PREAUTORIZACION.getStatus());
        } else {
            recordAuthState.findFieldByNameCreate("USUARIOPENDIENTEAUTORIZAR").setValue(
                    pTflowTransaction.getCusuario_autorizador());

            TuserKey tUserkey = new TuserKey(pTflowTransaction.getCusuario_autorizador(),
                    ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
            // The authorizer code is resolved in two steps with the default expiry timestamp as
            // the key date: first to its user row, then through that user's person code to the
            // person whose legal name is shown.
            Tuser tUser = (Tuser) Helper.getBean(Tuser.class, tUserkey);

            TpersonKey tpersonkey = new TpersonKey(tUser.getCpersona(), ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);

            Tperson tperson = (Tperson) Helper.getBean(Tperson.class, tpersonkey);
            recordAuthState.findFieldByNameCreate("NOMBREAUTORIZACION").setValue(tperson.getNombrelegal());

            recordAuthState.findFieldByNameCreate("MOTIVO").setValue(pTflowTransaction.getResultado());
            recordAuthState.findFieldByNameCreate("ESTADOAUTORIZACION").setValue(StatusFlowTypes.INGRESADO.getStatus());
        }
        pTableAuthState.addRecord(recordAuthState);
        // The count rises only after the record is added, which is the value the loop in execute
        // compares against the page size.
        contador++;
    }

    private void setCommonData(Record pRecordAuthPending, Tflowtransaction pTflowTransaction) throws Exception {
        pRecordAuthPending.findFieldByNameCreate("CSUBSISTEMA").setValue(pTflowTransaction.getCsubsistema());
        pRecordAuthPending.findFieldByNameCreate("CTRANSACCION").setValue(pTflowTransaction.getCtransaccion());
        // The description is looked up with the flow's transaction version as well, so flows of
        // different versions of the same transaction can show different descriptions.
        pRecordAuthPending.findFieldByNameCreate("DESCRIPCION").setValue(
                AuthorizationHelper.getInstance().getTransaccionDescription(pTflowTransaction.getCsubsistema(),
                        pTflowTransaction.getCtransaccion(), pTflowTransaction.getVersiontransaccion()).getDescripcion());
        pRecordAuthPending.findFieldByNameCreate("FECHASOLICITUD").setValue(pTflowTransaction.getFreal());

        pRecordAuthPending.findFieldByNameCreate("CUENTA").setValue(pTflowTransaction.getCcuenta());
        pRecordAuthPending.findFieldByNameCreate("MONEDA").setValue(pTflowTransaction.getCmoneda());
        pRecordAuthPending.findFieldByNameCreate("MONTO").setValue(pTflowTransaction.getMonto());
        pRecordAuthPending.findFieldByNameCreate("NUMEROMENSAJE").setValue(pTflowTransaction.getPk().getNumeromensaje());
        pRecordAuthPending.findFieldByNameCreate("CUSARIOINGRESO").setValue(pTflowTransaction.getCusuario_movimiento());

        // DETALLEHTML stays an empty string when the flow has no detail CLOB. Otherwise the CLOB's
        // ASCII stream is read fully into text.
        String data = "";
        Clob clobMailMessage = pTflowTransaction.getDetalle();
        if (clobMailMessage != null) {
            InputStream iFrm = clobMailMessage.getAsciiStream();
            data = FileHelper.readStream(iFrm);
        }
        pRecordAuthPending.findFieldByNameCreate("DETALLEHTML").setValue(data);
        pRecordAuthPending.findFieldByNameCreate("SECUENCIA").setValue(pTflowTransaction.getPk().getSecuenciaflujo());
        pRecordAuthPending.findFieldByNameCreate("CUSUARIOAUTORIZA").setValue(pTflowTransaction.getCusuario_autorizador());

    }

}
