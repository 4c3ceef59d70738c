// Stand-in for the host server's client response.
package com.lorlanix.cs.client.soap;

public abstract class LmcSoapResponse {
}
