// Stand-in for Minecraft's BuiltInRegistries: the registries that the game fills in code, as maps.
// The host fills them; DeferredRegister adds the mod's entries when registration is fired.
package net.minecraft.core.registries;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.DefaultedRegistry;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;

public final class BuiltInRegistries {
    /** Every built-in registry by its key. */
    public static final Map<ResourceKey<?>, Registry<?>> REGISTRIES = new LinkedHashMap<>();

    /**
     * Every registry here starts empty and gains entries only through the host and the mod,
     * whereas the game's own bootstrap fills these same registries with all of its built-in
     * entries before any mod registers.
     */
    public static final Registry<net.minecraft.world.entity.ai.attributes.Attribute> ATTRIBUTE = add(new MappedRegistry<>(Registries.ATTRIBUTE));
    public static final DefaultedRegistry<net.minecraft.world.level.block.Block> BLOCK = add(new DefaultedRegistry<>("minecraft:air", Registries.BLOCK));
    public static final Registry<net.minecraft.world.level.block.entity.BlockEntityType<?>> BLOCK_ENTITY_TYPE = add(new MappedRegistry<>(Registries.BLOCK_ENTITY_TYPE));
    public static final Registry<net.minecraft.resources.Identifier> CUSTOM_STAT = add(new MappedRegistry<>(Registries.CUSTOM_STAT));
    public static final Registry<net.minecraft.core.component.DataComponentType<?>> DATA_COMPONENT_TYPE = add(new MappedRegistry<>(Registries.DATA_COMPONENT_TYPE));
    public static final DefaultedRegistry<net.minecraft.world.entity.EntityType<?>> ENTITY_TYPE = add(new DefaultedRegistry<>("minecraft:pig", Registries.ENTITY_TYPE));
    public static final Registry<net.minecraft.world.level.levelgen.feature.Feature<?>> FEATURE = add(new MappedRegistry<>(Registries.FEATURE));
    public static final DefaultedRegistry<net.minecraft.world.item.Item> ITEM = add(new DefaultedRegistry<>("minecraft:air", Registries.ITEM));
    public static final Registry<net.minecraft.core.particles.ParticleType<?>> PARTICLE_TYPE = add(new MappedRegistry<>(Registries.PARTICLE_TYPE));
    public static final Registry<net.minecraft.sounds.SoundEvent> SOUND_EVENT = add(new MappedRegistry<>(Registries.SOUND_EVENT));
    public static final DefaultedRegistry<net.minecraft.world.entity.npc.villager.VillagerProfession> VILLAGER_PROFESSION = add(new DefaultedRegistry<>("minecraft:none", Registries.VILLAGER_PROFESSION));
    public static final Registry<net.minecraft.world.effect.MobEffect> MOB_EFFECT = add(new MappedRegistry<>(Registries.MOB_EFFECT));
    public static final DefaultedRegistry<net.minecraft.world.level.material.Fluid> FLUID = add(new DefaultedRegistry<>("minecraft:empty", Registries.FLUID));
    public static final Registry<net.minecraft.world.inventory.MenuType<?>> MENU = add(new MappedRegistry<>(Registries.MENU));
    public static final Registry<net.minecraft.world.item.CreativeModeTab> CREATIVE_MODE_TAB = add(new MappedRegistry<>(Registries.CREATIVE_MODE_TAB));
    public static final Registry<net.minecraft.world.item.crafting.RecipeSerializer<?>> RECIPE_SERIALIZER = add(new MappedRegistry<>(Registries.RECIPE_SERIALIZER));
    public static final Registry<net.minecraft.world.level.levelgen.structure.StructureType<?>> STRUCTURE_TYPE = add(new MappedRegistry<>(Registries.STRUCTURE_TYPE));
    public static final Registry<net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType> STRUCTURE_PIECE = add(new MappedRegistry<>(Registries.STRUCTURE_PIECE));
    public static final Registry<net.minecraft.world.level.levelgen.structure.placement.StructurePlacementType<?>> STRUCTURE_PLACEMENT = add(new MappedRegistry<>(Registries.STRUCTURE_PLACEMENT));
    public static final Registry<net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorType<?>> STRUCTURE_PROCESSOR = add(new MappedRegistry<>(Registries.STRUCTURE_PROCESSOR));
    public static final Registry<net.minecraft.world.entity.ai.village.poi.PoiType> POINT_OF_INTEREST_TYPE = add(new MappedRegistry<>(Registries.POINT_OF_INTEREST_TYPE));
    public static final Registry<com.mojang.serialization.MapCodec<? extends net.minecraft.world.level.biome.BiomeSource>> BIOME_SOURCE = add(new MappedRegistry<>(Registries.BIOME_SOURCE));
    public static final Registry<com.mojang.serialization.MapCodec<? extends net.minecraft.world.level.chunk.ChunkGenerator>> CHUNK_GENERATOR = add(new MappedRegistry<>(Registries.CHUNK_GENERATOR));
    public static final Registry<com.mojang.serialization.MapCodec<? extends net.minecraft.world.level.levelgen.SurfaceRules.RuleSource>> MATERIAL_RULE = add(new MappedRegistry<>(Registries.MATERIAL_RULE));
    public static final Registry<com.mojang.serialization.MapCodec<? extends net.minecraft.world.level.levelgen.DensityFunction>> DENSITY_FUNCTION_TYPE = add(new MappedRegistry<>(Registries.DENSITY_FUNCTION_TYPE));
    public static final Registry<net.minecraft.server.level.TicketType> TICKET_TYPE = add(new MappedRegistry<>(Registries.TICKET_TYPE));
    public static final Registry<net.minecraft.world.entity.npc.villager.VillagerType> VILLAGER_TYPE = add(new MappedRegistry<>(Registries.VILLAGER_TYPE));
    public static final Registry<net.minecraft.world.level.levelgen.carver.WorldCarver<?>> CARVER = add(new MappedRegistry<>(Registries.CARVER));

    private BuiltInRegistries() {
    }

    private static <R extends Registry<?>> R add(R registry) {
        REGISTRIES.put(registry.key(), registry);
        return registry;
    }

    public static <T> HolderGetter<T> acquireBootstrapRegistrationLookup(Registry<T> registry) {
        return registry;
    }
}
