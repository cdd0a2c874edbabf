/*
 * Registers one fluid type and its two fluid forms, a still source and a flowing one, through two
 * deferred registers that are handed to the mod bus. The type holds the physical and sound
 * properties. Both fluid forms are built from one shared properties recipe, which ties the type,
 * both forms, the bucket item and the placed block together. Nothing is resolved at class load.
 * Each supplier runs only when its registry is filled, so the holders it refers to only need to
 * exist by then.
 */
package nl.qualero.guhs.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.pathfinder.PathType;
import net.neoforged.neoforge.common.SoundActions;
import net.neoforged.neoforge.fluids.BaseFlowingFluid;
import net.neoforged.neoforge.fluids.FluidType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

import nl.qualero.guhs.Guhs;

/** De kaassaus: een dikke, gele vloeistof. */
public final class ModFluids {
    // Guhs registers this on the mod bus: ModFluids.FLUID_TYPES.register(modBus)
    public static final DeferredRegister<FluidType> FLUID_TYPES =
            DeferredRegister.create(NeoForgeRegistries.Keys.FLUID_TYPES, Guhs.MODID);
    // Guhs registers this on the mod bus: ModFluids.FLUIDS.register(modBus)
    public static final DeferredRegister<Fluid> FLUIDS = DeferredRegister.create(Registries.FLUID, Guhs.MODID);

    /**
     * Both density and viscosity are above FluidType's default of 1000, so entities sink into the
     * sauce and move through it more sluggishly than through water. PathType.WATER makes mobs plan
     * their routes around it as they do around water.
     */
    public static final DeferredHolder<FluidType, FluidType> KAAS_SAUS_TYPE = FLUID_TYPES.register("kaas_saus",
            () -> new FluidType(FluidType.Properties.create()
                    .descriptionId("block.guhs.kaas_saus")
                    .canSwim(true)
                    .canDrown(true)
                    .canExtinguish(true)
                    .pathType(PathType.WATER)
                    .sound(SoundActions.BUCKET_FILL, SoundEvents.BUCKET_FILL)
                    .sound(SoundActions.BUCKET_EMPTY, SoundEvents.BUCKET_EMPTY)
                    .density(1500)
                    .viscosity(3000)));

    /**
     * The source and the flowing form must each name the other, so both are reached through
     * holders rather than direct references.
     */
    public static final DeferredHolder<Fluid, BaseFlowingFluid.Source> KAAS_SAUS = FLUIDS.register("kaas_saus",
            () -> new BaseFlowingFluid.Source(properties()));
    public static final DeferredHolder<Fluid, BaseFlowingFluid.Flowing> FLOWING_KAAS_SAUS = FLUIDS.register("flowing_kaas_saus",
            () -> new BaseFlowingFluid.Flowing(properties()));

    /** Kaassaus stroomt traag: twee niveaus per blok, elke 20 ticks. */
    private static BaseFlowingFluid.Properties properties() {
        // Called once per fluid form, so each form gets its own properties object. The holders it
        // passes, including ModItems.KAAS_SAUS_BUCKET and ModBlocks.KAAS_SAUS, are only
        // dereferenced later, by the fluid itself. A slope search distance of 2 means the flowing
        // sauce looks only two blocks ahead for a drop.
        return new BaseFlowingFluid.Properties(KAAS_SAUS_TYPE, KAAS_SAUS, FLOWING_KAAS_SAUS)
                .bucket(ModItems.KAAS_SAUS_BUCKET)
                .block(ModBlocks.KAAS_SAUS)
                .slopeFindDistance(2)
                .levelDecreasePerBlock(2)
                .tickRate(20);
    }

    private ModFluids() {}
}
