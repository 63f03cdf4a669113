package com.solrinix.genesis_core.model;

/**
 * A stock item found by a search, priced at the asked price code with its on-hand in the asked
 * warehouse.
 */
public class StkMaster {
    public String StockCode = "", LinkCode = "", Description1 = "";
    public float Units, Excl, Incl, OnHand;
}
