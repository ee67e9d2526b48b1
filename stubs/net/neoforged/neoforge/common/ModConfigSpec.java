// Stand-in for NeoForge's ModConfigSpec: a list of typed values kept in a TOML file, read and
// written with night-config. A value throws IllegalStateException until its file is loaded.
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.toml.TomlFormat;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

/**
 * Holds an ordered list of typed values made by Builder, which prefixes each name with the pushed
 * sections and gives the pending comment to the next defined value only. load reads each value
 * from a TOML file, puts back and writes its default when the value is missing or fails its check,
 * and saves only if something was corrected; get throws until load has run.
 */
public final class ModConfigSpec {
    private final List<ConfigValue<?>> values;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = List.copyOf(values);
    }

    /**
     * Loader side: reads every value from the file. A missing value, or one that is of the wrong
     * type, out of range or not in its list, is put back to its default, and the file is then
     * written with the defaults and their comments.
     */
    public void load(Path file) {
        try {
            Files.createDirectories(file.toAbsolutePath().getParent());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        try (CommentedFileConfig config = CommentedFileConfig.builder(file, TomlFormat.instance())
                .preserveInsertionOrder().sync().build()) {
            config.load();
            boolean corrected = false;
            for (ConfigValue<?> value : values) {
                corrected |= value.read(config);
            }
            if (corrected) config.save();
        }
    }

    public static class ConfigValue<T> {
        private final List<String> path;
        private final T defaultValue;
        private final String comment;
        private final Predicate<Object> valid;
        private volatile T value;
        private volatile boolean loaded;

        ConfigValue(List<String> path, T defaultValue, String comment, Predicate<Object> valid) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.comment = comment;
            this.valid = valid;
        }

        public T get() {
            if (!loaded) throw new IllegalStateException("Config value " + String.join(".", path) + " read before its file was loaded");
            return value;
        }

        @SuppressWarnings("unchecked")
        T convert(Object stored) {
            return (T) stored;
        }

        /** Returns true when the stored value was missing or rejected and the default was written. */
        boolean read(CommentedConfig config) {
            Object stored = config.get(path);
            boolean accepted = stored != null && valid.test(stored);
            value = accepted ? convert(stored) : defaultValue;
            if (!accepted) config.set(path, defaultValue);
            if (comment != null) config.setComment(path, comment);
            loaded = true;
            return !accepted;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, boolean defaultValue, String comment) {
            super(path, defaultValue, comment, stored -> stored instanceof Boolean);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(List<String> path, int defaultValue, String comment, int min, int max) {
            super(path, defaultValue, comment, stored -> (stored instanceof Integer || stored instanceof Long)
                    && ((Number) stored).longValue() >= min && ((Number) stored).longValue() <= max);
        }

        @Override
        Integer convert(Object stored) {
            return ((Number) stored).intValue();
        }
    }

    public static final class Builder {
        private final List<String> section = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String comment;

        public Builder push(String name) {
            section.add(name);
            return this;
        }

        public Builder pop() {
            section.remove(section.size() - 1);
            return this;
        }

        public Builder comment(String... lines) {
            comment = String.join("\n", lines);
            return this;
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(new BooleanValue(path(name), defaultValue, takeComment()));
        }

        public ConfigValue<String> define(String name, String defaultValue) {
            return add(new ConfigValue<>(path(name), defaultValue, takeComment(), stored -> stored instanceof String));
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            return add(new IntValue(path(name), defaultValue, takeComment(), min, max));
        }

        public <T> ConfigValue<T> defineInList(String name, T defaultValue, Collection<? extends T> allowed) {
            return add(new ConfigValue<>(path(name), defaultValue, takeComment(), allowed::contains));
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(values);
        }

        private List<String> path(String name) {
            List<String> path = new ArrayList<>(section);
            path.add(name);
            return List.copyOf(path);
        }

        private String takeComment() {
            String taken = comment;
            comment = null;
            return taken;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            return value;
        }
    }
}
