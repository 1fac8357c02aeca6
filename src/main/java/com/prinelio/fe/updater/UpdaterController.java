/*
 * Downloads an application update over SFTP into the working directory and shows its progress in a
 * JavaFX window. Loading the view calls initialize, which starts a DownloadUpdateTask. Its
 * onPreExecute fetches the connection parameters and opens the SSH session. doInBackground first
 * sums the remote file sizes and then mirrors the remote directory tree file by file, and
 * onPostExecute closes the connection and, on success, opens the updated application and exits.
 * The task shares the session, channel, parameters and byte counters through the controller's
 * fields, so the size pass must finish before the download pass for the percentages to mean
 * anything.
 */
package com.prinelio.fe.updater;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;
import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXProgressBar;
import com.prinelio.fe.updater.model.ActualizacionDto;
import com.prinelio.fe.updater.model.GlobalApp;
import com.prinelio.fe.updater.service.ParametroService;
import com.prinelio.fe.updater.util.AppContext;
import com.prinelio.fe.updater.util.ESTADO;
import com.prinelio.fe.updater.util.Respuesta;
import com.victorlaerte.asynctask.AsyncTask;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Date;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;

/**
 * Controller for the updater view; the download task writes to its FXML-injected labels and
 * progress bar, and the task's working state lives in the controller fields declared after the
 * inner class.
 */
public class UpdaterController implements Initializable {

    @FXML
    private JFXButton btnAgain;
    @FXML
    private JFXButton btnClose;
    @FXML
    private JFXButton linkInstagram;
    @FXML
    private JFXButton linkWeb;

    @FXML
    private Label textDescargado;

    @FXML
    private Label textEstado;

    @FXML
    private Label txtPorcentajeCompletado;

    @FXML
    private Label txtMegasDescargados;

    @FXML
    private Label txtTotalADescargar;

    @FXML
    private Label txtVersion;

    @FXML
    private Label textDescargado1;

    @FXML
    private Label label;

    @FXML
    private Label txtTiempoEstimado;

    @FXML
    private Label txtVelocidad;

    @FXML
    private JFXProgressBar progressbar;

    /**
     * Runs one update cycle; the type parameters are the execute arguments (unused here), the
     * progress percentage and the success result. executeUpdater creates a new instance for every
     * run.
     */
    private class DownloadUpdateTask extends AsyncTask<String, Integer, Boolean> {

        /**
         * Wall-clock start of the download in milliseconds, set in onPreExecute and used by
         * progressCallback to compute the average speed.
         */
        private long startTime;

