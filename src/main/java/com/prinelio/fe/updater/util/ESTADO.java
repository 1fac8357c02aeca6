/*
 * Enumerates string codes for result states, connection situations, an empty-parameter marker and
 * document kinds. VALUE() and toString() both return the code.
 */
package com.prinelio.fe.updater.util;

public enum ESTADO {

    OK("OK"),
    ERROR("ERROR"),
    
    CONEXION_NORMAL("1"),
    SITUACION_CONTIGENCIA("2"),
    SIN_CONEXION("3"),
    EMPTY_PARAM("9*9*9*9"),
    
    COMPROBANTE("comprobante"),
    REPORTE("reporte"),
    PROFORMA("proforma");

    public final String value;

    private ESTADO(String value) {
        this.value = value;
    }

    public String VALUE() {
        return this.value;
    }
    
    @Override
    public String toString(){
        return this.value; 
    }
    
}
