/*
 * Compresses and decompresses byte arrays as 2-byte tuples. A tuple that repeats one 4, 8, ... up
 * to 64 tuples earlier becomes a 4-bit distance; any other tuple is copied raw. The output is an
 * 8-byte header followed by interleaved key bytes, raw tuples and reference bytes. Each key byte
 * holds one flag per tuple for the next 8 tuples, lowest bit first, and each reference byte packs
 * two distances, low nibble first. The three decoders read this same layout: one fills a new array
 * and can check it against a reference copy, one writes into a caller's buffer, and one reads from
 * a stream.
 */
package com.brivorio.android.lepton;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Arrays;

public class CTFC {
  
  /**
   * Gates the per-tuple and per-key-byte trace printing; with it false none of those lines print.
   */
  private boolean LOG = false;
  /**
   * With CHECK true, the array and stream decoders compare every decoded tuple against the
   * reference buffer and return null at the first mismatch. They also fail when that buffer is
   * shorter than the output.
   */
  private boolean CHECK = true;
  
  public CTFC() {
  }
  
  /**
     * Compression routine.
     * The data is handled as 2-byte tuples. A tuple equal to one found 4, 8, ... up to 64 tuples back
     * is stored as a 4-bit back reference, any other tuple is copied raw.
     */
    public byte[] compress (
      byte []data //array to be compressed
    ) {
      // Only whole tuples are encoded, so the last byte of an odd-length input is not written.
      final int tupleCount = data.length/2;
      
      // Variables
        // Room for raw tuples plus one key-bits byte per 8 tuples.
        byte []out_bits = new byte[data.length + data.length / 16 + 2]; //Final compressed data
        int key = 0;                              //Key bits
        // Starts at 1 because byte 0 is reserved for the first key byte, whose index key_i is 0.
        int out_i = 1;                      //Compressed data buffer
        int key_i = 0;                      //Key bits position buffer
        // Bit position of the current tuple inside the current key byte, 0 to 7.
        int key_bmp = 0;                    //Key bits position
        // off_idx is where the reference byte being filled lives, off_nib is 1 once its low nibble
        // is used, and off_base holds its value.
        int off_idx = -1;                   //Offset base index
        byte off_nib = 0;
        byte off_base = 0;                            //Offset value
      
      // Loop through.
      for (int i = 0; i < tupleCount; i++) {
          if (LOG) System.out.println("\nRead data " + (i*2)+": " +hexByte(data[i*2]) + " " + hexByte(data[i*2+1]));
            // After 8 flagged tuples, the finished key byte goes into its reserved slot and the
            // next free output byte is reserved for the following key. Each key byte therefore
            // precedes the tuples it describes, which is the order the decoder reads them.
            if (key_bmp >= 8) {
              out_bits[key_i] = (byte)key;
              if (LOG) System.out.println ("***** " + key_i + ": keybits=" + hexByte(key));
              key_i = out_i++;
              key_bmp = 0;
              key = 0;
            }
            
            // Look back in steps of 4 tuples, at most 64 tuples, for a tuple matching the current one.
            int off_d = -1;
            int off;
          
            // off_d counts steps: off = i-4 gives 0 and i-64 gives 15, so it always fits a nibble.
            // For example, i=10 matching tuple 2 stops at off=2 with off_d=1. The next step after
            // i-64 has distance 68 > 64 and ends the search with off=-1.
            for (off = i - 4; off >= 0; off -= 4) {
                off_d++;
                if ((i - off) > 64) {
                    off = -1;
                    break;
                }
                if (data[off*2] == data[i*2] && data[off*2+1] == data[i*2+1])
                    break;
            }

            int refFound = 0;
            // off is non-negative only when the inner loop broke on a match.
            if (off >= 0) {
                refFound = 1;
            }
            
          if (!(refFound == 0)) {
            if (LOG) System.out.println ("refFound");
              // Two references share one byte. The first reserves the byte at its place in the
              // stream and takes the low nibble; the second adds the high nibble and writes the
              // byte. The decoder reads the byte at the first reference and reuses it for the
              // second.
              if (off_nib == 0) {
                  // First nibble: reserve a byte for this and the next reference.
                  off_base = (byte)(off_d);
                  off_nib = 0x1;
                  if (LOG) System.out.println(out_i + ": kept ref " + hexByte(off_base));
                  off_idx = out_i++;
              } else {
                  // For example, a first off_d of 1 and a second of 3 give 0x31.
                  off_base = (byte) (((off_d<<4) + off_base));
                  if (LOG) System.out.println(off_idx + ": stored ref " +hexByte(off_base));
                  out_bits[off_idx] = off_base;
                  off_nib = 0x0;
              }

              // If found, set the key bit.
              if (key_bmp >= 0)
                key |= (1 << key_bmp);
          } else if (refFound == 0) {
              if (LOG) System.out.println((out_i) + ": raw " +hexByte(data[i*2]) + " " + hexByte(data[i*2+1]));
              out_bits[out_i++] = data[i*2];
                out_bits[out_i++] = data[i*2 + 1];
          }
          key_bmp++;
      }
      
       // The last, partly filled key byte is still stored; decoding stops at the recorded length,
       // so its unused high bits are never read.
       if (key_bmp > 0) {
         if (off_nib == 0x1)
             key |= (1 << key_bmp);
         out_bits[key_i] = (byte)key;
         if (LOG) System.out.println (key_i + ": final keybits=" + hexByte(key));
       }
       // Flushes a reference byte that got only its low nibble; when both nibbles were filled,
       // this rewrites the same value.
       if (off_idx >= 0)
         out_bits[off_idx] = off_base;
       if (LOG) System.out.println (off_idx + ": final stored ref " + hexByte(off_base));
      
      // Header: two 0xad bytes, a zero, the step 4 that decoders scale distances by, then the
      // length big-endian. For example, length 1000 (0x3E8) gives 0, 0, 0x03, 0xE8.
      byte[] compressed = new byte[out_i + 8];
      compressed[0] = (byte)0xad;
      compressed[1] = (byte)0xad;
      compressed[2] = 0;
      compressed[3] = 4;
      compressed[4] = (byte)(data.length>>24);
      compressed[5] = (byte)(data.length>>16);
      compressed[6] = (byte)(data.length>>8);
      compressed[7] = (byte)(data.length);
      System.arraycopy(out_bits,0, compressed,8, out_i);
      
      System.out.println("Compressed CTFC compressed.length="+compressed.length);
      return compressed;
    } //compress
    
