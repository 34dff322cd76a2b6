/*
 * Checks Logger rollover, numbered-log and backup limits, the per-second message cap and the queue
 * limit, using one Logger writing to a temporary folder. The assertions show the setLoggingConfig
 * arguments in order: first roll size 100, later roll size 300, two numbered logs, one backup, a
 * message rate, a queue size and a locking flag.
 */
package com.cisco.mtagent.boot.logging;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LoggerTest {

    @TempDir
    Path dir;

    @Test
    void rollsOverKeepsBackupsAndCapsLines() throws Exception {
        Logger logger = new Logger();
        logger.setLogFolder(dir.toString());
        logger.setLoggingConfig(100, 300, 2, 1, 1000, 1000, true);
        for (int i = 0; i < 40; i++) {
            logger.log(false, "line " + i);
            // After three lines the first rolled file must stay within the first-roll limit of 100
            // bytes.
            if (i == 2) {
                logger.flush();
                assertTrue(new File(dir.toFile(), "agent.log.1").length() <= 100);
            }
        }
        logger.flush();
        // Later rolls grow past 100 bytes but stay within the 300-byte limit.
        for (String rolled : new String[] { "agent.log.1", "agent.log.2" })
            assertTrue(new File(dir.toFile(), rolled).length() > 100 && new File(dir.toFile(), rolled).length() <= 300);
        assertTrue(new File(dir.toFile(), "agent.log.bak.1").exists());
        // Only two numbered logs and one backup are kept; older ones are removed.
        assertFalse(new File(dir.toFile(), "agent.log.3").exists());
        assertFalse(new File(dir.toFile(), "agent.log.bak.2").exists());
        assertTrue(Files.readString(dir.resolve("agent.log")).contains("line 39"));

        // The cap is now three messages per second. The sleep starts a fresh one-second window so
        // earlier lines do not count against it.
        logger.setLoggingConfig(100000, 100000, 2, 1, 3, 1000, false);
        Thread.sleep(1000);
        for (int i = 0; i < 100; i++)
            logger.log(false, "capped " + i);
        logger.flush();
        long written = Files.readAllLines(dir.resolve("agent.log")).stream().filter(l -> l.contains("capped")).count();
        // The loop may cross into a second window, so up to twice the cap, six lines, is allowed.
        assertTrue(written >= 3 && written <= 6, "written: " + written);

        // With a queue size of 0, the line is never written, even after flush.
        logger.setLoggingConfig(100000, 100000, 2, 1, 1000, 0, false);
        logger.log(false, "not queued");
        logger.flush();
        assertFalse(Files.readString(dir.resolve("agent.log")).contains("not queued"));
    }
}
