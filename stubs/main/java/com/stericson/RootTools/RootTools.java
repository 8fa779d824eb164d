package com.stericson.RootTools;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for RootTools (not served by a reachable registry): ends processes by name.
 */
public class RootTools {

    /**
     * Ends every process whose name (/proc/&lt;pid&gt;/comm) is the given one; true when one was
     * ended.
     */
    public static boolean killProcess(String name) {
        boolean killed = false;
        File[] entries = new File("/proc").listFiles();
        if (entries == null) return false;
        for (File entry : entries) {
            if (!entry.getName().matches("\\d+")) continue;
            try {
                String comm = new String(Files.readAllBytes(new File(entry, "comm").toPath()), StandardCharsets.UTF_8).trim();
                if (comm.equals(name)
                        && Runtime.getRuntime().exec(new String[]{"kill", entry.getName()}).waitFor() == 0)
                    killed = true;
            } catch (Exception ex) {
                // the process ended while it was looked at
            }
        }
        return killed;
    }
}
