/*
 * Encodes and decodes bytes as pairs of letters: high nibble 'A'–'P', low nibble 'a'–'p'. Encoding
 * starts with a random seed byte; each input byte is XORed with a key byte picked from the
 * previous output byte and the position, and the result is chained onto that output. The decoder
 * walks the same chain from the seed pair.
 */
package com.fendavex.dps;

import android.util.Log;

import java.security.SecureRandom;
import java.util.Arrays;

public class WiPN_StringEncDec  
{


 	 /**
 	  * Needs at least 16 key bytes and room for 2n+3 output bytes, for example 13 for 5 input
 	  * bytes. That covers the seed pair, the encoded pairs and a trailing zero.
 	  */
 	 public int iPN_StringEnc(byte []pszKey,byte[]pszIn,byte []pszOut,int iMaxOutSize)
	  {
		  
			
		  if(iMaxOutSize  <  pszIn.length*2+3) 
			   {
			   
				   Log.i("WiPN","Enc too long:"+iMaxOutSize+" ->"+(pszIn.length*2+3));
			   return(-1);}
				  	 
		  int i,dwCkSum,dwN;
		  int []dw0M2 = new int[17];
		  
		  
		  for(i=0;i<16;i++){
			  dw0M2[i]=pszKey[i]&0xff;
		  }
		  
		   //產生 Random值作為 Checksum	   
		   SecureRandom objRnd = new SecureRandom();
		   // The seed is reduced to 0–255. For example, 0x5C is written as "Fm".
		   dwCkSum=objRnd.nextInt() & 0x7fffffff;
		   dwCkSum=dwCkSum%256;
			   
		   
		
		   Arrays.fill(pszOut,(byte)0);

		   pszOut[0] = (byte)(((dwCkSum & (0xf0))>>4)+'A'); 
		   pszOut[1] = (byte)((dwCkSum & (0x0f))+'a');
		   
		   for(i=0;i<pszIn.length;i++)
		   	{
		   		dwN=dwCkSum%23;
		   		dwN=(dwN*dwCkSum + i) % 16;
		   		dwN=(int) (dw0M2[dwN]^pszIn[i]);
		   		dwCkSum=dwCkSum^dwN;
		   		pszOut[i*2+2+0] = (byte)(((dwCkSum & (0xf0))>>4)+'A');
		   		pszOut[i*2+2+1] = (byte)((dwCkSum & (0x0f))+'a');
		   	}			   
		   return(0);
		  }



	  public int iPN_StringDnc(byte [] pszKey,byte []pszIn,byte [] pszOut,int iMaxOut)
      {
		   int i,j=0,dwCkSum=0,dwN=0,dwLen=0;
		   int dw0M2[] = new int[17];
		  
		   for(i=0;i<pszIn.length;i++)
		   {
			   if(pszIn[i]==0) 
				   break;
			   j++;
		   }
		   dwLen = j;
		   // The input length is counted up to the first zero byte and must be even. It yields
		   // dwLen/2−1 bytes.
		   if ( iMaxOut < dwLen/2 || dwLen%2 != 0){	
				return(-1);
		   }
			   
		   for(i=0;i<16;i++)
			   	dw0M2[i]=pszKey[i];

		   Arrays.fill(pszOut,(byte)0);
		   
		   dwCkSum = ((byte)(pszIn[0])-'A') * 16 + ((byte)(pszIn[1]) - 'a');
		   
		   for(i=0;i < dwLen/2-1;i++)
		   {			    
		     //CkSum
		     dwN = dwCkSum % 23;
		     dwN = (dwN * dwCkSum + i) % 16;
		     dwN= (int) (dw0M2[dwN] ^ (((byte)(pszIn[i*2+2])-'A')*16+(pszIn[i*2+3]-'a')));

		     pszOut[i] = (byte) ( dwCkSum ^ ( dwN));
			  // A decoded byte below 32 fails with -1, so only printable text decodes.
			  if(pszOut[i]>127 || pszOut[i]<32) { 
				 return(-1);
				}
			
			 dwCkSum = ((pszIn[i*2+2]) - 'A') * 16 + ((pszIn[i*2+3]) - 'a');
		   }  

		   return 0;   
      }
	  

}
