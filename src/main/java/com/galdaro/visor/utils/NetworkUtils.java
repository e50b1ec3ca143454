/*
 * Checks connectivity and classifies failures for callers that decide whether to retry or report.
 * isConnected asks ConnectivityManager for the active network. The two exception tests walk a
 * throwable's cause chain, so a failure wrapped inside other exceptions is still recognised.
 */
package com.galdaro.visor.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.galdaro.visor.application.VisorApp;

import org.apache.http.NoHttpResponseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;
import org.apache.http.conn.ConnectTimeoutException;

import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

public class NetworkUtils {

    public static boolean isConnected() {
        ConnectivityManager cm = (ConnectivityManager) VisorApp.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, and that is read
        // here as not connected.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** True when the throwable, or one of its causes, is a failure to reach or talk to a server. */
    public static boolean isNetworkException(Throwable t) {
        // For example, a RuntimeException wrapping an UnknownHostException is matched on the
        // second step of the loop.
        for (Throwable c = t; c != null; c = c.getCause()) {
            if (c instanceof SocketException || c instanceof UnknownHostException
                    || c instanceof SocketTimeoutException || c instanceof ProtocolException
                    || c instanceof SSLException || c instanceof ClientProtocolException
                    || c instanceof NoHttpResponseException || c instanceof ConnectTimeoutException) {
                return true;
            }
        }
        return false;
    }

    /** True for an HTTP 404 answer. */
    public static boolean isNotFoundException(Throwable t) {
        for (Throwable c = t; c != null; c = c.getCause()) {
            // Only an HttpResponseException carries the status here; other codes, such as 500,
            // give false.
            if (c instanceof HttpResponseException && ((HttpResponseException) c).getStatusCode() == 404) {
                return true;
            }
        }
        return false;
    }
}
