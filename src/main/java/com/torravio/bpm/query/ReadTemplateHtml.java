/*
 * Replaces the DETALLE text of the first record of table TAUTORIZACIONFLUJO with the HTML held in
 * field __TEMPLATE__HTML_BPM, when that text parses as a detail. Nothing changes when the table or
 * its first record is missing.
 */
package com.torravio.bpm.query;

import com.torravio.common.helper.XMLParser;
import com.torravio.dto.management.Detail;
import com.torravio.dto.management.Record;
import com.torravio.dto.management.Table;
import com.torravio.processor.query.QueryCommand;

public class ReadTemplateHtml extends QueryCommand{
    
    @Override
    public Detail execute(Detail detail) throws Exception {
        Table tautorizacionflujo=detail.findTableByName("TAUTORIZACIONFLUJO");
        if (tautorizacionflujo!=null) {
            String envelope="";
            Record rdetalle=tautorizacionflujo.findRecordByNumber(0);
            if (rdetalle!=null) {
             envelope = rdetalle.findFieldByNameCreate("DETALLE").getStringValue();
            try {
                // Parsing the text as XML tests whether it wraps a template; when parsing fails
                // envelope keeps its original text, and the write below stores that text back.
                Detail envelopeDetail=new Detail(new XMLParser(envelope));
                envelope = envelopeDetail.findFieldByNameCreate("__TEMPLATE__HTML_BPM").getStringValue();
            } catch (Exception e) {
                // Si el contenido no es un detalle se conserva tal como esta
            }
                rdetalle.findFieldByNameCreate("DETALLE").setValue(envelope);
            }
            
        }
        return detail;
    }

}
