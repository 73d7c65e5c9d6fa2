/*
 * Turns a byte string into letters and back with a 16-byte key. iPN_StringEnc writes a random seed
 * byte, then each source byte, each as two letters: high nibble 'A'-'P', low nibble 'a'-'p'. So n
 * bytes become 2n + 2 letters. iPN_StringDnc reads that layout back, starting its chain from the
 * seed pair. Both return 0 on success and -1 on failure.
 */
package com.torbemex.client;

import java.security.SecureRandom;
import java.util.Arrays;

public class WiPN_StringEncDec {
	public int iPN_StringEnc(byte []keystr, byte[] src, byte[] dest, int maxsize)
	{
		int rt = 0;
		String s1 = new String(src);
		int[] Key = new int[17];

        // Room for 2n + 2 letters plus one byte is needed; 5 source bytes need maxsize 13.
        // Otherwise -1 is returned and dest is untouched.
        if(maxsize < (src.length*2+3))
        {
             rt = -1;
        }
        else{
        	for(int i=0;i<16;i++)
        		Key[i] = keystr[i];

            // Random seed byte
            SecureRandom rand = new SecureRandom();
            // Masking the sign bit keeps the remainder within 0-255.
            int seed = rand.nextInt() & Integer.MAX_VALUE;
            seed = seed %256;
            
            Arrays.fill( dest, (byte)0 );
         	
            // Seed 0x5C, for example, becomes 'F' ('A' + 5) and 'm' ('a' + 12).
            dest[0] = (byte)(((seed & 0xF0)>>4) + 'A');
         	dest[1]  = (byte)((seed & 0x0F) + 'a');
         	     		
            for(int i=0;i<src.length;i++)
            {
             	int E1;

             	// each byte is chained with the previous encoded byte and a key byte chosen from it
 					E1 = Key[(seed % 23 * seed + i) % 16] ^ seed ^ src[i];
             	
             	dest[i*2+2]  = (byte)(((E1 & 0xF0)>>4) + 'A');
             	dest[i*2+3]  = (byte)((E1 & 0x0F) + 'a');
             	
             	seed = E1;
         	}
         	
            String tt = new String(dest);
        }  	
		return rt;
	}

	public int iPN_StringDnc(byte []keystr, byte[] src, byte[] dest, int maxsize)
	{
		int rt = -1;
		String s1 = new String(src);
		int[] Key = new int[17];
		// calculate the string length
		int h = 0;
		for(h=0;h<src.length;h++){
			if(src[h]==0)
				break;
		}
		
        // h counts bytes up to the first zero and must be even; the pairs after the seed pair give
        // h/2 - 1 output bytes.
        if((maxsize < (h/2))||(h%2==1))
        {
             rt = -1;
        }
        else{
        	for(int i=0;i<16;i++)
        		Key[i] = keystr[i];
        	
        	Arrays.fill( dest, (byte)0 );

            // The first pair rebuilds the seed, the starting chain value.
            int E0 = ((src[0] - 'A' ) <<4) + (src[1] - 'a');
      	
            for(int i=0; i<(h/2)-1;i++)
            {
            	int E1,D1;
            	E1 = ((src[i*2+2] - 'A' ) <<4) + (src[i*2+3] - 'a'); 
            	D1 = Key[(E0 % 23 * E0 + i) % 16] ^ E1 ^ E0;
            	dest[i] = (byte)D1;
            	// A decoded byte below 32 ends decoding with -1 and leaves the bytes written so
            	// far in dest.
            	if((dest[i] > 127) || (dest[i] < 32))
            		return rt;
            	
            	E0 = E1;
            }
            String tt = new String(dest);
            rt =0;
        }  	

		return rt;
	}

}
