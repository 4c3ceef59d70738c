package com.lorlanix.cs.license;

/**
 * The license daemon's health check. The daemon counts as running only when status is "UP".
 */
public class LicenseDaemonHealthCheckResponse {
    private String status;

    public String getStatus() {
        return status;
    }
}
