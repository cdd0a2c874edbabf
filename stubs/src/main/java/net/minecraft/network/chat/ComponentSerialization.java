// Stand-in for Minecraft's ComponentSerialization: only the members that the mod calls.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.contents.KeybindContents;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * Text as data: a map with "text", "translate" (with "fallback" and "with"), or "keybind"; the style
 * as "color" ("#RRGGBB") and the format flags; the siblings under "extra".
 */
public class ComponentSerialization {
    public static final Codec<Component> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encode(Component c, DynamicOps<T> ops, T prefix) {
            // The prefix is ignored here, where a map codec in the game merges its fields into it.
            return DataResult.success(write(ops, c));
        }

        @Override
        public <T> DataResult<Pair<Component, T>> decode(DynamicOps<T> ops, T input) {
            try {
                return DataResult.success(Pair.of(read(ops, input), input));
            } catch (RuntimeException e) {
                return DataResult.error(() -> "Not a text component: " + input + " (" + e.getMessage() + ")");
            }
        }
    };

    public static final StreamCodec<RegistryFriendlyByteBuf, Component> TRUSTED_STREAM_CODEC =
            ByteBufCodecs.fromCodecWithRegistries(CODEC);

    private static <T> T write(DynamicOps<T> ops, Component c) {
        Map<String, T> m = new LinkedHashMap<>();
        switch (c.getContents()) {
            case TranslatableContents t -> {
                m.put("translate", ops.createString(t.getKey()));
                if (t.getFallback() != null) m.put("fallback", ops.createString(t.getFallback()));
                if (t.getArgs().length > 0) {
                    List<T> with = new ArrayList<>();
                    for (Object a : t.getArgs()) {
                        // Numbers and booleans become strings here, so they come back as strings;
                        // the game keeps them as numbers and booleans.
                        with.add(a instanceof Component ac ? write(ops, ac) : ops.createString(String.valueOf(a)));
                    }
                    m.put("with", ops.createList(with.stream()));
                }
            }
            case KeybindContents k -> m.put("keybind", ops.createString(k.name()));
            // Plain text is always written as a map here, where the game writes unstyled text with
            // no siblings as a bare string.
            default -> m.put("text", ops.createString(c.getContents().text()));
        }
        Style st = c.getStyle();
        if (st.getColor() != null) m.put("color", ops.createString(st.getColor().toString()));
        if (st.isBold()) m.put("bold", ops.createBoolean(true));
        if (st.isItalic()) m.put("italic", ops.createBoolean(true));
        if (st.isUnderlined()) m.put("underlined", ops.createBoolean(true));
        if (st.isStrikethrough()) m.put("strikethrough", ops.createBoolean(true));
        if (st.isObfuscated()) m.put("obfuscated", ops.createBoolean(true));
        if (!c.getSiblings().isEmpty()) {
            m.put("extra", ops.createList(c.getSiblings().stream().map(s -> write(ops, s))));
        }
        return ops.createMap(m);
    }

    private static <T> Component read(DynamicOps<T> ops, T input) {
        DataResult<String> plain = ops.getStringValue(input);
        if (plain.isSuccess()) return Component.literal(plain.getOrThrow());
        // A list throws here and the decoder reports an error, where the game reads a list as a
        // first part with the rest as its siblings.
        Map<String, T> m = ops.getMapValues(input).getOrThrow();
        MutableComponent c;
        if (m.containsKey("translate")) {
            List<Object> args = new ArrayList<>();
            if (m.containsKey("with")) {
                ops.getStream(m.get("with")).getOrThrow().forEach(a -> {
                    DataResult<String> s = ops.getStringValue(a);
                    args.add(s.isSuccess() ? s.getOrThrow() : read(ops, a));
                });
            }
            String fallback = m.containsKey("fallback") ? ops.getStringValue(m.get("fallback")).getOrThrow() : null;
            c = new MutableComponent(new TranslatableContents(ops.getStringValue(m.get("translate")).getOrThrow(), fallback,
                    args.toArray()), Style.EMPTY);
        } else if (m.containsKey("keybind")) {
            c = new MutableComponent(new KeybindContents(ops.getStringValue(m.get("keybind")).getOrThrow()), Style.EMPTY);
        } else {
            c = new MutableComponent(PlainTextContents.create(m.containsKey("text")
                    ? ops.getStringValue(m.get("text")).getOrThrow() : ""), Style.EMPTY);
        }
        Style st = Style.EMPTY;
        if (m.containsKey("color")) {
            st = st.withColor(TextColor.fromRgb(Integer.parseInt(ops.getStringValue(m.get("color")).getOrThrow().substring(1), 16)));
        }
        if (flag(ops, m, "bold")) st = st.withBold(true);
        if (flag(ops, m, "italic")) st = st.withItalic(true);
        if (flag(ops, m, "underlined")) st = st.withUnderlined(true);
        if (flag(ops, m, "strikethrough")) st = st.withStrikethrough(true);
        if (flag(ops, m, "obfuscated")) st = st.withObfuscated(true);
        c.setStyle(st);
        if (m.containsKey("extra")) ops.getStream(m.get("extra")).getOrThrow().forEach(e -> c.append(read(ops, e)));
        return c;
    }

    private static <T> boolean flag(DynamicOps<T> ops, Map<String, T> m, String key) {
        return m.containsKey(key) && ops.getBooleanValue(m.get(key)).result().orElse(false);
    }
}
