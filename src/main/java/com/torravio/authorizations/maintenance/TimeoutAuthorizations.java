package com.torravio.authorizations.maintenance;

import com.torravio.authorizations.helper.AuthorizationHelper;
import com.torravio.dto.management.Detail;
import com.torravio.hb.persistence.flow.Tflowtransaction;
import com.torravio.processor.maintenance.MaintenanceCommand;

import java.util.List;

/**
 * Permite realizar el control de timeout de las autorizaciones pendientes
 */
public class TimeoutAuthorizations extends MaintenanceCommand {

    private static final long serialVersionUID = 1L;

    /**
     * Checks each flow subject to timeout control, one at a time. An exception from any check
     * stops the remaining checks. Reverse does nothing.
     */
    @Override
    public Detail executeNormal(Detail detail) throws Exception
    {
        //Obtener listado de flujos sujetos a control de timeout
       List<Tflowtransaction> listFlowTransaction=AuthorizationHelper.getInstance().obtainListFlowsTimeout();

       if (!listFlowTransaction.isEmpty())
       {

           for (Tflowtransaction tFlowTransaction: listFlowTransaction)
           {
               //Verificar timeout del flujo
               AuthorizationHelper.getInstance().verifyTimeOut(tFlowTransaction);

           }

       } 

       return detail;
    }

    @Override
    public Detail executeReverse(Detail detail) throws Exception {
        return detail;
    }
}
