/*
 * Composite key embedded in Trole: language code, integer role code and end timestamp. Because the
 * language is part of the key, one role code can have a separate row per language.
 */
package com.torravio.hb.persistence.safe;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Objects;

import javax.persistence.Embeddable;

// Key of a role
@Embeddable
public class TroleKey implements Serializable {

    private static final long serialVersionUID = 1L;

    private String cidioma;

    private Integer crol;

    private Timestamp fhasta;

    public TroleKey() {
    }

    public TroleKey(String cidioma, Integer crol, Timestamp fhasta) {
        this.cidioma = cidioma;
        this.crol = crol;
        this.fhasta = fhasta;
    }

    public String getCidioma() {
        return cidioma;
    }

    public void setCidioma(String cidioma) {
        this.cidioma = cidioma;
    }

    public Integer getCrol() {
        return crol;
    }

    public void setCrol(Integer crol) {
        this.crol = crol;
    }

    public Timestamp getFhasta() {
        return fhasta;
    }

    public void setFhasta(Timestamp fhasta) {
        this.fhasta = fhasta;
    }

    /**
     * Equal only when language, role code and end timestamp all match, with null matching null; a
     * subclass instance never equals this class.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        TroleKey other = (TroleKey) o;
        return Objects.equals(cidioma, other.cidioma)
                && Objects.equals(crol, other.crol)
                && Objects.equals(fhasta, other.fhasta);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields that equals compares, so equal keys share a hash.
        return Objects.hash(cidioma, crol, fhasta);
    }
}
