// Stand-in for the host server's in-server two-factor auth test, which the two-factor auth extension registers.
package com.lorlanix.qa.unittest;

public class TestTwoFactorAuth {
}
