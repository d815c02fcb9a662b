package com.torravio.processor;

import com.torravio.common.Helper;
import com.torravio.common.exception.ExceptionHandler;
import com.torravio.common.exception.TorravioCommitableException;
import com.torravio.common.properties.PropertiesHandler;
import com.torravio.dto.management.Detail;
import com.torravio.dto.management.Field;
import com.torravio.dto.management.Response;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.configuration.Configuration;

/**
 * Runs the commands that the registry (commands.properties) names for a detail's transaction:
 * key "SUBSYSTEM-TRANSACTION-VERSION-TYPE", value a list of "class[:parameter]". Before a
 * maintenance request's own commands it runs those registered under "MAN".
 */
public class RequestProcessorEmbedded {

    private final Detail detail;

    public RequestProcessorEmbedded(Detail pDetail) {
        this.detail = pDetail;
    }

    /**
     * Never throws: the detail comes back with its response. Only the run that began the
     * transaction ends it: commit when the response is "0" or on a TorravioCommitableException,
     * else rollback.
     */
    public Detail process() {
        boolean isOwner = !Helper.isTransactionActive();
        boolean isCommit;
        if (isOwner) {
            Helper.beginTransaction();
        }
        detail.setResponse(null);
        try {
            for (String command : obtainCommands()) {
                Field noProcess = detail.findFieldByName("NOPROCESSPOSFINANCIAL");
                if (noProcess != null && "1".equals(noProcess.getStringValue())) {
                    break;
                }
                String[] definition = command.split(":", 2);
                AbstractCommand abstractCommand = (AbstractCommand) Class.forName(definition[0].trim())
                        .getDeclaredConstructor().newInstance();
                abstractCommand.setParameter(definition.length > 1 ? definition[1].trim() : null);
                abstractCommand.executeCommand(detail);
            }
            if (detail.getResponse() == null) {
                detail.setResponse(new Response("0", "TRANSACCION REALIZADA CORRECTAMENTE", null));
            }
            isCommit = "0".equals(detail.getResponse().getCode());
        } catch (Exception e) {
            detail.setResponse(new ExceptionHandler(e, detail.getLanguage()).manage());
            isCommit = e instanceof TorravioCommitableException;
        }
        // A command may already have ended the transaction itself (TimeoutAuthorizations does).
        if (isOwner && Helper.isTransactionActive()) {
            if (isCommit) {
                Helper.commitTransaction();
            } else {
                Helper.rollbackTransaction();
            }
        }
        return detail;
    }

    private List<String> obtainCommands() {
        Configuration registry = PropertiesHandler.getConfig("commands");
        List<String> commands = new ArrayList<String>();
        if (RequestTypes.MAINTENANCE.getType().equals(detail.getType())) {
            commands.addAll(Arrays.asList(registry.getStringArray(RequestTypes.MAINTENANCE.getType())));
        }
        commands.addAll(Arrays.asList(registry.getStringArray(detail.getSubsystem() + "-" + detail.getTransaction() + "-"
                + detail.getVersion() + "-" + detail.getType())));
        return commands;
    }
}
