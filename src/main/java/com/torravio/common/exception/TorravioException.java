/*
 * Unchecked application error that carries a code beside its message; when arguments are given,
 * the message is a MessageFormat pattern whose {n} placeholders are filled from them.
 */
package com.torravio.common.exception;

import java.text.MessageFormat;

/**
 * Error de la aplicacion con codigo. The {n} of the message are filled from the arguments.
 */
public class TorravioException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final String code;

    public TorravioException(String pCode, String pMessage, Object... pParameters) {
        super(format(pMessage, pParameters));
        this.code = pCode;
    }

    public TorravioException(String pCode, String pMessage, Throwable pCause, Object... pParameters) {
        super(format(pMessage, pParameters), pCause);
        this.code = pCode;
    }

    private static String format(String pMessage, Object[] pParameters) {
        // Without arguments the text is kept as is, so quotes and braces need no escaping; "Row
        // {0} missing" with 7 gives "Row 7 missing".
        return (pParameters == null || pParameters.length == 0) ? pMessage : MessageFormat.format(pMessage, pParameters);
    }

    public String getCode() {
        return code;
    }
}
