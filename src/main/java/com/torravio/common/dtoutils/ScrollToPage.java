package com.torravio.common.dtoutils;

import com.torravio.dto.management.Field;
import com.torravio.dto.management.Record;
import com.torravio.dto.management.Table;

import org.hibernate.ScrollableResults;

/**
 * Llena una tabla con los registros de una pagina. Each column is "ALIAS+FIELD": the field is
 * named by the part after '+' and aliased by the part before it. A row beyond the requested
 * records marks the table as having more pages.
 */
public class ScrollToPage {

    public ScrollToPage(ScrollableResults rs, Table table, String[] columns) {
        table.clearRecords();
        int requested = table.getRequestedRecords();
        int count = 0;
        while (count < requested && rs.next()) {
            Object[] row = rs.get();
            Record record = new Record(count);
            for (int i = 0; i < columns.length; i++) {
                String[] column = columns[i].split("\\+");
                Field field = new Field(column[1]);
                field.setAlias(column[0]);
                field.setValue(row[i]);
                record.addField(field);
            }
            table.addRecord(record);
            count++;
        }
        table.setHasMorePages(count == requested && rs.next() ? "1" : "0");
        rs.close();
    }
}
