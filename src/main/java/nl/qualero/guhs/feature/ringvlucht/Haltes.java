/*
 * Loads the ringvlucht stops from a bundled JSON resource once, when the class is first
 * initialised, into the immutable list ALLE and the camp Rookguh position, and answers lookups and
 * progress checks against that list. Each Halte derives its chapter, story line, dimension and
 * translation key from its own fields. van finds a stop by id, and bereikt and klaar combine Ring,
 * Sluiers and Verhaallijn to judge a player's progress. A missing resource or an IOException ends
 * class initialisation with an IllegalStateException, so nothing here can be used without the
 * file.
 */
package nl.qualero.guhs.feature.ringvlucht;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

import nl.qualero.guhs.feature.ring.Ring;
import nl.qualero.guhs.feature.verhaal.Sluiers;
import nl.qualero.guhs.feature.verhaal.Verhaallijn;

/**
 * De haltes van de ringvlucht. De haltes en hun ingangen staan in
 * data/guhs/ringvlucht/haltes.json, die gemaakt wordt door tools/make_resources.py.
 */
public final class Haltes {

    private static final String PAD = "/data/guhs/ringvlucht/haltes.json";
    public static final String GOUW = "gouw";
    public static final String AANLEG = "aanleg";

    /**
     * Filled from each entry in "ingangen": the position comes from "plek", and dx and dz come
     * from the first two numbers of "richting".
     */
    public record Ingang(BlockPos plek, int dx, int dz) {}

    public record Halte(
            String id,
            String lijn,
            String structuur,
            @Nullable BlockPos rookguh,
            List<Ingang> ingangen,
            int afstand) {

        /** Het hoofdstuk van deze halte. */
        public int hoofdstuk() {
            // "ring_sausuman" is fixed at chapter 7. Any other line takes its last character as a
            // digit, so a line ending in '3' gives 3. The result is 0 to 9 only when that
            // character is a digit.
            return lijn.equals("ring_sausuman") ? 7
                    : lijn.charAt(lijn.length() - 1) - '0';
        }

        public Verhaallijn verhaallijn() {
            return Ring.lijn(hoofdstuk());
        }

        public ResourceKey<Level> dimensie() {
            return Ring.dimensie(structuur);
        }

        public String naamKey() {
            return "gui.guhs.ringvlucht.plek." + id;
        }
    }

    /**
     * Stops keep the order they have in the JSON array, and van returns the first one whose id
     * matches.
     */
    public static final List<Halte> ALLE;
    /** De plek van de Rookguh in het Kamp. */
    public static final BlockPos KAMP_ROOKGUH;

    static {
        // Runs once when the class is initialised. Any exception thrown here makes the class
        // unusable for the rest of the run.
        try (InputStream in = Haltes.class.getResourceAsStream(PAD)) {
            if (in == null) {
                throw new IllegalStateException("ringvlucht: " + PAD + " is missing"
                        + " (run tools/make_resources.py)");
            }
            JsonObject root = JsonParser.parseReader(
                    new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            List<Halte> alle = new ArrayList<>();
            for (JsonElement e : root.getAsJsonArray("haltes")) {
                JsonObject o = e.getAsJsonObject();
                List<Ingang> ingangen = new ArrayList<>();
                for (JsonElement i : o.getAsJsonArray("ingangen")) {
                    JsonObject io = i.getAsJsonObject();
                    JsonArray r = io.getAsJsonArray("richting");
                    ingangen.add(new Ingang(blok(io.getAsJsonArray("plek")),
                            r.get(0).getAsInt(), r.get(1).getAsInt()));
                }
                // A missing "rookguh" key and an explicit JSON null both give a stop without a
                // Rookguh position.
                JsonElement rook = o.get("rookguh");
                alle.add(new Halte(
                        o.get("id").getAsString(),
                        o.get("lijn").getAsString(),
                        o.get("structuur").getAsString(),
                        (rook == null || rook.isJsonNull()) ? null : blok(rook.getAsJsonArray()),
                        List.copyOf(ingangen),
                        o.get("afstand").getAsInt()));
            }
            // Assigned only after every entry has parsed, so a bad entry leaves no partial list
            // behind.
            ALLE = List.copyOf(alle);
            KAMP_ROOKGUH = blok(root.getAsJsonArray("kamp_rookguh"));
        } catch (IOException e) {
            throw new IllegalStateException("ringvlucht: can't read " + PAD, e);
        }
    }

    /**
     * Reads the first three numbers of the array as x, y and z, and ignores any further elements.
     */
    private static BlockPos blok(JsonArray a) {
        return new BlockPos(a.get(0).getAsInt(), a.get(1).getAsInt(), a.get(2).getAsInt());
    }

    private Haltes() {}

    /** De halte met dit id, of null. */
    @Nullable
    public static Halte van(@Nullable String id) {
        // Linear scan over ALLE. A null id never matches, because String.equals(null) is false, so
        // it returns null.
        for (Halte h : ALLE) {
            if (h.id().equals(id)) {
                return h;
            }
        }
        return null;
    }

    /** Heeft de speler deze halte bereikt? */
    public static boolean bereikt(ServerPlayer p, Halte h) {
        if (h.id().equals(GOUW)) {
            return Ring.begonnen(p);
        }
        if (h.id().equals(AANLEG)) {
            return Ring.lijn(4).klaar(p)
                    && Sluiers.open(p, h.structuur());
        }
        return Ring.bereikt(p, h.hoofdstuk()) && Sluiers.open(p, h.structuur());
    }

    /** Is de verhaallijn van deze halte klaar? */
    public static boolean klaar(ServerPlayer p, Halte h) {
        return h.verhaallijn().klaar(p);
    }
}
