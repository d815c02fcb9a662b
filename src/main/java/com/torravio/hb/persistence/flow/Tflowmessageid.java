/*
 * JPA entity mapped to table TMENSAJESFLUJOID whose only column is its primary key, a message
 * number, so each row records one number and nothing else.
 */
package com.torravio.hb.persistence.flow;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

// Message id of a flow
@Entity
@Table(name = "TMENSAJESFLUJOID")
public class Tflowmessageid {

    @Id
    private String numeromensaje;

    public Tflowmessageid() {
    }

    public Tflowmessageid(String numeromensaje) {
        this.numeromensaje = numeromensaje;
    }

    public String getNumeromensaje() {
        return numeromensaje;
    }

    public void setNumeromensaje(String numeromensaje) {
        this.numeromensaje = numeromensaje;
    }
}
