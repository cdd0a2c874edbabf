// Stand-in for Minecraft's BlockSetType: only the members that the mod calls.
package net.minecraft.world.level.block.state.properties;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.level.block.SoundType;

/** The kind of wood or metal of doors, trapdoors, plates and buttons: who may open them and their sounds. */
public record BlockSetType(String name, boolean canOpenByHand, boolean canOpenByWindCharge,
                           boolean canButtonBeActivatedByArrows, PressurePlateSensitivity pressurePlateSensitivity,
                           SoundType soundType, SoundEvent doorClose, SoundEvent doorOpen, SoundEvent trapdoorClose,
                           SoundEvent trapdoorOpen, SoundEvent pressurePlateClickOff, SoundEvent pressurePlateClickOn,
                           SoundEvent buttonClickOff, SoundEvent buttonClickOn) {

    private static final Map<String, BlockSetType> TYPES = new ConcurrentHashMap<>();

    /**
     * OAK and SPRUCE play the wooden door close and open sounds for trapdoors, pressure plates and
     * buttons too, where the game gives those slots their own wooden sounds.
     */
    public static final BlockSetType OAK = register(new BlockSetType("oak", true, true, true,
            PressurePlateSensitivity.EVERYTHING, SoundType.WOOD, SoundEvents.WOODEN_DOOR_CLOSE, SoundEvents.WOODEN_DOOR_OPEN,
            SoundEvents.WOODEN_DOOR_CLOSE, SoundEvents.WOODEN_DOOR_OPEN, SoundEvents.WOODEN_DOOR_CLOSE,
            SoundEvents.WOODEN_DOOR_OPEN, SoundEvents.WOODEN_DOOR_CLOSE, SoundEvents.WOODEN_DOOR_OPEN));

    /** A wooden kind with the oak sounds, as the game's one-name constructor gives. */
    public BlockSetType(String name) {
        // Every sound slot here is a door sound, while the game's one-name constructor fills the
        // trapdoor, pressure plate and button slots with the matching wooden sounds.
        this(name, true, true, true, PressurePlateSensitivity.EVERYTHING, SoundType.WOOD, SoundEvents.WOODEN_DOOR_CLOSE,
                SoundEvents.WOODEN_DOOR_OPEN, SoundEvents.WOODEN_DOOR_CLOSE, SoundEvents.WOODEN_DOOR_OPEN,
                SoundEvents.WOODEN_DOOR_CLOSE, SoundEvents.WOODEN_DOOR_OPEN, SoundEvents.WOODEN_DOOR_CLOSE,
                SoundEvents.WOODEN_DOOR_OPEN);
    }

    public static BlockSetType register(BlockSetType type) {
        TYPES.put(type.name(), type);
        return type;
    }

    /** What presses a pressure plate of this kind. */
    public enum PressurePlateSensitivity {
        EVERYTHING, MOBS
    }
    public static final BlockSetType SPRUCE = register(new BlockSetType("spruce", true, true, true,
            PressurePlateSensitivity.EVERYTHING, SoundType.WOOD, SoundEvents.WOODEN_DOOR_CLOSE, SoundEvents.WOODEN_DOOR_OPEN,
            SoundEvents.WOODEN_DOOR_CLOSE, SoundEvents.WOODEN_DOOR_OPEN, SoundEvents.WOODEN_DOOR_CLOSE,
            SoundEvents.WOODEN_DOOR_OPEN, SoundEvents.WOODEN_DOOR_CLOSE, SoundEvents.WOODEN_DOOR_OPEN));
}
