package com.torravio.common.exception;

import com.torravio.dto.management.Response;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Turns an exception into the response of a detail.
 */
public class ExceptionHandler {

    public static final String GENERAL_ERROR = "GEN999";

    private final Throwable exception;

    public ExceptionHandler(Throwable pException, String pLanguage) {
        // Los mensajes se dan en el idioma en que se lanzaron.
        this.exception = pException;
    }

    /**
     * A TorravioException gives its code and message; any other exception the general error code
     * with its message. The stack trace goes as text.
     */
    public Response manage() {
        StringWriter trace = new StringWriter();
        exception.printStackTrace(new PrintWriter(trace));
        String code = (exception instanceof TorravioException) ? ((TorravioException) exception).getCode() : GENERAL_ERROR;
        return new Response(code, String.valueOf(exception.getMessage()), trace.toString());
    }
}
