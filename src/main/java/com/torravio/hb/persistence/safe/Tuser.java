/*
 * JPA entity for table TUSUARIOS: a user key with a status code and a person code.
 */
package com.torravio.hb.persistence.safe;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;

// User
@Entity
@Table(name = "TUSUARIOS")
public class Tuser {

    @EmbeddedId
    private TuserKey pk;

    /**
     * FunctionHelper's role query accepts a user only when this status is "ACT" and the key's end
     * timestamp is the default expiry.
     */
    private String cestatususuario;

    private Integer cpersona;

    public Tuser() {
    }

    public TuserKey getPk() {
        return pk;
    }

    public void setPk(TuserKey pk) {
        this.pk = pk;
    }

    public String getCestatususuario() {
        return cestatususuario;
    }

    public void setCestatususuario(String cestatususuario) {
        this.cestatususuario = cestatususuario;
    }

    public Integer getCpersona() {
        return cpersona;
    }

    public void setCpersona(Integer cpersona) {
        this.cpersona = cpersona;
    }
}
