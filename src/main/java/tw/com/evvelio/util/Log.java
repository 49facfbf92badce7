package tw.com.evvelio.util;

/**
 * Syslog-style logging: eight levels, 0 (emergency) to 7 (debug). A message is printed when its
 * level is at or below the filter level.
 */
public class Log {

    /**
     * Highest level that is printed. Set with -Dikvm.loglevel=N, default 6 (info).
     */
    public static int LogFilterLevel = Integer.getInteger("ikvm.loglevel", 6);

    private static final String[] LEVEL_NAMES = { "EMERG", "ALERT", "CRIT", "ERR", "WARNING", "NOTICE", "INFO", "DEBUG" };

    private static void print(int level, String msg) {
        if (level <= LogFilterLevel) {
            System.out.println("[" + LEVEL_NAMES[level] + "] " + msg);
        }
    }

    public static void DLOG_EMERG(String msg) { print(0, msg); }
    public static void DLOG_ALERT(String msg) { print(1, msg); }
    public static void DLOG_CRIT(String msg) { print(2, msg); }
    public static void DLOG_ERR(String msg) { print(3, msg); }
    public static void DLOG_WARNING(String msg) { print(4, msg); }
    public static void DLOG_NOTICE(String msg) { print(5, msg); }
    public static void DLOG_INFO(String msg) { print(6, msg); }
    public static void DLOG_DEBUG(String msg) { print(7, msg); }
}
