package com.solrinix.genesis_core.model;

import java.io.Serializable;

/**
 * Stock document header, as the ERP server and the local store hold it. Text fields start empty so
 * that no row ever holds null.
 */
public class STKDocHead implements Serializable {
    public int DocNo;
    public String CO = "", Branch = "", TxTp = "";
    public String FromBranch = "", FromBranch_Desc = "", ToBranch = "", ToBranch_Desc = "";
    public String FromWH = "", FromWH_Desc = "", ToWH = "", ToWH_Desc = "";
    public String Details = "", Status = "", StockTake = "", TranDate = "";
    public int AP;
    public String Reference = "", Notes = "", AdjReason = "";
    public float TotalExcl, TotalIncl, DocVAT;
    public int DetailLines;
}
