/*
 * JPA entity for table TUSUARIOSCOMPANIA giving a user's role code and branch code within one
 * company, for one validity end.
 */
package com.torravio.hb.persistence.safe;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;

// User in a company: role and branch
@Entity
@Table(name = "TUSUARIOSCOMPANIA")
public class Tusercompany {

    @EmbeddedId
    private TusercompanyKey pk;

    /**
     * FunctionHelper selects candidate users by this role code, and also by csucursal when the
     * rule results ask for the same branch.
     */
    private Integer crol;

    private Integer csucursal;

    public Tusercompany() {
    }

    public TusercompanyKey getPk() {
        return pk;
    }

    public void setPk(TusercompanyKey pk) {
        this.pk = pk;
    }

    public Integer getCrol() {
        return crol;
    }

    public void setCrol(Integer crol) {
        this.crol = crol;
    }

    public Integer getCsucursal() {
        return csucursal;
    }

    public void setCsucursal(Integer csucursal) {
        this.csucursal = csucursal;
    }
}
