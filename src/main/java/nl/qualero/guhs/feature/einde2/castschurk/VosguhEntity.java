/*
 * Defines a creature entity that adds one synced boolean flag, read and written through draagt and
 * setDraagt, and stores it under the "Draagt" key so it survives saving and loading and reaches
 * clients.
 */
package nl.qualero.guhs.feature.einde2.castschurk;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class VosguhEntity extends CastWezen {

    private static final EntityDataAccessor<Boolean> DATA_DRAAGT = SynchedEntityData.defineId(VosguhEntity.class,
            EntityDataSerializers.BOOLEAN);

    public VosguhEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Registering the key here with a default of false is what lets draagt and setDraagt use
        // it; a new entity starts not carrying.
        builder.define(DATA_DRAAGT, false);
    }

    /** Of de vosguh z'n roltje draagt (gesynct naar de client). */
    public boolean draagt() {
        return this.entityData.get(DATA_DRAAGT);
    }

    public void setDraagt(boolean draagt) {
        // Setting synced data sends the change to clients tracking the entity.
        this.entityData.set(DATA_DRAAGT, draagt);
    }

    @Override
    public void addAdditionalSaveData(ValueOutput tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("Draagt", draagt());
    }

    @Override
    public void readAdditionalSaveData(ValueInput tag) {
        super.readAdditionalSaveData(tag);
        // Saves that lack the key load as false.
        setDraagt(tag.getBooleanOr("Draagt", false));
    }
}
