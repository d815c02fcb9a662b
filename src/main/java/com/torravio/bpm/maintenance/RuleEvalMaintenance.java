/*
 * Evaluates, on the normal run, the rule whose code is the command parameter against the detail
 * through RuleAnalizer; the reverse run changes nothing and returns the detail as is.
 */
package com.torravio.bpm.maintenance;

import com.torravio.bpm.query.RuleAnalizer;
import com.torravio.common.BeanManager;
import com.torravio.dto.management.Detail;
import com.torravio.processor.maintenance.MaintenanceCommand;

/**
 * Evaluacion de la regla cuyo codigo llega como parametro del comando.
 */
public class RuleEvalMaintenance extends MaintenanceCommand {

    private static final long serialVersionUID = 1L;

    @Override
    public Detail executeNormal(Detail pDetail) throws Exception {
        RuleAnalizer rule= new RuleAnalizer();
        rule.evalRule((Integer) BeanManager.convertObject(this.getParameter(), Integer.class), pDetail);
        return pDetail;
    }

    @Override
    public Detail executeReverse(Detail pDetail) throws Exception {
        return pDetail;
    }

}
