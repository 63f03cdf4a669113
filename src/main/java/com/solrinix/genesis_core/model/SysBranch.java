/*
 * Holds a branch's code, name, telephone and email, each starting empty.
 */
package com.solrinix.genesis_core.model;

import java.io.Serializable;

public class SysBranch implements Serializable {
    public String Branch = "", BRName = "", BRTel = "", BREmail = "";
}
