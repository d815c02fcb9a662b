package com.torravio.authorizations.common;

import com.torravio.common.properties.PropertiesHandler;

import org.apache.commons.configuration.Configuration;

/**
 *
 * Permite capturar el valor de las propiedades usadas por el modulo de solicitudes
 */
public final class AuthorizationProperties extends PropertiesHandler {

    /**
     * Reads the "authorization" configuration directly, without building the singleton instance.
     */
    public static Configuration getConfig() {

        return getConfig("authorization");

    }

    //Singleton instance of AuthorizationProperties
    private static AuthorizationProperties instance = null;

    private AuthorizationProperties() {

        super("authorization");

    }

    /**
     * Lazily creates one shared instance; synchronized so concurrent first calls cannot build two.
     */
    @Deprecated
    public static synchronized AuthorizationProperties getInstance() {

        if (instance == null)
            instance = new AuthorizationProperties();

        return instance;

    }

}
