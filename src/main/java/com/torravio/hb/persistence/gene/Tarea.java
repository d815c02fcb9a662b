/*
 * Entity over table TAREAS identified by TareaKey, with nombre as its sole other column;
 * @EmbeddedId on a field makes JPA use field access, bypassing these accessors.
 */
package com.torravio.hb.persistence.gene;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;

// Area of a company
@Entity
@Table(name = "TAREAS")
public class Tarea {

    @EmbeddedId
    private TareaKey pk;

    private String nombre;

    public Tarea() {
    }

    public TareaKey getPk() {
        return pk;
    }

    public void setPk(TareaKey pk) {
        this.pk = pk;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }
}
