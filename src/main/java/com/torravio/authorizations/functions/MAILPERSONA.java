/*
 * Rule function that resolves a person code from the request detail and returns that person's
 * current address of type 'EC'. It also writes the person's legal name into the detail field
 * NOMBREPERSONA. A missing reference, missing person or missing address each raise a
 * TorravioException.
 */
package com.torravio.authorizations.functions;

import com.torravio.common.ApplicationDates;
import com.torravio.common.BeanManager;
import com.torravio.common.Helper;
import com.torravio.common.exception.TorravioException;
import com.torravio.common.hb.UtilHB;
import com.torravio.dto.management.Detail;
import com.torravio.hb.persistence.person.Tperson;
import com.torravio.hb.persistence.person.TpersonKey;
import com.torravio.rules.functions.AbstractFunctions;
import com.torravio.rules.helper.RuleHelper;

import java.util.List;
import java.util.Map;

/**
 * Permite capturar la reference de la persona y mostrar en mensaje de
 * la lista de correos para el envio de notiicaciones
 *
 */
public class MAILPERSONA implements AbstractFunctions {

	private static final String HQL_MAIL_PERSON = "select td.direccion "
			+ "from com.torravio.hb.persistence.person.Tperson tp, "
			+ "com.torravio.hb.persistence.person.Taddressperson td "
			+ "where td.pk.cpersona=:vcpersona and "
			+ "td.pk.fhasta=:vfhasta and td.ctipodireccion='EC' ";

	@Override
	public Object executeFunction(Detail detail, String value,
			Map<String, Object> results) throws Exception {
		// A dot after the first character, as in "TABLE.FIELD", selects the table lookup; a
		// leading dot (index 0) or no dot (-1) uses the head control lookup.
		int index = value.indexOf(".");		
		Object obj = null;
		if (index > 0) {
			obj = RuleHelper.getInstance()
					.obtainTableValue(detail, value, false);
		} else {
			obj = RuleHelper.getInstance().obtainHeadControlValue(
					detail, value, false);
		}

		if (obj == null) {
			throw new TorravioException("BPM0001",
					"REFERENCIA {0} NO EXISTE EN EL DETAIL",
					new Object[]{value});
		}

		Integer cpersona = (Integer) BeanManager.convertObject(obj, Integer.class);

		// The person lookup and the address query both use the default expiry timestamp as the end
		// date, so only current rows match.
		TpersonKey tpersonkey = new TpersonKey(cpersona,
				ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
		Tperson tperson = (Tperson) Helper.getBean(Tperson.class, tpersonkey);
		if (tperson == null) {
			throw new TorravioException(
					"BPM001",
					"NO EXISTE LA PERSONA CON C\u00d3DIGO CPERSONA {0}",
					new Object[]{cpersona});
		}

		UtilHB utilhb = new UtilHB();
		utilhb.setSentence(HQL_MAIL_PERSON);
		utilhb.setTimestamp("vfhasta",
				ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
		utilhb.setInteger("vcpersona", cpersona);

		List<String> lresult = utilhb.getList();
		if (lresult.isEmpty()) {
			throw new TorravioException("BPM001",
					"SIN MAIL REGISTRADO PARA LA PERSONA {0}",
					new Object[]{tperson.getNombrelegal()});
		}

		// The first row the query returns is used when the person has several such addresses.
		obj = lresult.get(0);
		detail.findFieldByNameCreate("NOMBREPERSONA").setValue(
				tperson.getNombrelegal());

		return obj;
	}
}
