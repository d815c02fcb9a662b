/*
 * JPA entity for table TFLUJOTRANSACCIONES, one row per step, keyed by an embedded
 * TflowtransactionKey built from a message number, a flow sequence and an fhasta value. Besides
 * fdesde, freal, fcontable, cestatusflujo and creglaautorizacion, which the second constructor
 * sets, each row holds 21 further columns, among them a CLOB detalle and a 4000-character
 * observaciones. The versioncontrol field is the JPA version used for optimistic locking. cloneMe
 * builds a new object with its own key instance and every other field set to the same value.
 */
package com.torravio.hb.persistence.flow;

import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.Date;
import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Lob;
import javax.persistence.Table;
import javax.persistence.Version;

// One step of the authorization flow of a message
@Entity
@Table(name = "TFLUJOTRANSACCIONES")
public class Tflowtransaction {

    /**
     * The key's three parts together identify the row; cloneMe gives the copy a separate key
     * object built from the same parts.
     */
    @EmbeddedId
    private TflowtransactionKey pk;

    /**
     * fdesde and freal carry date and time as java.sql.Timestamp, while fcontable is a
     * java.sql.Date.
     */
    private Timestamp fdesde;

    private Timestamp freal;

    private Date fcontable;

    private String cestatusflujo;

    private Integer creglaautorizacion;

    private String ccuenta;

    private String cmoneda;

    private Integer cpersona;

    private Integer cpersona_compania;

    private Long csolicitud;

    private String csubsistema;

    private String ctransaccion;

    private String cusuario_autorizador;

    private String cusuario_movimiento;

    /**
     * Mapped as a large object; cloneMe hands the copy this same Clob instance rather than copying
     * its contents.
     */
    @Lob
    private Clob detalle;

    private BigDecimal monto;

    private String numerodocumento;

    private String resultado;

    /**
     * JPA optimistic-locking version: the provider compares it on update and increments it on
     * success, and a row changed meanwhile makes the update fail. cloneMe copies it, so the copy
     * starts with this object's version.
     */
    @Version
    private Integer versioncontrol;

    private String versiontransaccion;

    private Integer coficina_origen;

    private Integer csucursal_origen;

    private String cterminal;

    private String numeromensaje_proceso;

    @Column(length = 4000)
    private String observaciones;

    private String sesion;

    public Tflowtransaction() {
    }

    /**
     * Sets the key and the five step members; all other fields, including versioncontrol, remain
     * null.
     */
    public Tflowtransaction(TflowtransactionKey pk, Timestamp fdesde, Timestamp freal, Date fcontable, String cestatusflujo, Integer creglaautorizacion) {
        this.pk = pk;
        this.fdesde = fdesde;
        this.freal = freal;
        this.fcontable = fcontable;
        this.cestatusflujo = cestatusflujo;
        this.creglaautorizacion = creglaautorizacion;
    }

    /**
     * Returns Object, so callers cast to Tflowtransaction. Every field is copied by reference
     * except the key, which is rebuilt from its three parts; the Timestamp, Date and Clob objects
     * are shared, so mutating one in place shows in both objects.
     */
    public Object cloneMe() throws Exception {
        Tflowtransaction copy = new Tflowtransaction();
        // With a null key the copy's key stays null as well.
        if (pk != null) {
            copy.setPk(new TflowtransactionKey(pk.getNumeromensaje(), pk.getSecuenciaflujo(), pk.getFhasta()));
        }
        copy.setFdesde(fdesde);
        copy.setFreal(freal);
        copy.setFcontable(fcontable);
        copy.setCestatusflujo(cestatusflujo);
        copy.setCreglaautorizacion(creglaautorizacion);
        copy.setCcuenta(ccuenta);
        copy.setCmoneda(cmoneda);
        copy.setCpersona(cpersona);
        copy.setCpersona_compania(cpersona_compania);
        copy.setCsolicitud(csolicitud);
        copy.setCsubsistema(csubsistema);
        copy.setCtransaccion(ctransaccion);
        copy.setCusuario_autorizador(cusuario_autorizador);
        copy.setCusuario_movimiento(cusuario_movimiento);
        copy.setDetalle(detalle);
        copy.setMonto(monto);
        copy.setNumerodocumento(numerodocumento);
        copy.setResultado(resultado);
        copy.setVersioncontrol(versioncontrol);
        copy.setVersiontransaccion(versiontransaccion);
        copy.setCoficina_origen(coficina_origen);
        copy.setCsucursal_origen(csucursal_origen);
        copy.setCterminal(cterminal);
        copy.setNumeromensaje_proceso(numeromensaje_proceso);
        copy.setObservaciones(observaciones);
        copy.setSesion(sesion);
        return copy;
    }

