package nl.qualero.guhs.feature.beverbeek;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

import nl.qualero.guhs.entity.GuhClothes;
import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.entity.GuhVariant;
import nl.qualero.guhs.feature.kleding.KledingBronnen;
import nl.qualero.guhs.feature.knus.GuhHooks;

/**
 * Guhs die in Beverbeek de wereld in komen, kunnen een beverguh worden of een knaagdier-muts
 * (en soms een staart) krijgen.
 */
public final class BeverGuhs {
    public static final float BEVERGUH_KANS = 0.3F;
    public static final float MUTS_KANS = 0.35F;
    public static final float STAART_KANS = 0.5F;
    /** Markering dat een Guh al eens bekeken is. */
    static final String GEKEKEN = "guhs_beverbeek_gekeken";

    private BeverGuhs() {}

    static void registreer() {
        // Nieuwe, niet uit opslag geladen Guhs in het Beverbeek-biome krijgen hun kans.
        NeoForge.EVENT_BUS.addListener((EntityJoinLevelEvent event) -> {
            if (!(event.getLevel() instanceof ServerLevel level)) return;
            if (!(event.getEntity() instanceof GuhEntity guh)) return;
            // Only freshly created Guhs; reloaded ones already had their chance.
            if (event.loadedFromDisk()) return;
            if (!level.getBiome(guh.blockPosition()).is(BeverbeekFeature.BIOME)) return;
            kies(guh);
        });

        // De knaagdier-kleding is via crafting te krijgen.
        KledingBronnen.bron(GuhClothes.KNAAGDIER_MUTS, "crafting");
        KledingBronnen.bron(GuhClothes.KNAAGDIER_STAART, "crafting");
    }

    /** Geeft terug wat er gekozen is: "beverguh", "knaagdier" of een lege string. */
    public static String kies(GuhEntity guh) {
        CompoundTag data = guh.getPersistentData();
        // Alleen de gewone GuhEntity, geen subklassen; en maar één keer per Guh.
        if (guh.getClass() != GuhEntity.class) return "";
        if (data.getBooleanOr(GEKEKEN, false)) return "";
        // The mark is set before the other checks, so a Guh rejected once (tame, young, named and
        // so on) is never picked later, even after it changes. A second call always returns an
        // empty string.
        data.putBoolean(GEKEKEN, true);
        // Getemde, jonge, benoemde, afwijkende of bewoner-Guhs blijven zoals ze zijn.
        if (guh.isTame() || guh.isBaby() || guh.hasCustomName()) return "";
        if (guh.getVariant() != GuhVariant.NORMAL) return "";
        if (GuhHooks.isBewoner(guh)) return "";

        var rnd = guh.getRandom();
        // Odds: 30% beverguh. Of the rest, 35% get a hat (24.5% overall) if the head slot is free,
        // and half of those also get a tail (about 12%) if the back slot is free.
        if (rnd.nextFloat() < BEVERGUH_KANS) {
            guh.setVariant(GuhVariant.BEVERGUH);
            return "beverguh";
        }
        if (rnd.nextFloat() < MUTS_KANS && guh.getClothes(GuhClothes.Slot.HEAD) == null) {
            guh.wear(GuhClothes.KNAAGDIER_MUTS);
            if (rnd.nextFloat() < STAART_KANS && guh.getClothes(GuhClothes.Slot.BACK) == null) {
                guh.wear(GuhClothes.KNAAGDIER_STAART);
            }
            return "knaagdier";
        }
        return "";
    }
}
