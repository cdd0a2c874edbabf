package nl.qualero.guhs.feature.einde2.biomeguhs;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.entity.GuhVariant;
import nl.qualero.guhs.feature.emotes.Emote;
import nl.qualero.guhs.feature.knus.GuhHooks;
import nl.qualero.guhs.quest.GuhAdvancements;

/**
 * De Schimmelguh als lamp: zolang hij aan staat, houdt hij een lichtblok
 * ({@link SchimmelguhLichtBlock}) op z'n eigen plek.
 */
public final class Schimmellamp {

    /** Hoe vaak (ticks) de lamp z'n toestand checkt. */
    public static final int STAP = 5;

    /** Hoe ver (Manhattan-afstand) het lichtblok van de lamp-plek mag liggen. */
    public static final int SPELING = 2;

    /** Of de guh op dit moment een brandende lamp is: een Schimmelguh met de doet-vlag aan. */
    public static boolean gloeit(GuhEntity guh) {
        return guh.getVariant() == GuhVariant.SCHIMMELGUH && Trucs.doet(guh);
    }

    /** De plek van het lichtblok: iets boven het midden van de guh. */
    public static BlockPos lichtPlek(GuhEntity guh) {
        return BlockPos.containing(guh.getX(), guh.getY() + guh.getBbHeight() * 0.6, guh.getZ());
    }

    static void serverTick(GuhEntity guh) {
        // The entity id staggers the checks, so different guhs do not all check in the same tick.
        // For example, id 7 checks at tickCount 3, 8, 13 and so on.
        if ((guh.tickCount + guh.getId()) % STAP != 0) {
            return;
        }
        // tam, hook-vlag 4096 niet gezet en niet aan het slapen = lamp aan
        boolean aan = Trucs.tam(guh)
                && !GuhHooks.heeft(guh, 4096)
                && guh.emotes.current() != Emote.SLAPEN;
        // Work is done only when the state changes. The sound and advancement therefore fire once
        // per switch-on, not on every check.
        if (aan != Trucs.doet(guh)) {
            Trucs.zet(guh, aan);
            if (aan) {
                Trucs.geluid(guh, E2BiomeguhsFeature.SCHIMMELGUH_GLOEI.get(), 0.5f, 1.2f);
                // The advancement is granted only if the owner is within 16 blocks when the lamp
                // switches on.
                ServerPlayer baas = Trucs.baasBij(guh, 16);
                if (baas != null) {
                    GuhAdvancements.grant(baas, "einde2_biomeguhs_gloei");
                }
            }
        }
        // While the lamp is on, the light is checked again every STAP ticks. A light block that
        // was removed or left behind is replaced within 5 ticks.
        if (aan) {
            schijn(guh);
        }
    }

    // Laatst geplaatste lichtblok per guh; alleen in het geheugen, niet in de save.
    private static final Map<GuhEntity, BlockPos> LICHT_VAN =
            Collections.synchronizedMap(new WeakHashMap<>());

    /** Plaatst een nieuw lichtblok als de guh er nog geen geldig in de buurt heeft. */
    static void schijn(GuhEntity guh) {
        BlockPos plek = lichtPlek(guh);
        // An existing light still counts if it is within 2 blocks (Manhattan) of the new spot. A
        // guh moving slightly does not place a new block on each check.
        if (lichtVan(guh) != null) {
            return;
        }
        // The map is updated only on success. After a failed placement, the old entry stays and
        // lichtVan already rejects it, so the next check tries again.
        if (licht(guh.level(), plek)) {
            LICHT_VAN.put(guh, plek);
        }
    }

    /**
     * Het lichtblok van deze guh, alleen als het nog dicht genoeg bij de lamp-plek ligt, geladen is
     * en er echt een lichtblok staat; anders {@code null}.
     */
    @Nullable
    public static BlockPos lichtVan(GuhEntity guh) {
        BlockPos oud = LICHT_VAN.get(guh);
        // The 2 here is the same value as SPELING.
        return (oud != null && oud.distManhattan(lichtPlek(guh)) <= 2
                        && guh.level().isLoaded(oud)
                        && guh.level().getBlockState(oud).is(E2BiomeguhsFeature.SCHIMMELGUH_LICHT.get()))
                ? oud : null;
    }

    /**
     * Zorgt dat er op {@code plek} een lichtblok staat: waar is als het er al stond of als het in
     * geladen lucht geplaatst kon worden.
     */
    static boolean licht(Level level, BlockPos plek) {
        BlockState hier = level.getBlockState(plek);
        // An existing light block is accepted as it is, so two guhs at the same spot both succeed.
        if (hier.is(E2BiomeguhsFeature.SCHIMMELGUH_LICHT.get())) {
            return true;
        }
        // Only loaded air is replaced. Flag 2 sends the change to clients without updating
        // neighbours.
        if (hier.isAir() && level.isLoaded(plek)) {
            return level.setBlock(plek, E2BiomeguhsFeature.SCHIMMELGUH_LICHT.get().defaultBlockState(), 2);
        }
        return false;
    }

    private Schimmellamp() {}
}
