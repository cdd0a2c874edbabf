/*
 * Game tests for boss balance. Each test spawns bosses through the shared `baas` helper, asserts
 * on their life, enrage timers, star damage, config migration or save/load behaviour, then
 * discards the entities. Most tests reset `KlasseBalans` to defaults at the start. Every test that
 * changes a setting restores the defaults again in a `finally` block, so a changed setting cannot
 * leak into later tests in the batch, even when an assertion throws.
 */
package nl.qualero.guhs.feature.vadsrijk.kern;

import java.util.Map;
import java.util.Set;

import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.ProblemReporter;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;

import nl.qualero.guhs.feature.vadsrijk.economie.SterRegels;
import nl.qualero.guhs.feature.vadsrijk.grotkerker.GrotBaas;
import nl.qualero.guhs.feature.vadsrijk.grotkerker.GrotBazen;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.VadsrijkBaas;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.BasisTypes;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Rollen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Uitrusting;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Zeldzaamheid;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.MobBalans;
import nl.qualero.guhs.feature.vadsrijk.klassen.KlasseBalans;
import nl.qualero.guhs.feature.vadsrijk.vfx.BaasVfx;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3BazenRegistry;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.hart.BaronBleu;
import nl.qualero.guhs.feature.vadsrijk.zone4.bazen.Vliegervanger;
import nl.qualero.guhs.feature.vadsrijk.zone4.bazen.Z4BazenRegistry;
import nl.qualero.guhs.gametest.GuhTest;

/**
 * Balans-tests voor de bazen: vanaf zone 4 meer leven en later woede, een mildere
 * ster-schade-curve, de config-migratie en het bewaren van de leven-verhouding bij opslaan.
 */
public class VadsrijkBalansBazenGameTests {

    /**
     * Shared batch name, so all five tests run together in one batch.
     */
    private static final String BATCH = "vadsrijk_balans_bazen";

    /**
     * Creates a boss of the given type with the COMMAND spawn reason and configures it at level
     * `lv` through `stelIn`, with null, false and an empty set as the other arguments. The entity
     * is created but not added to the level; callers still discard it when done.
     */
    private static <T extends VadsrijkBaas> T baas(ServerLevel sl, EntityType<T> type, int lv) {
        T b = type.create(sl, EntitySpawnReason.COMMAND);
        b.stelIn(lv, null, false, Set.of());
        return b;
    }

