/*
 * Computes a user capacity limit from a version number and the template 1 flag in the settings row
 * with id 1, read through the inherited controller.
 */
package com.bravoto.fingerprint.negocio.services;

import com.bravoto.fingerprint.negocio.AjustesinstalacionJpaController;
import com.bravoto.fingerprint.negocio.factory.PersistenceFactory;
import com.bravoto.fingerprint.persistence.admin.Ajustesinstalacion;

import java.io.Serializable;

public class AjustesInstalacionService extends AjustesinstalacionJpaController implements Serializable{

	public AjustesInstalacionService() {
		super(PersistenceFactory.getEntitManagerFactoryAdm());
	}
	/**
	 * Retorna el máximo de usuarios que puede gestionar según la version y los ajustes seleccionados.
	 */
	public int getMaxUsuariosSegunVersionYAjustes(int version){

		// Version 2 yields 4505 or 3005 and version 1 yields 953 or 633. The larger value applies
		// when template 1 is selected or no settings row exists.
		Ajustesinstalacion ajustesBd = findAjustesinstalacion(1);
		if (version == 2){
			if (ajustesBd != null) {
				if (ajustesBd.getTemplate1Selected()){
					return 4505;
				}else{
					return 3005;
				}
			} else {
				//Si no hay registro en la base de datos
				return 4505;
			}	
		}else if (version ==1) {
			if (ajustesBd != null) {
				if (ajustesBd.getTemplate1Selected()){
					return 953;
				}else{
					return 633;
				}
			} else {
				//Si no hay registro en la base de datos
				return 953;
			}
		}

		// Any other version gets 4505.
		return 4505;
	}
}
