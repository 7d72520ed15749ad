/*
 * Platform stand-in for the report engine: the remote view of the report service ("BIRTREPORT").
 */
package com.ibm.tivoli.maximo.report.birt.admin;

import com.ibm.tivoli.maximo.report.birt.runtime.ReportParameterData;

import java.rmi.Remote;
import java.rmi.RemoteException;

import psdi.security.UserInfo;
import psdi.util.MXException;

public interface ReportAdminServiceRemote extends Remote
{
	byte[] runReport(UserInfo userInfo, String reportName, String appName, ReportParameterData parameters, String fileName, String format) throws MXException, RemoteException;

	String runReportWithAttachments(UserInfo userInfo, String reportName, String appName, ReportParameterData parameters, String fileName, String format) throws MXException, RemoteException;
}
