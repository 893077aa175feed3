/*
 * Exposes the native LAN device search of the evnet library.
 */
package com.fendavex.common;

import java.util.ArrayList;

public class EVIPCam {
	 public static native ArrayList<EV_NetInfo> Search(int nTimeout);

	  static
	  {
	    try
	    {
	      System.loadLibrary("evnet");
	    }
	    catch (UnsatisfiedLinkError e)
	    {
	      // A load failure is only printed, so it surfaces as an UnsatisfiedLinkError at the first
	      // Search call.
	      System.out.println("loadLibrary evnet lib," + e.getMessage());
	    }
	  }
}
