/*
 * Loads chess puzzles once from a bundled JSON resource and hands them out by 1-based number. Each
 * JSON object becomes an immutable record holding a piece list (a letter followed by a square),
 * the white move to find and, for two-move puzzles, black's reply and the mating move. The parsed
 * list is cached in a static field, so every later call to alle, aantal or van reuses it. bord
 * turns the piece list into a 64-cell array for the move rules.
 */
package nl.qualero.guhs.feature.vadsrijk.zone9.spelen.schaak;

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

/**
 * Een schaakpuzzel: de stukken op het bord, de zet die wit moet vinden ("zet"),
 * bij twee zetten het zwarte antwoord ("antwoord") en de matzet ("mat").
 */
public record Puzzel(
        int nr,
        int n,
        List<String> stukken,
        String zet,
        @Nullable String antwoord,
        @Nullable String mat
) {
    private static final String BESTAND = "/data/guhs/vadsrijk_z9/schaak.json";

    /**
     * Stays null until a load has finished completely, so a load that throws leaves it null and
     * the next call tries again.
     */
    private static List<Puzzel> alle;

    /** Het bord als 64 letters; 0 = leeg. */
    public char[] bord() {
        // Cells without a piece keep char 0; if two pieces name the same square, the later one
        // overwrites the earlier.
        char[] b = new char[64];
        for (String s : stukken) b[Schaakregels.vak(s.substring(1))] = s.charAt(0);
        return b;
    }

    /**
     * Synchronized so that concurrent first callers parse the file only once.
     */
    public static synchronized List<Puzzel> alle() {
        if (alle != null) return alle;
        List<Puzzel> l = new ArrayList<>();
        try (InputStream in = Puzzel.class.getResourceAsStream(BESTAND)) {
            if (in == null) throw new IllegalStateException("missing " + BESTAND);
            // Expects a JSON array at the top level; "antwoord" and "mat" are optional and become
            // null when absent.
            for (JsonElement e : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonArray()) {
                JsonObject o = e.getAsJsonObject();
                List<String> st = new ArrayList<>();
                o.getAsJsonArray("stukken").forEach(x -> st.add(x.getAsString()));
                l.add(new Puzzel(o.get("nr").getAsInt(), o.get("n").getAsInt(), List.copyOf(st),
                        o.get("zet").getAsString(),
                        o.has("antwoord") ? o.get("antwoord").getAsString() : null,
                        o.has("mat") ? o.get("mat").getAsString() : null));
            }
        } catch (IOException ex) {
            throw new IllegalStateException(BESTAND, ex);
        }
        alle = List.copyOf(l);
        return alle;
    }

    /**
     * The first call to this method triggers the file load.
     */
    public static int aantal() { return alle().size(); }

    /** nr in 1..aantal(). */
    public static Puzzel van(int nr) { return alle().get(nr - 1); }
}
