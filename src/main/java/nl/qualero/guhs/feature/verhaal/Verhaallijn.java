/*
 * Models one story line as a count of steps, with per-player progress in GuhQuests.saved under
 * keys that start with guhs_<id>_. A Builder gathers settings and callbacks, and its registreer
 * builds the line and adds it to Verhaallijnen. Reads of step, flags, counters and begonnen go to
 * the saved tag every time, so there is no cached copy to keep in step. Step changes go through
 * zet, which clamps, stores, tells listeners only about real changes and then always syncs the
 * client; verder is the guarded form that moves exactly one step. The text, needs and target
 * callbacks are evaluated with the player's current step.
 */
package nl.qualero.guhs.feature.verhaal;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiFunction;
import java.util.function.Function;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.feature.gids.VerhaalStand;
import nl.qualero.guhs.feature.wereld.Stappen;
import nl.qualero.guhs.quest.GuhQuests;

/**
 * Een verhaallijn: een reeks van {@link #stappen()} stappen die een speler één voor één zet, met
 * vlaggen en eenmalige dingen onderweg. De voortgang staat in de opgeslagen questdata van de
 * speler ({@link GuhQuests#saved}), onder sleutels {@code guhs_<id>_<wat>}: {@code stap},
 * {@code begonnen}, {@code v_<vlag>}, {@code e_<sleutel>} en {@code t_<teller>}.
 */
public final class Verhaallijn implements Stappen {
    /** Hoe de lijn voor een speler staat: de stap, zijn tekst, wat er nodig is, de beloningen en het doel. */
    public record Stand(int stap, String sleutel, List<VerhaalStand.Nodig> nodig,
                        List<VerhaalStand.Beloning> beloningen, @Nullable Doel doel) {}

    /** Hoort wanneer een speler een stap verder gaat. */
    @FunctionalInterface
    public interface StapLuisteraar {
        /**
         * Called after the new step is stored, so a listener reading stap(p) already sees nieuw.
         */
        void opStap(ServerPlayer p, int oud, int nieuw);
    }

    private final String id;
    private final String groep;
    private final int stappen;
    @Nullable private final String icoon;
    private final boolean doelregel;
    @Nullable private final String na;
    /**
     * Player and step to that step's text key; the builder default is the step as text, so step 2
     * gives "2".
     */
    private final BiFunction<ServerPlayer, Integer, String> sleutel;
    private final List<String> extraSleutels;
    /**
     * Unlike the other callbacks this one gets no step, so rewards can depend only on the player.
     */
    private final Function<ServerPlayer, List<VerhaalStand.Beloning>> beloningen;
    private final BiFunction<ServerPlayer, Integer, List<VerhaalStand.Nodig>> nodig;
    private final BiFunction<ServerPlayer, Integer, Doel> doel;
    /**
     * Copy-on-write lets a listener be added while zet is iterating; one added mid-iteration is
     * not called for that change.
     */
    private final List<StapLuisteraar> luisteraars = new CopyOnWriteArrayList<>();

    private Verhaallijn(Builder b) {
        this.id = b.id;
        this.groep = b.groep;
        this.stappen = b.stappen;
        this.icoon = b.icoon;
        this.doelregel = b.doelregel;
        this.na = b.na;
        this.sleutel = b.sleutel;
        // List.of copies the builder's array into an unmodifiable list and throws on null
        // elements.
        this.extraSleutels = List.of(b.extraSleutels);
        this.beloningen = b.beloningen;
        this.nodig = b.nodig;
        this.doel = b.doel;
    }

    public static Builder maak(String id, String groep) {
        return new Builder(id, groep);
    }

    /** Een beloning (een item-id) en of de speler hem al verdiende. */
    public static VerhaalStand.Beloning beloning(String item, boolean verdiend) {
        return new VerhaalStand.Beloning(item, verdiend);
    }

    /** Een beloning met een eigen tekst. */
    public static VerhaalStand.Beloning beloning(String item, String tekstKey, boolean verdiend) {
        return new VerhaalStand.Beloning(item, tekstKey, verdiend);
    }

    /** Wat een stap nodig heeft: welk item, hoeveel de speler heeft en hoeveel er moet. */
    public static VerhaalStand.Nodig nodig(String item, int heeft, int moet) {
        return new VerhaalStand.Nodig(item, heeft, moet);
    }

    /**
     * Als {@link #nodig(String, int, int)}; de tekst laat de gids weg, want die toont het item
     * zelf ({@link VerhaalStand.Nodig} heeft geen tekst).
     */
    public static VerhaalStand.Nodig nodig(String item, String tekstKey, int heeft, int moet) {
        return new VerhaalStand.Nodig(item, heeft, moet);
    }

