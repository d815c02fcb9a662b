/*
 * Six-field composite key embedded by Tauthorizationrulestransaction; equals and hashCode use
 * every field in the constructor's order, so two keys match only when all six agree, with nulls
 * matching nulls.
 */
package com.torravio.hb.persistence.rule;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Objects;

import javax.persistence.Embeddable;

// Key of an authorization rule assigned to a transaction
@Embeddable
public class TauthorizationrulestransactionKey implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * An Integer, like cpersona_compania in TareaKey, TbranchKey and TofficeKey; the shared name
     * and type are the only link shown.
     */
    private Integer cpersona_compania;

    private String csubsistema;

    /**
     * The constructor takes three adjacent Strings as csubsistema, ctransaccion and
     * versiontransaccion, so swapping those arguments compiles but builds a different key.
     */
    private String ctransaccion;

    private String versiontransaccion;

    private Integer creglaautorizacion;

    private Timestamp fhasta;

    /**
     * JPA instantiates the key through this constructor and sets the six fields afterwards.
     */
    public TauthorizationrulestransactionKey() {
    }

    public TauthorizationrulestransactionKey(Integer cpersona_compania, String csubsistema, String ctransaccion, String versiontransaccion, Integer creglaautorizacion, Timestamp fhasta) {
        this.cpersona_compania = cpersona_compania;
        this.csubsistema = csubsistema;
        this.ctransaccion = ctransaccion;
        this.versiontransaccion = versiontransaccion;
        this.creglaautorizacion = creglaautorizacion;
        this.fhasta = fhasta;
    }

    public Integer getCpersona_compania() {
        return cpersona_compania;
    }

    public void setCpersona_compania(Integer cpersona_compania) {
        this.cpersona_compania = cpersona_compania;
    }

    public String getCsubsistema() {
        return csubsistema;
    }

    public void setCsubsistema(String csubsistema) {
        this.csubsistema = csubsistema;
    }

    public String getCtransaccion() {
        return ctransaccion;
    }

    public void setCtransaccion(String ctransaccion) {
        this.ctransaccion = ctransaccion;
    }

    public String getVersiontransaccion() {
        return versiontransaccion;
    }

    public void setVersiontransaccion(String versiontransaccion) {
        this.versiontransaccion = versiontransaccion;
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
        // Exact class test: a subclass instance is unequal even when all six fields match.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        TauthorizationrulestransactionKey other = (TauthorizationrulestransactionKey) o;
        // The comparisons short-circuit left to right, stopping at the first field that differs.
        return Objects.equals(cpersona_compania, other.cpersona_compania)
                && Objects.equals(csubsistema, other.csubsistema)
                && Objects.equals(ctransaccion, other.ctransaccion)
                && Objects.equals(versiontransaccion, other.versiontransaccion)
                && Objects.equals(creglaautorizacion, other.creglaautorizacion)
                && Objects.equals(fhasta, other.fhasta);
    }

    @Override
    public int hashCode() {
        // With all six fields null the hash is 31^6 = 887503681; with real values the int
        // arithmetic wraps on overflow, which is acceptable because only agreement with equals
        // matters.
        return Objects.hash(cpersona_compania, csubsistema, ctransaccion, versiontransaccion, creglaautorizacion, fhasta);
    }
}
