// Stand-in for the old Gigya Android SDK (not served): a signed-in session (token and secret).
package com.gigya.socialize.android;

public class GSSession {

	private final String token;
	private final String secret;

	public GSSession(String token, String secret) {
		this.token = token;
		this.secret = secret;
	}

	public String getToken() {
		return token;
	}

	public String getSecret() {
		return secret;
	}

	public boolean isValid() {
		return token != null && !token.isEmpty() && secret != null && !secret.isEmpty();
	}
}
