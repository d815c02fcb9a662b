/*
 * Decides whether a transaction request, carried in a Detail, needs authorization or notification,
 * and then drives the resulting flow to its end. executeEvaluationRules evaluates the rules
 * configured for the transaction. Each matching rule becomes a Tflowtransaction row in a MultiMap
 * keyed by event type. The Detail is saved as XML in a Tflowmessage so that obtainMainDetailFlow
 * can rebuild it on later calls. Mail and in-app mailbox notices go through setCommonDataAndSend.
 * Later calls advance the flow: processNotify activates successors whose predecessors are met,
 * verifyTimeOut and processSubrogated reassign a flow to a substitute user, and
 * processPreAuthorizations runs the approved request. The lazily built singleton and the static
 * listAssignmentRules cache are shared across calls. RequestData's origin Detail is what getValue
 * reads when it builds message text.
 */
package com.torravio.authorizations.helper;

import com.torravio.authorizations.StatusFlowTypes;
import com.torravio.authorizations.types.AuthorizationsTypes;
import com.torravio.authorizations.types.NotificationTypes;
import com.torravio.common.ApplicationDates;
import com.torravio.common.BeanManager;
import com.torravio.common.Helper;
import com.torravio.common.RequestData;
import com.torravio.common.authorizations.NotifyAuthorizations;
import com.torravio.common.cache.HelperCleaner;
import com.torravio.common.exception.TorravioCommitableException;
import com.torravio.common.exception.TorravioException;
import com.torravio.common.hb.UtilHB;
import com.torravio.common.helper.XMLParser;
import com.torravio.common.properties.PropertiesHandler;
import com.torravio.dto.management.Detail;
import com.torravio.dto.management.Record;
import com.torravio.dto.management.Table;
import com.torravio.enums.EjecutadoPor;
import com.torravio.hb.persistence.flow.Tflowmessage;
import com.torravio.hb.persistence.flow.Tflowmessageid;
import com.torravio.hb.persistence.flow.Tflowtransaction;
import com.torravio.hb.persistence.flow.TflowtransactionKey;
import com.torravio.hb.persistence.person.Tperson;
import com.torravio.hb.persistence.person.TpersonKey;
import com.torravio.hb.persistence.rule.Tauthorizationrulestransaction;
import com.torravio.hb.persistence.rule.TauthorizationrulestransactionKey;
import com.torravio.hb.persistence.rule.Trulesbpm;
import com.torravio.hb.persistence.rule.TrulesbpmKey;
import com.torravio.hb.persistence.safe.Tnotificationuser;
import com.torravio.hb.persistence.safe.TnotificationuserKey;
import com.torravio.hb.persistence.safe.Tuser;
import com.torravio.hb.persistence.safe.TuserKey;
import com.torravio.hb.persistence.trans.Transaction;
import com.torravio.hb.persistence.trans.Transactionid;
import com.torravio.hb.persistence.trans.TransactionidKey;
import com.torravio.processor.RequestProcessorEmbedded;
import com.torravio.processor.helper.ProcessorHelper;
import com.torravio.common.authorizations.UserTargetPolicy;
import com.torravio.rules.helper.FunctionHelper;
import com.torravio.rules.helper.RuleHelper;
import com.torravio.util.Debug;

import java.lang.reflect.Field;
import java.sql.Clob;
import java.sql.Date;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.json.JSONObject;

import org.apache.commons.collections.MultiMap;
import org.apache.commons.collections.map.MultiValueMap;
import org.apache.commons.lang.StringUtils;

/**
 * Stateless apart from the static rule cache; implementing HelperCleaner lets that cache be
 * cleared by field name through clean and cleanKey.
 */
public class AuthorizationHelper implements HelperCleaner {

	private static final org.slf4j.Logger log = org.slf4j.LoggerFactory
			.getLogger(AuthorizationHelper.class);

	/**
	 * Named parameter for the validity-end column in rule-table queries; VFHASTA is the name used
	 * by the flow-table queries.
	 */
	private static final String FHASTA = "fhasta";

	private static final String VFHASTA = "vfhasta";

	/**
	 * Written as "1" or "0" into the Detail before a rule is evaluated, and into the result map
	 * passed to role-based user lookup.
	 */
	private static final String MISMA_AGENCIA = "MISMA_AGENCIA";

	/**
	 * Named parameter for the message number in flow queries; expireUserNotify also uses it in
	 * native SQL.
	 */
	private static final String VMESSAGEID = "vnumeromensaje";

	private static final String CTRX = "ctrx";

	private static final String CSUB = "csub";

	private static final String VERSIONTRX = "versiontrx";

	private static final String FECHAHASTA = "fechahasta";

	/**
	 * _MESSAGE_, _MESSAGE, _SUBJECT, _USER_NOTIFY and _AUT_ESTADO are the older field names;
	 * verifyDeprecateFields copies them into the BPM fields when those are null, and
	 * cleanBpmFields resets both sets.
	 */
	private static final String MESSAGE_RULE = "_MESSAGE_";

	private static final String MESSAGE_RULE_AUX = "_MESSAGE";

	private static final String SUBJECT_RULE = "_SUBJECT";

	private static final String USER_NOTIFY_RULE = "_USER_NOTIFY";

	private static final String AUTH_ESTADO_RULE = "_AUT_ESTADO";

	/**
	 * ASUNTOBPM, MENSAJEBPM, USUARIOBPM, MAILBPM and EVENTOBPM are Detail fields filled by the
	 * executed rules; the sending code then reads them to build the subject, body, recipient and
	 * event.
	 */
	public static final String ASUNTOBPM = "ASUNTOBPM";

	public static final String MENSAJEBPM = "MENSAJEBPM";

	public static final String USUARIOBPM = "USUARIOBPM";

	private static final String MAILBPM = "MAILBPM";

	public static final String MENSAJEMAILBPM = "MENSAJEMAILBPM";

	private static final String EVENTOBPM = "EVENTOBPM";

	public static final String SECUENCIABPM = "SECUENCIABPM";

	public static final String OBSERVACIONESBPM = "OBSBPM";

	public static final String NOTIFICAR = "NOTIFICAR";

	/**
	 * Event value written to EVENTOBPM for a notice that asks for an authorization; NOTIFICAR is
	 * used for final or notification-only notices.
	 */
	private static final String AUTORIZACION = "AUTORIZACION";

	public static final String APPLYRULE = "APPLYRULE";

	public static final String CPERSONA = "CPERSONA";

	/**
	 * Paired with ERROR_TEXT in obtainParameterNumber when a company parameter has no numeric row.
	 */
	private static final String ERROR_CODE = "GEN666";

	/**
	 * Shared HQL fragment for queries over the flow table aliased tf.
	 */
	private static final String FROM_FLOWAUTH = " from com.torravio.hb.persistence.flow.Tflowtransaction tf ";

	private static final String ERROR_TEXT = "NO SE ENCUENTRA PARAMETRIZADO {0} EN LA BASE DE DATOS";

	/**
	 * Filled with replaceAll, not MessageFormat: {0} subsystem, {1} transaction, {2} field list
	 * and {3} visible text; the doubled braces around {2} leave one literal pair, so the result
	 * contains campos:{...}.
	 */
	private static final String TEXT_POS_LINK_FORMAT = "<a href=\"javascript:parent.c.cargar({subsistema:'{0}', transaccion:'{1}', campos:{{2}}, nameMap: {'USUARIOAUTHBPM':'USUARIOAUTHBPM'}});\">{3}</a>";

	/**
	 * Same object literal as TEXT_POS_LINK_FORMAT but without the anchor wrapper and without the
	 * {3} text.
	 */
	private static final String TEXT_POS_LINK_WITHOUT_FORMAT = "{subsistema:'{0}', transaccion:'{1}', campos:{{2}}, nameMap: {'USUARIOAUTHBPM':'USUARIOAUTHBPM'}}";

	/**
	 * Fallback target used by the mailbox notice and by obtainPostParameters when rule 334 fails.
	 */
	public static final String DEFAULT_SUBSYSTEM = "00";

	public static final String DEFAULT_TRANSACTION = "2009";

	private static AuthorizationHelper instance = null;

	/**
	 * Cache of assignment-rule lists keyed "posAuth^subsystem^transaction^version". It is filled
	 * by getRulesTransaccion and emptied only through clean and cleanKey.
	 */
	public static Map<String, List<Tauthorizationrulestransaction>> listAssignmentRules = Collections.synchronizedMap(new HashMap<String, List<Tauthorizationrulestransaction>>());

	/**
	 * Matches only the row whose fhasta equals the default expiry timestamp, which is how every
	 * query here selects the current version of a row.
	 */
	private static final String HQL_TRANSACTION_DESCRIPTION = "from com.torravio.hb.persistence.trans.Transaction "
			+ "where pk.fhasta=:fechahasta and pk.csubsistema=:csub and pk.ctransaccion=:ctrx and pk.versiontransaccion=:versiontrx";

	/**
	 * Unlike the other lookups, this one has no fhasta condition, so it relies on the three key
	 * columns alone.
	 */
	private static final String HQL_TRANSACTION_AUTOMATIC_EJE = "from com.torravio.hb.persistence.trans.Transactionid tsbi where tsbi.pk.csubsistema=:csubsistema and "
			+ "tsbi.pk.ctransaccion=:ctransaccion and tsbi.pk.versiontransaccion=:versiontransaccion ";

	/**
	 * requiereautorizacion separates the rules run before execution ("0") from those run
	 * afterwards ("1"); only rows with activado '1' are loaded.
	 */
	private static final String HQL_RULES_TRANSACCION = "from com.torravio.hb.persistence.rule.Tauthorizationrulestransaction tart "
			+ "where tart.pk.csubsistema=:csubsistema and tart.pk.ctransaccion=:ctransaccion and tart.pk.versiontransaccion=:version and "
			+ "tart.pk.fhasta=:fhasta and tart.requiereautorizacion=:vrequiereautorizacion and tart.activado='1' ";

	/**
	 * Counts flows of one message whose status is 'PAU'; isPendingExecution only asks whether the
	 * count is at least one.
	 */
	private static final String HQL_ISPENDINGEXECUTION = "select count(*)  "
			+ " from com.torravio.hb.persistence.flow.Tflowtransaction tf where "
			+ "tf.cestatusflujo = 'PAU' and tf.pk.fhasta=:vfhasta and "
			+ "tf.pk.numeromensaje=:numeromensaje ";

	private static final String HQL_LIST_INGFLOW = " from com.torravio.hb.persistence.flow.Tflowtransaction tf where "
			+ "tf.pk.fhasta=:vfhasta and tf.pk.numeromensaje=:vnumeromensaje and "
			+ "tf.cestatusflujo = 'ING' ";

	private static final String HQL_LISTFLOW_WITHOUT_SEQUENCE = " from com.torravio.hb.persistence.flow.Tflowtransaction tf where "
			+ "tf.pk.fhasta=:vfhasta and tf.pk.numeromensaje=:vnumeromensaje "
			+ "and tf.pk.secuenciaflujo!=:vsecuenciaflujo  ";

	/**
	 * Selects 'ACT' flows whose freal falls on the same calendar day as the parameter, as compared
	 * by trunc. The correlated subquery drops a flow once the same message and sequence already
	 * have maxcount 'SUB' rows.
	 */
	private static final String HQL_LIST_TRANSACTIONAUTTIMEOUT = " from com.torravio.hb.persistence.flow.Tflowtransaction tf where "
			+ "tf.pk.fhasta=:vfhasta and tf.cestatusflujo = 'ACT' and "
			+ "trunc(tf.freal)=trunc(:vfreal) and "
			+ "(select count(*) from com.torravio.hb.persistence.flow.Tflowtransaction tf2 "
			+ "where  tf2.cestatusflujo='SUB' and "
			+ "tf2.pk.numeromensaje=tf.pk.numeromensaje and "
			+ "tf2.pk.secuenciaflujo=tf.pk.secuenciaflujo) <:maxcount";

	/**
	 * Flows in 'MING' status for one message; read by obtainAuthNotification.
	 */
	private static final String HQL_OBTAIN_NOTIFICATION = " from com.torravio.hb.persistence.flow.Tflowtransaction tf "
			+ "where tf.pk.fhasta=:vfhasta and "
			+ "tf.pk.numeromensaje=:vnumeromensaje and tf.cestatusflujo = 'MING' ";

	/**
	 * Counts flows still in 'ING' or 'ACT' other than the sequence being resolved; zero means
	 * nothing else is outstanding.
	 */
	private static final String HQL_TOTAL_COUNT_ING = "select count(*) from "
			+ "com.torravio.hb.persistence.flow.Tflowtransaction tf where "
			+ "tf.pk.fhasta=:vfhasta and tf.pk.numeromensaje=:vnumeromensaje and "
			+ "tf.cestatusflujo in ('ING', 'ACT') and "
			+ "tf.pk.secuenciaflujo!=:vsecuenciaflujo";

	/**
	 * Counts 'NEG' flows over every sequence of the message.
	 */
	private static final String HQL_COUNT_DENY = "select count(*) from "
			+ "com.torravio.hb.persistence.flow.Tflowtransaction tf where "
			+ "tf.pk.fhasta=:vfhasta and "
			+ "tf.pk.numeromensaje=:vnumeromensaje and "
			+ "tf.cestatusflujo = 'NEG' ";

	/**
	 * Reads creglaautorizacion_previa, a comma-separated list of predecessor rule numbers, for one
	 * rule of one transaction version.
	 */
	private static final String HQL_OBTAIN_PREDECESSOR_AUTHORIZATION = "select "
			+ "tart.creglaautorizacion_previa from "
			+ "com.torravio.hb.persistence.rule.Tauthorizationrulestransaction "
			+ "tart where tart.pk.csubsistema=:csub and "
			+ "tart.pk.ctransaccion=:ctrx and "
			+ "tart.pk.versiontransaccion=:versiontrx and "
			+ "tart.pk.fhasta=:fhasta and "
			+ "tart.pk.creglaautorizacion=:creglaaut ";

	/**
	 * Lazy singleton; creation happens inside the class lock, so concurrent first calls share a
	 * single instance.
	 */
	public static AuthorizationHelper getInstance() throws Exception {
		synchronized (AuthorizationHelper.class) {
			if (AuthorizationHelper.instance == null) {
				instance = new AuthorizationHelper();
			}
		}
		return instance;
	}

