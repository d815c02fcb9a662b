/*
 * Composite primary key embedded in Trulesbpm: a language code, an integer rule code and an end
 * timestamp. It is Serializable and compares by value, which JPA needs for embedded ids and which
 * lets keys be used in sets or maps.
 */
package com.torravio.hb.persistence.rule;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Objects;

import javax.persistence.Embeddable;

// Key of a BPM rule
@Embeddable
public class TrulesbpmKey implements Serializable {

    private static final long serialVersionUID = 1L;

    private String cidioma;

    private Integer creglabpm;

    private Timestamp fhasta;

    public TrulesbpmKey() {
    }

    public TrulesbpmKey(String cidioma, Integer creglabpm, Timestamp fhasta) {
        this.cidioma = cidioma;
        this.creglabpm = creglabpm;
        this.fhasta = fhasta;
    }

    public String getCidioma() {
        return cidioma;
    }

    public void setCidioma(String cidioma) {
        this.cidioma = cidioma;
    }

    public Integer getCreglabpm() {
        return creglabpm;
    }

    public void setCreglabpm(Integer creglabpm) {
        this.creglabpm = creglabpm;
    }

    public Timestamp getFhasta() {
        return fhasta;
    }

    public void setFhasta(Timestamp fhasta) {
        this.fhasta = fhasta;
    }

    /**
     * Equal only when all three fields match, with null matching null through Objects.equals.
     * Because getClass() is used rather than instanceof, a subclass instance never equals this
     * class.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        TrulesbpmKey other = (TrulesbpmKey) o;
        return Objects.equals(cidioma, other.cidioma)
                && Objects.equals(creglabpm, other.creglabpm)
                && Objects.equals(fhasta, other.fhasta);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal keys share a hash code.
        return Objects.hash(cidioma, creglabpm, fhasta);
    }
}
