/*
 * Base for the window tests: copies the update folder to a temporary directory, starts the REST
 * and SFTP servers on free ports, runs MainApp.main on a daemon thread and inspects its JavaFX
 * window from the test thread. Order matters: copiarActualizaciones sets remoto, iniciarServidores
 * needs it and writes resturl into AppContext, and iniciar must come after so the program reads
 * that address. State is static and shared by a class's tests; every scene read goes through enFx
 * on the JavaFX thread, and every wait polls through esperar.
 */
package com.prinelio.fe.updater;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jfoenix.controls.JFXButton;
import com.prinelio.fe.updater.stubs.ServidoresStub;
import com.prinelio.fe.updater.util.AppContext;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Labeled;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;

/**
 * Inicia el programa como su usuario (MainApp.main) contra los stand-ins de stubs/, en puertos
 * libres y sobre una copia de la carpeta de actualizaciones. La descarga llega al directorio
 * actual (el de surefire). Cada clase de prueba corre en su propia JVM.
 */
public abstract class VentanaPrueba {

    /**
     * Without the basedir system property, stubs is resolved against the working directory.
     */
    protected static final File STUBS = new File(System.getProperty("basedir", "."), "stubs");
    protected static Path remoto;
    protected static Thread programa;
    private static ServidoresStub servidores;

    /** Copia stubs/actualizaciones a una carpeta temporal, que servirá el stand-in SFTP. */
    protected static void copiarActualizaciones() throws IOException {
        remoto = Files.createTempDirectory("actualizaciones");
        Path carpeta = STUBS.toPath().resolve("actualizaciones");
        try (Stream<Path> archivos = Files.walk(carpeta)) {
            for (Path origen : (Iterable<Path>) archivos::iterator) {
                // Files.walk yields parents before children, so each directory exists before its
                // files arrive; the root maps onto remoto itself, and REPLACE_EXISTING lets that
                // directory copy onto the existing empty folder succeed.
                Files.copy(origen, remoto.resolve(carpeta.relativize(origen).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    protected static void iniciarServidores() throws IOException {
        // Ports 0 ask for free ones; the program learns the SFTP port only from the REST answer.
        servidores = new ServidoresStub(new File(STUBS, "parametros.properties"), remoto.toFile(), 0, 0);
        AppContext.getInstance().set("resturl", "http://localhost:" + servidores.getPuertoRest() + "/");
    }

    protected static Stage iniciar(String... args) throws Exception {
        // Daemon, so a program that never returns does not keep the test JVM alive.
        programa = new Thread(() -> MainApp.main(args));
        programa.setDaemon(true);
        programa.start();
        // Until JavaFX starts, enFx returns null, which counts as no window yet.
        esperar(() -> {
            Integer ventanas = enFx(() -> Window.getWindows().size());
            return ventanas != null && ventanas > 0;
        });
        // Takes the first open window, assuming the program shows a single stage.
        return (Stage) enFx(() -> Window.getWindows().get(0));
    }

    @AfterAll
    public static void detener() throws IOException {
        servidores.detener();
    }

    protected static void esperarDescarga(Stage ventana) {
        esperar(() -> enFx(() -> texto(ventana, "#textEstado").equals("Descarga finalizada.")));
    }

    protected static String texto(Stage ventana, String selector) {
        return ((Labeled) nodo(ventana, selector)).getText();
    }

    protected static Node nodo(Stage ventana, String selector) {
        return ventana.getScene().lookup(selector);
    }

    /** Pulsa el botón en el hilo de JavaFX. */
    protected static void pulsar(Stage ventana, String selector) {
        enFx(() -> {
            ((JFXButton) nodo(ventana, selector)).fire();
            return null;
        });
    }

    protected static boolean botonesHabilitados(Stage ventana) {
        return enFx(() -> !nodo(ventana, "#btnAgain").isDisabled() && !nodo(ventana, "#btnClose").isDisabled());
    }

    /** Ejecuta en el hilo de JavaFX y devuelve su resultado. */
    protected static <T> T enFx(Callable<T> accion) {
        FutureTask<T> tarea = new FutureTask<>(accion);
        try {
            // runLater throws IllegalStateException while the toolkit is not started, caught
            // below.
            Platform.runLater(tarea);
            // Waits at most 30 seconds; a timeout, an exception from accion or an interruption
            // becomes an AssertionError.
            return tarea.get(30, TimeUnit.SECONDS);
        } catch (IllegalStateException ex) {
            return null; // JavaFX aún no ha iniciado
        } catch (Exception ex) {
            throw new AssertionError(ex);
        }
    }

    protected static void esperar(BooleanSupplier condicion) {
        // Polls every 200 ms for up to 60 seconds and fails when time runs out; a condition that
        // throws ends the wait at once.
        long limite = System.currentTimeMillis() + 60_000;
        while (!condicion.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < limite, "tiempo de espera agotado");
            try {
                Thread.sleep(200);
            } catch (InterruptedException ex) {
                throw new AssertionError(ex);
            }
        }
    }

}
