/*
 * Entity over table TPERSONADIRECCIONES identified by TaddresspersonKey, holding the address text
 * and a type code as plain String columns; @EmbeddedId on a field makes JPA use field access.
 */
package com.torravio.hb.persistence.person;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;

// Address (postal or e-mail) of a person
@Entity
@Table(name = "TPERSONADIRECCIONES")
public class Taddressperson {

    @EmbeddedId
    private TaddresspersonKey pk;

    private String direccion;

    /**
     * Nothing in this class restricts its values; it is stored exactly as given.
     */
    private String ctipodireccion;

    public Taddressperson() {
    }

    public TaddresspersonKey getPk() {
        return pk;
    }

    public void setPk(TaddresspersonKey pk) {
        this.pk = pk;
    }

    public String getDireccion() {
        return direccion;
    }

    public void setDireccion(String direccion) {
        this.direccion = direccion;
    }

    public String getCtipodireccion() {
        return ctipodireccion;
    }

    public void setCtipodireccion(String ctipodireccion) {
        this.ctipodireccion = ctipodireccion;
    }
}
