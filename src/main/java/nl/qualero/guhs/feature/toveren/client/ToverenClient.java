/*
 * Sets up the client side of the toveren feature. init adds a block entity renderer and two
 * particle providers on the mod bus, and adds a tooltip listener on the game bus; it must run
 * before those events fire, or nothing is registered. The tooltip listener checks an item's stored
 * and applied enchantments and adds one described line for each whose registry key has the
 * namespace "guhs". The two nested particle classes set the motion and look of the particles the
 * providers create, and each provider gives every new particle a random sprite from its set.
 */
package nl.qualero.guhs.feature.toveren.client;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.FlyTowardsPositionParticle;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

import nl.qualero.guhs.feature.toveren.ToverenFeature;

/**
 * Client: renderer van het glinsteraltaar, de toverdeeltjes en de uitleg
 * bij spreuken in de tooltip.
 */
public final class ToverenClient {

    public static void init(final IEventBus modBus) {
        modBus.addListener(
            (final EntityRenderersEvent.RegisterRenderers event) -> event.registerBlockEntityRenderer(
                ToverenFeature.GLINSTERALTAAR_BE.get(), GlinsteraltaarRenderer::new));
        modBus.addListener(ToverenClient::particles);
        // ItemTooltipEvent is fired on the game event bus, not the mod bus, so this listener goes
        // on NeoForge.EVENT_BUS.
        NeoForge.EVENT_BUS.addListener(ToverenClient::uitleg);
    }

    /**
     * Bij elke spreuk uit deze mod (opgeslagen of op het item zelf) wordt
     * onder de tooltip zijn uitleg gehangen.
     */
    private static void uitleg(final ItemTooltipEvent event) {
        final ItemStack stack = event.getItemStack();
        // Stored enchantments (as on books) are read first, then applied ones, so an item that has
        // the same guhs enchantment in both lists gets two lines.
        for (final DataComponentType<ItemEnchantments> component : List.of(
                DataComponents.STORED_ENCHANTMENTS, DataComponents.ENCHANTMENTS)) {
            final ItemEnchantments spreuken = stack.get(component);
            if (spreuken == null) {
                continue;
            }
            for (final Holder<Enchantment> holder : spreuken.keySet()) {
                // Holders with no registry key give an empty Optional and are skipped. For a key
                // with path p the text key is "enchantment.guhs.p.desc", shown after two spaces,
                // the enchantment name and a colon, in grey italics.
                holder.unwrapKey().filter(k -> k.identifier().getNamespace().equals("guhs")).ifPresent(k ->
                    event.getToolTip().add(Component.literal("  ").append(holder.value().description()).append(
                            Component.literal(": ")).append(Component.translatable(
                            "enchantment.guhs." + k.identifier().getPath() + ".desc"))
                        .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC)));
            }
        }
    }

    private static void particles(final RegisterParticleProvidersEvent event) {
        // Each provider gets the sprite set and returns a factory that ignores the particle type
        // and picks a random sprite for each particle spawned.
        event.registerSpriteSet(ToverenFeature.GLINSTERHARTJE.get(),
            sprites -> (type, level, x, y, z, dx, dy, dz, random) ->
                new Hartje(level, x, y, z, dx, dy, dz, sprites.get(random)));
        event.registerSpriteSet(ToverenFeature.PLUISPOEF.get(),
            sprites -> (type, level, x, y, z, dx, dy, dz, random) ->
                new Pluisje(level, x, y, z, dx, dy, dz, sprites.get(random)));
    }

    private ToverenClient() {}

    /**
     * Doorschijnend pluisje dat licht opstijgt, uitwaaiert en in de tweede
     * helft van zijn leven vervaagt.
     */
    static class Pluisje extends SingleQuadParticle {

        Pluisje(final ClientLevel level, final double x, final double y, final double z,
                final double dx, final double dy, final double dz,
                final TextureAtlasSprite sprite) {
            super(level, x, y, z, sprite);
            // Lifetime is 20 to 39 ticks and size is 0.08 to 0.16. The horizontal speed is the
            // given dx/dz plus up to 0.06 either way. The upward speed is always 0.04 to 0.09, so
            // dy is ignored. Light gravity slowly slows the rise, and friction 0.88 damps the
            // speed each tick.
            this.lifetime = 20 + this.random.nextInt(20);
            this.quadSize = 0.08F + this.random.nextFloat() * 0.08F;
            this.xd = dx + (this.random.nextDouble() - 0.5D) * 0.12D;
            this.yd = 0.04D + this.random.nextDouble() * 0.05D;
            this.zd = dz + (this.random.nextDouble() - 0.5D) * 0.12D;
            this.gravity = 0.02F;
            this.friction = 0.88F;
        }

        @Override
        public void tick() {
            super.tick();
            // Eerst volledig zichtbaar, dan verdampen.
            this.alpha = Math.min(1.0F, (1.0F - (float) this.age / this.lifetime) * 2.0F);
        }

        @Override
        public Layer getLayer() {
            // The translucent layer is needed for the fading alpha to blend; an opaque layer would
            // ignore it.
            return Layer.TRANSLUCENT;
        }
    }

    /** Wit, ondoorzichtig hartje dat naar een vast punt vliegt. */
    static class Hartje extends FlyTowardsPositionParticle {

        Hartje(final ClientLevel level, final double x, final double y, final double z,
                final double dx, final double dy, final double dz, final TextureAtlasSprite sprite) {
            super(level, x, y, z, dx, dy, dz, true, Particle.LifetimeAlpha.ALWAYS_OPAQUE, sprite);
            // Colour is forced to white and the default size is scaled by 1.6. ALWAYS_OPAQUE keeps
            // alpha fixed for the whole life.
            this.rCol = this.gCol = this.bCol = 1.0F;
            this.quadSize *= 1.6F;
        }
    }
}
