/*
 * Five guh temperaments, each with a lowercase id that builds its translation key and that byId
 * maps back to the constant.
 */
package nl.qualero.guhs.entity;

import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;

/** De aard van een guh; hoort bij de guh en reist met hem mee. */
public enum GuhPersonality {
    VROLIJK,
    VERLEGEN,
    ONDEUGEND,
    LUI,
    NIEUWSGIERIG;

    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    public Component displayName() {
        return Component.translatable("entity.guhs.guh.personality." + id());
    }

    /** De aard met dit id, of null. */
    @Nullable
    public static GuhPersonality byId(String id) {
        for (GuhPersonality p : values()) {
            // Matching ignores case, so "Lui" and "LUI" both give LUI; an unknown or null id
            // matches nothing and the method returns null.
            if (p.id().equalsIgnoreCase(id)) return p;
        }
        return null;
    }
}
