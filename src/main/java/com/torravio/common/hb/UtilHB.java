package com.torravio.common.hb;

import com.torravio.common.Helper;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.query.Query;
import org.hibernate.type.StandardBasicTypes;
import org.hibernate.type.Type;

/**
 * Consulta HQL con parametros por nombre y paginacion. Un valor nulo se enlaza como nulo.
 */
public class UtilHB {

    private String sentence;

    private final Map<String, Object[]> parameters = new LinkedHashMap<String, Object[]>();

    private boolean readonly;

    private Integer page;

    private Integer recordperpage;

    public UtilHB() {
    }

    public UtilHB(String pSentence) {
        this.sentence = pSentence;
    }

    public void setSentence(String pSentence) {
        this.sentence = pSentence;
    }

    public void setString(String name, String value) {
        parameters.put(name, new Object[] { value, StandardBasicTypes.STRING });
    }

    public void setInteger(String name, Integer value) {
        parameters.put(name, new Object[] { value, StandardBasicTypes.INTEGER });
    }

    public void setLong(String name, Long value) {
        parameters.put(name, new Object[] { value, StandardBasicTypes.LONG });
    }

    public void setTimestamp(String name, Timestamp value) {
        parameters.put(name, new Object[] { value, StandardBasicTypes.TIMESTAMP });
    }

    public void setDate(String name, Date value) {
        parameters.put(name, new Object[] { value, StandardBasicTypes.DATE });
    }

    public void setReadonly(boolean pReadonly) {
        this.readonly = pReadonly;
    }

    public void setPage(Integer pPage) {
        this.page = pPage;
    }

    public void setRecordperpage(Integer pRecordperpage) {
        this.recordperpage = pRecordperpage;
    }

    public <T> List<T> getList() {
        return getList(false);
    }

    /**
     * Page 1 starts at row 0; page 3 with 10 records per page starts at row 20. One row past the
     * page is fetched too, so the caller can tell whether more pages follow.
     */
    @SuppressWarnings("unchecked")
    public <T> List<T> getList(boolean pCacheable) {
        Query<T> query = Helper.getSession().createQuery(sentence);
        // A parameter that the sentence does not name is not bound.
        Set<String> names = query.getParameterMetadata().getNamedParameterNames();
        for (Map.Entry<String, Object[]> parameter : parameters.entrySet()) {
            if (names.contains(parameter.getKey())) {
                query.setParameter(parameter.getKey(), parameter.getValue()[0], (Type) parameter.getValue()[1]);
            }
        }
        query.setReadOnly(readonly);
        query.setCacheable(pCacheable);
        if (recordperpage != null) {
            int actualPage = (page == null || page < 1) ? 1 : page;
            query.setFirstResult((actualPage - 1) * recordperpage);
            query.setMaxResults(recordperpage + 1);
        }
        return query.list();
    }

    /**
     * The first row, or null when there is none.
     */
    public Object getObject() {
        List<Object> list = getList(false);
        return list.isEmpty() ? null : list.get(0);
    }
}
