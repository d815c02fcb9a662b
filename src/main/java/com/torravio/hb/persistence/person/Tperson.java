/*
 * Entity over table TPERSONA identified by TpersonKey, carrying identificacion and nombrelegal as
 * plain String columns; with @EmbeddedId on a field, JPA accesses state through fields rather than
 * these getters and setters.
 */
package com.torravio.hb.persistence.person;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;

// Person
@Entity
@Table(name = "TPERSONA")
public class Tperson {

    @EmbeddedId
    private TpersonKey pk;

    /**
     * This field is not part of the key, so nothing in the mapping here makes it unique across
     * rows.
     */
    private String identificacion;

    private String nombrelegal;

    public Tperson() {
    }

    public TpersonKey getPk() {
        return pk;
    }

    public void setPk(TpersonKey pk) {
        this.pk = pk;
    }

    public String getIdentificacion() {
        return identificacion;
    }

    public void setIdentificacion(String identificacion) {
        this.identificacion = identificacion;
    }

    public String getNombrelegal() {
        return nombrelegal;
    }

    public void setNombrelegal(String nombrelegal) {
        this.nombrelegal = nombrelegal;
    }
}
