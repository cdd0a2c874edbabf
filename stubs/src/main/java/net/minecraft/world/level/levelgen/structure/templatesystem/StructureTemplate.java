// Stand-in for Minecraft's StructureTemplate: only the members that the mod calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;

public class StructureTemplate {
    private net.minecraft.core.Vec3i size = net.minecraft.core.Vec3i.ZERO;

    public net.minecraft.core.Vec3i getSize() { return size; }

    /** Places the template's blocks; the stand-in template holds no blocks, so nothing changes. */
    public boolean placeInWorld(net.minecraft.world.level.ServerLevelAccessor level, BlockPos pos, BlockPos pivot,
            StructurePlaceSettings settings, net.minecraft.util.RandomSource random, int flags) {
        return true;
    }
    /** Where {@code pos} lands after mirroring and turning about {@code pivot} (x and z only). */
    public static BlockPos transform(BlockPos pos, Mirror mirror, Rotation rotation, BlockPos pivot) {
        int x = pos.getX();
        int y = pos.getY();
        int z = pos.getZ();
        boolean flipped = true;
        switch (mirror) {
            case LEFT_RIGHT -> z = -z;
            case FRONT_BACK -> x = -x;
            default -> flipped = false;
        }
        int px = pivot.getX();
        int pz = pivot.getZ();
        return switch (rotation) {
            case COUNTERCLOCKWISE_90 -> new BlockPos(px - pz + z, y, px + pz - x);
            case CLOCKWISE_90 -> new BlockPos(px + pz - z, y, pz - px + x);
            case CLOCKWISE_180 -> new BlockPos(px + px - x, y, pz + pz - z);
            default -> flipped ? new BlockPos(x, y, z) : pos;
        };
    }
}
