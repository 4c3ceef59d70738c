/*
 * Turns a fixed Base64 string into plain text: it decodes the Base64, decompresses the bytes with
 * TNEFUtils.decompressRTF, reads the resulting RTF into a Swing document through RTFEditorKit and
 * prints that document's text.
 */
package com.lorlanix.zimbrasync.test;

import com.sun.org.apache.xerces.internal.impl.dv.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.JEditorPane;
import javax.swing.text.Document;
import javax.swing.text.rtf.RTFEditorKit;

import net.freeutils.tnef.TNEFUtils;

public class RtfDecompressor {
	
	public static void main(String[] args) throws IOException {
		String input = "3wAAADoCAABMWkZ1O+nQBj8ACQMwAQMB9wKnAgBjaBEKwHNldALRcHJx4DAgVGFoA3ECgwBQ6wNUDzcyD9MyBgAGwwKDpxIBA+MReDA0EhUgAoArApEI5jsJbzAVwzEyvjgJtBdCCjIXQRb0ORIAHxeEGOEYExjgFcMyNTX/CbQaYgoyGmEaHBaKCaUa9v8c6woUG3YdTRt/Hwwabxbt/xyPF7gePxg4JY0YVyRMKR+dJfh9CoEBMAOyMTYDMcksgSc0EgAnNgDgLZD3AFAtkBdgJwwBLZAtewqFCwqACoV9MJA=";
		byte[] rtfz = Base64.decode(input);
		byte[] rtf = TNEFUtils.decompressRTF(rtfz);
		
        try {
            InputStream is = new ByteArrayInputStream(rtf);
			
            // create a JEditorPane
            JEditorPane editor = new JEditorPane();
            
            // create an RTFEditorKit and install it on the JEditorPane
            RTFEditorKit kit = new RTFEditorKit();
            // Installing the kit gives the pane a fresh document of the kit's type, which read
            // below fills.
            editor.setEditorKit(kit);
            Document doc = editor.getDocument();
            // Inserts the parsed content at offset 0 of the empty document.
            kit.read(is, doc, 0);
            
            String s = doc.getText(0, doc.getLength());

			System.out.println(s);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
	}
}
