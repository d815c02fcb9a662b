/*
 * Fills BPMInstanceName only when it is null: the flow instance whose id is _ORIGIN_MESSAGE
 * supplies its instance name, and when no such instance exists the message id itself is used.
 */
package com.torravio.bpm.query;

import com.torravio.common.Helper;
import com.torravio.dto.management.Detail;
import com.torravio.hb.persistence.gene.Tflowinstance;
import com.torravio.processor.query.QueryCommand;

public class InstanceFlowNameGetter extends QueryCommand {

    @Override
    public Detail execute(Detail pDetail) throws Exception {
        String pid = (String) pDetail.findFieldByNameCreate("BPMInstanceName").getValue();
        if (pid == null) {

            String messageId = (String) pDetail.findFieldByNameCreate("_ORIGIN_MESSAGE").getValue();
            Tflowinstance flowInstance = Helper.getSession().get(Tflowinstance.class, messageId);
            // Falling back to the message id keeps the field set even when no flow instance is
            // stored under that id.
            if (flowInstance == null) {
                pDetail.findFieldByNameCreate("BPMInstanceName").setValue(messageId);
            }else {

                pDetail.findFieldByNameCreate("BPMInstanceName").setValue(flowInstance.getNombreinstancia());
            }
        }
        return pDetail;
    }

}
