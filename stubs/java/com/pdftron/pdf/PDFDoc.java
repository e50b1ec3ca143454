// Stand-in for PDFTron PDFNet (not served): a PDF document, opened, rendered and saved with Apache PDFBox.
package com.pdftron.pdf;

import com.pdftron.common.PDFNetException;
import com.pdftron.sdf.SecurityHandler;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/** A document whose user password is not empty stays locked until initStdSecurityHandler opens it. */
public class PDFDoc {

	private final File file;
	private final byte[] bytes;
	private PDDocument document;
	private PDFRenderer renderer;
	private Page[] pages;
	private SecurityHandler securityHandler;

	public PDFDoc(String path) throws PDFNetException {
		file = new File(path);
		bytes = null;
		open("");
	}

	/** Reads the stream to its end and closes it. */
	public PDFDoc(InputStream stream) throws PDFNetException {
		file = null;
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = stream.read(buffer)) != -1; ) {
				out.write(buffer, 0, n);
			}
			stream.close();
			bytes = out.toByteArray();
		} catch (IOException e) {
			throw new PDFNetException("Cannot read the PDF: " + e.getMessage(), e);
		}
		open("");
	}

	private synchronized boolean open(String password) throws PDFNetException {
		try {
			document = (file != null) ? PDDocument.load(file, password) : PDDocument.load(bytes, password);
		} catch (InvalidPasswordException e) {
			return false;
		} catch (IOException e) {
			throw new PDFNetException("Cannot open the PDF: " + e.getMessage(), e);
		}
		renderer = new PDFRenderer(document);
		pages = new Page[document.getNumberOfPages()];
		return true;
	}

	/** True when the document is open: not encrypted, or encrypted with an empty user password. */
	public synchronized boolean initSecurityHandler() throws PDFNetException {
		return document != null;
	}

	public synchronized boolean initStdSecurityHandler(String password) throws PDFNetException {
		return document != null || open(password);
	}

	/** pageNumber starts at 1. */
	public synchronized Page getPage(int pageNumber) throws PDFNetException {
		if (document == null) {
			throw new PDFNetException("The PDF is closed or needs a password", null);
		}
		if (pageNumber < 1 || pageNumber > pages.length) {
			throw new PDFNetException("No page " + pageNumber + " in a PDF of " + pages.length + " pages", null);
		}
		if (pages[pageNumber - 1] == null) {
			pages[pageNumber - 1] = new Page(this, pageNumber - 1, document.getPage(pageNumber - 1));
		}
		return pages[pageNumber - 1];
	}

	synchronized void renderPage(int index, Graphics2D graphics, RenderingHints hints) throws IOException {
		if (document == null) {
			throw new IOException("The PDF is closed");
		}
		renderer.setRenderingHints(hints);
		renderer.renderPageToGraphics(index, graphics, 1f);
	}

	public synchronized void setSecurityHandler(SecurityHandler handler) {
		securityHandler = handler;
	}

	/** Always a full save (the flags are not used); encrypted with the security handler if one was set. */
	public synchronized void save(String path, long flags, ProgressMonitor progress) throws PDFNetException {
		if (document == null) {
			throw new PDFNetException("The PDF is closed or needs a password", null);
		}
		try {
			if (securityHandler != null) {
				document.protect(securityHandler.getProtectionPolicy());
			}
			document.save(path);
		} catch (IOException e) {
			throw new PDFNetException("Cannot save the PDF: " + e.getMessage(), e);
		}
	}

	public synchronized void close() throws PDFNetException {
		if (document != null) {
			try {
				document.close();
			} catch (IOException e) {
				throw new PDFNetException("Cannot close the PDF: " + e.getMessage(), e);
			} finally {
				document = null;
				renderer = null;
			}
		}
	}
}
