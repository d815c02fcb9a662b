package com.torravio.common.hb;

import org.hibernate.dialect.H2Dialect;
import org.hibernate.dialect.function.SQLFunctionTemplate;
import org.hibernate.type.StandardBasicTypes;

/**
 * H2 with trunc(timestamp) in HQL: the argument is cast, so a bound parameter has a type there.
 */
public class TorravioH2Dialect extends H2Dialect {

    public TorravioH2Dialect() {
        registerFunction("trunc", new SQLFunctionTemplate(StandardBasicTypes.TIMESTAMP, "trunc(cast(?1 as timestamp))"));
    }
}
