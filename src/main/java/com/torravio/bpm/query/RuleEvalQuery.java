package com.torravio.bpm.query;

import com.torravio.common.BeanManager;
import com.torravio.dto.management.Detail;

/**
 * Evaluacion de regla para ser usada en las definiciones del BPM
 */
public class RuleEvalQuery extends RuleAnalizer {

    private static final long serialVersionUID = 1L;

    /**
     * The rule code comes from the command parameter. Unlike RuleAnalizer.execute, the rule runs
     * against the whole incoming detail.
     */
    @Override
    public Detail execute(Detail pDetail) throws Exception {
        this.evalRule((Integer) BeanManager.convertObject(this.getParameter(), Integer.class), pDetail);
        return pDetail;
    }

}
