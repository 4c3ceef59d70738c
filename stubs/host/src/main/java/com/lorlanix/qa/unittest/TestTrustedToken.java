// Stand-in for the host server's in-server trusted device token test, which the two-factor auth extension registers.
package com.lorlanix.qa.unittest;

public class TestTrustedToken {
}
