package nl.qualero.guhs.feature.dromen;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.feature.blub.BlubSnoes;
import nl.qualero.guhs.quest.GuhQuests;

/**
 * Welke droomstukjes een speler al gevonden heeft, en of de finale gehaald is.
 *
 * <p>Andere delen luisteren mee via {@link #luister} en krijgen bij elke verandering
 * een melding.</p>
 */
public final class DroomVoortgang {
    // Bewaard binnen de questdata van de speler.
    static final String KEY = "guhs_droom_voortgang";

    public enum Stukje {
        /**
         * The island names must match the ones in DroomStart.VOLGORDE.
         */
        LIEDJE("liedjes"),
        STER("sterren"),
        HERINNERING("herinnering"),
        BAD("badje"),
        DROOMZAND("molentje");

        /** Het eiland waar dit stukje bij hoort. */
        public final String eiland;

        Stukje(String eiland) {
            this.eiland = eiland;
        }

        /**
         * The lowercase enum name is the saved key, so renaming a constant loses stored progress.
         */
        public String id() {
            return name().toLowerCase(Locale.ROOT);
        }

        @Nullable
        public static Stukje van(String id) {
            for (Stukje s : values()) {
                if (s.id().equals(id)) {
                    return s;
                }
            }
            return null;
        }
    }

    /** Krijgen een melding bij elke verandering van de voortgang. */
    private static final List<BiConsumer<ServerPlayer, String>> LUISTERAARS = new CopyOnWriteArrayList<>();

    private DroomVoortgang() {
    }

    public static void luister(BiConsumer<ServerPlayer, String> luisteraar) {
        LUISTERAARS.add(luisteraar);
    }

    private static CompoundTag tag(ServerPlayer p) {
        CompoundTag saved = GuhQuests.saved(p);
        CompoundTag t = saved.getCompoundOrEmpty(KEY);
        // The compound is written back under KEY, so when the key was missing, writes to the
        // returned tag still end up in the saved data.
        saved.put(KEY, t);
        return t;
    }

    public static boolean heeft(ServerPlayer p, Stukje s) {
        return tag(p).getBooleanOr(s.id(), false);
    }

    /** Geeft een stukje; false als de speler het al had. */
    public static boolean geef(ServerPlayer p, Stukje s) {
        if (heeft(p, s)) {
            return false;
        }
        tag(p).putBoolean(s.id(), true);
        meld(p, s.id());
        return true;
    }

    public static int aantal(ServerPlayer p) {
        int n = 0;
        for (Stukje s : Stukje.values()) {
            n += heeft(p, s) ? 1 : 0;
        }
        return n;
    }

    public static boolean alleStukjes(ServerPlayer p) {
        return aantal(p) == Stukje.values().length;
    }

    /** Of de finale al gehaald is. */
    public static boolean finaleKlaar(ServerPlayer p) {
        return tag(p).getBooleanOr("finale", false);
    }

    /** Markeert de finale als klaar en Snoes als geholpen. */
    public static void zetFinale(ServerPlayer p) {
        if (!finaleKlaar(p)) {
            tag(p).putBoolean("finale", true);
            meld(p, "finale");
        }
        // Also runs when the finale was already done, so Snoes still gets set if that step had not
        // happened.
        snoesGeholpen(p);
    }

    /** Zet Snoes op geholpen; alleen de eerste keer wordt dat gemeld. */
    public static void snoesGeholpen(ServerPlayer p) {
        if (!BlubSnoes.heeft(p)) {
            BlubSnoes.zet(p, true);
            meld(p, "snoes");
        }
    }

    /** Wist alle droomvoortgang en zet Snoes terug. */
    public static void reset(ServerPlayer p) {
        // The whole compound goes, including "finale"; listeners receive "reset".
        GuhQuests.saved(p).remove(KEY);
        BlubSnoes.zet(p, false);
        meld(p, "reset");
    }

    /**
     * The message is a stukje id, or "finale", "snoes" or "reset".
     */
    private static void meld(ServerPlayer p, String wat) {
        for (BiConsumer<ServerPlayer, String> l : LUISTERAARS) {
            l.accept(p, wat);
        }
    }
}
