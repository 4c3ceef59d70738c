package com.lorlanix.cs.convertd;

import com.lorlanix.cs.convert.ConversionException;
import com.lorlanix.cs.convert.DocumentText;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * Converts documents to HTML and extracts their text for the conversion daemon. The daemon loads
 * the engine that its configuration names.
 */
public interface TransformationEngine {

    /**
     * Writes the document as HTML to path, with links relative to baseURL, and returns the path
     * of the HTML written.
     */
    String convert(InputStream in, String docId, String path, String baseURL)
            throws IOException, ConversionException;

    /**
     * Returns the text of the document, its attributes and its mime type.
     */
    DocumentText extract(InputStream src, String filename, String docId, Map options)
            throws IOException, ConversionException;
}