    public TflowtransactionKey getPk() {
        return pk;
    }

    public void setPk(TflowtransactionKey pk) {
        this.pk = pk;
    }

    public Timestamp getFdesde() {
        return fdesde;
    }

    public void setFdesde(Timestamp fdesde) {
        this.fdesde = fdesde;
    }

    public Timestamp getFreal() {
        return freal;
    }

    public void setFreal(Timestamp freal) {
        this.freal = freal;
    }

    public Date getFcontable() {
        return fcontable;
    }

    public void setFcontable(Date fcontable) {
        this.fcontable = fcontable;
    }

    public String getCestatusflujo() {
        return cestatusflujo;
    }

    public void setCestatusflujo(String cestatusflujo) {
        this.cestatusflujo = cestatusflujo;
    }

    public Integer getCreglaautorizacion() {
        return creglaautorizacion;
    }

    public void setCreglaautorizacion(Integer creglaautorizacion) {
        this.creglaautorizacion = creglaautorizacion;
    }

    public String getCcuenta() {
        return ccuenta;
    }

    public void setCcuenta(String ccuenta) {
        this.ccuenta = ccuenta;
    }

    public String getCmoneda() {
        return cmoneda;
    }

    public void setCmoneda(String cmoneda) {
        this.cmoneda = cmoneda;
    }

    public Integer getCpersona() {
        return cpersona;
    }

    public void setCpersona(Integer cpersona) {
        this.cpersona = cpersona;
    }

    public Integer getCpersona_compania() {
        return cpersona_compania;
    }

    public void setCpersona_compania(Integer cpersona_compania) {
        this.cpersona_compania = cpersona_compania;
    }

    public Long getCsolicitud() {
        return csolicitud;
    }

    public void setCsolicitud(Long csolicitud) {
        this.csolicitud = csolicitud;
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

    public String getCusuario_autorizador() {
        return cusuario_autorizador;
    }

    public void setCusuario_autorizador(String cusuario_autorizador) {
        this.cusuario_autorizador = cusuario_autorizador;
    }

    public String getCusuario_movimiento() {
        return cusuario_movimiento;
    }

    public void setCusuario_movimiento(String cusuario_movimiento) {
        this.cusuario_movimiento = cusuario_movimiento;
    }

    public Clob getDetalle() {
        return detalle;
    }

    public void setDetalle(Clob detalle) {
        this.detalle = detalle;
    }

    public BigDecimal getMonto() {
        return monto;
    }

    public void setMonto(BigDecimal monto) {
        this.monto = monto;
    }

    public String getNumerodocumento() {
        return numerodocumento;
    }

    public void setNumerodocumento(String numerodocumento) {
        this.numerodocumento = numerodocumento;
    }

    public String getResultado() {
        return resultado;
    }

    public void setResultado(String resultado) {
        this.resultado = resultado;
    }

    public Integer getVersioncontrol() {
        return versioncontrol;
    }

    /**
     * Setting the version by hand changes the value the provider compares on the next update of
     * this object.
     */
    public void setVersioncontrol(Integer versioncontrol) {
        this.versioncontrol = versioncontrol;
    }

    public String getVersiontransaccion() {
        return versiontransaccion;
    }

    public void setVersiontransaccion(String versiontransaccion) {
        this.versiontransaccion = versiontransaccion;
    }

    public Integer getCoficina_origen() {
        return coficina_origen;
    }

    public void setCoficina_origen(Integer coficina_origen) {
        this.coficina_origen = coficina_origen;
    }

    public Integer getCsucursal_origen() {
        return csucursal_origen;
    }

    public void setCsucursal_origen(Integer csucursal_origen) {
        this.csucursal_origen = csucursal_origen;
    }

    public String getCterminal() {
        return cterminal;
    }

    public void setCterminal(String cterminal) {
        this.cterminal = cterminal;
    }

    public String getNumeromensaje_proceso() {
        return numeromensaje_proceso;
    }

    public void setNumeromensaje_proceso(String numeromensaje_proceso) {
        this.numeromensaje_proceso = numeromensaje_proceso;
    }

    public String getObservaciones() {
        return observaciones;
    }

    public void setObservaciones(String observaciones) {
        this.observaciones = observaciones;
    }

    public String getSesion() {
        return sesion;
    }

    public void setSesion(String sesion) {
        this.sesion = sesion;
    }
}
