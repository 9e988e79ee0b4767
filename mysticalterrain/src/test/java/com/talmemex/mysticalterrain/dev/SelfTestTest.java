/*
 * Starts the self-test in both supported ways and checks its summary line. Through the command, a
 * second start while one is running must be refused, and the summary must reach chat with at least
 * one move passed and zero failures. Through the system properties, only the named part may run,
 * the same clean summary must reach standard error, and the server must halt with sprinting
 * reported during the run but not after it.
 */
package com.talmemex.mysticalterrain.dev;

import com.talmemex.mysticalterrain.Fixture;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.class_2561;
import net.minecraft.server.Main;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The self-test, started by {@code /mysticalterrain selftest} and by {@code -Dmysticalterrain.selftest=true}. */
class SelfTestTest {
    /**
     * Group 1 is the count of moves that passed and group 2 is the count of failures. The match
     * uses find(), so the line may sit anywhere in the text.
     */
    private static final Pattern SUMMARY = Pattern.compile("SELFTEST: (\\d+) moves ok, (\\d+) failures");

    private static void assertCleanSummary(String text) {
        Matcher m = SUMMARY.matcher(text);
        assertTrue(m.find(), "no summary line");
        assertTrue(Integer.parseInt(m.group(1)) > 0, m.group());
        assertEquals("0", m.group(2), m.group());
    }

    @Test
    void commandRunsEveryPartToItsSummary() {
        Main host = Fixture.boot();
        try {
            host.run("/mysticalterrain selftest");
            host.run("/mysticalterrain selftest bosses");
            List<String> replies = host.newMessages().stream().map(class_2561::getString).toList();
            assertEquals(List.of("Self-test started (all); progress and the summary go to the server log",
                    "A self-test is already running"), replies);
            StringBuilder chat = new StringBuilder();
            Fixture.tickUntil(host, 80_000, "the summary", () -> {
                host.newMessages().forEach(m -> chat.append(m.getString()).append('\n'));
                return SUMMARY.matcher(chat).find();
            });
            assertCleanSummary(chat.toString());
        } finally {
            host.server.method_3747(false);
        }
    }

    @Test
    void startWithThePropertyRunsTheTestAndHalts() {
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // The properties are set before Fixture.boot so the boot picks them up. They are cleared
        // in finally so that later tests boot without a self-test.
        System.setProperty("mysticalterrain.selftest", "true");
        System.setProperty("mysticalterrain.selftest.parts", "gear");
        Main host;
        try {
            // Standard error is captured because on this path the summary goes to the log, not to
            // chat.
            System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
            host = Fixture.boot();
            assertTrue(host.server.method_54833().sprinting());
            Fixture.tickUntil(host, 20_000, "the server halted", () -> !host.server.method_3806());
        } finally {
            System.setErr(err);
            System.clearProperty("mysticalterrain.selftest");
            System.clearProperty("mysticalterrain.selftest.parts");
        }
        // The captured text is only read after standard error has been restored, so the assertions
        // below cannot write into it.
        String text = log.toString(StandardCharsets.UTF_8);
        assertTrue(text.contains("SELFTEST: starting (gear)"), "only the gear part");
        assertCleanSummary(text);
        assertFalse(host.server.method_54833().sprinting());
    }
}
