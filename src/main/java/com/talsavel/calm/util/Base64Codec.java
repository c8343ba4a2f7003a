/*
 * Holds the output buffering shared by byte codecs. Subclasses implement process and
 * isAlphabetByte and write the bytes they produce into buffer starting at pos; this class hands
 * those bytes back through readBytes. decode resets all state, feeds the whole input to process,
 * calls it once more with size -1, and then copies everything between readPos and pos into a new
 * array. All state lives in instance fields, so one instance handles one input at a time.
 */
package com.talsavel.calm.util;

public abstract class Base64Codec {

    private final int lineLength;

    private final int unitBytes;

    /**
     * Rounded down to a multiple of unitBytes, or 0 if either size argument
     * is not positive.
     */
    protected final int chunkSize;

    private final int maxLength;

    /**
     * This class only zeroes this field in reset; its meaning comes from the subclass.
     */
    protected int modulus;

    protected int lineIndex;
    /**
     * Position in the {@link #buffer} up to which bytes have been written.
     */
    protected int pos;
    /**
     * Buffer in which the bytes are processed. Updated in growBuffer().
     */
    protected byte[] buffer;
    /**
     * Denotes whether EOF (end of input stream) has been reached.
     */
    protected boolean eof;
    /**
     * Next unread index in buffer; the bytes from readPos up to pos are what available() reports.
     */
    private int readPos;

    protected Base64Codec(int lineLength, int unitBytes, int chunkSize,
                          int maxLength) {
        this.lineLength = lineLength;
        this.unitBytes = unitBytes;
        // For example, chunkSize 78 with unitBytes 4 gives 78 / 4 * 4 = 76.
        this.chunkSize = chunkSize > 0 && maxLength > 0 ? (chunkSize
                / unitBytes * unitBytes) : 0;
        this.maxLength = maxLength;
    }

    /**
     * Returns the number of readable bytes in the current buffer.
     */
    int available() {
        if (buffer != null) {
            return pos - readPos;
        } else {
            return 0;
        }
    }

    private void growBuffer() {
        // The first call allocates getDefaultBufferSize() bytes and rewinds both positions. Later
        // calls double the array, for example from 8192 to 16384, and keep the existing contents
        // and positions.
        if (buffer == null) {
            buffer = new byte[getDefaultBufferSize()];
            pos = 0;
            readPos = 0;
        } else {
            byte[] b = new byte[buffer.length * 2];
            System.arraycopy(buffer, 0, b, 0, buffer.length);
            buffer = b;
        }
    }

    /**
     * Specifies how big the buffer should be.
     *
     * @return Default buffer size.
     */
    protected int getDefaultBufferSize() {
        return 8192;
    }

    /**
     * Checks whether the current buffer has the specified capacity. If not, the
     * buffer grows.
     */
    protected void ensureCapacity(int capacity) {
        // For example, with an 8192-byte buffer and pos at 8190, asking for 4 bytes triggers
        // growth while asking for 2 does not.
        if ((buffer == null) || (buffer.length < pos + capacity)) {
            growBuffer();
        }
    }

    /**
     * Does the actual processing of in-bytes.
     */
    abstract void process(byte[] in, int inPos, int size);

    /**
     * Reads data from the current buffer, starting at position readPos.
     *
     * @param b Byte array.
     * @param bufferPos Position to start writing in the output.
     * @param size Size of desired output.
     * @return Number of bytes written, or -1 once the buffer is gone and EOF was reached.
     */
    int readBytes(byte[] b, int bufferPos, int size) {
        if (buffer != null) {
            // Can't read past end of data.
            int bytesRead = Math.min(available(), size);
            System.arraycopy(buffer, readPos, b, bufferPos, bytesRead);
            readPos += bytesRead;
            // Once everything written has been read, the buffer is dropped. The next growBuffer
            // call then starts a fresh default-size array at position 0.
            if (readPos >= pos) {
                buffer = null;
            }
            return bytesRead;
        }
        // With no buffer, -1 means eof is set and 0 means more output may still come.
        return eof ? -1 : 0;
    }

    private void reset() {
        buffer = null;
        pos = 0;
        readPos = 0;
        modulus = 0;
        lineIndex = 0;
        eof = false;
    }

    /**
     * Runs {@link #decode(byte[])} and turns the result into a UTF-8 string.
     *
     * @param pArray input bytes
     * @return the result as a string, or null for null input
     */
    public String decodeToString(byte[] pArray) {
        return StringDecoder.decodeUtf8(decode(pArray));
    }

    /**
     * Processes the whole array and returns the produced bytes.
     *
     * @param pArray input bytes
     * @return the produced bytes; null or empty input is returned as is
     */
    public byte[] decode(byte[] pArray) {
        // Clears anything left from an earlier call, since all fields are shared across calls.
        reset();
        if (pArray == null || pArray.length == 0) {
            return pArray;
        }
        process(pArray, 0, pArray.length);
        // A second call with size -1 follows the data pass, and whatever process writes then is
        // included in the result.
        process(pArray, 0, -1);
        // The array is sized to exactly the unread bytes, so this single readBytes call copies all
        // of them and releases the buffer.
        byte[] result = new byte[pos - readPos];
        readBytes(result, 0, result.length);
        return result;
    }

    /**
     * Returns whether or not the octet is in the current alphabet.
     *
     * @param octet The value to test
     * @return {@code true} if the value is defined in the current alphabet,
     * {@code false} otherwise.
     */
    protected abstract boolean isAlphabetByte(byte octet);

    /**
     * Tests whether a given byte array contains at least one pad ('=') or
     * alphabet byte.
     *
     * @param arrayOctet byte array to test
     * @return <code>true</code> if such a byte is found; <code>false</code>
     * otherwise, also for null or empty arrays
     */
    protected boolean containsEncodedData(byte[] arrayOctet) {
        if (arrayOctet == null) {
            return false;
        }
        for (int i = 0; i < arrayOctet.length; i++) {
            // Returns at the first '=' or alphabet byte. An empty array never enters the loop and
            // yields false.
            if ('=' == arrayOctet[i] || isAlphabetByte(arrayOctet[i])) {
                return true;
            }
        }
        return false;
    }

}
