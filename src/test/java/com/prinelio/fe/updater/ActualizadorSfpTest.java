package com.prinelio.fe.updater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prinelio.fe.updater.model.GlobalApp;

import java.io.File;

import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

public class ActualizadorSfpTest extends VentanaPrueba {

    @Test
    public void conElArgumentoSfpMuestraFlightPlannerYDescargaSuCarpeta() throws Exception {
        copiarActualizaciones();
        Stage ventana = iniciar("SFP");
        esperarDescarga(ventana);

        assertEquals("SFP", GlobalApp.appCode);
        assertEquals("Flight Planner", enFx(() -> texto(ventana, ".titulo")));
        assertEquals("Versión 1.4.1", enFx(() -> texto(ventana, "#txtVersion")));
        assertTrue(new File("FlightPlanner.txt").isFile());
        assertTrue(new File("datos/aeropuertos.csv").isFile());
    }

}
