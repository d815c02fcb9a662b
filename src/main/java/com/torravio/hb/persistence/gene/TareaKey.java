/*
 * Four-field composite key embedded by Tarea: equals and hashCode both use every field, so two
 * keys match only when all four agree, and a pair of nulls counts as equal through Objects.equals.
 */
package com.torravio.hb.persistence.gene;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Objects;

import javax.persistence.Embeddable;

// Key of an area
@Embeddable
public class TareaKey implements Serializable {

    private static final long serialVersionUID = 1L;

    private String cidioma;

    private Integer cpersona_compania;

    private String carea;

    /**
     * Compared through Timestamp.equals, which includes nanoseconds, so two instants that differ
     * only below a millisecond make unequal keys.
     */
    private Timestamp fhasta;

    /**
     * Needed by JPA, which builds the key empty and fills the fields afterwards.
     */
    public TareaKey() {
    }

    public TareaKey(String cidioma, Integer cpersona_compania, String carea, Timestamp fhasta) {
        this.cidioma = cidioma;
        this.cpersona_compania = cpersona_compania;
        this.carea = carea;
        this.fhasta = fhasta;
    }

    public String getCidioma() {
        return cidioma;
    }

    public void setCidioma(String cidioma) {
        this.cidioma = cidioma;
    }

    public Integer getCpersona_compania() {
        return cpersona_compania;
    }

    public void setCpersona_compania(Integer cpersona_compania) {
        this.cpersona_compania = cpersona_compania;
    }

    public String getCarea() {
        return carea;
    }

    public void setCarea(String carea) {
        this.carea = carea;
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
        // Exact class comparison: a subclass instance with matching fields is still unequal.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        TareaKey other = (TareaKey) o;
        return Objects.equals(cidioma, other.cidioma)
                && Objects.equals(cpersona_compania, other.cpersona_compania)
                && Objects.equals(carea, other.carea)
                && Objects.equals(fhasta, other.fhasta);
    }

    @Override
    public int hashCode() {
        // Objects.hash starts at 1 and folds each value as 31*h+x, with null as 0, so a key whose
        // four fields are all null hashes to 31^4 = 923521.
        return Objects.hash(cidioma, cpersona_compania, carea, fhasta);
    }
}
