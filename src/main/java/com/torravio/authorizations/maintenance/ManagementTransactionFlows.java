/*
 * Maintenance command that applies a flow event to each record of the table aliased "tauth". For
 * each record with an event, it loads the current flow transaction by message number and flow
 * sequence. SUBROGAR hands the flow to the user in CUSUARIO_SUBROGADO through AuthorizationHelper,
 * using the main flow detail of that message. DARDEBAJA marks the flow as taken down and passes
 * the message number and sequence to expireFlowsWithOutSequence. Other event values load the row
 * and change nothing, and the reverse step does nothing.
 */
package com.torravio.authorizations.maintenance;

import com.torravio.authorizations.StatusFlowTypes;
import com.torravio.authorizations.helper.AuthorizationHelper;
import com.torravio.common.ApplicationDates;
import com.torravio.common.Helper;
import com.torravio.dto.management.Detail;
import com.torravio.dto.management.Record;
import com.torravio.dto.management.Table;
import com.torravio.hb.persistence.flow.Tflowtransaction;
import com.torravio.hb.persistence.flow.TflowtransactionKey;
import com.torravio.processor.maintenance.MaintenanceCommand;

import org.apache.commons.lang.StringUtils;

/*
 * Mantenimiento para la administracion del flujo de una transacción
 */
public class ManagementTransactionFlows extends MaintenanceCommand {

    /**
     * SUBROGAR
     */
    private static final String SUBROGAR= "SUBROGAR";

    /**
     *DAR DE BAJA
     */
    private static final String DARDEBAJA = "DARDEBAJA";

    private static final long serialVersionUID = 1L;

    @Override
    public Detail executeNormal(Detail detail) throws Exception
    {
        Table tableFlowAuth = detail.findTableByAlias("tauth");

        for (Record rauth : tableFlowAuth.getRecords())
        {
            String event = rauth.findFieldByNameCreate("EVENTOFLUJO").getStringValue();
            // isNotEmpty skips both null and "", so records without an event are left untouched.
            if (StringUtils.isNotEmpty(event)){
                processEvent(detail, event,rauth);
            }          
        }    
        return detail;
    }

    private void processEvent(Detail pDetail, String pEvent,Record pRecordFlow) throws Exception {


        String messageId = pRecordFlow.findFieldByNameCreate("NUMEROMENSAJE").getStringValue();
        Long sequence = pRecordFlow.findFieldByNameCreate("SECUENCIAFLUJO").getLongValue();       
        TflowtransactionKey tFlowKey = new TflowtransactionKey(messageId,
                sequence, ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
        Tflowtransaction tFlowTransaction =
                (Tflowtransaction) Helper.getBean(Tflowtransaction.class, tFlowKey);


        // Realizar Subrogacion
        if (SUBROGAR.equals(pEvent))
        {   
        	String subrogate= pRecordFlow.findFieldByName("CUSUARIO_SUBROGADO").getStringValue();  
        	Detail detail = AuthorizationHelper.getInstance().obtainMainDetailFlow(messageId); 
                   AuthorizationHelper.getInstance().processSubrogated(detail, tFlowTransaction.getVersioncontrol(),
                    subrogate, tFlowTransaction, false);
        }
        else if (DARDEBAJA.equals(pEvent))
        {           
            // The flow gets the DOWN status and is stamped with the terminal, database time,
            // session and message id of the request that took it down.
            tFlowTransaction.setCestatusflujo(
                    StatusFlowTypes.FLOWDOWN.getStatus());
            tFlowTransaction.setCterminal(pDetail.getTerminal());
            tFlowTransaction.setFreal(ApplicationDates.getDBTimestamp());
            tFlowTransaction.setSesion(pDetail.getSessionid());
            tFlowTransaction.setNumeromensaje_proceso(pDetail.getMessageId());
            AuthorizationHelper.getInstance().expireFlowsWithOutSequence(messageId, sequence);
        }
    }    

    @Override
    public Detail executeReverse(Detail detail) throws Exception {       
        return detail;
    }

}
