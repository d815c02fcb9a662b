/*
 * Refuses to open a second authorization flow for the same rule and transaction while an entered
 * one ('ING') is still pending. verifySingletonInstance runs two checks in order: first by
 * document number, then by person code. Each check builds an HQL query on the
 * transaction-authorization rows at the default expiry timestamp and throws a BPM001
 * TorravioException when any row matches. The message names the rule and, for the person check,
 * the person's code and identification.
 */
package com.torravio.authorizations.validate;

import com.torravio.common.ApplicationDates;
import com.torravio.common.Helper;
import com.torravio.common.exception.TorravioException;
import com.torravio.common.hb.UtilHB;
import com.torravio.hb.persistence.flow.Tflowtransaction;
import com.torravio.hb.persistence.person.Tperson;
import com.torravio.hb.persistence.person.TpersonKey;
import com.torravio.hb.persistence.register.Ttransactionauthorization;
import com.torravio.hb.persistence.rule.Trulesbpm;
import com.torravio.hb.persistence.rule.TrulesbpmKey;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ValidateFlowInstance {

    private static final Logger log = LoggerFactory.getLogger(ValidateFlowInstance.class);
    private static ValidateFlowInstance instance = null;
    private static final String HQL_DESC_REGLA = "select tar.descripcion from com.torravio.hb.persistence.rule.Tauthorizationrules tar"
            + " where tar.pk.creglaautorizacion=:creglaautorizacion and tar.pk.fhasta=:fhasta";
    private static final String HQL_VERIFY_DOCUMENT = "from com.torravio.hb.persistence.register.Ttransactionauthorization ta where"
            + " ta.pk.creglaautorizacion=:vcreglaautorizacion and ta.pk.fhasta=:vfhasta and ta.csubsistema=:vcsubsistema and"
            + " ta.ctransaccion=:vctransaccion and ta.cestatusautorizacion='ING' and ta.numerodocumento=:vnumerodocumento ";
    private static final String HQL_VERIFY_CPERSON = "from com.torravio.hb.persistence.register.Ttransactionauthorization ta where"
            + " ta.pk.creglaautorizacion=:vcreglaautorizacion and ta.pk.fhasta=:vfhasta and ta.csubsistema=:vcsubsistema and"
            + " ta.ctransaccion=:vctransaccion and ta.cestatusautorizacion='ING' and ta.cpersona=:vcpersona ";

    /**
     * The lazily created single instance is built inside a lock on the class, so concurrent first
     * calls create only one. If construction throws, null is returned.
     */
    public static ValidateFlowInstance getInstance() {
        synchronized (ValidateFlowInstance.class) {
            if (instance == null) {
                try {
                    instance = new ValidateFlowInstance();
                } catch (Exception e) {
                    instance = null;
                }
            }
        }
        return instance;
    }

    /**
     * The check is skipped when the flow has no document number. Only a non-empty query result
     * leads to the rule lookup in the caller's language and the exception.
     */
    private void verifyPendingAuthByDocument(Tflowtransaction pFlowTransaction, String pLanguage) {
        if (pFlowTransaction.getNumerodocumento() != null) {
            UtilHB utilhb = new UtilHB();
            utilhb.setSentence(HQL_VERIFY_DOCUMENT);
            utilhb.setInteger("vcreglaautorizacion", pFlowTransaction.getCreglaautorizacion());
            utilhb.setTimestamp("vfhasta", ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
            utilhb.setString("vcsubsistema", pFlowTransaction.getCsubsistema());
            utilhb.setString("vctransaccion", pFlowTransaction.getCtransaccion());
            utilhb.setString("vnumerodocumento", pFlowTransaction.getNumerodocumento());
            List<Ttransactionauthorization> lauth = utilhb.getList(false);
            if (!lauth.isEmpty()) {
                TrulesbpmKey trulesbpmkey = new TrulesbpmKey(pLanguage, pFlowTransaction.getCreglaautorizacion(), ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
                Trulesbpm trulesbpm = (Trulesbpm) Helper.getBean(Trulesbpm.class, trulesbpmkey);
                // The message arguments fill {0} to {4} in order: document, subsystem,
                // transaction, BPM rule code and rule description.
                throw new TorravioException("BPM001", "YA EXISTE UNA SOLICITUD DE AUTORIZACI\u00d3N PARA EL DOCUMENTO {0} TRAN. {1}-{2} REGLA {3}-{4}, PENDIENTE AUTORIZACI\u00d3N",
                        new Object[]{pFlowTransaction.getNumerodocumento(), pFlowTransaction.getCsubsistema(), pFlowTransaction.getCtransaccion(), trulesbpm.getPk().getCreglabpm(), trulesbpm.getDescripcion()});
            }
        }
    }

    private void verifyPendingAuthByCperson(Tflowtransaction pFlowTransaction, String pLanguage) {

        // The check runs only when the flow has a request code, although the query matches on the
        // flow's person code.
        if (pFlowTransaction.getCsolicitud() != null) {
            UtilHB utilhb = new UtilHB();
            utilhb.setSentence(HQL_VERIFY_CPERSON);
            utilhb.setInteger("vcreglaautorizacion", pFlowTransaction.getCreglaautorizacion());
            utilhb.setTimestamp("vfhasta", ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
            utilhb.setString("vcsubsistema", pFlowTransaction.getCsubsistema());
            utilhb.setString("vctransaccion", pFlowTransaction.getCtransaccion());
            utilhb.setInteger("vcpersona", pFlowTransaction.getCpersona());
            List<Ttransactionauthorization> lauth = utilhb.getList(false);
            if (!lauth.isEmpty()) {
                TpersonKey tpersonkey = new TpersonKey(pFlowTransaction.getCpersona(), ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
                Tperson tperson = (Tperson) Helper.getBean(Tperson.class, tpersonkey);

                TrulesbpmKey trulesbpmkey = new TrulesbpmKey(pLanguage, pFlowTransaction.getCreglaautorizacion(), ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
                Trulesbpm trulesbpm = (Trulesbpm) Helper.getBean(Trulesbpm.class, trulesbpmkey);
                // A matching row throws only when the person is found; if the person lookup
                // returns null, the check passes silently.
                if (tperson != null) {
                    throw new TorravioException("BPM001", "YA EXISTE UNA SOLICITUD DE AUTORIZACI\u00d3N PARA EL CODPERSONA {0} DOCUMENTO {1}  TRAN. {2}-{3} REGLA ACT: {4}-{5}, PENDIENTE AUTORIZACI\u00d3N",
                            new Object[]{String.valueOf(tperson.getPk().getCpersona()), tperson.getIdentificacion(), pFlowTransaction.getCsubsistema(), pFlowTransaction.getCtransaccion(), pFlowTransaction.getCreglaautorizacion(), trulesbpm.getDescripcion()});
                }
            }
        }

    }

    /**
     * The document check runs first, so when both would fail the caller sees the document message.
     */
    public void verifySingletonInstance(Tflowtransaction pFlowTransaction, String language) {
        verifyPendingAuthByDocument(pFlowTransaction, language);
        verifyPendingAuthByCperson(pFlowTransaction, language);
    }
}
