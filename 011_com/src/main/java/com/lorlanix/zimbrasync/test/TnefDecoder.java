/*
 * Decodes three fixed base64 TNEF samples, prints a hex dump of each, parses each into a Message
 * through TNEFInputStream and prints its string form. The third sample is also written to a local
 * file before it is parsed. The dump helpers share the static byteCount: printBytes resets it,
 * then calls printByte once per byte, and printByte advances it, so each dump must start through
 * printBytes.
 */
package com.lorlanix.zimbrasync.test;

import com.sun.org.apache.xerces.internal.impl.dv.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;

import net.freeutils.tnef.Message;
import net.freeutils.tnef.TNEFInputStream;

public class TnefDecoder {
    /**
     * Index of the next byte within the current dump; it decides where rows break and what offset
     * each row shows.
     */
    private static int byteCount = 0;

	public static void main(String[] args) throws Exception {
	    
	    // Test 1
	    String sample = 
	        "eJ8+IgEAAQaQCAAEAAAAAAABAAEAAQeQBgAIAAAA5AQAAAAAAADoAAEIgAcAHgAAAElQTS5NaWNyb3NvZnQgU2NoZWR1bGUuTXRnUmVxAJUKAQ2ABAACAAAAAgACAAEFgAMADgAAANYHBQAPABcAMAARAAEASgEBBgADAA4AAADWBwUADwATAAAAAAABAAUBAQcAAwAOAAAA1gcFAA8AFAAAAAAAAQAGAQEJAAQABAAAAAEAAAABAAEKAAUABAAAAAAAAAAAAAEggAMADgAAANYHBQAPABcAMAARAAEASgEBA5AGAOwAAAAIAAAAAgF/AAEAAAANAAAAMnFtc3UwMHNjdTVrAAAAAEAAYAAAeNfDUXjGAUAAYQAA4JslWnjGAQsAYwABAAAAAwA2AAAAAAAfAAKCkNrYbgtFGxCY2gCqAD8TBQAAAAACAAAAAQAAAAIAAAAAAAAAAgEDgpDa2G4LRRsQmNoAqgA/EwUAAAAAAwAAAAEAAAA0AAAABAAAAIIA4AB0xbcQGoLgCAAAAADJw3HbAZEjHdQaWMdPp73JqdYeLT+D+DCyvJqBC1W4/UAAAIKQ2thuC0UbEJjaAKoAPxMFAAAAABoAAAAAakeutHjGAX45";
	    byte [] tnefSample = Base64.decode(sample);
	    // The dump reads the array, not this stream, so the stream is still at its start when the
	    // parser reads it.
	    ByteArrayInputStream bai = new ByteArrayInputStream(tnefSample);
	    
	    printBytes(tnefSample);
	    
	    // The Message is built by parsing the TNEF stream, and its toString output is printed.
	    Message tnefMsg = new Message(new TNEFInputStream(bai));
	    System.out.println(tnefMsg.toString());

        // Test 2
        sample = 
            "eJ8+IgEAAQaQCAAEAAAAAAABAAEAAQeQBgAIAAAA5AQAAAAAAADoAAEIgAcAIAAAAElQTS5NaWNyb3NvZnQgU2NoZWR1bGUuTXRnUmVzcEEASAsBDYAEAAIAAAACAAIAAQWAAwAOAAAA1gcIAA0ADwA4AAsAAABEAQEGAAMADgAAANYHCAAOABEAAAAAAAEABQEBBwADAA4AAADWBwgADgASAAAAAAABAAYBAQoABQAEAAAAAAAAAAAAASCAAwAOAAAA1gcIAA0ADwA4AAsAAABEAQEDkAYAeAEAAAkAAAACAX8AAQAAAA0AAAAybHBmdHMwc2RmcGIAAAAAQABgAADo5RPDv8YBQABhAABQqnXLv8YBAwA2AAAAAAAfAAKCkNrYbgtFGxCY2gCqAD8TBQAAAAACAAAAAQAAABQAAABGAHIAbwBtACAAaABvAG0AZQAAAAIBA4KQ2thuC0UbEJjaAKoAPxMFAAAAAAMAAAABAAAAJAAAAGUzZDYwMzk5LTBlY2EtNDhkOS1hNjY4LTNmNGI1YTVhYzk1ZB8ABIKQ2thuC0UbEJjaAKoAPxMFAAAAAAYAAAABAAAATgAAAHUAcwBlAHIAMQBAAHoAaQBuAGcALgBtAGkAbgBlAC4AbgB1ACwAIAB1AHMAZQByADMAQAB6AGkAbgBnAC4AbQBpAG4AZQAuAG4AdQAAAAAAAwATgpDa2G4LRRsQmNoAqgA/EwUAAAAADAAAAA0AAABAAACCkNrYbgtFGxCY2gCqAD8TBQAAAAAaAAAAgKfu/yq/xgFeTg==";
        tnefSample = Base64.decode(sample);
        // Each sample gets its own stream over its own decoded bytes.
        bai = new ByteArrayInputStream(tnefSample);
        
        printBytes(tnefSample);
        
       tnefMsg = new Message(new TNEFInputStream(bai));
        System.out.println(tnefMsg.toString());
        
        // Test 3 - also written out to a file
        sample = 
            "eJ8+IgEAAQaQCAAEAAAAAAABAAEAAQeQBgAIAAAA5AQAAAAAAADoAAEIgAcAHgAAAElQTS5NaWNyb3NvZnQgU2NoZWR1bGUuTXRnUmVxAJUKAQ2ABAACAAAAAgACAAEFgAMADgAAANYHCAAFABYALwAIAAYAPQEBBgADAA4AAADWBwgABQAHAAAAAAAGAPcAAQcAAwAOAAAA1gcIAAYABwAAAAAAAADyAAEJAAQABAAAAAEAAAABAAEKAAUABAAAAAAAAAAAAAEggAMADgAAANYHCAAFABYALwAIAAYAPQEBA5AGAMwCAAAUAAAAAgF/AAEAAAANAAAAMzBnMzVnMHNkZThyAAAAAAIBCRABAAAAYgAAAF4AAAC7AAAATFpGdYrT3y+HAAoBDQNDdGV4dAH3/wKkA+QF6wKDAFAC8wa0AoMmMgPFAgBjaArAc2XYdDAgBxMCgH0KgAjPPwnZAoAKhAs3EsIB0CBCTQtgaAqjCoAAfRigAABAAGAAABiCxFy4xgFAAGEAANjr7iW5xgELAGMAAQAAAAMANgAAAAAAHwACgpDa2G4LRRsQmNoAqgA/EwUAAAAAAgAAAAEAAAASAAAATQB5ACAAaABvAHUAcwBlAAAAAAACAQOCkNrYbgtFGxCY2gCqAD8TBQAAAAADAAAAAQAAADQAAAAEAAAAggDgAHTFtxAaguAIAAAAAL35LUWHuy++4lJ6pYq623AqRTYC7RsFISYfqH6lRhwTCwAQgpDa2G4LRRsQmNoAqgA/EwUAAAAABQAAAAEAAAALABKCkNrYbgtFGxCY2gCqAD8TBQAAAAALAAAAgAAAAAMAE4KQ2thuC0UbEJjaAKoAPxMFAAAAAAwAAAAmAAAAAwAUgpDa2G4LRRsQmNoAqgA/EwUAAAAADQAAAAWtDwADABWCkNrYbgtFGxCY2gCqAD8TBQAAAAAOAAAAAAAAAAMAFoKQ2thuC0UbEJjaAKoAPxMFAAAAAA8AAAABvw8AAwAXgpDa2G4LRRsQmNoAqgA/EwUAAAAAEAAAAAAAAAACACGCkNrYbgtFGxCY2gCqAD8TBQAAAAASAAAAAQAAAAIAI4KQ2thuC0UbEJjaAKoAPxMFAAAAABQAAAABAAAAAwAkgpDa2G4LRRsQmNoAqgA/EwUAAAAAFQAAAEAAAAACABmCkNrYbgtFGxCY2gCqAD8TBQAAAAAYAAAAMwAAAEAAAIKQ2thuC0UbEJjaAKoAPxMFAAAAABoAAAAAiNq5G7nGAVuh";
        tnefSample = Base64.decode(sample);
        bai = new ByteArrayInputStream(tnefSample);
        
        printBytes(tnefSample);
        
        // The raw decoded bytes are written before parsing, so the file holds exactly the bytes
        // just dumped.
        FileOutputStream f = new FileOutputStream("c://tmp/yearly.tnef");
        f.write(tnefSample);
        f.close();
        
      // bai still wraps this sample from its start, because the file write used the array.
      tnefMsg = new Message(new TNEFInputStream(bai));
        System.out.println(tnefMsg.toString());
	   
	}
	
