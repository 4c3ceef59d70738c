package com.lorlanix.cs.license;

/**
 * A JKS keystore image with its store password, and the alias and key password of the key in it
 * that signs requests to the license daemon. GenerateKeystores writes these values into
 * ToolsKeystores, where SecretKeyProvider finds them by name.
 */
class KeystoreProperties {

    private byte[] keystore;
    private String storepass;
    private String keypass;
    private String alias;

    protected KeystoreProperties(byte[] keystore, String storepass, String keypass, String alias) {
        this.keystore = keystore;
        this.storepass = storepass;
        this.keypass = keypass;
        this.alias = alias;
    }

    protected byte[] getKeystore() {
        return keystore;
    }

    protected String getStorepass() {
        return storepass;
    }

    protected String getKeypass() {
        return keypass;
    }

    protected String getAlias() {
        return alias;
    }
}
