// Stand-in for the host server's SOAP certificate source lookup: in any of the stores or in all.
package com.lorlanix.soap.type;

public enum SourceLookupOpt {
    ANY, ALL
}
