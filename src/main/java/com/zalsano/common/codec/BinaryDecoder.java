package com.zalsano.common.codec;

/**
 * Byte-array form of Decoder; implementations also provide the inherited Object-based decode
 * method.
 */
public interface BinaryDecoder extends Decoder {
    /**
     * Decodes <code>pArray</code>.
     * 
     * @param pArray
     *            array of bytes to decode.
     * @return a <code>byte[]</code> containing the decoded bytes.
     * @throws DecoderException
     *             thrown if there is an error condition during the decoding
     *             process.
     */
    public byte[] decode(byte[] pArray) throws DecoderException;
}
