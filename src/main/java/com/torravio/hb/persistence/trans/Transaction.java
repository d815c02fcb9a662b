/*
 * JPA entity for table TSUBSISTEMATRANSACCIONES that holds the description of one transaction in
 * one language, keyed by TransactionKey.
 */
package com.torravio.hb.persistence.trans;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;

// Transaction description
@Entity
@Table(name = "TSUBSISTEMATRANSACCIONES")
public class Transaction {

    /**
     * Rows are found only by the full five-part key, language and end timestamp included.
     */
    @EmbeddedId
    private TransactionKey pk;

    private String descripcion;

    public Transaction() {
    }

    public TransactionKey getPk() {
        return pk;
    }

    public void setPk(TransactionKey pk) {
        this.pk = pk;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public void setDescripcion(String descripcion) {
        this.descripcion = descripcion;
    }
}
