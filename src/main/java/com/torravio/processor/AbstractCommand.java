package com.torravio.processor;

import com.torravio.dto.management.Detail;

import java.io.Serializable;

/**
 * A command that the processor runs for a transaction, with the parameter the registry gives it.
 */
public abstract class AbstractCommand implements Serializable {

    private static final long serialVersionUID = 1L;

    private String parameter;

    public String getParameter() {
        return parameter;
    }

    public void setParameter(String pParameter) {
        this.parameter = pParameter;
    }

    public abstract Detail executeCommand(Detail detail) throws Exception;
}
