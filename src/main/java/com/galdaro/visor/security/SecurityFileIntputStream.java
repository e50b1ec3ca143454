package com.galdaro.visor.security;

import com.galdaro.visor.security.types.PDFEncryptSecurity;

import org.apache.commons.io.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

/**
 * Lee un PDF codificado con el identificador del dispositivo y entrega sus bytes ya decodificados.
 */
public class SecurityFileIntputStream extends ByteArrayInputStream {

	public SecurityFileIntputStream(String filePath) throws IOException {
		super(readDecoded(filePath));
	}

	private static byte[] readDecoded(String filePath) throws IOException {
		byte[] data = FileUtils.readFileToByteArray(new File(filePath));
		PDFEncryptSecurity.decode(data);
		return data;
	}
}
