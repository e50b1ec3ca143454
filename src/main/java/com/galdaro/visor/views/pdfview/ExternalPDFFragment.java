/*
 * Shows a PDF fetched from a URL string passed in the fragment arguments. onCreate initializes the
 * PDF library and reads the URL, and onCreateView must run after it, since it starts a background
 * task only when a URL was read. That task downloads the file into the app's private files
 * directory and opens it as a document. Back on the main thread, the task hands the document to
 * the view control and hides the progress bar. The lifecycle callbacks pass pause, resume, destroy
 * and low-memory events on to that control.
 */
package com.galdaro.visor.views.pdfview;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.pdftron.common.PDFNetException;
import com.pdftron.pdf.PDFDoc;
import com.pdftron.pdf.PDFNet;
import com.pdftron.pdf.PDFViewCtrl;
import com.galdaro.R;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.apache.commons.io.FileUtils;

public class ExternalPDFFragment extends Fragment {

    public static String TAG = ExternalPDFFragment.class.getSimpleName();

    /**
     * Key under which the arguments bundle must hold the URL string; onCreate reads it.
     */
    public static String URI_TAG = "mUri";

    // progress bar to be visible while loading pdf
    private ProgressBar progressBar;

    private String mUri;

    private PDFViewCtrl mPDFViewCtrl;

    /**
     * Written by the background task, and returned from it as the result.
     */
    private PDFDoc mPDFDoc;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // The library is set up before any PDFDoc is built; a failure is only printed, so the
            // fragment goes on to load anyway.
            PDFNet.initialize(getContext(), R.raw.pdfnet, "YOUR_PDFNET_LICENSE_KEY");
        } catch (PDFNetException ex) {
            ex.printStackTrace();
        }

        // With no arguments mUri stays null, so no download is started later.
        if (getArguments() != null) {
            mUri = getArguments().getString(URI_TAG);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_external_pdf_viewer, null);

        progressBar = view.findViewById(R.id.pdfViewProgressBar);

        mPDFViewCtrl = view.findViewById(R.id.pdfViewCtrl);

        // A missing or empty URL starts no task, so nothing ever hides the progress bar.
        if (mUri != null && !mUri.isEmpty()) {
            RetrievePDFDoc retrievePDFDoc = new ExternalPDFFragment.RetrievePDFDoc();
            retrievePDFDoc.execute(mUri);
        }
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The null check covers callbacks that arrive when onCreateView has not set the control.
        if (mPDFViewCtrl != null) {
            mPDFViewCtrl.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mPDFViewCtrl != null) {
            mPDFViewCtrl.resume();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mPDFViewCtrl != null) {
            mPDFViewCtrl.destroy();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mPDFViewCtrl != null) {
            mPDFViewCtrl.purgeMemory();
        }
    }

    private class RetrievePDFDoc extends AsyncTask<String, Void, PDFDoc> {

        @Override
        protected PDFDoc doInBackground(String... uri) {
            try {
                // A malformed string throws MalformedURLException, an IOException, which the catch
                // below prints.
                URL url = new URL(uri[0]);
                String fileName = Uri.parse(url.toString()).getLastPathSegment();
                File filesDir = getContext().getFilesDir();
                File file = new File(filesDir, fileName);
                String basePath = filesDir.getCanonicalPath() + File.separator;
                // Comparing canonical paths refuses any name that would resolve outside the files
                // directory, so nothing is written there.
                if (!file.getCanonicalPath().startsWith(basePath)) {
                    throw new IOException("Invalid file name: " + fileName);
                }
                // A file already saved under the same name is overwritten.
                FileUtils.copyURLToFile(url, file);
                mPDFDoc = new PDFDoc(file.getAbsolutePath());
            } catch (IOException | PDFNetException e) {
                e.printStackTrace();
            }

            // The field is returned rather than a local, so a failed attempt returns whatever
            // document the field already held, or null.
            return mPDFDoc;
        }

        /**
         * Runs on the main thread, so the view can be touched here. Nothing is shown once the
         * fragment is gone, as its view control is destroyed. Otherwise the progress bar is hidden
         * whatever the result, and a document that could not be had leaves the view empty.
         */
        @Override
        protected void onPostExecute(PDFDoc pdfDoc) {
            if (!isAdded()) {
                return;
            }
            progressBar.setVisibility(View.GONE);
            try {
                if (pdfDoc != null) {
                    mPDFViewCtrl.setDoc(pdfDoc);
                    mPDFViewCtrl.setVisibility(View.VISIBLE);
                }
            } catch (PDFNetException ex) {
                ex.printStackTrace();
            }
        }
    }
}
