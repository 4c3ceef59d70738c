// Stand-in for the host server's raw LDAP attributes of a search hit.
package com.lorlanix.cs.ldap;

public interface IAttributes {
}
