/*
 * Adds or removes the EVENTOFLUJO and CUSUARIO_SUBROGADO fields on every record of the table
 * aliased tauth, depending on the command parameter.
 */
package com.torravio.authorizations.query;

import com.torravio.dto.management.Detail;
import com.torravio.dto.management.Field;
import com.torravio.dto.management.Record;
import com.torravio.dto.management.Table;
import com.torravio.processor.query.QueryCommand;

/**
 * Consulta de autorizaciones de una transacción
 */
public class ObtainAuthorizationsTransaction extends QueryCommand {

    /**
     * Class UID
     */
    private static final long serialVersionUID = 1L;

    @Override
    public Detail execute(Detail detail) throws Exception {
        String parameter = getParameter();
        Table tFlowAuth = detail.findTableByAlias("tauth");

        for (Record r : tFlowAuth.getRecords()) {
            // "REMOVE" drops both fields and "ADD" appends both. Any other parameter leaves every
            // record as it is.
            if ("REMOVE".equals(parameter)) {
                Field fevento = r.findFieldByName("EVENTOFLUJO");
                Field fcusuario_subrogado = r.findFieldByName("CUSUARIO_SUBROGADO");
                r.removeField(fevento);
                r.removeField(fcusuario_subrogado);
                
            } else if ("ADD".equals(parameter)) {
                // The new fields carry no value; only their name and the tauth alias are set.
                Field fevento = new Field("EVENTOFLUJO");
                fevento.setAlias("tauth");
                r.addField(fevento);
                Field fcusuario_subrogado = new Field("CUSUARIO_SUBROGADO");
                fcusuario_subrogado.setAlias("tauth");
                r.addField(fcusuario_subrogado);
            }
            
        }

        // The detail is changed in place and returned.
        return detail;

    }

}
