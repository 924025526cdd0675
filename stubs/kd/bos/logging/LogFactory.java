/*
 * Stand-in of the host platform's log factory, not this project's code: info is dropped, warnings
 * and errors go to standard error with {} placeholders filled.
 */
package kd.bos.logging;

public final class LogFactory {
    private LogFactory() {
    }

    public static Log getLog(Class<?> owner) {
        return new Log() {
            @Override
            public void info(String message, Object... args) {
            }

            @Override
            public void warn(String message, Object... args) {
                print("WARN", message, args);
            }

            @Override
            public void error(String message, Object... args) {
                print("ERROR", message, args);
            }

            @Override
            public void error(Throwable error) {
                print("ERROR", String.valueOf(error));
            }

            @Override
            public void error(String message, Throwable error) {
                print("ERROR", message + " " + error);
            }

            private void print(String level, String message, Object... args) {
                String text = String.valueOf(message);
                for (Object arg : args) {
                    text = text.replaceFirst("\\{}", java.util.regex.Matcher.quoteReplacement(String.valueOf(arg)));
                }
                System.err.println(level + " " + owner.getSimpleName() + ": " + text);
            }
        };
    }
}
