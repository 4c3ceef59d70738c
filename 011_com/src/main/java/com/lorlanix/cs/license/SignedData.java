/*
 * Holds what TLSAuthUtil.sign produces: the signed bytes, the hex-encoded signature and the
 * keystore alias of the signing key. The values are set only in the constructor, since no setters
 * exist.
 */
package com.lorlanix.cs.license;

class SignedData {

    private byte[] data;
    private String signValue;
    private String alias;

    protected SignedData(byte[] data, String signValue, String alias){
        this.data = data;
        this.signValue = signValue;
        this.alias = alias;
    }

    protected byte[] getData() {
        return data;
    }

    protected String getAlias() {
        return alias;
    }

    protected String getSignValue() { return signValue; }
}
