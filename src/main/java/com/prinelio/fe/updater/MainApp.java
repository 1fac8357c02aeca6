package com.prinelio.fe.updater;

import com.prinelio.fe.updater.model.GlobalApp;
import com.prinelio.fe.updater.service.ParametroService;
import com.prinelio.fe.updater.util.AppContext;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 *	Clase principal de la aplicación (Clase Main JavaFX)
 *
 */

public class MainApp extends Application {
	
	/**
	 * Método principal de la aplicación. Inicializa la presentación del Frame Principal
	 * según el código de la aplicación a actualizar.
	 * 
	 * @param primaryStage, Objeto Stage
	 * @throws Exception, Excepción
	 */
	
	
	@Override
	public void start(Stage primaryStage) throws Exception {

		Parent root = null;
		
		// The application code chooses which view is loaded.
		if(GlobalApp.appCode.equals("FE")) {
			root = FXMLLoader.load(getClass().getResource("/fxml/SpaceFeView.fxml"));
		} else if(GlobalApp.appCode.equals("SFP")) {
			root = FXMLLoader.load(getClass().getResource("/fxml/FlightPlannerView.fxml"));
		}
		
		Scene scene = new Scene(root);
		scene.getStylesheets().add("/styles/Styles.css");
		primaryStage.setTitle("Northwind Updater");
		primaryStage.initStyle(StageStyle.UNDECORATED);
		primaryStage.setScene(scene);
		primaryStage.show();
		
	}
	
	/**
	 * Método main
	 * @param args, Var. Args.
	 */
	
	public static void main(String[] args) {
		// The first argument replaces the default application code; it has to be set before
		// launch, because start reads it.
		if (args.length > 0) {
			GlobalApp.appCode = args[0];
		}
		// Registered before launch so the controller can find the service when the view loads.
		AppContext.getInstance().set("ParametroService", new ParametroService());
		launch(args);
	}
		
}
