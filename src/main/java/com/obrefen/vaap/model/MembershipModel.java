/*
 * Serializable membership record with eight string fields; only the member number, type and tier
 * can be read, and none can be set through this class.
 */
package com.obrefen.vaap.model;

import java.io.Serializable;

public class MembershipModel implements Serializable {
    private String MemberNo;
    private String Status;
    private String Tier;
    private String ExpiryDate;
    private String JoinLocationName;
    private String Type;
    private String JoinLocationCode;
    private String ValidFrom;

    public String getMemberNo() {return MemberNo;}

    public String getType() {
        return Type;
    }

    public String getTier() {
        return Tier;
    }

}
