package com.kk.poem.data;

/**
 * STAND-IN: decodes nothing. The notes, translation and appreciation texts of the data packages
 * are stored encoded in 16-byte blocks, and the owner's rule forbids writing a decoder for them,
 * so this always returns null and the tab shows its empty message.
 */
public class BlobDecoder {

    /**
     * Returns null for every input; callers turn that null into an empty string.
     */
    public static String decode(byte[] blob, int len) {
        return null;
    }
}
