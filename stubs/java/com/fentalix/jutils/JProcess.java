package com.fentalix.jutils;

import java.io.IOException;
import java.nio.file.Paths;

/**
 * Stand-in for JProcess of the maker's com.fentalix.jutils library, which can't be had here.
 * Holds only the two members that MySQLImporter calls.
 */
public class JProcess {

    // True when a process runs whose executable has this file name; case and a trailing ".exe"
    // are ignored, so "mysqld" finds mysqld.exe on Windows and mysqld here.
    public static boolean isProcessRunning(String name) {
        String wanted = baseName(name);
        return ProcessHandle.allProcesses().anyMatch(p -> p.info().command()
                .map(c -> baseName(Paths.get(c).getFileName().toString()).equals(wanted))
                .orElse(false));
    }

    // Starts the executable and returns without waiting; its output is thrown away so that a full
    // pipe never stalls it.
    public static void runProcess(String path) throws IOException {
        new ProcessBuilder(path)
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .start();
    }

    private static String baseName(String name) {
        String n = name.toLowerCase();
        return n.endsWith(".exe") ? n.substring(0, n.length() - 4) : n;
    }
}
