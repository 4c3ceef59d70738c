// Stand-in for the host server's in-server HSM test, which the HSM extension registers.
package com.lorlanix.qa.unittest;

public class TestHsm {
}
