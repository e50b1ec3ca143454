/*
 * Holds the app's custom permission name as a compile-time string constant.
 */
package com.galdaro;

public final class Manifest {
  public static final class permission {
    /**
     * Built from the application id plus the permission suffix.
     */
    public static final String C2D_MESSAGE = "ec.android.ElTelegrafo.stdviewer.permission.C2D_MESSAGE";
  }
}
