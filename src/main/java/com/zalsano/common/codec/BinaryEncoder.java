package com.zalsano.common.codec;

/**
 * Byte-array form of Encoder; implementations also provide the inherited Object-based encode
 * method.
 */
public interface BinaryEncoder extends Encoder {
    /**
     * Encodes <code>pArray</code>.
     * 
     * @param pArray
     *            array of binary data to encode.
     * @return <code>pArray</code>, encoded as <code>byte[]</code>.
     * @throws EncoderException
     *             thrown if there is an error condition during the Encoding
     *             process.
     */
    public byte[] encode(byte[] pArray) throws EncoderException;
}
