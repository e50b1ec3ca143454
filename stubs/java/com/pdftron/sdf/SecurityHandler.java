// Stand-in for PDFTron PDFNet (not served): the standard password security applied by PDFDoc.save.
package com.pdftron.sdf;

import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;

import java.util.UUID;

public class SecurityHandler {

	private String userPassword = "";
	private final AccessPermission permissions = new AccessPermission();

	public void changeUserPassword(String password) {
		userPassword = password;
	}

	/** PDFNet permission numbers: 3 modify, 4 print, 5 high-quality print, 6 extract content,
	 *  7 annotate, 8 fill forms, 9 accessibility extraction, 10 assemble. */
	public void setPermission(int permission, boolean value) {
		switch (permission) {
			case 3: permissions.setCanModify(value); break;
			case 4: permissions.setCanPrint(value); break;
			case 5: permissions.setCanPrintFaithful(value); break;
			case 6: permissions.setCanExtractContent(value); break;
			case 7: permissions.setCanModifyAnnotations(value); break;
			case 8: permissions.setCanFillInForm(value); break;
			case 9: permissions.setCanExtractForAccessibility(value); break;
			case 10: permissions.setCanAssembleDocument(value); break;
			default: break;
		}
	}

	/** No owner password is kept, so the user password opens the file with these permissions only. */
	public StandardProtectionPolicy getProtectionPolicy() {
		StandardProtectionPolicy policy = new StandardProtectionPolicy(UUID.randomUUID().toString(), userPassword, permissions);
		policy.setEncryptionKeyLength(128);
		return policy;
	}
}
