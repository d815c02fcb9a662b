/*
 * Composite key embedded in Tnotificationuser: company person code, user code and entry timestamp.
 * A user can therefore hold several notifications in one company, one for each distinct entry
 * timestamp.
 */
package com.torravio.hb.persistence.safe;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Objects;

import javax.persistence.Embeddable;

// Key of a user notification
@Embeddable
public class TnotificationuserKey implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer cpersona_compania;

    private String cusuario;

    /**
     * Part of the identity: two notifications for the same company and user at exactly the same
     * timestamp, nanoseconds included, would share one key.
     */
    private Timestamp fingreso;

    public TnotificationuserKey() {
    }

    public TnotificationuserKey(Integer cpersona_compania, String cusuario, Timestamp fingreso) {
        this.cpersona_compania = cpersona_compania;
        this.cusuario = cusuario;
        this.fingreso = fingreso;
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

    public Timestamp getFingreso() {
        return fingreso;
    }

    public void setFingreso(Timestamp fingreso) {
        this.fingreso = fingreso;
    }

    /**
     * Value equality over all three fields, with null matching null; getClass() keeps a subclass
     * from ever equaling this class.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        TnotificationuserKey other = (TnotificationuserKey) o;
        return Objects.equals(cpersona_compania, other.cpersona_compania)
                && Objects.equals(cusuario, other.cusuario)
                && Objects.equals(fingreso, other.fingreso);
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal keys always share a hash.
        return Objects.hash(cpersona_compania, cusuario, fingreso);
    }
}
