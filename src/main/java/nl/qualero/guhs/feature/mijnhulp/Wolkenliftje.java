package nl.qualero.guhs.feature.mijnhulp;

import io.netty.buffer.ByteBuf;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import nl.qualero.guhs.Guhs;

/**
 * Lift tussen wolkenliftjes die boven elkaar staan: de speler springt naar het volgende liftje omhoog of omlaag.
 */
public final class Wolkenliftje {
    /** Hoogste afstand in blokken waarover een volgend liftje gezocht wordt. */
    public static final int MAX = 256;
    /** Minimaal aantal ticks tussen twee ritten van dezelfde speler. */
    private static final int PAUZE = 8;
    /**
     * Game time of each player's last successful ride, keyed by UUID. Entries are never removed
     * here.
     */
    private static final Map<UUID, Long> LAATST = new HashMap<>();
    /** Roze stofdeeltjes langs de rit. */
    private static final DustParticleOptions ROZE = new DustParticleOptions(0xFFB3DA, 1.6f);

    private Wolkenliftje() {}

    /**
     * Het wolkenliftje onder de voeten van de entiteit, of null als er geen is.
     */
    @Nullable
    public static BlockPos onder(Entity e) {
        // Probing at three depths finds the lift when standing on it or just above it. At y=65.5
        // over a lift at 64, 65.4 hits block 65 and 64.9 finds 64.
        for (double dy : new double[]{0.1D, 0.6D, 1.2D}) {
            BlockPos p = BlockPos.containing(e.getX(), e.getY() - dy, e.getZ());
            if (e.level().getBlockState(p).is(MijnhulpFeature.WOLKENLIFTJE.get())) {
                return p;
            }
        }
        return null;
    }

    /**
     * Het eerstvolgende wolkenliftje boven of onder {@code van} met twee vrije blokken erboven, of null
     * als er binnen de wereldgrenzen en geladen chunks geen is.
     */
    @Nullable
    public static BlockPos doel(Level level, BlockPos van, boolean omhoog) {
        // The nearest lift with two clear blocks above it is chosen. Blocked lifts are passed over
        // and the search goes on.
        for (int d = 1; d <= MAX; d++) {
            BlockPos q = van.above(omhoog ? d : -d);
            // Leaving the world height or reaching an unloaded chunk ends the search, even when a
            // lift lies beyond.
            if (q.getY() < level.getMinY() || q.getY() > level.getMaxY() || !level.isLoaded(q)) {
                return null;
            }
            if (level.getBlockState(q).is(MijnhulpFeature.WOLKENLIFTJE.get())
                    && vrij(level, q.above())
                    && vrij(level, q.above(2))) {
                return q;
            }
        }
        return null;
    }

    /** Vrij als het blok geen botsvorm heeft en geen lava bevat. */
    private static boolean vrij(BlockGetter level, BlockPos p) {
        BlockState s = level.getBlockState(p);
        // Water counts as clear, lava does not.
        return s.getCollisionShape(level, p).isEmpty()
                && !s.getFluidState().is(FluidTags.LAVA);
    }

    /**
     * Brengt de speler naar het volgende wolkenliftje. Geeft terug of er echt gereden werd.
     */
    public static boolean rijd(ServerPlayer p, boolean omhoog) {
        if (!p.isAlive() || p.isSpectator() || p.isPassenger() || p.isSleeping()) {
            return false;
        }
        ServerLevel level = p.level();
        long nu = level.getGameTime();
        Long vorig = LAATST.get(p.getUUID());
        // A ride is refused only when 0 ≤ now − last < 8. With the last ride at tick 100, tick 107
        // is refused and 108 is allowed. If game time is lower than the stored time, the ride is
        // allowed.
        if (vorig != null && nu - vorig < PAUZE && nu >= vorig) {
            return false;
        }
        BlockPos van = onder(p);
        if (van == null) {
            return false;
        }
        BlockPos naar = doel(level, van, omhoog);
        if (naar == null) {
            return false;
        }
        // The time is stored only after a target is found, so failed attempts start no cooldown.
        LAATST.put(p.getUUID(), nu);

        double x = naar.getX() + .5D;
        // Lands on the top face of the target lift, at the block centre in x and z.
        double y = naar.getY() + 1D; // bovenop het blok
        double z = naar.getZ() + .5D;

        // The effects start from the departure lift before the player is moved.
        wolkje(level, van.getX() + .5D, van.getY() + 1D, van.getZ() + .5D, x, y, z);

        p.teleportTo(x, y, z);
        /* Omlaag: stil blijven staan. Omhoog: een klein sprongetje bij aankomst. */
        p.setDeltaMovement(0D, omhoog ? 0.15D : 0D, 0D);
        // This makes the server send the new velocity to the client.
        p.hurtMarked = true;
        // Fall distance built up before the ride cannot hurt the player on arrival.
        p.resetFallDistance();

        level.playSound(null, x, y, z, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.BLOCKS,
                0.9f, omhoog ? 1.5f : 1.1f);
        return true;
    }

    private static void wolkje(ServerLevel level, double x0, double y0, double z0, double x1, double y1, double z1) {
        /* Geluid bij vertrek, wolkjes bij vertrek en aankomst, en een roze spoor ertussen. */
        level.playSound(null, x0, y0, z0, SoundEvents.WOOL_PLACE, SoundSource.BLOCKS, 1f, 1.4f);
        level.sendParticles(ParticleTypes.CLOUD, x0, y0 + .2D, z0, 10, .3D, .1D, .3D, .02D);
        level.sendParticles(ParticleTypes.CLOUD, x1, y1 + .2D, z1, 10, .3D, .1D, .3D, .02D);
        // Two trail points per block of height, at most 48. A 10-block rise gives n=20, so 21
        // bursts. At n=0 a single burst avoids dividing by zero.
        int n = (int) Math.min(48, Math.abs(y1 - y0) * 2);
        for (int i = 0; i <= n; i++) {
            double f = n == 0 ? 0D : (double) i / n;
            // The trail stays at the start x and z, which fits lifts stacked straight above each
            // other.
            level.sendParticles(ROZE,
                    x0,
                    y0 + .5D + (y1 - y0) * f,
                    z0,
                    2, .25D, .2D, .25D, 0D);
        }
    }

    /** Client -> server: verzoek om een rit omhoog of omlaag. */
    public record Rit(boolean omhoog) implements CustomPacketPayload {
        public static final Type<Rit> TYPE = new Type<>(Guhs.id("mijnhulp_wolkenliftje"));
        public static final StreamCodec<ByteBuf, Rit> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.BOOL, Rit::omhoog, Rit::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        public static void handle(Rit r, IPayloadContext context) {
            if (context.player() instanceof ServerPlayer p) {
                // The packet only picks a direction; rijd decides on the server whether a ride
                // happens.
                rijd(p, r.omhoog());
            }
        }
    }
}
