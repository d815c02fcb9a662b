/*
 * Composite key embedded by Ttransactionauthorization; its three fields together identify a row
 * and are compared by value in equals and hashCode.
 */
package com.torravio.hb.persistence.register;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Objects;

import javax.persistence.Embeddable;

// Key of a transaction authorization
@Embeddable
public class TtransactionauthorizationKey implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Same name and String type as the id of Tflowinstance and a field of TflowtransactionKey;
     * they match by value only.
     */
    private String numeromensaje;

    private Integer creglaautorizacion;

    private Timestamp fhasta;

    /**
     * JPA builds the key through this constructor before filling the fields.
     */
    public TtransactionauthorizationKey() {
    }

    public TtransactionauthorizationKey(String numeromensaje, Integer creglaautorizacion, Timestamp fhasta) {
        this.numeromensaje = numeromensaje;
        this.creglaautorizacion = creglaautorizacion;
        this.fhasta = fhasta;
    }

    public String getNumeromensaje() {
        return numeromensaje;
    }

    public void setNumeromensaje(String numeromensaje) {
        this.numeromensaje = numeromensaje;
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
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        TtransactionauthorizationKey other = (TtransactionauthorizationKey) o;
        return Objects.equals(numeromensaje, other.numeromensaje)
                && Objects.equals(creglaautorizacion, other.creglaautorizacion)
                && Objects.equals(fhasta, other.fhasta);
    }

    @Override
    public int hashCode() {
        // For ("A", 1, null), "A".hashCode() is 65, so the hash is 31*(31*(31+65)+1)+0 = 92287.
        return Objects.hash(numeromensaje, creglaautorizacion, fhasta);
    }
}