    /**
     * Returns null on a bad header, an implausible length, truncated or inconsistent input, or a
     * mismatch with ddBuf when CHECK is set. It first copies ddBuf and prints how long the copy
     * took.
     */
    public byte[] decompress(byte[] compressed, byte[] ddBuf) {
      double start = Lepton.getTime();
        byte[] copy = new byte[ddBuf.length];
        System.arraycopy(ddBuf,0,copy,0,ddBuf.length);
        System.out.println("Just copy time=" + (Lepton.getTime()-start));
        
        // Only the first magic byte is checked.
        if (compressed.length < 8 || compressed[0] != (byte)0xad) {
            System.err.println("Wrong magic number!");
            return null;
        }
        
        // Read as a signed byte; compress writes 4.
        int step = compressed[3];
        
        int real_data_size = (compressed[4]&0xff);
        real_data_size = (real_data_size << 8) | (compressed[5]&0xff);
        real_data_size = (real_data_size << 8) | (compressed[6]&0xff);
        real_data_size = (real_data_size << 8) | (compressed[7]&0xff);
        
        System.out.println("decompress "+real_data_size+" bytes step="+step);
        
        // Output and input bitmask pointers
        // Every 8 tuples (16 bytes) take at least 1 key-bits byte and 4 reference bytes.
        if (real_data_size < 0 || real_data_size > (compressed.length - 8L) * 16 / 5 + 2) {
            System.err.println("Wrong data size!");
            return null;
        }
        // The bound above is computed in long so that (length - 8) * 16 cannot overflow int, which
        // keeps this allocation within what the input could describe.
        byte []output = new byte[real_data_size];
        int ofs = 0;
        // Starting at 256 makes the first pass read a key byte. The mask shifts once per tuple and
        // reaches 256 again after 8. in_i starts at 8 to skip the header.
        int key_mask = 256;
        byte bit_buf=0;
        byte off_base = 00;
        int in_i=8;
      
        // i alternates: 0 means the next reference reads a fresh reference byte, 1 means it uses
        // the high nibble of off_base. The loop update shifts key_mask once per tuple.
        for (int i=0; ofs<real_data_size; key_mask <<= 1) {
            // Read a new key-bits byte.
            if (key_mask == 256) {
                if (in_i >= compressed.length) return null;
                bit_buf=compressed[in_i++];
                if (LOG) System.out.println ("\n***** Read keybits " + (in_i -8 - 1) + ": " + hexByte(bit_buf));
              key_mask=1;
            }
            
          // Check key bits.
          if ((bit_buf & key_mask) != 0) {
            int offset, count;

            // Refresh the base value if necessary.
            if (i++ == 0) {
              if (in_i >= compressed.length) return null;
              off_base = compressed[in_i++];
              // The distance in bytes is (nibble + 1) * step * 2. For example, with step 4 and
              // nibble 1, count is 2 and offset = ofs - 16, eight tuples back; at ofs 20 the bytes
              // come from 4 and 5.
              count = (off_base & 0xf)+1;
              offset = ofs - (count * step<<1);
              if (LOG) System.out.println ("\nRead refByte " + (in_i - 8 - 1) + ": " + hexByte(off_base));
            } else {
              // Masking after the shift is needed because off_base is a signed byte; 0xF3 shifts
              // to a negative value, yet & 0xf still yields 15.
              count = ((off_base>>4)&0xf)+1;
              offset = ofs - (count * step<<1);
              i = 0;
            }
            // The source tuple must lie fully in already decoded bytes and the target must fit;
            // with step 0, offset equals ofs and is rejected.
            if (offset < 0 || offset + 2 > ofs || ofs + 2 > output.length || (CHECK && ofs + 2 > copy.length)) return null;
            
            if (LOG) System.out.println ("\nRead ref=" + count + " refIndex= " + (offset));

          // Uncompress.
          if (LOG) System.out.println ("\nWrite data " + ofs + ": " +hexByte(output[offset]) + " " + hexByte(output[offset+1]));
            output[ofs++] = output[offset++];
            output[ofs++] = output[offset++];
            
          if (CHECK && !(output[ofs-2] == copy[ofs-2] && output[ofs-1] == copy[ofs-1])) {
            System.out.println("Error " + (ofs-2) + ": " + hexByte(output[ofs-2]) + " " +hexByte(output[ofs-1]) + "   " + hexByte(copy[ofs-2]) + " " + hexByte(copy[ofs-1]));
            return null;
          }
        }
        
        // If compression isn't applicable, just pass the bytes.
        else {
          // A raw tuple needs two more input bytes and two free output bytes.
          if (in_i + 2 > compressed.length || ofs + 2 > output.length || (CHECK && ofs + 2 > copy.length)) return null;
          if (LOG) System.out.println ("\nWrite data " + ofs + ": " +hexByte(compressed[in_i-8]) + " " + hexByte(compressed[in_i-8+1]));
            output[ofs++] = compressed[in_i++];
            output[ofs++] = compressed[in_i++];
              
            if (CHECK && !(output[ofs-2] == copy[ofs-2] && output[ofs-1] == copy[ofs-1])) {
              System.out.println("Error " + (ofs-2) + ": " + hexByte(output[ofs-2]) + " " +hexByte(output[ofs-1]) + "   " + hexByte(copy[ofs-2]) + " " + hexByte(copy[ofs-1]));
              return null;
            }
        }
      }
        
        // Returns a fresh array holding exactly the decoded bytes.
        byte []tmp = new byte[ofs];
        System.arraycopy(output,0, tmp, 0, ofs);
        output = tmp;
        
        return output;
    } //decompress
    
