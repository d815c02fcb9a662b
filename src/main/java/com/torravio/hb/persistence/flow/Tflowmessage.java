/*
 * JPA entity mapped to table TMENSAJESFLUJO that stores one message as a character large object
 * under its message number.
 */
package com.torravio.hb.persistence.flow;

import java.sql.Clob;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;

// Stored request message of a flow
@Entity
@Table(name = "TMENSAJESFLUJO")
public class Tflowmessage {

    /**
     * Primary key; the no-argument constructor is the one JPA uses to instantiate the entity when
     * loading rows.
     */
    @Id
    private String numeromensaje;

    @Lob
    private Clob mensaje;

    public Tflowmessage() {
    }

    public Tflowmessage(String numeromensaje) {
        this.numeromensaje = numeromensaje;
    }

    public String getNumeromensaje() {
        return numeromensaje;
    }

    public void setNumeromensaje(String numeromensaje) {
        this.numeromensaje = numeromensaje;
    }

    public Clob getMensaje() {
        return mensaje;
    }

    public void setMensaje(Clob mensaje) {
        this.mensaje = mensaje;
    }
}
