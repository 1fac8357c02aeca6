/*
 * Sends one GET to a REST service and keeps the JAX-RS Response for later inspection. The address
 * is resturl from AppContext joined to the service name, then the path with its {templates} filled
 * from parametros. get must run before getStatus, isError or readEntity, since respuesta stays
 * null until then.
 */
package com.prinelio.fe.updater.util;

import jakarta.ws.rs.client.ClientBuilder;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.Map;

/**
 * Llamada al servidor REST: dirección base (resturl) + servicio + ruta, con las plantillas
 * de la ruta llenas con los parámetros.
 */
public class Request {

    private final String servicio;
    private final String ruta;
    private final Map<String, Object> parametros;
    private Response respuesta;

    public Request(String servicio, String ruta, Map<String, Object> parametros) {
        this.servicio = servicio;
        this.ruta = ruta;
        this.parametros = parametros;
    }

    public void get() {
        respuesta = ClientBuilder.newClient()
                .target(AppContext.getInstance().get("resturl") + servicio)
                .path(ruta)
                .resolveTemplates(parametros)
                .request(MediaType.APPLICATION_JSON)
                .get();
    }

    public int getStatus() {
        return respuesta.getStatus();
    }

    public boolean isError() {
        // Any status but 200 counts as an error, 204 and 404 included.
        return getStatus() != Response.Status.OK.getStatusCode();
    }

    public <T> T readEntity(Class<T> clase) {
        return respuesta.readEntity(clase);
    }

}
