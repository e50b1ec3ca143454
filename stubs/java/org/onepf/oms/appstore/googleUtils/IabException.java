// Stand-in for OpenIAB (not served): a failed synchronous billing call.
package org.onepf.oms.appstore.googleUtils;

public class IabException extends Exception {

	public IabException(IabResult result) {
		super(result.getMessage());
	}
}
