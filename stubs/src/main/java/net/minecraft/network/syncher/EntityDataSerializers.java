// Stand-in for Minecraft's EntityDataSerializers: only the members that the mod calls.
package net.minecraft.network.syncher;

import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.EntityReference;
import net.minecraft.world.entity.LivingEntity;

public class EntityDataSerializers {
    /**
     * These serializers carry no codec and are never registered. Minecraft registers each one with
     * an id for the network.
     */
    public static final EntityDataSerializer<Byte> BYTE = new EntityDataSerializer<>() {};
    public static final EntityDataSerializer<Integer> INT = new EntityDataSerializer<>() {};
    public static final EntityDataSerializer<Long> LONG = new EntityDataSerializer<>() {};
    public static final EntityDataSerializer<Float> FLOAT = new EntityDataSerializer<>() {};
    public static final EntityDataSerializer<String> STRING = new EntityDataSerializer<>() {};
    public static final EntityDataSerializer<Boolean> BOOLEAN = new EntityDataSerializer<>() {};
    public static final EntityDataSerializer<BlockPos> BLOCK_POS = new EntityDataSerializer<>() {};
    public static final EntityDataSerializer<Direction> DIRECTION = new EntityDataSerializer<>() {};
    public static final EntityDataSerializer<org.joml.Vector3fc> VECTOR3 = new EntityDataSerializer<>() {};
    public static final EntityDataSerializer<Optional<EntityReference<LivingEntity>>> OPTIONAL_LIVING_ENTITY_REFERENCE =
            new EntityDataSerializer<>() {};
}
