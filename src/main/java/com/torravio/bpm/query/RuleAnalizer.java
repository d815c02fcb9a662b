/*
 * Loads a rule's DRL text from its current Trulesbpmdefinitions row and evaluates it with
 * RuleManager against a detail. execute takes the rule code from CREGLABPM and evaluates it
 * against the nested detail in _TRN, while subclasses and RuleEvalMaintenance call evalRule with a
 * code of their own. The Integer overload resolves the code through findDrl and passes the text on
 * to the String overload.
 */
package com.torravio.bpm.query;

import com.torravio.common.ApplicationDates;
import com.torravio.common.BeanManager;
import com.torravio.common.Helper;
import com.torravio.common.exception.TorravioException;
import com.torravio.common.hb.UtilHB;
import com.torravio.common.helper.XMLParser;
import com.torravio.drools.RuleManager;
import com.torravio.drools.RuleTypes;
import com.torravio.dto.management.Detail;
import com.torravio.dto.management.Field;
import com.torravio.hb.persistence.rule.Trulesbpmdefinitions;
import com.torravio.hb.persistence.rule.TrulesbpmdefinitionsKey;
import com.torravio.processor.query.QueryCommand;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.sql.Clob;

public class RuleAnalizer extends QueryCommand {

    private static final long serialVersionUID = 1L;

    @Override
    public Detail execute(Detail pDetail) throws Exception {
        Object ruleBpm = pDetail.findFieldByNameCreate("CREGLABPM").getValue();
        if (ruleBpm == null) {
            throw new TorravioException("BPM-03", "SE ESPERABA UNA DEFINICION DE REGLA ");
        }
        // A request message carries _TRN as the text of a detail
        Field trn = pDetail.findFieldByNameCreate("_TRN");
        // The parsed detail is stored back into _TRN, so the rule's changes stay in the returned
        // detail and a later call finds a Detail already.
        if (trn.getValue() instanceof String) {
            trn.setValue(new Detail(new XMLParser(trn.getStringValue())));
        }
        Detail det = (Detail) trn.getValue();
        // The rule runs against the nested detail, not against pDetail itself.
        this.evalRule((Integer) BeanManager.convertObject(ruleBpm, Integer.class), det);
        return pDetail;
    }

    public void evalRule(Integer pRule, Serializable pDetail) throws Exception {
        if (pRule == null) {
            throw new TorravioException("DVI092", "NO SE HA PODIDO DETERMINAR EL CÓDIGO DE LA REGLA");
        }
        this.evalRule(this.findDrl(pRule), pDetail);

    }

    /**
     * Este metodo busca el codigo de una definicion
     */
    protected Clob getDrl(Integer bpmRule) throws Exception {

        // Loads the current row by primary key, with fhasta at the default expiry timestamp, and
        // returns the stored definition unread as a Clob.
        TrulesbpmdefinitionsKey key = new TrulesbpmdefinitionsKey(bpmRule, ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);

        Trulesbpmdefinitions rule = (Trulesbpmdefinitions) Helper.getBean(Trulesbpmdefinitions.class, key);

        if (rule == null || rule.getPseudocodigo() == null) {
            throw new TorravioException("BPM-02", "SIN ARCHIVO DE DEFINICION PARA LA REGLA {0}", bpmRule);
        }
        return rule.getPseudocodigo();
    }

    /**
     * Busca el texto DRL vigente de la regla
     */
    public String findDrl(Integer bpmRule) throws Exception {
        // Selects the current row of the rule as getDrl does, but through an HQL query, and reads
        // the definition into a String.
        String hql = " from com.torravio.hb.persistence.rule.Trulesbpmdefinitions tr  where tr.pk.creglabpm= :rule  and tr.pk.fhasta= :expireDate ";

        UtilHB util = new UtilHB(hql);
        util.setInteger("rule", bpmRule);
        util.setTimestamp("expireDate", ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);

        Trulesbpmdefinitions trbd = (Trulesbpmdefinitions) util.getObject();

        if (trbd == null || trbd.getPseudocodigo() == null) {
            throw new TorravioException("BPM-02", "SIN ARCHIVO DE DEFINICION PARA LA REGLA {0}", bpmRule);
        }

        return BeanManager.readClob(trbd.getPseudocodigo());
    }

    protected boolean evalRule(String ruleDef, Serializable pDetail) throws Exception {
        // getBytes encodes the rule text with the platform default charset.
        InputStream in = new ByteArrayInputStream(ruleDef.getBytes());

        RuleManager manager = new RuleManager(in, RuleTypes.DRL);
        // Rules act on pDetail directly; any failure propagates, and true is returned only once
        // evaluation completes.
        manager.evalRules(pDetail);
        in.close();
        return true;
    }

}
