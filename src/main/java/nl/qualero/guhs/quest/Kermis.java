/*
 * Registers a check with Protected that reports whether a position lies on a built-out fair area,
 * as recorded by KermisUitbouwData.
 */
package nl.qualero.guhs.quest;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Rotation;

import nl.qualero.guhs.feature.Protected;
import nl.qualero.guhs.feature.kermisuitbouw.KermisUitbouwData;

/** De Guhkermis: het terrein en zijn velden zijn beschermd. */
public final class Kermis {

    /** Een kermisterrein: zijn oorsprong en hoe het gedraaid ligt. */
    public record Area(BlockPos origin, Rotation rotation) {}

    private Kermis() {}

    /** Ligt deze plek op een (uitgebouwd) kermisterrein? */
    public static boolean protectedAt(Level level, BlockPos pos) {
        // Only a server level has that data, so on a client level this always answers false.
        return level instanceof ServerLevel sl && KermisUitbouwData.van(sl).beschermd(pos);
    }

    /** Meldt de bescherming van de kermis aan. */
    public static void register() {
        Protected.add(Kermis::protectedAt);
    }
}
