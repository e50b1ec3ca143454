package com.galdaro.visor.security;

import com.galdaro.visor.security.types.PDFEncryptSecurity;
import com.galdaro.visor.security.types.PDFPasswordSecurity;

/**
 * Crea la protección de PDF de cada versión. El ordinal de la versión se guarda en la base de datos
 * con cada descarga, así que el orden de PDFSecurityType no puede cambiar.
 */
public final class PDFSecurityFactory {

	public enum PDFSecurityType {
		/** PDF codificados con el identificador del dispositivo (versión anterior). */
		ENCRYPT,
		/** PDF con contraseña propia de la instalación. */
		PASSWORD;

		public static PDFSecurityType fromInteger(int version) {
			return values()[version];
		}
	}

	public static final PDFSecurityType CURRENT_PDF_SECURITY_VERSION = PDFSecurityType.PASSWORD;

	private PDFSecurityFactory() {
	}

	public static PDFSecurity createInstance(PDFSecurityType type) {
		switch (type) {
		case ENCRYPT:
			return new PDFEncryptSecurity();
		default:
			return new PDFPasswordSecurity();
		}
	}

	public static PDFSecurity createDefaultSecurity() {
		return createInstance(CURRENT_PDF_SECURITY_VERSION);
	}
}
