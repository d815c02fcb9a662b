/*
 * Caches one Commons Configuration per name: getConfig loads name.properties on the first request
 * and then returns that same object. A load failure is thrown as IllegalStateException and nothing
 * is stored, so the next call tries again. Subclasses load their file when they are constructed.
 */
package com.torravio.common.properties;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;

/**
 * Settings: getConfig(name) loads name.properties once, from the working folder when it is there,
 * else from the classpath.
 */
public class PropertiesHandler {

    private static final Map<String, Configuration> CONFIGURATIONS = new ConcurrentHashMap<String, Configuration>();

    protected PropertiesHandler(String pName) {
        getConfig(pName);
    }

    public static Configuration getConfig(String pName) {
        // computeIfAbsent runs the loader at most once for a key, so concurrent first calls share
        // one instance.
        return CONFIGURATIONS.computeIfAbsent(pName, name -> {
            try {
                return new PropertiesConfiguration(name + ".properties");
            } catch (ConfigurationException e) {
                throw new IllegalStateException("NO SE PUEDE LEER " + name + ".properties", e);
            }
        });
    }
}
