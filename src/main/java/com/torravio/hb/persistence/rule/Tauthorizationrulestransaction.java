/*
 * Entity over table TAUTORIZADORASIGNACIONID identified by the six-field
 * TauthorizationrulestransactionKey, with nine non-key columns. None of them is an association, so
 * any link to other tables is only a shared value, and @EmbeddedId on a field gives JPA field
 * access.
 */
package com.torravio.hb.persistence.rule;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;

// Authorization rule assigned to a transaction
@Entity
@Table(name = "TAUTORIZADORASIGNACIONID")
public class Tauthorizationrulestransaction {

    @EmbeddedId
    private TauthorizationrulestransactionKey pk;

    private String cevento;

    /**
     * An Integer, unlike the String cusuario beside it; both are nullable plain columns.
     */
    private Integer crol;

    private String cusuario;

    /**
     * Distinct from creglaautorizacion in the key: this Integer is an ordinary column and plays no
     * part in identity.
     */
    private Integer numeroregla;

    /**
     * Four String columns follow; this class stores them as given and applies no parsing or
     * defaults.
     */
    private String pertenecesucursal;

    private String politicaseleccionusuario;

    private String requiereautorizacion;

    private String activado;

    /**
     * Typed String while the key's creglaautorizacion is Integer, so comparing the two needs a
     * conversion.
     */
    private String creglaautorizacion_previa;

    /**
     * JPA creates entities through this no-argument constructor.
     */
    public Tauthorizationrulestransaction() {
    }

    public TauthorizationrulestransactionKey getPk() {
        return pk;
    }

    public void setPk(TauthorizationrulestransactionKey pk) {
        this.pk = pk;
    }

    public String getCevento() {
        return cevento;
    }

    public void setCevento(String cevento) {
        this.cevento = cevento;
    }

    public Integer getCrol() {
        return crol;
    }

    public void setCrol(Integer crol) {
        this.crol = crol;
    }

    public String getCusuario() {
        return cusuario;
    }

    public void setCusuario(String cusuario) {
        this.cusuario = cusuario;
    }

    public Integer getNumeroregla() {
        return numeroregla;
    }

    public void setNumeroregla(Integer numeroregla) {
        this.numeroregla = numeroregla;
    }

    public String getPertenecesucursal() {
        return pertenecesucursal;
    }

    public void setPertenecesucursal(String pertenecesucursal) {
        this.pertenecesucursal = pertenecesucursal;
    }

    public String getPoliticaseleccionusuario() {
        return politicaseleccionusuario;
    }

    public void setPoliticaseleccionusuario(String politicaseleccionusuario) {
        this.politicaseleccionusuario = politicaseleccionusuario;
    }

    public String getRequiereautorizacion() {
        return requiereautorizacion;
    }

    public void setRequiereautorizacion(String requiereautorizacion) {
        this.requiereautorizacion = requiereautorizacion;
    }

    public String getActivado() {
        return activado;
    }

    public void setActivado(String activado) {
        this.activado = activado;
    }

    public String getCreglaautorizacion_previa() {
        return creglaautorizacion_previa;
    }

    public void setCreglaautorizacion_previa(String creglaautorizacion_previa) {
        this.creglaautorizacion_previa = creglaautorizacion_previa;
    }
}
