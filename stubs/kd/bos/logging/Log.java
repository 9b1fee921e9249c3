package kd.bos.logging;

/**
 * Stand-in for the business platform (not the platform itself): its log.
 */
public interface Log {

    void info(String message);

    void error(String message);
}
