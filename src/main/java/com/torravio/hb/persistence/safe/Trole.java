/*
 * JPA entity for table TROLES that maps a role key (language, role code, end timestamp) to its
 * description text.
 */
package com.torravio.hb.persistence.safe;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;

// Role
@Entity
@Table(name = "TROLES")
public class Trole {

    /**
     * All three key parts are needed to find a row.
     */
    @EmbeddedId
    private TroleKey pk;

    private String descripcion;

    public Trole() {
    }

    public TroleKey getPk() {
        return pk;
    }

    public void setPk(TroleKey pk) {
        this.pk = pk;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public void setDescripcion(String descripcion) {
        this.descripcion = descripcion;
    }
}
