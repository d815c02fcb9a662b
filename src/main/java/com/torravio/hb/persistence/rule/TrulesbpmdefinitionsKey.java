/*
 * Composite key embedded in Trulesbpmdefinitions: a rule code plus an end timestamp. Unlike
 * TrulesbpmKey it has no language field. Serializable with value equality, so JPA can use it as an
 * embedded id.
 */
package com.torravio.hb.persistence.rule;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Objects;

import javax.persistence.Embeddable;

// Key of a BPM rule definition
@Embeddable
public class TrulesbpmdefinitionsKey implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer creglabpm;

    private Timestamp fhasta;

    public TrulesbpmdefinitionsKey() {
    }

    public TrulesbpmdefinitionsKey(Integer creglabpm, Timestamp fhasta) {
        this.creglabpm = creglabpm;
        this.fhasta = fhasta;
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
     * Equal only when both the rule code and the end timestamp match, with null matching null; a
     * subclass instance is never equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        TrulesbpmdefinitionsKey other = (TrulesbpmdefinitionsKey) o;
        return Objects.equals(creglabpm, other.creglabpm)
                && Objects.equals(fhasta, other.fhasta);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields that equals compares, so equal keys always produce the same
        // hash.
        return Objects.hash(creglabpm, fhasta);
    }
}
