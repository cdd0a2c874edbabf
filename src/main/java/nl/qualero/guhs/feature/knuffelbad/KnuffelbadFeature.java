/*
 * Registers everything the knuffelbad adds: a bath duck entity type built on GuhEendjeEntity, two
 * particle types, and the foam block with its item. register attaches all four deferred registers
 * to the mod bus. It also supplies the duck's attributes, which a living entity type needs before
 * it can be created. creative lists only the foam item, and the feature has no payloads and no NPC
 * role.
 */
package nl.qualero.guhs.feature.knuffelbad;

import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.NpcRole;
import nl.qualero.guhs.feature.waterdiertjes.GuhEendjeEntity;

/**
 * Ingangspunt van het knuffelbad: het schuim, de badeendjes, glinstering en zeepbelletjes.
 */
public final class KnuffelbadFeature {

    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES = DeferredRegister.create(Registries.ENTITY_TYPE, "guhs");
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("guhs");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");
    public static final DeferredRegister<ParticleType<?>> PARTICLES = DeferredRegister.create(Registries.PARTICLE_TYPE, "guhs");

    /**
     * Gives the duck a hitbox 0.4 wide and 0.5 tall, and a client tracking range of 8 chunks. The
     * resource key passed to build uses the same name, "badeendje", as the registration.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<GuhEendjeEntity>> BADEENDJE =
            ENTITY_TYPES.register("badeendje", () -> EntityType.Builder.<GuhEendjeEntity>of(GuhEendjeEntity::new, MobCategory.CREATURE)
                    .sized(0.4F, 0.5F).clientTrackingRange(8)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, Guhs.id("badeendje"))));

    /**
     * Passing false means the particle does not override the limiter, so the client's particle
     * setting can thin it out. The same applies to ZEEPBELLETJE below.
     */
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> GLINSTERING = PARTICLES.register("knuffelbad_glinstering",
            () -> new SimpleParticleType(false));

    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> ZEEPBELLETJE = PARTICLES.register("knuffelbad_zeepbelletje",
            () -> new SimpleParticleType(false));

    /**
     * noCollision lets entities move into the block, which is what allows Schuim.entityInside to
     * slow them down. A strength of 0.2 and the wool sound make the foam soft and quick to break.
     */
    public static final DeferredBlock<KnuffelbadBlocks.Schuim> SCHUIM_BLOK = BLOCKS.registerBlock("knuffelbad_schuim", KnuffelbadBlocks.Schuim::new,
            () -> BlockBehaviour.Properties.of().strength(0.2F).sound(SoundType.WOOL).noCollision());

    public static final DeferredItem<BlockItem> SCHUIM_BLOK_ITEM = ITEMS.registerSimpleBlockItem(SCHUIM_BLOK);

    private KnuffelbadFeature() {}

    public static void register(IEventBus modBus) {
        ENTITY_TYPES.register(modBus);
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        PARTICLES.register(modBus);
        // A living entity type without registered attributes cannot be created, so the duck's
        // attributes are supplied from GuhEendjeEntity.createAttributes. BADEENDJE.get() is only
        // called when this event fires, which happens after entity types are registered.
        modBus.addListener((EntityAttributeCreationEvent e) -> {
            e.put(BADEENDJE.get(), GuhEendjeEntity.createAttributes().build());
        });
    }

    /** No payload types of its own. */
    public static void payloads(PayloadRegistrar registrar) {
    }

    public static void creative(Consumer<ItemStack> output) {
        output.accept(new ItemStack(SCHUIM_BLOK_ITEM.get()));
    }

    /** No NPC code for this feature: its NPC has no role of its own. */
    @Nullable
    public static NpcRole role() {
        return null;
    }
}
