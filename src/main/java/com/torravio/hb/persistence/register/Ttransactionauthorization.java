/*
 * Entity over table TAUTORIZACIONESTRANSACCION identified by TtransactionauthorizationKey plus
 * twelve non-key columns. No association annotation is declared, so ties to other entities exist
 * only as shared values. @EmbeddedId on a field gives JPA field access.
 */
package com.torravio.hb.persistence.register;

import java.sql.Timestamp;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;

// Authorization record of a transaction
@Entity
@Table(name = "TAUTORIZACIONESTRANSACCION")
public class Ttransactionauthorization {

    @EmbeddedId
    private TtransactionauthorizationKey pk;

    /**
     * cresultado and resultado are separate String columns; setting one does not touch the other.
     */
    private String cresultado;

    /**
     * csubsistema, ctransaccion and versiontransaccion carry the same names and String types as
     * key fields of TauthorizationrulestransactionKey, but here they are ordinary columns outside
     * this entity's key.
     */
    private String csubsistema;

    private String ctransaccion;

    /**
     * These three user columns are independent nullable Strings, with no check between them.
     */
    private String cusuario_autoriza;

    private String cusuario_movimiento;

    private String cusuario_rechaza;

    /**
     * Unlike fhasta, this field is not in the key, so two rows differing only in fdesde would
     * share a key.
     */
    private Timestamp fdesde;

    private String resultado;

    private String versiontransaccion;

    /**
     * Held as a free String; nothing here limits its values.
     */
    private String cestatusautorizacion;

    private String numerodocumento;

    /**
     * Same name and Integer type as TpersonKey.cpersona, but declared as a plain column with no
     * mapped relationship.
     */
    private Integer cpersona;

    public Ttransactionauthorization() {
    }

    public TtransactionauthorizationKey getPk() {
        return pk;
    }

    public void setPk(TtransactionauthorizationKey pk) {
        this.pk = pk;
    }

    public String getCresultado() {
        return cresultado;
    }

    public void setCresultado(String cresultado) {
        this.cresultado = cresultado;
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

    public String getCusuario_autoriza() {
        return cusuario_autoriza;
    }

    public void setCusuario_autoriza(String cusuario_autoriza) {
        this.cusuario_autoriza = cusuario_autoriza;
    }

    public String getCusuario_movimiento() {
        return cusuario_movimiento;
    }

    public void setCusuario_movimiento(String cusuario_movimiento) {
        this.cusuario_movimiento = cusuario_movimiento;
    }

    public String getCusuario_rechaza() {
        return cusuario_rechaza;
    }

    public void setCusuario_rechaza(String cusuario_rechaza) {
        this.cusuario_rechaza = cusuario_rechaza;
    }

    public Timestamp getFdesde() {
        return fdesde;
    }

    public void setFdesde(Timestamp fdesde) {
        this.fdesde = fdesde;
    }

    public String getResultado() {
        return resultado;
    }

    public void setResultado(String resultado) {
        this.resultado = resultado;
    }

    public String getVersiontransaccion() {
        return versiontransaccion;
    }

    public void setVersiontransaccion(String versiontransaccion) {
        this.versiontransaccion = versiontransaccion;
    }

    public String getCestatusautorizacion() {
        return cestatusautorizacion;
    }

    public void setCestatusautorizacion(String cestatusautorizacion) {
        this.cestatusautorizacion = cestatusautorizacion;
    }

    public String getNumerodocumento() {
        return numerodocumento;
    }

    public void setNumerodocumento(String numerodocumento) {
        this.numerodocumento = numerodocumento;
    }

    public Integer getCpersona() {
        return cpersona;
    }

    public void setCpersona(Integer cpersona) {
        this.cpersona = cpersona;
    }
}
