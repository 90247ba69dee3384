/*
 * Reads and writes registry string values by running reg query and reg add through ProcessUtils
 * and parsing the printed output; on other platforms both methods fail at once.
 */
package com.nortetix.windows;

import java.io.IOException;

import com.nortetix.Platform;
import com.nortetix.io.ProcessExecutionException;
import com.nortetix.io.ProcessUtils;

/**
 * Reads and writes registry values through reg.exe.
 */
public class WindowsRegistry {

    /** The string value valueName under key, e.g. ("HKLM\\SOFTWARE\\x", "InstallLocation"). */
    public static String readRegistry(String key, String valueName) throws NoSuchRegistryEntryException, IOException {
        // Off Windows the read reports the entry as missing rather than as an I/O failure.
        if (!Platform.isWin()) {
            throw new NoSuchRegistryEntryException("No registry on " + Platform.current + ": " + key + "\\" + valueName);
        }
        String output;
        try {
            output = new String(ProcessUtils.doShellCommand(new String[] {"reg", "query", key, "/v", valueName}, null, null));
        } catch (ProcessExecutionException e) {
            // A failing query is reported as a missing entry, the same as an absent value.
            throw new NoSuchRegistryEntryException(key + "\\" + valueName);
        }
        for (String line : output.split("\r?\n")) {
            String trimmed = line.trim();
            // The value is the text after the first space following the REG_ type, e.g.
            // InstallLocation REG_SZ C:\Apps gives C:\Apps; a type with no value gives an empty
            // string.
            if (trimmed.startsWith(valueName)) {
                int type = trimmed.indexOf("REG_");
                if (type < 0) continue;
                int value = trimmed.indexOf(' ', type);
                return value < 0 ? "" : trimmed.substring(value).trim();
            }
        }
        throw new NoSuchRegistryEntryException(key + "\\" + valueName);
    }

    public static void writeRegistry(String key, String valueName, String value) throws WindowsRegistryAccessException {
        if (!Platform.isWin()) {
            throw new WindowsRegistryAccessException("No registry on " + Platform.current);
        }
        try {
            // /t REG_SZ stores a string, and /f replaces an existing value without prompting.
            ProcessUtils.doShellCommand(new String[] {"reg", "add", key, "/v", valueName, "/t", "REG_SZ", "/d", value, "/f"}, null, null);
        } catch (IOException | ProcessExecutionException e) {
            throw new WindowsRegistryAccessException("Could not write " + key + "\\" + valueName + ": " + e.getMessage());
        }
    }
}
