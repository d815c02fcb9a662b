/*
 * Lists the transactions for which the current user has flow entries in INGRESADO status whose
 * predecessor authorizations check out. execute loads the user's unexpired INGRESADO flow rows and
 * keeps a row only when AuthorizationHelper finds predecessor rules for it and verifies them.
 * addToDetail then writes one TINSTANCIAFLUJO record per distinct subsystem and transaction.
 */
package com.torravio.authorizations.query;

import com.torravio.authorizations.StatusFlowTypes;
import com.torravio.authorizations.helper.AuthorizationHelper;
import com.torravio.common.ApplicationDates;
import com.torravio.common.Helper;
import com.torravio.common.hb.UtilHB;
import com.torravio.dto.management.Detail;
import com.torravio.dto.management.Record;
import com.torravio.dto.management.Table;
import com.torravio.hb.persistence.flow.Tflowtransaction;
import com.torravio.hb.persistence.trans.Transaction;
import com.torravio.hb.persistence.trans.TransactionKey;
import com.torravio.processor.query.QueryCommand;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MultiMap;
import org.apache.commons.collections.map.MultiValueMap;

public class ObtainListTaskAuthorizations extends QueryCommand {

    /**
     * distinct removes duplicate entities. The query is bound to the default expiry timestamp, the
     * INGRESADO status and the user who moved the flow.
     */
    private static final String HQL_LIST_FLOWTRANSACTION = "select distinct tf "
            + "from com.torravio.hb.persistence.flow.Tflowtransaction tf where tf.pk.fhasta=:vfhasta and tf.cestatusflujo = :cestatusautorizacion and tf.cusuario_movimiento=:cusuario ";

    /**
     * Obtiene los datos de la base de datos cuyo estado es igual a INGRESADO.
     * @return Lista de las autorizaciones que tiene una instancia en estado INGRESADO (tFlowTransaction)
     * @throws Exception
     */
    private List<Tflowtransaction> obtainListFlowTransaction(String pUserAuth) throws Exception {

        UtilHB utilhb = new UtilHB();
        utilhb.setSentence(HQL_LIST_FLOWTRANSACTION);
        utilhb.setTimestamp("vfhasta", ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
        utilhb.setString("cestatusautorizacion", StatusFlowTypes.INGRESADO.getStatus());
        utilhb.setString("cusuario", pUserAuth);
        return utilhb.getList(false);
    }

    @Override
    public Detail execute(Detail detail) throws Exception {

        // The user comes from the request detail, so only rows whose cusuario_movimiento is the
        // requesting user are read.
        List<Tflowtransaction> listFlowAuth = obtainListFlowTransaction(detail.getUser());
        List<Tflowtransaction> listFinalAuth = new ArrayList<Tflowtransaction>();

        for (Tflowtransaction tFlowTransaction : listFlowAuth) {

            String subSystem = tFlowTransaction.getCsubsistema();
            String transaction = tFlowTransaction.getCtransaccion();
            String transactionVersion = tFlowTransaction.getVersiontransaccion();
            Integer ruleNumber = tFlowTransaction.getCreglaautorizacion();
            String messageId = tFlowTransaction.getPk().getNumeromensaje();

            List<Integer> listRuleNumber = AuthorizationHelper.getInstance().obtainPredecessorForAuthorization(subSystem, transaction, transactionVersion,
                    ruleNumber);

            // A row with no predecessor rules is dropped, as is one whose predecessors fail
            // verification.
            if (!listRuleNumber.isEmpty()) {
                // A new empty multi-value map is built per row and handed to the verification; its
                // contents are not read here.
                MultiMap flowsTransaction = MultiValueMap.decorate(new HashMap<String, String>());
                boolean isValidPredecessor = AuthorizationHelper.getInstance().verifyPredecessorAuthorization(listRuleNumber, subSystem,
                        transaction, messageId, flowsTransaction);
                if (isValidPredecessor) {
                    listFinalAuth.add(tFlowTransaction);
                }
            }
        }

        addToDetail(detail, listFinalAuth);

        return detail;
    }

    /**
     * Carga en TINSTANCIAFLUJO un registro por cada transacción distinta.
     * @param pDetail
     * @param pListFlowAuth
     */
    private void addToDetail(final Detail pDetail, final List<Tflowtransaction> pListFlowAuth) {

        // With no surviving rows the table is left exactly as received, not cleared.
        if (!pListFlowAuth.isEmpty()) {

            Table tinstanciaflujo = pDetail.findTableByName("TINSTANCIAFLUJO");

            // The table is reset before refilling, so none of its earlier rows remain.
            tinstanciaflujo.clear();
            tinstanciaflujo.clearRecords();
            Map<String, String> mapa = new HashMap<String, String>();
            int record = 0;

            for (Tflowtransaction tFlowTransaction : pListFlowAuth) {

                // The key is subsystem then transaction, joined without a separator, e.g. "01" and
                // "0005" give "010005". The first row for a key decides the version and
                // description, and later rows with the same key are skipped.
                String transaction = tFlowTransaction.getCsubsistema().concat(tFlowTransaction.getCtransaccion());
                boolean isValid = mapa.get(transaction) == null;
                if (isValid) {
                    mapa.put(transaction, transaction);
                    // The counter passed to each new Record grows only for added rows, so it runs
                    // 0, 1, 2 without gaps.
                    Record rinstanciaflujo = new Record(record);

                    TransactionKey ttranskey = new TransactionKey(pDetail.getLanguage(), tFlowTransaction.getCsubsistema(),
                            tFlowTransaction.getCtransaccion(), tFlowTransaction.getVersiontransaccion(), ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);

                    // The description is read in the request language at the default expiry
                    // timestamp.
                    Transaction ttransaction = (Transaction) Helper.getBean(Transaction.class, ttranskey);

                    rinstanciaflujo.findFieldByNameCreate("CSUBSISTEMA").setValue(tFlowTransaction.getCsubsistema());
                    rinstanciaflujo.findFieldByNameCreate("CTRANSACCION").setValue(tFlowTransaction.getCtransaccion());
                    rinstanciaflujo.findFieldByNameCreate("DESCRIPCION").setValue(ttransaction.getDescripcion());
                    // The version comes from the loaded transaction's key.
                    rinstanciaflujo.findFieldByNameCreate("VERSIONTRANSACCION").setValue(ttransaction.getPk().getVersiontransaccion());
                    tinstanciaflujo.addRecord(rinstanciaflujo);

                    record++;
                }
            }
        }
    }
}
