/*
 * Reads the bath route from a bundled JSON resource into a record holding the start point, route
 * points, stops, and the Snoes and bath positions, all relative to the island. get parses the file
 * on the first successful call and then returns the cached record. lees builds the record from the
 * JSON object, and stopBij finds the stop at a given route index.
 */
package nl.qualero.guhs.feature.droombadje;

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

import javax.annotation.Nullable;

import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

/**
 * De route van het droombadje, gelezen uit {@code badje_route.json}; de
 * posities zijn relatief aan het eiland.
 */
public record BadjeOpzet(
        Vec3 start, List<Vec3> route, List<Stop> stops, Vec3 snoes, Vec3 bad) {

    private static final Logger LOG = LogUtils.getLogger();

    /**
     * Een stop: bij routepunt {@code index} ligt een {@code spulletje}, en
     * {@code hover} is waar het badje bij die stop hangt.
     */
    public record Stop(BadspulletjeBlock.Soort soort, int index,
                       Vec3 spulletje, Vec3 hover) {}

    /**
     * Stays null until a load succeeds, so a missing or broken file makes every get call try to
     * read it again.
     */
    @Nullable
    private static BadjeOpzet cache;

    @Nullable
    public static synchronized BadjeOpzet get() {
        if (cache == null) {
            try (InputStream in = BadjeOpzet.class
                    .getResourceAsStream("/data/guhs/dromen/badje_route.json")) {
                if (in != null) {
                    cache = lees(JsonParser.parseReader(
                            new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject());
                }
            } catch (Exception e) {
                // Any exception from reading or from lees, such as a missing key or a wrong type,
                // is logged, and get then returns null.
                LOG.error("Wolkenbadje: badje_route.json is broken: {}", e.toString());
            }
        }
        return cache;
    }

    public static BadjeOpzet lees(JsonObject o) {
        List<Vec3> route = new ArrayList<>();
        // Each route entry is an [x, y, z] array.
        for (JsonElement e : o.getAsJsonArray("route")) {
            route.add(punt(e.getAsJsonArray()));
        }
        java.util.List<Stop> stops = new ArrayList<>();
        for (JsonElement e : o.getAsJsonArray("stops")) {
            JsonObject s = e.getAsJsonObject();
            // index refers to a position in the route list, which is how stopBij and the ride
            // connect a stop to a route point.
            stops.add(new Stop(
                    BadspulletjeBlock.Soort.van(s.get("soort").getAsString()),
                    s.get("index").getAsInt(),
                    punt(s.getAsJsonArray("spulletje")),
                    punt(s.getAsJsonArray("hover"))));
        }
        // List.copyOf stores unmodifiable copies of both lists.
        return new BadjeOpzet(punt(o.getAsJsonArray("start")), List.copyOf(route), List.copyOf(stops),
                punt(o.getAsJsonArray("snoes")), punt(o.getAsJsonArray("bad")));
    }

    /** De stop die bij precies dit routepunt hoort, of null. */
    @Nullable
    public Stop stopBij(int index) {
        // Linear scan returning the first stop with this index, or null when the route point is
        // not a stop.
        for (Stop s : stops) {
            if (s.index() == index) return s;
        }
        return null;
    }

    private static Vec3 punt(JsonArray a) {
        // Only the first three elements are read; extra elements are ignored and fewer than three
        // throw.
        return new Vec3(a.get(0).getAsDouble(), a.get(1).getAsDouble(), a.get(2).getAsDouble());
    }
}
