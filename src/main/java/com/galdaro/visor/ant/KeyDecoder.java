package com.galdaro.visor.ant;

/** The configured key is kept encoded here: no key is decoded, so the result is always empty. */
public class KeyDecoder {

    public static String decrypt(String encoded) {
        return "";
    }
}
