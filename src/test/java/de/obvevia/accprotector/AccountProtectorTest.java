package de.obvevia.accprotector;

import de.obvevia.accprotector.utils.BanUtils;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.net.InetAddress;
import java.nio.file.*;
import java.time.*;
import java.util.UUID;

import org.bukkit.*;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AccountProtectorTest {
    /**
     * Base URL of the profile service. The child JVM gets it as the accprotector.profiles
     * property, and the last test sets the same property in this JVM.
     */
    private static final String PROFILES = "http://127.0.0.1:8765";
    /**
     * Put after a player's name, this matches the server's line for a refused login, so the text
     * that follows is the kick reason.
     */
    private static final String KICK = " lost connection: You are banned from this server!\nReason: ";
    private static final String COMPROMISED = "Compromised account. Appeal at https://appeal.example/";

    @TempDir
    Path dir;

    private Process start() throws IOException {
        Files.createDirectories(dir.resolve("plugins"));
        // The plugin jar must already be built under target/ before any test runs.
        Files.copy(Path.of("target/AccountProtector.jar"), dir.resolve("plugins/AccountProtector.jar"), StandardCopyOption.REPLACE_EXISTING);
        // The child reuses this JVM's classpath, and its working directory is the temp folder, so
        // plugins/ and the plugin's data folder land there.
        return new ProcessBuilder("java", "-Daccprotector.profiles=" + PROFILES, "-cp", System.getProperty("java.class.path"), "org.bukkit.Server")
                .directory(dir.toFile()).start();
    }

    private static String type(Process server, String... lines) throws IOException {
        // Closing stdin after stop lets the server's console loop end, and readAllBytes then
        // blocks until the child closes its output when it exits.
        server.getOutputStream().write((String.join("\n", lines) + "\nstop\n").getBytes());
        server.getOutputStream().close();
        return new String(server.getInputStream().readAllBytes());
    }

    private String run(String... lines) throws IOException {
        return type(start(), lines);
    }

    private static String login(String name, int account) {
        // Account 1 gives 00000000-0000-0000-0000-000000000001. The same account logged in under a
        // new name counts as a rename, as with x and x2 later.
        return "login " + name + " " + new UUID(0, account) + " 127.0.0.4";
    }

    private static void has(String out, String... parts) {
        for (String part : parts) {
            // The whole output is the failure message, so a failing test shows what the server
            // printed.
            assertTrue(out.contains(part), out);
        }
    }

    private String log() throws IOException {
        return Files.readString(dir.resolve("plugins/AccountProtector/actions.log"));
    }

    @Test
    void startRegistersTheListenerAndMakesTheDataFolder() throws IOException {
        // The plugin's "logging in" line must come directly before the join line, so it is printed
        // before the server lets the player in.
        has(run(login("a", 1)), "[AccountProtector] a is logging in... (banned: false, ipbanned: false)\na joined the game");
        assertTrue(Files.isDirectory(dir.resolve("plugins/AccountProtector")));
    }

    @Test
    void aThirdNameFromOneAddressBansTheAddressAndAllItsNames() throws IOException {
        // a logging in twice counts once, and c, refused, stays offline: only a hears of d.
        String out = run("op a", "op c", login("a", 1), login("a", 1), login("b", 2), login("c", 3), login("d", 4));
        has(out, "a joined", "b joined", "c" + KICK + COMPROMISED, "Banned 127.0.0.4 (" + COMPROMISED, "Banned a (", "Banned b (", "Banned c (",
                "[to a] [AccountProtector] 3 Accounts tried to use the ip 127.0.0**! The profiles a b c and", "[to a] [AccountProtector] Ip 127.0.0** was banned, but a unbanned player called d");
        // Only online operators are told. b is not an op, and c was refused, so c never joined.
        assertFalse(out.contains("[to b]") || out.contains("[to c]"));
    }

    @Test
    void messagesGoToTheLogWithTheirTimeAndLaterStartsAppend() throws IOException {
        // Bans live only in the child's memory, so the second run starts with no bans and logs the
        // same line again; the regex then needs exactly two lines, proving the second start
        // appended.
        run(login("a", 1), login("b", 2), login("c", 3));
        run(login("a", 1), login("b", 2), login("c", 3));
        assertTrue(log().matches("(\\[\\d\\d/\\d\\d/\\d{4} [\\d.]{12}] 3 Accounts tried to use the ip 127\\.0\\.0\\*\\*! [^\n]*\n){2}"), log());
    }

    @Test
    void aBannedNameFromAnUnbannedAddressBansTheAddressForADay() throws IOException {
        String out = run("ban x cheating", login("x", 1));
        String message = "Player x was banned (cheating), but his ip (127.0.0**) was not banned -> Banned his ip, too.";
        // The ban list prints the expiry as an Instant, whose text begins with the UTC date, so a
        // contains check on tomorrow's UTC date matches it.
        has(out, "[AccountProtector] " + message, "x" + KICK + "cheating", "Banned 127.0.0.4 (cheating) until " + LocalDate.now(ZoneOffset.UTC).plusDays(1));
        has(log(), message);
    }

    @Test
    void anUnbannedNameFromABannedAddressIsBanned() throws IOException {
        // Bans and messages are still expected, so a log that cannot be written must not stop
        // them.
        Files.createDirectories(dir.resolve("plugins/AccountProtector/actions.log")); // a log that cannot be opened
        has(run("ban-ip 127.0.0.4 spam", login("y", 2)), "Banned y (" + COMPROMISED + ")", "y" + KICK + COMPROMISED,
                "[AccountProtector] Ip 127.0.0** was banned, but a unbanned player called y tried to log in with it");
    }

    @Test
    void theNameLookupGivesTheCurrentNameOrError() throws IOException {
        Process server = start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        // Waiting for Done means the plugin is loaded and the profile service is listening.
        while (!out.readLine().equals("Done")) {
        }
        System.setProperty("accprotector.profiles", PROFILES);
        // Account 9 never logged in, so the service answers 404 and the lookup gives "error".
        assertEquals("error", BanUtils.getNameFromUUID(new UUID(0, 9).toString()));
        has(type(server, login("x", 1), login("x2", 1)), "[AccountProtector] x is logging in", "[AccountProtector] x2 is logging in");

        // The new Server becomes the one Bukkit hands out, with empty ban lists, and the temp
        // folder itself is the data folder.
        AccountProtector plugin = new AccountProtector();
        plugin.enable(new Server(), dir.toFile());
        // With no ban the reason comes back as the string "null".
        assertEquals("null", BanUtils.getBanReason("x"));
        Bukkit.getBanList(BanList.Type.NAME).addBan("X", "cheating", null, null);
        // The ban was added as X, so the lookup by x shows that name bans ignore case.
        assertEquals("cheating", BanUtils.getBanReason("x"));

        // The service has stopped: a failed lookup still bans the name.
        Bukkit.getBanList(BanList.Type.IP).addBan("127.0.0.4", "spam", null, null);
        plugin.on(new AsyncPlayerPreLoginEvent("y", InetAddress.getByName("127.0.0.4"), new UUID(0, 2)));
        assertEquals(COMPROMISED, BanUtils.getBanReason("y"));
    }
}
