/*
 * Stops players who are not in instant-build mode from breaking or placing blocks inside cave-game
 * halls, and removes a player from their game on logout. A position counts as inside a hall when
 * it lies in a test box, or when Kopieen.bij returns a non-empty result for one of the
 * GrotSpellenFeature structures.
 */
package nl.qualero.guhs.feature.grotspellen;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;

import nl.qualero.guhs.feature.wereld.Kopieen;

/** De spelzalen van de grotspellen blijven heel, en wie vertrekt laat zijn spel achter. */
public final class GrotSpellenEvents {
    /** Extra zalen voor testen. */
    public static final List<BoundingBox> TEST_AREAS = new CopyOnWriteArrayList<>();

    private GrotSpellenEvents() {
    }

    /** Ligt {@code pos} in een spelzaal? */
    public static boolean inZaal(Level level, BlockPos pos) {
        // Test boxes are checked first and skip the registry lookups. lookupOrThrow throws if the
        // structure registry is absent.
        for (BoundingBox b : TEST_AREAS) if (b.isInside(pos)) return true;
        for (ResourceKey<Structure> k : GrotSpellenFeature.STRUCTUREN) {
            Structure s = level.registryAccess().lookupOrThrow(Registries.STRUCTURE).getValue(k);
            if (!Kopieen.bij(level, s, pos, 0).isEmpty()) return true;
        }
        return false;
    }

    @SubscribeEvent
    public static void breek(BreakBlockEvent e) {
        // The cheap player checks run before inZaal, so the structure lookups only happen for
        // non-creative breaking. Breaks without a player are never cancelled.
        if (e.getPlayer() != null && !e.getPlayer().getAbilities().instabuild
                && inZaal(e.getLevel(), e.getPos())) e.setCanceled(true);
    }

    @SubscribeEvent
    public static void bouw(BlockEvent.EntityPlaceEvent e) {
        // The level arrives as a LevelAccessor, so it must pass the instanceof Level check before
        // inZaal can use it. Placements by non-player entities are not blocked.
        if (e.getEntity() instanceof Player p && !p.getAbilities().instabuild
                && e.getLevel() instanceof Level level && inZaal(level, e.getPos())) e.setCanceled(true);
    }

    @SubscribeEvent
    public static void uitgelogd(PlayerEvent.PlayerLoggedOutEvent e) {
        // Only server players are handed to GrotSpel.verlaat.
        if (e.getEntity() instanceof ServerPlayer p) GrotSpel.verlaat(p);
    }
}
