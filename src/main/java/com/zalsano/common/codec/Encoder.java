package com.zalsano.common.codec;

/**
 * Generic encoding contract shared by the codecs; the result type depends entirely on the
 * implementation, so callers must know which encoder they hold before casting the returned Object.
 */
public interface Encoder {
    /**
     * Encodes an Object and returns the encoded content as an Object. The
     * Objects could be anything possible and are given to the encoder as a
     * point of initiation to encoder chain. Depending on the implementation the
     * Object could be simple types like int, float, String, Object etc or
     * complex ones like byte arrays, file input streams etc. It is solely
     * depending on the implementation weather the passed Object is suitable for
     * encoding of cast-able or not
     * 
     * @param pObject
     *            Object is to encode. In special occasions this could be null.
     * @return An object (of type byte[], a string, a Java primitive type
     *         etc.etc.) representing the encoded object.
     * @throws EncoderException
     *             if the parameter cannot be encoded.
     */
    public Object encode(Object pObject) throws EncoderException;
}
