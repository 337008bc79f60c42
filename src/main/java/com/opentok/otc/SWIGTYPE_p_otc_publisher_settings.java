/*
 * Holds a native pointer in a private long, which the no-argument constructor sets to 0.
 */
package com.opentok.otc;

public class SWIGTYPE_p_otc_publisher_settings {
  private transient long swigCPtr;

  public SWIGTYPE_p_otc_publisher_settings(long cPtr) {
    swigCPtr = cPtr;
  }

  public static long getCPtr(SWIGTYPE_p_otc_publisher_settings obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  /**
   * Same result as getCPtr: the stored pointer, or 0 for null, and the field is left unchanged.
   */
  public static long swigRelease(SWIGTYPE_p_otc_publisher_settings obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  public SWIGTYPE_p_otc_publisher_settings() {
    this.swigCPtr = 0;
  }

}
