/* Stand-in Minecraft server: the console log format, "[HH:mm:ss INFO]: [Plugin] message". */
package standin;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/** Prints to standard output, one line at a time even from several threads. */
final class Log extends Handler {

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");
    private static final SimpleFormatter TEXT = new SimpleFormatter();

    private final String prefix;

    private Log(String prefix) {
        this.prefix = prefix;
    }

    /** The logger of that name, printing with the prefix; an earlier server's handler is dropped. */
    static Logger logger(String name, String prefix) {
        Logger logger = Logger.getLogger(name);
        logger.setUseParentHandlers(false);
        for (Handler old : logger.getHandlers()) {
            logger.removeHandler(old);
        }
        logger.addHandler(new Log(prefix));
        return logger;
    }

    static synchronized void print(String line) {
        System.out.println(line);
    }

    @Override
    public void publish(LogRecord record) {
        Level level = record.getLevel();
        String name = level == Level.WARNING ? "WARN" : level == Level.SEVERE ? "ERROR" : level.getName();
        String line = "[" + LocalTime.now().format(TIME) + " " + name + "]: " + prefix + TEXT.formatMessage(record);
        synchronized (Log.class) {
            System.out.println(line);
            if (record.getThrown() != null) {
                record.getThrown().printStackTrace(System.out);
            }
        }
    }

    @Override
    public void flush() {
        System.out.flush();
    }

    @Override
    public void close() {
    }
}
