/*
 * Holds a key and an unparsed bit specification string; toString prints them as {key:spec}.
 */
package com.raldaro.rra.service;

public class ControllerBits {

    /*
     * Private Data Members
     */
    private String key;
    private String bitSpec;

    /**
     * Unlike BitSpec, the spec string is stored as given and never expanded into bits.
     */
    public ControllerBits(String key, String bitSpec) {
    	this.key = key;
    	this.bitSpec = bitSpec;
    }
    
    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getBitSpec() {
        return bitSpec;
    }

    public void setBitSpec(String bitSpec) {
        this.bitSpec = bitSpec;
    }

    public String toString() {
        return "{" + getKey() + ":" + getBitSpec() + "}";
    }
}
