/*
 * Maintenance command that copies the authorization status of each record in the
 * TAUTORIZACIONESTRANSACCION table onto the matching stored transaction authorization and updates
 * it. Without that table the detail passes through unchanged, and the reverse step does nothing.
 */
package com.torravio.authorizations.maintenance;

import com.torravio.common.ApplicationDates;
import com.torravio.common.Helper;
import com.torravio.dto.management.Detail;
import com.torravio.dto.management.Record;
import com.torravio.dto.management.Table;
import com.torravio.hb.persistence.register.Ttransactionauthorization;
import com.torravio.hb.persistence.register.TtransactionauthorizationKey;
import com.torravio.processor.maintenance.MaintenanceCommand;

public class ManagementAuthorizationStatus extends MaintenanceCommand {

    private static final long serialVersionUID = 1L;

    public Detail executeNormal(Detail pdetail) throws Exception {

        Table tauth = pdetail.findTableByName("TAUTORIZACIONESTRANSACCION");

        if (tauth != null) {

            for (Record rauth : tauth.getRecords()) {

                String cestatus = rauth.findFieldByNameCreate("CESTATUSAUTORIZACION").getStringValue();
                String numeromensaje = rauth.findFieldByNameCreate("NUMEROMENSAJE").getStringValue();
                String numeroregla = rauth.findFieldByNameCreate("CREGLAAUTORIZACION").getStringValue();

                // The row is keyed by message number, rule code and the default expiry timestamp,
                // so only the current row changes. Integer.valueOf throws NumberFormatException on
                // an empty or non-numeric rule code, which stops the loop.
                TtransactionauthorizationKey tauthkey = new TtransactionauthorizationKey(numeromensaje,
                        Integer.valueOf(numeroregla),ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
                Ttransactionauthorization tauthtransaction
                        = (Ttransactionauthorization) Helper.getBean(Ttransactionauthorization.class, tauthkey);

                tauthtransaction.setCestatusautorizacion(cestatus);
                Helper.update(tauthtransaction);

            }

        }

        return pdetail;

    }

    public Detail executeReverse(Detail pdetail) throws Exception {
        return pdetail;
    }

}
