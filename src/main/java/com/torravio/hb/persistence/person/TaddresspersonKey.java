/*
 * Composite key embedded by Taddressperson; its three fields are compared together by value, so
 * equal keys are the same row to JPA and to hash-based collections.
 */
package com.torravio.hb.persistence.person;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Objects;

import javax.persistence.Embeddable;

// Key of a person's address
@Embeddable
public class TaddresspersonKey implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer cpersona;

    /**
     * Boxed Integer, so it may be null; two keys with null here still match if the other fields
     * do.
     */
    private Integer secuencia;

    private Timestamp fhasta;

    /**
     * JPA needs this no-argument constructor to create the key before filling it.
     */
    public TaddresspersonKey() {
    }

    public TaddresspersonKey(Integer cpersona, Integer secuencia, Timestamp fhasta) {
        this.cpersona = cpersona;
        this.secuencia = secuencia;
        this.fhasta = fhasta;
    }

    public Integer getCpersona() {
        return cpersona;
    }

    public void setCpersona(Integer cpersona) {
        this.cpersona = cpersona;
    }

    public Integer getSecuencia() {
        return secuencia;
    }

    public void setSecuencia(Integer secuencia) {
        this.secuencia = secuencia;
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
        TaddresspersonKey other = (TaddresspersonKey) o;
        return Objects.equals(cpersona, other.cpersona)
                && Objects.equals(secuencia, other.secuencia)
                && Objects.equals(fhasta, other.fhasta);
    }

    @Override
    public int hashCode() {
        // The hash of (10, 2, null) is 31*(31*(31+10)+2)+0 = 39463; any field used in equals must
        // appear here too.
        return Objects.hash(cpersona, secuencia, fhasta);
    }
}
