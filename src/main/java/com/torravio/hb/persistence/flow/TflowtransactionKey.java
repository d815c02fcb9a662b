/*
 * Composite key value made embeddable so JPA can map its three fields as key columns of an owning
 * entity. It is compared by value, so the persistence context and hash-based collections treat
 * equal field sets as one key.
 */
package com.torravio.hb.persistence.flow;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Objects;

import javax.persistence.Embeddable;

// Key of a flow step: message, step sequence, history end
@Embeddable
public class TflowtransactionKey implements Serializable {

    private static final long serialVersionUID = 1L;

    private String numeromensaje;

    private Long secuenciaflujo;

    private Timestamp fhasta;

    /**
     * JPA creates the key through this public no-argument constructor and then sets the fields, so
     * removing it breaks loading.
     */
    public TflowtransactionKey() {
    }

    public TflowtransactionKey(String numeromensaje, Long secuenciaflujo, Timestamp fhasta) {
        this.numeromensaje = numeromensaje;
        this.secuenciaflujo = secuenciaflujo;
        this.fhasta = fhasta;
    }

    public String getNumeromensaje() {
        return numeromensaje;
    }

    public void setNumeromensaje(String numeromensaje) {
        this.numeromensaje = numeromensaje;
    }

    public Long getSecuenciaflujo() {
        return secuenciaflujo;
    }

    public void setSecuenciaflujo(Long secuenciaflujo) {
        this.secuenciaflujo = secuenciaflujo;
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
        // Comparing exact classes makes a subclass instance unequal even when all three fields
        // match, which keeps equals symmetric.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        TflowtransactionKey other = (TflowtransactionKey) o;
        return Objects.equals(numeromensaje, other.numeromensaje)
                && Objects.equals(secuenciaflujo, other.secuenciaflujo)
                && Objects.equals(fhasta, other.fhasta);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, as the key contract requires; changing a field while the
        // key is in a HashMap or HashSet leaves it filed under its old hash.
        return Objects.hash(numeromensaje, secuenciaflujo, fhasta);
    }
}
