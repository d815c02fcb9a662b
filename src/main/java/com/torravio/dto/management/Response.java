/*
 * Carries a result code with an optional user message and stack trace, and maps them to and from a
 * "response" XML element: the code as an attribute, the two texts as child elements. toXml writes
 * a child only when its text is non-null, and fromXml leaves a text null when its child is absent,
 * so a null text stays null across a round trip. fromXml throws what Detail.unexpected returns for
 * any child other than userMessage or stackTrace.
 */
package com.torravio.dto.management;

import java.io.Serializable;
import java.util.Objects;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Outcome of a request: code "0" is success.
 */
public class Response implements Serializable {

    private static final long serialVersionUID = 1L;

    static final String TAG = "response";

    private String code;

    private String userMessage;

    private String stackTrace;

    public Response(String code, String userMessage, String stackTrace) {
        this.code = code;
        this.userMessage = userMessage;
        this.stackTrace = stackTrace;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getUserMessage() {
        return userMessage;
    }

    public void setUserMessage(String userMessage) {
        this.userMessage = userMessage;
    }

    public String getStackTrace() {
        return stackTrace;
    }

    public void setStackTrace(String stackTrace) {
        this.stackTrace = stackTrace;
    }

    // <response code="0"><userMessage>..</userMessage><stackTrace>..</stackTrace></response>
    Element toXml(Document doc) {
        Element e = doc.createElement(TAG);
        Detail.putAttr(e, "code", code);
        if (userMessage != null) {
            // appendChild returns the node it appended, so setTextContent fills the new child
            // element.
            e.appendChild(doc.createElement("userMessage")).setTextContent(userMessage);
        }
        if (stackTrace != null) {
            e.appendChild(doc.createElement("stackTrace")).setTextContent(stackTrace);
        }
        return e;
    }

    static Response fromXml(Element e) {
        Detail.checkAttributes(e, "code");
        // Both texts start null and are set only from matching children; a repeated child
        // overwrites the earlier text.
        Response response = new Response(Detail.attr(e, "code"), null, null);
        for (Element child : Detail.children(e)) {
            Detail.checkAttributes(child);
            if ("userMessage".equals(child.getTagName())) {
                response.setUserMessage(Detail.text(child));
            } else if ("stackTrace".equals(child.getTagName())) {
                response.setStackTrace(Detail.text(child));
            } else {
                throw Detail.unexpected(child, e);
            }
        }
        return response;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        Response other = (Response) o;
        // All three members must match, so two responses with the same code but different messages
        // are unequal.
        return Objects.equals(code, other.code) && Objects.equals(userMessage, other.userMessage)
                && Objects.equals(stackTrace, other.stackTrace);
    }

    @Override
    public int hashCode() {
        return Objects.hash(code, userMessage, stackTrace);
    }
}
