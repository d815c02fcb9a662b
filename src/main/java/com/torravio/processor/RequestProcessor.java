package com.torravio.processor;

import com.torravio.common.FileHelper;
import com.torravio.common.MailSender;
import com.torravio.common.RequestData;
import com.torravio.common.helper.XMLParser;
import com.torravio.dto.management.Detail;

/**
 * The start: reads a request message (the XML of Detail.toXml()) from the file named by the
 * argument, or from standard input, runs it and prints the response detail's XML.
 */
public final class RequestProcessor {

    private RequestProcessor() {
    }

    public static void main(String[] args) throws Exception {
        Detail detail;
        try {
            String xml = args.length > 0 ? FileHelper.readFile(args[0]) : FileHelper.readStream(System.in);
            detail = new Detail(new XMLParser(xml));
        } catch (Exception e) {
            System.err.println("MENSAJE NO VALIDO: " + e.getMessage());
            System.exit(2);
            return;
        }
        System.out.println(process(detail).toXml());
    }

    /**
     * Runs a request as its owner: it is the session and origin detail of its thread. It returns
     * once the mails the request started are handed to the SMTP server.
     */
    public static Detail process(Detail detail) throws InterruptedException {
        RequestData.setSession(detail);
        RequestData.setOrigin(detail);
        Detail response = new RequestProcessorEmbedded(detail).process();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof MailSender) {
                thread.join();
            }
        }
        return response;
    }
}
