// Stand-in for the vendor's support-report service (the support destination outside this machine).
// Each report is kept as a text file in <data dir>/bugreports/ (the data dir is Application.locateDataDir(),
// <360directory>/ZuluSync); nothing leaves the machine.
package com.nortetix.bugreport;

import com.nortetix.deployment.DeploymentInfo;
import com.nortetix.fmcaldav.admin.Application;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Collects the report's fields through the setters and addOtherValue, then send lays them out as
 * plain text and writes it to one file named by the current time to the millisecond; unset fields
 * print as "null", and the version line appears only when deployment info is set.
 */
public class BugReportSender {
    private Date logDate;
    private DeploymentInfo deploymentInfo;
    private String name, email, toAddress, errorMessage, instructionsToReproduce, registeredTo;
    private final List<String[]> otherValues = new ArrayList<String[]>();

    public void setLogDate(Date logDate) { this.logDate = logDate; }
    public void setDeploymentInfo(DeploymentInfo deploymentInfo) { this.deploymentInfo = deploymentInfo; }
    public void setName(String name) { this.name = name; }
    public void setEmail(String email) { this.email = email; }
    public void setToAddress(String toAddress) { this.toAddress = toAddress; }
    public void setErrorMessage(String errorMessage) { this.errorMessage = errorMessage; }
    public void setInstructionsToReproduce(String steps) { this.instructionsToReproduce = steps; }
    public void setRegisteredTo(String registeredTo) { this.registeredTo = registeredTo; }

    public void addOtherValue(String label, String value) {
        otherValues.add(new String[] {label, value});
    }

    /** Writes the report to a new file in the bugreports folder; any failure is an IOException. */
    public void send() throws IOException {
        StringBuilder report = new StringBuilder();
        report.append("To: ").append(toAddress).append('\n');
        report.append("From: ").append(name).append(" <").append(email).append(">\n");
        report.append("Registered to: ").append(registeredTo).append('\n');
        report.append("Log date: ").append(logDate).append('\n');
        if (deploymentInfo != null) {
            report.append("Version: ").append(deploymentInfo.getVersion()).append(" build ").append(deploymentInfo.getBuild()).append('\n');
        }
        report.append("\nProblem:\n").append(errorMessage).append('\n');
        report.append("\nSteps to reproduce:\n").append(instructionsToReproduce).append('\n');
        for (String[] other : otherValues) {
            report.append('\n').append(other[0]).append(":\n").append(other[1]).append('\n');
        }
        File dir = new File(Application.locateDataDir(), "bugreports");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Could not create the report folder " + dir);
        }
        String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS").format(new Date());
        File file = new File(dir, "report-" + stamp + ".txt");
        Files.write(file.toPath(), report.toString().getBytes(StandardCharsets.UTF_8));
    }
}
