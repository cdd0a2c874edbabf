/*
 * A Vogeltje with a fixed home spot stored in its save data. Through eigenLandplek it always lands
 * back on that exact spot instead of searching for one, and it calls with a different sound.
 */
package nl.qualero.guhs.feature.vogels;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** Het guhuiltje: een uiltje met een vaste thuisplek, waar het na het vliegen naar terugkeert. */
public class GuhUiltjeEntity extends Vogeltje {

    /**
     * This class's own home, kept apart from Vogeltje's protected thuis field.
     */
    @Nullable
    private BlockPos thuis;

    public GuhUiltjeEntity(EntityType<? extends Vogeltje> type, Level level) {
        super(type, level);
    }

    /** De plek waar het uiltje altijd weer gaat zitten. */
    public void zetThuis(BlockPos plek) {
        // Overrides Vogeltje.zetThuis, so the parent's thuis stays null. Without a home here,
        // zoekLandplek searches around the owl itself.
        this.thuis = plek.immutable();
    }

    @Nullable
    public BlockPos thuis() {
        return thuis;
    }

    @Override
    @Nullable
    protected BlockPos eigenLandplek() {
        // With a home set, the owl always aims at it. Without one, Vogeltje searches for a spot.
        return thuis;
    }

    @Override
    protected SoundEvent roep() {
        return SoundEvents.PARROT_IMITATE_WITCH;
    }

    @Override
    public void addAdditionalSaveData(ValueOutput tag) {
        super.addAdditionalSaveData(tag);
        // Stored as one packed long, only when a home is set.
        if (thuis != null) tag.putLong("Thuis", thuis.asLong());
    }

    @Override
    public void readAdditionalSaveData(ValueInput tag) {
        super.readAdditionalSaveData(tag);
        // A missing key leaves no home.
        thuis = tag.getLong("Thuis").map(BlockPos::of).orElse(null);
    }
}
