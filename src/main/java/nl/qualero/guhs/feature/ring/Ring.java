/*
 * Story progress is derived, not stored. Each chapter is a Verhaallijn that lijn looks up or
 * builds lazily, and hoofdstuk finds the first unfinished chapter. begonnen, klaar and
 * magDoorPortaal each ask a single chapter's line, while bereikt, opReis and Sam build on
 * hoofdstuk and klaar. Rest points go through Rustpunten under the kind RUST, and wis clears all
 * lines and the rest point together.
 */
package nl.qualero.guhs.feature.ring;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.barbecuether.BarbecuetherFeature;
import nl.qualero.guhs.feature.verhaal.Rustpunten;
import nl.qualero.guhs.feature.verhaal.Verhaallijn;
import nl.qualero.guhs.feature.verhaal.Verhaallijnen;
import nl.qualero.guhs.world.ModDimensions;

/**
 * Het ringverhaal: zes hoofdstukken, elk een verhaallijn ({@code ring_h1} t/m {@code ring_h6}),
 * en de zijlijn {@code ring_sausuman} als hoofdstuk 7. Hier staat waar de speler in het verhaal
 * is, waar hij mag komen en zijn rustpunt onderweg.
 */
public final class Ring {

    /** Groep van de ringlijnen. */
    public static final String GROEP = "ring";
    /** De zijlijn, als hoofdstuk 7. */
    public static final String SAUSUMAN = "ring_sausuman";
    /** Het laatste hoofdstuk van het verhaal zelf. */
    public static final int HOOFDSTUKKEN = 6;
    /** Stappen per hoofdstuk. */
    static final int STAPPEN = 10;
    /** Rustpunten-soort van de reis. */
    public static final String RUST = "ring";

    /**
     * Indexed directly by chapter number: slot 0 is unused, 1 to 6 are the chapters and 7 is
     * Sausuman, giving a size of HOOFDSTUKKEN + 2 = 8.
     */
    private static final Verhaallijn[] LIJNEN = new Verhaallijn[HOOFDSTUKKEN + 2];

    private Ring() {}

    /** De lijn van hoofdstuk {@code n} (1 t/m 6, 7 = Sausuman); maakt de lijnen de eerste keer. */
    public static synchronized Verhaallijn lijn(int n) {
        // Only 1 to 7 are valid; 0 or 8 throws. synchronized stops two threads from building the
        // same line at once.
        if (n < 1 || n > HOOFDSTUKKEN + 1) throw new IllegalArgumentException("ring chapter " + n);
        if (LIJNEN[n] == null) {
            String id = n == HOOFDSTUKKEN + 1 ? SAUSUMAN : "ring_h" + n;
            // A line already registered under this id is reused. Only when the lookup gives null
            // is a new one built.
            Verhaallijn l = Verhaallijnen.van(id);
            if (l == null) {
                // Each chapter follows the one before; Sausuman opens after chapter 6.
                Verhaallijn.Builder b = Verhaallijn.maak(id, GROEP).stappen(STAPPEN);
                // For example, n = 3 follows ring_h2, n = 7 (Sausuman) follows ring_h6, and
                // chapter 1 gets no predecessor.
                if (n > 1) b = b.na(n == HOOFDSTUKKEN + 1 ? "ring_h" + HOOFDSTUKKEN : "ring_h" + (n - 1));
                l = b.registreer();
            }
            LIJNEN[n] = l;
        }
        return LIJNEN[n];
    }

    /** Maakt alle ringlijnen aan, zodat ze bij naam te vinden zijn. */
    static void registreer() {
        for (int i = 1; i <= HOOFDSTUKKEN + 1; i++) lijn(i);
    }

    /** Is de speler aan het verhaal begonnen? */
    public static boolean begonnen(ServerPlayer p) {
        return lijn(1).begonnen(p);
    }

    /** Het hoofdstuk waar de speler is: 0 voor het begin, 1 t/m 6, en 7 als alles klaar is. */
    public static int hoofdstuk(ServerPlayer p) {
        // A player who hasn't begun gets 0. Otherwise the first chapter whose line isn't klaar is
        // returned, so chapters 1 and 2 done gives 3. Sausuman is never checked, so 7 means only
        // that chapters 1 to 6 are done.
        if (!begonnen(p)) return 0;
        for (int i = 1; i <= HOOFDSTUKKEN; i++) {
            if (!lijn(i).klaar(p)) return i;
        }
        return HOOFDSTUKKEN + 1;
    }

    /** Heeft de speler hoofdstuk {@code n} bereikt? */
    public static boolean bereikt(ServerPlayer p, int n) {
        // begonnen is checked first, so bereikt(p, 0) is false for a player who hasn't begun, even
        // though hoofdstuk returns 0.
        return begonnen(p) && hoofdstuk(p) >= n;
    }

    /** Is het hele verhaal (hoofdstuk 6) klaar? */
    public static boolean klaar(ServerPlayer p) {
        // Only chapter 6's line is consulted, not chapters 1 to 5 or Sausuman.
        return lijn(HOOFDSTUKKEN).klaar(p);
    }

    /** Is de speler onderweg: begonnen en nog niet klaar? */
    public static boolean opReis(ServerPlayer p) {
        return begonnen(p) && !klaar(p);
    }

    /** Het portaal naar de Barbecuether gaat open als hoofdstuk 1 klaar is. */
    public static boolean magDoorPortaal(ServerPlayer p) {
        return lijn(1).klaar(p);
    }

    /** De wereld van een structuur van het verhaal: de Gouw ligt in de Guhmension, de rest in de Barbecuether. */
    public static ResourceKey<Level> dimensie(String structuur) {
        // A plain substring test. Any structure id containing "gouw" maps to GUHMENSION; every
        // other id, unknown ones included, maps to BARBECUETHER.
        return structuur.contains("gouw") ? ModDimensions.GUHMENSION : BarbecuetherFeature.BARBECUETHER;
    }

    /** Zet het rustpunt van de reis. */
    public static void rustpunt(ServerPlayer p, Vec3 plek, float yaw) {
        // The rest point is stored with the player's current dimension, so it leads back to
        // whichever world it was set in.
        Rustpunten.zet(p, RUST, p.level().dimension(), plek, yaw);
    }

    /** Het rustpunt van de reis, of null. */
    @Nullable
    public static Rustpunten.Punt rustpunt(ServerPlayer p) {
        return Rustpunten.van(p, RUST);
    }

    /** Zet het hele verhaal voor deze speler terug op nul. */
    public static void wis(ServerPlayer p) {
        // Clears Sausuman (7) as well as chapters 1 to 6.
        for (int i = 1; i <= HOOFDSTUKKEN + 1; i++) lijn(i).wis(p);
        Rustpunten.wis(p, RUST);
    }

    /** Wie op reis is, laten de Ender Mika's met rust. */
    public static boolean onzichtbaarVoorMikas(Player p) {
        // Only a server player can count as on the journey; a client-side Player always gives
        // false.
        return p instanceof ServerPlayer sp && opReis(sp);
    }
}
