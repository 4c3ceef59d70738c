/*
 * Reads a binary file from a fixed local path through BinaryParser, token by token, and discards
 * every token.
 */
package com.lorlanix.zimbrasync.test;

import com.lorlanix.zimbrasync.wbxml.BinaryParser;

import java.io.FileInputStream;
import java.io.InputStream;

public class MyDecoder {
	 public static void main(String argv[]) throws Exception { 
		 
		 InputStream in = new java.io.FileInputStream("c://Documents and Settings//Sample.User//Desktop//aswbxml.bin");
		 BinaryParser parser = new BinaryParser(in);
		 
		// The loop stops once the parser's depth is back to zero or below.
		do {
			parser.next();
		} while (parser.getDepth() > 0);
		 
	 }
}
