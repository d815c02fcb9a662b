package com.torravio.drools;

import com.torravio.common.exception.TorravioException;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.kie.api.KieBase;
import org.kie.api.definition.KiePackage;
import org.kie.api.definition.rule.Global;
import org.kie.api.io.ResourceType;
import org.kie.api.runtime.KieSession;
import org.kie.api.runtime.rule.ConsequenceException;
import org.kie.internal.io.ResourceFactory;
import org.kie.internal.utils.KieHelper;

/**
 * Compiles rules with Drools and fires them on facts. A rule that declares
 * "global java.util.Map results;" writes its results into getResults().
 */
public class RuleManager {

    private static final String RESULTS = "results";

    private final KieBase kieBase;

    private final Map<String, Object> results = new HashMap<String, Object>();

    public RuleManager(InputStream pRules, RuleTypes pType) {
        KieHelper kieHelper = new KieHelper();
        kieHelper.addResource(ResourceFactory.newInputStreamResource(pRules, "UTF-8"), ResourceType.determineResourceType("." + pType.name().toLowerCase()));
        this.kieBase = kieHelper.build();
    }

    public Map<String, Object> getResults() {
        return results;
    }

    /**
     * Inserts the facts and fires; returns how many rules fired.
     */
    public int evalRules(Object... pFacts) {
        KieSession session = kieBase.newKieSession();
        try {
            if (isResultsDeclared()) {
                session.setGlobal(RESULTS, results);
            }
            for (Object fact : pFacts) {
                session.insert(fact);
            }
            return session.fireAllRules();
        } catch (ConsequenceException e) {
            // A coded error raised in a rule's consequence reaches the caller as it was thrown
            if (e.getCause() instanceof TorravioException) {
                throw (TorravioException) e.getCause();
            }
            throw e;
        } finally {
            session.dispose();
        }
    }

    private boolean isResultsDeclared() {
        for (KiePackage kiePackage : kieBase.getKiePackages()) {
            for (Global global : kiePackage.getGlobalVariables()) {
                if (RESULTS.equals(global.getName())) {
                    return true;
                }
            }
        }
        return false;
    }
}
