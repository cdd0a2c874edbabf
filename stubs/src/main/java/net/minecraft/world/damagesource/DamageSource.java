// Stand-in for Minecraft's DamageSource: only the members that the mod calls.
package net.minecraft.world.damagesource;

import java.util.Map;
import java.util.Set;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Where damage comes from: its kind, and the entities that caused it. */
public class DamageSource {
    /** The game's damage type tags that the mod asks about, with their members. */
    private static final Map<TagKey<DamageType>, Set<ResourceKey<DamageType>>> TAGS = Map.of(
            DamageTypeTags.BYPASSES_INVULNERABILITY, Set.of(DamageTypes.FELL_OUT_OF_WORLD, DamageTypes.GENERIC_KILL),
            DamageTypeTags.IS_IN_WALL, Set.of(DamageTypes.IN_WALL),
            DamageTypeTags.IS_FALL, Set.of(DamageTypes.FALL, DamageTypes.STALAGMITE),
            DamageTypeTags.IS_FIRE, Set.of(DamageTypes.IN_FIRE, DamageTypes.CAMPFIRE, DamageTypes.ON_FIRE, DamageTypes.LAVA, DamageTypes.HOT_FLOOR));

    private final ResourceKey<DamageType> key;
    private final Entity directEntity;
    private final Entity causingEntity;
    private final Vec3 damageSourcePosition;

    public DamageSource(ResourceKey<DamageType> key, Entity directEntity, Entity causingEntity, Vec3 position) {
        this.key = key;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
        this.damageSourcePosition = position;
    }

    public DamageSource(ResourceKey<DamageType> key, Entity directEntity, Entity causingEntity) {
        this(key, directEntity, causingEntity, null);
    }

    public DamageSource(ResourceKey<DamageType> key, Entity entity) {
        this(key, entity, entity);
    }

    public DamageSource(ResourceKey<DamageType> key) {
        this(key, null, null);
    }

    public boolean is(ResourceKey<DamageType> k) { return key.equals(k); }
    /**
     * Only the tags listed above have members here, so any other tag gives false, unlike the game,
     * which reads the type's registry tags.
     */
    public boolean is(TagKey<DamageType> tag) { return TAGS.getOrDefault(tag, Set.of()).contains(key); }
    /**
     * Exhaustion is always 0 here, while the game's damage types carry their own.
     */
    public DamageType type() { return new DamageType(key.identifier().getPath()); }
    public ResourceKey<DamageType> typeKey() { return key; }
    /**
     * Gives the path, such as out_of_world, unlike the game, which gives the type's msgId, such as
     * outOfWorld.
     */
    public String getMsgId() { return key.identifier().getPath(); }
    public Entity getEntity() { return causingEntity; }
    public Entity getDirectEntity() { return directEntity; }
    /** The item the attacker hit with: the main hand of a living attacker, else nothing. */
    public net.minecraft.world.item.ItemStack getWeaponItem() {
        return causingEntity instanceof net.minecraft.world.entity.LivingEntity l ? l.getMainHandItem() : null;
    }
    public boolean isDirect() { return causingEntity == directEntity; }

    public Vec3 getSourcePosition() {
        if (damageSourcePosition != null) return damageSourcePosition;
        return directEntity != null ? directEntity.position() : null;
    }

    @Override public String toString() { return "DamageSource (" + getMsgId() + ")"; }
    /** Whether a player in creative mode caused this damage. */
    public boolean isCreativePlayer() {
        return getEntity() instanceof net.minecraft.world.entity.player.Player p && p.getAbilities().instabuild;
    }
}
