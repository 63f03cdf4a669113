/*
 * Holds four text fields, WH, WHNAME, TELEPHONE and ADDRESS1, all starting empty.
 */
package com.solrinix.genesis_core.model;

import java.io.Serializable;

public class SYSWH implements Serializable {
    public String WH = "", WHNAME = "", TELEPHONE = "", ADDRESS1 = "";
}
