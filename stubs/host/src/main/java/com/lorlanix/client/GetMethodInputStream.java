// Stand-in for the host server's stream of an HTTP GET response body: reading it reads the body,
// closing it closes the body and so frees the connection.
package com.lorlanix.client;

import java.io.FilterInputStream;
import java.io.InputStream;

public class GetMethodInputStream extends FilterInputStream {

    public GetMethodInputStream(InputStream body) {
        super(body);
    }
}
