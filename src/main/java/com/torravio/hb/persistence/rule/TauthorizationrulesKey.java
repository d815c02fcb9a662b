/*
 * Composite key embedded by Tauthorizationrules: its three fields are compared by value, and one
 * of them is renamed to a different database column.
 */
package com.torravio.hb.persistence.rule;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Embeddable;

// Key of an authorization rule (row of TREGLASBPM)
@Embeddable
public class TauthorizationrulesKey implements Serializable {

    private static final long serialVersionUID = 1L;

    private String cidioma;

    /**
     * JPQL and criteria queries use the field name creglaautorizacion, while native SQL must use
     * the column CREGLABPM.
     */
    @Column(name = "CREGLABPM")
    private Integer creglaautorizacion;

    private Timestamp fhasta;

    /**
     * JPA instantiates the key through this no-argument constructor.
     */
    public TauthorizationrulesKey() {
    }

    public TauthorizationrulesKey(String cidioma, Integer creglaautorizacion, Timestamp fhasta) {
        this.cidioma = cidioma;
        this.creglaautorizacion = creglaautorizacion;
        this.fhasta = fhasta;
    }

    public String getCidioma() {
        return cidioma;
    }

    public void setCidioma(String cidioma) {
        this.cidioma = cidioma;
    }

    public Integer getCreglaautorizacion() {
        return creglaautorizacion;
    }

    public void setCreglaautorizacion(Integer creglaautorizacion) {
        this.creglaautorizacion = creglaautorizacion;
    }

    public Timestamp getFhasta() {
        return fhasta;
    }

    public void setFhasta(Timestamp fhasta) {
        this.fhasta = fhasta;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The exact class test makes a subclass instance unequal even when all three fields match.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        TauthorizationrulesKey other = (TauthorizationrulesKey) o;
        return Objects.equals(cidioma, other.cidioma)
                && Objects.equals(creglaautorizacion, other.creglaautorizacion)
                && Objects.equals(fhasta, other.fhasta);
    }

    @Override
    public int hashCode() {
        // For ("AB", 4, null), "AB".hashCode() is 65*31+66 = 2081, so the hash is
        // 31*(31*(31+2081)+4)+0 = 2029756.
        return Objects.hash(cidioma, creglaautorizacion, fhasta);
    }
}
