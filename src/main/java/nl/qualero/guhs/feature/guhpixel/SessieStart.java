package nl.qualero.guhs.feature.guhpixel;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** Waarmee een sessie begint: het spel, de wereld en hoek van zijn arena, de spelers en de opties. */
public record SessieStart(SpelSoort soort, ServerLevel level, BlockPos oorsprong, List<ServerPlayer> spelers,
        CompoundTag opties) {
}
