// Stand-in for the old Gigya Android SDK (not served): a GSObject read of a missing key.
package com.gigya.socialize;

public class GSKeyNotFoundException extends Exception {

	public GSKeyNotFoundException(String message) {
		super(message);
	}
}
