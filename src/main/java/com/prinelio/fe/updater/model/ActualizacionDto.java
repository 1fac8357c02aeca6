/*
 * Holds the update parameters of one application as a mutable bean, with an implicit no-argument
 * constructor and a getter/setter pair per field, the shape JSON binders such as JSON-B or Jackson
 * fill from a REST body. Every field is a String, port included, and a field absent from the JSON
 * stays null.
 */
package com.prinelio.fe.updater.model;

/**
 * Parámetros de actualización de una aplicación, tal como los envía el servidor REST.
 */
public class ActualizacionDto {

    private String server;
    /**
     * Kept as text: ParametroServiceTest compares it with String.valueOf of the SFTP port.
     */
    private String port;
    private String user;
    private String pass;
    private String version;
    private String directory;

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPass() {
        return pass;
    }

    public void setPass(String pass) {
        this.pass = pass;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getDirectory() {
        return directory;
    }

    public void setDirectory(String directory) {
        this.directory = directory;
    }

}
