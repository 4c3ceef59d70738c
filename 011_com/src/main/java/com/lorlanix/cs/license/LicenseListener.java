/*
 * Single callback receiving the LorlanixLicense instance through licenseUpdated.
 */
package com.lorlanix.cs.license;

public interface LicenseListener {
	void licenseUpdated(LorlanixLicense instance);
}
