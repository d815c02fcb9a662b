/*
 * Composite key embedded in Tusercompany: company person code, user code and end timestamp.
 * FunctionHelper filters on the company and the end timestamp, fixed to
 * ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP, and joins to Tuser on the user code and the end
 * timestamp.
 */
package com.torravio.hb.persistence.safe;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Objects;

import javax.persistence.Embeddable;

// Key of a user in a company
@Embeddable
public class TusercompanyKey implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer cpersona_compania;

    private String cusuario;

    private Timestamp fhasta;

    public TusercompanyKey() {
    }

    public TusercompanyKey(Integer cpersona_compania, String cusuario, Timestamp fhasta) {
        this.cpersona_compania = cpersona_compania;
        this.cusuario = cusuario;
        this.fhasta = fhasta;
    }

    public Integer getCpersona_compania() {
        return cpersona_compania;
    }

    public void setCpersona_compania(Integer cpersona_compania) {
        this.cpersona_compania = cpersona_compania;
    }

    public String getCusuario() {
        return cusuario;
    }

    public void setCusuario(String cusuario) {
        this.cusuario = cusuario;
    }

    public Timestamp getFhasta() {
        return fhasta;
    }

    public void setFhasta(Timestamp fhasta) {
        this.fhasta = fhasta;
    }

    /**
     * Value equality over all three fields, with null matching null; a subclass is never equal
     * because getClass() must match.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        TusercompanyKey other = (TusercompanyKey) o;
        return Objects.equals(cpersona_compania, other.cpersona_compania)
                && Objects.equals(cusuario, other.cusuario)
                && Objects.equals(fhasta, other.fhasta);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal keys land in the same
        // bucket.
        return Objects.hash(cpersona_compania, cusuario, fhasta);
    }
}
