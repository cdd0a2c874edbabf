/*
 * Entry point of the band feature on both buses. The mod bus gets the heart particle and the
 * ticket register from Roepen. The game bus gets the Roepen tick, the snack handler and a login
 * hook for RoepPost. SNACKS names the item tag that BandEvents checks. Calling register more than
 * once would add the game-bus listeners again.
 */
package nl.qualero.guhs.feature.band;

import java.util.function.Consumer;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.Guhs;

/** Ingangspunt van de band met je Guh'en: het hartje, de snacks en het belbord ({@link RoepPost}). */
public final class BandFeature {

    public static final DeferredRegister<ParticleType<?>> PARTICLES = DeferredRegister.create(Registries.PARTICLE_TYPE, "guhs");

    /**
     * false keeps the normal particle limit in place for this particle.
     */
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> HARTJE = PARTICLES.register("hartje",
            () -> new SimpleParticleType(false));

    /** Wat een Guh als snack lust. */
    public static final TagKey<Item> SNACKS = TagKey.create(Registries.ITEM, Guhs.id("snacks"));

    private BandFeature() {}

    public static void register(IEventBus modBus) {
        PARTICLES.register(modBus);
        Roepen.TICKETS.register(modBus);
        // The event Roepen::tick listens to is taken from the type of its parameter.
        NeoForge.EVENT_BUS.addListener(Roepen::tick);
        NeoForge.EVENT_BUS.addListener(BandEvents::voer);
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedInEvent e) -> {
            // The pattern check narrows the Player to a ServerPlayer before RoepPost.login gets
            // it.
            if (e.getEntity() instanceof ServerPlayer speler) RoepPost.login(speler);
        });
    }

    /** No payload types of its own. */
    public static void payloads(PayloadRegistrar registrar) {
    }

    /** No items of its own for the creative tab. */
    public static void creative(Consumer<ItemStack> output) {
    }
}
