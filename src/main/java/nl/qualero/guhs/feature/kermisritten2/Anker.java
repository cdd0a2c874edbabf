package nl.qualero.guhs.feature.kermisritten2;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.Vec3;

// Rekenhulp om ontwerp-coördinaten rond een anker-blok naar de werkelijke
// kijkrichting te draaien.
final class Anker {

    private Anker() {}

    /**
     * This returns the rotation that turns the design facing into the current one. If none
     * matches, such as for a vertical facing, the design is used unturned.
     */
    static Rotation draai(Direction ontwerp, Direction nu) {
        for (Rotation r : Rotation.values()) {
            if (r.rotate(ontwerp) == nu) return r;
        }
        return Rotation.NONE;
    }

    // Een blok in ontwerp-coördinaten (ankeroorsprong) draaien naar de
    // werkelijke plaats.
    static BlockPos blok(BlockPos anker, Rotation r, int dx, int dy, int dz) {
        return anker.offset(new BlockPos(dx, dy, dz).rotate(r));
    }

    // Een punt in ontwerp-meters, gemeten vanaf het midden van het anker; y draait niet mee.
    static Vec3 punt(BlockPos anker, Rotation r, double dx, double dy, double dz) {
        double x = dx, z = dz;
        // Each step turns 90° clockwise seen from above: (x, z) becomes (-z, x). For example, (3,
        // 0) at CLOCKWISE_90 becomes (0, 3).
        for (int i = 0; i < stappen(r); i++) {
            double bx = x;
            x = -z;
            z = bx;
        }
        // x and z are measured from the block centre, but y is measured from the block bottom.
        return new Vec3(anker.getX() + 0.5 + x, anker.getY() + dy, anker.getZ() + 0.5 + z);
    }

    private static int stappen(Rotation r) {
        return switch (r) {
            case NONE -> 0;
            case CLOCKWISE_90 -> 1;
            case CLOCKWISE_180 -> 2;
            case COUNTERCLOCKWISE_90 -> 3;
        };
    }
}
