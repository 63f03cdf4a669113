package com.solrinix.genesis_core.model;

/**
 * One line of a stock document. Text fields start empty so that no row ever holds null.
 */
public class STKDocDetail {
    public int RecID;
    public String CO = "", Branch = "", TxTp = "";
    public int DocNo, AP;
    public String TranDate = "", StockCode = "", LinkCode = "", Description1 = "";
    public String AdjustType = "", CaptureType = "";
    public float Onhand, Units, Quantity, CaptureQty, LinkQty, Excl, Incl, TotalExcl, TotalIncl, TotalVAT;
}
