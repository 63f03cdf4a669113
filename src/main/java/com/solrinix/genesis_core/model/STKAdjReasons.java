/*
 * Holds a code and its description, both starting as empty strings.
 */
package com.solrinix.genesis_core.model;

public class STKAdjReasons {
    public String CODE = "", DESCRIPTION = "";
}
