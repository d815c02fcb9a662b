/*
 * Builds the timeline of one authorization message: the header of the first event, the closing
 * result, one NODOS record per intermediate step and a scale for drawing the span. execute stores
 * the request in the detail field and loads the message's rows into authData through findData
 * before anything else, because getProfileName reads the company and language from that field.
 * Rows come back ordered by fdesde, so the first row is the start and every position is counted in
 * minutes after it.
 */
package com.torravio.authorizations.query;

import com.torravio.common.ApplicationDates;
import com.torravio.common.Helper;
import com.torravio.common.hb.UtilHB;
import com.torravio.dto.management.Detail;
import com.torravio.dto.management.Record;
import com.torravio.dto.management.Table;
import com.torravio.hb.persistence.register.Ttransactionauthorization;
import com.torravio.hb.persistence.safe.Trole;
import com.torravio.hb.persistence.safe.TroleKey;
import com.torravio.hb.persistence.safe.Tusercompany;
import com.torravio.hb.persistence.safe.TusercompanyKey;
import com.torravio.hb.persistence.trans.Transaction;
import com.torravio.hb.persistence.trans.TransactionKey;
import com.torravio.processor.query.QueryCommand;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.List;

public class FlowMetaData extends QueryCommand {
    /**
     * * Class UID
     */
    private static final long serialVersionUID = 1L;
    private static final String HQL_TRN = "from com.torravio.hb.persistence.register.Ttransactionauthorization a "
            + "where a.pk.numeromensaje=:msgid order by a.fdesde";
    /**
     * Holds the rows of the current message and is replaced on each findData call.
     */
    private List<Ttransactionauthorization> authData = null;
    private Detail detail;

    @Override
    public Detail execute(Detail pDetail) throws Exception {
        detail = pDetail;
        // Concatenating with "" turns an absent MSG value into the text "null", which is then used
        // as the message id.
        findData(pDetail.findFieldByNameCreate("MSG").getValue() + "");
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        Timestamp init = null, end = null;
        
        if (!authData.isEmpty()) {
            // se asume que la transacción es la misma
            Ttransactionauthorization auth = authData.get(0);
            // The title uses the first row's subsystem, transaction and version, read in the
            // request language at the default expiry timestamp, e.g. "01-0005-01 " followed by the
            // description.
            TransactionKey k = new TransactionKey(pDetail.getLanguage(), auth.getCsubsistema(),
                    auth.getCtransaccion(), auth.getVersiontransaccion(), ApplicationDates.getDefaultExpiryTimestamp());
            Transaction t = Helper.getSession().get(Transaction.class, k);
            pDetail.findFieldByNameCreate("TITLE")
                    .setValue(k.getCsubsistema() + "-" + k.getCtransaccion() + "-" + k.getVersiontransaccion() + " " +
                            t.getDescripcion());
            pDetail.findFieldByNameCreate("USER").setValue(auth.getCusuario_movimiento());
            pDetail.findFieldByNameCreate("ROL").setValue(getProfileName(auth.getCusuario_movimiento()));
            pDetail.findFieldByNameCreate("ITIME").setValue(sdf.format(auth.getFdesde()));
            
            // init and end both start at the first event. end moves forward only when a later row
            // carries a result.
            init = auth.getFdesde();
            end = auth.getFdesde();
            Table tab = new Table("NODOS", "NODOS");
            
            for (int i = 1; i < authData.size(); i++) {
                Ttransactionauthorization authaux = authData.get(i);
                // Rows with a result fill the E* fields. When several rows have one, the last in
                // date order wins.
                if (authaux.getCresultado() != null) {
                    pDetail.findFieldByNameCreate("ETIME").setValue(sdf.format(authaux.getFdesde()));
                    pDetail.findFieldByNameCreate("ERES").setValue(authaux.getResultado());
                    pDetail.findFieldByNameCreate("EUSER").setValue(authaux.getCusuario_movimiento());
                    pDetail.findFieldByNameCreate("EROL")
                            .setValue(getProfileName(authaux.getCusuario_movimiento()));
                    end = authaux.getFdesde();
                } else {
                    Record r = new Record();
                    r.findFieldByNameCreate("TIME").setValue(sdf.format(authaux.getFdesde()));
                    // asignar el estado
                    String neg =authaux.getCusuario_rechaza() == null? "0" : "1";
                    // A rejecting user marks the step as rejected with STATUS "1" and is the user
                    // shown. Otherwise STATUS is "0" and the authorizing user is shown.
                    String user= neg.compareTo("1") == 0? authaux.getCusuario_rechaza():authaux.getCusuario_autoriza();
                    r.findFieldByNameCreate("USER").setValue(user);
                    r.findFieldByNameCreate("ROL").setValue(getProfileName(user));
                    r.findFieldByNameCreate("STATUS").setValue(neg);
                    // POS is whole minutes from the first event, rounded: a step at 10:02:40 after
                    // a start at 10:00:00 gives 160000 ms, which is 2.67 minutes and becomes POS
                    // 3.
                    double diff = authaux.getFdesde().getTime() - init.getTime();
                    diff = diff / (60 *1000);
                    r.findFieldByNameCreate("POS").setValue(Math.round(diff));
                    tab.addRecord(r);
                }
            }
            // NODOS is attached only when at least one intermediate step was found.
            if (tab.getRecords().iterator().hasNext())
                detail.addTable(tab);
           
        }
        // Both values are set only when the message has rows. With no rows, CUAD and UNIT stay
        // unset.
        if(init!=null && end!=null) {
            double diff = end.getTime() - init.getTime();
            if (diff >0) {
                // CUAD counts five-minute units: a span of 23 minutes gives 4.6, which rounds to 5
                // with unit "m". A zero span falls back to CUAD "1" with unit "h".
                diff = diff / (60 * 5 * 1000);
                pDetail.findFieldByNameCreate("CUAD").setValue(Math.round(diff));
                pDetail.findFieldByNameCreate("UNIT").setValue("m");
            }
            else 
            {
                pDetail.findFieldByNameCreate("CUAD").setValue("1");
                pDetail.findFieldByNameCreate("UNIT").setValue("h");
            }
        }
        return pDetail;
    }

    /**
     * Devuelve la descripción del rol del usuario en la compañía.
     * @param pUser
     * @return
     * @throws Exception
     */
    private String getProfileName(String pUser) throws Exception {
        // Reads the user's company record, then the description of its role in the request
        // language, both at the default expiry date. Without either, the role is null.
        TusercompanyKey uk = new TusercompanyKey(detail.getCompany(), pUser,
                ApplicationDates.getDefaultExpiryTimestamp());
        Tusercompany u = Helper.getSession().get(Tusercompany.class, uk);
        if (u == null) {
            return null;
        }
        TroleKey rk = new TroleKey(detail.getLanguage(), u.getCrol(), ApplicationDates.getDefaultExpiryTimestamp());
        Trole r = Helper.getSession().get(Trole.class, rk);
        return r == null ? null : r.getDescripcion();
    }

    /**
     * Find data in database
     * @param pMSG
     * @throws Exception
     */
    private void findData(String pMSG) throws Exception {
        // Binds the message id and loads every authorization row for it, ordered by fdesde.
        UtilHB util = new UtilHB(HQL_TRN);
        util.setString("msgid", pMSG);
        authData = util.getList();
    }

}
