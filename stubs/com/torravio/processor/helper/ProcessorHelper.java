package com.torravio.processor.helper;

import com.torravio.authorizations.common.WorkFlowDataInstance;
import com.torravio.dto.management.Detail;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * STAND-IN for the outside workflow engine, which no package serves: manageWorkFlow does not
 * hand the detail to any engine; it only records the hand-off as successful in
 * WorkFlowDataInstance.
 */
public final class ProcessorHelper {

    private static final Logger log = LoggerFactory.getLogger(ProcessorHelper.class);

    private static final ProcessorHelper INSTANCE = new ProcessorHelper();

    private ProcessorHelper() {
    }

    public static ProcessorHelper getInstance() {
        return INSTANCE;
    }

    public void manageWorkFlow(Detail detail) throws Exception {
        log.info("Workflow (stand-in): " + detail.getSubsystem() + "-" + detail.getTransaction() + " " + detail.getMessageId());
        WorkFlowDataInstance.getWorkFlowData().setSucess(true);
    }
}