	/**
	 * Returns the current Transaction row for the subsystem, transaction and version, or whatever
	 * getObject yields when no row matches.
	 */
	public Transaction getTransaccionDescription(String pSubsystem,
			String pTransaction, String pVersion) throws Exception {
		UtilHB utilHB = new UtilHB();
		utilHB.setSentence(HQL_TRANSACTION_DESCRIPTION);
		utilHB.setTimestamp(FECHAHASTA, ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
		utilHB.setString(CSUB, pSubsystem);
		utilHB.setString(CTRX, pTransaction);
		utilHB.setString(VERSIONTRX, pVersion);
		utilHB.setReadonly(true);
        
		return (Transaction) utilHB.getObject();
	}

	/**
	 * True only when the Transactionid row's ejecutaenautorizacion flag is exactly "1".
	 */
	public boolean isAutomaticExecuteTransaction(String pSubsystem,
			String pTransaction, String pVersion) throws Exception {
		UtilHB utilHB = new UtilHB();
		utilHB.setSentence(HQL_TRANSACTION_AUTOMATIC_EJE);
		utilHB.setString("csubsistema", pSubsystem);
		utilHB.setString("ctransaccion", pTransaction);
		utilHB.setString("versiontransaccion", pVersion);
		utilHB.setReadonly(true);
        
		Transactionid transactionid = (Transactionid) utilHB.getObject();
		return ("1".equals(transactionid.getEjecutaenautorizacion()));
	}

	/**
	 * Returns the active assignment rules for a transaction version, split by pPosAuth ("0" before
	 * execution, "1" after), and serves repeat calls from listAssignmentRules.
	 */
	public List<Tauthorizationrulestransaction> getRulesTransaccion(
			String pSubSystem, String pTransaction, String pVersion,
			String pPosAuth) throws Exception {
		// For example, pPosAuth "0", subsystem "01", transaction "1001", version "1" give the key
		// "0^01^1001^1".
		String key = pPosAuth + "^" + pSubSystem + "^" + pTransaction + "^"
				+ pVersion;
		if (AuthorizationHelper.listAssignmentRules == null) {
			AuthorizationHelper.listAssignmentRules = new HashMap<String, List<Tauthorizationrulestransaction>>();
		}
		List<Tauthorizationrulestransaction> listAssignmentRules = AuthorizationHelper.listAssignmentRules
				.get(key);
		// On a cache miss the query result is stored as returned, so later calls with the same key
		// reuse it until clean or cleanKey removes it.
		if (listAssignmentRules == null) {
			UtilHB utilHB = new UtilHB();
			utilHB.setSentence(HQL_RULES_TRANSACCION);
			utilHB.setString("csubsistema", pSubSystem);
			utilHB.setString("ctransaccion", pTransaction);
			utilHB.setString("version", pVersion);
			utilHB.setString("vrequiereautorizacion", pPosAuth);
			utilHB.setTimestamp(FHASTA, ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
			utilHB.setReadonly(true);
			listAssignmentRules = utilHB.getList(false);
			AuthorizationHelper.listAssignmentRules.put(key,
					listAssignmentRules);
		}
		return listAssignmentRules;
	}

	/**
	 * Resets every BPM and legacy output field before a rule runs, so values set by the previous
	 * rule are not read as this rule's output.
	 */
	private void cleanBpmFields(Detail pDetail) {
		pDetail.findFieldByNameCreate(AuthorizationHelper.USUARIOBPM)
				.setValue(null);
		pDetail.findFieldByNameCreate(AuthorizationHelper.MAILBPM).setValue(
				null);
		pDetail.findFieldByNameCreate(AuthorizationHelper.EVENTOBPM).setValue(
				null);
		pDetail.findFieldByNameCreate(AuthorizationHelper.ASUNTOBPM).setValue(
				null);
		pDetail.findFieldByNameCreate(AuthorizationHelper.MENSAJEBPM)
				.setValue(null);
		pDetail.findFieldByNameCreate(AuthorizationHelper.USER_NOTIFY_RULE)
				.setValue(null);
		pDetail.findFieldByNameCreate(AuthorizationHelper.AUTH_ESTADO_RULE)
				.setValue(null);
		pDetail.findFieldByNameCreate(AuthorizationHelper.SUBJECT_RULE)
				.setValue(null);
		pDetail.findFieldByNameCreate(AuthorizationHelper.MESSAGE_RULE)
				.setValue(null);
		pDetail.findFieldByNameCreate(AuthorizationHelper.MESSAGE_RULE_AUX)
				.setValue(null);
	}

	/**
	 * Exposes two properties of the assignment rule to the rule about to be evaluated: the
	 * same-branch flag and the user-selection policy.
	 */
	private void addFieldRuleAuthorizations(Detail pDetail,
			Tauthorizationrulestransaction pTauthorization) {
		// Only the exact value "1" counts as same branch; null or any other value writes "0".
		if ("1".equals(pTauthorization.getPertenecesucursal())) {
			pDetail.findFieldByNameCreate(AuthorizationHelper.MISMA_AGENCIA)
					.setValue("1");
		} else {
			pDetail.findFieldByNameCreate(AuthorizationHelper.MISMA_AGENCIA)
					.setValue("0");
		}
		String distributionMode = pTauthorization.getPoliticaseleccionusuario();
		// A null policy on the rule row falls back to the RANDOM mode of UserTargetPolicy.
		distributionMode = (distributionMode == null) ? UserTargetPolicy.RANDOM.getMode() : distributionMode;
		pDetail.findFieldByNameCreate("POLITICASELECCIONUSUARIO").setValue(distributionMode);            
	}

	/**
	 * True when the message has at least one flow in 'PAU' status.
	 */
	public boolean isPendingExecution(String pId) {
		UtilHB utilhb = new UtilHB();
		utilhb.setSentence(HQL_ISPENDINGEXECUTION);
		utilhb.setTimestamp(AuthorizationHelper.VFHASTA,
				ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
		utilhb.setString("numeromensaje", pId);
		return ((Long) utilhb.getObject()).compareTo(1l) >= 0;
	}

	/**
	 * Flows without predecessors, and flows whose predecessors are all met, get pStatus. Flows
	 * with unmet predecessors are left out.
	 */
	public List<Tflowtransaction> obtainListWithOutPredecessor(
			MultiMap pFlowsTransaction, String pStatus, Integer pType)
			throws Exception {
		// Only flows stored under pType are considered. The status is set on the flow objects
		// themselves, so callers that later save or send them see the new status.
		List<Tflowtransaction> listFinalAuthUsers = new ArrayList<Tflowtransaction>();
		for (Tflowtransaction tFlowTransaction : getFlowsByType(
				pFlowsTransaction, pType)) {            
			String subSystem = tFlowTransaction.getCsubsistema();
			String transaction = tFlowTransaction.getCtransaccion();
			String transactionVersion = tFlowTransaction.getVersiontransaccion();
			Integer ruleNumber = tFlowTransaction.getCreglaautorizacion();
			String messageId = tFlowTransaction.getPk().getNumeromensaje();

			// An empty list means the rule row has no predecessors, and the flow is taken at once
			// in the else branch below.
			List<Integer> listRulesNumber = AuthorizationHelper.getInstance()
					.obtainPredecessorForAuthorization(subSystem, transaction,
							transactionVersion, ruleNumber);

			if (!listRulesNumber.isEmpty()) {
				boolean isValid = AuthorizationHelper.getInstance()
						.verifyPredecessorAuthorization(listRulesNumber,
								subSystem, transaction, messageId,
								pFlowsTransaction);

				if (isValid) {
					tFlowTransaction.setCestatusflujo(pStatus);
					listFinalAuthUsers.add(tFlowTransaction);
				}
			} else {
				tFlowTransaction.setCestatusflujo(pStatus);
				listFinalAuthUsers.add(tFlowTransaction);
			}
		}
		return listFinalAuthUsers;
	}

	/**
	 * MultiValueMap stores a collection per key, cast here to a List. A type with no flows yields
	 * a new empty list, so callers can iterate without a null check.
	 */
	private List<Tflowtransaction> getFlowsByType(
			MultiMap pFlowsTransaction, Integer pType) {
		List<Tflowtransaction> listFlowsTransaction = (List<Tflowtransaction>) pFlowsTransaction.get(pType);
		if (listFlowsTransaction == null) {
			listFlowsTransaction = new ArrayList<Tflowtransaction>();
		}
		return listFlowsTransaction;
	}

	/**
	 * Returns the message's 'ING' flows, which processNotify treats as candidates for activation.
	 */
	public List<Tflowtransaction> obtainListFlowsStatusING(String pMessageId)
			throws Exception {
		return obtainListFlowTransactions(pMessageId,
				AuthorizationHelper.HQL_LIST_INGFLOW);
	}

	/**
	 * Every current flow of the message except pSequence; expireFlowsWithOutSequence expires what
	 * this returns.
	 */
	public List<Tflowtransaction> obtainListFlowsWithOutSequence(
			String pMessageId, Long pSequence) throws Exception {
		UtilHB utilhb = new UtilHB();
		utilhb.setSentence(AuthorizationHelper.HQL_LISTFLOW_WITHOUT_SEQUENCE);
		utilhb.setTimestamp(AuthorizationHelper.VFHASTA,
				ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
		utilhb.setString(AuthorizationHelper.VMESSAGEID, pMessageId);
		utilhb.setLong("vsecuenciaflujo", pSequence);
		return utilhb.getList(false);
	}

	private List<Tflowtransaction> obtainListFlowTransactions(
			String pMessageId, String pHqlFlowTransaction) {
		UtilHB utilhb = new UtilHB();
		utilhb.setSentence(pHqlFlowTransaction);
		utilhb.setTimestamp(AuthorizationHelper.VFHASTA,
				ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
		utilhb.setString(AuthorizationHelper.VMESSAGEID, pMessageId);
		return utilhb.getList(false);
	}

	/**
	 * The cap on substitutions per flow comes from the security configuration key
	 * com.torravio.authorizations.max.subrogado, defaulting to 3. With the default, a flow that
	 * already has three 'SUB' rows is no longer returned.
	 */
	public List<Tflowtransaction> obtainListFlowsTimeout() throws Exception {
		int maxCount = PropertiesHandler.getConfig("security").getInt("com.torravio.authorizations.max.subrogado", 3);
		UtilHB utilhb = new UtilHB();
		utilhb.setSentence(AuthorizationHelper.HQL_LIST_TRANSACTIONAUTTIMEOUT);
		utilhb.setTimestamp(AuthorizationHelper.VFHASTA,ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
		utilhb.setLong("maxcount", Long.valueOf(maxCount));
		utilhb.setTimestamp("vfreal", ApplicationDates.getDBTimestamp());
		return utilhb.getList(false);
	}

	/**
	 * Reassigns a flow whose waiting time has run past the TIMEOUTBPM value stored in the flow's
	 * original Detail. Nothing happens when that field is null or empty.
	 */
	public void verifyTimeOut(Tflowtransaction pTflowTransaction)
			throws Exception {
        
		Detail detail = AuthorizationHelper.getInstance().obtainMainDetailFlow(
				pTflowTransaction.getPk().getNumeromensaje());
		String timeout = detail
				.findFieldByNameCreate("TIMEOUTBPM")
				.getStringValue();
		if (timeout != null && timeout.compareTo("") != 0) {
			try {               
				// getTime turns the text into milliseconds; for example "30 minutes" gives
				// 1800000.
				long detailTime = getTime(timeout);
				long now = ApplicationDates.getDBTimestamp().getTime();
				long last = pTflowTransaction.getFreal().getTime();
				// The elapsed time is the database clock minus the flow's freal. With a 30-minute
				// timeout and a freal 31 minutes ago, 1860000 exceeds 1800000 and the flow is
				// reassigned.
				if (detailTime < (now - last)) {
					Integer rule = detail.findFieldByNameCreate("REGLASUBROGADOBPM").getIntegerValue();
					// A Detail without REGLASUBROGADOBPM uses the company parameter
					// DEFAULT_SUBROGADO. obtainParameterNumber throws GEN666 when that parameter
					// is absent, and the catch below logs it.
					if (rule == null) {
						rule = obtainParameterNumber("DEFAULT_SUBROGADO",detail.getCompany());
					}
					// The rule sees the current authorizer in USER_NOTIFY_RULE and must overwrite
					// it with the substitute, which is read back below.
					detail.findFieldByNameCreate(
							AuthorizationHelper.USER_NOTIFY_RULE).setValue(
							pTflowTransaction.getCusuario_autorizador());
					String originUser = detail.getUser();
					// The Detail's user is the current authorizer only while the rule runs; the
					// originator is put back straight after.
					detail.setUser(pTflowTransaction.getCusuario_autorizador());
					RuleHelper.getInstance().executeRule(rule, detail);
					detail.setUser(originUser);
					String subrogado = detail.findFieldByNameCreate(
							AuthorizationHelper.USER_NOTIFY_RULE)
							.getStringValue();
					// The substitute must exist with the default expiry timestamp and have status
					// "ACT"; otherwise an exception is raised and the catch below handles it.
					TuserKey userkey = new TuserKey(subrogado,
							ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
					Tuser user = (Tuser) Helper.getBean(Tuser.class, userkey);
					if (user == null) {
						log.error("NO EXISTE EL USUARIO" + subrogado);
                        throw new TorravioException("BPM-02", "USUARIO {0} NO EXISTE", new Object[] { subrogado });
					} else {
						if (user.getCestatususuario().compareTo("ACT") != 0) {
							log.error("USUARIO NO SE ENCUENTRA ACTIVO"
									+ subrogado);
							throw new Exception(
									MessageFormat
											.format("USUARIO {0} NO SE ENCUENTRA ACTIVO ",
													user.getPk().getCusuario()));
						}
					}
					// Opens a transaction only when none is active, because processSubrogated is
					// called with isCommit true and commits at the end.
					if (!Helper.isTransactionActive()) {
						Helper.beginTransaction();
					}
					processSubrogated(detail,
							pTflowTransaction.getVersioncontrol(),
							subrogado, pTflowTransaction, true);
				}
			} catch (Exception e) {
				// Any failure, including a missing or inactive substitute, rolls back and is only
				// logged, so a batch of timeouts continues with the next flow.
				Helper.rollbackTransaction();
				log.error("ERROR" + e.getMessage());
			}
		}
	}

	/**
	 * Replaces a flow row with two copies, a closed history row and a new open row for the
	 * substitute, and returns the new row.
	 */
	private Tflowtransaction obtainSubrogated(
			Tflowtransaction pTflowTransaction, String pSubrogated,
			int pSequence) throws Exception {

		// Both copies are taken before the delete, because the original object is evicted and
		// removed from the session next.
		Tflowtransaction tflowSubrogated = (Tflowtransaction) pTflowTransaction.cloneMe();
		Tflowtransaction tflowObservations = (Tflowtransaction) pTflowTransaction.cloneMe();
		// A failing delete or flush is logged through Debug and ignored; the two saves below still
		// run.
		try {
			Helper.getSession().evict(pTflowTransaction);
			Helper.getSession().delete(pTflowTransaction);
			Helper.flushTransaction();
		} catch (Exception e) {
			Debug.error(e);
		}

		tflowObservations
				.setObservaciones("SUBROGADO A: " + pSubrogated);
		// The history copy keeps the old authorizer, is marked SUBROGATED and gets fhasta set to
		// now, so it drops out of every query that filters on the default expiry timestamp.
		tflowObservations.setCestatusflujo(StatusFlowTypes.SUBROGATED
				.getStatus());
		tflowObservations.getPk().setFhasta(ApplicationDates.getDBTimestamp());
		Helper.getSession().save(tflowObservations);

		tflowSubrogated.setCusuario_autorizador(pSubrogated);
		tflowSubrogated.setFreal(ApplicationDates.getDBTimestamp());
		// versioncontrol becomes the caller's value plus one; for example, 2 becomes 3.
		pSequence += 1;
		tflowSubrogated.setVersioncontrol(pSequence);
		// When a request Detail is bound to the thread, the new row records that request's
		// terminal, session and message number.
		if (RequestData.getDetail() != null) {
			Detail detail = RequestData.getDetail();
			tflowSubrogated.setCterminal(detail.getTerminal());
			tflowSubrogated.setFreal(ApplicationDates.getDBTimestamp());
			tflowSubrogated.setSesion(detail.getSessionid());
			tflowSubrogated.setNumeromensaje_proceso(detail.getMessageId());
		}

		Helper.getSession().save(tflowSubrogated);
		return tflowSubrogated;
	}

	/**
	 * Creates the substitute row and sends its authorization notice with isThrowMessage false, so
	 * no BPM-005 exception is raised here.
	 */
	private void sendSubrogated(Detail pDetail,
			Tflowtransaction pTflowTransaction, String pSubrogate, int pSequence)
			throws Exception {
		Tflowtransaction tFlowTransaction = obtainSubrogated(pTflowTransaction,
				pSubrogate, pSequence);
		// Copies legacy rule fields into the BPM fields before the notice is built.
		verifyDeprecateFields(pDetail);

		List<Tflowtransaction> flowsAuthList = new ArrayList<Tflowtransaction>();
		flowsAuthList.add(tFlowTransaction);
		String pObservations = pDetail.findFieldByNameCreate(
				AuthorizationHelper.OBSERVACIONESBPM).getStringValue();
		processListFlowTransaction(pDetail, flowsAuthList, false,
				pObservations);
	}

	/**
	 * Refuses to reassign a flow that has already been resolved; otherwise it sends the substitute
	 * notice and, if isCommit is set, commits.
	 */
	public void processSubrogated(Detail pDetail, int pSequence,
			String pSubrogated, Tflowtransaction pTflowTransaction,
			boolean isCommit) throws Exception {
		String stateFlow = pTflowTransaction.getCestatusflujo();
		// Each occurrence of the AUTORIZADO and NEGADO status codes becomes "0", so the result
		// equals "0" when the flow's status is exactly one of those codes.
		stateFlow = stateFlow.replaceAll(
				StatusFlowTypes.AUTORIZADO.getStatus(), "0");
		stateFlow = stateFlow.replaceAll(StatusFlowTypes.NEGADO.getStatus(),
				"0");

		if (!"0".equals(stateFlow)) {
			sendSubrogated(pDetail, pTflowTransaction, pSubrogated, pSequence);
			if (isCommit) {
				Helper.commitTransaction();
			}
		} else {
			throw new TorravioException("AUTH001",
					"NO SE HA PODIDO SUBROGAR YA QUE EL FLUJO HA CAMBIADO, POR FAVOR VOLVER A CONSULTAR",
					new Object[] {});
		}
	}

	/**
	 * Parses texts such as "5 minutes" or "2 horas" into milliseconds by multiplying every numeric
	 * token.
	 */
	private long getTime(String pVal) {
		// "5 minutes" becomes "5  60". Splitting on a single space gives "5", "" and "60"; the
		// empty token fails to parse and is skipped, so the product is 300 and the method returns
		// 300000.
		String time = pVal.replaceAll("minutes", " 60")
				.replaceAll("minutos", " 60").replaceAll("hours", "3600")
				.replaceAll("horas", "3600");
		long ltime = 1;
		String[] vals = time.split(" ");
		for (String val : vals) {
			val = val.trim();
			try {
				// Tokens that are not numbers are ignored. A text with no numeric token keeps the
				// starting value 1 and yields 1000.
				ltime = ltime * Long.valueOf(val);
			} catch (NumberFormatException e) {
			}
		}
		return ltime * 1000;
	}

	public List<Tflowtransaction> obtainAuthNotification(String pMessageId)
			throws Exception {
		UtilHB utilhb = new UtilHB();
		utilhb.setSentence(AuthorizationHelper.HQL_OBTAIN_NOTIFICATION);
		utilhb.setTimestamp(AuthorizationHelper.VFHASTA,
				ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
		utilhb.setString(AuthorizationHelper.VMESSAGEID, pMessageId);
		utilhb.setReadonly(true);
		return utilhb.getList(false);
	}

	/**
	 * True when no flow of the message other than pSequence is still 'ING' or 'ACT'. For example,
	 * approving sequence 2 while sequences 1 and 3 are 'ACT' gives a count of 2 and returns false.
	 */
	public boolean isAllApproved(String pMessageId, Long pSequence)
			throws Exception {
		return obtainStatusCount(
				pMessageId,
				AuthorizationHelper.HQL_TOTAL_COUNT_ING,
				pSequence).compareTo(0l) == 0;
	}

	/**
	 * Shared by the count queries, which all take the same three parameters.
	 */
	private Long obtainStatusCount(String pMessageId, String pHqlCount,
			Long pSequence) {
		UtilHB utilhb = new UtilHB();
		utilhb.setSentence(pHqlCount);
		utilhb.setTimestamp(AuthorizationHelper.VFHASTA,
				ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
		utilhb.setString(AuthorizationHelper.VMESSAGEID, pMessageId);
		utilhb.setLong("vsecuenciaflujo", pSequence);
		utilhb.setReadonly(true);
		return (Long) utilhb.getObject();
	}

	private Long obtainCountDeny(String pMessageId, Long pSequence)
			throws Exception {
		return obtainStatusCount(pMessageId,
				AuthorizationHelper.HQL_COUNT_DENY, pSequence);
	}

	/**
	 * True when any flow of the message is 'NEG'; the sequence argument does not narrow this
	 * count.
	 */
	public boolean isDenied(String pMessageId, Long pSequence) throws Exception {
		return (obtainCountDeny(pMessageId, pSequence).compareTo(0l) > 0);
	}

	/**
	 * Activates and notifies the next authorizers of a message after one step is resolved.
	 */
	public void processNotify(String pMessageId, boolean isThrowMessage,
			String pObservation) throws Exception {
		MultiMap flowsPendingMap = MultiValueMap.decorate(new HashMap());
		// All 'ING' flows go into the map, so verifyRuleIntoListFlows sees predecessors that are
		// still 'ING' and holds back the flows that depend on them.
		addMultiValueFlows(obtainListFlowsStatusING(pMessageId),
				flowsPendingMap, AuthorizationsTypes.AUTORIZACION.getEvent());
		List<Tflowtransaction> listNextFlows = obtainListWithOutPredecessor(
						flowsPendingMap,
						StatusFlowTypes.ACTIVATED.getStatus(),
						AuthorizationsTypes.AUTORIZACION.getEvent());
		// The notices use the Detail stored when the flow started, not the Detail of the current
		// request.
		Detail mainDetail = obtainMainDetailFlow(pMessageId);
		processListFlowTransaction(mainDetail, listNextFlows, isThrowMessage, pObservation);
	}           

	private void addMultiValueFlows(List<Tflowtransaction> pListFlowTransaction, MultiMap pFlowsPendingMap, Integer pType) {
		for (Tflowtransaction tflowtransaction : pListFlowTransaction) {
			pFlowsPendingMap.put(pType, tflowtransaction);
		}
	}

	/**
	 * Once every flow is approved, or any is denied, a single final notice is sent for this flow;
	 * otherwise the next flows are activated.
	 */
	public void processNotify(Detail pOriginalDetail, Tflowtransaction pTflowTransaction, boolean isThrowMessage, boolean isAllApproved, boolean isAllDeny, String pObservation)
			throws Exception {               
		if (isAllApproved || isAllDeny) {                    
			setCommonDataAndSend(pOriginalDetail, pTflowTransaction,
					isAllApproved, isAllDeny, pObservation, false);
		} else {                    
			processNotify(pTflowTransaction.getPk().getNumeromensaje(), isThrowMessage, pObservation);
		}
	}

	/**
	 * Sends a notification-only notice for each flow, which getStateNotify maps to NOTIFICAR.
	 */
	public void notifyFlowTransaction(Detail pDetail, List<Tflowtransaction> pListFlowAuth, String pObservation)
			throws Exception {               
		for (Tflowtransaction tFlowTransaction : pListFlowAuth) {
			setCommonDataAndSend(pDetail, tFlowTransaction, false, false, pObservation, true);
		}
	}

	/**
	 * Sends the notice for every flow first, and only then raises BPM-005 when asked. Every
	 * authorizer therefore gets a notice before the caller is told who the next authorizers are.
	 */
	private void processListFlowTransaction(Detail pDetail, List<Tflowtransaction> pListFlowsAuth, boolean isThrowMessage, String pObservations) throws Exception {               
		List<String> listUsersAuth = new ArrayList<String>();
		for (Tflowtransaction tFlowTransaction : pListFlowsAuth) {                    
			setCommonDataAndSend(pDetail, tFlowTransaction, false, false,
					pObservations, false);
			if (isThrowMessage) {
				// With isThrowMessage, each flow's freal is restarted, and it is from freal that
				// verifyTimeOut measures the wait.
				tFlowTransaction.setFreal(ApplicationDates.getDBTimestamp());
				Helper.update(tFlowTransaction);
			}
			listUsersAuth
					.add(tFlowTransaction.getCusuario_autorizador());
		}

		// The codes are joined with ","; for example, two authorizers u1 and u2 yield "u1,u2" in
		// the message.
		if (isThrowMessage && !listUsersAuth.isEmpty()) {
			throw new TorravioCommitableException("BPM-005",
					"SIGUIENTE(S) AUTORIZADOR(ES)  {0}",
					new Object[] { StringUtils.join(listUsersAuth, ",") });
		}
	}

	/**
	 * Runs the flow's rule on the Detail to produce the mail content, chooses the recipient,
	 * sends, and stores the user-facing text on the flow.
	 */
	private void sendMailAuthorization(Detail pDetail, Tflowtransaction pTFlowTransaction, boolean isAllApproved, boolean isAllDeny, String pObservation,
			boolean isOnlyNotification) throws Exception {

		// Truth table: isOnlyNotification gives NOTIFICAR; otherwise neither approved nor denied
		// gives AUTORIZACION, and a final state gives NOTIFICAR.
		String state = getStateNotify(isAllApproved, isAllDeny, isOnlyNotification);
		pDetail.findFieldByNameCreate(AuthorizationHelper.OBSERVACIONESBPM).setValue(
						pObservation);

		// The rule fills the BPM fields, or their legacy counterparts that verifyDeprecateFields
		// then copies over.
		RuleHelper.getInstance().executeRule(
				pTFlowTransaction.getCreglaautorizacion(), pDetail);
        AuthorizationHelper.getInstance().verifyDeprecateFields(pDetail);                
		// For a final state this discards the rule output above and rebuilds it with rule 661.
		getInstance().obtainMessageAllDenyOrApproved(pDetail, isAllApproved, isAllDeny);

		boolean isMailAddress = !StringUtils.isEmpty(pDetail.findFieldByNameCreate(AuthorizationHelper.MAILBPM).getStringValue());

		// An open step notifies the flow's authorizer; a final notice goes to the Detail's user.
		String userNotify = (!isAllApproved && !isAllDeny) ? pTFlowTransaction.getCusuario_autorizador() : pDetail.getUser();

		// When MAILBPM is set, its text takes the place of the user code as the recipient.
		if (isMailAddress) {
			pDetail.findFieldByNameCreate(AuthorizationHelper.USUARIOBPM)
					.setValue(
							pDetail.findFieldByNameCreate(
									AuthorizationHelper.MAILBPM)
									.getStringValue());
		} else {
			pDetail.findFieldByNameCreate(AuthorizationHelper.USUARIOBPM)
					.setValue(userNotify);
		}

		// APPLYRULE carries the rule number; obtainFormatValue later writes it into the link as
		// NUMEROREGLABPM.
		pDetail.findFieldByNameCreate(AuthorizationHelper.APPLYRULE).setValue(
				pTFlowTransaction.getCreglaautorizacion());
		sendMail(pDetail, state);
		// The stored text comes from the request Detail bound to the thread, not from pDetail, and
		// is converted to a Clob for the flow's detalle column.
		pTFlowTransaction.setDetalle((Clob) BeanManager.convertObject(
				RequestData.getDetail().findFieldByNameCreate(
						"MESSAGE_USER_NOTIFY").getValue(),
				Clob.class));
	}

	/**
	 * Stamps the origin subsystem, transaction, version, user, office, branch and terminal on the
	 * Detail, and names the instance after the message number, before NotifyAuthorizations runs.
	 */
	public void sendMail(Detail pDetail, String pState) throws Exception {
		pDetail.findFieldByNameCreate("_ORIGIN_SUBSYSTEM").setValue(
				pDetail.getSubsystem());
		pDetail.findFieldByNameCreate("_ORIGIN_TRANSACTION").setValue(
				pDetail.getTransaction());
		pDetail.findFieldByNameCreate("_ORIGIN_VERSION").setValue(
				pDetail.getVersion());
		pDetail.findFieldByNameCreate(EVENTOBPM).setValue(pState);
		pDetail.findFieldByNameCreate("_ORIGIN_USER").setValue(
				pDetail.getUser());
		pDetail.findFieldByNameCreate("_ORIGIN_OFFICE").setValue(
				pDetail.getOriginOffice());
		pDetail.findFieldByNameCreate("_ORIGIN_BRANCH").setValue(
				pDetail.getOriginBranch());
		pDetail.findFieldByNameCreate("_ORIGIN_TERMINAL").setValue(
				pDetail.getTerminal());
		pDetail.findFieldByNameCreate("BPMInstanceName").setValue(
				pDetail.getMessageId());
		// getValue resolves message fields from RequestData's origin, so from here on it reads
		// from this Detail.
		RequestData.setOrigin(pDetail);
		NotifyAuthorizations notify = new NotifyAuthorizations();
		notify.execute(pDetail);
	}

	private String getStateNotify(boolean isAllApproved, boolean isAllDeny,
			boolean isOnlyNotification) {
		String state = (!isAllApproved && !isAllDeny) ? AUTORIZACION : NOTIFICAR;
		state = isOnlyNotification ? NOTIFICAR : state;
		return state;
	}

	/**
	 * Writes an in-app notification row. Nothing is written for a denial, and for an approval a
	 * row is written only when the transaction is marked to run on authorization.
	 */
	private void sendMailBoxTorravio(Detail pDetail, Tflowtransaction pTflowTransaction, boolean isAllApproved, boolean isAllDeny) {
		try {
			if (!isAllDeny) {
				// Reads as: an open step always qualifies, and an approval qualifies only when
				// isAutomaticExecuteTransaction is true.
				boolean isValid = !isAllApproved
						|| getInstance().isAutomaticExecuteTransaction(
								pTflowTransaction.getCsubsistema(),
								pTflowTransaction.getCtransaccion(),
								pTflowTransaction.getVersiontransaccion());
				if (isValid) {
					// An approval notifies the user who made the movement; an open step notifies
					// the authorizer.
					String user = isAllApproved ? pTflowTransaction
							.getCusuario_movimiento() : pTflowTransaction
							.getCusuario_autorizador();
					// The row key includes the current database timestamp, so each call creates a
					// new row.
					TnotificationuserKey tNotificationUserKey = new TnotificationuserKey(
							pTflowTransaction.getCpersona_compania(), user,
							ApplicationDates.getDBTimestamp());
					Tnotificationuser tNotificationUser = new Tnotificationuser(
							tNotificationUserKey);
					String eventoBpm = pDetail.findFieldByNameCreate(EVENTOBPM).getStringValue();
					String subSystemLink = pDetail.findFieldByNameCreate("LINK_CSUBSISTEMA").getStringValue();
					String transactionLink = pDetail.findFieldByNameCreate("LINK_CTRANSACCION").getStringValue();
					// A link target that has no Transactionid for the Detail's version is logged
					// and cleared, which sends it to the fallback below.
					if (StringUtils.isNotEmpty(subSystemLink) && StringUtils.isNotEmpty(transactionLink)) {
						TransactionidKey transactionIdKey = new TransactionidKey(subSystemLink, transactionLink, pDetail.getVersion());
						Transactionid transactionid = (Transactionid) Helper.getBean(Transactionid.class,transactionIdKey);
						if (transactionid == null) {
							String numeroregla = pDetail.findFieldByNameCreate(APPLYRULE).getStringValue();
                            log.error("ERROR", "La transaccion" + subSystemLink + transactionLink + " no existe en la regla " + numeroregla + "campos LINK_CSUBSISTEMA, LINK_CTRANSACCION, se procede a colocar null en esos campos");
							subSystemLink = null;
							transactionLink = null;
						}
					}                                    

					// In the FMN path this runs before sendMailAuthorization, so getValue reads
					// the origin Detail that was set before this call.
					String messageBpm = makeMessageBpm(pDetail);

					tNotificationUser.setCsubsistema(subSystemLink);
					tNotificationUser.setCtransaccion(transactionLink);
					tNotificationUser.setTextonotificacion(messageBpm);

					// An authorization notice needs a target. When none is set, subsystem 00 is
					// used with transaction 2010 for an approval or 2008 otherwise, and the text
					// becomes the approval message or the flow's resultado.
					if (AUTORIZACION.equals(eventoBpm) && (tNotificationUser.getCsubsistema() == null || tNotificationUser.getCtransaccion() == null)) {
						tNotificationUser.setCsubsistema(DEFAULT_SUBSYSTEM);
						tNotificationUser.setCtransaccion(isAllApproved ? "2010" : "2008");
						tNotificationUser
								.setTextonotificacion(isAllApproved ? "LA TRANSACCION FUE APROBADA, PENDIENTE POR EJECUTAR USUARIO ORIGINADOR"
										: pTflowTransaction.getResultado());
					}
					tNotificationUser.setNumeromensaje(pTflowTransaction
							.getPk().getNumeromensaje());
					tNotificationUser.setVersiontransaccion(pTflowTransaction
							.getVersiontransaccion());
					
					Helper.save(tNotificationUser);
				}
			}
		} catch (Exception e) {
			// Failures are logged and not rethrown, so a mailbox error never stops the mail or the
			// flow.
			log.error("ERROR", e);
		}
	}

	/**
	 * With MAILBPM set, the part before "|" is a template and the part after is a comma list of
	 * fields. "Text {0} and {1}|FIELD_A,FIELD_B" puts getValue("FIELD_A") at {0} and
	 * getValue("FIELD_B") at {1}.
	 */
	public String makeMessageBpm(Detail pDetail) throws Exception {
		String mailBpm = pDetail.findFieldByNameCreate(
				AuthorizationHelper.MAILBPM).getStringValue();
		String makeMessage;
		if (StringUtils.isNotEmpty(mailBpm)) {
			String[] splitParameters = mailBpm.split("\\|");
			makeMessage = splitParameters[0];
			if (splitParameters.length > 1) {
				List<String> data = Arrays.asList(splitParameters[1].split(","));
				int index = 0;
				for (String s : data) {
					String value;
					try {
						// A field that cannot be resolved becomes an empty string and is not an
						// error.
						value = getValue(s.trim(), "", null);
					} catch (Exception e) {
						value = "";
					}
					// quoteReplacement keeps "$" or "\" in a value from being read as regex group
					// references.
					makeMessage = makeMessage.replaceAll("\\{" + index + "\\}", Matcher.quoteReplacement(value));
					index++;
				}
			}
		} else {
			// Without MAILBPM the body is the concatenation of the MENSAJEBPM parts, with no
			// separator.
			List<String> messageList = makeArrayMessageBpm(pDetail, false, "", null);
			makeMessage = StringUtils.join(messageList.toArray(), "");
		}
		return makeMessage;
	}

	/**
	 * Splits MENSAJEBPM on commas into "label|field" pairs and returns, for each pair, the label
	 * followed by the field's value. "Name:|NOMBRE" gives "Name:" plus the value; with addTag the
	 * label is trimmed and "|" is appended.
	 */
	public List<String> makeArrayMessageBpm(Detail pDetail, boolean addTag,
			String pFieldLink, Map<String, Object> pResults) {

		String messageBpm = pDetail.findFieldByNameCreate(
				AuthorizationHelper.MENSAJEBPM).getStringValue();
		List<String> values = new ArrayList<String>();
		if (StringUtils.isNotEmpty(messageBpm)) {
			List<String> data = Arrays.asList(messageBpm.split(","));
			for (String s : data) {
				try {
					StringTokenizer token = new StringTokenizer(s, "|");
					// Only the first token of each pair is the label; the second is passed to
					// getValue, and any further tokens are ignored.
					String tag = (addTag ? token.nextToken().trim() : token
							.nextToken())
							+ (addTag ? "|" : "");
					String valueInDetail;
					try {
						valueInDetail = getValue(token.nextToken().trim(),pFieldLink, pResults);
					} catch (Exception e) {
						valueInDetail = "";
					}
					values.add(tag.concat(valueInDetail));
				} catch (Exception e) {
					log.error("Problemas al leer los atributos del contenido del mensaje", e);
				}
			}
		}
		return values;
	}

	/**
	 * Splits valueKey on "@" and concatenates the value of each part; "A@B" returns value(A)
	 * followed by value(B).
	 */
	public String getValue(String valueKey, String pFieldLink, Map<String, Object> pResults) throws Exception {
		StringTokenizer token = new StringTokenizer(valueKey, "@");
        String values = "";
		while (token.hasMoreTokens()) {
			String field = token.nextToken();
            Object value;
			try {
                int index = field.indexOf(".");
                // A name containing "." after its first character is read as a table value; other
                // names are read as header or control values. Both are read from RequestData's
                // origin Detail.
                if(index > 0 ){
                    value = RuleHelper.getInstance().obtainTableValue(RequestData.getOrigin(), field, false);
                } else {
                    value = RuleHelper.getInstance().obtainHeadControlValue(RequestData.getOrigin(), field, true);
                }
                
				// The field named pFieldLink is wrapped as a link built from POSSUBSISTEMA,
				// POSTRANSACCION and POSVALUES in pResults.
				if (field.equals(pFieldLink) && pResults != null && !pResults.isEmpty()) {
					value = obtainFormatValue(
							(String) pResults.get("POSSUBSISTEMA"),
							(String) pResults.get("POSTRANSACCION"),
							(String) pResults.get("POSVALUES"), value);
				}
			} catch (Exception e) {
				// A failing lookup contributes an empty string and a null value does the same, so
				// the result is never null.
				value = "";
			}
			value = value == null ? "" : value;            
			values += value;
		}
		return values;
	}

	/**
	 * Uses RequestData's origin Detail and the anchor template.
	 */
	public String obtainFormatValue(String pSubsystem, String pTransaction,
			String pValues, Object pValue) {
		return obtainFormatValue(RequestData.getOrigin(), pSubsystem,
				pTransaction, pValues, pValue);
	}

	public String obtainFormatValue(Detail pDetail, String pSubsystem,
			String pTransaction, String pValues, Object pValue) {
		return obtainFormatValue(pDetail, pSubsystem, pTransaction, pValues,
				pValue, AuthorizationHelper.TEXT_POS_LINK_FORMAT);
	}

	/**
	 * Same object without the anchor and without the authorization fields; the Auth variant below
	 * adds those fields.
	 */
	public String obtainWithOutFormatValue(Detail pDetail, String pSubsystem,
			String pTransaction, String pValues) {
		return obtainFormatValue(pDetail, pSubsystem, pTransaction, pValues, "",
				AuthorizationHelper.TEXT_POS_LINK_WITHOUT_FORMAT, false);
	}

	public String obtainWithOutFormatValueAuth(Detail pDetail,
			String pSubsystem, String pTransaction, String pValues) {
		return obtainFormatValue(pDetail, pSubsystem, pTransaction, pValues, "",
				AuthorizationHelper.TEXT_POS_LINK_WITHOUT_FORMAT, true);
	}

	public String obtainFormatValue(Detail pDetail, String pSubsystem,
			String pTransaction, String pValues, Object pValue, String pFormat) {
		return obtainFormatValue(pDetail, pSubsystem, pTransaction, pValues,
				pValue, pFormat, true);
	}

	/**
	 * pValues holds "widget|field" pairs separated by commas. "CCUENTA|ACC" with ACC = 12 gives
	 * fields "CCUENTA:'12',ejecutadopor:'F'", followed by the BPM fields when addAuthDetail is
	 * set.
	 */
	public String obtainFormatValue(Detail pDetail, String pSubsystem,
			String pTransaction, String pValues, Object pValue, String pFormat,
			boolean addAuthDetail) {

		String format = pFormat;
		// {0}, {1} and {3} are replaced before {2}, so text inserted as the field list cannot be
		// mistaken for another placeholder.
		format = format.replaceAll("\\{0\\}", pSubsystem);
		format = format.replaceAll("\\{1\\}", pTransaction);
		format = format.replaceAll("\\{3\\}", Matcher.quoteReplacement("" + pValue));

		String fields = "";
		StringTokenizer stk = new StringTokenizer(pValues, ",");
		while (stk.hasMoreTokens()) {
			String[] nameValue = stk.nextToken().split("\\|");
			String nameWidget = nameValue[0];
			// Each token needs a "|"; a token without one makes this index lookup throw.
			String referenceWidget = nameValue[1];
			String detailValue = pDetail.findFieldByNameCreate(referenceWidget).getStringValue();
			detailValue = detailValue == null ? "" : detailValue;
			if (!fields.isEmpty()) {
				fields += ",";
			}
			fields += nameWidget + ":'" + detailValue + "'";
		}
		// ejecutadopor:'F' is appended in every case, with a leading comma only when pairs came
		// before it.
		fields += (StringUtils.isEmpty(pValues) ? "ejecutadopor:'F'" : ",ejecutadopor:'F'");

		if (addAuthDetail) {
			// The rule number, authorizer, sequence and message number come from fields that
			// setCommonDataAndSend and sendMailAuthorization set earlier.
			fields += ",NUMEROREGLABPM:'{0}'".replaceAll("\\{0\\}", String.valueOf(pDetail.findFieldByNameCreate(AuthorizationHelper.APPLYRULE).getIntegerValue()));
			fields += ",USUARIOAUTHBPM:'{0}'".replaceAll("\\{0\\}", pDetail.findFieldByNameCreate(AuthorizationHelper.USUARIOBPM).getStringValue());
			fields += ",SECUENCIABPM:'{0}'".replaceAll("\\{0\\}", pDetail.findFieldByNameCreate(AuthorizationHelper.SECUENCIABPM).getStringValue());
			fields += ",NUMMSJBPM:'{0}'".replaceAll("\\{0\\}",pDetail.getMessageId());

			String obs = pDetail.findFieldByNameCreate(AuthorizationHelper.OBSERVACIONESBPM).getStringValue();
			obs = obs == null ? "" : obs;
			fields += ",OBSBPM:'{0}'".replaceAll("\\{0\\}", Matcher.quoteReplacement(obs));
		}
		// The field list is quoted so that "$" inside values survives the regex replacement.
		format = format.replaceAll("\\{2\\}", Matcher.quoteReplacement(fields));

		return format;
	}

	/**
	 * The mailbox row is written before the mail, so it is written even when the mail step throws.
	 */
	private void sendMailAndMailBoxTorravio(Detail pDetail,
			Tflowtransaction pTflowTransaction, boolean isAllApproved,
			boolean isAllDeny, String pObservation, boolean isOnlyNotification)
			throws Exception {
        
		sendMailBoxTorravio(pDetail, pTflowTransaction, isAllApproved,
				isAllDeny);
		sendMailAuthorization(pDetail, pTflowTransaction, isAllApproved,
				isAllDeny, pObservation, isOnlyNotification);
	}

	/**
	 * Loads the assignment rule for the flow and sends through the channels its cevento names.
	 */
	private void setCommonDataAndSend(Detail pOriginalDetail,
			Tflowtransaction pTflowTransaction, boolean isAllApproved,
			boolean isAllDeny, String pObservation, boolean isOnlyNotification)
			throws Exception {

		TauthorizationrulestransactionKey tRuleKey = new TauthorizationrulestransactionKey(
				pTflowTransaction.getCpersona_compania(),
				pTflowTransaction.getCsubsistema(),
				pTflowTransaction.getCtransaccion(),
				pTflowTransaction.getVersiontransaccion(),
				pTflowTransaction.getCreglaautorizacion(),
				ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
		Tauthorizationrulestransaction tAuthTransaction = (Tauthorizationrulestransaction) Helper.getBean(Tauthorizationrulestransaction.class, tRuleKey);
		// Without a caller Detail, the one saved when the flow started is rebuilt from
		// Tflowmessage.
		Detail detail = (pOriginalDetail != null) ? pOriginalDetail : obtainMainDetailFlow(pTflowTransaction.getPk().getNumeromensaje());
		// Stops with AUT000 when the rule row has been removed from the transaction since the flow
		// was created.
		verifyAssignedRuleExpire(pTflowTransaction, tAuthTransaction,detail.getLanguage());

		// SECUENCIABPM lets obtainFormatValue put the flow's sequence into the link.
		detail.findFieldByNameCreate(AuthorizationHelper.SECUENCIABPM).setValue(pTflowTransaction.getPk().getSecuenciaflujo());
		NotificationTypes notificationType = NotificationTypes
				.getNotificationTypes(tAuthTransaction.getCevento());

		// FMN sends both the mailbox row and the mail, MN only the mail, and FN only the mailbox
		// row; any other type sends nothing.
		switch (notificationType) {
		case FMN:
			sendMailAndMailBoxTorravio(detail, pTflowTransaction, isAllApproved, isAllDeny, pObservation,isOnlyNotification);
			break;
		case MN:
			sendMailAuthorization(detail, pTflowTransaction, isAllApproved,
					isAllDeny, pObservation, isOnlyNotification);
			break;
		case FN:
			sendMailBoxTorravio(detail, pTflowTransaction, isAllApproved,
					isAllDeny);
			break;
		default:
			break;
		}
	}

	/**
	 * Throws when the rule row is missing, and names the rule by its Trulesbpm description in the
	 * Detail's language.
	 */
	private void verifyAssignedRuleExpire(Tflowtransaction pTflowTransaction, Tauthorizationrulestransaction pAuthTransaction, String pLanguage) {
	    if (pAuthTransaction == null) {
	        TrulesbpmKey trulesbpmKey = new TrulesbpmKey(pLanguage, pTflowTransaction.getCreglaautorizacion(), ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
	        Trulesbpm trulesbpm = (Trulesbpm) Helper.getBean(Trulesbpm.class, trulesbpmKey);
	        throw new TorravioException("AUT000", "LA DEFINICIÓN DEL FLUJO HA CAMBIADO, " + "POR FAVOR DAR DE BAJA ESTA INSTANCIA Y GENERAR UNA NUEVA. "
	                + "{0}-{1} REGLA {2}-{3} FUE ELIMINADA DEL FLUJO(00-2004)",
	                new Object[] {
	                        pTflowTransaction.getCsubsistema(),
	                        pTflowTransaction.getCtransaccion(),
	                        pTflowTransaction.getCreglaautorizacion(),
	                        trulesbpm.getDescripcion() });
	    }
	}
    
	/**
	 * For a final state, records AUTORIZADO or NEGADO in _ESTADOAUTBPM_, clears the earlier rule
	 * output and runs rule 661 so that it builds the final message.
	 */
	private void obtainMessageAllDenyOrApproved(Detail pDetail,
			boolean isAllApproved, boolean isAllDeny) throws Exception {
		if (isAllDeny || isAllApproved) {
			if (isAllApproved) {
				pDetail.findFieldByNameCreate("_ESTADOAUTBPM_").setValue(
						"AUTORIZADO");
			} else {
				pDetail.findFieldByNameCreate("_ESTADOAUTBPM_").setValue(
						"NEGADO");
			}
			cleanBpmFields(pDetail);
			RuleHelper.getInstance().executeRule(661, pDetail);
			verifyDeprecateFields(pDetail);
		}
	}

	/**
	 * Chooses the user in order of priority: the USUARIOBPM set by the rule, the fixed user on the
	 * rule row, a user picked from the rule's role, and finally rule 366 when the
	 * security.default.authorizer.activate setting allows it.
	 */
	public String obtainAuthorizationUser(
			Detail pDetail,
			Tauthorizationrulestransaction pAssignmentRules,
			boolean isNotify) throws Exception {
		String authorizerUser = pDetail.findFieldByNameCreate(
				AuthorizationHelper.USUARIOBPM).getStringValue();
		if (StringUtils.isEmpty(authorizerUser)) {
			if ((pAssignmentRules.getCusuario() != null)
					&& pAssignmentRules.getCusuario().compareTo("") != 0) {
				authorizerUser = pAssignmentRules.getCusuario();
			} else if (pAssignmentRules.getCrol() != null) {
				Map<String, Object> results = new HashMap<String, Object>();
				if ((pAssignmentRules.getPertenecesucursal() != null)
						&& (pAssignmentRules.getPertenecesucursal()
								.compareTo("1") == 0)) {
					results.put(AuthorizationHelper.MISMA_AGENCIA, "1");
				} else {
					results.put(AuthorizationHelper.MISMA_AGENCIA, "0");
				}
				String distributionMode = pDetail.findFieldByNameCreate("POLITICASELECCIONUSUARIO").getStringValue();
				authorizerUser = FunctionHelper.getInstance().obtainUserFromRoleCode(pAssignmentRules.getCrol(), pDetail, distributionMode, results);
			} else {
				// With the setting off, which is its default, a rule that has neither a user nor a
				// role throws BPM001.
				boolean isDefault = PropertiesHandler.getConfig("security").getBoolean("security.default.authorizer.activate", false);
				if (!isDefault) {
					throw new TorravioException(
							"BPM001",
							"PARA LA REGLA {0} NO SE PUEDE DETERMINAR EL USUARIO AUTORIZADOR, REVISAR DEFINICIÓN DE LA REGLA",
							new Object[] { pAssignmentRules.getPk()
									.getCreglaautorizacion() });
				}
				// REGLAORIGEN tells rule 366 which rule asked, and the subsystem and transaction
				// are passed as filters.
				pDetail.findFieldByNameCreate("REGLAORIGEN").setValue(
						pAssignmentRules.getPk().getCreglaautorizacion());
				Map<String, Object> filters = new HashMap<String, Object>();
				filters.put("CSUBSISTEMA", pDetail.getSubsystem());
				filters.put("CTRANSACCION", pDetail.getTransaction());
				authorizerUser = (String) RuleHelper.getInstance()
						.executeFilterRule(366, filters, pDetail)
						.get("USUARIOAUTORIZADOR");
			}
		}
		// The check runs on every path, including a user supplied through USUARIOBPM.
		verifySameUser(pDetail, authorizerUser, isNotify, pAssignmentRules);
		return authorizerUser;
	}

	/**
	 * An authorizer may not be the originator; notifications are exempt from this check.
	 */
	private void verifySameUser(Detail pDetail, String pAuthorizerUser,
			boolean isNotify, Tauthorizationrulestransaction pAssignmentRules) {

		if (!isNotify && (pDetail.getUser().compareTo(pAuthorizerUser) == 0)) {
			TrulesbpmKey trulesbpmkey = new TrulesbpmKey(
					pDetail.getLanguage(), pAssignmentRules.getPk()
							.getCreglaautorizacion(),
					ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
					Trulesbpm tBpmRule = (Trulesbpm) Helper.getBean(Trulesbpm.class, trulesbpmkey);
					throw new TorravioException(
							"RDL-008",
							"PARA LA REGLA {0}-{1} EL USUARIO AUTORIZADOR NO PUEDE SER IGUAL AL USUARIO ORIGINADOR ",
							new Object[] {
									pAssignmentRules.getPk()
											.getCreglaautorizacion(),
									tBpmRule.getDescripcion() });
		}
	}

	private List<String> obtainListAuthUsers(List<Tflowtransaction> pListFinalUser) {
		List<String> listAuthUsers = new ArrayList<String>();
		for (Tflowtransaction tFlowTransaction : pListFinalUser) {
			listAuthUsers.add(tFlowTransaction.getCusuario_autorizador());
		}
		return listAuthUsers;
	}

	/**
	 * Called after the flows are saved. When any authorizer was activated, it marks the Detail,
	 * hands it to workflow handling and ends the request with a commitable exception that lists
	 * the authorizers.
	 */
	private void validateResponse(Detail pDetail, List<Tflowtransaction> pListFlowAuth)
			throws Exception {
		if (!pListFlowAuth.isEmpty()) {
			pDetail.findFieldByNameCreate("WORKFLOW_REQUIRED_AUTHORIZATION").setValue("1");
			ProcessorHelper.getInstance().manageWorkFlow(pDetail);
			List<String> listAuthUsers = obtainListAuthUsers(pListFlowAuth);
			boolean isOk = PropertiesHandler.getConfig("security").getBoolean("security.default.ok.message", false);
			// The security.default.ok.message setting chooses the code. The template stops at
			// "({0}", so the closing parenthesis is appended to the argument.
			throw new TorravioCommitableException((isOk) ? "OK-BPM035" : "BPM035",
					"SE HA INICIADO EL PROCESO DE AUTORIZACIÓN, AUTORIZADORES({0}",
					new Object[] { obtainNameAuth(listAuthUsers) + ")" });
		}
	}

	/**
	 * Builds "CÓDIGO:u1 NOMBRE:n1, CÓDIGO:u2 NOMBRE:n2". The name stays the user code when the
	 * user has no cpersona or the person row is missing.
	 */
	public String obtainNameAuth(List<String> pUsersAuth) {
		String name;
		String usersName = "";
		for (String user : pUsersAuth) {
			name = user;
			TuserKey tuserkey = new TuserKey(user,ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
			Tuser tuser = (Tuser) Helper.getBean(Tuser.class, tuserkey);
			if (tuser.getCpersona() != null) {
				TpersonKey tpersonkey = new TpersonKey(tuser.getCpersona(),ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
				Tperson tperson = (Tperson) Helper.getBean(Tperson.class, tpersonkey);
				name = (tperson != null) ? tperson.getNombrelegal() : name;
			}

			usersName = StringUtils.isNotEmpty(usersName) ? usersName + ", "
					: usersName;
			usersName = usersName + "CÓDIGO:" + user + " NOMBRE:" + name;
		}
		return usersName;
	}

	/**
	 * Turns the predecessor text into numbers: "2,4" gives [2, 4], and a null column gives an
	 * empty list.
	 */
	public List<Integer> obtainPredecessorForAuthorization(String pSubsystem,
			String pTransaction, String pTransactionVersion, Integer pRuleNumber)
			throws Exception {
		List<Integer> listRuleNumber = new ArrayList<Integer>();
		String predecessorRules = obtainPredecessorAuthorization(pSubsystem,
				pTransaction, pTransactionVersion, pRuleNumber);
		if (predecessorRules != null) {
			String[] predecessorOrder = predecessorRules.split(",");
			for (int i = 0; i < predecessorOrder.length; i++) {
				Integer ruleNumber = (Integer) BeanManager.convertObject(
						predecessorOrder[i], Integer.class);
				listRuleNumber.add(ruleNumber);
			}
		}
		return listRuleNumber;
	}

	public String obtainPredecessorAuthorization(String pSubsystem,
			String pTransaction, String pVersion, Integer pRuleNumber)
			throws Exception {
		UtilHB utilHB = new UtilHB(
				AuthorizationHelper.HQL_OBTAIN_PREDECESSOR_AUTHORIZATION);
		utilHB.setString(AuthorizationHelper.CSUB, pSubsystem);
		utilHB.setString(AuthorizationHelper.CTRX, pTransaction);
		utilHB.setString(AuthorizationHelper.VERSIONTRX, pVersion);
		utilHB.setInteger("creglaaut", pRuleNumber);
		utilHB.setTimestamp(AuthorizationHelper.FHASTA,
				ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
		utilHB.setReadonly(true);
		return (String) utilHB.getObject();
	}

	/**
	 * Returns true when every predecessor rule is satisfied. A rule counts when it has no flow for
	 * the message, or its flow is AUTORIZADO or MAILSEND.
	 */
	public boolean verifyPredecessorAuthorization(List<Integer> pListRulesNumber, String pSubsystem, String pTransaction,
			String pMessageId, MultiMap pFlowsTransaction) throws Exception {
		Integer totalCount = pListRulesNumber.size();
		Integer count = 0;
		Boolean isValidPredecessor = false;
		for (Integer ruleNumber : pListRulesNumber) {
			// A 0 entry sets the result to true and is not counted, so any list that contains 0
			// returns true whatever the other entries find.
			if (ruleNumber.compareTo(0) == 0) {
				isValidPredecessor = true;
				continue;
			}
			boolean isIntoFlowList = verifyRuleIntoListFlows(
					pFlowsTransaction, ruleNumber);
			// A predecessor that is still among the flows in pFlowsTransaction stops the loop. For
			// [3, 5] with rule 3 in the map, the count stays below 2 and the result is false.
			if (isIntoFlowList) {
				break;
			}
			Tflowtransaction tFlowTransaction = AuthorizationHelper
					.getInstance().getAuthorizationMsjRule(pSubsystem,
							pTransaction, pMessageId, ruleNumber);
			if (tFlowTransaction == null
					|| (tFlowTransaction.getCestatusflujo().compareTo(StatusFlowTypes.AUTORIZADO.getStatus()) == 0
							|| (tFlowTransaction.getCestatusflujo().compareTo(StatusFlowTypes.MAILSEND.getStatus())) == 0)) {
				count += 1;
			}
		}
		// For [3, 5] with both rules satisfied, the count reaches 2 and the predecessors are met.
		if (totalCount.compareTo(count) == 0) {
			isValidPredecessor = true;
		}
		return isValidPredecessor;
	}

	/**
	 * Scans the flows of every type, not only the type being activated.
	 */
	private boolean verifyRuleIntoListFlows(MultiMap pFlowsTransaction,
			Integer pRuleNumber) {
		boolean isIntoListFlow = false;
		if (!pFlowsTransaction.isEmpty()) {
			for (Object flow : pFlowsTransaction.values()) {
				Tflowtransaction tflowtransaction = (Tflowtransaction) flow;
				if (tflowtransaction.getCreglaautorizacion().compareTo(pRuleNumber) == 0) {
					isIntoListFlow = true;
					break;
				}
			}
		}
		return isIntoListFlow;
	}

	/**
	 * Finds one message's current flow for a given rule; a null result is read by
	 * verifyPredecessorAuthorization as a satisfied predecessor.
	 */
	private final String HQL_AUTORIZACION_RULE = " from com.torravio.hb.persistence.flow.Tflowtransaction tf where "
			+ "tf.csubsistema=:vsubsystem and tf.ctransaccion=:vtransaction "
			+ "and tf.pk.numeromensaje=:vmessageid and "
			+ "tf.creglaautorizacion=:vrulenumber and tf.pk.fhasta=:vexpiratedate";

	public Tflowtransaction getAuthorizationMsjRule(String pSubSystem,
			String pTransaction, String pMessageId, Integer pRuleNumber)
			throws Exception {
		UtilHB utilHB = new UtilHB();
		utilHB.setSentence(HQL_AUTORIZACION_RULE);
		utilHB.setString("vsubsystem", pSubSystem);
		utilHB.setString("vtransaction", pTransaction);
		utilHB.setString("vmessageid", pMessageId);
		utilHB.setInteger("vrulenumber", pRuleNumber);
		utilHB.setTimestamp("vexpiratedate",
				ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
		utilHB.setReadonly(true);
		return (Tflowtransaction) utilHB.getObject();
	}

	private static final String HQL_FIND_ID_PERSON = "select tp.identificacion from com.torravio.hb.persistence.person.Tperson tp where "
			+ "tp.pk.cpersona=:vcpersona and tp.pk.fhasta=:vfhasta ";

	/**
	 * {0} is replaced by the optional conditions built in validateInstanceFlow; the status list
	 * finds flows that are still open for the same rule and transaction.
	 */
	private static final String HQL_VALIDATE_INSTANCE_FLOW = " from com.torravio.hb.persistence.flow.Tflowtransaction tf where "
			+ "tf.pk.fhasta=:vfhasta and tf.cestatusflujo in ('ING', 'ACT', 'PAU') and "
			+ "tf.creglaautorizacion=:vcreglaautorizacion and tf.csubsistema=:vcsubsistema "
			+ "and tf.ctransaccion=:vctransaccion{0} ";

	private static final String HQL_DESC_REGLA = "select tar.descripcion from "
			+ "com.torravio.hb.persistence.rule.Tauthorizationrules tar where "
			+ "tar.pk.creglaautorizacion=:creglaautorizacion and tar.pk.fhasta=:fhasta";

	/**
	 * Open flows ('ACT' or 'PAU') started by a given user; optional filters are appended in
	 * obtainPendingAuthorizationFlow.
	 */
	private static final String HQL_AUTORIZACIONFLUJO = " from com.torravio.hb.persistence.flow.Tflowtransaction "
			+ "tf where tf.cusuario_movimiento=:vcusuario and tf.cestatusflujo "
			+ "in ('ACT', 'PAU') and tf.pk.fhasta=:vfhasta ";

	/**
	 * Entry point for a new request. It runs the "0" rules, which can create authorizations or run
	 * the transaction at once, and then the "1" rules as plain notifications.
	 */
	public boolean executeEvaluationRules(Detail pDetail) throws Exception {
		String subsystem = pDetail.getSubsystem();
		String transaction = pDetail.getTransaction();
		String version = pDetail.getVersion();
		List<Tauthorizationrulestransaction> listAssignmentRules = getRulesTransaccion(
				subsystem, transaction, version, "0");
		MultiMap flowsTransaction = MultiValueMap.decorate(new HashMap());
        
		boolean executeOnBpm = PropertiesHandler.getConfig("workflow").getBoolean("com.torravio.workflow.EJECUTAR_EN_BPM", false);
                
		// This reduces to: run when "0" rules exist or the workflow EJECUTAR_EN_BPM setting is
		// true. With the setting on and no rules, processPosEvaluation finds no authorization and
		// runs the transaction directly.
		if ((!listAssignmentRules.isEmpty() && !executeOnBpm) || executeOnBpm) {
			processRuleTransaction(pDetail, listAssignmentRules,
					flowsTransaction);
			processPosEvaluation(pDetail, flowsTransaction);
		}
		listAssignmentRules = getRulesTransaccion(subsystem, transaction,
				version, "1");
		// The "1" rules run only when the first pass created no flows. When authorizations were
		// activated, validateResponse has already thrown, so this point is never reached.
		if (!listAssignmentRules.isEmpty() && flowsTransaction.isEmpty()) {
			flowsTransaction.clear();
			List<Tflowtransaction> listFlowMail = new ArrayList<Tflowtransaction>();
			processRuleTransaction(pDetail, listAssignmentRules,flowsTransaction);
			listFlowMail.addAll(getFlowsByType(flowsTransaction, AuthorizationsTypes.NOTIFICACION.getEvent()));
			notifyFlowTransaction(pDetail, listFlowMail, "");
		}
		return true;
	}

	/**
	 * Saves the Detail as XML under its message number, followed by every flow in the map.
	 * obtainMainDetailFlow depends on this row, and no message row is written for an empty map.
	 */
	private void saveTflowMessage(Detail pDetail, MultiMap pFlowsTransaction)
			throws Exception {
		if (!pFlowsTransaction.isEmpty()) {
			Clob msgData = (Clob) BeanManager.convertObject(pDetail.toXml(),
					Clob.class);
			Tflowmessage tflowmessage = new Tflowmessage(pDetail.getMessageId());
			tflowmessage.setMensaje(msgData);
			Helper.getSession().save(tflowmessage);
			for (Object flow : pFlowsTransaction.values()) {
				Tflowtransaction tflowtransaction = (Tflowtransaction) flow;
				Helper.save(tflowtransaction);
			}
		}
	}

	/**
	 * Runs the "1" rules for a Detail and sends each resulting notification; unlike
	 * executeEvaluationRules, it does not check for earlier flows.
	 */
	public void verifyPendingNotify(Detail pDetail) throws Exception {
		List<Tauthorizationrulestransaction> assignmentRulesList = getRulesTransaccion(
				pDetail.getSubsystem(), pDetail.getTransaction(),
				pDetail.getVersion(), "1");
		if (!assignmentRulesList.isEmpty()) {
			MultiMap flowsTransaction = MultiValueMap.decorate(new HashMap());
			processRuleTransaction(pDetail, assignmentRulesList, flowsTransaction);
			notifyFlowTransaction(pDetail, getFlowsByType(flowsTransaction, AuthorizationsTypes.NOTIFICACION.getEvent()), "");
		}
	}

	/**
	 * Sends the notifications that have no unmet predecessors. Then, when no authorization
	 * applies, it runs the transaction; otherwise it activates the first authorizers.
	 */
	private void processPosEvaluation(Detail pDetail, MultiMap pFlowsTransaction) throws Exception {
		List<Tflowtransaction> listFinalUserMail = obtainListWithOutPredecessor(pFlowsTransaction, StatusFlowTypes.MAILSEND.getStatus(), AuthorizationsTypes.NOTIFICACION.getEvent());
		notifyFlowTransaction(pDetail, listFinalUserMail, "");
		// The transaction runs at once only when there is no authorization flow and the request is
		// not a batch. It runs with executedBy BPM, which is set back to FORMULARIO afterwards.
		if (!pDetail.isBatch() && getFlowsByType(pFlowsTransaction, AuthorizationsTypes.AUTORIZACION.getEvent()).isEmpty()) {
			pDetail.setExecutedBy(EjecutadoPor.BPM.getValue());
			RequestProcessorEmbedded rpe = new RequestProcessorEmbedded(pDetail);
			pDetail = rpe.process();
			// These two fields are set on the Detail that process() returned, which is held in the
			// local pDetail.
			pDetail.findFieldByNameCreate("NOPROCESSPOSFINANCIAL").setValue("1");
			pDetail.setExecutedBy(EjecutadoPor.FORMULARIO.getValue());
			Helper.flushTransaction();
		} else {
			List<Tflowtransaction> listFinalFlowAuth = obtainListWithOutPredecessor(pFlowsTransaction,
					StatusFlowTypes.ACTIVATED.getStatus(),
					AuthorizationsTypes.AUTORIZACION.getEvent());
			// The notices are sent before saveTflowMessage, but the Detail is passed directly, so
			// they do not need the stored copy.
			processListFlowTransaction(pDetail, listFinalFlowAuth, false, "");
			saveTflowMessage(pDetail, pFlowsTransaction);
			validateResponse(pDetail, listFinalFlowAuth);
		}
	}

	private void processRuleTransaction(Detail pDetail,
			List<Tauthorizationrulestransaction> pListAssignmentRules,
			MultiMap pFlowsTransaction) throws Exception {
		for (Tauthorizationrulestransaction tAuthAssignmentRules : pListAssignmentRules) {
			Integer ruleNumber = tAuthAssignmentRules.getPk()
					.getCreglaautorizacion();
			processByRuleTransaction(pDetail, tAuthAssignmentRules, ruleNumber,
					pFlowsTransaction);
		}
	}
    
	/**
	 * Evaluates one assignment rule and, when it matches, adds a notification or authorization
	 * flow or rejects the request.
	 */
	private void processByRuleTransaction(Detail pDetail,
			Tauthorizationrulestransaction pAssignmentRules,
			Integer pRuleNumber, MultiMap pFlowsTransaction) throws Exception {
		// This clearing, followed by the two flags, has to happen before isAccomplishRule, so that
		// the rule sees only its own inputs.
		cleanBpmFields(pDetail);
		addFieldRuleAuthorizations(pDetail, pAssignmentRules);
		boolean isAccomplishRule = RuleHelper.getInstance().isAccomplishRule(
				pRuleNumber, pDetail);
		if (isAccomplishRule) {
			verifyDeprecateFields(pDetail);
			// The event comes from EVENTOBPM when the rule set it, and otherwise from the rule
			// row's numeroregla.
			AuthorizationsTypes eventAuth = obtainAuthorizationEvent(
					pAssignmentRules.getNumeroregla(),
					pDetail.findFieldByNameCreate(AuthorizationHelper.EVENTOBPM).getStringValue());
			switch (eventAuth) {
			case NOTIFICACION:
				String userNotify = obtainAuthorizationUser(pDetail, pAssignmentRules, true);
                
				// A recipient that looks like an email address is moved into MAILBPM, and the flow
				// is recorded under the originator's user code.
				boolean isMailAddress = isMailAddress(userNotify);
				if (isMailAddress) {
					pDetail.findFieldByNameCreate(AuthorizationHelper.MAILBPM).setValue(userNotify);
					userNotify = pDetail.getUser();
				}
				addFlowToList(pDetail, StatusFlowTypes.MAILNOTIFICACIONING.getStatus(), AuthorizationsTypes.NOTIFICACION.getEvent(), pRuleNumber, userNotify, pFlowsTransaction);
				break;
			case AUTORIZACION:
				String authorizationUser = obtainAuthorizationUser(pDetail,
						pAssignmentRules, false);
				addFlowToList(pDetail, StatusFlowTypes.INGRESADO.getStatus(),
						AuthorizationsTypes.AUTORIZACION.getEvent(),
						pRuleNumber, authorizationUser, pFlowsTransaction);
				break;
			// An automatic rejection throws BPM036 with the rule's description, which stops the
			// remaining rules.
			case NEGACION:
				TrulesbpmKey tRulesBpmkey = new TrulesbpmKey(
						pDetail.getLanguage(), pRuleNumber,
						ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
                Trulesbpm tRulesBpm = (Trulesbpm) Helper.getBean(Trulesbpm.class, tRulesBpmkey);
				throw new TorravioException("BPM036",
						"TRANSACCIÓN NEGADA AUTOMÁTICAMENTE REGLA {0}-{1}",
						new Object[] { pRuleNumber, tRulesBpm.getDescripcion() });
			default:
				break;
			}
		}
	}
    
	/**
	 * Builds a flow for the message and adds it to the map under pType; nothing is saved until
	 * saveTflowMessage runs.
	 */
	private void addFlowToList(Detail pDetail, String pStatus, Integer pType, Integer pRuleNumber, String pAuthUser, MultiMap pFlowsTransaction)
			throws Exception {
		// The first flow of a message makes sure a Tflowmessageid row exists and flushes it,
		// before any flow refers to that message number.
		if (pFlowsTransaction.isEmpty()) {
			Tflowmessageid tFlowmessageId = (Tflowmessageid) Helper.getBean(Tflowmessageid.class, pDetail.getMessageId());
			if (tFlowmessageId == null) {
				tFlowmessageId = new Tflowmessageid(pDetail.getMessageId());
                Helper.save(tFlowmessageId);
                Helper.flushTransaction();
			}
		}
		// The sequence counts flows of every type in the map plus one, so successive flows get 1,
		// 2, 3 whichever type they are.
		Long sequenceFlow = Long.valueOf(pFlowsTransaction.values().size() + 1);
		TflowtransactionKey tFlowKey = new TflowtransactionKey(pDetail.getMessageId(), sequenceFlow,ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
		Tflowtransaction tFlowAuthorizations = new Tflowtransaction(tFlowKey, ApplicationDates.getDBTimestamp(), ApplicationDates.getDBTimestamp(), pDetail.getAccountingDate(), pStatus, pRuleNumber);
		tFlowAuthorizations.setCoficina_origen(pDetail.getOriginOffice());
		tFlowAuthorizations.setCpersona_compania(pDetail.getCompany());
		tFlowAuthorizations.setCsubsistema(pDetail.getSubsystem());
		tFlowAuthorizations.setCsucursal_origen(pDetail.getOriginBranch());
		tFlowAuthorizations.setCterminal(pDetail.getTerminal());
		tFlowAuthorizations.setCtransaccion(pDetail.getTransaction());
		String descriptionRule = obtainDescriptionRule(pRuleNumber);
		tFlowAuthorizations.setResultado(descriptionRule);
		tFlowAuthorizations.setSesion(pDetail.getSessionid());
		tFlowAuthorizations.setVersiontransaccion(pDetail.getVersion());
		tFlowAuthorizations.setCusuario_movimiento(pDetail.getUser());
		tFlowAuthorizations.setCusuario_autorizador(pAuthUser);
		// May throw when an open flow for the same rule and key values exists, in which case the
		// flow is not added.
		completeDataFromRuleDetail(pDetail, tFlowAuthorizations);
		pFlowsTransaction.put(pType, tFlowAuthorizations);
	}

	/**
	 * Rule 333 returns, for each flow column, the name of the Detail field that holds its value.
	 * Rule 332 then names the columns that identify a duplicate flow.
	 */
	private void completeDataFromRuleDetail(Detail pDetail, Tflowtransaction pFlowTransaction) throws Exception {
		HashMap<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("SUBSISTEMA", pFlowTransaction.getCsubsistema());
		parameters.put("TRANSACCION", pFlowTransaction.getCtransaccion());

		Map<String, Object> resultados = RuleHelper.getInstance().executeRule(333, parameters);

		addDocumentToFlow(pDetail, pFlowTransaction, resultados);
		addPersonIdToFlow(pDetail, pFlowTransaction, resultados);
		addAccountToFlow(pDetail, pFlowTransaction, resultados);
		addSoliciteToFlow(pDetail, pFlowTransaction, resultados);
		addCurrencyToFlow(pDetail, pFlowTransaction, resultados);
		addAmountToFlow(pDetail, pFlowTransaction, resultados);
		// Failing to find the main person is logged and does not stop the flow.
		try {
			findMainPerson(pDetail, pFlowTransaction);
		} catch (Exception e) {
			log.error("ERROR", e);
		}
		try {
			resultados = RuleHelper.getInstance().executeRule(332, parameters);           
		} catch (TorravioException e) {
			// RUL002 from rule 332 is raised as BPM000. Other TorravioExceptions from it are raised
			// as they are.
			if ("RUL002".equals(e.getCode())) {
				throw new TorravioException("BPM000","LA REGLA 332-CAMPOS_PARA_VALIDAR_INSTANCIA_FLUJO ES NECESARIA PARA EL CONTROL DE FLUJOS DE AUTORIZACIÓN",new Object[] {});
			}
			throw e;
		}
		// This check runs after every column is filled, since the duplicate query binds the flow's
		// own values.
		validateInstanceFlow(resultados, pFlowTransaction, pDetail.getLanguage());               
	}

	/**
	 * Fills cpersona from the Detail when rule 333 did not, then checks it against the person
	 * table.
	 */
	private void findMainPerson(Detail pDetail, Tflowtransaction pFlowTransaction) {
		if (pFlowTransaction.getCpersona() == null) {
			pFlowTransaction.setCpersona(setMainPerson(pDetail, "CPERSONA_CLIENTE", CPERSONA));
		}
		// A cpersona with no current person row is cleared. Otherwise numerodocumento is
		// overwritten with the person's identificacion, replacing any value from
		// addDocumentToFlow.
		if (pFlowTransaction.getCpersona() != null) {
			UtilHB utilHB = new UtilHB(HQL_FIND_ID_PERSON);
			utilHB.setInteger("vcpersona", pFlowTransaction.getCpersona());
			utilHB.setTimestamp(AuthorizationHelper.VFHASTA, ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
			Object objectId = utilHB.getObject();
			if (objectId == null) {
				pFlowTransaction.setCpersona(null);
			} else {
				pFlowTransaction.setNumerodocumento((String) BeanManager.convertObject(objectId, String.class));
			}
		}
	}
    
	/**
	 * Search order: header pField1, header pField2, the tables for pField1, then the tables for
	 * pField2; the first non-null wins.
	 */
	private Integer setMainPerson(Detail pDetail, String pField1, String pField2) {
		Integer value = pDetail.findFieldByNameCreate(pField1).getIntegerValue();
		if (value == null) {
			value = pDetail.findFieldByNameCreate(pField2).getIntegerValue();
			if (value == null) {
				value = findIdByField(pDetail, pField1);
				if (value == null) {
					value = findIdByField(pDetail, pField2);
				}
			}			
		}
		return value;
	}

	/**
	 * Tables are visited in the Detail's order, and the first non-null value found ends the
	 * search.
	 */
	private Integer findIdByField(Detail pDetail, String pField) {
		Integer value = null;
		for (Table table : pDetail.getTables()) {
			// only the first record of each table is inspected
			Iterator<Record> iterator = table.getRecords().iterator();
			if (iterator.hasNext()) {
				Record record = iterator.next();
				value = record.findFieldByNameCreate(pField).getIntegerValue();
			}
			if (value != null) {
				break;
			}
		}
		return value;
	}

	/**
	 * Each rule-332 key whose value is "X" adds one condition. With CPERSONA and CCUENTA set to
	 * "X", the query gets " and tf.cpersona=:vcpersona " and " and tf.ccuenta=:vcuenta ". An empty
	 * map skips the check.
	 */
	private void validateInstanceFlow(Map<String, Object> pResultsMap, Tflowtransaction pFlowTransaction, String pLanguage) {
		if (!pResultsMap.isEmpty()) {
			String validateHql = "";
			validateHql = validateHql.concat(verifyAddPersonId(pResultsMap));
			validateHql = validateHql.concat(verifyAddAccount(pResultsMap));
			validateHql = validateHql.concat(verifyAddDocument(pResultsMap));
			validateHql = validateHql.concat(verifyAddSolicitude(pResultsMap));
			UtilHB utilhb = new UtilHB(HQL_VALIDATE_INSTANCE_FLOW.replaceAll("\\{0\\}", validateHql));
			verifyInstanceFlow(utilhb, pResultsMap, pFlowTransaction, pLanguage);
		}
	}

	/**
	 * Binds exactly the parameters whose conditions validateInstanceFlow added; the "X" tests here
	 * must match those in the verifyAdd methods.
	 */
	private void verifyInstanceFlow(UtilHB pUtilHb, Map<String, Object> pResultsMap, Tflowtransaction pFlowTransaction, String pLanguage) {
		pUtilHb.setInteger("vcreglaautorizacion", pFlowTransaction.getCreglaautorizacion());
		pUtilHb.setString("vcsubsistema", pFlowTransaction.getCsubsistema());
		pUtilHb.setString("vctransaccion", pFlowTransaction.getCtransaccion());
		pUtilHb.setTimestamp(AuthorizationHelper.VFHASTA, ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
		
		if (pResultsMap.get("CPERSONA") != null && "X".equals(pResultsMap.get("CPERSONA"))) {
			// A null column is bound as -1, or as "EMPTY" for text columns, so every parameter
			// named in the query gets a value.
			pUtilHb.setInteger("vcpersona", pFlowTransaction.getCpersona() == null ? -1 : pFlowTransaction.getCpersona());
		}
		
		if (pResultsMap.get("CCUENTA") != null && "X".equals(pResultsMap.get("CCUENTA"))) {
			pUtilHb.setString("vcuenta", pFlowTransaction.getCcuenta() == null ? "EMPTY" : pFlowTransaction.getCcuenta());
		}
        
		if (pResultsMap.get("NUMERODOCUMENTO") != null && "X".equals(pResultsMap.get("NUMERODOCUMENTO"))) {
			pUtilHb.setString("vnumerodocumento", pFlowTransaction.getNumerodocumento() == null ? "EMPTY" : pFlowTransaction.getNumerodocumento());
		}
        
		if (pResultsMap.get("CSOLICITUD") != null && "X".equals(pResultsMap.get("CSOLICITUD"))) {
			pUtilHb.setLong("vcsolicitud", pFlowTransaction.getCsolicitud() == null ? -1 : pFlowTransaction.getCsolicitud());
		}
		// Any match means an open flow already exists for the same rule and key values, and
		// sendMessageError throws.
		List<Tflowtransaction> listFlows = pUtilHb.getList(false);
		if (!listFlows.isEmpty()) {
			sendMessageError(listFlows.get(0), pLanguage);
		}
	}

	/**
	 * Appends whichever key values the existing flow has to the message. It then throws BPM001
	 * with the rule number, rule description, subsystem and transaction as arguments.
	 */
	private void sendMessageError(Tflowtransaction pFlowTransaction,
			String pLanguage) {
		String message = "YA EXISTE UNA SOLICITUD DE AUTORIZACIÓN PENDIENTE PARA LA REGLA {0}-{1} TRX {2}-{3}";
		if (pFlowTransaction.getCpersona() != null) {
			TpersonKey tpersonKey = new TpersonKey(pFlowTransaction.getCpersona(), ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
			Tperson tperson = (Tperson) Helper.getBean(Tperson.class,tpersonKey);
			message = message.concat(MessageFormat.format(", IDENTIFICACION {0}",tperson.getIdentificacion()));
		}
		if (pFlowTransaction.getCsolicitud() != null) {
			message = message.concat(MessageFormat.format(", SOLICITUD {0}",String.valueOf(pFlowTransaction.getCsolicitud())));
		}
		if (pFlowTransaction.getNumerodocumento() != null) {
			message = message.concat(MessageFormat.format(", NUMERODOCUMENTO {0}",pFlowTransaction.getNumerodocumento()));
		}
		if (pFlowTransaction.getCcuenta() != null) {
			message = message.concat(MessageFormat.format(", CUENTA {0}",pFlowTransaction.getCcuenta()));
		}
		TrulesbpmKey tRulesBpmKey = new TrulesbpmKey(pLanguage,pFlowTransaction.getCreglaautorizacion(),ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
        Trulesbpm tRulesBpm = (Trulesbpm) Helper.getBean(Trulesbpm.class, tRulesBpmKey);           
		throw new TorravioException("BPM001", message,new Object[] {pFlowTransaction.getCreglaautorizacion(),tRulesBpm.getDescripcion(),pFlowTransaction.getCsubsistema(),pFlowTransaction.getCtransaccion()});
	}

	private String verifyAddPersonId(Map<String, Object> pResultsMap) {
		String hqlValidate = "";
		if (pResultsMap.get("CPERSONA") != null && "X".equals(pResultsMap.get("CPERSONA"))) {
			hqlValidate = hqlValidate.concat(" and tf.cpersona=:vcpersona ");
		}
		return hqlValidate;
	}
    
	private String verifyAddAccount(Map<String, Object> pResultsMap) {
		String hqlValidate = "";
		if (pResultsMap.get("CCUENTA") != null && "X".equals(pResultsMap.get("CCUENTA"))) {
			hqlValidate = hqlValidate.concat(" and tf.ccuenta=:vcuenta ");
		}
		return hqlValidate;
	}
	private String verifyAddDocument(Map<String, Object> pResultsMap) {
		String hqlValidate = "";
		if (pResultsMap.get("NUMERODOCUMENTO") != null && "X".equals(pResultsMap.get("NUMERODOCUMENTO"))) {
			hqlValidate = hqlValidate.concat(" and tf.numerodocumento=:vnumerodocumento ");
		}
		return hqlValidate;
	}
	private String verifyAddSolicitude(Map<String, Object> pResultsMap) {
		String hqlValidate = "";
		if (pResultsMap.get("CSOLICITUD") != null && "X".equals(pResultsMap.get("CSOLICITUD"))) {
			hqlValidate = hqlValidate.concat(" and tf.csolicitud=:vcsolicitud ");
		}
		return hqlValidate;
	}

	/**
	 * In each add method, the rule-333 value is the name of a Detail field, and that field's value
	 * is copied into the flow column.
	 */
	private void addAmountToFlow(Detail pDetail,
			Tflowtransaction pFlowTransaction, Map<String, Object> pResultsMap)
			throws Exception {
		if (pResultsMap.get("MONTO") != null) {
			pFlowTransaction.setMonto(pDetail.findFieldByNameCreate(
					(String) pResultsMap.get("MONTO")).getBigDecimalValue());
		}
	}
	private void addCurrencyToFlow(Detail pDetail,
			Tflowtransaction pFlowTransaction, Map<String, Object> pResultsMap) {
		if (pResultsMap.get("CMONEDA") != null) {
			pFlowTransaction.setCmoneda(pDetail.findFieldByNameCreate(
					(String) pResultsMap.get("CMONEDA")).getStringValue());
		}
	}
	private void addSoliciteToFlow(Detail pDetail,
			Tflowtransaction pFlowTransaction, Map<String, Object> pResultsMap) {
		if (pResultsMap.get("CSOLICITUD") != null) {
			pFlowTransaction.setCsolicitud(pDetail.findFieldByNameCreate(
					(String) pResultsMap.get("CSOLICITUD")).getLongValue());
		}
	}

	private void addAccountToFlow(Detail pDetail,
			Tflowtransaction pFlowTransaction, Map<String, Object> pResultsMap) {
		if (pResultsMap.get("CCUENTA") != null) {
			pFlowTransaction.setCcuenta(pDetail.findFieldByNameCreate(
					(String) pResultsMap.get("CCUENTA")).getStringValue());
		}
	}
	private void addDocumentToFlow(Detail pDetail,
			Tflowtransaction pFlowTransaction, Map<String, Object> pResultsMap) {
		if (pResultsMap.get("NUMERODOCUMENTO") != null) {
			pFlowTransaction.setNumerodocumento(pDetail
					.findFieldByNameCreate(
							(String) pResultsMap.get("NUMERODOCUMENTO"))
					.getStringValue());
		}
	}
	private void addPersonIdToFlow(Detail pDetail,
			Tflowtransaction pFlowTransaction, Map<String, Object> pResultsMap) {
		if (pResultsMap.get("CPERSONA") != null) {
			pFlowTransaction.setCpersona(pDetail.findFieldByNameCreate(
					(String) pResultsMap.get("CPERSONA")).getIntegerValue());
		}
	}

	/**
	 * Returns the rule's description, which is stored in the flow's resultado.
	 */
	private String obtainDescriptionRule(Integer pRuleNumber) throws Exception {
		UtilHB utilHB = new UtilHB();
		utilHB.setSentence(HQL_DESC_REGLA);
		utilHB.setInteger("creglaautorizacion", pRuleNumber);
		utilHB.setTimestamp(AuthorizationHelper.FHASTA,
				ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
		utilHB.setReadonly(true);
		return (String) utilHB.getObject();
	}

	private boolean isMailAddress(String pData) {
		return Pattern.matches(".*@.*\\..*", pData);
	}

	/**
	 * Each BPM field that is still null takes the value of its legacy field; fields already set
	 * are left alone.
	 */
	public void verifyDeprecateFields(Detail pDetail) {
		setValueField(pDetail, AuthorizationHelper.EVENTOBPM,
				AuthorizationHelper.AUTH_ESTADO_RULE);
		// MENSAJEBPM is tried with _MESSAGE_ and then with _MESSAGE, so _MESSAGE_ wins whenever
		// both are set.
		setValueField(pDetail, AuthorizationHelper.MENSAJEBPM,
				AuthorizationHelper.MESSAGE_RULE);
		setValueField(pDetail, AuthorizationHelper.MENSAJEBPM,
				AuthorizationHelper.MESSAGE_RULE_AUX);
		setValueField(pDetail, AuthorizationHelper.USUARIOBPM,
				AuthorizationHelper.USER_NOTIFY_RULE);
		setValueField(pDetail, AuthorizationHelper.ASUNTOBPM,
				AuthorizationHelper.SUBJECT_RULE);               
	}
    
	private void setValueField(Detail pDetail, String pFieldBpm, String pFieldDeprecate) {
		Object value = pDetail.findFieldByNameCreate(pFieldBpm).getValue();
		if (value == null) {
			pDetail.findFieldByNameCreate(pFieldBpm).setValue(pDetail.findFieldByNameCreate(pFieldDeprecate).getValue());
		}
	}
    
	/**
	 * Turns the EVENTOBPM text into an event number by replacing each type's regex with its
	 * number, then looks up the type.
	 */
	private AuthorizationsTypes obtainAuthorizationEvent(Integer pRuleNumber, String pRegexEvent) throws Exception {
		Integer event = pRuleNumber;
		if (!StringUtils.isEmpty(pRegexEvent)) {
			validEventRegex(pRuleNumber, pRegexEvent);
			pRegexEvent = eventRegex(AuthorizationsTypes.NOTIFICACION.getregexEvent(), AuthorizationsTypes.NOTIFICACION.getEvent(), pRegexEvent);
			pRegexEvent = eventRegex(AuthorizationsTypes.AUTORIZACION.getregexEvent(), AuthorizationsTypes.AUTORIZACION.getEvent(), pRegexEvent);
			pRegexEvent = eventRegex(AuthorizationsTypes.NEGACION.getregexEvent(), AuthorizationsTypes.NEGACION.getEvent(), pRegexEvent);
			pRegexEvent = eventRegex(AuthorizationsTypes.EXECUTERULE.getregexEvent(), AuthorizationsTypes.EXECUTERULE.getEvent(), pRegexEvent);
			// After the replacements the text has to be a plain integer; anything else fails with
			// NumberFormatException.
			event = Integer.valueOf(pRegexEvent);
		}            
		return AuthorizationsTypes.getAuthorizationsTypes(event);
	}
    
	/**
	 * The text is valid when replacing the ALLEVENTS regex leaves exactly "1".
	 */
	private void validEventRegex(Integer rule, String eventRegex) {
		boolean isValidEvent = eventRegex.replaceAll(AuthorizationsTypes.ALLEVENTS.getregexEvent(), "1").compareTo("1") == 0;
		if (!isValidEvent) {
			throw new TorravioException("BPM001","EL EVENTO \"{0}\" DE LA REGLA {1} NO ES VÁLIDO, POR FAVOR REVISAR DEFINICIÓN DE REGLA, EVENTOS VÁLIDOS {2}",new Object[] {eventRegex, rule, AuthorizationsTypes.ALLEVENTS.getregexEvent()});
		}
	}
    
	private String eventRegex(String pRegex, Integer pEvent, String pData) {
		return pData.replaceAll(pRegex, String.valueOf(pEvent));
	}
    
	/**
	 * Pages through a user's open flows, filtered by subsystem, transaction or day when those are
	 * given.
	 */
	public List<Tflowtransaction> obtainPendingAuthorizationFlow(String pUser, int pPage, int pRecordsByPage, String pSubsystem, String pTransaction, Date pFreal){
		UtilHB utilhb = new UtilHB();
		String sql = HQL_AUTORIZACIONFLUJO;
		if (pSubsystem != null) {
			sql+= "and tf.csubsistema=:csubsistema ";
		}
		if (pTransaction != null) {
			sql+= "and tf.ctransaccion=:ctransaccion ";
		}      
		// A given day D selects freal from D through D plus one day, both ends included.
		if (pFreal != null) {
			sql+= " and tf.freal>=:frealinicio and tf.freal<=:frealfin ";
		}        
        utilhb.setSentence(sql);
        utilhb.setString("vcusuario", pUser);
        utilhb.setTimestamp(AuthorizationHelper.VFHASTA, ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
        if (pSubsystem != null) {
            utilhb.setString("csubsistema", pSubsystem);
        }
        if (pTransaction != null) {
            utilhb.setString("ctransaccion", pTransaction);
        }       
        if (pFreal != null) {
        	utilhb.setDate("frealinicio", pFreal);
        	GregorianCalendar calendar = new GregorianCalendar();
        	calendar.setTime(pFreal);        	
        	calendar.add(Calendar.DAY_OF_YEAR, 1);
        	utilhb.setDate("frealfin", new Date(calendar.getTimeInMillis()));
        }   
        // Page and page size go to UtilHB, which applies them to the query.
        utilhb.setPage(pPage);
        utilhb.setRecordperpage(pRecordsByPage);
        return utilhb.getList(false);
    }

	/**
	 * Runs the stored request as BPM once an authorization passes, then marks the flow at
	 * pSequence AUTORIZADO.
	 */
	public void processPreAuthorizations(Detail pDetail, String pMessageId, Long pSequence) throws Exception {
		Detail originalDetail = obtainMainDetailFlow(pMessageId);
		originalDetail.setExecutedBy(EjecutadoPor.BPM.getValue());
		callRequestProcessorByAuth(pDetail, originalDetail);

		TflowtransactionKey tFlowKey = new TflowtransactionKey(pMessageId,pSequence, ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
		Tflowtransaction tFlowTransaction = (Tflowtransaction) Helper.getBean(Tflowtransaction.class, tFlowKey);
		// The copy taken before the status change is passed to Helper.update together with the
		// changed row.
		Tflowtransaction tFlowTransactionOld = (Tflowtransaction) tFlowTransaction.cloneMe();
		tFlowTransaction.setCestatusflujo(StatusFlowTypes.AUTORIZADO.getStatus());
		Helper.update(tFlowTransaction, tFlowTransactionOld);
	}
    
	/**
	 * The original Detail becomes both origin and session for the thread before it runs; its
	 * response is copied to the caller's Detail, and the session is flushed.
	 */
	public Detail callRequestProcessorByAuth(Detail pResponseDetail, Detail pOriginalDetail) throws Exception {
		RequestData.setOrigin(pOriginalDetail);
		RequestData.setSession(pOriginalDetail);
		RequestProcessorEmbedded rpe = new RequestProcessorEmbedded(pOriginalDetail);
		pOriginalDetail = rpe.process();
		pResponseDetail.setResponse(pOriginalDetail.getResponse());
		Helper.flushTransaction();
		return pOriginalDetail;
	}
    
	/**
	 * Rebuilds the Detail saved by saveTflowMessage. Clob positions start at 1, so getSubString(1,
	 * length) reads the whole text.
	 */
	public Detail obtainMainDetailFlow(String pMessageId) throws Exception {
		Tflowmessage tFlowMessage = (Tflowmessage) Helper.getBean(Tflowmessage.class,pMessageId);            
		Clob clob = tFlowMessage.getMensaje();            
		int tamano = (int) clob.length();            
		String detailorigen = clob.getSubString(1L, tamano);
		return new Detail(new XMLParser(detailorigen));
	}       

    /**
     * Native SQL that stamps fproceso on a user's notification rows for one message and company.
     */
    private static final String SQLQUERY_EXPIRENOTIFYUSER = "update TUSUARIONOTIFICACIONES tn set tn.fproceso=:vfproceso "
    		+ "where tn.cusuario=:vcusuario and "
    		+ "tn.cpersona_compania=:vcompany and "
    		+ "tn.numeromensaje=:vnumeromensaje ";

    /**
     * An empty or null user skips the update.
     */
    public void expireUserNotify(String pMessageId, String pUserAuth, Integer pCompany) {
        if (StringUtils.isNotEmpty(pUserAuth)) {
            org.hibernate.SQLQuery query = Helper.createSQLQuery(SQLQUERY_EXPIRENOTIFYUSER);
            query.setString("vcusuario", pUserAuth);
            query.setTimestamp("vfproceso", ApplicationDates.getDBTimestamp());
            query.setInteger("vcompany", pCompany);
            query.setString(AuthorizationHelper.VMESSAGEID, pMessageId);
            query.executeUpdate();
        }
    }

    /**
     * Reads the numeric value of a company system parameter from its current row.
     */
    public static String sqlNumero = "select tcps.VALORNUMERICO from tcompaniaparametrossistema tcps "
    		+ "where tcps.CPARAMETROSISTEMA=:name and tcps.CPERSONA_COMPANIA=:company and tcps.fhasta=:fhasta";
                                    
    /**
     * Counts active rule rows whose numeroregla equals an event number; existAssignmentByType only
     * tests for at least one.
     */
    private static final String HQL_RULES_COUNT_AUTHORIZATIONS = "select count(*) from com.torravio.hb.persistence.rule.Tauthorizationrulestransaction tart " +
	    		"where tart.pk.csubsistema=:csubsistema and tart.pk.ctransaccion=:ctransaccion and " +
	    		"tart.pk.versiontransaccion=:version and tart.pk.fhasta=:fhasta and tart.numeroregla=:vnumeroregla and tart.activado='1' ";
    
    private static final String HQL_LIST_WORKFLOW_AUTHORIZATION = "from com.torravio.hb.persistence.flow.Tflowtransaction tf " +
    		"where tf.pk.numeromensaje=:vnumeromensaje and tf.pk.fhasta=:vfhasta order by tf.pk.secuenciaflujo asc ";
    
    private static final String HQL_LIST_WORKFLOW_ACTIVE_AUTHORIZATION = "select tf.cusuario_autorizador from com.torravio.hb.persistence.flow.Tflowtransaction tf " +
			"where tf.pk.numeromensaje=:vnumeromensaje and tf.pk.fhasta=:vfhasta and tf.cestatusflujo='ACT' ";
    
	/**
	 * Returns a company's numeric parameter as an Integer, and throws GEN666 naming the parameter
	 * when no row exists.
	 */
	public Integer obtainParameterNumber(String pName, Integer pCompany) throws Exception {
		org.hibernate.SQLQuery sqlPNumero = Helper.getSession().createSQLQuery(sqlNumero);
		sqlPNumero.setString("name", pName);
		sqlPNumero.setInteger("company", pCompany);
		sqlPNumero.setTimestamp(AuthorizationHelper.FHASTA,
				ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
		Object num = sqlPNumero.uniqueResult();
		if (num == null) {
			throw new TorravioException(AuthorizationHelper.ERROR_CODE,
					AuthorizationHelper.ERROR_TEXT, new Object[] { pName });
		}
		return (Integer) BeanManager.convertObject(num, Integer.class);
	}

	/**
	 * Expires every current flow of the message except pSequence.
	 */
	public void expireFlowsWithOutSequence(String pMessageId, Long pSequence)
			throws Exception {
        
		List<Tflowtransaction> listTflowAuth = AuthorizationHelper.getInstance().obtainListFlowsWithOutSequence(pMessageId, pSequence);
		for (Tflowtransaction inactiveFlow : listTflowAuth) {
			Helper.expire(inactiveFlow);
		}
	}
    
	/**
	 * A null pType clears every Map-typed field of the class, which in this class is
	 * listAssignmentRules. Otherwise only the named field is cleared. An unknown name is logged as
	 * a warning.
	 */
	public void clean(String pType) {
		try {
			if (pType == null) {
				Field[] fs = this.getClass().getDeclaredFields();
				for (Field f : fs) {
					// Static fields ignore the object passed to get; non-Map fields such as the
					// logger and the strings are skipped.
					Object obj = f.get(this);
					if (obj instanceof Map) {
						Map m = (Map) obj;
						synchronized (m) {
							m.clear();
						}
					}
				}
			} else {
				Field f = this.getClass().getDeclaredField(pType);
				Object obj = f.get(this);
				if (obj instanceof Map) {
					Map m = (Map) obj;
					synchronized (m) {
						m.clear();
					}
				}
			}
		} catch (Exception e) {
			log.warn("No se pudo limpiar el cache de " + pType, e);
		}
	}

	/**
	 * Removes one cache entry. For listAssignmentRules, pKey has the form "0^01^1001^1".
	 */
	public void cleanKey(String pType, String pKey) {
		try {
			Field f = this.getClass().getDeclaredField(pType);
			Object obj = f.get(this);
			if (obj instanceof Map) {
				Map m = (Map) obj;
				synchronized (m) {
					m.remove(pKey);
				}
			}
		} catch (Exception e) {
			log.warn("No se pudo limpiar el cache de " + pType, e);
		}
	}

	private boolean existAssignmentByType(String pCsubsistema, String pCtransaccion,
			String pVersionTransaccion, Integer pType) {
		UtilHB utilHB = new UtilHB(HQL_RULES_COUNT_AUTHORIZATIONS);
		utilHB.setString("csubsistema", pCsubsistema);
		utilHB.setString("ctransaccion", pCtransaccion);
		utilHB.setString("version", pVersionTransaccion);
		utilHB.setInteger("vnumeroregla", pType);
		utilHB.setTimestamp(AuthorizationHelper.FHASTA, ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
		return ((Long) utilHB.getObject()).compareTo(1l) >= 0;
	}

	public boolean existAuthorizations(String pCsubsistema, String pCtransaccion,
			String pVersionTransaccion) {
		return existAssignmentByType(pCsubsistema, pCtransaccion,
				pVersionTransaccion, AuthorizationsTypes.AUTORIZACION.getEvent());
	}

	public boolean existNotification(String pCsubsistema, String pCtransaccion,
			String pVersionTransaccion) {
		return existAssignmentByType(pCsubsistema, pCtransaccion,
				pVersionTransaccion, AuthorizationsTypes.NOTIFICACION.getEvent());
	}
    
	/**
	 * All current flows of the message, in sequence order.
	 */
	public List<Tflowtransaction> obtainWorkFlowAuthorizationList(
			String pNumeroMensaje) {
		UtilHB utilHB = new UtilHB(HQL_LIST_WORKFLOW_AUTHORIZATION);
        utilHB.setString(AuthorizationHelper.VMESSAGEID, pNumeroMensaje);
        utilHB.setTimestamp(AuthorizationHelper.VFHASTA, ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
		return utilHB.getList(false);
	}
    
    /**
     * Authorizer codes of the message's flows that are in 'ACT' status.
     */
    public List<String> obtainWorkFlowActiveUserList(String pNumeroMensaje) {
        UtilHB utilHB = new UtilHB(HQL_LIST_WORKFLOW_ACTIVE_AUTHORIZATION);
        utilHB.setString(AuthorizationHelper.VMESSAGEID, pNumeroMensaje);
        utilHB.setTimestamp(AuthorizationHelper.VFHASTA, ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
        return utilHB.getList(false);
    }
	
    /**
     * Asks rule 334 for the post-authorization target. The keys are "subsistema", "trasaccion" and
     * "posvalues".
     */
    public JSONObject obtainPostParameters(HashMap<String, Object> parameters, boolean isThrowError) {
        JSONObject jsonObject = new JSONObject();
        try {
            Map<String, Object> results = RuleHelper.getInstance().executeRule(334, parameters);
            jsonObject.put("subsistema", BeanManager.convertObject(results.get("POSSUBSISTEMA"), String.class));
            jsonObject.put("trasaccion", BeanManager.convertObject(results.get("POSTRANSACCION"), String.class));
            jsonObject.put("posvalues", BeanManager.convertObject(results.get("POSVALUES"), String.class));
            
            // The missing-target check applies only when the rule returned something and the
            // caller asked for errors.
            if (!results.isEmpty() && isThrowError && (StringUtils.isEmpty(jsonObject.getString("subsistema")) || StringUtils.isEmpty(jsonObject.getString("trasaccion")))) {
                throw new TorravioException("AU001", "SUBSISTEMA DESTINO, TRANSACCION DESTINO ES REQUERIDO EN LA REGLA 334, PARA LA TRANSACCION ORIGEN {0}-{1}",
                        new Object[] { BeanManager.convertObject(results.get("POSSUBSISTEMA"), String.class), BeanManager.convertObject(results.get("POSTRANSACCION"), String.class) });
            }
        } catch (Exception e) {
            // Any exception raised in the try block leaves the defaults: subsystem 00, transaction
            // 2009 and empty posvalues.
            jsonObject.put("subsistema", DEFAULT_SUBSYSTEM);
            jsonObject.put("trasaccion", DEFAULT_TRANSACTION);
            jsonObject.put("posvalues", "");
        }
        return jsonObject;
    }
}
