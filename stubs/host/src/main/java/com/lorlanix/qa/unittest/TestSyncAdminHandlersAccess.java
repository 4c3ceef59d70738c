// Stand-in for the host server's in-server test of the mobile sync admin handlers' access checks,
// which the ActiveSync extension registers.
package com.lorlanix.qa.unittest;

public class TestSyncAdminHandlersAccess {
}
