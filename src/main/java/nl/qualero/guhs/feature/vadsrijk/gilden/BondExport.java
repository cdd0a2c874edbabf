package nl.qualero.guhs.feature.vadsrijk.gilden;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.Instant;

import net.minecraft.server.MinecraftServer;

import nl.qualero.guhs.feature.vadsrijk.web.WebExport;

/**
 * Bondsranglijst als JSON voor de web-export. Alleen bonden met een geldige naam
 * en TAG komen erin. Spelersnamen bestaan hier helemaal niet.
 */
public final class BondExport {
    /**
     * Used both as the "lijst" field and as the file name, so the two always match.
     */
    public static final String LIJST = "bonden";

    private BondExport() {
    }

    public static JsonObject json(MinecraftServer s) {
        JsonObject o = new JsonObject();
        o.addProperty("lijst", LIJST);
        o.addProperty("naam", "Knuffelbonden");
        // KLOK milliseconds as an ISO-8601 UTC instant.
        o.addProperty("tijd", Instant.ofEpochMilli(BondXp.KLOK.getAsLong()).toString());
        // het hoogste bondslevel
        o.addProperty("cap", BondXp.MAX);
        JsonArray l = new JsonArray();
        // Skipped bonds leave no gap: if the second bond in ranglijst fails the filter, the third
        // gets place 2.
        int plek = 1; // doorlopend: telt alleen bonden die het filter halen
        for (Bond b : Bonden.get(s).ranglijst()) {
            // ongeldige naam of tag: overslaan
            if (!BondActies.NAAM.matcher(b.naam).matches()
                    || !BondActies.TAG.matcher(b.tag).matches()) continue;
            JsonObject r = new JsonObject();
            r.addProperty("plek", plek++);
            r.addProperty("naam", b.naam);
            // "waarde" holds the level; raw xp is exported separately.
            r.addProperty("waarde", b.level());
            r.addProperty("xp", b.xp);
            r.addProperty("tag", b.tag);
            r.addProperty("leden", b.leden.size());
            r.addProperty("kasteel", b.kasteel);
            l.add(r);
        }
        o.add("rijen", l);
        return o;
    }

    /** Schrijf de actuele lijst weg, geeft het doelpad terug. */
    public static String exporteer(MinecraftServer s) {
        WebExport.schrijf("hiscores/" + LIJST + ".json", json(s));
        // Must resolve the same relative path that schrijf was given, under WebExport.map().
        return WebExport.map().resolve("hiscores").resolve(LIJST + ".json").toString();
    }
}
