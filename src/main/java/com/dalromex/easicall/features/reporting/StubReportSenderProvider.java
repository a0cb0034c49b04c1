/*
 * Sender that transmits nothing and always reports success, so ReportsManager discards every
 * overdue report.
 */
package com.dalromex.easicall.features.reporting;

public class StubReportSenderProvider implements IReportSenderProvider
{

	@Override
	public boolean sendReport(Report report)
	{
		return true;
	}

}
