package com.cisco.mtagent.boot.logging;

import com.cisco.mtagent.core.AgentPicoContainer;
import com.cisco.mtagent.utils.GeneralUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Pattern;

/**
 * The agent's log. Each line goes to standard out when asked, and, once the log folder is set, to
 * agent.log there, written by one writer thread. Lines are masked by the PII patterns first.
 */
public class Logger {

    public static final String LOG_FILE_NAME = "agent.log";
    private static final String MASK = "****";
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

    private final Map<String, List<Pattern>> maskingGroups = new ConcurrentHashMap<>();
    private final LinkedBlockingQueue<String> queue = new LinkedBlockingQueue<>();
    private volatile File logFolder;
    private boolean rolledOnce;
    private long secondStart;
    private int msgsThisSecond;

    private volatile int initialMaxLogSize = 10000000, maxLogSize = 10000000, maxLogs = 5, maxLogBackups = 5;
    private volatile int maxLogMsgsPerSecond = Integer.MAX_VALUE, maxLoggingQueueSize = Integer.MAX_VALUE;
    private volatile boolean useLocking;

    public void log(String msg) {
        log(true, msg);
    }

    public void log(boolean toStdOut, String msg) {
        write(toStdOut, "INFO", msg);
    }

    public void logWarning(boolean toStdOut, String msg) {
        write(toStdOut, "WARNING", msg);
    }

    public void logError(boolean toStdOut, String msg) {
        write(toStdOut, "ERROR", msg);
    }

    public String getStackTrace(Throwable t) {
        return AgentPicoContainer.getInstance(GeneralUtils.class).getStackTrace(t);
    }

    /**
     * Every line logged after this has the matches of the pattern masked.
     */
    public void addMaskingPIIPatternToAgentDefaultMaskingGroup(String group, String pattern, boolean ignoreCase) {
        maskingGroups.computeIfAbsent(group, g -> new CopyOnWriteArrayList<>())
                .add(Pattern.compile(pattern, ignoreCase ? Pattern.CASE_INSENSITIVE : 0));
    }

    /**
     * The first log file of a run rolls over at initialMaxLogSize bytes and later ones at
     * maxLogSize. Rolled files are kept as agent.log.1 to agent.log.(maxLogs), and those rolled out
     * of them as agent.log.bak.1 to agent.log.bak.(maxLogBackups). Lines over maxLogMsgsPerSecond
     * in a second, or over maxLoggingQueueSize waiting for the writer, are dropped. useLocking
     * locks the file while a line is written.
     */
    public void setLoggingConfig(int initialMaxLogSize, int maxLogSize, int maxLogs, int maxLogBackups,
            int maxLogMsgsPerSecond, int maxLoggingQueueSize, boolean useLocking) {
        this.initialMaxLogSize = initialMaxLogSize;
        this.maxLogSize = maxLogSize;
        this.maxLogs = maxLogs;
        this.maxLogBackups = maxLogBackups;
        this.maxLogMsgsPerSecond = maxLogMsgsPerSecond;
        this.maxLoggingQueueSize = maxLoggingQueueSize;
        this.useLocking = useLocking;
    }

    /**
     * Sets the folder of agent.log and starts the writer thread, which writes the waiting lines
     * every 100 ms.
     */
    public synchronized void setLogFolder(String folder) {
        boolean start = logFolder == null;
        logFolder = new File(folder);
        logFolder.mkdirs();
        if (start) {
            Thread writer = new Thread("Cisco-Multi-Tenant-Agent-Log-Writer") {
                public void run() {
                    try {
                        while (true) {
                            flush();
                            Thread.sleep(100);
                        }
                    } catch (InterruptedException e) {}
                }
            };
            writer.setDaemon(true);
            writer.start();
        }
    }

    /**
     * Writes out the lines that wait for the writer thread.
     */
    public void flush() {
        synchronized (queue) {
            for (String line; (line = queue.poll()) != null; )
                writeToFile(line);
        }
    }

    private void write(boolean toStdOut, String level, String msg) {
        synchronized (this) {
            long now = System.currentTimeMillis();
            if (now - secondStart >= 1000) {
                secondStart = now;
                msgsThisSecond = 0;
            }
            if (++msgsThisSecond > maxLogMsgsPerSecond)
                return;
        }
        for (List<Pattern> patterns : maskingGroups.values())
            for (Pattern pattern : patterns)
                msg = pattern.matcher(msg).replaceAll(MASK);
        String line = TIME_FORMAT.format(LocalDateTime.now()) +
                " [" + level + "] " + msg;
        if (toStdOut)
            System.out.println(line);
        if (logFolder != null && queue.size() < maxLoggingQueueSize)
            queue.offer(line);
    }

    private void writeToFile(String line) {
        File logFile = new File(logFolder, LOG_FILE_NAME);
        byte[] bytes = (line + System.lineSeparator()).getBytes(StandardCharsets.UTF_8);
        try {
            if (logFile.length() > 0 && logFile.length() + bytes.length > (rolledOnce ? maxLogSize : initialMaxLogSize)) {
                shift(".bak.", maxLogBackups, new File(logFolder, LOG_FILE_NAME + "." + maxLogs));
                shift(".", maxLogs, logFile);
                rolledOnce = true;
            }
            try (FileOutputStream out = new FileOutputStream(logFile, true);
                 FileLock lock = useLocking ? out.getChannel().lock() : null) {
                out.write(bytes);
            }
        } catch (Exception e) {
            System.err.println("Could not write the agent log " + logFile + ": " + e);
        }
    }

    /**
     * Moves file to agent.log[sep]1 after moving each agent.log[sep]i up by one; the last of max is
     * deleted.
     */
    private void shift(String sep, int max, File file) {
        new File(logFolder, LOG_FILE_NAME + sep + max).delete();
        for (int i = max - 1; i >= 1; i--)
            new File(logFolder, LOG_FILE_NAME + sep + i).renameTo(new File(logFolder, LOG_FILE_NAME + sep + (i + 1)));
        if (max > 0)
            file.renameTo(new File(logFolder, LOG_FILE_NAME + sep + 1));
        else
            file.delete();
    }
}
