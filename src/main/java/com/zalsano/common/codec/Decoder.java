package com.zalsano.common.codec;

/**
 * Generic decoding contract; callers must cast the returned Object to the type that the
 * implementing codec produces.
 */
public interface Decoder {
    /**
     * Decodes an Object using the codec specified in the implementing class.
     * 
     * @param pObject
     *            Object to be decoded
     * @return An object decoded from the parameter object
     * @throws DecoderException
     *             a decoder exception can be thrown for any number of reasons.
     *             Some good candidates are that the parameter passed to this
     *             method is null, a param cannot be cast appropriately, a
     *             checksum fails or the data passed to decode is corrupt in
     *             some way.
     */
    public Object decode(Object pObject) throws DecoderException;
}
