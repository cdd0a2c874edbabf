// Stand-in for NeoForge's EntityRenderersEvent: only the members that the mod calls.
package net.neoforged.neoforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.world.entity.player.PlayerModelType;

import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public abstract class EntityRenderersEvent extends Event implements IModBusEvent {
    /** The model layers the mod defines, by location. */
    public static class RegisterLayerDefinitions extends EntityRenderersEvent {
        /**
         * NeoForge hands each layer to a game-wide client registry; this stub keeps them only in
         * this event, where a repeated location replaces the earlier layer.
         */
        private final Map<ModelLayerLocation, Supplier<LayerDefinition>> layers = new LinkedHashMap<>();

        public void registerLayerDefinition(ModelLayerLocation layer, Supplier<LayerDefinition> supplier) {
            layers.put(layer, supplier);
        }

        public Map<ModelLayerLocation, Supplier<LayerDefinition>> getLayers() {
            return layers;
        }
    }

    /** Fired once the renderers are made: mods add layers to them (the players' too). */
    public static class AddLayers extends EntityRenderersEvent {
        private final Map<EntityType<?>, EntityRenderer<?, ?>> renderers;
        private final Map<PlayerModelType, AvatarRenderer<AbstractClientPlayer>> playerRenderers;

        public AddLayers(Map<EntityType<?>, EntityRenderer<?, ?>> renderers,
                Map<PlayerModelType, AvatarRenderer<AbstractClientPlayer>> playerRenderers) {
            this.renderers = renderers;
            this.playerRenderers = playerRenderers;
        }

        public Set<PlayerModelType> getSkins() {
            return playerRenderers.keySet();
        }

        @Nullable
        public AvatarRenderer<AbstractClientPlayer> getPlayerRenderer(PlayerModelType skin) {
            return playerRenderers.get(skin);
        }

        @Nullable
        @SuppressWarnings("unchecked")
        public <E extends Entity, R extends EntityRenderer<E, ?>> R getRenderer(EntityType<? extends E> type) {
            return (R) renderers.get(type);
        }
    }

    /** The renderer providers the mod registers, by entity type and block entity type. */
    public static class RegisterRenderers extends EntityRenderersEvent {
        /**
         * NeoForge passes these providers straight to the game's EntityRenderers and
         * BlockEntityRenderers; this stub keeps them in static maps, shared by every event
         * instance, where a repeated type replaces its provider.
         */
        public static final Map<EntityType<?>, EntityRendererProvider<?>> ENTITY_RENDERERS = new ConcurrentHashMap<>();
        public static final Map<BlockEntityType<?>, BlockEntityRendererProvider<?, ?>> BLOCK_ENTITY_RENDERERS =
                new ConcurrentHashMap<>();

        public <T extends Entity> void registerEntityRenderer(EntityType<? extends T> type, EntityRendererProvider<T> provider) {
            ENTITY_RENDERERS.put(type, provider);
        }

        public <T extends BlockEntity, S extends BlockEntityRenderState> void registerBlockEntityRenderer(
                BlockEntityType<? extends T> type, BlockEntityRendererProvider<T, S> provider) {
            BLOCK_ENTITY_RENDERERS.put(type, provider);
        }
    }
}
