package nl.qualero.guhs.feature.vadsrijk.dungeon;

import java.util.Locale;

import net.minecraft.network.chat.Component;

/**
 * De basissoort (archetype) van een {@link Dungeon}.
 */
public enum DungeonType {
    /** Grot. */
    GROT,
    /** Bovengronds. */
    BOVENGRONDS,
    /** Gebouw. */
    GEBOUW,
    /** Lucht. */
    LUCHT;

    /**
     * The key comes from the lower-case constant name. For example, LUCHT gives
     * "vadsrijk.dungeon.type.lucht", so renaming a constant changes its translation key.
     */
    public Component label() {
        return Component.translatable("vadsrijk.dungeon.type." + name().toLowerCase(Locale.ROOT));
    }
}
