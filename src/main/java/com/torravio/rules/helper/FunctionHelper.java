/*
 * Singleton helper whose one method picks a user to receive work for a role. An HQL join of
 * company users and users finds the candidates, then either a random pick or a per-user count of
 * open flows chooses one. The shared Random is its only instance state.
 */
package com.torravio.rules.helper;

import com.torravio.authorizations.StatusFlowTypes;
import com.torravio.common.ApplicationDates;
import com.torravio.common.exception.TorravioException;
import com.torravio.common.hb.UtilHB;
import com.torravio.common.authorizations.UserTargetPolicy;
import com.torravio.dto.management.Detail;

import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Functions that rules and authorizations share.
 */
public final class FunctionHelper {

    private static final FunctionHelper INSTANCE = new FunctionHelper();

    /**
     * Joins Tusercompany to Tuser on user code and the same end timestamp, keeps only users with
     * the bound status, and excludes the requesting user. The trailing space lets HQL_BRANCH be
     * appended directly.
     */
    private static final String HQL_ROLE_USERS = "select tuc.pk.cusuario from com.torravio.hb.persistence.safe.Tusercompany tuc, "
            + "com.torravio.hb.persistence.safe.Tuser tu where tuc.crol=:vcrol and tuc.pk.cpersona_compania=:vcompany "
            + "and tuc.pk.fhasta=:vfhasta and tu.pk.cusuario=tuc.pk.cusuario and tu.pk.fhasta=:vfhasta "
            + "and tu.cestatususuario=:vestatus and tuc.pk.cusuario<>:vcusuario ";

    private static final String HQL_BRANCH = "and tuc.csucursal=:vcsucursal ";

    /**
     * Counts flows in either of two statuses where the user is the authorizer, with both statuses
     * bound into the IN list.
     */
    private static final String HQL_COUNT_FLOWS = "select count(*) from com.torravio.hb.persistence.flow.Tflowtransaction tf "
            + "where tf.cusuario_autorizador=:vcusuario and tf.pk.fhasta=:vfhasta and tf.cestatusflujo in (:ving, :vact)";

    private final Random random = new Random();

    private FunctionHelper() {
    }

    public static FunctionHelper getInstance() {
        return INSTANCE;
    }

    /**
     * An active user of the role in the detail's company, other than the detail's user; only of
     * the detail's origin branch when MISMA_AGENCIA is "1". LESS_BUSSY takes the one with the
     * fewest current ING or ACT flows to authorize, any other mode one at random.
     */
    public String obtainUserFromRoleCode(Integer pRole, Detail pDetail, String pMode, Map<String, Object> pResults) throws Exception {
        boolean isSameBranch = "1".equals(pResults.get("MISMA_AGENCIA"));
        UtilHB utilHB = new UtilHB(isSameBranch ? HQL_ROLE_USERS + HQL_BRANCH : HQL_ROLE_USERS);
        utilHB.setInteger("vcrol", pRole);
        utilHB.setInteger("vcompany", pDetail.getCompany());
        utilHB.setTimestamp("vfhasta", ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
        utilHB.setString("vestatus", "ACT");
        utilHB.setString("vcusuario", pDetail.getUser());
        if (isSameBranch) {
            utilHB.setInteger("vcsucursal", pDetail.getOriginBranch());
        }
        List<String> users = utilHB.getList(false);
        // An empty result raises BPM002 with the role code as its argument instead of returning
        // null.
        if (users.isEmpty()) {
            throw new TorravioException("BPM002", "NO EXISTE UN USUARIO ACTIVO PARA EL ROL {0}", String.valueOf(pRole));
        }
        // Any mode other than LESS_BUSSY, null included, gets a uniform random pick; with 3
        // candidates, nextInt(3) returns 0, 1 or 2.
        if (!UserTargetPolicy.LESS_BUSSY.getMode().equals(pMode)) {
            return users.get(random.nextInt(users.size()));
        }
        String lessBussy = null;
        long minimum = Long.MAX_VALUE;
        for (String user : users) {
            // Runs one count query per candidate, so the cost grows with the number of users in
            // the role.
            UtilHB count = new UtilHB(HQL_COUNT_FLOWS);
            count.setString("vcusuario", user);
            count.setTimestamp("vfhasta", ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
            count.setString("ving", StatusFlowTypes.INGRESADO.getStatus());
            count.setString("vact", StatusFlowTypes.ACTIVATED.getStatus());
            long flows = (Long) count.getObject();
            // The strict less-than keeps the first user among ties: counts 2, 0, 0 pick the second
            // user, because the third only equals the minimum.
            if (flows < minimum) {
                minimum = flows;
                lessBussy = user;
            }
        }
        return lessBussy;
    }
}
