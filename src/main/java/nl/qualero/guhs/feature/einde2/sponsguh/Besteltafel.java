package nl.qualero.guhs.feature.einde2.sponsguh;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;

/** De besteltafel: een bel die klinkt en waar anderen op kunnen reageren. */
public final class Besteltafel {

    /** Luisteraars (server-side) die de speler en de plek van de bel krijgen. */
    public static final List<BiConsumer<ServerPlayer, BlockPos>> BIJ_BEL = new CopyOnWriteArrayList<>();

    /** Laat de bel klinken, toont een noot en meldt het aan alle luisteraars. */
    public static void bel(ServerLevel level, BlockPos pos, ServerPlayer speler) {
        // A null player sends the sound to everyone nearby, the ringer included; pitch varies
        // between 1.0 and 1.1.
        level.playSound(null, pos, E2SponsguhFeature.BESTELBEL.get(), SoundSource.BLOCKS, 0.9F,
                1.0F + level.getRandom().nextFloat() * 0.1F);
        level.sendParticles(ParticleTypes.NOTE, pos.getX() + 0.5, pos.getY() + 1.2, pos.getZ() + 0.5,
                1, 0.0, 0.0, 0.0, 0.0);
        // The copy-on-write list lets listeners register or leave while a ring is being delivered;
        // each listener gets an immutable position.
        BIJ_BEL.forEach(h -> h.accept(speler, pos.immutable()));
    }

    private Besteltafel() {
    }
}
