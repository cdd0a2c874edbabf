/*
 * Registers two click handlers in SpelBlok.KLIKS: a mirror click picks the nearest numbered mirror
 * spot and toggles a timed outfit effect, and a flag click starts a timed climb task. The chosen
 * outfit index is kept in the player's day data under "pak", so a second click on the same mirror
 * can recognise it and take the outfit off. The climb is a Z9Taak subclass whose stap runs each
 * tick, only counts the top after the box spot was reached, and records its tick count on the
 * boards and as personal best. init must run before clicks arrive, or these block kinds have no
 * handler.
 */
package nl.qualero.guhs.feature.vadsrijk.zone9.spelen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.zone9.spelen.kern.SpelBlok;
import nl.qualero.guhs.feature.vadsrijk.zone9.spelen.kern.Z9Dag;
import nl.qualero.guhs.feature.vadsrijk.zone9.spelen.kern.Z9Effect;
import nl.qualero.guhs.feature.vadsrijk.zone9.spelen.kern.Z9Plek;
import nl.qualero.guhs.feature.vadsrijk.zone9.spelen.kern.Z9Stop;
import nl.qualero.guhs.feature.vadsrijk.zone9.spelen.kern.Z9Taak;
import nl.qualero.guhs.feature.vadsrijk.zone9.spelen.potje.Borden;

/**
 * De kast: bij de spiegels trek je een pak aan (of weer uit), en met de klimvlag start je
 * een klim op tijd, eerst langs de doos en dan naar de top.
 */
public final class Z9Kast {

    /** Hoe lang een pak aanblijft, in tikken. */
    public static final int PAKTIJD = 6000;

    /** Maximale klimtijd in tikken. */
    public static final int KLIMTIJD = 4800;

    /** Een pak: naam, de dingen die je draagt en de verfkleur. */
    record Pak(String naam, List<List<String>> dingen, int verf) {

    }

    /**
     * Order matters: mirror k (counting from 1) selects index k-1, and that index is saved in
     * player data, so reordering changes which outfit a saved index means.
     */
    static final List<Pak> PAKKEN = List.of(
            new Pak("keizerlijk", List.of(List.of("kaap:knuffelorde"),
                    List.of("accessoire:kristaltiara")), 0xC83A4A),
            new Pak("kwakkend", List.of(List.of("leen:snavel", "accessoire:oortjes"),
                    List.of("leen:zwanenvleugels", "vleugel:pluis")), 0xF4E06A),
            new Pak("zwierig", List.of(List.of("kaap:sterren"),
                    List.of("leen:guhbinhoed", "accessoire:feestmuts"),
                    List.of("leen:linkerlaarzen")), 0x3F6FD0),
            new Pak("eerlijk", List.of(List.of("leen:onderbroek", "accessoire:strikje"),
                    List.of("leen:naamkaartje")), 0xFFC8D8),
            new Pak("belegen", List.of(List.of("kaap:honingraat"),
                    List.of("accessoire:honingkroon")), 0xF2C04A),
            new Pak("geleerd", List.of(List.of("kaap:reis"),
                    List.of("leen:slaapmuts", "accessoire:lampionspeld")), 0x5A4636),
            new Pak("kikkerlijk", List.of(List.of("leen:papierenkroon", "accessoire:paddenhoedje"),
                    List.of("kaap:mos")), 0x6CC85A));

    private Z9Kast() {}

    static void init() {
        SpelBlok.KLIKS.put(SpelBlok.Soort.PASKAART, (p, pos, st) -> spiegel(p, pos));
        SpelBlok.KLIKS.put(SpelBlok.Soort.KLIMVLAG, (p, pos, st) -> klim(p));
    }

    /** De spiegel waar je dichtstbij klikt kiest het pak. */
    static void spiegel(ServerPlayer p, BlockPos pos) {
        // One spot id per outfit, from "z9_10_spiegel_1" up to the list size, so a position in ids
        // equals the outfit index.
        List<String> ids = new ArrayList<>();
        for (int k = 1; k <= PAKKEN.size(); k++) {
            ids.add("z9_10_spiegel_" + k);
        }
        // Only spots within 6 of the clicked block's bottom centre qualify; with none, id is null
        // and the click does nothing.
        String id = Z9Plek.dichtst(Vec3.atBottomCenterOf(pos), 6, ids);
        if (id != null) {
            draag(p, ids.indexOf(id));
        }
    }

