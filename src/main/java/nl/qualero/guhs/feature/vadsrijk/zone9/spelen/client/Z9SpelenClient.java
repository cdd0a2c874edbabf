/*
 * Client side of the zone-9 games. A single static int, staat, is written by the payload callback
 * and reset to 0 on every login and logout. Each movement-input update then swaps the local
 * player's input between a plain KeyboardInput and LinkerInput, based on bit 0 of staat.
 * LinkerInput rotates the key direction by 32°. DingRenderer draws Z9Ding entities from the cached
 * Z9Vorm shapes. init needs the mod bus and must only run on the client.
 */
package nl.qualero.guhs.feature.vadsrijk.zone9.spelen.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.KeyboardInput;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.common.NeoForge;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.vadsrijk.zone9.spelen.Z9SpelPayloads;
import nl.qualero.guhs.feature.vadsrijk.zone9.spelen.Z9SpelenRegistry;
import nl.qualero.guhs.feature.vadsrijk.zone9.spelen.kern.Z9Ding;

/**
 * Client-kant van de zone-9-spellen: de renderer voor speldingen en de
 * beweeg-input die de richting naar links draait zolang de server dat vraagt.
 */
public final class Z9SpelenClient {

    /** Laatst ontvangen staat van de server; bit 0 = links lopen. */
    private static int staat;

    private Z9SpelenClient() {}

    /** Registreert de renderer en de client-listeners. */
    public static void init(IEventBus modBus) {
        // The renderer is bound to the DING type, so DING has to be registered before this event
        // fires.
        modBus.addListener((EntityRenderersEvent.RegisterRenderers e) ->
            e.registerEntityRenderer(Z9SpelenRegistry.DING.get(), DingRenderer::new));

        // Replaces any receiver set earlier. Only the most recent value sent by the server is
        // kept.
        Z9SpelPayloads.staatOntvanger = s -> staat = s;
        // Resetting on both logout and login keeps a state left over from an earlier server from
        // rotating the input on the next one.
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut e) -> staat = 0);
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingIn e) -> staat = 0);

        // Vervangt of herstelt de beweeg-input aan de hand van de staat.
        NeoForge.EVENT_BUS.addListener((MovementInputUpdateEvent e) -> {
            Player ent = e.getEntity();
            if (!(ent instanceof LocalPlayer p)) return;
            // Only bit 0 is read. Any other bits in staat have no effect here.
            boolean links = (staat & 0b01) != 0;
            // The exact-class test swaps only the vanilla input. Other KeyboardInput subclasses
            // are left alone, and because LinkerInput itself is a subclass, it is not replaced
            // again on every tick.
            if (links && p.input.getClass() == KeyboardInput.class) {
                p.input = new LinkerInput();
            } else if (!links && p.input instanceof LinkerInput) {
                // Switching back creates a fresh KeyboardInput rather than reusing an earlier
                // instance.
                p.input = new KeyboardInput(Minecraft.getInstance().options);
            }
        });
    }

    /** Beweeg-input die de toetsrichting 32° draait. */
    private static final class LinkerInput extends KeyboardInput {
        LinkerInput() { super(Minecraft.getInstance().options); }

        @Override
        public void tick() {
            super.tick();
            // The rotation has to come after super.tick(), because that call rebuilds moveVector
            // from the keys on every tick.
            this.moveVector = links(this.moveVector, 32.0f);
        }
    }

    /** Draait een beweegvector over {@code graden} graden en houdt de lengte. */
    static net.minecraft.world.phys.Vec2 links(net.minecraft.world.phys.Vec2 m, float graden) {
        // This is a 2D rotation that keeps the vector's length. Example: forward input (0, 1) at
        // 32° has c ≈ 0.848 and s ≈ 0.530, so it becomes (0.530, 0.848), still of length 1.
        float a = graden * Mth.DEG_TO_RAD;
        float c = Mth.cos(a);
        float s = Mth.sin(a);
        return new net.minecraft.world.phys.Vec2(m.x * c + m.y * s, m.y * c - m.x * s);
    }

    /** Tekent een spelding met zijn procedurele vorm. */
    static class DingRenderer extends EntityRenderer<Z9Ding, DingRenderer.State> {
        /**
         * Every box face stretches this single texture, sampled between 0.02 and 0.98.
         */
        private static final Identifier PAPIER = Guhs.id("textures/vadsrijk/z9spelen/papier.png");

        /**
         * vorm is null for ZIT, and submit uses that null to skip drawing.
         */
        static class State extends EntityRenderState {
            Z9Vorm vorm;
            float yaw;
            float rol;
            Z9Ding.Soort soort;
        }

        DingRenderer(EntityRendererProvider.Context ctx) { super(ctx); }

        @Override
        public State createRenderState() { return new State(); }

        @Override
        public void extractRenderState(Z9Ding d, State s, float partial) {
            super.extractRenderState(d, s, partial);
            s.soort = d.soort();
            // ZIT gets no shape. Every other soort takes the shared cached instance for its soort
            // and colour.
            s.vorm = (s.soort == Z9Ding.Soort.ZIT) ? null : Z9Vorm.van(s.soort, d.kleur());
            // rotLerp interpolates through the shortest angle, so a step from 350° to 10° passes
            // through 0° rather than sweeping back.
            s.yaw = Mth.rotLerp(partial, d.yRotO, d.getYRot());
            s.rol = Mth.rotLerp(partial, d.rolO, d.rol());
        }

        @Override
        public void submit(State s, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
            Z9Vorm v = s.vorm;
            if (v == null) return; // ZIT heeft geen vorm
            pose.pushPose();
            // Turns the model by the interpolated yaw. The shapes put their faces on the negative
            // z side.
            pose.mulPose(Axis.YP.rotationDegrees(180.0f - s.yaw));
            // Translating up by m, rotating, then translating back makes the rotation pivot around
            // a horizontal axis at height m. BAL rolls about Z at 0.5; the other soorten tip about
            // X at 0.2.
            if (s.rol != 0.0f) { // rollen om een as op hoogte m
                float m = s.soort == Z9Ding.Soort.BAL ? 0.5f : 0.2f;
                pose.translate(0, m, 0);
                pose.mulPose(s.soort == Z9Ding.Soort.BAL ? Axis.ZP.rotationDegrees(s.rol) : Axis.XP.rotationDegrees(s.rol));
                pose.translate(0, -m, 0);
            }
            // VLAK uses full block and sky light, so world light never darkens it. The other
            // soorten use the light sampled at the entity.
            int licht = (s.soort == Z9Ding.Soort.VLAK) ? 0x00F000F0 : s.lightCoords;
            // The lambda captures the local v and licht, not the mutable render state.
            collector.submitCustomGeometry(pose, RenderTypes.entityCutout(PAPIER),
                (p, vc) -> v.teken(p, vc, licht));
            // The pose is popped before super.submit, so the base renderer's extras are not
            // rotated with the model.
            pose.popPose();
            super.submit(s, pose, collector, camera);
        }

        /**
         * The shapes reach well past the 0.8 hitbox (BED is 2.3 wide, VLAK 3.64). Culling with the
         * bare hitbox would make them vanish near the screen edges.
         */
        @Override
        protected AABB getBoundingBoxForCulling(Z9Ding d) { return d.getBoundingBox().inflate(1.5); }
    }
}
