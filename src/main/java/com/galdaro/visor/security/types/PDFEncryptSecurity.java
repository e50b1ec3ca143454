package com.galdaro.visor.security.types;

import android.provider.Settings;

import com.pdftron.common.PDFNetException;
import com.pdftron.pdf.PDFDoc;
import com.galdaro.visor.application.VisorApp;
import com.galdaro.visor.security.PDFSecurity;
import com.galdaro.visor.security.SecurityFileIntputStream;

import java.io.IOException;

/**
 * Class that opens encoded PDFs and decodes their bytes with the device ID
 *
 */
public class PDFEncryptSecurity implements PDFSecurity {

    /**
     * The unique ID of the device, used as the decoding key
     */
    private static final String deviceID = Settings.Secure.getString(VisorApp.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);

    @Override
    public PDFDoc unlock(String filePath) throws PDFNetException, IOException {
        SecurityFileIntputStream is = new SecurityFileIntputStream(filePath);
        PDFDoc doc = new PDFDoc(is);
        return doc;
    }

    @Override
    public void lock(String filePath) throws IOException {

    }

    public static void decode(byte[] encode) {
        byte[] keyWithEncrypt = deviceID.getBytes();
        for (int i = 0; i < keyWithEncrypt.length; i++) {
            encode[i] -= keyWithEncrypt[i];
        }
    }
}
