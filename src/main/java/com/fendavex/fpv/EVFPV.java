/*
 * Factory for an IEVFPV link: Create ignores its type argument and returns a PPCSTran for the
 * fixed ID, with "admin" as both user and password.
 */
package com.fendavex.fpv;

import com.fendavex.ppcs.PPCSTran;

public class EVFPV {
    public	static	int FPV_TYPE_PPCS = 1;
    private	static	String ppcs_id = "PPCS-000000-MYGXJ";
    public	static IEVFPV Create(int nFPVType)
    {
        return new PPCSTran("FPV", ppcs_id, "admin", "admin");
    }
}