    /**
     * Checks that bosses from zone 4 get five times the life, and that the factor stacks with the
     * player scaling.
     */
    @GuhTest(template = "empty", batch = BATCH)
    public static void zone4BaasVijfKeerLeven(GameTestHelper helper) {
        // Starts from default balance, so a setting changed by an earlier test cannot shift the
        // expected factors.
        KlasseBalans.standaardAlles();
        ServerLevel sl = helper.getLevel();
        try {
            // Balans.bazenLevenZone: x5 vanaf zone 4, x1 ervoor.
            helper.assertTrue(Math.abs(Balans.bazenLevenZone(4) - 5.0) < 1e-9
                            && Balans.bazenLevenZone(3) == 1.0 && Balans.bazenLevenZone(0) == 1.0,
                    "default: x5 from zone 4, x1 below");

            // Koraalgrot (zone 4) en Wortelgrot (zone 3), gelijke hoogte: precies 2,5×.
            final GrotBaas koraal = baas(sl, GrotBazen.KORAALGROT.get(), 50);
            final GrotBaas wortel = baas(sl, GrotBazen.WORTELGROT.get(), 50);
            // The zone numbers must be 4 and 3 first, because the ratios below only hold for those
            // zones.
            helper.assertTrue(koraal.baasZone() == 4 && wortel.baasZone() == 3,
                    "cave zones: " + koraal.baasZone() + " / " + wortel.baasZone());
            // Both caves are at level 50, so their base life cancels in the ratio. Zone 4 gives ×5
            // and zone 3 gives ×2, so 5 / 2 = 2.5. The next check expects both caves' life without
            // the zone factor to equal `wortel`'s life divided by its factor of 2.
            helper.assertTrue(Math.abs(koraal.maxVads() / wortel.maxVads() - 2.5) < 1e-4,
                    "zone 4 = 5x, zone 3 = 2x at lv 50: " + koraal.maxVads()
                            + " vs " + wortel.maxVads());
            // maxVadsZonderZone laat alleen de zone-factor weg.
            helper.assertTrue(Math.abs(koraal.maxVadsZonderZone() - wortel.maxVads() / 2.0) < 0.5
                            && Math.abs(wortel.maxVadsZonderZone() - wortel.maxVads() / 2.0) < 0.5,
                    "maxVadsZonderZone drops only the zone factor");

            // De Vliegervanger (zone 4), lv 56: basisleven × 5.
            final Vliegervanger v = baas(sl, Z4BazenRegistry.VLIEGERVANGER.get(), 56);
            // Base life 23280, times the level-56 boss multiplier from `MobBalans`, times the zone
            // factor 5. A tolerance of 1 absorbs floating-point rounding.
            final double verwacht = 23280 * MobBalans.baas(56) * 5;
            helper.assertTrue(v.baasZone() == 4 && Math.abs(v.maxVads() - verwacht) < 1.0,
                    "Kootje lv 56: " + verwacht + ", got " + v.maxVads());
            v.schaal(2); // twee spelers: +75% bovenop de zone-factor
            // One extra player adds 75 %, multiplied on top of the already zone-scaled life. So
            // the expected value is `verwacht` × 1.75.
            helper.assertTrue(Math.abs(v.maxVads() - verwacht * 1.75) < 1.0,
                    "2 players: +75 % on top: " + v.maxVads());

            // Zone-3-bazen krijgen geen zone-factor.
            final BaronBleu bleu = baas(sl, Z3BazenRegistry.BLEU.get(), 50);
            // `BaronBleu` reports zone 0, so `maxVads` and `maxVadsZonderZone` must be exactly
            // equal, not just within a tolerance.
            helper.assertTrue(bleu.baasZone() == 0 && bleu.maxVadsZonderZone() == bleu.maxVads(),
                    "zone 3 bosses: no zone factor");

            // De schakelaar op 1.0: het leven zoals vroeger.
            KlasseBalans.zet("bazen", "leven_vanaf_zone4", 1.0, false);
            // Calls `stelIn` again at the same level so `maxVads` is computed with the new
            // setting. With a factor of 1.0, `koraal` should match `wortel`'s life without its
            // factor of 2.
            koraal.stelIn(50, null, false, Set.of());
            helper.assertTrue(Math.abs(koraal.maxVads() - wortel.maxVads() / 2.0) < 0.5,
                    "leven_vanaf_zone4 1.0: as before: " + koraal.maxVads());

            // Removes the test bosses before reporting success.
            koraal.discard();
            wortel.discard();
            v.discard();
            bleu.discard();
            helper.succeed();
        } finally {
            // Restores the defaults even when an assertion fails, so `leven_vanaf_zone4` = 1.0
            // does not affect later tests.
            KlasseBalans.standaardAlles();
        }
    }

