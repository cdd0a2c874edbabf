/*
 * Race ghost: a GuhEntity that can't be hurt and has no AI. It carries one extra flag, goud, which
 * is synced to clients through entity data and saved with the entity.
 */
package nl.qualero.guhs.feature.race;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import nl.qualero.guhs.entity.GuhEntity;

/** De spookguh van de race: een doorzichtige guh die een rit naloopt; de snelste is van goud. */
public class RaceGhostEntity extends GuhEntity {

    /**
     * Being a synced accessor lets client-side code read the flag. The accessor is defined against
     * this class.
     */
    private static final EntityDataAccessor<Boolean> DATA_GOUD =
            SynchedEntityData.defineId(RaceGhostEntity.class, EntityDataSerializers.BOOLEAN);

    public RaceGhostEntity(EntityType<? extends TamableAnimal> type, Level level) {
        super(type, level);
        // Set in the constructor, so both newly spawned and loaded ghosts are invulnerable and
        // inactive.
        setInvulnerable(true);
        setNoAi(true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Every defined accessor needs a default here; a new ghost starts as not goud.
        builder.define(DATA_GOUD, false);
    }

    /** Is dit het spook van de snelste rit? */
    public boolean isGoud() {
        return entityData.get(DATA_GOUD);
    }

    public void setGoud(boolean goud) {
        entityData.set(DATA_GOUD, goud);
    }

    @Override
    public void addAdditionalSaveData(ValueOutput tag) {
        super.addAdditionalSaveData(tag);
        // Stored under "Goud" so the flag survives a save and reload.
        tag.putBoolean("Goud", isGoud());
    }

    @Override
    public void readAdditionalSaveData(ValueInput tag) {
        super.readAdditionalSaveData(tag);
        // Saved data without the key reads as false.
        setGoud(tag.getBooleanOr("Goud", false));
    }
}
