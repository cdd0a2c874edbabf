/*
 * Converts chat components to strings and back, so they can be stored in NBT tags and value
 * outputs and a saved name keeps its translation key and arguments. alsString and json do the
 * writing; uitString and component do the reading; the put, get and read overloads only pass a key
 * through them. A plain text with no siblings is stored as its raw text. Anything else becomes a
 * JSON object with translate, fallback, with, text and extra members, which component reads back
 * recursively.
 */
package nl.qualero.guhs.taal;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * Tekst (een {@link Component}) bewaren en teruglezen: als JSON-tekst, met vertaalsleutels en
 * hun argumenten, zodat een opgeslagen naam in elke taal weer goed verschijnt.
 */
public final class Tekst {

    private Tekst() {}

    /** De tekst als JSON-tekst; een kale tekst zonder aanhang blijft zichzelf. */
    public static String alsString(Component c) {
        // Shortcut: Component.literal("Hi") is stored as Hi, not as {"text":"Hi"}, while a literal
        // with any sibling falls through to JSON.
        if (c.getContents() instanceof PlainTextContents p && c.getSiblings().isEmpty()) return p.text();
        return json(c).toString();
    }

    /** Een tekst uit JSON-tekst; kapotte of lege tekst wordt een lege tekst. */
    public static Component uitString(String s) {
        // Null and an empty string both read as the empty component, so get never hands back null
        // for a missing or blank value.
        if (s == null || s.isEmpty()) return Component.empty();
        // Only text that starts with a brace is taken as JSON, which matches what alsString
        // writes: raw text for plain components, an object for everything else.
        if (!s.startsWith("{")) return Component.literal(s);
        try {
            return component(JsonParser.parseString(s));
        } catch (RuntimeException e) {
            return Component.literal(s);
        }
    }

    /** Is deze tekst leeg (of null)? */
    public static boolean empty(Component c) {
        return c == null || c.getString().isEmpty();
    }

    public static void put(CompoundTag tag, String key, Component c) {
        tag.putString(key, alsString(c));
    }

    public static void put(ValueOutput out, String key, Component c) {
        out.putString(key, alsString(c));
    }

    /** De tekst onder deze sleutel, of een lege tekst. */
    public static Component get(CompoundTag tag, String key) {
        return read(tag, key).orElse(Component.empty());
    }

    public static Component get(ValueInput in, String key) {
        return read(in, key).orElse(Component.empty());
    }

    /** De tekst onder deze sleutel, als die er is. */
    public static Optional<Component> read(CompoundTag tag, String key) {
        return tag.getString(key).map(Tekst::uitString);
    }

    public static Optional<Component> read(ValueInput in, String key) {
        return in.getString(key).map(Tekst::uitString);
    }

    /**
     * Builds one JSON object per component, recursing into translation arguments and siblings;
     * only contents and siblings are written. Example: Component.translatable("a.b", 3) with a
     * literal sibling "!" becomes {"translate":"a.b","with":[3],"extra":[{"text":"!"}]}.
     */
    private static JsonElement json(Component c) {
        JsonObject o = new JsonObject();
        if (c.getContents() instanceof TranslatableContents t) {
            o.addProperty("translate", t.getKey());
            if (t.getFallback() != null) o.addProperty("fallback", t.getFallback());
            if (t.getArgs().length > 0) {
                JsonArray with = new JsonArray();
                for (Object a : t.getArgs()) {
                    // Arguments keep their kind where JSON allows it: components nest, and numbers
                    // and booleans stay primitives. Any other object is written as its
                    // String.valueOf text, so it reads back as a string.
                    if (a instanceof Component ac) with.add(json(ac));
                    else if (a instanceof Number n) with.add(new JsonPrimitive(n));
                    else if (a instanceof Boolean b) with.add(new JsonPrimitive(b));
                    else with.add(new JsonPrimitive(String.valueOf(a)));
                }
                o.add("with", with);
            }
        } else {
            // Contents that are neither translatable nor plain text are reduced to their text()
            // here.
            o.addProperty("text", c.getContents() instanceof PlainTextContents p ? p.text() : c.getContents().text());
        }
        if (!c.getSiblings().isEmpty()) {
            JsonArray extra = new JsonArray();
            for (Component s : c.getSiblings()) extra.add(json(s));
            o.add("extra", extra);
        }
        return o;
    }

    private static Component component(JsonElement e) {
        // A bare primitive, such as a string inside extra or with, reads as a literal of its text.
        if (e.isJsonPrimitive()) return Component.literal(e.getAsString());
        JsonObject o = e.getAsJsonObject();
        MutableComponent c;
        if (o.has("translate")) {
            List<Object> args = new ArrayList<>();
            if (o.has("with")) {
                for (JsonElement a : o.getAsJsonArray("with")) {
                    // Mirror of the argument writing in json: objects become components, numeric
                    // primitives Numbers, booleans Booleans, and everything else strings.
                    if (a.isJsonObject()) args.add(component(a));
                    else if (a.getAsJsonPrimitive().isNumber()) args.add(a.getAsNumber());
                    else if (a.getAsJsonPrimitive().isBoolean()) args.add(a.getAsBoolean());
                    else args.add(a.getAsString());
                }
            }
            String key = o.get("translate").getAsString();
            // A fallback member selects translatableWithFallback, so the fallback written by json
            // survives the round trip.
            c = o.has("fallback")
                    ? Component.translatableWithFallback(key, o.get("fallback").getAsString(), args.toArray())
                    : Component.translatable(key, args.toArray());
        } else {
            // An object with neither translate nor text reads as an empty literal, which still
            // takes its extra siblings below.
            c = Component.literal(o.has("text") ? o.get("text").getAsString() : "");
        }
        if (o.has("extra")) {
            // Siblings are appended in array order, which restores the order json wrote them in.
            for (JsonElement s : o.getAsJsonArray("extra")) c.append(component(s));
        }
        return c;
    }
}
