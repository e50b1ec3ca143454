package com.galdaro.visor.database;

/**
 * Posición guardada de lectura de una edición (item y página vertical).
 */
public class BookmarkInfo {
    public int item_id;
    public int vertical_page;
}
