/*
 * Stores a native pointer as a public final long fixed at construction, with no methods of its
 * own.
 */
package com.opentok.otc;

public final class SWIGTYPE_p_f_p_struct_otc_publisher_p_void_p_q_const__struct_otc_publisher_video_stats_enum_otc_video_reason__void {
  public final transient long swigCPtr;

  public SWIGTYPE_p_f_p_struct_otc_publisher_p_void_p_q_const__struct_otc_publisher_video_stats_enum_otc_video_reason__void(long cPtr) {
    swigCPtr = cPtr;
  }

}