    public String id() { return id; }
    public String groep() { return groep; }
    public int stappen() { return stappen; }
    @Nullable public String icoon() { return icoon; }
    /** Of de lijn een doelregel in beeld toont. */
    public boolean doelregel() { return doelregel; }
    /** De lijn die eerst klaar moet zijn, of null. */
    @Nullable public String na() { return na; }
    public List<String> extraSleutels() { return extraSleutels; }

    /** De opgeslagen sleutel {@code guhs_<id>_<wat>} van deze lijn. */
    private String sleutel(String wat) {
        // With id "tuin" and wat "stap" this gives guhs_tuin_stap.
        return "guhs_" + id + "_" + wat;
    }

    /** De stap waar de speler is (0 = nog niet begonnen, {@link #stappen()} = klaar). */
    @Override
    public int stap(ServerPlayer p) {
        // Nothing stored reads as 0, so a new player and a wiped line both start at step 0.
        return GuhQuests.saved(p).getIntOr(sleutel("stap"), 0);
    }

    /** Zet de speler een stap verder, alleen als hij nu bij {@code stap} is. */
    @Override
    public boolean verder(ServerPlayer p, int stap) {
        // The stap argument is a guard: a stale or repeated call returns false. With stappen 3 and
        // the player on 2, verder(p, 2) moves to 3, and verder(p, 3) then fails because the line
        // is done.
        if (stap(p) != stap || stap >= stappen) return false;
        zet(p, stap + 1);
        return true;
    }

    /** Zet de speler op {@code stap} (afgekapt op 0..stappen); true als zijn stap daarmee veranderde. */
    public boolean zet(ServerPlayer p, int stap) {
        int oud = stap(p);
        // With stappen 3, zet(p, 5) stores 3 and zet(p, -1) stores 0.
        int nieuw = Math.max(0, Math.min(stappen, stap));
        // The value is written even when it did not change.
        GuhQuests.saved(p).putInt(sleutel("stap"), nieuw);
        if (nieuw != oud) for (StapLuisteraar l : luisteraars) l.opStap(p, oud, nieuw);
        // Runs on every call, also when nothing changed, and sends every line's step.
        VerhaalSync.sync(p);
        return nieuw != oud;
    }

    /** Wist alle voortgang, vlaggen en eenmalige dingen van de speler op deze lijn. */
    public void wis(ServerPlayer p) {
        CompoundTag saved = GuhQuests.saved(p);
        // Iterating a copy lets keys be removed from the tag inside the loop without disturbing
        // the iteration.
        for (String key : List.copyOf(saved.keySet())) {
            // Removing the stap key here bypasses zet, so no listener is called and the client is
            // not synced.
            if (key.equals(sleutel("stap")) || key.equals(sleutel("begonnen")) || key.startsWith(sleutel("v_"))
                    || key.startsWith(sleutel("e_")) || key.startsWith(sleutel("t_"))) saved.remove(key);
        }
    }

    /** Begint de lijn voor de speler (hij blijft op stap 0 tot hij verder gaat); false als hij al begonnen was. */
    public boolean begin(ServerPlayer p) {
        // begonnen is also true from step 1 on, so begin returns false for a player already past
        // step 0.
        if (begonnen(p)) return false;
        GuhQuests.saved(p).putBoolean(sleutel("begonnen"), true);
        return true;
    }

    /** Is de lijn aan de beurt: zonder voorganger altijd, anders zodra die klaar is. */
    public boolean aanDeBeurt(ServerPlayer p) {
        if (na == null) return true;
        Verhaallijn vorige = Verhaallijnen.van(na);
        // A predecessor id that is not registered counts as done, so the line is then available.
        return vorige == null || vorige.klaar(p);
    }

    /** Een teller van de lijn (0 als hij er nog niet is). */
    public int teller(ServerPlayer p, String naam) {
        return GuhQuests.saved(p).getIntOr(sleutel("t_" + naam), 0);
    }

    public void teller(ServerPlayer p, String naam, int waarde) {
        // Any int is stored as given; there is no clamp or minimum.
        GuhQuests.saved(p).putInt(sleutel("t_" + naam), waarde);
    }

    public boolean begonnen(ServerPlayer p) {
        // A player moved forward by zet counts as started even without the begonnen flag.
        return stap(p) > 0 || GuhQuests.saved(p).getBooleanOr(sleutel("begonnen"), false);
    }

    public boolean klaar(ServerPlayer p) {
        // Any stored value at or above stappen counts as done.
        return stap(p) >= stappen;
    }

