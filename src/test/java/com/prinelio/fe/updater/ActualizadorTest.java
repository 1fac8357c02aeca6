/*
 * Drives a full update of code FE and then a retry, checking the rules the download applies per
 * file. The first pass must copy the four remote files with their contents and their modification
 * times to the second. Before the retry the test edits both trees: a newer remote
 * reportes.properties, a local ElectricPos.jar rewritten with its time kept, and a remote
 * updaterv2.jar changed with its time kept. The retry must replace reportes.properties, keeping
 * the previous copy as .bak, and leave both jars as they are locally; closing the window must end
 * the program thread.
 */
package com.prinelio.fe.updater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;

import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

public class ActualizadorTest extends VentanaPrueba {

    private static final String[] ARCHIVOS = {"ElectricPos.jar", "updaterv2.jar", "lib/reportes.properties", "lib/datos.bin"};

    @Test
    public void descargaLaActualizacionYAlReintentarAplicaSusReglas() throws Exception {
        copiarActualizaciones();
        // Writes 2 × 1024 × 1024 = 2,097,152 zero bytes, giving the download a measurable size;
        // assertProgresoCompleto expects 2.00 MB.
        Files.write(remoto.resolve("FE/lib/datos.bin"), new byte[2 * 1024 * 1024]);
        iniciarServidores();
        Stage ventana = iniciar("FE");
        assertEquals("Northwind Updater", enFx(ventana::getTitle));
        assertTrue(enFx(() -> ventana.getScene().getStylesheets().contains("/styles/Styles.css")));
        esperarDescarga(ventana);

        // El árbol remoto llega completo, con las fechas del servidor, y el progreso termina en 100%
        for (String archivo : ARCHIVOS) {
            assertEquals(Files.readString(remoto.resolve("FE/" + archivo)), Files.readString(Path.of(archivo)), archivo);
            // Compared in whole seconds through fecha, since the milliseconds are cut off.
            assertEquals(fecha(remoto.resolve("FE/" + archivo)), fecha(Path.of(archivo)), archivo);
        }
        assertProgresoCompleto(ventana);
        assertEquals("Versión 3.2.0", enFx(() -> texto(ventana, "#txtVersion")));

        // Cambios para el reintento: reportes más nuevo en el servidor; ElectricPos.jar sin cambios
        // (la copia local se altera sin cambiar tamaño ni fecha); updaterv2.jar local no más viejo
        Path reportes = remoto.resolve("FE/lib/reportes.properties");
        String reportesAnterior = Files.readString(Path.of("lib/reportes.properties"));
        Files.writeString(reportes, "reporte.ventas=nuevo.jasper\n");
        // One minute past the remote time, which equals the local time after the first pass, so
        // the remote copy is strictly newer.
        Files.setLastModifiedTime(reportes, FileTime.fromMillis(fecha(reportes) * 1000 + 60_000));
        FileTime fechaPos = Files.getLastModifiedTime(Path.of("ElectricPos.jar"));
        String posLocal = Files.readString(Path.of("ElectricPos.jar")).toUpperCase();
        Files.writeString(Path.of("ElectricPos.jar"), posLocal);
        // Writing moves the time to now; restoring it leaves only the content different.
        Files.setLastModifiedTime(Path.of("ElectricPos.jar"), fechaPos);
        Path updater = remoto.resolve("FE/updaterv2.jar");
        FileTime fechaUpdater = Files.getLastModifiedTime(updater);
        String updaterLocal = Files.readString(Path.of("updaterv2.jar"));
        Files.writeString(updater, "updaterv2 remoto distinto\n");
        // Remote time equal to the local one means the local copy is not older, so the retry must
        // keep updaterLocal.
        Files.setLastModifiedTime(updater, fechaUpdater);
        // Removing any earlier backup lets the wait below detect the one this retry creates.
        Files.deleteIfExists(Path.of("lib/reportes.properties.bak"));

        pulsar(ventana, "#btnAgain");
        // Waiting for the backup first proves the retry has started; otherwise esperarDescarga
        // could still see the previous "Descarga finalizada." and return at once.
        esperar(() -> new File("lib/reportes.properties.bak").exists());
        esperarDescarga(ventana);

        assertEquals("reporte.ventas=nuevo.jasper\n", Files.readString(Path.of("lib/reportes.properties")));
        assertEquals(reportesAnterior, Files.readString(Path.of("lib/reportes.properties.bak")));
        assertEquals(posLocal, Files.readString(Path.of("ElectricPos.jar")));
        assertEquals(updaterLocal, Files.readString(Path.of("updaterv2.jar")));
        assertProgresoCompleto(ventana);

        // Cerrar termina el programa
        pulsar(ventana, "#btnClose");
        // Gives MainApp.main up to 30 seconds to return after the close.
        programa.join(30_000);
        assertFalse(programa.isAlive());
    }

    private static void assertProgresoCompleto(Stage ventana) {
        assertEquals("100% Completado ", enFx(() -> texto(ventana, "#txtPorcentajeCompletado")));
        assertEquals("2.00 MB / 2.00 MB", enFx(() -> texto(ventana, "#txtMegasDescargados")));
        assertTrue(botonesHabilitados(ventana));
    }

    private static long fecha(Path archivo) throws Exception {
        // Truncates to whole seconds: 12,345,678 ms gives 12,345.
        return Files.getLastModifiedTime(archivo).toMillis() / 1000;
    }

}
