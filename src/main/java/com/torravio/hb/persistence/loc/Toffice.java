/*
 * Entity over table TOFICINAS identified by TofficeKey, with nombre as its one extra column;
 * placing @EmbeddedId on a field gives JPA field access, so these accessors are not used for
 * mapping.
 */
package com.torravio.hb.persistence.loc;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;

// Office of a company
@Entity
@Table(name = "TOFICINAS")
public class Toffice {

    @EmbeddedId
    private TofficeKey pk;

    private String nombre;

    public Toffice() {
    }

    public TofficeKey getPk() {
        return pk;
    }

    public void setPk(TofficeKey pk) {
        this.pk = pk;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }
}
