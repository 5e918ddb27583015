/*
 * Serves sample CSV files for download. A GET with csvtype=sample, in any letter case, streams
 * either a group sample or a user sample into the response. Every other request is redirected to
 * the import/export page under the configured base URL. The groupcsv parameter chooses the sample,
 * and the first record of each sample names its columns.
 */
package com.lanvirio.usermanagement.actions;

import com.lanvirio.usermanagement.settings.UserManagementPluginSettings;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DownloadCSVFile extends HttpServlet {

	/**
	 * Used only to build the redirect URL for requests that are not sample downloads.
	 */
	private UserManagementPluginSettings settings;
	private static final Logger LOGGER = LoggerFactory.getLogger(DownloadCSVFile.class);

	public DownloadCSVFile(UserManagementPluginSettings settings) {
		this.settings = settings;
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {

		String csvType = req.getParameter("csvtype");

		// equalsIgnoreCase is null-safe: a missing csvtype gives false and falls through to the
		// redirect, while "SAMPLE" or "sample" both match.
		if(StringUtils.equalsIgnoreCase(csvType, "sample")) {
			downloadSampleCsv(req, resp);
			// the file has been written to the response, so no redirect is possible
			return;
		}

		// Reached for every csvtype other than sample, including none at all.
		resp.sendRedirect(settings.getBaseUrl()+"/plugins/servlet/usermanagement/importexport");

	}

	private void downloadSampleCsv(HttpServletRequest req, HttpServletResponse resp) {
		try {

			String value = null;

			if(req.getParameter("groupcsv")!=null) {
				value = req.getParameter("groupcsv");
			}

			// The group sample is chosen only when groupcsv equals "true" in any case, e.g.
			// "TRUE". An absent value, or any other value such as "yes", gives the user sample.
			if(req.getParameter("groupcsv")!=null && StringUtils.equalsIgnoreCase(value, "true")) {

				LOGGER.debug("Downloading a sample CSV of groups");

				String fileName="exampleGroups.csv";


				// The content type and Content-Disposition header are set before getWriter is
				// used, because headers set after the response is committed have no effect.
				resp.setContentType("text/csv");

				String headerKey = "Content-Disposition";
				String headerValue = "attachment; filename=\"" + fileName + "\"";
				resp.setHeader(headerKey, headerValue);


				// Try-with-resources closes the printer, and with it the response writer, which
				// flushes the records to the client. CSVFormat.DEFAULT separates fields with
				// commas and quotes a field when it needs it.
				try (CSVPrinter printer = new CSVPrinter(resp.getWriter(), CSVFormat.DEFAULT)) {
					printer.printRecord("Groups", "Directory");
					printer.printRecord("[groupNameInSquareBrackets1]", "directoryName1");
					printer.printRecord("[groupNameInSquareBrackets2]", "directoryName2");
					printer.printRecord("[groupNameInSquareBrackets3]", "directoryName3");
				}catch(IOException e) {
					LOGGER.error("Error while writing CSV",e);
				}
			}
			else {

				LOGGER.debug("Downloading a sample CSV of users.");

				String fileName="exampleUsers.csv";

				resp.setContentType("text/csv");

				String headerKey = "Content-Disposition";
				String headerValue = "attachment; filename=\"" + fileName + "\"";
				resp.setHeader(headerKey, headerValue);

				try (CSVPrinter printer = new CSVPrinter(resp.getWriter(), CSVFormat.DEFAULT)) {

					printer.printRecord("Username", "Email", "FullName", "Groups", "Status","Directory");
					// The Groups field "[crowd-administrators, Temp group]" contains a comma, so
					// CSVFormat.DEFAULT writes it inside double quotes to keep it as one column.
					printer.printRecord("Temp1", "temp1@gmail.com", "Temp 1", "[crowd-administrators, Temp group]", "Active", "mn Crowd server");
					printer.printRecord("Temp2", "temp2@gmail", "Temp 2", "[Temp group]", "Active","mn Crowd server");
					printer.printRecord("Temp3", "temp3@gmail.com", "Temp 3", "[crowd-administrators]", "Active","mn Crowd server");

				}catch(IOException e) {
					LOGGER.error("Error while writing CSV",e);
				}
			}
		}catch(Exception e) {
			// Any other exception is only logged, so the client receives whatever was already
			// written.
			LOGGER.error("An Error occurred while downloading sample file. " + e);
		}

	}

}
