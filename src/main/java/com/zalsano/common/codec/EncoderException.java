/*
 * Checked exception with only a message, thrown by the Encoder and BinaryEncoder encode methods.
 */
package com.zalsano.common.codec;

public class EncoderException extends Exception {
    /**
     * Serializable version UID.
     */
    private static final long serialVersionUID = 1L;

    public EncoderException(String pMessage) {
        super(pMessage);
    }
}
