/*
 * Reads a child process's output stream line by line and logs each line again through SLF4J,
 * picking the level and logger from a prefix on the line. A line that starts with a level word and
 * a namespace token goes to a logger named after the base logger plus that namespace, and these
 * loggers are cached in a map. Other lines go to the base logger at the level of the calling
 * method, error or debug. A PID set beforehand is put into the diagnostic context of the reading
 * thread and removed when reading ends. Once a line with control characters is found, the rest of
 * the stream is dropped.
 */
package calrinor.service;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * Logs stdout from Service downloadable processes. Essentially passes through the logs to another logger instance.
 */
public class StreamLogger
{
    private static final String PID = "PID";
    private Logger defaultLogger;
    /**
     * Volatile because it may be set from a thread other than the reader; the first line read
     * after setPid moves it into the MDC and clears it, so it is put only once per set.
     */
    private volatile String pid;

    /**
     * DEFAULT means the line has no recognised prefix; OFF marks lines of two characters or fewer,
     * which are dropped without logging.
     */
    private enum Level { ERROR, WARN, INFO, DEBUG, DEFAULT, OFF }

    /**
     * Keyed by the raw namespace string, so the "::" to "." rewrite and the logger lookup run once
     * per namespace.
     */
    private Map<String, Logger> loggers = new HashMap<String, Logger>();

    /**
     * Instantiates a new Stream logger.
     *
     * @param name the name
     */
    public StreamLogger(String name)
    {
        this.defaultLogger = LoggerFactory.getLogger(name);
    }

    /**
     * Sets pid.
     *
     * @param pid the pid
     */
    public void setPid(String pid)
    {
        this.pid = pid;
    }

    /**
     * Log errors.
     *
     * @param stream the error stream
     */
    public void error(InputStream stream)
    {
        log(Level.ERROR, stream);
    }

    /**
     * Log messages of debug level.
     *
     * @param stream the stream to use for debug logging.
     */
    public void debug(InputStream stream)
    {
        log(Level.DEBUG, stream);
    }

    /**
     * Reads until end of stream; an IOException is logged to the base logger, not thrown.
     */
    private void log(Level defaultLevel, InputStream stream)
    {
        try
        {
            boolean corrupt = false;
            BufferedReader data = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
            for (String line = data.readLine(); line != null; line = data.readLine())
            {
                if (pid != null)
                {
                    MDC.put(PID, pid);
                    pid = null;
                }

                // Only the first corrupt line is reported: its readable prefix and a notice are
                // logged at error level, and every line after it, including that one, is skipped.
                if (!corrupt && hasGarbage(line))
                {
                    corrupt = true;
                    String filtered = removeGarbage(line);
                    defaultLogger.error(filtered);
                    defaultLogger.error("output is corrupt!");
                }

                if (corrupt)
                {
                    continue;
                }

                Level level = defaultLevel;
                if (line.startsWith("DEBUG "))
                {
                    level = Level.DEBUG;
                }
                else if (line.startsWith("INFO  "))
                {
                    level = Level.INFO;
                }
                else if (line.startsWith("WARN  "))
                {
                    level = Level.WARN;
                }
                else if (line.startsWith("ERROR "))
                {
                    level = Level.ERROR;
                }
                else if (line.length() > 2)
                {
                    level = Level.DEFAULT;
                }
                else
                {
                    level = Level.OFF;
                }

                Logger logger = null;

                switch (level)
                {
                case DEBUG:
                case INFO:
                case WARN:
                case ERROR:
                {
                    String namespace = defaultLogger.getName();
                    // Takes the last space at or before index 10 as the start of the namespace.
                    // Example: "DEBUG foo::bar msg" has that space at 5, so start is 6, end is 14,
                    // the namespace is base plus ".foo::bar" and only "msg" is logged.
                    int start = line.lastIndexOf(' ', 10);
                    start += 1;
                    int end = line.indexOf(' ', start);
                    if (end >= 0)
                    {
                        namespace += "." + line.substring(start, end);
                        line = line.substring(end + 1);
                    }
                    else
                    {
                        line = line.substring(start);
                    }
                    logger = loggers.get(namespace);
                    if (logger == null)
                    {
                        String name = namespace.replaceAll("::", ".");
                        logger = LoggerFactory.getLogger(name);
                        loggers.put(namespace, logger);
                    }
                    break;
                }
                case DEFAULT:
                    logger = defaultLogger;
                    // An unprefixed line takes the caller's level, so error(stream) logs it as an
                    // error and debug(stream) logs it as debug.
                    level = defaultLevel;
                    break;
                case OFF:
                    line = null;
                    break;
                default:;
                }

                switch (level)
                {
                case DEBUG:
                    logger.debug(line);
                    break;
                case INFO:
                    logger.info(line);
                    break;
                case WARN:
                    logger.warn(line);
                    break;
                case ERROR:
                    logger.error(line);
                    break;
                default:;
                }
            }
        }
        catch (IOException e)
        {
            defaultLogger.error("exception", e);
        }
        finally
        {
            // The MDC is thread-local, so this clears the PID from the reading thread whether
            // reading ended normally or failed.
            MDC.remove(PID);
        }
    }

    private boolean isGarbage(Character c)
    {
        // Control characters below 32 count as garbage, except newline, carriage return and tab.
        return c < 32 && c != '\n' && c != '\r' && c != '\t';
    }

    private boolean hasGarbage (String line)
    {
        int length = line.length();
        // Samples the line rather than scanning all of it: a 23-character line gives delta 4 and
        // checks indices 0, 4, 8, 12, 16 and 20. An empty line is never garbage.
        int delta = Math.max(1, length / 5);
        for (int i = 0; i < length; i += delta)
        {
            if (isGarbage(line.charAt(i)))
            {
                return true;
            }
        }
        return false;
    }

    private String removeGarbage (String line)
    {
        int length = line.length();
        int count = 0;
        // Keeps the prefix before the first control character, so "abc", then a control character,
        // then "def" gives "abc".
        for (int i = 0; i < length && !isGarbage(line.charAt(i)); i++)
        {
            count++;
        }
        return line.substring(0, count);
    }
}
