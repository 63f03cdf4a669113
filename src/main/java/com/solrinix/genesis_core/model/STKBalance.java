/*
 * Holds one on-hand quantity as a float, zero until set.
 */
package com.solrinix.genesis_core.model;

public class STKBalance {
    public float OnHand;
}
