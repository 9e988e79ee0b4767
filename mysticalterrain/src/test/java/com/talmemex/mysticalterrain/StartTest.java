/*
 * Launches the server main class in a child JVM under a Turkish locale, sends "stop" to its
 * console and closes the input. It then expects an exit code of 0 within a minute, and output
 * containing the line that lists the mod. In that locale lower-casing "I" gives a dotless i.
 */
package com.talmemex.mysticalterrain;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The start as the README gives it, in a JVM of its own: the stand-in host loads the mod and serves the console. */
class StartTest {
    @Test
    void startsOnASystemWhoseLocaleLowerCasesIToADotlessI() throws Exception {
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-Duser.language=tr", "-Duser.country=TR", "-Dfabric.env=server"));
        // The test JVM's Java agents are passed on, so the child starts with the same agents.
        ManagementFactory.getRuntimeMXBean().getInputArguments().stream().filter(a -> a.startsWith("-javaagent:")).forEach(command::add);
        command.addAll(List.of("-cp", System.getProperty("java.class.path"), "net.minecraft.server.Main"));
        Process start = new ProcessBuilder(command).redirectErrorStream(true).start();
        start.getOutputStream().write("stop\n".getBytes(StandardCharsets.UTF_8));
        start.getOutputStream().close();
        boolean ended = start.waitFor(60, TimeUnit.SECONDS);
        if (!ended) start.destroyForcibly();
        // The output is read only after the wait; with stderr merged into it, it becomes the
        // message of every failing assertion.
        String out = new String(start.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(ended, out);
        assertEquals(0, start.exitValue(), out);
        assertTrue(out.contains("Server started with [mysticalterrain]"), out);
    }
}