    /**
     * Decodes the same format without verification, straight into the caller's array. It returns
     * the decoded length, or 0 for a bad header, a length larger than output, truncated input or
     * an out-of-range reference; empty data also yields 0.
     */
    public int decompressInPlace(byte []compressed, byte[] output) {
        
        if (compressed.length < 8 || compressed[0] != (byte)0xad) {
            System.err.println("Wrong magic number!");
            return 0;
        }
        
        int step = compressed[3];
        
        int real_data_size = (compressed[4]&0xff);
        real_data_size = (real_data_size << 8) | (compressed[5]&0xff);
        real_data_size = (real_data_size << 8) | (compressed[6]&0xff);
        real_data_size = (real_data_size << 8) | (compressed[7]&0xff);
        
        if (real_data_size < 0 || real_data_size > output.length) {
            System.err.println("Wrong data size!");
            return 0;
        }
        
        // Output and input bitmask pointers
        int ofs = 0;
        int key_mask = 256;
        byte bit_buf=0;
        byte off_base = 00;
        int in_i=8;
      
        for (int i=0; ofs<real_data_size; key_mask <<= 1) {
            // Read a new key-bits byte.
            if (key_mask == 256) {
                if (in_i >= compressed.length) return 0;
                bit_buf=compressed[in_i++];
              key_mask=1;
            }
            
          // Check key bits.
          if ((bit_buf & key_mask) != 0) {
            int offset, count;

            // Refresh the base value if necessary.
            if (i++ == 0) {
              if (in_i >= compressed.length) return 0;
              off_base = compressed[in_i++];
              count = (off_base & 0xf)+1;
              offset = ofs - (count * step<<1);
            } else {
              count = ((off_base>>4)&0xf)+1;
              offset = ofs - (count * step<<1);
              i = 0;
            }
            // Same rule as the array decoder: copy only from bytes already written and never past
            // output.
            if (offset < 0 || offset + 2 > ofs || ofs + 2 > output.length) return 0;

          // Uncompress.
            output[ofs++] = output[offset++];
            output[ofs++] = output[offset++];
            
        }
        
        // If compression isn't applicable, just pass the bytes.
        else {
            if (in_i + 2 > compressed.length || ofs + 2 > output.length) return 0;
            output[ofs++] = compressed[in_i++];
            output[ofs++] = compressed[in_i++];
        }
      }
      
        return real_data_size;
    } //decompressInPlace
    
