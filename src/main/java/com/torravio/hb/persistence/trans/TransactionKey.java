/*
 * Composite key embedded in Transaction: language, subsystem, transaction code, transaction
 * version and end timestamp. It holds the three codes of TransactionidKey plus language and end
 * timestamp, so one transaction id can have a row per language and per validity end. Like the
 * other keys it is Serializable and has value equality.
 */
package com.torravio.hb.persistence.trans;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Objects;

import javax.persistence.Embeddable;

// Key of a transaction description
@Embeddable
public class TransactionKey implements Serializable {

    private static final long serialVersionUID = 1L;

    private String cidioma;

    private String csubsistema;

    private String ctransaccion;

    private String versiontransaccion;

    private Timestamp fhasta;

    public TransactionKey() {
    }

    /**
     * Arguments go in the order language, subsystem, transaction, version, end timestamp. The
     * first four are all Strings, so swapping two of them still compiles but builds the key of a
     * different row.
     */
    public TransactionKey(String cidioma, String csubsistema, String ctransaccion, String versiontransaccion, Timestamp fhasta) {
        this.cidioma = cidioma;
        this.csubsistema = csubsistema;
        this.ctransaccion = ctransaccion;
        this.versiontransaccion = versiontransaccion;
        this.fhasta = fhasta;
    }

    public String getCidioma() {
        return cidioma;
    }

    public void setCidioma(String cidioma) {
        this.cidioma = cidioma;
    }

    public String getCsubsistema() {
        return csubsistema;
    }

    public void setCsubsistema(String csubsistema) {
        this.csubsistema = csubsistema;
    }

    public String getCtransaccion() {
        return ctransaccion;
    }

    public void setCtransaccion(String ctransaccion) {
        this.ctransaccion = ctransaccion;
    }

    public String getVersiontransaccion() {
        return versiontransaccion;
    }

    public void setVersiontransaccion(String versiontransaccion) {
        this.versiontransaccion = versiontransaccion;
    }

    public Timestamp getFhasta() {
        return fhasta;
    }

    public void setFhasta(Timestamp fhasta) {
        this.fhasta = fhasta;
    }

    /**
     * Equal only when all five fields match, with null matching null; getClass() excludes
     * subclasses. String comparison is exact, so codes that differ only by case or by padding are
     * different keys.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        TransactionKey other = (TransactionKey) o;
        return Objects.equals(cidioma, other.cidioma)
                && Objects.equals(csubsistema, other.csubsistema)
                && Objects.equals(ctransaccion, other.ctransaccion)
                && Objects.equals(versiontransaccion, other.versiontransaccion)
                && Objects.equals(fhasta, other.fhasta);
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields as equals, so equal keys share a hash.
        return Objects.hash(cidioma, csubsistema, ctransaccion, versiontransaccion, fhasta);
    }
}
