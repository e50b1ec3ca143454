package com.galdaro.visor.security;

import com.pdftron.common.PDFNetException;
import com.pdftron.pdf.PDFDoc;

import java.io.IOException;

/**
 * Protección de los PDF descargados: lock los protege en disco al descomprimirlos y unlock los abre
 * para leerlos.
 */
public interface PDFSecurity {

	PDFDoc unlock(String filePath) throws PDFNetException, IOException;

	void lock(String filePath) throws IOException, PDFNetException;
}
