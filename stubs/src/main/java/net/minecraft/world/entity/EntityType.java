// Stand-in for Minecraft's EntityType: only the members that the mod calls.
package net.minecraft.world.entity;

import java.util.Optional;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public class EntityType<T extends Entity> implements net.minecraft.world.level.entity.EntityTypeTest<Entity, T> {
    /**
     * Every type here gets only its size from vanilla(), so it keeps the builder defaults.
     * Minecraft also sets eye heights, tracking ranges, update intervals, fire immunity and save
     * or summon flags per type. For example, the player's eye sits at 1.62 in Minecraft, not the
     * 1.8 × 0.85 = 1.53 derived here, and Minecraft marks the player as neither saved nor
     * summonable.
     */
    public static final EntityType<Display.BlockDisplay> BLOCK_DISPLAY = vanilla("block_display", Display.BlockDisplay::new, MobCategory.MISC, 0.0F, 0.0F);
    public static final EntityType<Display.ItemDisplay> ITEM_DISPLAY = vanilla("item_display", Display.ItemDisplay::new, MobCategory.MISC, 0.0F, 0.0F);
    public static final EntityType<Display.TextDisplay> TEXT_DISPLAY = vanilla("text_display", Display.TextDisplay::new, MobCategory.MISC, 0.0F, 0.0F);
    public static final EntityType<Interaction> INTERACTION = vanilla("interaction", Interaction::new, MobCategory.MISC, 0.0F, 0.0F);
    public static final EntityType<net.minecraft.world.entity.vehicle.minecart.Minecart> MINECART =
            vanilla("minecart", net.minecraft.world.entity.vehicle.minecart.Minecart::new, MobCategory.MISC, 0.98F, 0.7F);
    public static final EntityType<net.minecraft.world.entity.decoration.ArmorStand> ARMOR_STAND =
            vanilla("armor_stand", net.minecraft.world.entity.decoration.ArmorStand::new, MobCategory.MISC, 0.5F, 1.975F);
    public static final EntityType<Marker> MARKER = vanilla("marker", Marker::new, MobCategory.MISC, 0.0F, 0.0F);
    public static final EntityType<net.minecraft.world.entity.ambient.Bat> BAT =
            vanilla("bat", net.minecraft.world.entity.ambient.Bat::new, MobCategory.AMBIENT, 0.5F, 0.9F);
    public static final EntityType<net.minecraft.world.entity.animal.bee.Bee> BEE =
            vanilla("bee", net.minecraft.world.entity.animal.bee.Bee::new, MobCategory.CREATURE, 0.7F, 0.6F);
    /** Players are not summoned: the host makes them. */
    public static final EntityType<net.minecraft.world.entity.player.Player> PLAYER =
            vanilla("player", (t, l) -> null, MobCategory.MISC, 0.6F, 1.8F);

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final EntityDimensions dimensions;
    private final boolean fireImmune;
    private final boolean canSummon;
    private final boolean canSerialize;
    private final int clientTrackingRange;
    private final int updateInterval;
    private final String descriptionId;

    private EntityType(EntityFactory<T> factory, MobCategory category, EntityDimensions dimensions, boolean fireImmune,
                       boolean canSummon, boolean canSerialize, int clientTrackingRange, int updateInterval, String descriptionId) {
        this.factory = factory;
        this.category = category;
        this.dimensions = dimensions;
        this.fireImmune = fireImmune;
        this.canSummon = canSummon;
        this.canSerialize = canSerialize;
        this.clientTrackingRange = clientTrackingRange;
        this.updateInterval = updateInterval;
        this.descriptionId = descriptionId;
    }

    private static <T extends Entity> EntityType<T> vanilla(String name, EntityFactory<T> factory, MobCategory category, float w, float h) {
        ResourceKey<EntityType<?>> key = ResourceKey.create(net.minecraft.core.registries.Registries.ENTITY_TYPE, Identifier.withDefaultNamespace(name));
        EntityType<T> type = Builder.of(factory, category).sized(w, h).build(key);
        BuiltInRegistries.ENTITY_TYPE.register(key, type);
        return type;
    }

    public static Identifier getKey(EntityType<?> type) {
        return BuiltInRegistries.ENTITY_TYPE.getKey(type);
    }

    public static Optional<EntityType<?>> byString(String id) {
        Identifier i = Identifier.tryParse(id);
        return i == null ? Optional.empty() : BuiltInRegistries.ENTITY_TYPE.getOptional(i);
    }

    /** A new entity of this type in the level, or null when it can't be made there. */
    public T create(Level level, EntitySpawnReason reason) {
        // The reason is unused, and Minecraft does not use it either. Minecraft also returns null
        // when the type's required features are not enabled in the level, a check this stub skips,
        // so here only the factory can give null.
        return factory.create(this, level);
    }

    /** The registry name without the default namespace, as commands show it. */
    public String toShortString() {
        Identifier key = getKey(this);
        return key == null ? descriptionId : key.toShortString();
    }

    public MobCategory getCategory() { return category; }
    public EntityDimensions getDimensions() { return dimensions; }
    public float getWidth() { return dimensions.width(); }
    public float getHeight() { return dimensions.height(); }
    public boolean fireImmune() { return fireImmune; }
    public boolean canSummon() { return canSummon; }
    public boolean canSerialize() { return canSerialize; }
    public int clientTrackingRange() { return clientTrackingRange; }
    public int updateInterval() { return updateInterval; }
    public String getDescriptionId() { return descriptionId; }
    public Component getDescription() { return Component.translatable(descriptionId); }

    public AABB getSpawnAABB(double x, double y, double z) {
        float w = dimensions.width() / 2.0F;
        return new AABB(x - w, y, z - w, x + w, y + dimensions.height(), z + w);
    }

    @SuppressWarnings("unchecked")
    @Override public T tryCast(Entity e) {
        return e != null && e.getType() == this ? (T) e : null;
    }

    @Override public Class<? extends Entity> getBaseClass() {
        return Entity.class;
    }

    @Override public String toString() { return descriptionId; }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private EntityDimensions dimensions = EntityDimensions.scalable(0.6F, 1.8F);
        private boolean fireImmune;
        private boolean canSummon = true;
        private boolean canSerialize = true;
        private int clientTrackingRange = 5;
        private int updateInterval = 3;

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory, category);
        }

        public static <T extends Entity> Builder<T> createNothing(MobCategory category) {
            return new Builder<>((t, l) -> null, category);
        }

        public Builder<T> sized(float w, float h) { this.dimensions = EntityDimensions.scalable(w, h); return this; }
        public Builder<T> eyeHeight(float e) { this.dimensions = dimensions.withEyeHeight(e); return this; }
        public Builder<T> fireImmune() { this.fireImmune = true; return this; }
        public Builder<T> noSummon() { this.canSummon = false; return this; }
        public Builder<T> noSave() { this.canSerialize = false; return this; }
        /**
         * Minecraft clears the type's loot table here; this stub keeps no loot table at all and
         * ignores the call.
         */
        public Builder<T> noLootTable() { return this; }
        public Builder<T> clientTrackingRange(int r) { this.clientTrackingRange = r; return this; }
        /** Where the name tag hangs above the entity; the console draws none. */
        public Builder<T> nameTagOffset(float offset) { return this; }
        public Builder<T> updateInterval(int i) { this.updateInterval = i; return this; }

        public EntityType<T> build(ResourceKey<EntityType<?>> key) {
            Identifier id = key.identifier();
            return new EntityType<>(factory, category, dimensions, fireImmune, canSummon, canSerialize, clientTrackingRange,
                    updateInterval, "entity." + id.getNamespace() + "." + id.getPath().replace('/', '.'));
        }
    }
    /** Makes the entity that the saved data names under "id", and loads the data into it. */
    public static java.util.Optional<Entity> create(net.minecraft.world.level.storage.ValueInput input, Level level, EntitySpawnReason reason) {
        return input.getString("id").map(net.minecraft.resources.Identifier::tryParse)
                .filter(BuiltInRegistries.ENTITY_TYPE::containsKey)
                .map(BuiltInRegistries.ENTITY_TYPE::getValue)
                .map(t -> (Entity) t.create(level, reason))
                .map(e -> { e.load(input); return e; });
    }
    public static final EntityType<net.minecraft.world.entity.decoration.ItemFrame> ITEM_FRAME =
            vanilla("item_frame", net.minecraft.world.entity.decoration.ItemFrame::new, MobCategory.MISC, 0.5F, 0.5F);

    /** Makes the entity that the tag names by its "id", reads the rest of the tag into it and hands it to {@code after}. */
    public static Entity loadEntityRecursive(net.minecraft.nbt.CompoundTag tag, Level level, EntitySpawnReason reason,
                                             java.util.function.Function<Entity, Entity> after) {
        // Minecraft also reads the tag's passenger list, loads each entry the same way and sets it
        // riding the new entity. This stub loads only the top entity, so passengers are lost.
        Optional<EntityType<?>> type = byString(tag.getStringOr("id", ""));
        if (type.isEmpty()) return null;
        Entity e = type.get().create(level, reason);
        if (e == null) return null;
        e.load(net.minecraft.world.level.storage.TagValueInput.create(net.minecraft.util.ProblemReporter.DISCARDING,
                level.registryAccess(), tag));
        return after.apply(e);
    }
    public static final EntityType<net.minecraft.world.entity.animal.cow.Cow> COW =
            vanilla("cow", net.minecraft.world.entity.animal.cow.Cow::new, MobCategory.CREATURE, 0.9F, 1.4F);
    public static final EntityType<net.minecraft.world.entity.animal.chicken.Chicken> CHICKEN =
            vanilla("chicken", net.minecraft.world.entity.animal.chicken.Chicken::new, MobCategory.CREATURE, 0.4F, 0.7F);
    public static final EntityType<net.minecraft.world.entity.animal.pig.Pig> PIG =
            vanilla("pig", net.minecraft.world.entity.animal.pig.Pig::new, MobCategory.CREATURE, 0.9F, 0.9F);
    public static final EntityType<net.minecraft.world.entity.monster.zombie.Zombie> ZOMBIE =
            vanilla("zombie", net.minecraft.world.entity.monster.zombie.Zombie::new, MobCategory.MONSTER, 0.6F, 1.95F);
    public static final EntityType<net.minecraft.world.entity.npc.villager.Villager> VILLAGER =
            vanilla("villager", net.minecraft.world.entity.npc.villager.Villager::new, MobCategory.MISC, 0.6F, 1.95F);
    public static final EntityType<net.minecraft.world.entity.vehicle.boat.Boat> OAK_BOAT =
            vanilla("oak_boat", net.minecraft.world.entity.vehicle.boat.Boat::new, MobCategory.MISC, 1.375F, 0.5625F);
    public static final EntityType<LightningBolt> LIGHTNING_BOLT =
            vanilla("lightning_bolt", LightningBolt::new, MobCategory.MISC, 0.0F, 0.0F);
    public static final EntityType<net.minecraft.world.entity.item.FallingBlockEntity> FALLING_BLOCK =
            vanilla("falling_block", net.minecraft.world.entity.item.FallingBlockEntity::new, MobCategory.MISC, 0.98F, 0.98F);
    public static final EntityType<net.minecraft.world.entity.animal.equine.Horse> HORSE =
            vanilla("horse", net.minecraft.world.entity.animal.equine.Horse::new, MobCategory.CREATURE, 1.3964844F, 1.6F);
    public static final EntityType<net.minecraft.world.entity.animal.sheep.Sheep> SHEEP =
            vanilla("sheep", net.minecraft.world.entity.animal.sheep.Sheep::new, MobCategory.CREATURE, 0.9F, 1.3F);
    public static final EntityType<net.minecraft.world.entity.animal.golem.IronGolem> IRON_GOLEM =
            vanilla("iron_golem", net.minecraft.world.entity.animal.golem.IronGolem::new, MobCategory.MISC, 1.4F, 2.7F);
    public static final EntityType<net.minecraft.world.entity.vehicle.minecart.MinecartChest> CHEST_MINECART =
            vanilla("chest_minecart", net.minecraft.world.entity.vehicle.minecart.MinecartChest::new, MobCategory.MISC, 0.98F, 0.7F);
    public static final EntityType<net.minecraft.world.entity.vehicle.minecart.MinecartHopper> HOPPER_MINECART =
            vanilla("hopper_minecart", net.minecraft.world.entity.vehicle.minecart.MinecartHopper::new, MobCategory.MISC, 0.98F, 0.7F);
    public static final EntityType<ExperienceOrb> EXPERIENCE_ORB =
            vanilla("experience_orb", ExperienceOrb::new, MobCategory.MISC, 0.5F, 0.5F);
    public static final EntityType<net.minecraft.world.entity.animal.wolf.Wolf> WOLF =
            vanilla("wolf", net.minecraft.world.entity.animal.wolf.Wolf::new, MobCategory.CREATURE, 0.6F, 0.85F);
    public static final EntityType<net.minecraft.world.entity.vehicle.boat.Raft> BAMBOO_RAFT =
            vanilla("bamboo_raft", net.minecraft.world.entity.vehicle.boat.Raft::new, MobCategory.MISC, 1.375F, 0.5625F);
    public static final EntityType<net.minecraft.world.entity.vehicle.boat.ChestBoat> OAK_CHEST_BOAT =
            vanilla("oak_chest_boat", net.minecraft.world.entity.vehicle.boat.ChestBoat::new, MobCategory.MISC, 1.375F, 0.5625F);

    /** Makes an entity of this type at the block's bottom centre and adds it to the level; null when it can't be made. */
    public T spawn(net.minecraft.server.level.ServerLevel level, net.minecraft.core.BlockPos pos, EntitySpawnReason reason) {
        T e = create(level, reason);
        if (e == null) return null;
        // Minecraft gives the new entity a random yaw and, for a mob, matches its head and body to
        // it and runs its spawn finalisation before adding it with its passengers. This stub
        // always faces yaw 0 and skips those steps.
        e.snapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 0.0F, 0.0F);
        level.addFreshEntity(e);
        return e;
    }
}
