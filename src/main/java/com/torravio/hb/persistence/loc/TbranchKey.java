/*
 * Three-field composite key embedded by Tbranch, with equality and hashing over all three fields
 * together.
 */
package com.torravio.hb.persistence.loc;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Objects;

import javax.persistence.Embeddable;

// Key of a branch
@Embeddable
public class TbranchKey implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer csucursal;

    private Integer cpersona_compania;

    private Timestamp fhasta;

    /**
     * JPA requires this no-argument constructor to instantiate the key before populating it.
     */
    public TbranchKey() {
    }

    public TbranchKey(Integer csucursal, Integer cpersona_compania, Timestamp fhasta) {
        this.csucursal = csucursal;
        this.cpersona_compania = cpersona_compania;
        this.fhasta = fhasta;
    }

    public Integer getCsucursal() {
        return csucursal;
    }

    public void setCsucursal(Integer csucursal) {
        this.csucursal = csucursal;
    }

    public Integer getCpersona_compania() {
        return cpersona_compania;
    }

    public void setCpersona_compania(Integer cpersona_compania) {
        this.cpersona_compania = cpersona_compania;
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
        // A TofficeKey holding the same three values is unequal here because the classes differ,
        // even though its hash is identical.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        TbranchKey other = (TbranchKey) o;
        return Objects.equals(csucursal, other.csucursal)
                && Objects.equals(cpersona_compania, other.cpersona_compania)
                && Objects.equals(fhasta, other.fhasta);
    }

    @Override
    public int hashCode() {
        // Folds the values as 31*h+x starting from 1, with null as 0: csucursal 3,
        // cpersona_compania 7 and fhasta null give 31*(31*(31+3)+7) = 32891.
        return Objects.hash(csucursal, cpersona_compania, fhasta);
    }
}
