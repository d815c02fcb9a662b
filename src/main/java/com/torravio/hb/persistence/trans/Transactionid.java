/*
 * JPA entity for table TSUBSISTEMATRANSACCIONESID, keyed by subsystem, transaction and version,
 * with a single String flag column.
 */
package com.torravio.hb.persistence.trans;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;

// Transaction id with its execution flag
@Entity
@Table(name = "TSUBSISTEMATRANSACCIONESID")
public class Transactionid {

    @EmbeddedId
    private TransactionidKey pk;

    /**
     * Kept as raw text; nothing here limits its values or converts it to a boolean.
     */
    private String ejecutaenautorizacion;

    public Transactionid() {
    }

    public TransactionidKey getPk() {
        return pk;
    }

    public void setPk(TransactionidKey pk) {
        this.pk = pk;
    }

    public String getEjecutaenautorizacion() {
        return ejecutaenautorizacion;
    }

    public void setEjecutaenautorizacion(String ejecutaenautorizacion) {
        this.ejecutaenautorizacion = ejecutaenautorizacion;
    }
}
