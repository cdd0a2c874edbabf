/*
 * Contract for a pet that can be picked up as an item and carried on a player's shoulder or head.
 * Schouder reads the scale, the head flag and the look from it when it syncs. With the defaults, a
 * pet stays off the shoulder and is drawn at normal size.
 */
package nl.qualero.guhs.feature.piep;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.item.Item;

/**
 * Een diertje dat je kunt oppakken (als {@link PiepDierItem}) en dat op je schouder kan zitten.
 */
public interface PiepMaatje {

    /** Het voorwerp waarin het diertje meegaat, of null als het niet op te pakken is. */
    @Nullable
    Item oppakItem();

    /** Het geluid bij oppakken en neerzetten. */
    SoundEvent oppakGeluid();

    /** Kan het diertje op een schouder zitten? */
    default boolean kanOpSchouder() {
        return false;
    }

    /** Hoe groot het op de schouder getekend wordt. */
    default float schouderSchaal() {
        return 1.0f;
    }

    /** Zit het op het hoofd in plaats van op de schouder? */
    default boolean opHoofd() {
        return false;
    }

    /** Het dier zelf, of null als het geen tam dier is. */
    @Nullable
    default net.minecraft.world.entity.TamableAnimal dier() {
        // A class that implements this and also extends TamableAnimal returns itself through the
        // pattern match. Anything else gets null.
        return this instanceof net.minecraft.world.entity.TamableAnimal t ? t : null;
    }

    /** Wat het diertje draagt, om het op de schouder mee te tekenen. */
    default CompoundTag rijLook() {
        // Returns a new empty tag, so Schouder sends an empty look for any pet that doesn't
        // override this.
        return new CompoundTag();
    }
}
