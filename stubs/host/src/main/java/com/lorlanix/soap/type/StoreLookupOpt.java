// Stand-in for the host server's SOAP certificate store lookup: any store that has some, or all.
package com.lorlanix.soap.type;

public enum StoreLookupOpt {
    ANY, ALL
}
