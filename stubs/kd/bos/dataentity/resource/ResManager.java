/*
 * Stand-in of the host platform's resource manager, not this project's code: the text is its own
 * resource, with {n} placeholders filled from the arguments, and %s / %n$s ones as String.format would.
 */
package kd.bos.dataentity.resource;

public final class ResManager {
    private ResManager() {
    }

    public static String loadKDString(String text, String key, String project, Object... args) {
        if (args == null || args.length == 0) {
            return text;
        }
        if (text.matches("(?s).*%(\\d+\\$)?s.*")) {
            return String.format(text.replaceAll("%(?!(\\d+\\$)?s)", "%%"), args);
        }
        String result = text;
        for (int i = 0; i < args.length; i++) {
            result = result.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return result;
    }
}
