/*
 * Classifies a user by the reader id stored on them, mapping reserved ids to special types, and
 * offers predicates that group those types for callers to test.
 */
package com.bravoto.utils.enums;

import com.bravoto.fingerprint.persistence.projects.Usuario;

public enum TipoUsuario {
	NORMAL, MASTER_1, MASTER_2, TRADE, UNLOCK, SECURITY;

	// Reserved reader ids 4501-4505 identify the special user types; any other id is a normal user
	public static TipoUsuario fromIdEnLector(Integer idEnLector) {
		TipoUsuario tipoUsuario = null;
		// Switching on the Integer unboxes it, so a null id throws NullPointerException instead of
		// falling to NORMAL; for example, 4503 gives TRADE and 4500 gives NORMAL.
		switch (idEnLector) {
		case 4501:
			tipoUsuario = MASTER_1;
			break;
		case 4502:
			tipoUsuario = MASTER_2;
			break;
		case 4503:
			tipoUsuario = TRADE;
			break;
		case 4504:
			tipoUsuario = UNLOCK;
			break;
		case 4505:
			tipoUsuario = SECURITY;
			break;
		default:
			tipoUsuario = NORMAL;
			break;
		}
		return tipoUsuario;
	}

	public static TipoUsuario fromUsuario(Usuario usuario) {
		return fromIdEnLector(usuario.getIdEnLector());
	}

	public boolean tradeOrUnlock() {
		return this.equals(TRADE) || this.equals(UNLOCK);
	}

	public boolean isSecurity() {
		return this.equals(SECURITY);
	}

	public boolean specialExceptTradeOrUnlock() {
		return this.equals(MASTER_1) || this.equals(MASTER_2) || this.equals(SECURITY);
	}

	public boolean isSpecial() {
		// True for every type except NORMAL.
		return this.equals(MASTER_1) || this.equals(MASTER_2) || this.equals(SECURITY) || this.equals(TRADE) || this.equals(UNLOCK);
	}
}
