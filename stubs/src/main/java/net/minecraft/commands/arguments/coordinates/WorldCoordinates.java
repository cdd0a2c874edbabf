// Stand-in for Minecraft's WorldCoordinates: three typed coordinates, each absolute or relative (~).
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

public record WorldCoordinates(double x, boolean relX, double y, boolean relY, double z, boolean relZ) {
    public static WorldCoordinates parse(StringReader reader, boolean integers) throws CommandSyntaxException {
        int start = reader.getCursor();
        double[] v = new double[3];
        boolean[] rel = new boolean[3];
        for (int i = 0; i < 3; i++) {
            if (i > 0) {
                if (!reader.canRead() || reader.peek() != ' ') {
                    throw CommandSyntaxException.at(reader, start, "Incomplete (expected 3 coordinates)");
                }
                reader.skip();
            }
            // Only ~ is read; Minecraft also takes local ^ coordinates, which fail here as a
            // number.
            if (reader.canRead() && reader.peek() == '~') {
                reader.skip();
                rel[i] = true;
                v[i] = reader.canRead() && reader.peek() != ' ' ? reader.readDouble() : 0.0;
            } else {
                v[i] = integers ? reader.readInt() : reader.readDouble();
            }
        }
        return new WorldCoordinates(v[0], rel[0], v[1], rel[1], v[2], rel[2]);
    }

    public Vec3 getPosition(CommandSourceStack source) {
        Vec3 base = source.getPosition();
        return new Vec3(relX ? base.x + x : x, relY ? base.y + y : y, relZ ? base.z + z : z);
    }

    public BlockPos getBlockPos(CommandSourceStack source) {
        return BlockPos.containing(getPosition(source));
    }
}
