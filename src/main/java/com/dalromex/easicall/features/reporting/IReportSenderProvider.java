/*
 * Contract for delivering a Report; returning true lets ReportsManager drop that report from
 * storage.
 */
package com.dalromex.easicall.features.reporting;

public interface IReportSenderProvider
{
	boolean sendReport(Report report);
}
