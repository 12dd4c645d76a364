/*
 * Decodes Base64 text incrementally: write() may be called repeatedly with chunks, and finish()
 * returns the bytes collected so far and resets. Each recognised character is mapped to a 6-bit
 * value and held in sextets, and every four values become up to three bytes in output. Both the
 * standard (+ /) and URL-safe (- _) alphabets are accepted, and all other characters, such as
 * whitespace or line breaks, are skipped.
 */
package com.norratro.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class Base64Decoder {

    // ======================================================
    // MEMBER VARIABLES
    // ======================================================
    private byte                  decodedBlock[]   = new byte[3];
    /**
     * Holds the values of the current four-character group; sextetCount is how many are filled, 0
     * to 3 between calls.
     */
    private int                   sextets[]        = new int[4];
    private int                   sextetCount      = 0;
    /**
     * Created on the first write and dropped by finish(), so null means nothing has been written
     * since the last finish.
     */
    private ByteArrayOutputStream output           = null;
    
    // ======================================================
    // METHODS
    // ======================================================
    
    public void write(String str)
    {
        if (output == null)
            output = new ByteArrayOutputStream();
        
        decodeChars(str);
    }
    
    public byte[] finish(String str)
    {
        byte[] result;
        
        if ( str != null )
            write(str);
        
        if ( output != null )
        {
            result = output.toByteArray();
            
            try
            {
                output.close();
            }
            catch ( IOException ioException )
            {
                // nothing
            }
        }
        else
            result = new byte[0];
        
        // Reset so the same decoder can take a new input; a trailing group of one to three
        // characters is discarded without output.
        output       = null;
        sextetCount = 0;
        
        return result;
    }
    
    private void decodeChars(CharSequence chars)
    {
        int length = chars.length();
        // Counts '=' only within the current group and is cleared after each full group.
        int equals = 0;
        
        for ( int index = 0; index < length; ++index )
        {
            char c = chars.charAt(index);
            int sextet;
            
            if ( c >= 'A' && c <= 'Z' )
                sextet = (int)c - 'A';
            else if ( c >= 'a' && c <= 'z' )
                sextet = ((int)c - 'a') + 26;
            else if ( c >= '0' && c <= '9' )
                sextet = ((int)c - '0') + 52;
            else if ( c == '+' || c == '-' )
                sextet = 62;
            else if ( c == '/' || c == '_' )
                sextet = 63;
            else if ( c == '=' )
            {
                ++equals;
                // Padding contributes zero bits, and the count decides how many bytes of the group
                // are kept.
                sextet = 0;
            }
            else
                continue;
            
            sextets[sextetCount++] = sextet;
            
            if ( sextetCount == 4 )
            {
                // Example: 'TWFu' gives sextets 19, 22, 5 and 46, and these three lines produce
                // bytes 77, 97 and 110.
                decodedBlock[0] = (byte)((sextets[0] << 2) | (sextets[1] >>> 4));
                
                decodedBlock[1] = (byte)(((sextets[1] & 0x0f) << 4) | (sextets[2] >>> 2));
                
                decodedBlock[2] = (byte)(((sextets[2] & 0x03) << 6) | sextets[3]);
                
                // One '=' keeps 2 bytes and two keep 1; a group with three pads writes nothing.
                if ( equals != 3 )
                    output.write(decodedBlock, 0, 3 - equals);
                
                sextetCount = 0;
                equals      = 0;
            }
        }
    }
}
