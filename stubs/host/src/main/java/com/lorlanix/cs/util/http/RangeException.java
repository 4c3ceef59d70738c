// Stand-in for the host server's failure of an HTTP Range request that the content cannot satisfy.
package com.lorlanix.cs.util.http;

public class RangeException extends Exception {

    private static final long serialVersionUID = 1L;
}
