package nl.qualero.guhs.feature.erfenis;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

/**
 * Het kanaal voor de rest van GUHS: geef, neem en heb voorraad — bedragen
 * in Guhlden, goederen op hun id.
 */
public final class ErfenisEconomie {

    /** Het goed-id dat tegelijk Guhlden betekent. */
    public static final String GUHLDEN = "guhlden";

    private ErfenisEconomie() {}

    /**
     * Player bases are brought up to date through Erfenis.bijwerken before they are read or
     * changed; NPC bases are returned as stored.
     */
    @Nullable
    private static Base base(MinecraftServer s, UUID eigenaar) {
        Base b = ErfenisData.get(s).van(eigenaar);
        if (b != null && !b.npc) Erfenis.bijwerken(s, b, true);
        return b;
    }

    /**
     * Every change must end here: the data is marked dirty so it gets saved, and everyone viewing
     * the base gets the new state.
     */
    private static void klaar(MinecraftServer s, Base b) {
        ErfenisData.get(s).setDirty();
        Erfenis.syncKijkers(s, b);
    }

    /** Geef Guhlden (id {@link #GUHLDEN}) of een goed; retourneert wat erin paste. 0 zonder base. */
    public static int geef(MinecraftServer s, UUID eigenaar, String id, int n) {
        Base b = base(s, eigenaar);
        // A non-positive amount changes nothing and returns 0, but a player base has still been
        // updated by base().
        if (b == null || n <= 0) return 0;
        int erin;
        if (GUHLDEN.equals(id)) {
            erin = b.geefGuhlden(n);
        } else {
            Goed g = Goed.van(id);
            // An unknown goods id returns 0 without saving or syncing.
            if (g == null) return 0;
            erin = b.geefGoed(g, n);
        }
        klaar(s, b);
        return erin;
    }

    /** Wat er aan Guhlden of een goed voorradig is. */
    public static int heeft(MinecraftServer s, UUID eigenaar, String id) {
        Base b = base(s, eigenaar);
        if (b == null) return 0;
        if (GUHLDEN.equals(id)) return b.guhlden;
        Goed g = Goed.van(id);
        return g == null ? 0 : b.heeft(g);
    }

    /**
     * Wat de base nu kan leveren: wat er al ligt, plus wat de gebouwen
     * met hun toegestane recepten maken.
     */
    public static Set<String> maakbaar(MinecraftServer s, UUID eigenaar) {
        Set<String> uit = new HashSet<>();
        Base b = base(s, eigenaar);
        if (b == null) return uit;

        // Wat er al ligt is altijd maakbaar.
        for (Goed g : Goed.values()) if (b.heeft(g) > 0) uit.add(g.id);

        // Wat de gebouwen nu maken, met hun bijproducten.
        for (Gebouw geb : b.gebouwen) {
            if (geb.level <= 0) continue;
            for (Recept r : Productie.recepten(geb.type)) {
                // A recipe counts when its minimum level is within the building's level and
                // Productie.magRecept allows it; the main product and every by-product are then
                // added.
                if (r.minLevel() <= Math.max(1, geb.level)
                        && Productie.magRecept(b, r)) {
                    uit.add(r.uit().id);
                    for (Goed bij : r.bij().keySet()) uit.add(bij.id);
                }
            }
        }
        return uit;
    }

    /** Neem Guhlden of een goed; true als het betaald kon worden. */
    public static boolean neem(MinecraftServer s, UUID eigenaar, String id, int n) {
        Base b = base(s, eigenaar);
        // Zero is allowed and counts as paid, so it still saves and syncs; only negative amounts
        // are refused.
        if (b == null || n < 0) return false;
        boolean ok;
        if (GUHLDEN.equals(id)) {
            // Check and subtract together, so this path never takes more Guhlden than are stored;
            // on failure nothing is saved or synced.
            ok = b.guhlden >= n;
            if (ok) b.guhlden -= n;
        } else {
            Goed g = Goed.van(id);
            ok = g != null && b.neemGoed(g, n);
        }
        if (ok) klaar(s, b);
        return ok;
    }

    /** Geven via de wereld. */
    public static int geef(ServerLevel level, UUID eigenaar, String id, int n) {
        return geef(level.getServer(), eigenaar, id, n);
    }
    /** Voorraad via de wereld. */
    public static int heeft(ServerLevel level, UUID eigenaar, String id) {
        return heeft(level.getServer(), eigenaar, id);
    }
    /** Betalen via de wereld. */
    public static boolean neem(ServerLevel level, UUID eigenaar, String id, int n) {
        return neem(level.getServer(), eigenaar, id, n);
    }

    /**
     * Boek een geleverde bestelling en meld het moment aan de eigenaar.
     * Teruggegeven: het totaal tot nu toe.
     */
    public static int bestellingGeleverd(MinecraftServer s, UUID eigenaar) {
        Base b = base(s, eigenaar);
        if (b == null) return 0;
        b.bestellingen++;
        klaar(s, b);
        // The moment carries the running total, e.g. the third delivery sends
        // "bestelling_geleverd:3".
        ErfenisMomenten.melding(s, eigenaar, "bestelling_geleverd:" + b.bestellingen);
        return b.bestellingen;
    }

    /** Hoeveel marktkarren het beste marktplein van de base toelaat. */
    public static int marktKarren(MinecraftServer s, UUID eigenaar) {
        // Reads without base(), so there is no bijwerken and this reflects the last stored state.
        Base b = ErfenisData.get(s).van(eigenaar);
        return b == null ? 0 : Productie.marktKarren(b.besteLevel(GebouwType.MARKTPLEIN));
    }

    /** Het level van de hoeve. */
    public static int hoeveLevel(MinecraftServer s, UUID eigenaar) {
        Base b = ErfenisData.get(s).van(eigenaar);
        return b == null ? 0 : b.hoeveLevel();
    }

    /** Tegenwaarde van een goed-id. 0 = onbekend. */
    public static double waarde(String id) {
        Goed g = Goed.van(id);
        return g == null ? 0.0 : g.waarde;
    }
}
