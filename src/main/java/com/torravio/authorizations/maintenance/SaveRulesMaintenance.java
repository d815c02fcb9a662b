/*
 * Maintenance command that syncs authorization rule descriptions from the TREGLASBPM table. Each
 * record with a rule code is matched to the current rule by language and code. The rule is then
 * created, expired or updated, depending on whether it exists and whether VERSIONCONTROL is -1.
 * Records without a rule code are skipped, and the reverse step does nothing.
 */
package com.torravio.authorizations.maintenance;

import com.torravio.common.ApplicationDates;
import com.torravio.common.Helper;
import com.torravio.dto.management.Detail;
import com.torravio.dto.management.Record;
import com.torravio.dto.management.Table;
import com.torravio.hb.persistence.rule.Tauthorizationrules;
import com.torravio.hb.persistence.rule.TauthorizationrulesKey;
import com.torravio.processor.maintenance.MaintenanceCommand;

public class SaveRulesMaintenance extends MaintenanceCommand {

    public Detail executeNormal(Detail detail) throws Exception {
        Table tbpm = detail.findTableByName("TREGLASBPM");
        if (tbpm != null) {
            processTable(tbpm);
        }

        return detail;
    }

    private void processTable(Table tbpm) throws Exception {
        for (Record rbpm : tbpm.getRecords()) {
            Integer cregla = rbpm.findFieldByNameCreate("CREGLABPM").getIntegerValue();
            if (cregla != null) {
                Integer version = rbpm.findFieldByNameCreate("VERSIONCONTROL").getIntegerValue();
                String cidioma = rbpm.findFieldByNameCreate("CIDIOMA").getStringValue();
                String descripcion = rbpm.findFieldByNameCreate("DESCRIPCION").getStringValue();
                TauthorizationrulesKey tkey = new TauthorizationrulesKey(cidioma,
                        cregla, ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
                Tauthorizationrules tauthorizationrules
                        = (Tauthorizationrules) Helper.getBean(Tauthorizationrules.class, tkey);

                // With no stored rule and a version other than -1, a new rule is saved; for
                // example, code 5 with version 0 and no row inserts one.
                if (tauthorizationrules == null && version != null
                        && version.compareTo(-1) != 0) {
                    tauthorizationrules = new Tauthorizationrules(
                            tkey, ApplicationDates.getDBTimestamp(),descripcion);
                    Helper.save(tauthorizationrules);
                }
                else {
                    // Version -1 on an existing rule marks it for removal, so the rule is expired
                    // instead of updated.
                    if (tauthorizationrules != null && version != null
                            && version.compareTo(-1) == 0) {
                        Helper.expire(tauthorizationrules);
                    }
                    else {
                        // Every other case ends here, including a null version or version -1 with
                        // no stored rule. A new rule is built when none was found, so version -1
                        // for a missing rule still saves one.
                        if (tauthorizationrules == null) {
                            tauthorizationrules = new Tauthorizationrules(
                                    tkey, ApplicationDates.getDBTimestamp(),descripcion);
                        }
                        tauthorizationrules.setDescripcion(descripcion);
                        Helper.saveOrUpdate(tauthorizationrules);

                    }

                }

            }

        }

    }

    public Detail executeReverse(Detail detail) throws Exception {
        return detail;
    }

}
