/*
 * Entity over table TSUCURSALES identified by TbranchKey, with nombre as the lone extra column;
 * because @EmbeddedId annotates a field, JPA reads and writes the fields directly.
 */
package com.torravio.hb.persistence.loc;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;

// Branch of a company
@Entity
@Table(name = "TSUCURSALES")
public class Tbranch {

    @EmbeddedId
    private TbranchKey pk;

    private String nombre;

    public Tbranch() {
    }

    public TbranchKey getPk() {
        return pk;
    }

    public void setPk(TbranchKey pk) {
        this.pk = pk;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }
}