        @Override
        public void onPreExecute() {
            try {
                // Both buttons stay disabled until onPostExecute, so a retry or close cannot start
                // while a transfer is running.
                btnAgain.setDisable(true);
                btnClose.setDisable(true);

                // May return null when the parameter service reports failure; the getUser call
                // below then throws, and the catch at the end of this method logs it.
                parametros = obtenerParametros();

                textEstado.setText("Conectando con el servidor...");

                session = jsch.getSession(parametros.getUser(), parametros.getServer(),
                        Integer.valueOf(parametros.getPort()));
                session.setConfig("StrictHostKeyChecking", "no");
                session.setPassword(parametros.getPass());
                session.connect();

                textEstado.setText("Descargando actualización v" + parametros.getVersion());
                txtVersion.setText("Versión " + parametros.getVersion());

                // Reset here so that a retry counts its progress from zero again.
                downloadedSize = 0.0;
                startTime = System.currentTimeMillis();

            } catch (JSchException | RuntimeException ex) {
                // Failures here are only logged and not rethrown, so doInBackground still runs
                // afterwards.
                Logger.getLogger(UpdaterController.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        @Override
        public Boolean doInBackground(String... params) {
            try {
                // The channel is stored in the shared field so that downloadFileWithRetry and
                // onPostExecute use the same connection.
                Channel channel = session.openChannel("sftp");
                channel.connect();
                sftpChannel = (ChannelSftp) channel;

                System.out.println("Calculando tamaño total de archivos...");
                // The full size must be known before any file is fetched, because getPorcentaje
                // divides by it.
                totalSizeToDownload = computeTotalRemoteSize(parametros.getDirectory(), sftpChannel);
                System.out.println("Tamaño total a descargar: " + getMbSize(totalSizeToDownload) + " MB");

                // This method runs off the FX thread, so the label update is posted with
                // Platform.runLater.
                Platform.runLater(() -> txtTotalADescargar.setText(getMbSize(totalSizeToDownload) + " MB"));

                // An empty tree, or one holding only an up-to-date updaterv2.jar, totals zero and
                // ends the run as a failure; this also keeps getPorcentaje from dividing by zero.
                if (totalSizeToDownload <= 0.0) {
                    System.out.println("No hay archivos para descargar");
                    return false;
                }

                System.out.println("Iniciando descarga de archivos...");
                // Passing "root" tells getDirectoryCascade to write into the working directory
                // itself.
                boolean downloadSuccess = getDirectoryCascade(parametros.getDirectory(), "root", sftpChannel);

                if (downloadSuccess) {
                    // mbSize is only refreshed on success, so a failed run prints whatever value
                    // an earlier run left in it.
                    mbSize = getMbSize(downloadedSize);
                    System.out.println("Descarga completada exitosamente: " + mbSize + " MB");
                    return true;
                } else {
                    System.out.println("Error durante la descarga");
                    return false;
                }

            } catch (JSchException ex) {
                Logger.getLogger(UpdaterController.class.getName()).log(Level.SEVERE, "Error de conexión SSH", ex);
                return false;
            } catch (SftpException ex) {
                Logger.getLogger(UpdaterController.class.getName()).log(Level.SEVERE, "Error SFTP", ex);
                return false;
            } catch (Exception ex) {
                // Any other exception, including runtime ones caused by a missing session or
                // missing parameters, also becomes false, so onPostExecute still re-enables the
                // buttons.
                Logger.getLogger(UpdaterController.class.getName()).log(Level.SEVERE, "Error inesperado", ex);
                return false;
            }
        }

        @Override
        public void onPostExecute(Boolean success) {
            btnAgain.setDisable(false);
            btnClose.setDisable(false);

            textEstado.setText(success ? "Descarga finalizada." : "No se pudo completar la descarga.");
            System.out.println("Total descargado: " + mbSize + " MB");

            // Both close calls are guarded because the run may have failed before the channel or
            // the session was created.
            if (sftpChannel != null) {
                sftpChannel.exit();
            }
            if (session != null) {
                session.disconnect();
            }
            // On failure the window stays open so the user can retry or close it.
            if (!success) {
                return;
            }

            try {
                // Pauses three seconds so the final message stays visible before the updated
                // application is opened.
                Thread.sleep(3000);
            } catch (InterruptedException ex) {
                Logger.getLogger(UpdaterController.class.getName()).log(Level.SEVERE, null, ex);
            }

            // GlobalApp.appToUpdate names the file that is handed to the desktop's default handler
            // for its type.
            File updaterFile = new File(GlobalApp.appToUpdate);

            if (Desktop.isDesktopSupported()) {
                // Opening runs on its own thread, and the updater exits only after open returns
                // without error. If desktop support is missing, nothing is opened and the window
                // stays.
                new Thread(() -> {
                    try {
                        Desktop desktop = Desktop.getDesktop();
                        desktop.open(updaterFile);
                        System.exit(0);
                    } catch (IOException ex) {
                        Logger.getLogger(UpdaterController.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }).start();
            }
        }

        @Override
        public void progressCallback(Integer... params) {
            // params[0] is the percentage from getPorcentaje, which rounds up, so it reaches 100
            // on the last counted file.
            Integer progress = params[0];

            long currentTime = System.currentTimeMillis();
            double elapsedSeconds = (currentTime - startTime) / 1000.0;

            BigDecimal downloadedMB = getMbSize(downloadedSize);
            BigDecimal totalMB = getMbSize(totalSizeToDownload);

            // Average speed over the whole run in MB/s, computed from the rounded MB values. For
            // example, 10.00 MB after 4 s gives 2.5 MB/s; with 30.00 MB in total, the 20 MB left
            // give an estimate of 8 s.
            double speed = elapsedSeconds > 0 ? downloadedMB.doubleValue() / elapsedSeconds : 0;

            double remainingMB = totalMB.doubleValue() - downloadedMB.doubleValue();
            double estimatedSeconds = speed > 0 ? remainingMB / speed : 0;

            String speedStr = formatSpeed(speed);
            String estimatedTimeStr = formatTime(estimatedSeconds);

            // This method is called directly from the download loop on the background thread, so
            // every widget change is posted to the FX thread.
            Platform.runLater(() -> {
                progressbar.setProgress(progress / 100.0);
                txtPorcentajeCompletado.setText(progress + "% Completado ");
                txtMegasDescargados.setText(downloadedMB + " MB / " + totalMB + " MB");

                // The speed and time labels are null-checked so that a view which leaves them
                // unset still works.
                if (txtVelocidad != null) {
                    txtVelocidad.setText(speedStr);
                }

                if (txtTiempoEstimado != null) {
                    if (progress >= 100) {
                        txtTiempoEstimado.setText("Completado");
                    } else if (speed > 0) {
                        txtTiempoEstimado.setText(estimatedTimeStr);
                    } else {
                        txtTiempoEstimado.setText("Calculando...");
                    }
                }

                // Progress is logged to the console only at multiples of ten and from 95 up, which
                // keeps the output short.
                if (progress % 10 == 0 || progress >= 95) {
                    System.out.println(String.format("Progreso: %d%% | Velocidad: %s | Tiempo restante: %s",
                            progress, speedStr, estimatedTimeStr));
                }
            });
        }

        /**
         * Uses MB/s from 1.0 up and KB/s (times 1024) below that, so 0.5 becomes "512 KB/s"; zero
         * or a negative speed gives "0 KB/s".
         */
        private String formatSpeed(double speedMBps) {
            if (speedMBps >= 1.0) {
                return String.format("%.2f MB/s", speedMBps);
            } else if (speedMBps > 0) {
                double speedKBps = speedMBps * 1024;
                return String.format("%.0f KB/s", speedKBps);
            } else {
                return "0 KB/s";
            }
        }

        private String formatTime(double seconds) {
            // Negative, NaN or infinite estimates show the same placeholder that is used when the
            // speed is still unknown.
            if (seconds < 0 || Double.isNaN(seconds) || Double.isInfinite(seconds)) {
                return "Calculando...";
            }

            // Rounding happens before the unit is chosen, so 59.6 s becomes 60 and is shown as "1
            // minuto".
            int s = (int) Math.round(seconds);

            if (s < 60) {
                return s + " segundo" + (s != 1 ? "s" : "");
            } else if (s < 3600) {
                int minutes = s / 60;
                int secs = s % 60;
                if (secs > 0) {
                    return minutes + " min " + secs + " seg";
                } else {
                    return minutes + " minuto" + (minutes != 1 ? "s" : "");
                }
            } else {
                int hours = s / 3600;
                int minutes = (s % 3600) / 60;
                if (minutes > 0) {
                    return hours + " hora" + (hours != 1 ? "s" : "") + " " + minutes + " min";
                } else {
                    return hours + " hora" + (hours != 1 ? "s" : "");
                }
            }
        }

        /**
         * Recursively sums the sizes of the regular files below origin, joining remote paths with
         * "/". Files that will later be skipped as up to date are still counted, because
         * getDirectoryCascade also adds skipped files to downloadedSize.
         */
        private double computeTotalRemoteSize(String origin, ChannelSftp sftpChannel) throws SftpException {
            double size = 0.0;
            try {
                @SuppressWarnings("unchecked")
                Vector<ChannelSftp.LsEntry> list = sftpChannel.ls(origin);

                for (ChannelSftp.LsEntry entry : list) {
                    String filename = entry.getFilename();

                    // The listing includes the directory's own entry and its parent entry;
                    // skipping both keeps the recursion from looping.
                    if (filename.equals(".") || filename.equals("..")) {
                        continue;
                    }

                    if (entry.getAttrs().isDir()) {
                        size += computeTotalRemoteSize(origin + "/" + filename, sftpChannel);
                    } else {
                        long fileSize = entry.getAttrs().getSize();
                        int remoteMTime = entry.getAttrs().getMTime();

                        // El propio actualizador solo cuenta si la versión remota es más nueva que la local
                        if (filename.equals("updaterv2.jar")) {
                            // The comparison uses the file of that name in the current working
                            // directory. SFTP modification times are in seconds, so the local
                            // milliseconds are divided by 1000 first.
                            File localFile = new File(filename);
                            if (localFile.exists()) {
                                long localMTime = localFile.lastModified() / 1000;
                                if (remoteMTime <= localMTime) {
                                    System.out.println("Archivo " + filename +
                                            " está actualizado (remoto: " + new Date(remoteMTime * 1000L) +
                                            ", local: " + new Date(localFile.lastModified()) +
                                            "). Se omitirá.");
                                    continue;
                                } else {
                                    System.out.println("Archivo " + filename + " necesita actualización (remoto más nuevo)");
                                }
                            }
                        }
                        size += fileSize;
                    }
                }
            } catch (SftpException ex) {
                System.err.println("Error listando directorio: " + origin);
                // Rethrown so that doInBackground reports an SFTP error instead of working with a
                // partial total.
                throw ex;
            }

            return size;
        }

        @SuppressWarnings("unchecked")
        private boolean getDirectoryCascade(String origin, String destination, ChannelSftp sftpChannel) {
            // "root" maps to an empty prefix, so top-level files land in the working directory;
            // deeper levels append the platform separator, while remote paths always use "/".
            String dest = destination.equalsIgnoreCase("root") ? "" : destination + File.separator;

            try {
                Vector<ChannelSftp.LsEntry> list = sftpChannel.ls(origin);

                for (ChannelSftp.LsEntry entry : list) {
                    final String filename = entry.getFilename();

                    if (filename.equals(".") || filename.equals("..")) {
                        continue;
                    }

                    if (!entry.getAttrs().isDir()) {
                        final long fileSize = entry.getAttrs().getSize();
                        final int remoteMTime = entry.getAttrs().getMTime();
                        final String remotePath = origin + "/" + filename;
                        final String localPath = dest + filename;

                        boolean shouldDownload = true;

                        // The updater jar is downloaded only when the remote copy is newer, and
                        // the old local copy is deleted first rather than backed up.
                        if (filename.equals("updaterv2.jar")) {
                            File localFile = new File(localPath);
                            if (localFile.exists()) {
                                long localMTime = localFile.lastModified() / 1000;

                                if (remoteMTime <= localMTime) {
                                    System.out.println("Omitiendo " + filename +
                                            " (archivo local está actualizado)");
                                    continue; // no cuenta en el total (computeTotalRemoteSize)
                                } else {
                                    System.out.println("Actualizando " + filename +
                                            " (archivo remoto es más nuevo)");
                                    boolean deleted = localFile.delete();
                                    if (!deleted) {
                                        System.err.println("Advertencia: No se pudo eliminar archivo antiguo " + filename);
                                    }
                                }
                            }
                        } else {
                            // For other files, a newer remote copy moves the local one to
                            // name.bak, replacing any earlier backup. Equal time and size means
                            // the file is skipped. Any other case, such as a newer local file or
                            // one of a different size, is downloaded again over it.
                            File localFile = new File(localPath);
                            if (localFile.exists()) {
                                long localMTime = localFile.lastModified() / 1000;

                                if (remoteMTime > localMTime) {
                                    System.out.println("Reemplazando " + filename +
                                            " (versión más nueva disponible)");
                                    // Se conserva la versión anterior como respaldo .bak
                                    File backupFile = new File(localPath + ".bak");
                                    if (backupFile.exists()) {
                                        backupFile.delete();
                                    }
                                    localFile.renameTo(backupFile);
                                } else if (remoteMTime == localMTime && localFile.length() == fileSize) {
                                    System.out.println("Omitiendo " + filename + " (ya está actualizado)");
                                    shouldDownload = false;
                                }
                            }
                        }

                        if (shouldDownload) {
                            boolean downloadSuccess = downloadFileWithRetry(
                                    remotePath, localPath, filename, fileSize, remoteMTime);

                            if (!downloadSuccess) {
                                System.err.println("Error descargando archivo: " + filename);
                                return false;
                            }
                        }

                        // Skipped files still count here because computeTotalRemoteSize included
                        // them, so the percentage reaches 100 even when nothing was fetched. The
                        // lock is the task instance.
                        synchronized (this) {
                            downloadedSize += fileSize;
                        }
                        // For example, 5,000,000 of 12,000,000 bytes is 41.67%, which rounds up to
                        // 42.
                        int progressPercent = getPorcentaje(downloadedSize, totalSizeToDownload);
                        progressCallback(progressPercent);

                    } else {
                        // Local subdirectories are created before the recursion so that downloads
                        // into them have a parent; a failure anywhere in a subtree stops the whole
                        // walk.
                        File dir = new File(dest + filename);
                        if (!dir.exists()) {
                            boolean created = dir.mkdirs();
                            if (!created) {
                                System.err.println("No se pudo crear directorio: " + dir.getAbsolutePath());
                                return false;
                            }
                        }

                        boolean success = getDirectoryCascade(
                                origin + "/" + filename,
                                dest + filename,
                                sftpChannel);

                        if (!success) {
                            return false;
                        }
                    }
                }

                return true;

            } catch (SftpException ex) {
                // An SFTP error in any directory is logged here and becomes false instead of
                // propagating.
                Logger.getLogger(UpdaterController.class.getName())
                        .log(Level.SEVERE, "Error procesando directorio: " + origin, ex);
                return false;
            }
        }

        /**
         * Each attempt writes straight to localPath and is accepted only when the resulting length
         * equals the listed size. The file's modification time is then set to the remote one, so
         * the next run's equality check can skip it.
         */
        private boolean downloadFileWithRetry(String remotePath, String localPath,
                String filename, long expectedSize,
                int remoteMTime) {

            for (int attempt = 1; attempt <= MAX_RETRIES; attempt++) {
                try {
                    System.out.println("Descargando: " + filename +
                            " (" + getMbSize((double) expectedSize) + " MB)" +
                            " - Intento " + attempt);

                    sftpChannel.get(remotePath, localPath);

                    File downloadedFile = new File(localPath);
                    if (downloadedFile.exists() && downloadedFile.length() == expectedSize) {

                        boolean timestampSet = downloadedFile.setLastModified(remoteMTime * 1000L);
                        if (!timestampSet) {
                            System.err.println("Advertencia: No se pudo establecer la fecha de modificación para " + filename);
                        }

                        System.out.println("✓ Descargado exitosamente: " + filename +
                                " (Fecha: " + new Date(remoteMTime * 1000L) + ")");
                        return true;
                    } else {
                        System.err.println("Tamaño incorrecto para " + filename +
                                ". Esperado: " + expectedSize +
                                ", Obtenido: " + (downloadedFile.exists() ? downloadedFile.length() : "archivo no existe"));

                        // A file of the wrong size is deleted, and the next attempt starts at
                        // once, without the delay that follows an exception.
                        if (downloadedFile.exists()) {
                            downloadedFile.delete();
                        }
                    }

                } catch (SftpException ex) {
                    System.err.println("Error descargando " + filename + " (intento " + attempt + "): " + ex.getMessage());

                    File partialFile = new File(localPath);
                    if (partialFile.exists()) {
                        partialFile.delete();
                    }

                    // Waits RETRY_DELAY_MS between attempts but not after the last one; an
                    // interrupt restores the flag and gives up immediately.
                    if (attempt < MAX_RETRIES) {
                        try {
                            System.out.println("Reintentando en " + (RETRY_DELAY_MS / 1000) + " segundo(s)...");
                            Thread.sleep(RETRY_DELAY_MS);
                        } catch (InterruptedException ie) {
                            Thread.currentThread().interrupt();
                            return false;
                        }
                    }
                }
            }

            System.err.println("✗ Fallo en descarga de " + filename + " después de " + MAX_RETRIES + " intentos");
            return false;
        }
    }

    /**
     * Byte counters shared by the task's methods and by the lambdas that progressCallback posts to
     * the FX thread.
     */
    private volatile Double downloadedSize = 0.0;
    private volatile Double totalSizeToDownload = 0.0;
    /**
     * Downloaded megabytes, used for the final log line.
     */
    private BigDecimal mbSize = BigDecimal.ZERO;
    /**
     * With three attempts and a 1000 ms delay, a file that keeps failing with SFTP errors waits
     * two seconds in total before the run fails.
     */
    private static final int MAX_RETRIES = 3;
    private static final long RETRY_DELAY_MS = 1000;

    /**
     * Connection state shared by the task's methods; each run replaces the session and the
     * channel, and onPostExecute closes them.
     */
    JSch jsch = new JSch();
    Session session = null;
    ChannelSftp sftpChannel = null;
    ActualizacionDto parametros;

    @FXML
    private void onBtnClose() {
        // Closes the JavaFX application; this button is disabled while a download is running.
        Platform.exit();
    }

    @FXML
    private void onBtnRefresh() {
        // Starts a new task; this button is enabled only after a run has finished.
        executeUpdater();
    }

    @FXML
    private void handleInstagram(ActionEvent event) {
        // The browser is opened off the FX thread, and errors are only printed.
        new Thread(() -> {
            try {
                URI uri = new URI("https://www.instagram.com/exampleco/");
                Desktop.getDesktop().browse(uri);
            } catch (IOException | URISyntaxException e) {
                e.printStackTrace();
            }
        }).start();
    }

    @FXML
    private void handleWeb(ActionEvent event) {
        // Same as handleInstagram, but for the web page.
        new Thread(() -> {
            try {
                URI uri = new URI("https://www.exampleco.example/");
                Desktop.getDesktop().browse(uri);
            } catch (IOException | URISyntaxException e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Inicializa el controlador e inicia la descarga de la actualización.
     */

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // The download starts as soon as the view is loaded, with no user action.
        executeUpdater();
    }

    /**
     * Obtiene el tamaño de un elemento en Megas.
     * 
     * @param bytes, tamaño en bytes con tipo de dato Double.
     * @return tamaño en Megas con tipo de dato BigDecimal.
     */
    private BigDecimal getMbSize(Double bytes) {
        // Divides by 1048576 (2^20) and rounds half up to two decimals, so 1,572,864 bytes gives
        // 1.50.
        return new BigDecimal(bytes / 1048576.0).setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * Obtiene el porcentaje de descarga
     * 
     * @param bytes, tamaño descargado en bytes con tipo de dato Double.
     * @param totalSize, tamaño total en bytes.
     * @return porcentaje descargado, redondeado hacia arriba.
     */
    private Integer getPorcentaje(Double bytes, double totalSize) {
        // Rounds up so that any partial progress shows at least 1%; doInBackground stops before
        // downloading when the total is zero.
        return new BigDecimal(bytes * 100 / totalSize).setScale(0, RoundingMode.CEILING).intValue();
    }

    /**
     * Crea la instancia del hilo para descargar el repositorio.
     */
    private void executeUpdater() {
        // Each call builds a new task instance that works on the controller's shared fields.
        new DownloadUpdateTask().execute();
    }

    private ActualizacionDto obtenerParametros() {
        // The service is looked up by the key "ParametroService", which MainApp.main registers
        // before launch.
        ParametroService parametroService = (ParametroService) AppContext.getInstance().get("ParametroService");

        Respuesta respuesta = parametroService.getParametrosApp(GlobalApp.appCode);

        // Returns null when the service reports failure; the caller receives no error detail.
        if (respuesta.getEstado()) {
            return (ActualizacionDto) respuesta.getResultado(ESTADO.OK.VALUE());
        }

        return null;
    }
}