    /**
     * Checks that zone-4 bosses enrage twice as late while zone-3 timers stay unchanged. Times are
     * in ticks at 20 per second.
     */
    @GuhTest(template = "empty", batch = BATCH)
    public static void enrageLaterVanafZone4(GameTestHelper helper) {
        KlasseBalans.standaardAlles();
        ServerLevel sl = helper.getLevel();

        // The levels differ per boss. Only the zone decides the enrage multiplier checked below.
        final Vliegervanger v = baas(sl, Z4BazenRegistry.VLIEGERVANGER.get(), 56);
        final BaronBleu bleu = baas(sl, Z3BazenRegistry.BLEU.get(), 50);
        final GrotBaas koraal = baas(sl, GrotBazen.KORAALGROT.get(), 56);
        final GrotBaas wortel = baas(sl, GrotBazen.WORTELGROT.get(), 48);

        // Zone 3 blijft op 7 min, zone 4 dubbel.
        helper.assertTrue(v.enrageTijd() == 19200,
                "Kootje: 8 min x2 = 16 min, got " + v.enrageTijd() / 20 + " s");
        // 8400 ticks / 20 = 420 s = 7 minutes. This is the unchanged zone-3 timer.
        helper.assertTrue(bleu.enrageTijd() == 8400,
                "zone 3: 7 min as before, got " + bleu.enrageTijd() / 20 + " s");
        // 14400 ticks is 12 minutes for the zone-4 cave and 7200 ticks is 6 minutes for the zone-3
        // cave: exactly a factor 2.
        helper.assertTrue(BaasVfx.woedeNa(koraal) == 14400 && BaasVfx.woedeNa(wortel) == 7200,
                "woede x2 from zone 4");

        v.discard();
        bleu.discard();
        koraal.discard();
        wortel.discard();
        // No `finally` reset here, because this test changes no setting.
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void sterCurveMilder(GameTestHelper helper) {
        KlasseBalans.standaardAlles();
        try {
            // With the default `ster_schade` (0.25, per the `toon` line checked later), zero stars
            // is exactly ×1.0 and +10 is ×1.25.
            helper.assertTrue(SterRegels.schade(0) == 1.0
                            && Math.abs(SterRegels.schade(10) - 1.25) < 1e-9,
                    "+10 = x1.25: " + SterRegels.schade(10));
            // The exact ×1.114 value at +5 comes from the curve. The tight 1e-9 tolerance pins the
            // curve's shape, not just its end points.
            helper.assertTrue(Math.abs(SterRegels.schade(5) - 1.1136363636363635) < 1e-9,
                    "+5 = x1.114: " + SterRegels.schade(5));
            // Each star from 1 to 10 must strictly raise the multiplier compared with one star
            // fewer.
            for (int n = 1; n <= 10; n++) {
                helper.assertTrue(SterRegels.schade(n) > SterRegels.schade(n - 1),
                        "every star still adds: " + n);
            }
            // Een +10-staf slaat x1.25 harder dan dezelfde staf zonder sterren.
            Uitrusting u = Rollen.rol(BasisTypes.van("z3baas_hartwortel"), 49,
                    Zeldzaamheid.LEGENDARISCH, RandomSource.create(7));
            // The fixed seed 7 makes the rolled legendary staff deterministic. The damage ratio
            // between +10 and zero stars must equal `schade(10)`.
            helper.assertTrue(Math.abs(Rollen.wapenSchade(u.metSterren(10))
                    / Rollen.wapenSchade(u) - 1.25) < 1e-9, "a +10 staff hits x1.25");

            // ster_schade 0.55 geeft de oude curve (×1,55 bij +10).
            KlasseBalans.zet("gevecht", "ster_schade", 0.55, false);
            // Raising `ster_schade` to 0.55 must give ×1.55 at +10 and ×1.25 at +5.
            helper.assertTrue(Math.abs(SterRegels.schade(10) - 1.55) < 1e-9
                    && Math.abs(SterRegels.schade(5) - 1.25) < 1e-9,
                    "0.55 = the old x1.55 / x1.25");
            helper.succeed();
        } finally {
            KlasseBalans.standaardAlles();
        }
    }

    /**
     * Migration is driven through `testMigreer`. It returns a description of what changed, or null
     * when nothing was done.
     */
    @GuhTest(template = "empty", batch = BATCH)
    public static void configVersie7(GameTestHelper helper) {
        try {
            // Een versie-6-config krijgt de nieuwe bazen-sleutels en leven_hoog erbij.
            String r = KlasseBalans.testMigreer(Map.of(
                    "schade", 2.028, "leven", 1.75, "versie", 6.0));
            // A version-6 config is migrated straight to version 8. The result must mention the
            // zone-4 boss key and `leven_hoog` with its default 0.03, and the stored version must
            // read 8.0.
            helper.assertTrue(r != null && r.contains("leven_vanaf_zone4")
                            && r.contains("leven_hoog=0.03") && KlasseBalans.get("mobs", "versie") == 8.0,
                    "6 -> 8: " + r);
            // toon laat de nieuwe sleutels zien.
            helper.assertTrue(KlasseBalans.toon().stream().anyMatch(
                            t -> t.equals("[bazen] leven=3.74 schade=1.40 leven_vanaf_zone4=5.00 enrage_vanaf_zone4=2.00"))
                    && KlasseBalans.toon().stream().anyMatch(
                            t -> t.startsWith("[gevecht] ") && t.endsWith("ster_schade=0.25")),
                    "balans toon: " + KlasseBalans.toon());
            // Een versie-7 config krijgt alleen de nieuwe sleutel.
            r = KlasseBalans.testMigreer(Map.of(
                    "schade", 2.028, "leven", 1.75, "versie", 7.0));
            // A version-7 config already has the zone-4 boss keys, so only `leven_hoog` is added,
            // with its default 0.03.
            helper.assertTrue(r != null && !r.contains("leven_vanaf_zone4")
                    && Balans.mobLevenHoog() == 0.03, "7 -> 8: only the new key: " + r);
            // En versie 8 zelf blijft onaangeroerd.
            r = KlasseBalans.testMigreer(Map.of(
                    "schade", 2.028, "leven", 1.75, "leven_hoog", 0.05, "versie", 8.0));
            // A version-8 config needs no migration: null is returned and its own `leven_hoog` of
            // 0.05 is kept.
            helper.assertTrue(r == null && Balans.mobLevenHoog() == 0.05,
                    "versie 8: nothing to do: " + r);
            helper.succeed();
        } finally {
            // Migrated values are replaced by the defaults again for later tests.
            KlasseBalans.standaardAlles();
        }
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void opslagHoudtVerhouding(GameTestHelper helper) {
        KlasseBalans.standaardAlles();
        ServerLevel sl = helper.getLevel();
        try {
            // Een Koraalgrot op 70 % leven houdt die verhouding na opslaan en laden,
            // ook als de leven-schakelaar intussen verandert.
            GrotBaas b = baas(sl, GrotBazen.KORAALGROT.get(), 56);
            // Damage of 30 % of max leaves 70 % life, the ratio the save must preserve.
            b.krijgSchade(b.maxVads() * 0.30, null);
            helper.assertTrue(Math.abs(b.vads() / b.maxVads() - 0.7) < 0.001, "at 70 %");

            // Serialises the boss with a reporter that discards problems, using the level's
            // registries.
            TagValueOutput out = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, sl.registryAccess());
            b.saveWithoutId(out);
            CompoundTag tag = out.buildResult();

            KlasseBalans.zet("bazen", "leven_vanaf_zone4", 2.5, false); // max × 0,5
            // A fresh Koraalgrot is created with the LOAD reason and filled from the saved tag,
            // under the changed setting.
            GrotBaas kopie = GrotBazen.KORAALGROT.get().create(sl, EntitySpawnReason.LOAD);
            kopie.load(TagValueInput.create(ProblemReporter.DISCARDING, sl.registryAccess(), tag));
            // Max life follows the new setting (2.5 / 5 = half), while current life is rescaled to
            // keep the saved 70 % ratio.
            helper.assertTrue(Math.abs(kopie.maxVads() - b.maxVads() / 2.0) < 1.0
                            && Math.abs(kopie.vads() / kopie.maxVads() - 0.7) < 0.001,
                    "half the max, still 70 %: " + kopie.vads() + " / " + kopie.maxVads());

            // Een save zonder 'vr_max' begint vol.
            CompoundTag oud = tag.copy();
            // Removing `vr_max` mimics a save written without it. Such a boss must load at full
            // life and in phase 1.
            oud.remove("vr_max");
            GrotBaas oudeKopie = GrotBazen.KORAALGROT.get().create(sl, EntitySpawnReason.LOAD);
            oudeKopie.load(TagValueInput.create(ProblemReporter.DISCARDING, sl.registryAccess(), oud));
            helper.assertTrue(oudeKopie.vads() == oudeKopie.maxVads() && oudeKopie.fase() == 1,
                    "an old save starts full: " + oudeKopie.vads() + " / " + oudeKopie.maxVads());

            // Discards the original boss and both loaded copies.
            b.discard();
            kopie.discard();
            oudeKopie.discard();
            helper.succeed();
        } finally {
            // Undoes the `leven_vanaf_zone4` change made above.
            KlasseBalans.standaardAlles();
        }
    }
}
