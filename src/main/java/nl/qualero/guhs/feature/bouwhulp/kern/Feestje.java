/*
 * Plays the celebration when a build is finished or a ghost pops, and manages the temporary banner
 * displays that klaar spawns. klaar sends particles and a sound at the ghost's top centre and
 * spawns a tagged item display holding a pink banner. It records that display's UUID with a
 * removal tick in the in-memory VLAGGEN map, and rewards the builder when one is given. tick is
 * reached through KernHaken.tick; it checks the map once per second and discards expired flags.
 * oudeVlag recognises tagged displays that have no entry in the map, and pof fills the ghost's box
 * with particles and shows a title to nearby players.
 */
package nl.qualero.guhs.feature.bouwhulp.kern;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.bouwhulp.BouwGeluid;
import nl.qualero.guhs.quest.GuhAdvancements;

/// Het gelag wanneer een project af is: vlag boven de stip, geluid,
/// deeltjes. De bouwer krijgt `bouwhulp_eerste_bouw`.
public final class Feestje {

    /// Na zoveel ticks wordt de vlag weer opgeruimd (10 sec).
    public static final int VLAG_TIJD = 200;
    /**
     * oudeVlag combines this tag with the VLAGGEN map to tell a timed flag from a stale one.
     */
    public static final String VLAG_TAG = "guhs_bouwhulp_vlag";

    /// Vlag-uuid → opruim-tick. Alleen in het geheugen: na een herstart
    /// ruimt `oudeVlag` achtergebleven vlaggen op.
    private static final Map<UUID, Long> VLAGGEN = new ConcurrentHashMap<>();

    /// Roze stof voor de pof.
    private static final DustParticleOptions ROZE =
            new DustParticleOptions(0xFFF08CC0, 2.5f);

    public static void klaar(ServerLevel niveau, Spook s, @Nullable ServerPlayer bouwer) {
        BlockPos top = s.topMidden();
        // This is the centre of the block's bottom face. The particles are raised 0.5 above it and
        // the flag 0.6.
        Vec3 m = Vec3.atBottomCenterOf(top);
        niveau.sendParticles(ParticleTypes.TOTEM_OF_UNDYING,
                m.x, m.y + 0.5, m.z, 60, 1.2, 0.8, 1.2, 0.35);
        niveau.sendParticles(ParticleTypes.HAPPY_VILLAGER,
                m.x, m.y + 0.5, m.z, 30, 1.5, 0.6, 1.5, 0.1);
        niveau.playSound(null, top, BouwGeluid.FEEST.get(), SoundSource.BLOCKS, 1f, 1f);

        // De roze vlag: een item-display met een banner, na VLAG_TIJD weer
        // opgeruimd.
        Display.ItemDisplay vlag = EntityType.ITEM_DISPLAY.create(niveau, EntitySpawnReason.TRIGGERED);
        if (vlag != null) {
            vlag.getSlot(0).set(new ItemStack(Items.PINK_BANNER));
            vlag.setPos(m.x, m.y + 0.6, m.z);
            vlag.addTag(VLAG_TAG);
            // The removal tick is the current game time plus VLAG_TIJD. A flag spawned at tick
            // 1000 becomes due at 1200 and is removed at the first check, on a multiple of 20, at
            // or after that. The entry is stored before the entity is added to the level.
            VLAGGEN.put(vlag.getUUID(), niveau.getGameTime() + VLAG_TIJD);
            niveau.addFreshEntity(vlag);
        }

        if (bouwer != null) {
            GuhAdvancements.grant(bouwer, "bouwhulp_eerste_bouw");
            // A ghost with an empty name falls back to the generic project text rather than
            // showing an empty literal.
            bouwer.sendOverlayMessage(Component.translatable("gui.guhs.bouwhulp.klaar",
                    s.naam().isEmpty() ? Component.translatable("gui.guhs.bouwhulp.project")
                            : Component.literal(s.naam())));
        }
    }

    /// De pof: een roze wolk dwars door het hele spook, met een titel voor
    /// iedereen binnen 64 blokken.
    public static void pof(ServerLevel niveau, Spook s) {
        AABB d = s.doos();
        Vec3 m = d.getCenter();
        // The particle count grows with the footprint: 40 plus X times Z, capped at 400. A 5×6 box
        // gives 70 pink particles and 35 clouds, while a 20×20 box hits the cap.
        int n = (int) Math.min(400, 40 + d.getXsize() * d.getZsize());
        niveau.sendParticles(ROZE, m.x, m.y, m.z, n,
                d.getXsize() / 2.5, d.getYsize() / 2.5, d.getZsize() / 2.5, 0.05);
        niveau.sendParticles(ParticleTypes.CLOUD, m.x, m.y, m.z, n / 2,
                d.getXsize() / 3, d.getYsize() / 3, d.getZsize() / 3, 0.08);
        niveau.playSound(null, BlockPos.containing(m), BouwGeluid.POF.get(),
                SoundSource.BLOCKS, 1.5f, 1.0f);
        // En de titel erbij.
        for (ServerPlayer p : niveau.players()) {
            // Comparing squared distances against 64² avoids a square root. Players 64 blocks or
            // more from the box centre get no title.
            if (p.distanceToSqr(m) >= 64 * 64.0) continue;
            // The timings are in ticks: 2 to fade in, 20 to stay, 8 to fade out. They are sent
            // before the title and subtitle text.
            p.connection.send(new ClientboundSetTitlesAnimationPacket(2, 20, 8));
            p.connection.send(new ClientboundSetTitleTextPacket(
                    Component.translatable("gui.guhs.bouwhulp.pof")));
            p.connection.send(new ClientboundSetSubtitleTextPacket(
                    Component.translatable("gui.guhs.bouwhulp.pof.onder")));
        }
    }

    /// Elke seconde de verlopen vlaggen weghalen.
    static void tick(ServerLevel niveau) {
        // The sweep runs only on game ticks divisible by 20, and not at all while no flags are
        // pending.
        if (VLAGGEN.isEmpty() || niveau.getGameTime() % 20L != 0L) return;
        var it = VLAGGEN.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            Entity v = niveau.getEntity(e.getKey());
            // An entry is removed only when getEntity finds the flag in this level and its removal
            // tick has passed. If getEntity returns null, the entry stays and is retried on the
            // next sweep.
            if (v != null && niveau.getGameTime() >= e.getValue()) {
                v.discard();
                // Removing through the iterator is allowed while iterating a ConcurrentHashMap.
                it.remove();
            }
        }
    }

    /// Een vlag-entity zonder timer: verweesd door een herstart — weg ermee.
    static boolean oudeVlag(Entity e) {
        // A display counts as old when it carries the flag tag but its UUID is not in the map.
        return e.entityTags().contains(VLAG_TAG) && !VLAGGEN.containsKey(e.getUUID());
    }

    private Feestje() {
    }
}
