/*
 * Tests ParametroService.getParametrosApp against the local servers and against a closed port.
 * With the servers up, code FE must come back with estado true and an ActualizacionDto under the
 * ESTADO.OK key, whose port is the one the REST answer reports. An unknown code, answered 404,
 * must give estado false with the connection message. With nothing listening, the call must give
 * estado false with the general error message, so the two failures are told apart.
 */
package com.prinelio.fe.updater.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prinelio.fe.updater.model.ActualizacionDto;
import com.prinelio.fe.updater.stubs.ServidoresStub;
import com.prinelio.fe.updater.util.AppContext;
import com.prinelio.fe.updater.util.ESTADO;
import com.prinelio.fe.updater.util.Respuesta;

import java.io.File;
import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

public class ParametroServiceTest {

    private static final File STUBS = new File(System.getProperty("basedir", "."), "stubs");

    @Test
    public void obtieneLosParametrosDelServidorYRechazaUnCodigoDesconocido() throws Exception {
        ServidoresStub servidores = new ServidoresStub(new File(STUBS, "parametros.properties"),
                new File(STUBS, "actualizaciones"), 0, 0);
        // Set before the call, since Request reads resturl when its get runs.
        AppContext.getInstance().set("resturl", "http://localhost:" + servidores.getPuertoRest() + "/");
        try {
            Respuesta respuesta = new ParametroService().getParametrosApp("FE");
            assertTrue(respuesta.getEstado());
            ActualizacionDto parametros = (ActualizacionDto) respuesta.getResultado(ESTADO.OK.VALUE());
            assertEquals("localhost", parametros.getServer());
            // Compared as text because the DTO keeps the port as a String.
            assertEquals(String.valueOf(servidores.getPuertoSftp()), parametros.getPort());
            assertEquals("northwind", parametros.getUser());
            assertEquals("fe-2026", parametros.getPass());
            assertEquals("3.2.0", parametros.getVersion());
            assertEquals("FE", parametros.getDirectory());

            Respuesta desconocido = new ParametroService().getParametrosApp("XYZ");
            assertFalse(desconocido.getEstado());
            assertEquals("No se pudo establecer conexión con el servidor.", desconocido.getMensaje());
        } finally {
            servidores.detener();
        }
    }

    @Test
    public void sinServidorDevuelveElErrorGeneral() throws Exception {
        int puertoCerrado;
        // Binding port 0 and closing the socket at once leaves a port that was free and now has no
        // listener, so the connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            puertoCerrado = socket.getLocalPort();
        }
        AppContext.getInstance().set("resturl", "http://localhost:" + puertoCerrado + "/");

        Respuesta respuesta = new ParametroService().getParametrosApp("FE");
        assertFalse(respuesta.getEstado());
        assertEquals("Error obteniendo los parametros generales del sistemaa.", respuesta.getMensaje());
    }

}
