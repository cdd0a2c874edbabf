/*
 * Handles Octo's house in the guheinde dimension. Entering the "octo_huis" zone shows a message at
 * most once per RUST. Right-clicking a clarinet or self-portrait block inside the Bikinibodem area
 * cancels the normal use. It then either plays the clarinet with a voice line or shows a portrait
 * message. Per-player maps keep the last entry time, last click time and clarinet count, and
 * vergeet clears all three.
 */
package nl.qualero.guhs.feature.einde2.spzij;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import nl.qualero.guhs.feature.einde2.Plekken;
import nl.qualero.guhs.feature.einde2.bouwbikinibodem.BikinibodemBlokken;
import nl.qualero.guhs.feature.einde2.bouwbikinibodem.E2BouwBikinibodemFeature;
import nl.qualero.guhs.feature.einde2.spaudio.SpAudio;
import nl.qualero.guhs.feature.einde2.sponsguh.E2SponsguhFeature;
import nl.qualero.guhs.feature.guheinde.GuheindeFeature;

/**
 * Octo's huis: een melding bij binnenkomst, de klarinet en de zelfportretten.
 */
public final class OctoHuis {

    private OctoHuis() {}

    static final String TEXT_PREFIX = "gui.guhs.einde2_sp_zij.octo.";
    /**
     * Compared against differences of nu; 60_00 is 6000.
     */
    static final int RUST = 60_00;  /* ticks tussen twee binnen-meldingen */

    private static final Map<UUID, Long> BINNEN = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> KLIK = new ConcurrentHashMap<>();
    private static final Map<UUID, Integer> REGEL = new ConcurrentHashMap<>();

    static void tick(ServerPlayer p, ServerLevel level, long nu) {
        if (!Boomkoepel.inZone(level, "octo_huis", p.position())) return;
        Long laatst = BINNEN.get(p.getUUID());
        // A first visit always shows the message. Staying inside shows it again every RUST.
        if (laatst != null && nu - laatst < RUST) return;
        BINNEN.put(p.getUUID(), nu);
        SpZij.merk(p, TEXT_PREFIX + "binnen");
    }

    static void opKlik(PlayerInteractEvent.RightClickBlock ev) {
        if (!(ev.getEntity() instanceof ServerPlayer p)) return;
        // Only main-hand clicks by a server player in the guheinde dimension count, so one click
        // is handled once.
        if (ev.getHand() != InteractionHand.MAIN_HAND) return;
        if (p.level().dimension() != GuheindeFeature.GUHEINDE) return;
        BlockState state = p.level().getBlockState(ev.getPos());
        boolean klarinet = state.is(E2BouwBikinibodemFeature.KLARINET.get());
        boolean portret = state.is(E2BouwBikinibodemFeature.ZELFPORTRET.get());
        if (!klarinet && !portret) return;
        /* Alleen binnen de stad reageren deze blokken. */
        if (!inStad(p.level(), ev.getPos())) return;
        // Cancelled before the throttle, so even ignored clicks never reach the block's own use.
        ev.setCanceled(true);
        ev.setCancellationResult(InteractionResult.SUCCESS);
        long nu = SpZij.nu(p);
        Long laatst = KLIK.get(p.getUUID());
        // Clicks under 10 apart in nu are ignored.
        if (laatst != null && nu - laatst < 10) return;
        KLIK.put(p.getUUID(), nu);
        if (klarinet) {
            klarinet(p, ev.getPos());
        } else {
            // A block without SOORT uses the key portret.0.
            int soort = state.hasProperty(BikinibodemBlokken.Zelfportret.SOORT)
                    ? state.getValue(BikinibodemBlokken.Zelfportret.SOORT) : 0;
            SpZij.merk(p, TEXT_PREFIX + "portret." + soort);
        }
    }

    /** Speelt de klarinet en wisselt tussen twee stemregels van Octo. */
    static void klarinet(ServerPlayer p, BlockPos pos) {
        ServerLevel level = p.level();
        level.playSound(null, pos, E2SponsguhFeature.OCTO_KLARINET.get(),
                SoundSource.NEUTRAL, 0.9f, 0.6f + p.getRandom().nextFloat() * 0.5f);
        SpAudio.stinger(p, "stinger.klarinet");
        level.sendParticles(ParticleTypes.NOTE, pos.getX() + 0.5, pos.getY() + 1.1, pos.getZ() + 0.5, 3,
                0.3, 0.2, 0.3, 0.5);
        // The count starts at 1. n=1 gives stem.1, n=2 gives stem.2, and n=3 gives stem.1 again.
        int n = REGEL.merge(p.getUUID(), 1, Integer::sum);
        SpZij.stem(p, "entity.guhs.octo_mika", TEXT_PREFIX + "stem." + (1 + (n - 1) % 2));
    }

    static boolean inStad(ServerLevel level, BlockPos pos) {
        // An unknown place, or a null box, counts as outside.
        if (!Plekken.bekend(level, "bikinibodem")) return false;
        BoundingBox doos = Plekken.doos(level, "bikinibodem");
        return doos != null && doos.isInside(pos);
    }

    /**
     * Drops all three per-player entries, resetting the cooldowns and the clarinet alternation.
     */
    static void vergeet(UUID id) {
        BINNEN.remove(id);
        KLIK.remove(id);
        REGEL.remove(id);
    }
}
