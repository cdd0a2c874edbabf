/*
 * A Landdiertje whose fur colour is synced from server to clients through entity data and saved by
 * name. The colour is held as an ordinal in DATA_KLEUR, read back through kleur, and written to
 * disk as its lowercase id. Saving the id rather than the ordinal means saves do not depend on
 * enum order. Only carrots count as its food.
 */
package nl.qualero.guhs.feature.landdiertjes;

import java.util.Locale;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** Het guhkonijntje: een landdiertje met een vachtkleur, dat van wortels houdt. */
public class GuhKonijntjeEntity extends Landdiertje {

    /** De vachtkleuren. */
    public enum Kleur {
        ROZE, WIT, BRUIN, GRIJS;

        public String id() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * Registered against this class, so the id follows the parent's synced fields. The default of
     * 0 set below means ROZE.
     */
    private static final EntityDataAccessor<Integer> DATA_KLEUR =
            SynchedEntityData.defineId(GuhKonijntjeEntity.class, EntityDataSerializers.INT);

    public GuhKonijntjeEntity(EntityType<? extends TamableAnimal> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_KLEUR, 0);
    }

    public Kleur kleur() {
        // floorMod keeps any stored int in range. For example, 5 gives WIT and -1 gives GRIJS.
        return Kleur.values()[Math.floorMod(entityData.get(DATA_KLEUR), Kleur.values().length)];
    }

    public void setKleur(Kleur k) {
        entityData.set(DATA_KLEUR, k.ordinal());
    }

    @Override
    public boolean isVoer(ItemStack stack) {
        return stack.is(Items.CARROT);
    }

    @Override
    public void addAdditionalSaveData(ValueOutput tag) {
        super.addAdditionalSaveData(tag);
        tag.putString("Kleur", kleur().id());
    }

    @Override
    public void readAdditionalSaveData(ValueInput tag) {
        super.readAdditionalSaveData(tag);
        String id = tag.getStringOr("Kleur", Kleur.ROZE.id());
        // A name that matches no colour leaves the current colour in place. A missing key falls
        // back to roze.
        for (Kleur k : Kleur.values()) if (k.id().equals(id)) setKleur(k);
    }
}
