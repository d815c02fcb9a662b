package com.torravio.bpm.query;

import com.torravio.common.exception.TorravioException;
import com.torravio.common.logger.TorravioLogger;
import com.torravio.dto.management.Criterion;
import com.torravio.dto.management.Detail;
import com.torravio.processor.query.QueryCommand;

/**
 * Transforma una cadena de campo=valor en un detalle.
 */
public class TextToFieldQuery extends QueryCommand {

    private static final long serialVersionUID = 1L;
    private Detail            detail;

    public Detail execute(Detail pDetail) throws Exception {
        this.detail = pDetail;
        String data = pDetail.findFieldByNameCreate(this.getParameter()).getStringValue();
        if (data == null) {
            return pDetail;
        }
        this.fillFields(data);
        return pDetail;
    }

    private void fillFields(String pData) throws Exception {
        // Text is split on ';' only when a ';' appears after position 0. For example, "A=1;B=2"
        // gives two pairs. A trailing ';' adds no empty pair, nor do the line breaks that
        // FieldToTextQuery writes after each ';'.
        if (pData.indexOf(';') > 0) {
            String[] data = pData.trim().split(";\\s*");
            for (String string : data) {
                this.fillField(string);
            }
        } else {
            this.fillField(pData);
        }
    }

    private void fillField(String pData) throws Exception {
        int index = pData.indexOf('=');
        // The '=' must exist and be neither first nor last. For example, "=5", "A5" or "A=" fails
        // with DRL0099.
        if (index < 1 || index >= pData.length() - 1) {
            throw new TorravioException("DRL0099", "NO SE PUEDE MANEJAR EL PARAMETRO {0}", pData);
        }
        // Only the text between the first and second '=' becomes the value. For example, "A=b=c"
        // sets "b".
        String[] data = pData.split("=");
        try {
            // An address that resolves to a Criterion receives the value. Any failure is logged as
            // a warning, and the value then goes to a field named by the address.
            Criterion cri = (Criterion) this.detail.getValueByAddress(data[0]);
            cri.setValue(data[1]);
        } catch (Exception e) {
            TorravioLogger.getLogger().warn(e, e);
            this.detail.findFieldByNameCreate(data[0]).setValue(data[1]);
        }

    }

}
