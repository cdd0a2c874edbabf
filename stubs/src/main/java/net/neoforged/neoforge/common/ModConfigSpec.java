// Stand-in for NeoForge's ModConfigSpec: named values with defaults and ranges, read from and written
// to a simple TOML file (sections and "key = value" lines).
package net.neoforged.neoforge.common;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

import net.neoforged.fml.config.IConfigSpec;

public class ModConfigSpec implements IConfigSpec {
    private final Map<String, ConfigValue<?>> values;
    private Path file;
    private boolean loaded;

    private ModConfigSpec(Map<String, ConfigValue<?>> values) {
        this.values = values;
    }

    @Override
    public boolean isLoaded() {
        return loaded;
    }

    @Override
    public synchronized void load(Path file) {
        this.file = file;
        if (Files.exists(file)) {
            try {
                String section = "";
                for (String line : Files.readAllLines(file)) {
                    String l = line.strip();
                    if (l.isEmpty() || l.startsWith("#")) continue;
                    if (l.startsWith("[") && l.endsWith("]")) {
                        section = l.substring(1, l.length() - 1).strip() + ".";
                        continue;
                    }
                    int eq = l.indexOf('=');
                    if (eq < 0) continue;
                    ConfigValue<?> v = values.get(section + l.substring(0, eq).strip());
                    if (v != null) v.read(l.substring(eq + 1).strip());
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        loaded = true;
        save();
    }

    synchronized void save() {
        if (file == null) return;
        StringBuilder out = new StringBuilder();
        String section = "";
        for (Map.Entry<String, ConfigValue<?>> e : values.entrySet()) {
            String key = e.getKey();
            int dot = key.lastIndexOf('.');
            String s = dot < 0 ? "" : key.substring(0, dot);
            if (!s.equals(section)) {
                out.append('\n').append('[').append(s).append("]\n");
                section = s;
            }
            for (String c : e.getValue().comment) out.append("# ").append(c).append('\n');
            out.append(dot < 0 ? key : key.substring(dot + 1)).append(" = ").append(e.getValue().write()).append('\n');
        }
        try {
            Files.createDirectories(file.toAbsolutePath().getParent());
            Files.writeString(file, out.toString());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static class Builder {
        private final Map<String, ConfigValue<?>> values = new LinkedHashMap<>();
        private final List<String> path = new ArrayList<>();
        private List<String> comment = List.of();
        private ModConfigSpec spec;

        public Builder comment(String... lines) {
            comment = List.of(lines);
            return this;
        }

        /** The translation key of the next value's name on the config screen; the console has no config screen. */
        public Builder translation(String key) {
            return this;
        }

        public Builder push(String name) {
            path.add(name);
            return this;
        }

        public Builder pop() {
            path.remove(path.size() - 1);
            return this;
        }

        private <V extends ConfigValue<?>> V add(String name, V value) {
            value.comment = comment;
            comment = List.of();
            String key = path.isEmpty() ? name : String.join(".", path) + "." + name;
            values.put(key, value);
            return value;
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(name, new BooleanValue(this, defaultValue));
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            return add(name, new IntValue(this, defaultValue, min, max));
        }

        public DoubleValue defineInRange(String name, double defaultValue, double min, double max) {
            return add(name, new DoubleValue(this, defaultValue, min, max));
        }

        public <E extends Enum<E>> EnumValue<E> defineEnum(String name, E defaultValue) {
            return add(name, new EnumValue<>(this, defaultValue));
        }

        public ModConfigSpec build() {
            spec = new ModConfigSpec(new LinkedHashMap<>(values));
            return spec;
        }
    }

    public static class ConfigValue<T> implements java.util.function.Supplier<T> {
        private final Builder builder;
        private final T defaultValue;
        private final Function<String, T> parse;
        private final Predicate<T> valid;
        private T value;
        List<String> comment = List.of();

        ConfigValue(Builder builder, T defaultValue, Function<String, T> parse, Predicate<T> valid) {
            this.builder = builder;
            this.defaultValue = defaultValue;
            this.parse = parse;
            this.valid = valid;
        }

        /**
         * Before load, or when the file gave no valid value, this returns the default; NeoForge's
         * get throws until the config is loaded.
         */
        @Override
        public T get() {
            return value != null ? value : defaultValue;
        }

        public T getDefault() {
            return defaultValue;
        }

        public void set(T newValue) {
            if (newValue != null && valid.test(newValue)) value = newValue;
        }

        public void save() {
            if (builder.spec != null) builder.spec.save();
        }

        /**
         * Text that fails to parse falls back to the default, and an out-of-range number is
         * dropped, leaving the value as it was; NeoForge instead clamps numbers into their range
         * when it corrects the file.
         */
        void read(String text) {
            try {
                set(parse.apply(text.replace("\"", "")));
            } catch (RuntimeException e) {
                value = null;
            }
        }

        String write() {
            T v = get();
            return v instanceof Enum<?> || v instanceof String ? "\"" + v + "\"" : String.valueOf(v);
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(Builder builder, boolean defaultValue) {
            super(builder, defaultValue, Boolean::parseBoolean, v -> true);
        }

        public boolean getAsBoolean() {
            return get();
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(Builder builder, int defaultValue, int min, int max) {
            super(builder, defaultValue, Integer::parseInt, v -> v >= min && v <= max);
        }

        public int getAsInt() {
            return get();
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(Builder builder, double defaultValue, double min, double max) {
            super(builder, defaultValue, Double::parseDouble, v -> v >= min && v <= max);
        }

        public double getAsDouble() {
            return get();
        }
    }

    public static class EnumValue<E extends Enum<E>> extends ConfigValue<E> {
        EnumValue(Builder builder, E defaultValue) {
            // Names match case-sensitively through Enum.valueOf, while NeoForge's defineEnum
            // ignores case by default.
            super(builder, defaultValue, s -> Enum.valueOf(defaultValue.getDeclaringClass(), s), v -> true);
        }
    }
}
