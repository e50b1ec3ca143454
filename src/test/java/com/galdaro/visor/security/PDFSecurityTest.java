/*
 * Checks that a downloaded PDF locked by a given security version opens only through that
 * version's unlock. The first part locks a copy of a sample page with the default security and
 * expects PDFTron to refuse it without the password, while version 1 unlocks it. The second part
 * builds a file in the older, byte-shift format by hand and expects version 0 to unlock it.
 */
package com.galdaro.visor.security;

import android.provider.Settings;

import com.galdaro.host.AppHost;
import com.galdaro.visor.security.PDFSecurityFactory.PDFSecurityType;
import com.galdaro.visor.security.types.PDFEncryptSecurity;
import com.pdftron.pdf.PDFDoc;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

/** The protection of downloaded PDFs: each security version opens what it (or the download) locked. */
@RunWith(RobolectricTestRunner.class)
public class PDFSecurityTest {

	private static final File PAGE = new File("stubs/kiosk/kiosk/gaceta/p103/norte/1/pdf/p101.pdf");

	@Test
	public void aLockedPdfOpensOnlyThroughItsSecurityVersion() throws Exception {
		File locked = File.createTempFile("locked", ".pdf");
		Files.copy(PAGE.toPath(), locked.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		PDFSecurityFactory.createDefaultSecurity().lock(locked.getPath());
		assertFalse("locked with the installation's password", new PDFDoc(locked.getPath()).initSecurityHandler());
		// Version 1 is the one that opens what the default security locked.
		assertNotNull(PDFSecurityFactory.createInstance(PDFSecurityType.fromInteger(1)).unlock(locked.getPath()).getPage(1));

		// The older version: the file's first bytes shifted by the device id, which unlock takes off.
		Settings.Secure.putString(AppHost.app().getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c0e7b21d846");
		// The shift depends on ANDROID_ID, set just above, so both the file built here and the
		// unlock in version 0 use the same device id.
		byte[] plain = Files.readAllBytes(PAGE.toPath());
		byte[] encoded = plain.clone();
		PDFEncryptSecurity.decode(encoded);
		for (int i = 0; i < plain.length; i++) {
			// decode on the copy gives d = p - k for each byte, so 2p - d = p + k, which is the
			// byte shifted forward. For example, p = 10 decoding to 7 (k = 3) is stored as 13,
			// which decodes back to 10.
			encoded[i] = (byte) (2 * plain[i] - encoded[i]);
		}
		File old = File.createTempFile("encoded", ".pdf");
		Files.write(old.toPath(), encoded);
		// Unlocking reverses the shift, so page 1 must be readable again.
		assertNotNull(PDFSecurityFactory.createInstance(PDFSecurityType.fromInteger(0)).unlock(old.getPath()).getPage(1));
	}
}
