/*
 * Checked exception with only a message, thrown by the Decoder and BinaryDecoder decode methods.
 */
package com.zalsano.common.codec;

public class DecoderException extends Exception {
    /**
     * Serializable version UID.
     */
    private static final long serialVersionUID = 1L;

    public DecoderException(String pMessage) {
        super(pMessage);
    }
}
