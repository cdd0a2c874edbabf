/*
 * A vehicle entity that remembers an optional home mooring position and saves it with the entity
 * under Thuis. MeerpaalBlock.liggend uses this home to decide which mooring spot a boat belongs
 * to.
 */
package nl.qualero.guhs.feature.bio.bouwmeer;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.vehicle.VehicleEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** Een roeibootje dat bij een meerpaal hoort: zijn thuis is de ligplaats waar het gelegd werd. */
public class RoeibootjeEntity extends VehicleEntity {

    /**
     * Null means the boat has no home; such a boat counts as lying at any mooring spot within
     * range.
     */
    @Nullable
    private BlockPos thuis;

    public RoeibootjeEntity(EntityType<? extends RoeibootjeEntity> type, Level level) {
        super(type, level);
    }

    /** De ligplaats van het bootje, of {@code null} als het er geen heeft. */
    @Nullable
    public BlockPos thuis() {
        return thuis;
    }

    public void zetThuis(@Nullable BlockPos thuis) {
        // The home is stored as an immutable position, so a mutable position passed in cannot
        // change the home afterwards.
        this.thuis = thuis == null ? null : thuis.immutable();
    }

    /** Zet het bootje op zijn beginplek, ook als vorige positie. */
    public void setInitialPos(double x, double y, double z) {
        setPos(x, y, z);
        // The previous position is set to the same point, so the first tick does not interpolate
        // from some other earlier position.
        xo = x;
        yo = y;
        zo = z;
    }

    /** Haalt het bootje weg (een overtallig bootje bij een ligplaats). */
    public void verdwijn(ServerLevel level) {
        discard();
    }

    /** Een bootje van een ligplaats laat niets vallen. */
    @Override
    protected Item getDropItem() {
        // Returning AIR means that breaking the boat yields no item.
        return Items.AIR;
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        // The home is written only when set. Reading maps the absent value back to null.
        if (thuis != null) output.putLong("Thuis", thuis.asLong());
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        // An absent Thuis value yields null and clears any earlier home on this entity.
        thuis = input.getLong("Thuis").map(BlockPos::of).orElse(null);
    }
}
