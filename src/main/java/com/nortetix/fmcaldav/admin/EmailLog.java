/*
 * Provides a page that e-mails the application's captured log text, together with the user's
 * problem report, through BugReportSender. The form collects a required sender address, a name, a
 * problem description and steps to reproduce. The send button gathers these with the current date,
 * deployment info and the registered company name, then sends the report. On success it sets a
 * session message and returns to SyncAdminPage; an IOException stays on the page, and its message
 * shows in the feedback panel.
 */
package com.nortetix.fmcaldav.admin;

import com.nortetix.bugreport.BugReportSender;
import com.nortetix.caldav.CalDAVRegistration;
import com.nortetix.deployment.DeploymentInfo;

import java.io.IOException;
import java.util.Date;
import java.util.logging.Logger;

import org.apache.wicket.markup.head.CssHeaderItem;
import org.apache.wicket.markup.head.IHeaderResponse;
import org.apache.wicket.markup.html.WebPage;
import org.apache.wicket.markup.html.form.Button;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.TextArea;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.markup.html.panel.FeedbackPanel;
import org.apache.wicket.model.Model;
import org.apache.wicket.protocol.http.WebApplication;
import org.apache.wicket.request.resource.CssResourceReference;

public class EmailLog extends WebPage{
   private static final Logger log = Logger.getLogger(EmailLog.class.getName());
   
	public EmailLog() {
		add(new FeedbackPanel("feedback"));
		Form form = new Form("form");
		final TextField from = new TextField("from", new Model(""));
		final TextField name = new TextField("name", new Model(""));
		// With the address empty, validation fails, onSubmit is not called, and the error appears
		// in the feedback panel.
		from.setRequired(true);
		form.add(name);
		form.add(from);
		final TextArea problem = new TextArea("problem", new Model(""));
		final TextArea stepsToReproduce = new TextArea("steps", new Model(""));
		form.add(problem);
		form.add(stepsToReproduce);
		
		Button send = new Button("send") {
			@Override
			public void onSubmit() {
				try {
					// The cast assumes the running application is this package's Application,
					// whose log handler holds the captured text.
					String logText = ((Application)getApplication()).getLogHandler().getText();
					
					from.getDefaultModelObjectAsString();
					String to = "support@vendor.example";
					String subject = "Zulu log file";
					String body = "From: " + from.getDefaultModelObjectAsString() + "\nDescription: " + problem.getDefaultModelObjectAsString() + "\n\n";
					
					BugReportSender sender = new BugReportSender();
					Date logDate = new Date();
					// The log date is the time of submission.
					sender.setLogDate(logDate);
					sender.setDeploymentInfo(DeploymentInfo.getApplicationInstance());
					sender.setName(name.getDefaultModelObjectAsString());
					sender.setEmail(from.getDefaultModelObjectAsString());
					sender.setToAddress("plugins@vendor.example");
					
					// The address is sent both as the sender's e-mail and as a separate labelled
					// value.
					sender.addOtherValue("User email address", from.getDefaultModelObjectAsString());
					sender.setErrorMessage(problem.getDefaultModelObjectAsString());
					sender.setInstructionsToReproduce(stepsToReproduce.getDefaultModelObjectAsString());
					sender.addOtherValue("Log file", logText);
					
					String contextPath = WebApplication.get().getServletContext().getContextPath();					
					// The registration is looked up by the servlet context path, and its company
					// name is attached to the report.
					CalDAVRegistration registration = CalDAVRegistration.sharedInstance(contextPath);
				    sender.setRegisteredTo(registration.getCompanyName());
				    
					sender.send();				
					
					// The message is put on the session so it is still shown after the redirect.
					getSession().info("Log file was e-mailed successfully to Zulu support team");
					setResponsePage(SyncAdminPage.class);
				} catch (IOException e) {
					getSession().error(e.getMessage());
				}
			}
		};
		form.add(send);
		Button cancel = new Button("cancel") {
			@Override
			public void onSubmit() {
				setResponsePage(SyncAdminPage.class);
			}
		};
		// Skips validation and model updates, so cancelling works even while the required address
		// is empty.
		cancel.setDefaultFormProcessing(false);
		form.add(cancel);
		add(form);
	}
	
	@Override
	public void renderHead(IHeaderResponse response) {
		response.render(CssHeaderItem.forReference(new CssResourceReference(EmailLog.class, "images/zulu.css")));
		super.renderHead(response);
	}
}
