/*
 * Runs the program with argument SFP in two passes. First, with the servers stopped, the window
 * must report the failed download, keep both buttons enabled and let no exception reach the
 * default handler. Then, with new servers, the retry button must finish the download, set
 * GlobalApp.appCode and show the title and version, leaving the files in the working directory.
 */
package com.prinelio.fe.updater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prinelio.fe.updater.model.GlobalApp;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

public class ActualizadorSfpTest extends VentanaPrueba {

    @Test
    public void conElArgumentoSfpMuestraFlightPlannerYDescargaSuCarpeta() throws Exception {
        copiarActualizaciones();
        // Primera descarga con el servidor caído: la ventana lo dice, sin excepciones, y deja reintentar
        iniciarServidores();
        // Starting then stopping leaves resturl pointing at a real port that now refuses
        // connections.
        detener();
        List<Throwable> errores = new CopyOnWriteArrayList<>();
        // Collects exceptions from threads without a handler of their own, so the empty-list check
        // proves the failure was handled in the window.
        Thread.setDefaultUncaughtExceptionHandler((hilo, error) -> errores.add(error));
        Stage ventana = iniciar("SFP");
        esperar(() -> "No se pudo completar la descarga.".equals(enFx(() -> texto(ventana, "#textEstado"))));
        assertTrue(botonesHabilitados(ventana));
        assertEquals(List.of(), errores);

        // New servers take new free ports, and iniciarServidores rewrites resturl so the retry
        // reaches them.
        iniciarServidores();
        pulsar(ventana, "#btnAgain");
        esperarDescarga(ventana);

        assertEquals("SFP", GlobalApp.appCode);
        assertEquals("Flight Planner", enFx(() -> texto(ventana, ".titulo")));
        assertEquals("Versión 1.4.1", enFx(() -> texto(ventana, "#txtVersion")));
        assertTrue(new File("FlightPlanner.txt").isFile());
        assertTrue(new File("datos/aeropuertos.csv").isFile());
    }

}
