/*
 * Builds the HTML body of a BPM notification mail from a template file whose {0}, {1} and {2}
 * markers are filled with a timestamp, a header table and a data table. getMailData is the entry
 * point: it stores the request detail in the detail field and looks up branch, office, area and
 * transaction names through the Hibernate session and bean helper. setDataInHTMLTable renders
 * label|value strings into table rows. setCommentsInHTMLTable renders earlier comments stored as
 * user@user@text entries joined by '|'. getData reads the detail field, so it only works after
 * getMailData has set it.
 */
package com.torravio.bpm.query.mail;

import com.torravio.authorizations.helper.AuthorizationHelper;
import com.torravio.common.ApplicationDates;
import com.torravio.common.FileHelper;
import com.torravio.common.Helper;
import com.torravio.common.RequestData;
import com.torravio.common.exception.TorravioException;
import com.torravio.common.properties.PropertiesHandler;
import com.torravio.dto.management.Detail;
import com.torravio.hb.persistence.gene.Tarea;
import com.torravio.hb.persistence.gene.TareaKey;
import com.torravio.hb.persistence.loc.Tbranch;
import com.torravio.hb.persistence.loc.TbranchKey;
import com.torravio.hb.persistence.loc.Toffice;
import com.torravio.hb.persistence.loc.TofficeKey;
import com.torravio.hb.persistence.person.Tperson;
import com.torravio.hb.persistence.person.TpersonKey;
import com.torravio.hb.persistence.safe.Tuser;
import com.torravio.hb.persistence.safe.TuserKey;
import com.torravio.hb.persistence.trans.Transaction;
import com.torravio.hb.persistence.trans.TransactionKey;
import com.torravio.rules.helper.RuleHelper;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Matcher;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AbstractMailTemplate {
	private static final Logger log = LoggerFactory.getLogger(AbstractMailTemplate.class);

	/**
	 * Request detail of the current mail; set at the start of getMailData and read later by
	 * getData when it builds the rule-driven rows.
	 */
	protected Detail detail;
	
	/**
	 * Trimmed LINK value from rule 334, or empty when the rule gives no LINK or fails; handed to
	 * makeArrayMessageBpm.
	 */
	private String fieldLink = "";
	/**
	 * Last result map of rule 334, replaced on each successful getData call.
	 */
	private Map<String,Object> results = new HashMap<String,Object>();
	
	/**
	 * Returns the filled template. When className is empty, the filled template is replaced by the
	 * MENSAJEMAILBPM field of the origin request. If that step or getData throws, the error is
	 * logged and the template is returned with {0} and {1} filled and {2} left as it was.
	 */
	public String getMailData(Detail pDetail,String user,String legalName,String email,String subsystem,
			String transaction,String version,String className) throws Exception{
		this.detail = pDetail;
		String subject = pDetail.findFieldByNameCreate("ASUNTOBPM").getStringValue();
		String data = readTemplate();
		String comments = (String) pDetail.findFieldByNameCreate("OBSBPM").getValue();

		// Null when the detail has no area code; the header then gets a ' | ' entry, which
		// tokenizes to a row of two blank cells.
		String area = getAreaDescription(pDetail.getLanguage(),pDetail.getCompany(),pDetail.getArea());

		// Each argument is a label|value pair; only the subject is HTML-escaped here, and pairs
		// whose value is empty or prints as null are dropped by setDataInHTMLTable.
		String header = setDataInHTMLTable("Asunto|" + StringEscapeUtils.escapeHtml(subject)
				,"Usuario|"+user
				,"Nombre Usuario|"+legalName
				,"E-mail|"+email
				,"Sucursal|"+getBranchDescription(pDetail.getOriginBranch(),pDetail.getCompany())
				,"Oficina|"+getOfficeDescription(pDetail.getOriginOffice(),pDetail.getCompany())
				,(area!=null ? "Área|"+area : " | ")
				,"Transacción|"+getTransactionDescription(pDetail.getLanguage(),subsystem,transaction,version))+"\n"+
												setCommentsInHTMLTable(comments);
		
		// Pattern gives abbreviated weekday, day, abbreviated month, four-digit year, 24-hour time
		// and numeric zone offset, in the JVM default locale.
		SimpleDateFormat sdf = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z");
		data = data.replaceAll("\\{0\\}",sdf.format(ApplicationDates.getDBTimestamp()));
		// quoteReplacement keeps any dollar sign or backslash in the HTML from being read by
		// replaceAll as a group reference or escape.
		data = data.replaceAll("\\{1\\}",Matcher.quoteReplacement(header));
		
		try{
			if(StringUtils.isEmpty(className)){
				data =  RequestData.getOrigin().findFieldByNameCreate("MENSAJEMAILBPM").getStringValue();
			}else{
				data = data.replaceAll("\\{2\\}",Matcher.quoteReplacement(getData()));
			}
		}catch(Exception e){
			log.error("ERROR",e);
		}
		return data;
	}
			
	/**
	 * Maps a login to its person code through the user row with the default expiry timestamp; a
	 * missing user raises BPM-02 with the login as parameter.
	 */
	private Integer getPerson(String user) throws Exception{
		TuserKey userKey = new TuserKey(user,ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
		Tuser tuser = Helper.getSession().get(Tuser.class, userKey);
		if(tuser == null)
			throw new TorravioException("BPM-02","USUARIO {0} NO EXISTE",new Object[]{user});
		return tuser.getCpersona();
	}
	
	/**
	 * Returns 'login(legal name)', or the bare login when no person row exists; an unknown login
	 * still throws from getPerson. Example: login u1 whose legal name is X gives 'u1(X)'.
	 */
	private String getLegalName(String user) throws Exception{
		TpersonKey key = new TpersonKey(getPerson(user),ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
		Tperson person = Helper.getSession().get(Tperson.class,key);
		if(person == null){
			return user;
		}
		return user+"("+person.getNombrelegal() + ")";
	}
			
	/**
	 * The path comes from key torravio.bpm.mailTemplate.path of the fitbpm configuration, and the
	 * file is read again on each call.
	 */
	private String readTemplate() throws Exception{
		return FileHelper.readFile(PropertiesHandler.getConfig("fitbpm").getString("torravio.bpm.mailTemplate.path"));
	}
			
	/**
	 * Runs rule 334 with the origin request's subsystem, transaction and APPLYRULE value, then
	 * lets makeArrayMessageBpm build label|value strings from the stored detail, the link and
	 * those parameters. A failure in the rule step only clears the link, so the parameter map may
	 * hold just the entries put before the failure.
	 */
	private String getData() throws Exception{
		HashMap<String,Object> parameters = new HashMap<String, Object>();
		try{
			String rule = RequestData.getOrigin().findFieldByNameCreate("APPLYRULE").getStringValue();
			parameters.put("SUBSISTEMA",RequestData.getOrigin().getSubsystem());
			parameters.put("TRANSACCION",RequestData.getOrigin().getTransaction());
			parameters.put("NUMEROREGLABPM",rule);
			results = RuleHelper.getInstance().executeRule(334,parameters);
            fieldLink = results.get("LINK") != null ? ((String) results.get("LINK")).trim() : "";
		}catch(Exception e){
			fieldLink = "";
			log.info("No existe definición regla 334-FLUJO_AUTORIZACION_TRANSACCION");
		}
		List<String> values = AuthorizationHelper.getInstance().makeArrayMessageBpm(detail,true,fieldLink,parameters);
		return setDataInHTMLTable(values.toArray(new String[values.size()]));

	}
			
	/**
	 * Each '|' entry is split on '@' and read three tokens at a time: a label, a login resolved
	 * through getLegalName, and optional comment text. Example: 'u1@u1@ok' gives a row 'u1' /
	 * 'u1(X)' and a COMENTARIOS row 'ok', while 'u1@u1@' gives an empty COMENTARIOS cell. Null
	 * yields an empty string; an empty string yields only the heading table.
	 */
	public String setCommentsInHTMLTable(String comments){
		if(comments!=null){
			String tableHeader = "<table width=\"95%\" cellpadding=\"0\" align=\"center\">";
			tableHeader += "<tr><td colspan=\"2\" style=\"font-weight:bold;\">Comentarios Anteriores</td></tr>";
			StringTokenizer st = new StringTokenizer(comments,"|");
			StringTokenizer st2 = null;
			String tableData = "";
			// The try wraps the whole loop, so an entry with a single token or an unknown login
			// stops rendering at that point; rows built before it are kept.
			try{
				while(st.hasMoreTokens()){
					st2 = new StringTokenizer(st.nextToken(),"@");  
					while (st2.hasMoreTokens()) {
						tableData += "<tr><td class=\"border\" style=\"font-weight: bold\">" + StringEscapeUtils.escapeHtml(st2.nextToken()) + "</td><td class=\"border\">" + 
											StringEscapeUtils.escapeHtml(getLegalName(st2.nextToken().trim())) + "</td></tr>";
						tableData += "<tr><td class=\"border\" style=\"font-weight: bold\">COMENTARIOS</td><td class=\"border\">" + 
								StringEscapeUtils.escapeHtml(st2.hasMoreTokens() ? st2.nextToken() : "") + "</td></tr>";
					}
				}
			}catch(Exception e){
				log.error("Error",e);
			}
	        String tableFooter = "</table>";
			return tableHeader + tableData + tableFooter;
		}
		return"";
	}
			
	
	/**
	 * Turns each label|value string into one row, keeping only the first two '|' tokens.
	 * Whole-word 'null' is removed first, so 'Usuario|null' becomes 'Usuario|', which has one
	 * token; the second nextToken then throws, the error is logged and that row is left out. A
	 * null element is skipped the same way.
	 */
	public String setDataInHTMLTable(String ...data){
		String tableHeader = "<table width=\"95%\" cellpadding=\"0\" align=\"center\">";
		String tableData = "";
		StringTokenizer token = null;
		if(data!=null){
			for(String s:data){
				try{
					s = s.replaceAll("\\bnull\\b","");
					token = new StringTokenizer(s,"|");  
					tableData += "<tr><td class=\"border\" style=\"font-weight: bold\">" + token.nextToken() + "</td><td class=\"border\">" + token.nextToken()
							+ "</td></tr>";
				}catch(Exception e){
					log.error("ERROR",e);
				}
			}
		}
        String tableFooter = "</table>";
		return tableHeader + tableData + tableFooter;
	}
			
	/**
	 * Wraps each '|' token in an unclosed li inside a ul: 'a|b' gives '<ul><li>a<li>b</ul>', and
	 * an empty string gives '<ul></ul>'.
	 */
	public String parseInHTML(String documents){
		String ul = "";
        StringTokenizer token = new StringTokenizer(documents,"|");
        
        ul += "<ul>";
        while(token.hasMoreTokens())
        	ul += "<li>" + token.nextToken();
        ul += "</ul>";

        return ul;
	}
			
	/**
	 * Formats as 'subsystem transaction version description', for example '01 8005 01 ' followed
	 * by the stored description.
	 */
	private String getTransactionDescription(String language,String subsystem,String transaction,String version){
		TransactionKey key = new TransactionKey(language, subsystem, transaction, version, ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
		Transaction trn = (Transaction)Helper.getBean(Transaction.class,key);
		return subsystem + " " + transaction + " " + version + " " + trn.getDescripcion();
	}
			
	/**
	 * Returns 'code name' for the area, or null when no area code is given, which getMailData
	 * turns into a blank row.
	 */
	private String getAreaDescription(String language,Integer company,String carea){
		if(carea!=null){
			TareaKey key = new TareaKey(language,company,carea,ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
			Tarea tarea = (Tarea)Helper.getBean(Tarea.class,key);
			return carea + " " +tarea.getNombre();
		}
		return null;
	}
			
	/**
	 * Reads the branch row for the company with the default expiry timestamp; a null name prints
	 * as '5 null' for branch 5, which setDataInHTMLTable reduces to '5 '.
	 */
	private String getBranchDescription(Integer branch,Integer company){
		TbranchKey key = new TbranchKey(branch,company,ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
		Tbranch tbranch = Helper.getSession().get(Tbranch.class,key);
		return branch + " " + tbranch.getNombre();
	}

	/**
	 * Same lookup and 'code name' format as the branch description, for the office row.
	 */
	private String getOfficeDescription(Integer office,Integer company){
		TofficeKey key = new TofficeKey(office,company,ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
		Toffice toffice = Helper.getSession().get(Toffice.class,key);
		return office + " " + toffice.getNombre();
	}

}
