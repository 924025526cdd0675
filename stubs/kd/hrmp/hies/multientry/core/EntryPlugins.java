/*
 * Stand-in of the host platform's entry import/export framework, not this project's code.
 */
package kd.hrmp.hies.multientry.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The import/export plug-ins registered on a form: lines <form>.entryimport / <form>.entryexport
 * of operations.properties.
 */
final class EntryPlugins {
    private EntryPlugins() {
    }

    static <T> List<T> of(String form, String kind, Class<T> type) {
        Properties registrations = new Properties();
        try (InputStream in = EntryPlugins.class.getClassLoader().getResourceAsStream("operations.properties")) {
            if (in != null) {
                registrations.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
            List<T> plugins = new ArrayList<>();
            for (String className : registrations.getProperty(form + "." + kind, "").split(",")) {
                if (!className.trim().isEmpty()) {
                    plugins.add(type.cast(Class.forName(className.trim()).getDeclaredConstructor().newInstance()));
                }
            }
            return plugins;
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
