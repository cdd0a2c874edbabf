package nl.qualero.guhs.feature.vadsrijk.vondst;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.phys.Vec3;

/**
 * Het uiterlijk van een bevindbaar doel: welk item, hoe het staat, kleur, schaal, verschuiving en draaiing,
 * met per plek te overschrijven waarden. Geladen uit de vondsten-bestanden.
 */
public record VondstLook(String item, String stand, int kleur, float schaal,
                         float dx, float hoog, float dz, float draai, boolean vanzelf,
                         boolean puzzel, Map<String, JsonObject> plek) {

    /** Bestanden onder /data/guhs/vadsrijk/vondsten/&lt;bestand&gt;.json. */
    public static final List<String> BESTANDEN = List.of("z1", "z2", "z3", "z4", "z5", "z6", "z7", "z8", "z9", "nl", "pp", "ambacht");
    /**
     * Must follow BESTANDEN: static fields initialise in text order, and laad reads that list.
     */
    private static final Map<String, VondstLook> ALLE = laad();

    private static Map<String, VondstLook> laad() {
        Map<String, VondstLook> m = new HashMap<>();
        for (String b : BESTANDEN) {
            try (InputStream in = VondstLook.class.getResourceAsStream("/data/guhs/vadsrijk/vondsten/" + b + ".json")) {
                // A missing file is skipped without a log entry.
                if (in == null) continue;
                JsonObject o = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                        .getAsJsonObject();
                // A target defined in more than one file keeps the definition from the later file.
                for (String k : o.keySet()) m.put(k, van(o.getAsJsonObject(k)));
            } catch (Exception e) {
                // An error aborts only this file; targets already put from it stay in the map.
                LogUtils.getLogger().error("vondsten: {}.json", b, e);
            }
        }
        // The result cannot be modified, so alle() hands out the same unmodifiable map.
        return Map.copyOf(m);
    }

    private static VondstLook van(JsonObject o) {
        Map<String, JsonObject> plek = new HashMap<>();
        if (o.has("plek")) {
            JsonObject p = o.getAsJsonObject("plek");
            // Every plek entry must be a JSON object, or the whole file fails.
            p.keySet().forEach(k -> plek.put(k, p.getAsJsonObject(k)));
        }
        // The colour is a hex string, for example "FFF27A" becomes 16773754. A non-hex value fails
        // the file. The colour cannot be overridden per spot.
        return new VondstLook(o.has("item") ? o.get("item").getAsString() : "",
                o.has("stand") ? o.get("stand").getAsString() : "grond",
                Integer.parseInt(o.has("kleur") ? o.get("kleur").getAsString() : "FFF27A", 16),
                getFloatOr(o, "schaal", 1f), getFloatOr(o, "dx", 0f), getFloatOr(o, "hoog", 0f),
                getFloatOr(o, "dz", 0f), getFloatOr(o, "draai", 0f), o.has("vanzelf") && o.get("vanzelf").getAsBoolean(),
                o.has("puzzel") && o.get("puzzel").getAsBoolean(), Map.copyOf(plek));
    }

    private static float getFloatOr(JsonObject o, String k, float anders) {
        return o.has(k) ? o.get(k).getAsFloat() : anders;
    }

    @Nullable
    public static VondstLook van(String doel) {
        // Null for a target found in no file.
        return ALLE.get(doel);
    }

    public static Map<String, VondstLook> alle() {
        return ALLE;
    }

    /** Of de vondst op deze plek op de grond staat; een "stand" van de plek gaat voor. */
    public boolean opGrond(String id) {
        JsonObject o = plek.get(id);
        return (o != null && o.has("stand") ? o.get("stand").getAsString() : stand).equals("grond");
    }

    /** De verschuiving op een plek; ontbrekende waarden vallen terug op die van de look. */
    Vec3 verschuiving(String id) {
        // An unknown spot gets an empty object, so every value falls back to the look.
        JsonObject o = plek.getOrDefault(id, new JsonObject());
        return new Vec3(getFloatOr(o, "dx", dx), getFloatOr(o, "hoog", hoog), getFloatOr(o, "dz", dz));
    }

    /** Het gebied van een plek, of "" als er geen is. */
    public String gebied(String id) {
        JsonObject o = plek.get(id);
        return o != null && o.has("gebied") ? o.get("gebied").getAsString() : "";
    }

    /** Schrijft het uiterlijk op een plek in de tag; waarden van de plek gaan voor die van de look. */
    void schrijf(CompoundTag t, String id) {
        // Everything except the colour can be overridden per spot.
        JsonObject o = plek.getOrDefault(id, new JsonObject());
        t.putString("item", o.has("item") ? o.get("item").getAsString() : item);
        t.putString("stand", o.has("stand") ? o.get("stand").getAsString() : stand);
        t.putInt("kleur", kleur);
        t.putFloat("schaal", getFloatOr(o, "schaal", schaal));
        t.putFloat("dx", getFloatOr(o, "dx", dx));
        t.putFloat("hoog", getFloatOr(o, "hoog", hoog));
        t.putFloat("dz", getFloatOr(o, "dz", dz));
        t.putFloat("draai", getFloatOr(o, "draai", draai));
    }

    /** De vertaalsleutel voor de tip van een doel. */
    public static String tipKey(String doel) {
        // Colons become dots, so "teller:z2_knuffels" becomes
        // "vadsrijk.vondst.tip.teller.z2_knuffels".
        return "vadsrijk.vondst.tip." + doel.replace(':', '.');
    }

    /** De vertaalsleutel voor de naam van een plek. */
    public static String plekKey(String doel, String id) {
        // For example, doel "aanwijzing" and id "a1" give "vadsrijk.vondst.plek.aanwijzing.a1".
        return "vadsrijk.vondst.plek." + doel.replace(':', '.') + "." + id;
    }
}
