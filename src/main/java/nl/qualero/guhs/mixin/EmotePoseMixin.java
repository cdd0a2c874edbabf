/*
 * Hooks into the player model's animation setup on the client and passes the posed model and its
 * render state to EmotePose.pas, so an emote can adjust the pose every time the model is set up.
 */
package nl.qualero.guhs.mixin;

import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;

import nl.qualero.guhs.feature.vadsrijk.hud.client.EmotePose;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Legt de emote van een speler ({@link EmotePose}) over de houding van zijn model.
 */
@Mixin(PlayerModel.class)
public abstract class EmotePoseMixin {

    /**
     * At TAIL, after the game has posed the model, so the emote is laid over that pose.
     */
    @Inject(method = "setupAnim(Lnet/minecraft/client/renderer/entity/state/AvatarRenderState;)V", at = @At("TAIL"))
    private void guhs$emote(AvatarRenderState state, CallbackInfo ci) {
        // The double cast is needed because the mixin class is no PlayerModel at compile time; at
        // run time this is the model being posed.
        EmotePose.pas((PlayerModel) (Object) this, state);
    }
}
