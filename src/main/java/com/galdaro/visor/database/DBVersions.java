package com.galdaro.visor.database;

/**
 * Esta clase tiene como objetivo facilitarnos el visualizar las versiones de la bbdd
 */
public class DBVersions {
    public static final int INITIAL = 1;
    public static final int ANT = 2;
    public static final int BEE = 3;
    /**
     * This is the current version DBHelper uses, and any new version needs a higher value.
     */
    public static final int CAT = 4;
}
