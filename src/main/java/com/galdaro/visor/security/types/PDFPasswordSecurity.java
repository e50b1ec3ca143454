/*
 * Password-protects PDFs with a random per-install ID kept in encrypted preferences, and opens
 * them again with that same ID. lock moves the original to a timestamped file in the same folder,
 * opens that copy, attaches a standard security handler whose user password is the stored ID, and
 * writes the result to the original path. It then deletes the moved copy. On any failure it puts
 * the moved file back under the original name and rethrows. unlock first tries the document's own
 * security handler and only falls back to the stored ID when that fails.
 */
package com.galdaro.visor.security.types;

import android.text.TextUtils;

import com.pdftron.common.PDFNetException;
import com.pdftron.pdf.PDFDoc;
import com.pdftron.sdf.SecurityHandler;
import com.galdaro.mas.android.library.utils.SecurePreferences;
import com.galdaro.visor.application.VisorApp;
import com.galdaro.visor.security.PDFSecurity;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

/**
 * Class that manage the encrypt/decrypt of the PDF
 *
 */
public class PDFPasswordSecurity implements PDFSecurity {

    private static final String PREFERENCE_NAME = "pdf_sec";
    private static final String UNIQUE_ID_KEY = "unique_id";
    private static final String PREFERENCE_ENCRYPT_KEY = "PREFERENCE_ENCRYPT_KEY_PLACEHOLDER";
    /**
     * Static and shared by all instances, it is created by the first constructor call, so the
     * static ID lookups only work after an instance has been built.
     */
    private static SecurePreferences securePreferences;

    public PDFPasswordSecurity() {
        if(securePreferences == null) {
            securePreferences = new SecurePreferences(VisorApp.getInstance(),PREFERENCE_NAME,PREFERENCE_ENCRYPT_KEY,true);
        }
    }

    @Override
    public PDFDoc unlock(String filePath) throws PDFNetException, IOException {
        PDFDoc doc = new PDFDoc(filePath);
        // If the document cannot be opened with its own handler, the stored per-install ID is
        // tried as the password.
        if(!doc.initSecurityHandler()) {
            doc.initStdSecurityHandler(PDFPasswordSecurity.getUniqueID());
        }

        return doc;
    }

    /**
     * Synchronized so that two threads finding the value empty at the same time don't each
     * generate and store a different ID.
     */
    private static synchronized String getUniqueID(){

        String uniqueID = securePreferences.getString(UNIQUE_ID_KEY);
        // A missing or empty value means first use; the new UUID is saved so every later lock and
        // unlock on this install uses the same password.
        if (TextUtils.isEmpty(uniqueID)) {
            uniqueID = generateUniqueID();
            securePreferences.put(UNIQUE_ID_KEY, uniqueID);
        }
        return uniqueID;
    }

    private static String generateUniqueID(){
        return UUID.randomUUID().toString();
    }

    private SecurityHandler getSecurityHandler() {

        SecurityHandler securityHandler = new SecurityHandler();

        String user_password = getUniqueID();
        // The same per-install ID that unlock passes, so only this install's stored value opens
        // the result.
        securityHandler.changeUserPassword(user_password);

        securityHandler.setPermission(6, false);

        return securityHandler;
    }

    @Override
    public synchronized void lock(String filePath) throws IOException, PDFNetException {

        // From here on pdfPath is the moved copy, and filePath is free to receive the secured
        // output.
        String pdfPath = renamePDF(filePath);

        PDFDoc doc = null;
        try {
            doc = new PDFDoc(pdfPath);
            SecurityHandler securityHandler = getSecurityHandler();
            doc.setSecurityHandler(securityHandler);

            File file = new File(filePath);
            // Right after the rename nothing is at the original path, so the save goes ahead; if a
            // file is already there, nothing is written.
            if(!file.exists())
            doc.save(filePath, 32L, null);
        } catch (Exception e) {
            if (doc != null) {
                doc.close();
            }
            // Restores the moved original under its old name, replacing any partial output, then
            // rethrows the same exception.
            File pdfFile = new File(pdfPath);
            if (pdfFile.exists()) {
                new File(filePath).delete();
                pdfFile.renameTo(new File(filePath));
            }
            throw e;
        }
        doc.close();

        // On success only the secured file remains; the moved copy is removed.
        File pdfFile = new File(pdfPath);
        pdfFile.delete();

    }

    //We move the PDF aside so the locked file can be written to the original path.
    private String renamePDF(String pdfPath){
        File oldNamePDF = new File(pdfPath);
        // Example: /dir/a.pdf becomes /dir/<current millis>.pdf, in the same folder as the
        // original.
        File newNamePDF = new File(oldNamePDF.getParent() + "/" + System.currentTimeMillis() + ".pdf");
        oldNamePDF.renameTo(newNamePDF);
        String newpdfPath = newNamePDF.getAbsolutePath();

        return newpdfPath;
    }
}
