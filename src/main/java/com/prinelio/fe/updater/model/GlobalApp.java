/*
 * Mutable static defaults: application code and file to update.
 */
package com.prinelio.fe.updater.model;

public class GlobalApp {

    public static String appCode = "FE";
    public static String appToUpdate = "ElectricPos.jar";

}
