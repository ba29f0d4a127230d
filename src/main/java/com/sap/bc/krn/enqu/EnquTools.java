package com.sap.bc.krn.enqu;

public class EnquTools {
    // just converts the first four bytes from netdata starting
    // at the given offset.
    // The user of this function must ensure that enough bytes exist.
    static int getInt(byte[] netdata, int offset) {
        // Reads the value big-endian. The 0xff masks stop sign extension, so bytes 00 00 01 80
        // give 384, not 128 - 256.
        int rv = 0;

        rv += (netdata[offset]   & 0xff) << 24;
        rv += (netdata[offset+1] & 0xff) << 16;
        rv += (netdata[offset+2] & 0xff) <<  8;
        rv += (netdata[offset+3] & 0xff) <<  0;

        return rv;
    }

    // converts the bytes from netdata starting
    // at the given offset to a string.
    // If with_datalen is true, the next four bytes
    // specify the number of bytes of the string.
    // If only with_nullterm is true, there is no
    // additional information about the string length,
    // and a zero termination is used instead (the string
    // itself also does not contain the zero!
    // The user of this function must ensure that enough bytes exist.
    // Additionally, a valid converter must exist.
    static String getString(byte[] netdata, int offset, boolean with_datalen, boolean with_nullterm, int[] netlen) throws EnquException {
        String rv;
        int len = 0;
        int offset_int = 0;

        // strings are either null-terminated or specified by datalen
        if (!with_datalen) {
            if (!with_nullterm)
                throw new EnquException("getString: need either datalen or null termination", -1);
            int i;
            // len is the number of bytes before the first zero, which is never included in the
            // string.
            for (i = 0; i+offset+offset_int < netdata.length; i++)
                if (netdata[i+offset+offset_int] == 0) {
                    len = i;
                    break;
                }
            // The loop ended at the array end without finding a zero.
            if (i+offset+offset_int >= netdata.length)
                throw new EnquException("getString: no null terminator found", -1);
        }
        else {
            // len comes from a 4-byte prefix, and the text starts after it. A negative or
            // oversized len makes the String constructor fail, which is rethrown as EnquException.
            len = getInt(netdata, offset);
            offset_int += 4;
        }

        // generate the string
        try {
            // len counts UTF-8 bytes, not characters.
            rv = new String (netdata, offset+offset_int, len, "UTF8");
        } catch (Exception e) {
            throw new EnquException("getString: cannot create string (" + e.getMessage() + ")", -1);
        }

        // determine nof bytes consumed
        if (with_nullterm) offset_int++;

        // store netlen and return string
        if (netlen != null && netlen.length > 0)
            netlen[0] = offset_int+len;
        // netlen[0] gets the bytes consumed. With both flags and 3 data bytes that is 4+3+1 = 8,
        // and the terminator byte is counted without being checked.
        return rv;
    }

    // writes value as four big-endian bytes into netdata starting
    // at the given offset.
    // The user of this function must ensure that enough bytes exist.
    static int putInt(byte[] netdata, int offset, int value) {
        // The inverse of getInt, writing the most significant byte first.
        netdata[offset]   = (byte) ((value >> 24) & 0xff);
        netdata[offset+1] = (byte) ((value >> 16) & 0xff);
        netdata[offset+2] = (byte) ((value >>  8) & 0xff);
        netdata[offset+3] = (byte) ((value >>  0) & 0xff);

        return 4;
    }

    // converts the given string to bytes and writes them
    // into netdata starting at the given offset.
    // If with_datalen is true, the next four bytes
    // are used to specify nof bytes.
    // If with_nullterm is true, a zero termination
    // is appended (the string itself does not contain the zero).
    // The user of this function must ensure that enough bytes exist.
    // Additionally, a valid converter must exist.
    public static int putString(byte[] netdata, int offset, String value, boolean with_datalen, boolean with_nullterm) throws EnquException {
        int offset_int = 0;
        byte[] utf8string = null;

        try {
            // The prefix holds the UTF-8 byte count, not value.length(). For example, "ä" is 1
            // character but 2 bytes.
            utf8string = value.getBytes("UTF8");
        } catch (Exception e) {
            throw new EnquException("putString: failed to convert <" + value + "> to UTF8", -1);
        }

        // generate datalen for string
        if (with_datalen) {
            putInt(netdata, offset, utf8string.length);
            offset_int += 4;
        }

        // generate the string
        System.arraycopy(utf8string, 0, netdata, offset+offset_int, utf8string.length);
        offset_int += utf8string.length;

        // generate zero termination if wanted
        if (with_nullterm)
            netdata[offset+(offset_int++)] = 0;

        // Returns the total bytes written. "abc" with both flags takes 4+3+1 = 8.
        return offset_int;
    }
}
