/*
 * JPA entity for table TREGLASBPM, whose rows are identified by the composite TrulesbpmKey and
 * carry a single description text.
 */
package com.torravio.hb.persistence.rule;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;

// BPM rule description; same rows as Tauthorizationrules
@Entity
@Table(name = "TREGLASBPM")
public class Trulesbpm {

    /**
     * The key's three fields together form the identity, so a lookup needs the language, the rule
     * code and the end timestamp.
     */
    @EmbeddedId
    private TrulesbpmKey pk;

    private String descripcion;

    public Trulesbpm() {
    }

    public TrulesbpmKey getPk() {
        return pk;
    }

    public void setPk(TrulesbpmKey pk) {
        this.pk = pk;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public void setDescripcion(String descripcion) {
        this.descripcion = descripcion;
    }
}
