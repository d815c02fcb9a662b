/*
 * Compiles the DRL stored for a rule number and evaluates it, then either returns the map the
 * rules fill through their results global or reports whether any rule fired. Each call looks the
 * definition up again and builds a new RuleManager from its text; the helper itself holds no state
 * besides its single instance. Two lookup methods read values out of a Detail by name and, when
 * the caller asks, turn a missing value into a RUL003 error through verifyRequired.
 */
package com.torravio.rules.helper;

import com.torravio.common.ApplicationDates;
import com.torravio.common.BeanManager;
import com.torravio.common.Helper;
import com.torravio.common.exception.TorravioException;
import com.torravio.drools.RuleManager;
import com.torravio.drools.RuleTypes;
import com.torravio.dto.management.Detail;
import com.torravio.dto.management.Field;
import com.torravio.dto.management.Record;
import com.torravio.dto.management.Table;
import com.torravio.hb.persistence.rule.Trulesbpmdefinitions;
import com.torravio.hb.persistence.rule.TrulesbpmdefinitionsKey;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;

/**
 * Runs BPM rules: rule N is the DRL text of the current Trulesbpmdefinitions row N. The rules get
 * a global "results" map, which is returned.
 */
public final class RuleHelper {

    /**
     * The class has no instance fields, so this one instance serves every caller.
     */
    private static final RuleHelper INSTANCE = new RuleHelper();

    private RuleHelper() {
    }

    public static RuleHelper getInstance() {
        return INSTANCE;
    }

    /**
     * The row is keyed by the rule number and the default expiry timestamp, the same key the tests
     * save under. A missing row or a null text ends in RUL002 here rather than in a failure
     * further on. The CLOB text is handed over as UTF-8 bytes.
     */
    private RuleManager obtainRule(Integer pRule) throws Exception {
        Trulesbpmdefinitions definition = (Trulesbpmdefinitions) Helper.getBean(Trulesbpmdefinitions.class,
                new TrulesbpmdefinitionsKey(pRule, ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP));
        if (definition == null || definition.getPseudocodigo() == null) {
            throw new TorravioException("RUL002", "NO EXISTE DEFINICION PARA LA REGLA {0}", String.valueOf(pRule));
        }
        String drl = BeanManager.readClob(definition.getPseudocodigo());
        return new RuleManager(new ByteArrayInputStream(drl.getBytes(StandardCharsets.UTF_8)), RuleTypes.DRL);
    }

    /**
     * The fact is the detail, or a map of parameters.
     */
    public Map<String, Object> executeRule(Integer pRule, Map<String, Object> pFact) throws Exception {
        RuleManager manager = obtainRule(pRule);
        // Results are read after evaluation, so they hold what the rules put for this fact.
        manager.evalRules(pFact);
        return manager.getResults();
    }

    /**
     * True when at least one rule fired.
     */
    public boolean isAccomplishRule(Integer pRule, Detail pDetail) throws Exception {
        // evalRules returns a count here, and zero fired rules gives false; no results are read.
        return obtainRule(pRule).evalRules(pDetail) > 0;
    }

    public Map<String, Object> executeFilterRule(Integer pRule, Map<String, Object> pFilters, Detail pDetail) throws Exception {
        RuleManager manager = obtainRule(pRule);
        // The filter map and the detail go to one evaluation together.
        manager.evalRules(pFilters, pDetail);
        return manager.getResults();
    }

    /**
     * "TABLE.FIELD": the field of the first record of the table, found by name or alias.
     */
    public Object obtainTableValue(Detail pDetail, String pAddress, boolean isRequired) throws Exception {
        // The address must contain a dot, because address[1] is read below. The limit of 2 splits
        // only at the first dot, so "T.A.B" gives table "T" and field "A.B".
        String[] address = pAddress.split("\\.", 2);
        Table table = pDetail.findTableByName(address[0]);
        // The name is tried first, and the alias only when no table has that name.
        table = (table == null) ? pDetail.findTableByAlias(address[0]) : table;
        Object value = null;
        if (table != null) {
            Iterator<Record> records = table.getRecords().iterator();
            // Only the first record is read, so an empty table, a missing field or a null value
            // all give null.
            Field field = records.hasNext() ? records.next().findFieldByName(address[1]) : null;
            value = (field == null) ? null : field.getValue();
        }
        return verifyRequired(pAddress, value, isRequired);
    }

    public Object obtainHeadControlValue(Detail pDetail, String pName, boolean isRequired) throws Exception {
        // Reads a field of the detail itself, not of any of its tables.
        Field field = pDetail.findFieldByName(pName);
        return verifyRequired(pName, (field == null) ? null : field.getValue(), isRequired);
    }

    /**
     * Only null counts as missing, so an empty string passes.
     */
    private Object verifyRequired(String pName, Object pValue, boolean isRequired) {
        if (isRequired && pValue == null) {
            throw new TorravioException("RUL003", "EL CAMPO {0} ES REQUERIDO", pName);
        }
        return pValue;
    }
}
