/*
 * Serves a registration page for this web application. A GET renders the empty form. A POST takes
 * the license key and the registered-to name, stores them on the CalDAVRegistration shared for the
 * request's context path, and validates them with checkLicense. On success, the same pair is
 * passed to the SyncServer singleton. The same page is then rendered again with a feedback or
 * error block. The two handlers share appendToResponse, which differs only in the message inserted
 * above the form.
 */
package com.nortetix.fmcaldav;

import com.nortetix.caldav.CalDAVRegistration;
import com.nortetix.license.client.InvalidLicenseException;
import com.nortetix.mirror.config.server.SyncServer;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RegisterServlet extends HttpServlet {

    private static final Logger log = Logger.getLogger(RegisterServlet.class.getName());

    /**
     * Always answers with the full page. A failure never propagates; it only changes the message
     * shown.
     */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String license = request.getParameter("license");
		String registeredTo = request.getParameter("registeredTo");

		CalDAVRegistration reg = CalDAVRegistration.sharedInstance(request.getContextPath());
		// Both values are set on the shared registration before the check, so checkLicense
		// validates the values just submitted. Either value may be null when its form field is
		// absent.
		reg.setLicenseKey(license);
		reg.setCompanyName(registeredTo);

		String message;
		try {
			reg.checkLicense();
			// The license info HTML is inserted without escaping, while both error messages below
			// are escaped.
			message = "<div class=\"feedback\">Registration was successful: <blockquote>" + reg.getLicenseInfoHtml() + "</blockquote></div>";
			// Runs only after the check passes. If it throws, the Throwable handler replaces the
			// success message with the unexpected-error text.
			SyncServer.getInstance().setRegistration(license, registeredTo);
        } catch (InvalidLicenseException e) {
			String err = "<div class=\"error\">Registration failed: " + escapeHtml(e.getMessage()) + "</div>";
			log.log(Level.WARNING, err, e);
			message = err;
		} catch (Throwable e) {
			// Any other failure, such as a runtime error from the registration code, is logged and
			// reported with its escaped message. A null message appears as "null".
			String err = "<div class=\"error\">An unexpected error occurred: " + escapeHtml(e.getMessage()) + "</div>";
			log.log(Level.WARNING, err, e);
			message = err;
		}

		appendToResponse(request, response, message);
    }

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// A null message leaves the feedback div empty, so a plain visit shows only the form.
		appendToResponse(request, response, null);
	}

	/**
	 * Same escaping as in the publish servlet: five characters become entities and null becomes
	 * the text "null".
	 */
	private static String escapeHtml(String s) {
		String text = String.valueOf(s);
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Builds the whole page as one string with a single write call. The message, if any, goes into
	 * the feedback div above the form, and the empty form action posts back to this same URL. The
	 * Exit link points to the request's context path.
	 */
	private void appendToResponse(HttpServletRequest request, HttpServletResponse response, String message) throws IOException {
		response.setContentType("text/html");
		response.getWriter().write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
		"<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\">\n" +
		"<html xmlns:wicket=\"http://wicket.apache.org/\" lang=\"en-US\">\n" +
		"<head>\n" +
		"<title>Zulu: Register</title>\n" +
		"\n" +
		"\t<STYLE TYPE=text/css>\n" +
		"\t\n" +
		"body {\n" +
		"\tmargin-left: 10px;\n" +
		"\tmargin-bottom: 10px;\n" +
		"\tmargin-right: 10px;\n" +
		"\tmargin-top: 10px;\n" +
		"\tbackground-color: #A0ADDE;\n" +
		"\tfont-family:verdana, sans-serif;\n" +
		"}\n" +
		"\n" +
		"\n" +
		"h1 { color:#339933; font: bold 22px Arial, Helvetica, sans-serif; margin-top: 0px; margin-left: 0px; margin-bottom: 0px; }\n" +
		"\n" +
		"\n" +
		"h2 { color: #005286; font: bold 13px Arial, Helvetica, sans-serif; margin-top: 0px; margin-left: 0px; margin-bottom: 6px; }\n" +
		"\n" +
		"\n" +
		"h3 { color: #3e3e3e; font: bold 12px Tahoma; margin-top: 0px; margin-left: 0px; margin-bottom: 2px; }\n" +
		"\n" +
		".blue{ color:#003399}\n" +
		"\n" +
		".red{ color:#FF0000}\n" +
		"\n" +
		".green{ color:#339933}\n" +
		"\n" +
		".subhead{ color:#339933}\n" +
		"\n" +
		".blueheader { color:#003399; margin-left: 9px; }\n" +
		"\n" +
		".PAGETABLE {border: #000000 solid; border-width: 1px 1px 1px 1px }\n" +
		"\n" +
		"p { padding: 0px;\n" +
		"\tmargin-top: 8px;\n" +
		"\tmargin-bottom: 12px;\n" +
		"\ttext-align: left;\n" +
		"\tfont-size: 11px;\t\n" +
		"    font-family: \"Tahoma\", Verdana, sans-serif;\n" +
		"\tfont-weight: normal;\n" +
		"\tlist-style: none; \n" +
		"}\n" +
		"\n" +
		"td {\n" +
		"\tfont-size: 11px;\t\n" +
		"    font-family: \"Tahoma\", Verdana, sans-serif;\n" +
		"}\n" +
		"\n" +
		"</STYLE>\n" +
		"</head>\n" +
		"<body>\n" +
		"<table bgcolor=\"#FFFFFF\" width=\"570\" cellspacing=\"0\" cellpadding=\"10\" align=\"center\" class=\"PAGETABLE\">\n" +
		"\n" +
		"<!-- ############################################# -->\n" +
		"<!-- # Logo                                      # -->\n" +
		"<!-- ############################################# -->\n" +
		"\n" +
		"<tr bgcolor=\"000000\"><td>\n" +
		"\n" +
		"<h1>Zulu 2</h1>\n" +
		"\n" +
		"</td></tr>\n" +
		"\n" +
		"<tr><td>\n" +
		"<blockquote>\n" +
		"\n" +
		"<!-- ############################################# -->\n" +
		"<!-- # Content                                   # -->\n" +
		"<!-- ############################################# -->\n" +
		"\n" +
		"\n" +
		"<h1>Register</h1>\n" +
		"<h2>License your copy of Zulu and avoid the demo timeout.</h2>\n" +
		"<br>\n" +
		"\n" +
		"\n" +
		"<div class=\"message\">\n" +
		(message == null ? "" : message) +
		"</div>\n" +
		"<form action=\"\" method=\"post\">\n" +
		"\n" +
		"\n" +
		"\t<table>\n" +
		"\t\t<tr>\n" +
		"\t\t\t<td><label for=\"license\">License Key:</label></td>\n" +
		"\t\t\t<td><input id=\"license\" name=\"license\" size=\"70\"/> </td>\n" +
		"\t\t</tr>\n" +
		"\t\t<tr>\n" +
		"\t\t\t<td><label for=\"registeredTo\">Registered To:</label></td>\n" +
		"\t\t\t<td><input id=\"registeredTo\" name=\"registeredTo\" size=\"70\"/> </td>\n" +
		"\t\t</tr>\n" +
		"\n" +
		"\t</table>\n" +
		"\n" +
		"<br>\n" +
		"        <div class=\"actions\" align=\"center\">\n" +
		"                <input type=\"submit\" value=\"Register\"/>\n" +
		"        </div>\n" +
		"</form>\n" +
		"<br><br>\n" +
		"<div align=\"center\">\n" +
		"<a href=\"" + request.getContextPath() + "\">Exit</a> &nbsp; &nbsp; |  &nbsp; &nbsp;\n" +
		"\n" +
		"<a href=\"http://www.vendor.example/zulu/\">Upgrade Your License</a>\n" +
		"</div>\n" +
		"\n" +
		"<!-- ############################################# -->\n" +
		"<!-- # Footer, etc.                              # -->\n" +
		"<!-- ############################################# -->\n" +
		"\n" +
		"<br>\n" +
		"<br>\n" +
		"<hr width=\"80%\"\n" +
		"<br>\n" +
		"\n" +
		"<div align=\"center\">\n" +
		"\n" +
		"<a href=\"/zulu\">Zulu Info</a> &nbsp; &nbsp; |  &nbsp; &nbsp;\n" +
		"\n" +
		"<a href=\"http://docs.vendor.example/index.php/Zulu#Getting_Started\" target=\"blank\">Documentation</a> &nbsp; &nbsp; |  &nbsp; &nbsp;\n" +
		"\n" +
		"<a href=\"http://www.vendor.example/zulu/\" target=\"blank\">Zulu at vendor.example</a>\n" +
		"\n" +
		"</div>\n" +
		"</blockquote>\n" +
		"\n" +
		"</td></tr>\n" +
		"</table>\n" +
		"\n" +
		"\n" +
		"</body>\n" +
		"</html>");
	}

}
