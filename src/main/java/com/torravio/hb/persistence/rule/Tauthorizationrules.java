/*
 * Entity over table TREGLASBPM identified by TauthorizationrulesKey, with fdesde and descripcion
 * as non-key columns; a full constructor sets all three fields, and @EmbeddedId on a field gives
 * JPA field access.
 */
package com.torravio.hb.persistence.rule;

import java.sql.Timestamp;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;

// Authorization rule; same rows as Trulesbpm
@Entity
@Table(name = "TREGLASBPM")
public class Tauthorizationrules {

    @EmbeddedId
    private TauthorizationrulesKey pk;

    /**
     * Outside the key, so two rows with equal keys but different fdesde would collide.
     */
    private Timestamp fdesde;

    private String descripcion;

    public Tauthorizationrules() {
    }

    /**
     * Stores the given key reference without copying, so later changes to that key object also
     * change this entity's identity.
     */
    public Tauthorizationrules(TauthorizationrulesKey pk, Timestamp fdesde, String descripcion) {
        this.pk = pk;
        this.fdesde = fdesde;
        this.descripcion = descripcion;
    }

    public TauthorizationrulesKey getPk() {
        return pk;
    }

    public void setPk(TauthorizationrulesKey pk) {
        this.pk = pk;
    }

    public Timestamp getFdesde() {
        return fdesde;
    }

    public void setFdesde(Timestamp fdesde) {
        this.fdesde = fdesde;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public void setDescripcion(String descripcion) {
        this.descripcion = descripcion;
    }
}
