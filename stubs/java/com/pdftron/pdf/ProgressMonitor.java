// Stand-in for PDFTron PDFNet (not served): the progress callback type of PDFDoc.save (the app passes null).
package com.pdftron.pdf;

public interface ProgressMonitor {
}
