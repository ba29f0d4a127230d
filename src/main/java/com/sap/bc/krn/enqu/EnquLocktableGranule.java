package com.sap.bc.krn.enqu;

import java.io.Serializable;

/**
 * A granule is a name, a one-character mode and an argument. Decoded granules also carry a return
 * code, which is 0 otherwise.
 */
public class EnquLocktableGranule implements Serializable, EnquConvStreamObj {
    // constructor
    public EnquLocktableGranule(String theName, char theMode, String theArg) {
        name   = theName;
        // Mode is kept as a one-character string, and getModeChar reads it back.
        mode   = theMode + "";
        arg    = theArg;
        returnCode = 0;
    }

    // setter method for name, mode and argument
    public void set(String theName, char theMode, String theArg) {
        // returnCode is left unchanged.
        name = theName;
        mode = theMode + "";
        arg = theArg;
    }

    // attributes
    private String name;
    private String mode;
    private String arg;
    private int    returnCode;

    // getter methods
    public String getName   () { return name;   }
    public String getMode   () { return mode;   }
    public String getArg    () { return arg;    }
    public int getReturnCode() { return returnCode; }

    /**
     * A mode decoded as an empty string makes charAt throw StringIndexOutOfBoundsException.
     */
    public char getModeChar() {
        return mode.charAt(0);
    }

    // debug method
    public String toString() {
        return "[" + name + "] [" + mode + "] [" + arg + "]";
    }

    // test driver
    public static void main(String[] args) {
        EnquLocktableGranule granule;

        granule = new EnquLocktableGranule("lock1_T100", 'E', "000 lock1 Arg 0");
        System.out.println(granule);
        granule = new EnquLocktableGranule("lock2_T100", 'S', "000 lock2 Arg 0");
        System.out.println(granule);
    }

    // constructor for conversion streams
    EnquLocktableGranule(EnquConvInStream s, int struct_offs) throws EnquConvException {
        // Wire order is mode, name, arg, then an optional return code. Each element offset is
        // relative to s.offset.
        String mn = "EnquLocktableGranule";

        // check if the struct type is correct
        if (s.data[struct_offs+ 4] != TYPE_ARRAY) {
            throw new EnquConvException(mn + ": invalid type (" + s.data[struct_offs+4] + "<>" + TYPE_ARRAY + ")");
        }

        // check if the element number is ok
        int elements = s.getInt(struct_offs+8);
        if (elements < 3) {
            throw new EnquConvException(mn + ": invalid element number (" + elements + "<" + 3 + ")");
        }

        // get the data
        mode   = s.getStringObj(s.offset + s.getInt(struct_offs+12+0));
        name   = s.getStringObj(s.offset + s.getInt(struct_offs+12+4));
        arg    = s.getStringObj(s.offset + s.getInt(struct_offs+12+8));
        // A sender with only three elements yields return code 0.
        if (elements >= 4) {
            returnCode = s.getIntObj(s.offset + s.getInt(struct_offs+12+12));
        }
        else {
            returnCode = 0;
        }
    }

    // creates list of locktable structs from the data pointed to by struct_offs
    static EnquLocktableGranule[] createList(EnquConvInStream s, int struct_offs) throws EnquConvException {
        String mn = "createList";

        // check if the struct type is correct
        if (s.data[struct_offs+ 4] != TYPE_ARRAY) {
            throw new EnquConvException(mn + ": invalid type (" + s.data[struct_offs+ 4] + "<>" + TYPE_ARRAY + ")");
        }

        // check if there are any rows specified
        int rows = s.getInt(struct_offs+8);
        if (rows < 0 || rows > (s.data.length - struct_offs - 12) / 4) {
            throw new EnquConvException(mn + ": invalid element number (" + rows + ")");
        }
        // An empty list gives null, not an empty array, so callers must check for null.
        // addListToStream turns null back into an empty array.
        if (rows == 0)
            return null;

        // loop through the whole list
        EnquLocktableGranule[] granules = new EnquLocktableGranule[rows];
        for (int i = 0; i < rows; i++) {
            // lookup struct in conversion stream
            int granule_offs = s.offset + s.getInt(struct_offs+12+(i*4));
            granules[i] = new EnquLocktableGranule(s, granule_offs);
        }
        return granules;
    }

    // conversion from lock table granules to network format
    // adds lock table granules to the stream
    // parameters:
    //     granules the granule array to be added
    //     s        the conversion stream object
    //     data_offs output position in the stream
    // return value:
    //   the data position for additional data
    static int addListToStream(EnquLocktableGranule[] granules, EnquConvOutStream s, int data_offs)
            throws EnquConvException {
        // A null array is written as an empty list, mirroring createList.
        String mn = "addListToStream";

        // add, handle special case
        if (granules == null)
            return data_offs + s.addArrayObj(new int[0]);

        int[] list = new int[granules.length];
        int[] line = new int[3];
        for (int i = 0; i < granules.length; i++) {
            // Each granule is written as mode, name, arg, the order the stream constructor reads.
            // Returned positions are shifted by data_offs.
            line[0] = data_offs + s.addStringObj(granules[i].getMode());
            line[1] = data_offs + s.addStringObj(granules[i].getName());
            line[2] = data_offs + s.addStringObj(granules[i].getArg());
            list[i] = data_offs + s.addArrayObj(line);
        }
        // The outer list is written after all its rows, so its position is the value returned.
        return data_offs + s.addArrayObj(list);
    }
}
