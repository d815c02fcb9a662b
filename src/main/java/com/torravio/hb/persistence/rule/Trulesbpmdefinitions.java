/*
 * JPA entity for table TREGLASBPMDEFINICIONES that holds one rule's pseudocode text, keyed by rule
 * code and end timestamp.
 */
package com.torravio.hb.persistence.rule;

import java.sql.Clob;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Lob;
import javax.persistence.Table;

// Rule source (DRL) of a BPM rule
@Entity
@Table(name = "TREGLASBPMDEFINICIONES")
public class Trulesbpmdefinitions {

    @EmbeddedId
    private TrulesbpmdefinitionsKey pk;

    @Lob
    private Clob pseudocodigo;

    public Trulesbpmdefinitions() {
    }

    public TrulesbpmdefinitionsKey getPk() {
        return pk;
    }

    public void setPk(TrulesbpmdefinitionsKey pk) {
        this.pk = pk;
    }

    public Clob getPseudocodigo() {
        return pseudocodigo;
    }

    public void setPseudocodigo(Clob pseudocodigo) {
        this.pseudocodigo = pseudocodigo;
    }
}
