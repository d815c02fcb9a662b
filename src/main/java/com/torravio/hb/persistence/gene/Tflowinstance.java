/*
 * Entity over table TINSTANCIASFLUJO keyed directly by the String numeromensaje, so unlike the
 * embedded-key entities here it needs no key class; @Id on a field gives JPA field access, and
 * nombreinstancia is the only other column.
 */
package com.torravio.hb.persistence.gene;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

// Flow instance name of a message
@Entity
@Table(name = "TINSTANCIASFLUJO")
public class Tflowinstance {

    @Id
    private String numeromensaje;

    private String nombreinstancia;

    public Tflowinstance() {
    }

    public String getNumeromensaje() {
        return numeromensaje;
    }

    public void setNumeromensaje(String numeromensaje) {
        this.numeromensaje = numeromensaje;
    }

    public String getNombreinstancia() {
        return nombreinstancia;
    }

    public void setNombreinstancia(String nombreinstancia) {
        this.nombreinstancia = nombreinstancia;
    }
}
