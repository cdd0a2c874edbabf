/*
 * Ticks in each stall block and now and then asks KermisKraam.zorgVoorGuh to find or spawn the
 * stall's guh. This only happens on the server, and only once the chunk's entities are loaded, so
 * an existing guh can be found.
 */
package nl.qualero.guhs.feature.kermiskraam;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Zorgt er af en toe voor dat er een guh achter de kraam staat.
 */
public class KermisKraamBlockEntity extends BlockEntity {

  private static final int ELKE = 100; // om de 100 ticks

  public KermisKraamBlockEntity(BlockPos pos, BlockState state) {
    super(KermisKraamFeature.KRAAM_BE.get(), pos, state);
  }

  public static void tick(Level level, BlockPos pos, BlockState state, KermisKraamBlockEntity be) {
    // Adding the position's hash spreads the checks of different stalls over different ticks. For
    // example, with a hash of 50, game time 1050 gives 1100 % 100 == 0, so the check runs.
    if (!(level instanceof ServerLevel server)
        || (level.getGameTime() + pos.hashCode()) % ELKE != 0
        || !server.areEntitiesLoaded(ChunkPos.pack(pos.getX() >> 4, pos.getZ() >> 4))) {
      return;
    }
    KermisKraam.zorgVoorGuh(server, pos);
  }
}
