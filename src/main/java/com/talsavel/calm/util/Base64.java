/*
 * A streaming Base64 encoder. process is fed chunks, holds the pending bytes in bits, and writes
 * four characters each time a group of three bytes is complete. A call with a negative size
 * flushes the one or two leftover bytes with '=' padding and sets eof, after which all input is
 * ignored. isAlphabetByte answers by a linear search of the 64 characters, and '=' is not among
 * them.
 */
package com.talsavel.calm.util;

/**
 * Standard Base64 (RFC 4648 alphabet, '=' padding, no line breaks) on Base64Codec, whose
 * decode/decodeToString run process over the input.
 */
public class Base64 extends Base64Codec {

    private static final byte[] ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".getBytes();

    /**
     * A shift register of the input; only its low 24 bits are read. The inherited modulus counts
     * the bytes of the current group, from 0 to 2.
     */
    private int bits;

    public Base64() {
        super(3, 4, 0, 0);
    }

    /**
     * Encodes size bytes of in; a negative size ends the input and writes the padded last group.
     */
    @Override
    void process(byte[] in, int inPos, int size) {
        if (eof) {
            return;
        }
        if (size < 0) {
            eof = true;
            ensureCapacity(4);
            // One leftover byte is 8 bits: two characters carry 6 + 2 bits, and two '=' complete
            // the group. For example, "M" becomes "TQ==".
            if (modulus == 1) {
                buffer[pos++] = ALPHABET[(bits >> 2) & 63];
                buffer[pos++] = ALPHABET[(bits << 4) & 63];
                buffer[pos++] = '=';
                buffer[pos++] = '=';
            } else if (modulus == 2) {
                buffer[pos++] = ALPHABET[(bits >> 10) & 63];
                buffer[pos++] = ALPHABET[(bits >> 4) & 63];
                buffer[pos++] = ALPHABET[(bits << 2) & 63];
                buffer[pos++] = '=';
            }
            return;
        }
        for (int i = inPos; i < inPos + size; i++) {
            // & 0xff stops negative bytes from sign-extending. Older bytes shift above bit 24 and
            // are masked off by the & 63 reads.
            bits = (bits << 8) | (in[i] & 0xff);
            modulus = (modulus + 1) % 3;
            if (modulus == 0) {
                ensureCapacity(4);
                // A full group of 24 bits becomes four 6-bit characters, e.g. "Man" gives "TWFu".
                buffer[pos++] = ALPHABET[(bits >> 18) & 63];
                buffer[pos++] = ALPHABET[(bits >> 12) & 63];
                buffer[pos++] = ALPHABET[(bits >> 6) & 63];
                buffer[pos++] = ALPHABET[bits & 63];
            }
        }
    }

    @Override
    protected boolean isAlphabetByte(byte octet) {
        for (byte b : ALPHABET) {
            if (b == octet) {
                return true;
            }
        }
        return false;
    }
}
