/*
 * Maps each authorization flow status constant to the short code stored for it, such as FLOWDOWN
 * to "DOWN"; getStatus returns that code and, though declared to throw Exception, only returns the
 * field.
 */
package com.torravio.authorizations;

public enum StatusFlowTypes {

	AUTORIZADO("AUT"), ACTIVATED("ACT"), ACTIVATED_BY_REJECT("ACTD"),
	MAILSEND("MSD"), NEGADO("NEG"),NEGADO_DEFINITIVO("NEGD"),
	SOLICITADO("SOL"),EJECUTADO("EJE"),ERROR_EJECUCION("EEJ"),
	INGRESADO("ING"),
	AUTORIZADO_NO_DEFINITIVO("AND"),NEGADO_NO_DEFINITIVO("NND"),
	MANTENIMIENTO("MAN"),MAILNOTIFICACIONING("MING"),PREAUTORIZACION("PAU"),
	SUBROGATED("SUB"),FLOWDOWN("DOWN"),TERMINADO("END"),DEVUELTO("DEV");

	/** Constante para cada Estado de Autorizaciones de una Transaccion */

    private String status;

	StatusFlowTypes(String pStatus) {

		status = pStatus;

	}

	public String getStatus()
			throws Exception {

		return this.status;

	}
}