	private static void printBytes(byte[] tnefSample) {
	    // Without this reset a later dump would continue the earlier count, shifting its offsets
	    // and row breaks.
	    byteCount = 0;
	    
	    for (byte b : tnefSample) {
	        printByte(b);
	    }
	    // Ends the last row, which printByte never closes itself.
	    System.out.print("\n");
	}
	/**
	 * Prints one byte as two uppercase hex digits; every 32 bytes it starts a row with a six-digit
	 * hex offset, and after 16 bytes in a row it adds a space. For byteCount 48, 48 % 32 is 16, so
	 * only the extra space is printed; for 64 a new row starts with "000040:  ".
	 */
	private static void printByte(byte b) {
	       if ((byteCount % 32) == 0) {
	            System.out.print("\n");
	            String countStr = Integer.toHexString(byteCount);
	            // Pads the offset to six digits; an offset of seven digits, reached at 16777216
	            // bytes, hits the default and throws.
	            switch(countStr.length()) {
	                case 1: System.out.print("00000"); break;
	                case 2: System.out.print("0000"); break;
	                case 3: System.out.print("000"); break;
	                case 4: System.out.print("00"); break;
	                case 5: System.out.print("0"); break;
	                case 6: break;
	                default: throw new RuntimeException();
	            }
	            System.out.print(countStr);
	            System.out.print(":  ");
	        } else if ((byteCount % 16) == 0) {
	            System.out.print(" ");
	        }
	       
            System.out.print(' ');
	        // Masking keeps negative bytes to two digits: -1 becomes 255 and prints "FF" rather
	        // than "ffffffff".
	        String hex = Integer.toHexString(0xFF & b).toUpperCase();
	        // Values below 16 get a leading zero, so 10 prints "0A".
	        if (hex.length() == 1) {
	            System.out.print('0');
	        }
	        System.out.print(hex);
    	    // Counting after printing lets the checks above see the current byte's index, so byte
    	    // 0 opens the first row.
    	    byteCount++;
	}

}
