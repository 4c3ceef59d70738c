// Stand-in for the host server's in-server S/MIME certificate test, which the S/MIME extension registers.
package com.lorlanix.qa.unittest;

public class TestSaveSmimeCertificateRequest {
}
