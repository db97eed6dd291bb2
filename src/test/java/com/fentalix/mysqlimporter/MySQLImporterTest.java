/*
 * Exercises MySQLImporter end to end by writing an Updater.cfg and SQL dump files into the working
 * folder, calling the private runImport through reflection, and comparing the message of the
 * exception it throws with the text a user should read. Each test starts from an emptied folder,
 * so files written by one test never reach the next. The tests cover splitting a dump around
 * quotes and comments, choosing the newest dump, config, file and server errors, not replaying a
 * dump after its connection drops, and starting the server only when its process is absent.
 */
package com.fentalix.mysqlimporter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Comparator;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

// Runs in target/run (Surefire's workingDirectory) against the MariaDB that test.sh starts on
// 127.0.0.1:3407, with database "shop" and user "importer" / "secret".
class MySQLImporterTest {

    @BeforeEach
    void emptyWorkingFolder() throws Exception {
        // Paths.get("") resolves to the working folder. skip(1) keeps that folder itself, and
        // reverse order visits children before their parents, so each folder is already empty when
        // it is deleted.
        try (Stream<Path> files = Files.walk(Paths.get("").toAbsolutePath())) {
            files.skip(1).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
    }

    @Test
    void importsDumpStatementByStatement() throws Exception {
        config("shop", "secret", 3407);
        write("shop-db-1.sql", "\uFEFF-- header; comment\n"
                + "# hash; comment\n"
                + "/* block; comment\n   over two lines */\n"
                + "DROP TABLE IF EXISTS `item;#--/*`;\n"
                + "CREATE TABLE `item;#--/*` (id INT, txt VARCHAR(100));\n"
                + "INSERT INTO `item;#--/*` VALUES (1, 'a;b -- # /* c */');\n"
                + "INSERT INTO `item;#--/*` VALUES (2, \"d;e -- # /* \\\" f\");\n"
                + "INSERT INTO `item;#--/*` VALUES (3, 'it\\'s; it''s');\n"
                + "/*!40101 SET @last = 'last' */;\n"
                + "INSERT INTO `item;#--/*` VALUES (4, @last)\n");
        // null means runImport returned without throwing.
        assertEquals(null, runImport());

        StringBuilder rows = new StringBuilder();
        try (Connection conn = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3407/shop", "importer", "secret");
             ResultSet rs = conn.createStatement().executeQuery("SELECT id, txt FROM `item;#--/*` ORDER BY id")) {
            while (rs.next()) rows.append(rs.getInt(1)).append('=').append(rs.getString(2)).append('\n');
        }
        assertEquals("1=a;b -- # /* c */\n2=d;e -- # /* \" f\n3=it's; it's\n4=last\n", rows.toString());
    }

    @Test
    void reportsConfigAndFileErrors() throws Exception {
        // Without Updater.cfg loading fails first. A config that lacks password is rejected before
        // any dump is looked for.
        assertEquals("Could not load config file: Updater.cfg", runImport());
        write("Updater.cfg", "database=shop\nusername=importer\n");
        assertEquals("Missing required config entries (database/username/password).", runImport());
        config("shop", "secret", 3407);
        // The pattern comes from the database name, so shop gives shop-db*.sql.
        assertEquals("No SQL file matching pattern shop-db*.sql found.", runImport());

        // The newest matching file is imported, whatever order the folder lists them in.
        write("shop-db-1.sql", "SELECT * FROM one;");
        write("shop-db-2.sql", "SELECT * FROM two;");
        // With shop-db-1 at 1000 ms and shop-db-2 written just now, shop-db-2 is newer and its
        // table shop.two shows in the server's error. Setting shop-db-2 to 0 then makes shop-db-1
        // the newest.
        new File("shop-db-1.sql").setLastModified(1000);
        assertTrue(runImport().contains("shop.two"));
        new File("shop-db-2.sql").setLastModified(0);
        assertTrue(runImport().contains("shop.one"));
    }

    @Test
    void reportsServerErrors() throws Exception {
        // The misspelled INSRT makes the import fail with a syntax error once the right password
        // gets through.
        write("shop-db-2.sql", "INSRT INTO item VALUES (4);");
        config("shop", "wrong", 3407);
        assertEquals("Access denied: invalid username or password.", runImport());
        config("shop", "secret", 3407);
        String syntax = runImport();
        assertTrue(syntax.startsWith("Unexpected SQL error:\n") && syntax.contains("SQL syntax"), syntax);

        // The dump must be named nowhere-db*.sql to pass the file check, so the connection is the
        // step that reports the unknown database.
        write("nowhere-db-1.sql", "SELECT 1;");
        config("nowhere", "secret", 3407);
        assertEquals("Unknown database: nowhere", runImport());

        int freePort;
        // Port 0 makes the system pick a free port. Closing the socket leaves nothing listening
        // there, so every connection attempt fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            freePort = socket.getLocalPort();
        }
        config("shop", "secret", freePort);
        assertEquals("MySQL did not become ready after 10 attempts.", runImport());
    }

