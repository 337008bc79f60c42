/*
 * Carries a native pointer as a public final long, set once by the constructor.
 */
package com.opentok.otc;

public final class SWIGTYPE_p_f_p_struct_otc_subscriber_p_void_p_q_const__struct_otc_subscriber_media_link_stats__void {
  public final transient long swigCPtr;

  public SWIGTYPE_p_f_p_struct_otc_subscriber_p_void_p_q_const__struct_otc_subscriber_media_link_stats__void(long cPtr) {
    swigCPtr = cPtr;
  }

}
