// Stand-in for OpenIAB (not served): a failed synchronous billing call; no call of this stand-in fails.
package org.onepf.oms.appstore.googleUtils;

public class IabException extends Exception {
}
