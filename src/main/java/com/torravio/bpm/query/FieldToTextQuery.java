/*
 * Flattens every leaf reachable from the detail's keys into lines of the form address=value; and
 * stores that text in the field named by the command parameter. armarRespuesta collects the
 * addresses, recursing through nested maps with dot-joined keys, and prepareFields looks each
 * address up again to print its value. TextToFieldQuery reads this format back.
 */
package com.torravio.bpm.query;

import com.torravio.dto.management.Criterion;
import com.torravio.dto.management.Detail;
import com.torravio.dto.management.Field;
import com.torravio.dto.management.Record;
import com.torravio.processor.query.QueryCommand;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Transforma un detalle en una cadena de campo=valor;
 */
public class FieldToTextQuery extends QueryCommand {

    private static final long serialVersionUID = 1L;

    private Detail            detail;

    public Detail execute(Detail pDetail) throws Exception {
        this.detail = pDetail;
        String data = this.prepareFields();
        pDetail.findFieldByNameCreate(this.getParameter()).setValue(data);
        return pDetail;
    }

    private String prepareFields() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        PrintStream pw = new PrintStream(out);
        List<String> l = this.armarRespuesta();
        for (String string : l) {
            Object o = this.detail.getValueByAddress(string);
            Object valor = "";
            // Only Field and Criterion leaves yield a value; any other leaf prints as address=;
            // and a null value prints as the text null.
            if (o instanceof Field) {
                valor = ((Field)o).getValue();
            }

            if (o instanceof Criterion) {
                valor = ((Criterion)o).getValue();
            }
            // println adds the platform line separator after each semicolon.
            pw.println(string + '=' + valor + ';');
        }
        pw.close();
        // Bytes are decoded with the platform default charset, the same one the PrintStream used
        // to encode them.
        return new String(out.toByteArray());
    }

    /**
     * Recorre todo el Detail para armar la respuesta
     * 
     * @throws Exception
     */
    private List<String> armarRespuesta() throws Exception {
        Set<String> set = this.detail.keySet();
        Iterator<String> iter = set.iterator();
        List<String> l = new ArrayList<String>();
        while (iter.hasNext()) {
            setear(iter.next(), l);
        }
        return l;
    }

    /**
     * Asigna los valores para los campos
     */
    @SuppressWarnings("unchecked")
	private void setear(String address, List<String> l) throws Exception {
        Object value = this.detail.getValueByAddress(address);
        // Map values are walked recursively: key X under address T becomes T.X, so a leaf at any
        // depth is recorded by its full dotted address.
        if (value instanceof Map) {
            Map<String, Object> map = (Map<String, Object>) value;
            Set<String> keys = map.keySet();
            Iterator<String> keyIterator = keys.iterator();
            while (keyIterator.hasNext()) {
                String key = keyIterator.next();
                // _data entries are never descended into, and keys containing _record are skipped
                // only when the map being walked is itself a Record.
                if (key.compareTo("_data") == 0) {
                    continue;
                }
                if (key.indexOf("_record") > -1 && value instanceof Record) {
                    continue;
                }
                key = address + '.' + key;
                setear(key, l);
            }
        } else {
            l.add(address);
        }
    }

}
