/*
 * Three-field composite key embedded by Toffice; all three fields together decide equality and the
 * hash, and two nulls in a field count as a match.
 */
package com.torravio.hb.persistence.loc;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Objects;

import javax.persistence.Embeddable;

// Key of an office
@Embeddable
public class TofficeKey implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer coficina;

    private Integer cpersona_compania;

    private Timestamp fhasta;

    /**
     * Keep this no-argument constructor: JPA builds the key empty and sets its fields afterwards.
     */
    public TofficeKey() {
    }

    public TofficeKey(Integer coficina, Integer cpersona_compania, Timestamp fhasta) {
        this.coficina = coficina;
        this.cpersona_compania = cpersona_compania;
        this.fhasta = fhasta;
    }

    public Integer getCoficina() {
        return coficina;
    }

    public void setCoficina(Integer coficina) {
        this.coficina = coficina;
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
        // The getClass check rejects subclasses and other key classes alike, so a TbranchKey with
        // identical values is not equal to this key.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        TofficeKey other = (TofficeKey) o;
        return Objects.equals(coficina, other.coficina)
                && Objects.equals(cpersona_compania, other.cpersona_compania)
                && Objects.equals(fhasta, other.fhasta);
    }

    @Override
    public int hashCode() {
        // For coficina 1, cpersona_compania 1 and fhasta null the hash is 31*(31*(31*1+1)+1)+0 =
        // 30783; keep this in step with equals whenever a field is added.
        return Objects.hash(coficina, cpersona_compania, fhasta);
    }
}
