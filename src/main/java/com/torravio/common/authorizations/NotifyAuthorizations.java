/*
 * Sends a query through the embedded request processor to find the users to notify for a BPM
 * authorization, then records the authorizing users and the notification time. execute builds that
 * query from the caller's detail with prepareDetail and runs it with send.
 */
package com.torravio.common.authorizations;

import com.torravio.common.ApplicationDates;
import com.torravio.common.RequestData;
import com.torravio.common.exception.TorravioException;
import com.torravio.dto.management.Detail;
import com.torravio.dto.management.Field;
import com.torravio.processor.RequestProcessorEmbedded;
import com.torravio.processor.RequestTypes;

import org.hibernate.StaleStateException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotifyAuthorizations {

	private static final Logger log = LoggerFactory
			.getLogger(NotifyAuthorizations.class);

	private static final String AUTH = "USUARIOBPM";

	public Detail execute(Detail pDetail) throws Exception {
		/*
		 * OBTENER LOS USUARIOS A NOTIFICAR
		 */
		Detail det = prepareDetail(pDetail, RequestTypes.QUERY.getType(), "01", "8005", "01");
		det.findFieldByNameCreate(AUTH).setValue(
				pDetail.findFieldByNameCreate(AUTH).getValue());
		det.findFieldByNameCreate("BPMInstanceName").setValue(
				pDetail.findFieldByNameCreate("BPMInstanceName").getValue());
		det.findFieldByNameCreate("_AUTOLOTE").setValue("1");
		// When no request detail is registered yet, this query detail becomes the session; the
		// later __BPMAUTHUSERS__ write goes to whatever RequestData.getDetail returns at that
		// point.
		if (RequestData.getDetail() == null) {
			RequestData.setSession(det);
		}

		det.findFieldByNameCreate("OBSBPM").setValue(
				pDetail.findFieldByNameCreate("OBSBPM").getStringValue());

		send(det);

		RequestData.getDetail().findFieldByNameCreate("__BPMAUTHUSERS__").setValue(
				pDetail.findFieldByNameCreate(AUTH).getStringValue());
		pDetail.findFieldByNameCreate("_NOTIFY_TIME").setValue(
				ApplicationDates.getDBTimestamp());

		// Returns the caller's detail, not the query result; only _NOTIFY_TIME is added to it.
		return pDetail;
	}

	/**
	 * Copies the reference detail, resets message id and response, and sets the given type and
	 * route. It then adds any field the copy lacks, while fields the copy already has keep their
	 * copied values.
	 */
	protected Detail prepareDetail(Detail pDetailReference, String pType,
			String pSubsistem, String pTransaction, String pVersion)
			throws Exception {
		Detail det = new Detail();
		pDetailReference.copy(det);
		det.setMessageId("");
		det.setType(pType);
		det.setSubsystem(pSubsistem);
		det.setTransaction(pTransaction);
		det.setVersion(pVersion);
		det.setResponse(null);
		for (Field f : pDetailReference.getFields()) {
			if (det.findFieldByName(f.getName()) == null)
				det.findFieldByNameCreate(f.getName()).setValue(f.getValue());
		}

		return det;
	}

	/**
	 * __BPM__ is '1' while processing and '0' on the returned detail, which is the processor's
	 * result. A response code other than '0' becomes a TorravioException carrying the user
	 * message, with the stack trace text as its cause. A Hibernate StaleStateException becomes
	 * FIT070.
	 */
	protected Detail send(Detail pDetail) throws Exception {
		try {
			pDetail.findFieldByNameCreate("__BPM__").setValue("1");
			RequestProcessorEmbedded rpe = new RequestProcessorEmbedded(pDetail);
			pDetail = rpe.process();
			pDetail.findFieldByNameCreate("__BPM__").setValue("0");
			pDetail.findFieldByNameCreate("_BPM_FIT_RES").setValue(pDetail.getResponse());
			pDetail.findFieldByNameCreate("_BPM_FIT_STACK").setValue(
					pDetail.getResponse().getStackTrace());
			if (!"0".equals(pDetail.getResponse().getCode())) {
				Exception e = new Exception(pDetail.getResponse().getStackTrace());
				throw new TorravioException(pDetail.getResponse().getCode(),
						pDetail.getResponse().getUserMessage(), e, new Object[0]);
			}
			return pDetail;
		} catch (StaleStateException e) {
			log.error("ERROR", e);
			throw new TorravioException("FIT070",
					"INGRESO INCONSISTENTE DE DATOS", e, new Object[0]);
		}
	}

}
