/*
 * Composite key embedded in Transactionid: subsystem, transaction code and transaction version,
 * with no language or end timestamp, so each version of a transaction has one row. The same three
 * codes appear in TransactionKey and as plain columns of Tnotificationuser.
 */
package com.torravio.hb.persistence.trans;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Embeddable;

// Key of a transaction id
@Embeddable
public class TransactionidKey implements Serializable {

    private static final long serialVersionUID = 1L;

    private String csubsistema;

    private String ctransaccion;

    private String versiontransaccion;

    public TransactionidKey() {
    }

    /**
     * Takes three String arguments in the order subsystem, transaction, version; passing them in
     * another order still compiles but names a different row.
     */
    public TransactionidKey(String csubsistema, String ctransaccion, String versiontransaccion) {
        this.csubsistema = csubsistema;
        this.ctransaccion = ctransaccion;
        this.versiontransaccion = versiontransaccion;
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

    /**
     * Equal only when all three codes match exactly, with null matching null; a subclass is never
     * equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        TransactionidKey other = (TransactionidKey) o;
        return Objects.equals(csubsistema, other.csubsistema)
                && Objects.equals(ctransaccion, other.ctransaccion)
                && Objects.equals(versiontransaccion, other.versiontransaccion);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, keeping the hash contract.
        return Objects.hash(csubsistema, ctransaccion, versiontransaccion);
    }
}
