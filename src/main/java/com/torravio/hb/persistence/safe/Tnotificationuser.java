/*
 * JPA entity for table TUSUARIONOTIFICACIONES: one notification text per company, user and entry
 * timestamp. Each row is tagged with the subsystem, transaction, transaction version and message
 * number it concerns, and carries a process timestamp. The key alone identifies a row; all other
 * fields are plain mutable columns.
 */
package com.torravio.hb.persistence.safe;

import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;

// Notification for a user
@Entity
@Table(name = "TUSUARIONOTIFICACIONES")
public class Tnotificationuser {

    @EmbeddedId
    private TnotificationuserKey pk;

    private String csubsistema;

    private String ctransaccion;

    private String numeromensaje;

    /**
     * The column is declared with length 4000, so text longer than 4000 characters exceeds the
     * declared column size.
     */
    @Column(length = 4000)
    private String textonotificacion;

    private String versiontransaccion;

    /**
     * Separate from the key's entry timestamp; no constructor here sets it, so it stays null until
     * setFproceso is called.
     */
    private Timestamp fproceso;

    public Tnotificationuser() {
    }

    /**
     * Sets only the key, and every other field stays null, so callers fill the rest through the
     * setters before persisting.
     */
    public Tnotificationuser(TnotificationuserKey pk) {
        this.pk = pk;
    }

    public TnotificationuserKey getPk() {
        return pk;
    }

    public void setPk(TnotificationuserKey pk) {
        this.pk = pk;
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

    public String getNumeromensaje() {
        return numeromensaje;
    }

    public void setNumeromensaje(String numeromensaje) {
        this.numeromensaje = numeromensaje;
    }

    public String getTextonotificacion() {
        return textonotificacion;
    }

    public void setTextonotificacion(String textonotificacion) {
        this.textonotificacion = textonotificacion;
    }

    public String getVersiontransaccion() {
        return versiontransaccion;
    }

    public void setVersiontransaccion(String versiontransaccion) {
        this.versiontransaccion = versiontransaccion;
    }

    public Timestamp getFproceso() {
        return fproceso;
    }

    public void setFproceso(Timestamp fproceso) {
        this.fproceso = fproceso;
    }
}
