package com.torravio.authorizations.common;

/**
 * Permite capturar el resultado del proceso de WorkFlow
 */
public class WorkFlowData {

	//Carga segun el resultado del proceso del workflow
	private boolean sucess=false;

	/**
	 * Stays false until a caller sets it.
	 */
	public boolean isSucess() {
		return sucess;
	}

	public void setSucess(boolean sucess) {
		this.sucess = sucess;
	}
	
}
