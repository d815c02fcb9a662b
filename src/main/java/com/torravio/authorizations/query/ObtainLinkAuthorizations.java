/*
 * Fills a PARAMETROS value on every TFLUJOTRANSACCIONES record. For each record it swaps the
 * user's person number for the legal name and asks AuthorizationHelper for the post parameters of
 * the row's subsystem, transaction and rule. It then loads the flow's main detail by message
 * number, stamps it with the row's rule, authorizer, sequence and message number, and stores the
 * formatted result in PARAMETROS. Without that table the detail comes back unchanged.
 */
package com.torravio.authorizations.query;

import com.torravio.authorizations.helper.AuthorizationHelper;
import com.torravio.common.ApplicationDates;
import com.torravio.common.Helper;
import com.torravio.dto.management.Detail;
import com.torravio.dto.management.Record;
import com.torravio.dto.management.Table;
import com.torravio.hb.persistence.person.Tperson;
import com.torravio.hb.persistence.person.TpersonKey;
import com.torravio.processor.query.QueryCommand;

import java.util.HashMap;

import net.sf.json.JSONObject;

public class ObtainLinkAuthorizations extends QueryCommand {

    @Override
    public Detail execute(final Detail pDetail) throws Exception {

        Table tauthorizations = pDetail.findTableByName("TFLUJOTRANSACCIONES");

        if (tauthorizations != null) {

            for (Record rauthorizations : tauthorizations.getRecords()) {

                // After this step CPERSONA holds the legal name text instead of the number. Rows
                // without a person number keep the field as it was.
                Integer cpersonUser = rauthorizations.findFieldByAlias("TUSUARIOS", "CPERSONA").getIntegerValue();
                if (cpersonUser != null) {
                    TpersonKey tPersonKey = new TpersonKey(cpersonUser, ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
                    Tperson tperson = (Tperson) Helper.getBean(Tperson.class, tPersonKey);
                    rauthorizations.findFieldByAlias("TUSUARIOS", "CPERSONA").setValue(tperson.getNombrelegal());
                }

                final HashMap<String, Object> parameters = new HashMap<String, Object>();

                parameters.put("SUBSISTEMA", rauthorizations.findFieldByNameCreate("CSUBSISTEMA").getStringValue());
                parameters.put("TRANSACCION", rauthorizations.findFieldByNameCreate("CTRANSACCION").getStringValue());
                parameters.put("NUMEROREGLABPM", rauthorizations.findFieldByNameCreate("CREGLAAUTORIZACION").getStringValue());

                // The returned object supplies the subsistema, trasaccion and posvalues keys read
                // below.
                JSONObject jsonObject = AuthorizationHelper.getInstance().obtainPostParameters(parameters, true);

                String id = rauthorizations.findFieldByNameCreate("NUMEROMENSAJE").getStringValue();

                Detail mainDetail = AuthorizationHelper.getInstance().obtainMainDetailFlow(id);

                // The row's rule, authorizer user, flow sequence and message number are set on the
                // main detail first, because that detail is then passed to obtainFormatValue.
                mainDetail.findFieldByNameCreate(AuthorizationHelper.APPLYRULE)
                        .setValue(rauthorizations.findFieldByNameCreate("CREGLAAUTORIZACION").getStringValue());
                mainDetail.findFieldByNameCreate(AuthorizationHelper.USUARIOBPM)
                        .setValue(rauthorizations.findFieldByNameCreate("CUSUARIO_AUTORIZADOR").getStringValue());
                mainDetail.findFieldByNameCreate("SECUENCIABPM")
                        .setValue(rauthorizations.findFieldByNameCreate("SECUENCIAFLUJO").getStringValue());
                mainDetail.findFieldByNameCreate("NUMMSJBPM")
                        .setValue(rauthorizations.findFieldByNameCreate("NUMEROMENSAJE").getStringValue());

                final String parametros = AuthorizationHelper.getInstance().obtainFormatValue(mainDetail,
                        jsonObject.getString("subsistema"), jsonObject.getString("trasaccion"),
                        jsonObject.getString("posvalues"), "..Ir");

                rauthorizations.findFieldByNameCreate("PARAMETROS").setValue(parametros);

            }

        }
        return pDetail;
    }
}
