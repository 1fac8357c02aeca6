/*
 * STAND-IN, no es parte del programa: reemplaza los servidores de la empresa, que no se
 * pueden tener aquí. Un servidor REST (com.sun.net.httpserver) que responde
 * GET Actualizacion/app/{codigo} con los parámetros de ese código leídos de
 * stubs/parametros.properties (404 si no lo conoce), y un servidor SFTP (Apache MINA SSHD)
 * con el usuario y la clave de esos parámetros, sobre la carpeta stubs/actualizaciones.
 */
package com.prinelio.fe.updater.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;
import java.util.StringJoiner;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

public class ServidoresStub {

    private static final String RUTA = "/Actualizacion/app/";

    private final HttpServer rest;
    private final SshServer sftp;

    /**
     * Inicia ambos servidores en la interfaz local (puerto 0: uno libre).
     *
     * @param datos, archivo con los parámetros por código de aplicación.
     * @param carpeta, carpeta raíz que sirve el SFTP (una carpeta por aplicación).
     */
    public ServidoresStub(File datos, File carpeta, int puertoRest, int puertoSftp) throws IOException {
        Properties parametros = new Properties();
        try (Reader lector = Files.newBufferedReader(datos.toPath(), StandardCharsets.UTF_8)) {
            parametros.load(lector);
        }

        sftp = SshServer.setUpDefaultServer();
        sftp.setHost(InetAddress.getLoopbackAddress().getHostAddress());
        sftp.setPort(puertoSftp);
        sftp.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        sftp.setPasswordAuthenticator((usuario, clave, sesion) -> parametros.stringPropertyNames().stream()
                .filter(nombre -> nombre.endsWith(".user") && parametros.getProperty(nombre).equals(usuario))
                .anyMatch(nombre -> clave.equals(parametros.getProperty(nombre.replace(".user", ".pass")))));
        sftp.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
        sftp.setFileSystemFactory(new VirtualFileSystemFactory(carpeta.getAbsoluteFile().toPath()));
        sftp.start();

        rest = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), puertoRest), 0);
        rest.createContext(RUTA, intercambio -> {
            String codigo = intercambio.getRequestURI().getPath().substring(RUTA.length());
            int estado = 404;
            String cuerpo = "No existe la aplicación " + codigo;
            if (parametros.getProperty(codigo + ".server") != null) {
                StringJoiner json = new StringJoiner(",", "{", "}");
                json.add("\"port\":\"" + getPuertoSftp() + "\"");
                for (String campo : List.of("server", "user", "pass", "version", "directory")) {
                    json.add("\"" + campo + "\":\"" + parametros.getProperty(codigo + "." + campo) + "\"");
                }
                estado = 200;
                cuerpo = json.toString();
                intercambio.getResponseHeaders().set("Content-Type", "application/json");
            }
            byte[] bytes = cuerpo.getBytes(StandardCharsets.UTF_8);
            intercambio.sendResponseHeaders(estado, bytes.length);
            try (OutputStream salida = intercambio.getResponseBody()) {
                salida.write(bytes);
            }
        });
        rest.start();
    }

    public int getPuertoRest() {
        return rest.getAddress().getPort();
    }

    public int getPuertoSftp() {
        return sftp.getPort();
    }

    public void detener() throws IOException {
        rest.stop(0);
        sftp.stop();
    }

    /**
     * Inicia los stand-ins con los datos de stubs/: argumentos [puertoRest] [puertoSftp].
     */
    public static void main(String[] args) throws IOException {
        ServidoresStub servidores = new ServidoresStub(new File("stubs/parametros.properties"),
                new File("stubs/actualizaciones"),
                args.length > 0 ? Integer.parseInt(args[0]) : 8098,
                args.length > 1 ? Integer.parseInt(args[1]) : 2222);
        System.out.println("Stand-in REST en http://localhost:" + servidores.getPuertoRest()
                + "/, stand-in SFTP en localhost:" + servidores.getPuertoSftp());
    }

}
