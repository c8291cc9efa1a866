/*
 * Runs the TrueOP plug-in end to end through console lines. Each test gets a fresh temporary
 * plugins folder and may write a config.yml there. The first run call then creates the Server and
 * enables the plug-in, and later calls feed it lines such as join, op, as, tab and stop. All
 * printed text collects in one buffer, so checks look for substrings of that text, of the YAML
 * files in the TrueOP folder, or of the server's operator set. The plug-in is loaded only once per
 * test, so a config passed to a later call is written to disk without reloading the plug-in.
 */
package ru.TelneNia.trueOP;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Server;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TrueOPTest {
    /**
     * Allows only Steve to hold op; tests append more YAML after its newline.
     */
    private static final String STEVE = "allowed-op-players: [Steve]\n";

    /**
     * A new folder per test, so no config or log carries over between tests.
     */
    @TempDir
    Path plugins;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    /**
     * Null until the first run call, so op() needs a run before it.
     */
    private Server server;

    /** Writes config.yml unless null, loads the plug-in as the host does (once), runs console lines. */
    private String run(String config, String... lines) throws Exception {
        if (config != null) {
            // Written before the first load, so the plug-in finds this file when it is enabled.
            Files.writeString(Files.createDirectories(plugins.resolve("TrueOP")).resolve("config.yml"), config);
        }
        if (server == null) {
            server = new Server(new PrintStream(out, true, UTF_8));
            server.load(getClass().getClassLoader(), plugins.toFile());
        }
        for (String line : lines) {
            server.console(line);
        }
        // Returns the whole buffer, so the text also holds lines printed by earlier calls.
        return out.toString(UTF_8);
    }

    private String read(String file) throws Exception {
        return Files.readString(plugins.resolve("TrueOP").resolve(file));
    }

    private static void assertHas(String text, String... parts) {
        for (String part : parts) {
            // The full output is the failure message, so a miss shows everything printed.
            assertTrue(text.contains(part), text);
        }
    }

    private boolean op(String name) {
        // Operators are stored lower-case, so op("Steve") would be false even for an op.
        return server.getOperators().contains(name);
    }

    @Test
    void enableWritesTheDataFolderAndRegistersTheCommand() throws Exception {
        // The default list is empty, which gives the count of 0 and the refusal.
        assertHas(run(null, "join Steve 127.0.0.2", "as Steve trueop"), "TrueOP enabled. Allowed OP count: 0",
                "[Steve] You are not in the allowed OP list.");
        assertHas(read("config.yml"), "allowed-op-players: []");
        assertHas(read("text_config.yml"), "ban-message: '&cYou are banned");
        assertHas(read("ban_log.yml"), "detections: []");
    }

    @Test
    void joinLogKeepsOneEntryPerUuid() throws Exception {
        run(null, "join Steve 127.0.0.2", "join Alex 127.0.0.3", "join Steve 127.0.0.4");
        String log = read("log.yml");
        // Three joins by two names must leave two entries, because n matches split into n+1
        // pieces.
        assertEquals(2, log.split("uuid: ").length - 1, log);
        assertHas(log, "name: Steve", "ip: 127.0.0.2", "name: Alex");
    }

    @Test
    void allowedPlayerGetsOpAndAnyOtherOpLosesIt() throws Exception {
        // STEVE matches Steve and the blank name is not counted, so the count is 1. Bob, opped
        // from the console, loses op on joining and is logged.
        assertHas(run("allowed-op-players: [STEVE, ' ']\nsecurity: {ip-lock: {Steve: ' '}, passwords: {Steve: ''}}",
                "op Bob", "join Bob 127.0.0.2", "join Steve 127.0.0.3"), "Allowed OP count: 1");
        assertTrue(op("steve"));
        assertFalse(op("bob"));
        assertFalse(read("ban_log.yml").contains("Steve"));
        assertHas(read("ban_log.yml"), "name: Bob");
    }

    @Test
    void ipLockPassesItsAddressAndBansAnother() throws Exception {
        // A join from the locked address keeps op, and a join from any other address bans that IP
        // and kicks Steve.
        run(STEVE + "security: {ip-lock: {steve: 127.0.0.2}}", "join Steve 127.0.0.2");
        assertTrue(op("steve"));
        assertHas(run(null, "join Steve 127.0.0.3"), "Done: ban-ip 127.0.0.3 TrueOP IP protection",
                "Steve was kicked: §cYou are banned");
        assertHas(read("ban_log.yml"), "ip: 127.0.0.3");
    }

    @Test
    void addIpLocksThePlayerToHisAddress() throws Exception {
        assertHas(run("allowed-op-players: [Steve, Alex]\nsecurity: {passwords: {Alex: pw}}", "join Alex 127.0.0.4",
                "as Alex trueop add ip", "join Steve 127.0.0.2", "as Steve trueop add ip", "join Steve 127.0.0.3"),
                "[Alex] Enter your current password", "Your IP lock has been saved: 127.0.0.2", "Steve was kicked");
        assertHas(read("config.yml"), "Steve: 127.0.0.2");
    }

    @Test
    void addPasswordNeedsTheCurrentOneToChangeIt() throws Exception {
        // A first password is set freely, but the second add is refused, so "old" stays.
        assertHas(run(STEVE, "join Steve 127.0.0.2", "as Steve trueop add passw old", "as Steve trueop add passw new"),
                "Enter your current password with /trueop passw <password> first.");
        assertHas(read("config.yml"), "Steve: old");
        run(null, "as Steve trueop passw old", "as Steve trueop add passw new");
        assertHas(read("config.yml"), "Steve: new");
    }

    @Test
    void passwordWithholdsOpUntilEnteredRight() throws Exception {
        // Being opped before the join does not help: with a password set, the join takes op away
        // and logs Steve.
        run("allowed-op-players: [Steve, Alex]\nsecurity: {passwords: {Steve: 1234}}", "op Steve",
                "join Steve 127.0.0.2", "join Alex 127.0.0.3", "as Steve trueop passw 4321");
        assertFalse(op("steve"));
        assertHas(read("ban_log.yml"), "name: Steve");
        // "Wrong password." comes from the earlier 4321 line, still in the buffer.
        assertHas(run(null, "as Steve trueop passw 1234", "as Alex trueop passw 1"), "[Steve] Wrong password.",
                "OP access restored.", "[Alex] Password protection is not enabled");
        assertTrue(op("steve"));
        run(null, "join Steve 127.0.0.2");
        // A new join withholds op again until the password is entered.
        assertFalse(op("steve"));
    }

    @Test
    void reloadNeedsThePermissionAndAppliesTheRules() throws Exception {
        run(null, "join Steve 127.0.0.2");
        // Steve is not op yet, so he lacks the permission, while the console holds every
        // permission.
        assertHas(run(STEVE, "as Steve trueop reload", "trueop reload"), "[Steve] No permission.", "config reloaded.");
        assertTrue(op("steve"));
    }

    @Test
    void refusalsAndUsage() throws Exception {
        assertHas(run(STEVE, "join Steve 127.0.0.2", "trueop add ip", "as Steve trueop add"),
                "Only players can use this subcommand.", "Usage: /trueop reload", "Usage: /trueop add ip",
                "Usage: /trueop add passw <password>", "Usage: /trueop passw <password>");
    }

    @Test
    void tabCompletesSubcommandsByPrefix() throws Exception {
        // The trailing space makes an empty last argument, which matches every option.
        assertHas(run(null, "join Steve 127.0.0.2", "tab Steve trueop ", "tab Steve trueop p", "tab Steve trueop add "),
                "[reload, add, passw]\n[passw]\n[ip, passw]\n");
    }

    @Test
    void disableIsLogged() throws Exception {
        assertHas(run(null, "stop"), "TrueOP disabled.");
    }
}
