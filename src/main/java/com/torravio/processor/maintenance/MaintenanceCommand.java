/*
 * Base for maintenance commands: executeCommand always delegates to executeNormal and returns its
 * result, and subclasses must also supply executeReverse.
 */
package com.torravio.processor.maintenance;

import com.torravio.dto.management.Detail;
import com.torravio.processor.AbstractCommand;

public abstract class MaintenanceCommand extends AbstractCommand {

    private static final long serialVersionUID = 1L;

    @Override
    public Detail executeCommand(Detail detail) throws Exception {
        return executeNormal(detail);
    }

    public abstract Detail executeNormal(Detail detail) throws Exception;

    public abstract Detail executeReverse(Detail detail) throws Exception;
}
