package com.fentalix.mysqlimporter;

import com.fentalix.jutils.JProcess;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

public class MySQLImporter {

    private static int MAXATEMPTS = 10;

    public static void main(String[] args) {

        final JDialog waitDialog = createPleaseWaitDialog();

        Thread worker = new Thread(new Runnable() {
            public void run() {
                try {
                    runImport();
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            waitDialog.dispose();
                            JOptionPane.showMessageDialog(
                                    null,
                                    "SQL file imported successfully.",
                                    "Completed",
                                    JOptionPane.INFORMATION_MESSAGE
                            );
                            System.exit(0);
                        }
                    });
                } catch (Exception e) {
                    // A null or blank message falls back to a generic text so the error dialog is
                    // never empty.
                    final String msg = (e.getMessage() == null || e.getMessage().trim().isEmpty())
                            ? "An unexpected error occurred."
                            : e.getMessage();

                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            waitDialog.dispose();
                            JOptionPane.showMessageDialog(
                                    null,
                                    msg,
                                    "Error",
                                    JOptionPane.ERROR_MESSAGE
                            );
                            System.exit(1);
                        }
                    });
                }
            }
        });

        // Daemon, so this thread never keeps the JVM alive on its own; the process ends through
        // System.exit in either callback.
        worker.setDaemon(true);

        // The dialog is modal, so setVisible blocks the event thread until dispose; the worker's
        // dispose and message callbacks still run inside the modal's own event loop. The worker
        // starts only once this is queued, so even when it fails at once its callback runs after
        // the dialog shows.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                waitDialog.setVisible(true);
            }
        });
        worker.start();
    }

    private static void executeSqlFile(Connection conn, File file) throws Exception {
        // Initial 64 KB capacity; the buffer holds one statement at a time and is reset after each
        // split.
        StringBuilder sb = new StringBuilder(64 * 1024);

        boolean inSingle = false;
        boolean inDouble = false;
        boolean inBacktick = false;
        boolean inLineComment = false;
        boolean inBlockComment = false;

        int prev = -1;

        try (BufferedReader br = new BufferedReader(
                new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {

            int ch;
            while ((ch = br.read()) != -1) {
                char c = (char) ch;

                // Strip UTF-8 BOM
                if (sb.length() == 0 && c == '\uFEFF') {
                    prev = ch;
                    continue;
                }

                // ----- Comment handling -----
                if (inLineComment) {
                    if (c == '\n') inLineComment = false;
                    prev = ch;
                    continue;
                }

                if (inBlockComment) {
                    if (prev == '*' && c == '/') {
                        inBlockComment = false;
                    }
                    prev = ch;
                    continue;
                }

                // Detect comments only when not inside quotes/backticks
                if (!inSingle && !inDouble && !inBacktick) {
                    // "--" comment (any "--" sequence is accepted, no whitespace required)
                    if (prev == '-' && c == '-') {
                        // remove the first '-' we already appended
                        if (sb.length() > 0) sb.setLength(sb.length() - 1);
                        inLineComment = true;
                        prev = ch;
                        continue;
                    }

                    // "#..." comment
                    if (c == '#') {
                        inLineComment = true;
                        prev = ch;
                        continue;
                    }

                    // "/* ... */" comment; "/*! ... */" is kept, as the server runs what such a
                    // version-conditional comment holds
                    if (prev == '/' && c == '*' && peek(br) != '!') {
                        // remove the '/' we already appended
                        if (sb.length() > 0) sb.setLength(sb.length() - 1);
                        inBlockComment = true;
                        prev = ch;
                        continue;
                    }
                }

                // ----- Quote/backtick toggles (with escape handling) -----
                if (!inDouble && !inBacktick && c == '\'' && !isEscaped(sb)) {
                    inSingle = !inSingle;
                } else if (!inSingle && !inBacktick && c == '"' && !isEscaped(sb)) {
                    inDouble = !inDouble;
                } else if (!inSingle && !inDouble && c == '`') {
                    inBacktick = !inBacktick;
                }

                // Statement boundary: only split when not inside strings/backticks
                if (c == ';' && !inSingle && !inDouble && !inBacktick) {
                    String sql = sb.toString().trim();
                    sb.setLength(0);

                    if (!sql.isEmpty()) {
                        try (Statement stmt = conn.createStatement()) {
                            stmt.execute(sql);
                        }
                    }

                    prev = ch;
                    continue;
                }

                sb.append(c);
                prev = ch;
            }

            // Execute any trailing statement (file might not end with ';')
            String tail = sb.toString().trim();
            if (!tail.isEmpty()) {
                try (Statement stmt = conn.createStatement()) {
                    stmt.execute(tail);
                }
            }
        }
    }

    /**
     * Example: "abc\\" ends with two backslashes, so a following quote is not escaped; "abc\" ends
     * with one, so it is.
     */
    private static boolean isEscaped(StringBuilder sb) {
        // count trailing backslashes; odd => escaped
        int count = 0;
        for (int i = sb.length() - 1; i >= 0 && sb.charAt(i) == '\\'; i--) count++;
        return (count % 2) == 1;
    }

    // Reads the next character without taking it from the reader
    private static int peek(BufferedReader br) throws IOException {
        br.mark(1);
        int next = br.read();
        br.reset();
        return next;
    }

    private static void runImport() throws Exception {
        // Load config
        Properties props = new Properties();
        // Read from the working directory, as are the SQL files and the mysqld path.
        try (FileReader reader = new FileReader("Updater.cfg")) {
            props.load(reader);
        } catch (IOException e) {
            throw new Exception("Could not load config file: Updater.cfg");
        }

        // Process name of the DB server
        String dbProcessName = props.getProperty("dbProcessName", "mysqld");

        String host = props.getProperty("host", "127.0.0.1");
        String port = props.getProperty("port", "3306");
        String database = props.getProperty("database");
        String username = props.getProperty("username");
        String password = props.getProperty("password");

        // host and port have defaults; these three have none. An empty value is still accepted,
        // since only null is rejected.
        if (database == null || username == null || password == null) {
            throw new Exception("Missing required config entries (database/username/password).");
        }

        // Find valid SQL file
        File dir = new File(".");
        // Example: with database "shop", "shop-db-2.sql" matches. listFiles returns null if the
        // directory cannot be read.
        File[] files = dir.listFiles((d, name) -> name.startsWith(database + "-db") && name.endsWith(".sql"));
        if (files == null || files.length == 0) {
            throw new Exception("No SQL file matching pattern " + database + "-db*.sql found.");
        }

        // The most recently modified file is taken; on a tie, the first one listed.
        File latest = files[0];
        for (File f : files) if (f.lastModified() > latest.lastModified()) latest = f;

        // Start DB server
        startMySQL(dbProcessName);

        // Connect + execute with short retries while DB starts
        String url = String.format("jdbc:mysql://%s:%s/%s?allowMultiQueries=true", host, port, database);

        // Each attempt opens a fresh connection; once one is open the file runs once and is never
        // rerun. With 10 attempts and a 500 ms pause between them, the server gets about 4.5 s of
        // sleeps plus connect time to come up.
        boolean importStarted = false;
        for (int attempt = 1; attempt <= MAXATEMPTS; attempt++) {
            try (Connection conn = DriverManager.getConnection(url, username, password)) {
                importStarted = true;
                executeSqlFile(conn, latest);
                return; // success
            } catch (SQLException e) {
                // Diagnostics go to stdout before the error is classified, whatever the outcome.
                System.out.println("SQL failed." +
                        "\n\nSQLState: " + e.getSQLState() +
                        "\nErrorCode: " + e.getErrorCode() +
                        "\nMessage: " + e.getMessage());

                String state = e.getSQLState();
                int vendorCode = e.getErrorCode();
                String msg = (e.getMessage() == null) ? "" : e.getMessage();

                // Typical "server not ready / not reachable" indicators
                boolean notReady =
                        containsIgnoreCase(msg, "Communications link failure") ||
                                containsIgnoreCase(msg, "Connection refused") ||
                                "08S01".equals(state);

                boolean authError =
                        vendorCode == 1045 ||
                                "28000".equals(state);

                boolean unknownDb =
                        vendorCode == 1049;

                // Connection failures are checked first; only those before the import starts are
                // retried. Auth, unknown-database and other errors fail on the first attempt.
                if (notReady && !importStarted) {
                    // The last attempt throws instead of sleeping, so the loop never falls through
                    // after a connection failure.
                    if (attempt == MAXATEMPTS) {
                        throw new Exception("MySQL did not become ready after " + MAXATEMPTS + " attempts.");
                    }
                    // Interruption is swallowed and the retry goes on.
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException ignored) {
                    }
                    continue;
                }

                if (authError) {
                    throw new Exception("Access denied: invalid username or password.");
                }

                if (unknownDb) {
                    throw new Exception("Unknown database: " + database);
                }

                // Any other SQL error is not retried
                throw new Exception("Unexpected SQL error:\n" + msg);
            }
        }

        // Should not be reached
        throw new Exception("Import failed (unknown reason).");
    }

    public static void startMySQL(String dbProcessName) throws Exception {
        // If MySQL is already running, do nothing
        if (JProcess.isProcessRunning(dbProcessName)) {
            return;
        }

        String mysqldPath = "mysql/bin/mysqld.exe";
        File mysqld = new File(mysqldPath);
        if (!mysqld.exists()) {
            throw new Exception("MySQL executable not found: " + mysqldPath);
        }

        JProcess.runProcess(mysqldPath);
    }

    // --------------------------
    // Wait dialog / Swing helpers
    // --------------------------

    private static JDialog createPleaseWaitDialog() {
        // Modal with no owner. DO_NOTHING_ON_CLOSE keeps the user from closing it; only the
        // worker's callbacks dispose it.
        JDialog dlg = new JDialog((Frame) null, "Please wait", true);
        dlg.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        dlg.setResizable(false);

        JPanel p = new JPanel(new BorderLayout(12, 12));
        p.setBorder(BorderFactory.createEmptyBorder(14, 14, 14, 14));

        JLabel label = new JLabel("Importing database\u2026 Please wait.");
        JProgressBar bar = new JProgressBar();
        bar.setIndeterminate(true);

        p.add(label, BorderLayout.NORTH);
        p.add(bar, BorderLayout.CENTER);

        dlg.setContentPane(p);
        dlg.pack();
        dlg.setLocationRelativeTo(null);
        return dlg;
    }

    // ----------------
    // Utility helpers
    // ----------------

    private static boolean containsIgnoreCase(String haystack, String needle) {
        if (haystack == null || needle == null) return false;
        return haystack.toLowerCase().contains(needle.toLowerCase());
    }

    // Trims SQL text and cuts it to at most 300 characters
    private static String safeShort(String s) {
        if (s == null) return "";
        String t = s.trim();
        if (t.length() <= 300) return t;
        return t.substring(0, 300) + "\u2026";
    }
}
