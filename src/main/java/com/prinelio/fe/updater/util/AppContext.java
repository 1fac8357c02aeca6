/*
 * Keeps one process-wide map of named values, seeded once from config.properties on the classpath
 * when the class loads, then read or overwritten by get and set. Request reads "resturl" from it
 * at call time, and tests overwrite that key with set beforehand. The map is a plain HashMap with
 * no synchronization.
 */
package com.prinelio.fe.updater.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Contexto de la aplicación: los servicios y la configuración (config.properties) por nombre.
 */
public class AppContext {

    private static final AppContext INSTANCE = new AppContext();
    private final Map<String, Object> contexto = new HashMap<>();

    private AppContext() {
        Properties propiedades = new Properties();
        try (InputStream entrada = AppContext.class.getResourceAsStream("/config.properties")) {
            propiedades.load(entrada);
        } catch (IOException ex) {
            throw new IllegalStateException("No se pudo leer config.properties", ex);
        }
        // Each property becomes one entry; Properties keys and values here are Strings, stored as
        // Object.
        propiedades.forEach((nombre, valor) -> contexto.put((String) nombre, valor));
    }

    public static AppContext getInstance() {
        return INSTANCE;
    }

    public Object get(String nombre) {
        return contexto.get(nombre);
    }

    public void set(String nombre, Object valor) {
        contexto.put(nombre, valor);
    }

}
