package nl.qualero.guhs.feature.vliegdroom;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.dromen.DroomEilanden;

import org.slf4j.Logger;

/**
 * De plekken van de vliegdroom, uit {@code vlieg_plekken.json}.
 */
public final class VliegPlekken {

    private static final Logger LOG = LogUtils.getLogger();

    /** Eén ring: middenpunt en straal. */
    public record Ring(Vec3 midden, double straal) {}

    /** Alles van de vliegdroom op één hoop. */
    public record Plekken(List<Ring> ringen, List<Vec3> stal, Vec3 terug, Vec3 pleinSteiger) {}

    /**
     * Read once on the first get() and never reloaded.
     */
    private static Plekken cache;

    private VliegPlekken() {}

    public static synchronized Plekken get() {
        if (cache == null) cache = lees();
        return cache;
    }

    private static Plekken lees() {
        try (InputStream in = VliegPlekken.class.getResourceAsStream("/data/guhs/dromen/vlieg_plekken.json")) {
            if (in != null) {
                return lees(JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                    .getAsJsonObject());
            }
        } catch (Exception e) {
            LOG.error("Vliegdroom: vlieg_plekken.json is broken: {}", e.toString());
        }
        // Reserveplekken als het bestand ontbreekt of stuk is
        return new Plekken(List.of(), List.of(new Vec3(0, 2, -14)), new Vec3(-6, 2, 14), new Vec3(12.5, 1, -17.5));
    }

    static Plekken lees(JsonObject o) {
        List<Ring> ringen = new ArrayList<>();
        // Each ring is [x, y, z, straal] in vlieg-island space.
        for (JsonElement e : o.getAsJsonArray("ringen")) {
            JsonArray a = e.getAsJsonArray();
            ringen.add(new Ring(new Vec3(a.get(0).getAsDouble(), a.get(1).getAsDouble(), a.get(2).getAsDouble()),
                a.get(3).getAsDouble()));
        }
        List<Vec3> stal = new ArrayList<>();
        for (JsonElement e : o.getAsJsonArray("stal")) stal.add(punt(e.getAsJsonArray()));
        // Returned as immutable lists.
        return new Plekken(List.copyOf(ringen), List.copyOf(stal),
            punt(o.getAsJsonArray("terug")), punt(o.getAsJsonArray("plein_steiger")));
    }

    private static Vec3 punt(JsonArray a) {
        return new Vec3(a.get(0).getAsDouble(), a.get(1).getAsDouble(), a.get(2).getAsDouble());
    }

    /** Een plek uit de vliegdroom-ruimte, naar de wereld. */
    public static Vec3 vlieg(Vec3 rel) {
        return DroomEilanden.wereld("vlieg", rel);
    }

    /** Een plek uit de pleinruimte, naar de wereld. */
    public static Vec3 plein(Vec3 rel) {
        return DroomEilanden.wereld("plein", rel);
    }

    /** Aankomstplek op het vliegeiland, in wereldcoördinaten. */
    public static Vec3 aankomst() {
        return vlieg(DroomEilanden.opzet("vlieg").aankomst().plek());
    }

    /** Waar de rookguh op 't plein je terugzet. */
    public static Vec3 pleinLanding() {
        // The +2 offset is on the z axis only.
        return plein(get().pleinSteiger()).add(0, 0, 2); // twee blokken voor de steiger
    }
}
