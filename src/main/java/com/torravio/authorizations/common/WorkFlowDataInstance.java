/*
 * Keeps one WorkFlowData per thread: getWorkFlowData creates and stores a default one when none is
 * set, and setWorkFlowData replaces it.
 */
package com.torravio.authorizations.common;

public class WorkFlowDataInstance {

	private final static ThreadLocal<WorkFlowData> workflowdata = new ThreadLocal<WorkFlowData>();
	
	public static WorkFlowData getWorkFlowData() {
		if (workflowdata.get() == null) {
		
			workflowdata.set(new WorkFlowData());
			
		}

		return workflowdata.get();
	}

	public static void setWorkFlowData(WorkFlowData pWorkflowdata) {
		workflowdata.set(pWorkflowdata);
	}
	
	
}
