package com.sap.bc.krn.enqu;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * One lock table row. It is built either from explicit values or decoded from a conversion stream,
 * where name, arg, owner1 and owner2 are blank-padded to fixed widths.
 */
public class EnquLocktableEntry implements Serializable, EnquConvStreamStruct, EnquConvStreamObj {
    // constructor
    public EnquLocktableEntry(String theName, String theMode, String theArg, String theOwner1, String theOwner2, String theObj, String theClient, String theUName, String theTcode, int theUsecount1, int theUsecount2, String theBackupType) {
        name       = theName;
        mode       = theMode;
        arg        = theArg;
        owner1     = theOwner1;
        owner2     = theOwner2;
        obj        = theObj;
        client     = theClient;
        uname      = theUName;
        tcode      = theTcode;
        usecount1  = theUsecount1;
        usecount2  = theUsecount2;
        backuptype = theBackupType;
    }

    // attributes
    private String name;
    private String mode;
    private String arg;
    private String owner1;
    private String owner2;
    private String obj;
    private String client;
    private String uname;
    private String tcode;
    private int    usecount1;
    private int    usecount2;
    private String backuptype;

    // constants
    private static final int UNI_LOCK_ENTRIES_STRUCT_VERSION = 1;
    private static final int ENTRY_ROW_ELEMENTS              = 12;

    // string access methods
    public String getName      () { return name;       }
    public String getMode      () { return mode;       }
    public String getArg       () { return arg;        }
    public String getOwner1    () { return owner1;     }
    public String getOwner2    () { return owner2;     }
    public String getObj       () { return obj;        }
    public String getClient    () { return client;     }
    public String getUName     () { return uname;      }
    public String getTCode     () { return tcode;      }
    public int    getUsecount1 () { return usecount1;  }
    public int    getUsecount2 () { return usecount2;  }
    public String getBackupType() { return backuptype; }

    // debug method
    public String toString() {
        return "[" + name + "] [" + mode + "] [" + arg + "] [" + owner1 + "] [" + owner2 + "] [" + obj + "] [" + client + "] [" + uname + "] [" + tcode + "] [" + usecount1 + "] [" + usecount2 + "] [" + backuptype + "]";
    }

    // test driver
    public static void main(String[] args) {
        EnquLocktableEntry e;

        e = new EnquLocktableEntry("lock1_T100", "E", "000 lock1 Arg 0", "lock1_owner1", "lock1_owner2", "lock1_object", "000", "lock1_uname", "lock1_tcode", 1, 1, "B");
        System.out.println(e);
        e = new EnquLocktableEntry("lock2_T100", "S", "000 lock2 Arg 0", "lock2_owner1", "lock2_owner2", "lock2_object", "000", "lock2_uname", "lock2_tcode", 1, 1, "B");
        System.out.println(e);
    }

    // constructor for conversion streams
    EnquLocktableEntry(EnquConvInStream s, int struct_offs) throws EnquConvException {
        // Decodes one row struct at struct_offs. Bytes 4 and 8 hold the type and element count,
        // and from byte 12 on there is one 4-byte offset per element, each relative to s.offset.
        String mn = "EnquLocktableEntry";

        // check if the struct type is correct
        if (s.data[struct_offs+4] != TYPE_ARRAY) {
            throw new EnquConvException(mn + ": invalid type (" + s.data[struct_offs+4] + "<>" + TYPE_ARRAY + ")");
        }

        // check if the correct nof rows are in that stream
        int rows = s.getInt(struct_offs+8);
        // Fewer than 12 elements are rejected, and any extra ones are ignored. Element i's offset
        // is at struct_offs+12+4*i, so name, element 3, is found through struct_offs+24.
        if (rows < ENTRY_ROW_ELEMENTS) {
            throw new EnquConvException(mn + ": invalid element number (" + rows + "<" + ENTRY_ROW_ELEMENTS + ")");
        }

        // get all the data
        usecount1  = s.getIntObj    (s.offset + s.getInt(struct_offs+12+ 0));
        usecount2  = s.getIntObj   (s.offset + s.getInt(struct_offs+12+ 4));
        // The backup type arrives as a single byte, not a string.
        byte b = s.getByteObj   (s.offset + s.getInt(struct_offs+12+ 8));
        // Only printable ASCII from 32 to 126 is kept. Any other byte becomes a blank, so
        // backuptype is always exactly one character.
        if (b >= 32 && b < 127)
            backuptype = new Character((char)b).toString();
        else
            backuptype = " ";
        name       = s.getStringObj(s.offset + s.getInt(struct_offs+12+12));
        mode       = s.getStringObj(s.offset + s.getInt(struct_offs+12+16));
        arg        = s.getStringObj(s.offset + s.getInt(struct_offs+12+20));
        owner1     = s.getStringObj(s.offset + s.getInt(struct_offs+12+24));
        owner2     = s.getStringObj(s.offset + s.getInt(struct_offs+12+28));
        obj        = s.getStringObj(s.offset + s.getInt(struct_offs+12+32));
        client     = s.getStringObj(s.offset + s.getInt(struct_offs+12+36));
        uname      = s.getStringObj(s.offset + s.getInt(struct_offs+12+40));
        tcode      = s.getStringObj(s.offset + s.getInt(struct_offs+12+44));
        // provide right length for some strings
        name       += blankDummy.substring(0, 30 - name.length());
        // Like name to 30, arg is padded to 150 and the owners to 58 characters. For example, a
        // 5-character name gets 25 blanks. A longer string gives a negative end index, so
        // substring throws StringIndexOutOfBoundsException. blankDummy must hold at least 150
        // blanks.
        arg        += blankDummy.substring(0, 150 - arg.length());
        owner1     += blankDummy.substring(0, 58 - owner1.length());
        owner2     += blankDummy.substring(0, 58 - owner2.length());
    }

