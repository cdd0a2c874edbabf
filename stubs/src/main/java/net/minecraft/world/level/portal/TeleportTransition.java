// Stand-in for Minecraft's TeleportTransition: only the members that the mod calls.
package net.minecraft.world.level.portal;

import java.util.Set;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.phys.Vec3;

/** Where a teleport goes: level, position, motion and rotation, and what happens after. */
public record TeleportTransition(ServerLevel newLevel, Vec3 position, Vec3 deltaMovement, float yRot, float xRot,
                                 Set<Relative> relatives, PostTeleportTransition postTeleportTransition) {

    /** Nothing happens after the teleport. */
    public static final PostTeleportTransition DO_NOTHING = entity -> { };

    public TeleportTransition(ServerLevel newLevel, Vec3 position, Vec3 deltaMovement, float yRot, float xRot,
                              PostTeleportTransition postTeleportTransition) {
        this(newLevel, position, deltaMovement, yRot, xRot, Set.of(), postTeleportTransition);
    }

    /** Runs after an entity arrived. */
    @FunctionalInterface
    public interface PostTeleportTransition {
        void onTransition(Entity entity);

        default PostTeleportTransition then(PostTeleportTransition next) {
            return e -> { onTransition(e); next.onTransition(e); };
        }
    }
}
