package com.torravio.common.authorizations;

public enum UserTargetPolicy {

    /**
     * The authorization task will be random assigned to the users
     */
    RANDOM,
    /**
     * The authorization task will be assigned to the less bussy user
     */
    LESS_BUSSY;

    /**
     * The mode as stored in politicaseleccionusuario.
     */
    public String getMode() {
        return name();
    }
}
