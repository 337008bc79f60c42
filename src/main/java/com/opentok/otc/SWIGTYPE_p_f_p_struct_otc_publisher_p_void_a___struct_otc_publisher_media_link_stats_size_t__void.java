/*
 * Carries a native pointer as a public final long, set by the constructor and otherwise unused.
 */
package com.opentok.otc;

public final class SWIGTYPE_p_f_p_struct_otc_publisher_p_void_a___struct_otc_publisher_media_link_stats_size_t__void {
  public final transient long swigCPtr;

  public SWIGTYPE_p_f_p_struct_otc_publisher_p_void_a___struct_otc_publisher_media_link_stats_size_t__void(long cPtr) {
    swigCPtr = cPtr;
  }

}
