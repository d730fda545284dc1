/*
 * Maps each carrier kind to a fixed integer code, with NONE at -1.
 */
package com.meltario.freewaysdk.android;

public enum CarrierType {
    NONE(-1),
    VERIZON(1),
    ATT(2),
    OTHERS(3),
    PHONE(4),
    MCC_MNC(5);
    private int code;

    CarrierType(int code) {
        this.code = code;
    }

    /**
     * Scans values() in declaration order and returns null for an unknown code such as 0 or 6.
     */
    public static CarrierType fromCode(int code){
        for (CarrierType t : CarrierType.values()) {
            if(t.getCode() == code){
                return t;
            }
        }
        return null;
    }

    public int getCode() {
        return code;
    }
}
