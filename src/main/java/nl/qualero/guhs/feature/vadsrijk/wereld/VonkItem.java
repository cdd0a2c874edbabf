/*
 * An item that, used on a poortsteen block, asks Portalen to light a portal at the clicked spot.
 * On success it plays a sound and particles, uses up one item unless the player is in creative
 * mode, and shows an overlay message. Players without build rights are refused, and a result of
 * zero gives a "no frame" message.
 */
package nl.qualero.guhs.feature.vadsrijk.wereld;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;

/** Vonk: ontsteekt een portaal bij een klik op poortsteen; kost één vonk buiten creatief. */
public class VonkItem extends Item {

    public VonkItem(Properties p) {
        super(p);
    }

    @Override
    public InteractionResult useOn(UseOnContext c) {
        if (!c.getLevel().getBlockState(c.getClickedPos()).is(WereldRegistry.POORTSTEEN.get())) return InteractionResult.PASS;
        // On the client, or when no server player is behind the use, nothing is changed but the
        // use still counts as handled, so only the server does the lighting.
        if (!(c.getLevel() instanceof ServerLevel sl) || !(c.getPlayer() instanceof ServerPlayer p)) return InteractionResult.SUCCESS;
        if (!Portalen.magBouwen(p)) {
            Portalen.geweigerd(p);
            return InteractionResult.FAIL;
        }
        // A return of zero from ontsteek is taken to mean nothing was lit, so nothing is used up.
        int n = Portalen.ontsteek(sl, c.getClickedPos());
        if (n == 0) {
            p.sendOverlayMessage(Component.translatable("vadsrijk.wereld.portaal.geen_raam").withStyle(ChatFormatting.LIGHT_PURPLE));
            return InteractionResult.FAIL;
        }
        sl.playSound(null, c.getClickedPos(), SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.BLOCKS, 1.5f, 1.2f);
        sl.sendParticles(ParticleTypes.END_ROD, c.getClickedPos().getX() + 0.5, c.getClickedPos().getY() + 1,
                c.getClickedPos().getZ() + 0.5, 20, 0.8, 0.8, 0.8, 0.05);
        // instabuild is the creative-mode flag, so creative players keep the item.
        if (!p.getAbilities().instabuild) c.getItemInHand().shrink(1);
        p.sendOverlayMessage(Component.translatable("vadsrijk.wereld.portaal.aan").withStyle(ChatFormatting.LIGHT_PURPLE));
        return InteractionResult.SUCCESS;
    }
}
