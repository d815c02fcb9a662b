/*
 * Base for query commands: executeCommand just passes the detail to the subclass's execute and
 * returns its result.
 */
package com.torravio.processor.query;

import com.torravio.dto.management.Detail;
import com.torravio.processor.AbstractCommand;

public abstract class QueryCommand extends AbstractCommand {

    private static final long serialVersionUID = 1L;

    @Override
    public Detail executeCommand(Detail detail) throws Exception {
        return execute(detail);
    }

    public abstract Detail execute(Detail detail) throws Exception;
}
