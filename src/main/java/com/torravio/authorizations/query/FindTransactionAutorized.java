/*
 * Lists the distinct subsystem, transaction and version assignments in TAUTORIZADORASIGNACIONID
 * with their transaction description, one page at a time. execute finds the request's
 * TAUTORIZADORASIGNACIONID table, queryAutorized runs the paged native query, and ScrollToPage
 * copies the scrolled rows into that table using the column map.
 */
package com.torravio.authorizations.query;

import com.torravio.common.ApplicationDates;
import com.torravio.common.Helper;
import com.torravio.common.dtoutils.ScrollToPage;
import com.torravio.dto.management.Detail;
import com.torravio.dto.management.Table;
import com.torravio.processor.query.QueryCommand;

import org.hibernate.SQLQuery;
import org.hibernate.ScrollableResults;

public class FindTransactionAutorized extends QueryCommand {
	private static final long serialVersionUID = 1L;
	/**
	 * The right join keeps every assignment row even when no subsystem transaction matches. The
	 * fhasta test sits in the ON clause, so it only limits which descriptions join, and an
	 * unmatched row gets a null DESCRIPCION.
	 */
	private final static String SQL_QUERY = " select distinct a.csubsistema,  "
			+ "a.ctransaccion,a.versiontransaccion , b.descripcion "
			+ "from TSUBSISTEMATRANSACCIONES b right join TAUTORIZADORASIGNACIONID a on b.csubsistema=a.csubsistema and  b.ctransaccion=a.ctransaccion and b.fhasta=:fhasta";

    @Override
    public Detail execute(Detail detail) throws Exception {

		Table structurefield = detail.findTableByName("TAUTORIZADORASIGNACIONID");
		if (structurefield != null) {
	    	ScrollableResults rs = this.queryAutorized(structurefield);

	        	// Names follow the select order, each written as TABLE+COLUMN.
	        	String[] columns={"TAUTORIZADORASIGNACIONID+CSUBSISTEMA","TAUTORIZADORASIGNACIONID+CTRANSACCION","TAUTORIZADORASIGNACIONID+VERSIONTRANSACCION","TSUBSISTEMATRANSACCIONES+DESCRIPCION"};
	        	new ScrollToPage(rs,structurefield,columns);
	        }
	        return detail;
	    }

    /**
     * Devuelve un ScrollableResults
     *
     * @param structurefield
     *            Estructura con datos
     * @return ScrollableResults
     * @throws Exception
     */
    private ScrollableResults queryAutorized(Table structurefield) throws Exception {
		Integer pageNumber = structurefield.getPageNumber();
		Integer requestRecords = structurefield.getRequestedRecords();
		SQLQuery sql = Helper.createSQLQuery(SQL_QUERY);
    	sql.setDate("fhasta", ApplicationDates.getDefaultExpiryDate());

		sql.setReadOnly(true);

		// Example: page 3 with 10 requested records skips 20 rows and reads at most 11. Page 1 or
		// below starts at the first row.
		if (pageNumber>1){
			sql.setFirstResult((pageNumber - 1) * requestRecords);
		}
		sql.setMaxResults(structurefield.getRequestedRecords() + 1);
		return sql.scroll();
    }
}
