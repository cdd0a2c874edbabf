/*
 * Defines a small breedable animal whose young record the UUID of the adult they came from, so the
 * two can find each other again later. Young get that UUID through normal breeding in
 * getBreedOffspring, or through kuiken, which places a baby directly. rijtje and mamaHier then
 * search a box RIJ_BEREIK blocks larger than the entity to match them up. The UUID is saved as the
 * "Mama" string, wheat seeds are the food, and the ambient sound is the KWAK event of
 * WaterdiertjesFeature.
 */
package nl.qualero.guhs.feature.waterdiertjes;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.BreedGoal;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.FollowParentGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

/**
 * Het guheendje: een eendje dat zwemt en waarvan de kuikens in een rijtje achter hun moeder
 * aan lopen. Een kuiken onthoudt wie zijn moeder is.
 */
public class GuhEendjeEntity extends Animal {

    /** Zo ver zoekt een moeder haar kuikens en een kuiken zijn moeder. */
    static final double RIJ_BEREIK = 16.0;

    /**
     * Set only on entities created by kuiken or getBreedOffspring. It stays null for entities
     * spawned any other way, and after loading a missing or unreadable value. It is a UUID and not
     * a reference, so it survives saving and unloading.
     */
    @Nullable
    private UUID mama;

    public GuhEendjeEntity(EntityType<? extends Animal> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Animal.createAnimalAttributes()
                .add(Attributes.MAX_HEALTH, 4.0)
                .add(Attributes.MOVEMENT_SPEED, 0.25);
    }

    @Override
    protected void registerGoals() {
        // Lower numbers take priority, so floating keeps the entity at the surface ahead of
        // breeding, following and strolling.
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(2, new BreedGoal(this, 1.0));
        // The vanilla FollowParentGoal picks a nearby adult of the same class and cannot read the
        // private mama field.
        goalSelector.addGoal(4, new FollowParentGoal(this, 1.1));
        goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 1.0));
        goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 6.0F));
        goalSelector.addGoal(7, new RandomLookAroundGoal(this));
    }

    /** Zet een kuiken van deze moeder neer op {@code plek}. */
    public GuhEendjeEntity kuiken(ServerLevel level, Vec3 plek) {
        @SuppressWarnings("unchecked")
        EntityType<GuhEendjeEntity> type = (EntityType<GuhEendjeEntity>) getType();
        GuhEendjeEntity k = type.create(level, EntitySpawnReason.BREEDING);
        // A negative age makes the entity a baby, and -24000 counts up to the adult age of zero in
        // 24000 ticks.
        k.setAge(-24000);
        k.mama = getUUID();
        // Sets position and facing together: the baby takes the mother's yaw and a pitch of 0.
        k.snapTo(plek.x, plek.y, plek.z, getYRot(), 0.0F);
        // The entity is already in the level when it is returned, so callers can go on using it.
        level.addFreshEntity(k);
        return k;
    }

    /** De kuikens van deze moeder in de buurt. */
    public List<GuhEendjeEntity> rijtje() {
        // Takes all entities of this class in the bounding box grown by RIJ_BEREIK on every side,
        // and keeps the living babies whose mama equals this UUID. Young that have grown up drop
        // out because isBaby turns false, even though they keep their mama.
        return level().getEntitiesOfClass(GuhEendjeEntity.class, getBoundingBox().inflate(RIJ_BEREIK),
                e -> e.isAlive() && e.isBaby() && getUUID().equals(e.mama));
    }

    /** De moeder van dit kuiken, als ze in de buurt is. */
    @Nullable
    public GuhEendjeEntity mamaHier() {
        // An entity without a recorded mother skips the search.
        if (mama == null) return null;
        // Returns the first living match in the box. It returns null when the mother is dead,
        // unloaded, or more than RIJ_BEREIK beyond the bounding box.
        for (GuhEendjeEntity e : level().getEntitiesOfClass(GuhEendjeEntity.class, getBoundingBox().inflate(RIJ_BEREIK),
                e -> e.isAlive() && mama.equals(e.getUUID()))) {
            return e;
        }
        return null;
    }

    @Override
    public boolean isFood(ItemStack stack) {
        return stack.is(Items.WHEAT_SEEDS);
    }

    @Nullable
    @Override
    public AgeableMob getBreedOffspring(ServerLevel level, AgeableMob other) {
        @SuppressWarnings("unchecked")
        EntityType<GuhEendjeEntity> type = (EntityType<GuhEendjeEntity>) getType();
        GuhEendjeEntity k = type.create(level, EntitySpawnReason.BREEDING);
        // Only the parent this method is called on becomes mama; the other parent is not recorded.
        if (k != null) k.mama = getUUID();
        return k;
    }

    @Override
    protected SoundEvent getAmbientSound() {
        return WaterdiertjesFeature.KWAK.get();
    }

    @Override
    public void addAdditionalSaveData(ValueOutput tag) {
        super.addAdditionalSaveData(tag);
        // Written only when known, as text, so an entity without a mother saves no key.
        if (mama != null) tag.putString("Mama", mama.toString());
    }

    @Override
    public void readAdditionalSaveData(ValueInput tag) {
        super.readAdditionalSaveData(tag);
        // A missing key reads back as no mother. A string that UUID.fromString rejects also leaves
        // mama null instead of failing the load.
        String m = tag.getStringOr("Mama", "");
        try {
            mama = m.isEmpty() ? null : UUID.fromString(m);
        } catch (IllegalArgumentException e) {
            mama = null;
        }
    }
}
