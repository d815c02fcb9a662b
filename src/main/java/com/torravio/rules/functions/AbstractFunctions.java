package com.torravio.rules.functions;

import com.torravio.dto.management.Detail;

import java.util.Map;

/**
 * A function that a rule calls from its consequence, with the detail, an argument and the
 * rule's results.
 */
public interface AbstractFunctions {

    Object executeFunction(Detail detail, String value, Map<String, Object> results) throws Exception;
}
