/*
 * Evaluates against the whole detail the rule whose code is held in the field named by the command
 * parameter, failing with BPM-03 when that field is null.
 */
package com.torravio.bpm.query;

import com.torravio.common.BeanManager;
import com.torravio.common.exception.TorravioException;
import com.torravio.dto.management.Detail;

public class RuleTesterQuery extends RuleAnalizer {

    private static final long serialVersionUID = 1L;

    @Override
    public Detail execute(Detail pDetail) throws Exception {
        Object ruleBpm = pDetail.findFieldByNameCreate(this.getParameter()).getValue();
        if (ruleBpm == null) {
            throw new TorravioException("BPM-03", "SE ESPERABA UNA DEFINICION DE REGLA ");
        }
        this.evalRule((Integer) BeanManager.convertObject(ruleBpm, Integer.class), pDetail);
        return pDetail;
    }

}