    @Test
    void neverRerunsTheFileAfterTheConnectionDrops() throws Exception {
        config("shop", "secret", 3407);
        // The INSERT runs before the sleep, so one row in dropped shows the file was not replayed;
        // a rerun would leave 2.
        write("shop-db-1.sql", "INSERT INTO dropped VALUES (1);\nDO SLEEP(5);\n");
        try (Connection conn = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3407/shop", "importer", "secret")) {
            conn.createStatement().execute("CREATE OR REPLACE TABLE dropped (id INT)");
            // The import runs on another thread so that this one can find and kill its connection.
            Future<String> result = Executors.newSingleThreadExecutor().submit(MySQLImporterTest::runImport);

            // Kills the import's connection while it sleeps, as a server restart would drop it.
            PreparedStatement find = conn.prepareStatement("SELECT id FROM information_schema.processlist WHERE info = ?");
            find.setString(1, "DO SLEEP(5)");
            ResultSet sleeping;
            while (!(sleeping = find.executeQuery()).next()) Thread.sleep(50);
            PreparedStatement kill = conn.prepareStatement("KILL CONNECTION ?");
            kill.setLong(1, sleeping.getLong(1));
            kill.execute();

            String msg = result.get();
            ResultSet count = conn.createStatement().executeQuery("SELECT COUNT(*) FROM dropped");
            count.next();
            assertEquals(1, count.getInt(1));
            assertTrue(msg.startsWith("Unexpected SQL error:\nCommunications link failure"), msg);
        }
    }

    @Test
    void startsServerOnlyWhenItsProcessIsNotRunning() throws Exception {
        // No process has this name and the folder holds no mysql/bin/mysqld.exe, so startMySQL
        // throws with the relative path it looked for.
        Exception missing = assertThrows(Exception.class, () -> MySQLImporter.startMySQL("no-such-server"));
        assertEquals("MySQL executable not found: mysql/bin/mysqld.exe", missing.getMessage());

        // The test JVM's own process runs, so nothing is looked for or started.
        MySQLImporter.startMySQL("java");

        // When run, the script creates the file started, so that file's appearance shows
        // startMySQL launched it.
        write("mysql/bin/mysqld.exe", "#!/bin/sh\ntouch started\n");
        new File("mysql/bin/mysqld.exe").setExecutable(true);
        MySQLImporter.startMySQL("no-such-server");
        // Waits up to 50 × 100 ms = 5 s.
        for (int i = 0; i < 50 && !new File("started").exists(); i++) Thread.sleep(100);
        assertTrue(new File("started").exists());
    }

    // Calls the private runImport; returns the message the user would read, or null on success.
    private static String runImport() throws Exception {
        // getDeclaredMethod with no parameter types and invoke(null) require runImport to be
        // static and to take no arguments.
        Method runImport = MySQLImporter.class.getDeclaredMethod("runImport");
        runImport.setAccessible(true);
        try {
            runImport.invoke(null);
            return null;
        } catch (InvocationTargetException e) {
            // Reflection wraps whatever runImport throws in InvocationTargetException, and its
            // cause holds the user's message.
            return e.getCause().getMessage();
        }
    }

    private static void config(String database, String password, int port) throws Exception {
        // dbProcessName=java matches the test JVM's own process, which is always running.
        write("Updater.cfg", "host=127.0.0.1\nport=" + port + "\ndatabase=" + database
                + "\nusername=importer\npassword=" + password + "\ndbProcessName=java\n");
    }

    private static void write(String name, String text) throws Exception {
        Path path = Paths.get(name);
        // Creates parent folders so that names such as mysql/bin/mysqld.exe can be written.
        if (path.getParent() != null) Files.createDirectories(path.getParent());
        Files.write(path, text.getBytes(StandardCharsets.UTF_8));
    }
}
