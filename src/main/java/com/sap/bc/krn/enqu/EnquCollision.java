/*
 * Decodes a lock collision response from a conversion stream into an exception whose public fields
 * hold the colliding user, the object, request stamps and counters. The stream constructor checks
 * a type tag and struct version, then reads fixed fields in order, then the granule list. toString
 * renders all fields as a text report, handling absent granules or statistics.
 */
package com.sap.bc.krn.enqu;

import java.io.IOException;

public class EnquCollision extends EnquException implements EnquConvStreamStruct {
  public String CollUserId;
  public String CollUserName;
  public String CollObject;
  public int    OwnColls;
  public int    EnqId_TabCreaTime;
  public int    EnqId_RandomNumber;
  public int    ReqOrd_TimeInSecs;
  public int    ReqOrd_ReqNumberThisSec;
  public int    Stamp_GigaSec;
  public int    Stamp_Sec;
  public int    Stamp_NanoSec;
  public int    Collisions;
  public int    SucRequests;
  public EnquLocktableGranule[] Granules;
  public EnquStatistic          Statistic;


  /**
   * Always the fixed text "Collision", independent of the empty text passed to the superclass.
   */
  public  String getMessage() {
    return("Collision");
  }

  public  String toString()
  {
    String res;

    res = "Response\n"
      +"\tReturnCode...: "+ReturnCode+"\n"
      +"\tCollUserId...: '"+CollUserId+"'\n"
      +"\tCollUserName.: '"+CollUserName+"'\n"
      +"\tCollObject...: '"+CollObject+"'\n"
      +"\tOwnColls.....: "+OwnColls+"\n"
      +"\n"
      +"\tTabCreTime...: "+EnqId_TabCreaTime+"s\n"
      +"\tRandomNumber.: "+EnqId_RandomNumber+"\n"
      +"\tTime.........: "+ReqOrd_TimeInSecs+"s\n"
      +"\tRequestNoTS..: "+ReqOrd_ReqNumberThisSec+"\n"
      +"\n"
      +"\tStamp........: "+Stamp_GigaSec+"."+Stamp_Sec+"."+Stamp_NanoSec+"\n"
      +"\n"
      +"\tCollisions...: "+Collisions+"\n"
      +"\tSucRequests..: "+SucRequests+"\n"
      +"\n";

    // Only the granule count is printed, not the granules themselves.
    if ( Granules!=null )
      res += "\tGranule......: "+Granules.length+"\n"
        +"\n";
    else
      res += "\tGranule......: null\n\n";

    // The stream constructor leaves Statistic null, so decoded objects print the null line unless
    // the field is set later.
    if ( Statistic!=null )
      res += Statistic.getCommonPart();
    else
      res += "\tStatistic....: null\n\n";

    return res;
  }

// struct version expected in the stream
  private final static int UNI_RESPONSE_STRUCT_VERSION=1;

  EnquCollision (EnquConvInStream in)
    throws EnquConvException {
    super ("", 0);

    String   errorText = "EnquCollision";
    try {
      // Header layout: 4 skipped bytes, one type byte, 3 skipped bytes, then the version int.
      in.skip(4);
      // struct type tag of a collision response
      byte type = (byte)in.read();
      if ( type!=TYPE_RESPONSE ) {
        throw new EnquConvException(
          errorText+": invalid type ("+type+"<>"+TYPE_RESPONSE+")"
                                    );
      }
      in.skip(3);
      int version = in.readInt();
      if ( version!=UNI_RESPONSE_STRUCT_VERSION ) {
        throw new EnquConvException (errorText+": invalid version ("+version+"<>"+UNI_RESPONSE_STRUCT_VERSION+")");
      }

      // Reads must follow the stream's field order exactly; moving one shifts every later value.
      ReturnCode              = in.readInt();

      EnqId_TabCreaTime       = in.readInt();
      EnqId_RandomNumber      = in.readInt();
      ReqOrd_TimeInSecs       = in.readInt();
      ReqOrd_ReqNumberThisSec = in.readInt();
      Stamp_GigaSec           = in.readInt();
      Stamp_Sec               = in.readInt();
      Stamp_NanoSec           = in.readInt();
      CollUserId         = in.getStringObj();
      CollUserName       = in.getStringObj();
      CollObject         = in.getStringObj();
      OwnColls           = in.readInt();
      Collisions         = in.readInt();
      SucRequests        = in.readInt();
      // end of the granule list, relative to the current offset
      int granNo         = in.offset + in.readInt();
      // in.offset is read before readInt advances, so the length counts from the length field;
      // offset 100 and value 40 give a list end of 140.
      Granules           = EnquLocktableGranule.createList( in, granNo );
      Statistic          = null;
      return;
    }
    catch (IOException ioe) {
      // Any read failure is reported as input that is too short.
      throw new EnquConvException (errorText+": input data to small");
    }
  }

}