    public boolean vlag(ServerPlayer p, String naam) {
        return GuhQuests.saved(p).getBooleanOr(sleutel("v_" + naam), false);
    }

    public void vlag(ServerPlayer p, String naam, boolean aan) {
        // Turning a flag off removes its key; a missing key reads as false just like a stored
        // false.
        if (aan) GuhQuests.saved(p).putBoolean(sleutel("v_" + naam), true);
        else GuhQuests.saved(p).remove(sleutel("v_" + naam));
    }

    /** True de eerste keer voor deze sleutel, daarna nooit meer. */
    @Override
    public boolean eenmalig(ServerPlayer p, String sleutel) {
        CompoundTag saved = GuhQuests.saved(p);
        // The first call finds no mark, stores one and returns true; every later call for the same
        // key finds it and returns false, until wis removes it.
        if (saved.getBooleanOr(sleutel("e_" + sleutel), false)) return false;
        saved.putBoolean(sleutel("e_" + sleutel), true);
        return true;
    }

    /** De tekstsleutel van de stap waar de speler is. */
    public String sleutel(ServerPlayer p) {
        // At the done step the callback gets stappen itself, so it must handle stappen + 1 values,
        // 0 through stappen.
        return sleutel.apply(p, stap(p));
    }

    public List<VerhaalStand.Beloning> beloningen(ServerPlayer p) {
        return beloningen.apply(p);
    }

    public List<VerhaalStand.Nodig> nodig(ServerPlayer p) {
        return nodig.apply(p, stap(p));
    }

    /** Waar de huidige stap heen wijst, of null. */
    @Nullable
    public Doel doel(ServerPlayer p) {
        return doel.apply(p, stap(p));
    }

    /** Hoe de lijn nu voor de speler staat. */
    public Stand stand(ServerPlayer p) {
        // Each part reads the stored step again, so the parts agree only if the callbacks do not
        // change the step meanwhile.
        return new Stand(stap(p), sleutel(p), nodig(p), beloningen(p), doel(p));
    }

    /** Hoort voortaan elke stap verder. */
    public void opStap(StapLuisteraar l) {
        luisteraars.add(l);
    }

    /** Bouwt een verhaallijn. */
    public static final class Builder {
        private final String id;
        private final String groep;
        private int stappen = 1;
        @Nullable private String icoon;
        private boolean doelregel;
        @Nullable private String na;
        /**
         * Default text key: the step number as text.
         */
        private BiFunction<ServerPlayer, Integer, String> sleutel = (p, stap) -> String.valueOf(stap);
        private String[] extraSleutels = new String[0];
        private Function<ServerPlayer, List<VerhaalStand.Beloning>> beloningen = p -> List.of();
        private BiFunction<ServerPlayer, Integer, List<VerhaalStand.Nodig>> nodig = (p, stap) -> List.of();
        /**
         * Default: no target for any step.
         */
        private BiFunction<ServerPlayer, Integer, Doel> doel = (p, stap) -> null;

        private Builder(String id, String groep) {
            this.id = id;
            this.groep = groep;
        }

        /**
         * No check here: with stappen 0, every player counts as done from the start, since 0 >= 0.
         */
        public Builder stappen(int stappen) { this.stappen = stappen; return this; }
        public Builder icoon(String icoon) { this.icoon = icoon; return this; }
        public Builder doelregel(boolean doelregel) { this.doelregel = doelregel; return this; }
        public Builder na(String lijn) { this.na = lijn; return this; }
        public Builder sleutel(BiFunction<ServerPlayer, Integer, String> sleutel) { this.sleutel = sleutel; return this; }
        /**
         * Cloning keeps later changes to the caller's array out of the builder.
         */
        public Builder extraSleutels(String... sleutels) { this.extraSleutels = sleutels.clone(); return this; }
        public Builder beloningen(Function<ServerPlayer, List<VerhaalStand.Beloning>> beloningen) { this.beloningen = beloningen; return this; }
        public Builder nodig(BiFunction<ServerPlayer, Integer, List<VerhaalStand.Nodig>> nodig) { this.nodig = nodig; return this; }
        public Builder doel(BiFunction<ServerPlayer, Integer, Doel> doel) { this.doel = doel; return this; }

        /** Maakt de lijn en meldt hem aan onder zijn id. */
        public Verhaallijn registreer() {
            Verhaallijn l = new Verhaallijn(this);
            // The constructor is private, so registreer is the only way to build a line and every
            // built line is also registered.
            Verhaallijnen.registreer(l);
            return l;
        }
    }
}