    /** Pak aan, of weer uit met dezelfde spiegel. */
    public static boolean draag(ServerPlayer p, int i) {
        // Outfits stay locked until the day step "z9_gh1_niets" is passed.
        if (!Z9Dag.na(p, "z9_gh1_niets")) {
            Z9Taak.balk(p, "pak.nog");
            return false;
        }
        Pak k = PAKKEN.get(i);
        // Same index while a "pak" effect runs takes it off; a different index falls through,
        // overwrites the stored index and starts the new outfit.
        if (Z9Effect.heeft(p, "pak") && Z9Dag.data(p).getIntOr("pak", -1) == i) {
            Z9Effect.stop(p, "pak", Z9Stop.ZELF);
            return true;
        }
        Z9Dag.data(p).putInt("pak", i);
        Z9Effect.stop(p, "zwaan", Z9Stop.ZELF); // niet tegelijk met een ander pak
        // The anonymous subclass shows "pak.uit" after the normal removal, for every stop reason,
        // including expiry after PAKTIJD.
        Z9Effect.start(p, new Z9Leen("pak", PAKTIJD, k.dingen(), k.verf()) {
            @Override
            protected void uit(ServerPlayer x, Z9Stop r) {
                super.uit(x, r);
                Z9Taak.balk(x, "pak.uit");
            }
        });
        Z9Dag.gespeeld(p, "passpiegel");
        Z9Taak.geluid(p, SoundEvents.ARMOR_EQUIP_LEATHER, 1.0F, 1.2F);
        Z9Taak.zeg(p, "pak.aan", Component.translatable("vadsrijk.z9spelen.pak." + k.naam()));
        Z9Taak.balk(p, "pak.zin." + k.naam());
        return true;
    }

    /** Start de klim. */
    public static boolean klim(ServerPlayer p) {
        // Whether the climb may begin is decided by Z9Taak.start; its answer goes back to the
        // click.
        return Z9Taak.start(p, new Klim());
    }

    /** De klim: eerst langs de doos, dan naar de top, binnen de klimtijd. */
    static final class Klim extends Z9Taak {
        /**
         * Becomes true once the player comes within 2.6 of the box spot and stays true for the
         * rest of this climb.
         */
        private boolean doos;

        Klim() {
            super("klim", Z9Plek.nodig("z9_10_klim_start"), 45);
        }

        @Override
        protected void begin(ServerPlayer p) {
            zeg(p, "klim.uitleg");
        }

        @Override
        protected boolean stap(ServerPlayer p) {
            // The bar refreshes at tik 0, 20, 40 and so on, naming the current goal and the time
            // so far.
            if (tik % 20 == 0) {
                balk(p, doos ? "klim.lint" : "klim.doos", tijd(tik));
            }
            if (!doos && Z9Plek.bij(p.position(), "z9_10_klim_doos", 2.6)) {
                doos = true;
                geluid(p, SoundEvents.NOTE_BLOCK_BELL, 0.8F, 1.2F);
            }
            // Checked after the box test, so reaching the box and the top in the same tick still
            // finishes.
            if (doos && Z9Plek.bij(p.position(), "z9_10_klim_top", 2.4)) {
                return true;
            }
            // Past 4800 ticks the task stops itself with ZELF; false is still returned so it never
            // counts as finished.
            if (tik > KLIMTIJD) {
                balk(p, "klim.tijd");
                Z9Taak.stop(p, Z9Stop.ZELF);
            }
            return false;
        }

        @Override
        protected void klaar(ServerPlayer p, Z9Stop r) {
            // Only a finished climb is recorded; a time-out or other stop leaves boards and best
            // time untouched.
            if (r == Z9Stop.KLAAR) {
                Borden.zet(p, "klim", tik);
                boolean best = Z9Dag.record(p, "klim", tik, true);
                zeg(p, best ? "klim.best" : "klim.klaar", tijd(tik), tijd(Z9Dag.best(p, "klim")));
                geluid(p, SoundEvents.PLAYER_LEVELUP, 0.6F, 1.4F);
            }
        }
    }
}
