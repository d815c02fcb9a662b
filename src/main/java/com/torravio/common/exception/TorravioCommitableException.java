package com.torravio.common.exception;

/**
 * Ends the request with its code, but what was done before it is committed.
 */
public class TorravioCommitableException extends TorravioException {

    private static final long serialVersionUID = 1L;

    public TorravioCommitableException(String pCode, String pMessage, Object... pParameters) {
        super(pCode, pMessage, pParameters);
    }
}
