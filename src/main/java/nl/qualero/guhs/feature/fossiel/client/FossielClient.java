package nl.qualero.guhs.feature.fossiel.client;

import com.mojang.math.Axis;

import net.minecraft.util.Mth;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

import nl.qualero.guhs.client.GuhRenderer;
import nl.qualero.guhs.entity.GuhVariant;
import nl.qualero.guhs.feature.fossiel.FossielFeature;

/**
 * Kliënt-kant van de fossielen: de broedmachine-renderer, de
 * rechtop-houding van het stokstaartje en de vleugelslag van de pteroguh.
 */
public final class FossielClient {

    private FossielClient() {
    }

    public static void init(IEventBus modBus) {
        // Block entity renderers are registered on the mod bus, not the game bus.
        modBus.addListener((EntityRenderersEvent.RegisterRenderers event) ->
                event.registerBlockEntityRenderer(FossielFeature.BROEDMACHINE_BE.get(), BroedmachineRenderer::new));

        GuhRenderer.hook((guh, partialTick, frame) -> {
            // Stokstaartje: stilstaand rechtop, licht wiegend.
            if (frame.variant == GuhVariant.STOKSTAARTJEGUH && !frame.sleeping
                    && !guh.isPassenger() && !guh.isInSittingPose()
                    && guh.getDeltaMovement().horizontalDistanceSqr() < 0.0004) {
                float t = guh.tickCount + partialTick;
                // It sways 3 degrees either way, with one sway lasting about 90 ticks.
                float wieg = Mth.sin(t * 0.07f) * 3f;
                frame.pose(pose -> {
                    // Translating there and back makes the tilt pivot on (0, OP, ACHTER) instead
                    // of the model origin.
                    pose.translate(0f, OP, ACHTER);
                    pose.mulPose(Axis.XP.rotationDegrees(RECHTOP + wieg));
                    pose.translate(0f, -OP, -ACHTER);
                });
                frame.bones(bones -> {
                    // The front legs turn 1.2 radians relative to the animated pose, not to a
                    // fixed angle.
                    bones.ifPresent("leg_front_left", b -> b.setRotX(b.getRotX() - 1.2f));
                    bones.ifPresent("leg_front_right", b -> b.setRotX(b.getRotX() - 1.2f));
                    // Kop deels terug, zodat hij vooruit blijft kijken.
                    bones.ifPresent("head", b -> b.setRotX(b.getRotX() - (float) Math.toRadians(RECHTOP) * 0.85f));
                });
            }
            // Pteroguh: snelle vleugelslag in de lucht of in beweging, anders zacht.
            if (frame.variant == GuhVariant.PTEROGUH) {
                float t = guh.tickCount + partialTick;
                // It counts as flying when airborne or moving, using the same speed threshold as
                // the meerkat.
                boolean vliegt = !guh.onGround() || guh.getDeltaMovement().horizontalDistanceSqr() > 0.0004;
                // Flight flaps 0.55 radians in about 10 ticks. The idle flap is 0.06 radians in
                // about 126 ticks.
                float slag = vliegt ? Mth.sin(t * 0.6f) * 0.55f : Mth.sin(t * 0.05f) * 0.06f;
                frame.bones(bones -> {
                    bones.ifPresent("oer_ptero_vleugel_links", b -> b.setRotZ(b.getRotZ() + slag));
                    // The opposite sign mirrors the left wing onto the right.
                    bones.ifPresent("oer_ptero_vleugel_rechts", b -> b.setRotZ(b.getRotZ() - slag));
                });
            }
        });
    }

    // Hoe ver het stokstaartje rechtop staat, in graden.
    public static final float RECHTOP = 68f;
    // Draaipunt van de rechtop-houding: verschuiving langs z en omhoog.
    public static final float ACHTER = 0.45f;
    public static final float OP = 0.1f;
}
