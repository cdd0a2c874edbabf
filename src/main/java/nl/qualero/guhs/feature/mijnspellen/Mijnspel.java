/*
 * Shared helpers for the mijnspellen: a region test, plus the listeners that use it to stop
 * non-creative players from breaking or placing blocks inside a protected building. A position
 * counts as protected when it lies in a test box or in a copy of a listed structure found through
 * Kopieen.bij. Both lists are copy-on-write, so they can be changed while an event is iterating
 * over them. The sound and title helpers send only to the given player.
 */
package nl.qualero.guhs.feature.mijnspellen;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;

import nl.qualero.guhs.feature.wereld.Kopieen;

/**
 * Wat de mijnspellen delen: hun gebouwen blijven heel (buiten creative breek of bouw je er
 * niets), en een titel, een geluid of een afstand voor de speler.
 */
public final class Mijnspel {
    /** De structuren van de mijnspellen; hun kopieën zijn beschermd. */
    public static final List<ResourceKey<Structure>> STRUCTUREN = new CopyOnWriteArrayList<>();
    /** Extra beschermde dozen voor testen. */
    public static final List<BoundingBox> TEST_GEBIEDEN = new CopyOnWriteArrayList<>();

    private Mijnspel() {
    }

    /** Ligt {@code pos} in het gebouw van een mijnspel? */
    public static boolean inGebouw(Level level, BlockPos pos) {
        // Test boxes are checked first because they need no registry lookup, and any hit ends the
        // search; with both lists empty, nothing is protected.
        for (BoundingBox b : TEST_GEBIEDEN) if (b.isInside(pos)) return true;
        for (ResourceKey<Structure> k : STRUCTUREN) {
            // lookupOrThrow throws if the structure registry is absent; a non-empty result from
            // Kopieen.bij counts as pos being inside a copy.
            Structure s = level.registryAccess().lookupOrThrow(Registries.STRUCTURE).getValue(k);
            if (!Kopieen.bij(level, s, pos, 0).isEmpty()) return true;
        }
        return false;
    }

    /** De afstand tussen speler en spelleider. */
    public static double afstand(Player p, Entity npc) {
        // Straight-line distance between the two entity positions, in blocks.
        return p.distanceTo(npc);
    }

    /** Een geluid dat alleen deze speler hoort. */
    public static void geluid(ServerPlayer p, SoundEvent geluid, float volume, float toon) {
        p.playNotifySound(geluid, SoundSource.PLAYERS, volume, toon);
    }

    /** Een titel in beeld, met eventueel een ondertitel; in, blijf en uit in tikken. */
    public static void titel(ServerPlayer p, Component titel, @Nullable Component sub, int in, int blijf, int uit) {
        // The timings go first and the subtitle before the title text, so both are set when the
        // title appears. Times are in ticks at 20 a second: 10, 70, 20 fades in over half a
        // second, stays for 3.5 seconds and fades out over one.
        p.connection.send(new ClientboundSetTitlesAnimationPacket(in, blijf, uit));
        if (sub != null) p.connection.send(new ClientboundSetSubtitleTextPacket(sub));
        p.connection.send(new ClientboundSetTitleTextPacket(titel));
    }

    @SubscribeEvent
    public static void breek(BreakBlockEvent e) {
        // A break without a player, or by a player with instabuild, goes through; only other
        // breaks inside a building are cancelled.
        if (e.getPlayer() != null && !e.getPlayer().getAbilities().instabuild
                && inGebouw(e.getLevel(), e.getPos())) e.setCanceled(true);
    }

    @SubscribeEvent
    public static void bouw(BlockEvent.EntityPlaceEvent e) {
        // Only placements by a player are checked. The event's level is a LevelAccessor, so it is
        // narrowed to Level, as inGebouw needs.
        if (e.getEntity() instanceof Player p && !p.getAbilities().instabuild
                && e.getLevel() instanceof Level level && inGebouw(level, e.getPos())) e.setCanceled(true);
    }
}
