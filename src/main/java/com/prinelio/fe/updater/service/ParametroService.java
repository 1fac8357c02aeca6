/*
 * Fetches an application's update parameters from the remote service by code and wraps the outcome
 * in a Respuesta. Success carries the read ActualizacionDto with ESTADO.OK. Failure carries a user
 * message.
 */
package com.prinelio.fe.updater.service;

import com.prinelio.fe.updater.model.ActualizacionDto;
import com.prinelio.fe.updater.util.ESTADO;
import com.prinelio.fe.updater.util.Request;
import com.prinelio.fe.updater.util.Respuesta;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ParametroService {

    public Respuesta getParametrosApp(String codigo) {
        Respuesta resp;
        try {

            Map<String, Object> params=new HashMap<>();
            params.put("codigo", codigo);
            
            Request req=new Request("Actualizacion/app", "/{codigo}", params);
            req.get();
            if (req.isError()) {
                // A 404 status gets a fixed connection message. Any other error status returns the
                // response body as the message.
                return new Respuesta(false, (req.getStatus()==404)?"No se pudo establecer conexión con el servidor.":req.readEntity(String.class), "");
            }

            ActualizacionDto parametro = req.readEntity(ActualizacionDto.class);
            resp = new Respuesta(true, "", "", ESTADO.OK.VALUE(), parametro);
        } catch (Exception ex) {
            Logger.getLogger(ParametroService.class.getName()).log(Level.SEVERE, "Error obteniendo los parametros para el codigo [" + codigo + "]", ex);

            // Any exception here, including one thrown while reading the entity, is logged and
            // returned as a failed Respuesta instead of propagating.
            resp = new Respuesta(false, "Error obteniendo los parametros generales del sistemaa.", "getParametrosApp " + ex.getMessage());
        }

        return resp;
    }

}
