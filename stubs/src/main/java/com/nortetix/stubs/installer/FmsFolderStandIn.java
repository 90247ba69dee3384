// Stand-in for FileMaker Server's folders on a machine without it: lays out the folder tree that
// FileMakerInstallerUtils reads (Web Publishing/publishing-engine/<tomcat>/{conf,webapps,work}, the
// connector's conf/uriworkermap.properties and conf/logging.properties). Point the installers at it
// with -Dnortetix.fms.home=<folder>. Usage: FmsFolderStandIn <folder> [major version, default 12].
package com.nortetix.stubs.installer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class FmsFolderStandIn {

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("Usage: FmsFolderStandIn <folder> [major version]");
            System.exit(2);
        }
        File tomcat = create(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 12);
        System.out.println("FileMaker Server folders at " + new File(args[0]).getAbsolutePath() + "; web publishing Tomcat at " + tomcat);
    }

    /** Creates (or completes) the tree under home and returns its Tomcat folder. Existing files are kept. */
    public static File create(File home, int version) throws IOException {
        File tomcat = new File(home, "Web Publishing/publishing-engine/" + (version > 11 ? "jwpc-tomcat" : "cwpe-tomcat"));
        for (String dir : new String[] {"conf", "webapps", "work/Catalina/localhost"}) {
            File f = new File(tomcat, dir);
            if (!f.isDirectory() && !f.mkdirs()) throw new IOException("Could not create " + f);
        }
        write(new File(tomcat, "conf/uriworkermap.properties"), "# URI map of the web publishing engine's connector\n/fmi=ajp13\n/fmi/*=ajp13\n");
        write(new File(tomcat, "conf/logging.properties"), "handlers=java.util.logging.ConsoleHandler\n.level=INFO\n");
        return tomcat;
    }

    private static void write(File file, String text) throws IOException {
        if (!file.exists()) Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
