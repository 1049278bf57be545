package com.lanteza.wms.client;

import java.util.Date;

/**
 * Licence counterpart of IConnectionNotify, for accepts, rejects and disconnects.
 */
public interface ILicenseNotify
{
	public void onAcceptLicense(LicenseCounter counter, LicenseHolder holder, Date time, long stamp);
	public void onRejectLicense(LicenseCounter counter, LicenseHolder holder, int reason, Date time, long stamp);
	public void onDisconnect(LicenseCounter counter, LicenseHolder holder, boolean valid, Date time, long stamp);
}
