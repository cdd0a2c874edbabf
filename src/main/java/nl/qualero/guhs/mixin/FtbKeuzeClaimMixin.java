package nl.qualero.guhs.mixin;

import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.feature.vadsrijk.ftb.FtbClaimRegel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Breekt het claimen van een keuzebeloning van FTB Quests af wanneer {@link FtbClaimRegel} de
 * speler weigert.
 *
 * <p><code>require = 0</code>: ontbreekt FTB Quests of klopt de naam niet, dan wordt deze mixin
 * stil overgeslagen.
 */
@Pseudo
@Mixin(targets = "dev.ftb.mods.ftbquests.net.ClaimChoiceRewardMessage", remap = false)
public abstract class FtbKeuzeClaimMixin {

    /**
     * The injection sits at HEAD, so cancelling stops the claim before any reward is handed out.
     * Only the player is read. The other parameters are coerced to Object, so no FTB Quests types
     * are needed here.
     */
    @Inject(
            method =
                    "lambda$handle$1(Ldev/ftb/mods/ftbquests/quest/reward/ChoiceReward;Ldev/ftb/mods/ftbquests/quest/reward/Reward;Ldev/ftb/mods/ftbquests/net/ClaimChoiceRewardMessage;Lnet/minecraft/server/level/ServerPlayer;Ldev/ftb/mods/ftbquests/quest/TeamData;)V",
            at = @At("HEAD"),
            cancellable = true,
            require = 0
    )
    private static void guhs$nietInHetVadsrijk(
            @Coerce Object keuze,
            @Coerce Object beloning,
            @Coerce Object bericht,
            ServerPlayer speler,
            @Coerce Object team,
            CallbackInfo ci
    ) {
        // When weiger is false, the claim runs unchanged.
        if (FtbClaimRegel.weiger(speler)) {
            ci.cancel();
        }
    }
}
