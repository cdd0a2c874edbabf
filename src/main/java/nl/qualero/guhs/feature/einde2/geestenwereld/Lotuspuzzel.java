package nl.qualero.guhs.feature.einde2.geestenwereld;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.IntFunction;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * De lotuspuzzel: negen {@link GeestBlokken.Lotuspuzzeltegel}s die elk in de
 * goede draai moeten staan.
 *
 * <p>Welke stand goed is leeft hier; de tegels kennen hun eigen antwoord niet.</p>
 */
public final class Lotuspuzzel {

    /** Per tegel de goede draai (-1 = elke draai telt). */
    public static final int[] GOED = {0, 0, 1, 3, -1, 1, 3, 2, 2};

    /** Wat er gebeurt zodra de puzzel is opgelost. */
    public static final List<BiConsumer<ServerPlayer, ServerLevel>> OPGELOST =
            new CopyOnWriteArrayList<>();

    private Lotuspuzzel() {}

    // ---- de oplossing

    public static boolean opgelost(IntFunction<BlockState> tegel) {
        // Tiles are numbered 1 to 9 and checked against GOED[0] to GOED[8]. Tile 5 (index 4) is
        // -1, so any rotation passes.
        for (int n = 1; n <= 9; n++) {
            BlockState s = tegel.apply(n);
            // A missing tile, or a block without the DRAAI property, makes the puzzle unsolved.
            if (s == null || !s.hasProperty(GeestBlokken.Lotuspuzzeltegel.DRAAI)) return false;
            if (GOED[n - 1] >= 0 && s.getValue(GeestBlokken.Lotuspuzzeltegel.DRAAI) != GOED[n - 1])
                return false;
        }
        return true;
    }

    // ---- na iedere draai

    /** Kijkt na iedere draai of de puzzel nu is opgelost; zo ja, deeltjes, bericht en de haken. */
    static void na(ServerPlayer p, ServerLevel level) {
        // Only the real dimension counts; tiles in a test area never solve the puzzle.
        if (level.dimension() != Geestenwereld.DIM) return;
        if (!opgelost(n -> {
            // The tiles are the sheet places "tegel_1" to "tegel_9".
            BlockPos at = Geestenwereld.wereld("tegel_" + n);
            return at == null ? null : level.getBlockState(at);
        })) return;

        // Particles need tegel_5, but the message and hooks still run without it.
        BlockPos midden = Geestenwereld.wereld("tegel_5");
        if (midden != null)
            level.sendParticles(ParticleTypes.END_ROD,
                    midden.getX() + 0.5, midden.getY() + 1.2, midden.getZ() + 0.5,
                    60, 1.4, 0.6, 1.4, 0.05);
        p.sendSystemMessage(Component.translatable("gui.guhs.einde2_geestenwereld.opgelost")
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        // Runs every time a turn leaves the puzzle solved. Turning the free middle tile afterwards
        // fires the hooks again.
        OPGELOST.forEach(c -> c.accept(p, level));
    }
}
