/*
 * Rule source formats; the lowercased name selects the Drools resource type.
 */
package com.torravio.drools;

public enum RuleTypes {
    DRL
}
