// Stand-in for the host server's in-server app-specific password test, which the two-factor auth extension registers.
package com.lorlanix.qa.unittest;

public class TestAppSpecificPasswords {
}
