/*
 * Declares native login and read entry points and loads the evnet library when the class loads,
 * printing the error instead of throwing if loading fails.
 */
package com.fendavex.common;

public class EVNet {
	 public static native int Login(String ip, int port,String id,String password);
	 public static native int Read(int Num,byte[] out_data,int start,int read_data_len,int nTimeout);
	
	  static
	  {
	    try
	    {
	      System.loadLibrary("evnet");
	    }
	    catch (UnsatisfiedLinkError e)
	    {
	      System.out.println("loadLibrary evnet lib," + e.getMessage());
	    }
	  }
}
