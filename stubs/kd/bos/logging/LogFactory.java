package kd.bos.logging;

/**
 * Stand-in for the business platform (not the platform itself): a log that writes each line,
 * with its level and class, to standard output.
 */
public class LogFactory {

    public static Log getLog(Class<?> type) {
        return new Log() {
            @Override
            public void info(String message) {
                System.out.println("INFO  " + type.getSimpleName() + " - " + message);
            }

            @Override
            public void error(String message) {
                System.out.println("ERROR " + type.getSimpleName() + " - " + message);
            }
        };
    }
}
