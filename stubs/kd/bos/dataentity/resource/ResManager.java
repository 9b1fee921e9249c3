package kd.bos.dataentity.resource;

/**
 * Stand-in for the business platform (not the platform itself): its resource manager, which
 * here has one language, so a text is returned as given.
 */
public class ResManager {

    public static String loadKDString(String text, String resId, String project, Object... args) {
        return text;
    }
}
