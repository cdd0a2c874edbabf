// Stand-in for Minecraft's HangingEntity: only the members that the mod calls.
package net.minecraft.world.entity.decoration;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

/** An entity that hangs on a wall at a block position, facing away from it. */
public abstract class HangingEntity extends Entity {
    protected BlockPos pos = BlockPos.ZERO;
    protected Direction direction = Direction.SOUTH;

    public HangingEntity(EntityType<? extends HangingEntity> type, Level level) {
        super(type, level);
    }

    protected HangingEntity(EntityType<? extends HangingEntity> type, Level level, BlockPos pos) {
        this(type, level);
        this.pos = pos;
    }

    public BlockPos getPos() { return pos; }

    @Override
    public Direction getDirection() { return direction; }

    /** Turns it to face a horizontal direction and puts it at the centre of its box. */
    protected void setDirection(Direction direction) {
        this.direction = direction;
        setYRot(direction.get2DDataValue() * 90);
        var c = calculateBoundingBox(pos, direction).getCenter();
        setPos(c.x, c.y, c.z);
    }

    /** The box it fills; by default its whole block. */
    protected AABB calculateBoundingBox(BlockPos pos, Direction direction) { return new AABB(pos); }

    /** Whether the wall behind it is still there; the stand-in keeps every hanging entity. */
    public boolean survives() { return true; }

    /** Drops what it is as an item when it breaks; by default nothing. */
    public void dropItem(ServerLevel level, Entity causedBy) { }

    /**
     * Plays nothing; in the game each kind of hanging entity plays its own placing sound.
     */
    public void playPlacementSound() { }
}
