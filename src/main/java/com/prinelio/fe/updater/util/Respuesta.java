package com.prinelio.fe.updater.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Respuesta de un servicio: su estado, el mensaje para el usuario, el mensaje interno
 * y los resultados por nombre.
 */
public class Respuesta {

    private final Boolean estado;
    private final String mensaje;
    private final String mensajeInterno;
    /**
     * This map starts empty, so getResultado gives null for any name that was never stored.
     */
    private final Map<String, Object> resultado = new HashMap<>();

    public Respuesta(Boolean estado, String mensaje, String mensajeInterno) {
        this.estado = estado;
        this.mensaje = mensaje;
        this.mensajeInterno = mensajeInterno;
    }

    public Respuesta(Boolean estado, String mensaje, String mensajeInterno, String nombre, Object resultado) {
        this(estado, mensaje, mensajeInterno);
        this.resultado.put(nombre, resultado);
    }

    /**
     * This may be null; unboxing it in a condition then throws NullPointerException.
     */
    public Boolean getEstado() {
        return estado;
    }

    public String getMensaje() {
        return mensaje;
    }

    public Object getResultado(String nombre) {
        return resultado.get(nombre);
    }

}
