// Stand-in for PDFTron PDFNet (not served): the error of every PDFNet call.
package com.pdftron.common;

public class PDFNetException extends Exception {

	public PDFNetException(String message, Throwable cause) {
		super(message, cause);
	}
}