    // creates list of lock table structs from the data pointed to by struct_offs
    static int addRowsToList(EnquConvInStream s, int struct_offs, ArrayList entries) throws EnquConvException {
        // Appends every row of the list struct to entries and returns the number of rows added.
        String mn = "addRowsToList";

        // check if the struct type is correct
        if (s.data[struct_offs+4] != TYPE_ARRAY) {
            throw new EnquConvException(mn + ": invalid type (" + s.data[struct_offs+4] + "<>" + TYPE_ARRAY + ")");
        }

        int rows = s.getInt(struct_offs+8);
        // The row count may not exceed the number of 4-byte offsets that fit after the 12-byte
        // header. With 1000 bytes of data and struct_offs 88, the limit is (1000-88-12)/4 = 225.
        if (rows < 0 || rows > (s.data.length - struct_offs - 12) / 4) {
            throw new EnquConvException(mn + ": invalid element number (" + rows + ")");
        }
        entries.ensureCapacity(entries.size() + rows);
        for (int i = 0; i < rows; i++) {
            // lookup struct in conversion stream
            int entry_offs = s.offset + s.getInt(struct_offs+12+(i*4));
            EnquLocktableEntry entry = new EnquLocktableEntry(s, entry_offs);
            // Rows go after any existing entries. If a later row fails to decode, the rows added
            // before it stay in the list.
            entries.add(entry);
        }
        return rows;
    }

    // conversion from network format to object
    // creates list of lock table entries from network lock table
    // parameters:
    //     s         network data stream as received from server
    //     entries   ArrayList to be filled with new entries
    //     owner     receives 4 bytes, reference needed when recalling
    //     guid      receives 12 bytes, reference needed when recalling
    // return code:
    //     true      table has been compressed yet, all entries are returned
    //     false     lock table is bigger, reorganize remaining data with owner/guid
    static boolean createLockEntries(EnquConvInStream s, ArrayList entries, byte[] owner, byte[] guid)
            throws EnquConvException {
        // owner needs room for 4 bytes and guid for 12, since both are filled in place.
        String mn = "createLockEntries";

        // The header holds 4 version bytes, type byte 19, 3 pad bytes, the struct version, rc,
        // owner (4), guid (12), usecount, the compression flag and 28 skipped bytes. That puts the
        // row list offset at byte 68.
        try {
            // skip version
            s.skip(4);
            // check if the struct type is correct
            byte sp_type = (byte) s.read();
            if (sp_type != TYPE_LOCK_ENTRIES) {
                throw new EnquConvException(mn + ": invalid type (" + sp_type + "<>" + TYPE_LOCK_ENTRIES + ")");
            }
            s.skip(3);
            // check if the structure version is correct
            int uni_lock_version = s.readInt();
            if (uni_lock_version != UNI_LOCK_ENTRIES_STRUCT_VERSION) {
                throw new EnquConvException(mn + ": invalid version (" + uni_lock_version + "<>" + UNI_LOCK_ENTRIES_STRUCT_VERSION + ")");
            }
            // read return code and raise exception if an error occured
            int rc = s.readInt();
            if (rc != 0) {
                throw new EnquConvException(mn + ": query failed (rc=" + rc + ")");
            }

            // read owner, guid, usecount and the compression flag
            // (the server decides whether the table has been compressed yet)
            s.read(owner, 0, 4);
            s.read(guid, 0, 12);
            s.readInt();  // Usecount, not interesting
            int table_compressed = s.readInt();
            s.skip(28);  // skip remaining header fields

            // fill argument list with table entries
            addRowsToList(s, s.offset + s.readInt(), entries);

            // A nonzero flag returns true, and a flag of 0 returns false.
            return (table_compressed != 0);

        } catch (IOException e) {
            // Running out of input while reading the header is reported as EnquConvException.
            throw new EnquConvException(mn + ": input data to small");
        }
    }

    // blanks used to pad strings to a fixed length
    private static String blankDummy = "                                                                                                                                                      ";
}