    /**
     * Reads the header and data from a stream, checking against ddBuf when CHECK is set. Output
     * starts at min(length, 4096) and grows as tuples arrive, so a large header length is not
     * allocated up front. A stream that ends inside the data throws EOFException.
     */
    public byte[] decompress(InputStream compressed, byte[] ddBuf) throws IOException {
        
        if (compressed.read() != 0xad) {
            System.err.println("Wrong magic number!");
            return null;
        }
        // The second magic byte and the zero byte are skipped unchecked.
        compressed.read();
        compressed.read();
        // Read unsigned here, 0 to 255.
        int step = compressed.read();
        
        int real_data_size = (compressed.read()&0xff);
        real_data_size = (real_data_size << 8) | (compressed.read()&0xff);
        real_data_size = (real_data_size << 8) | (compressed.read()&0xff);
        real_data_size = (real_data_size << 8) | (compressed.read()&0xff);
        
        System.out.println("decompress "+real_data_size+" bytes step="+step);
        
        if (real_data_size < 0) {
            System.err.println("Wrong data size!");
            return null;
        }
        
        // Output and input bitmask pointers
        byte []output = new byte[Math.min(real_data_size, 4096)];
        int ofs = 0;
        int key_mask = 256;
        byte bit_buf=0;
        byte off_base = 00;
      
        for (int i=0; ofs<real_data_size; key_mask <<= 1) {
            // Read a new key-bits byte.
            if (key_mask == 256) {
                bit_buf=(byte)readByte(compressed);
              key_mask=1;
            }
            
          // Check key bits.
          if ((bit_buf & key_mask) != 0) {
            int offset, count;

            // Refresh the base value if necessary.
            if (i++ == 0) {
              off_base = (byte)readByte(compressed);
              count = (off_base & 0xf)+1;
              offset = ofs - (count * step<<1);
            } else {
              count = ((off_base>>4)&0xf)+1;
              offset = ofs - (count * step<<1);
              i = 0;
            }
            // Bounds are checked against the header length rather than the buffer capacity, since
            // output grows on demand.
            if (offset < 0 || offset + 2 > ofs || ofs + 2 > real_data_size || (CHECK && ofs + 2 > ddBuf.length)) return null;
            output = ensureCapacity(output, ofs + 2);
            
            if (LOG) System.out.println ("\nRead ref=" + count + " refIndex= " + (offset));

          // Uncompress.
          if (LOG) System.out.println ("\nWrite data " + ofs + ": " +hexByte(output[offset]) + " " + hexByte(output[offset+1]));
            output[ofs++] = output[offset++];
            output[ofs++] = output[offset++];
            
          if (CHECK && !(output[ofs-2] == ddBuf[ofs-2] && output[ofs-1] == ddBuf[ofs-1])) {
            System.out.println("Error " + (ofs-2) + ": " + hexByte(output[ofs-2]) + " " +hexByte(output[ofs-1]) + "   " + hexByte(ddBuf[ofs-2]) + " " + hexByte(ddBuf[ofs-1]));
            return null;
          }
        }
        
        // If compression isn't applicable, just pass the bytes.
        else {
            if (ofs + 2 > real_data_size || (CHECK && ofs + 2 > ddBuf.length)) return null;
            output = ensureCapacity(output, ofs + 2);
            output[ofs++] = (byte)readByte(compressed);
            output[ofs++] = (byte)readByte(compressed);
              
            if (CHECK && !(output[ofs-2] == ddBuf[ofs-2] && output[ofs-1] == ddBuf[ofs-1])) {
              System.out.println("Error " + (ofs-2) + ": " + hexByte(output[ofs-2]) + " " +hexByte(output[ofs-1]) + "   " + hexByte(ddBuf[ofs-2]) + " " + hexByte(ddBuf[ofs-1]));
              return null;
            }
        }
      }
        
        byte []tmp = new byte[ofs];
        System.arraycopy(output, 0, tmp, 0, ofs);
        output = tmp;
        
        return output;
    } //decompress
    
    /**
     * Turns end of stream (-1) into EOFException, so truncated input is never decoded as 0xff.
     */
    private static int readByte(InputStream in) throws IOException {
        int b = in.read();
        if (b < 0) throw new EOFException("Unexpected end of compressed data");
        return b;
    } //readByte
    
    /**
     * Returns the same array when it already has room; otherwise it copies into max(needed, twice
     * the length) capped at Integer.MAX_VALUE - 8. The long product avoids overflow. For example,
     * length 4096 needing 4098 grows to 8192.
     */
    private static byte[] ensureCapacity(byte[] buf, int needed) {
        if (needed <= buf.length) return buf;
        return Arrays.copyOf(buf, (int)Math.max(needed, Math.min(Integer.MAX_VALUE - 8, buf.length * 2L)));
    } //ensureCapacity
    
    /**
     * Pads so at least two hex digits exist, then keeps the last two: 10 gives 0x0a and -1 gives
     * 0xff.
     */
    private String hexByte(int b) {
        String ret = "00000000" + Integer.toHexString(b&0xff);
        return "0x"+ret.substring(ret.length()-2);
    } //hexByte
    
  
} //CTFC
