/*
 * Server-side interaction logic for the baton item: a click either taps the beat in the player's
 * running Concert or starts a new concert at a Koorkom podium. Both item use in the air and use on
 * a block lead into klik. useOn passes the clicked position only when that block is a Koorkom
 * podium. Otherwise klik looks for a podium near the player with Concert.podiumBij. The goud flag
 * only changes the glint and the lore line of the tooltip.
 */
package nl.qualero.guhs.feature.dirigent;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

import nl.qualero.guhs.feature.zingendeweide.ZingendeWeideFeature;

/**
 * Het dirigeerstokje: start een [Concert] bij een Koorkom-podium, of tikt tijdens een lopend
 * concert de maat. Het gouden stokje glimt.
 */
public class Dirigeerstokje extends Item {
    /**
     * Set once in the constructor, so one class serves both the plain and the gold baton.
     */
    private final boolean goud;

    public Dirigeerstokje(Item.Properties properties, boolean goud) {
        super(properties);
        this.goud = goud;
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // Only a ServerPlayer acts. On the client the call still returns SUCCESS but does nothing,
        // and a click in the air never gives klik a podium position.
        if (player instanceof ServerPlayer sp) klik(sp, null);
        return InteractionResult.SUCCESS;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        if (!(context.getPlayer() instanceof ServerPlayer sp)) return InteractionResult.SUCCESS;
        // The block under the click decides whether its position is passed on. In each branch klik
        // gets that position only when it is a podium, and null otherwise.
        boolean podium = context.getLevel().getBlockState(context.getClickedPos())
                .is(ZingendeWeideFeature.KOORKOM_PODIUM.get());
        if (podium || Concert.van(sp) != null) {
            klik(sp, podium ? context.getClickedPos() : null); // op het podium, of tijdens een lied
        } else {
            klik(sp, null); // ergens anders: zoek een podium in de buurt
        }
        return InteractionResult.SUCCESS;
    }

    /**
     * A running concert is checked first, so clicking a podium during a song counts as a beat tap
     * rather than a new start.
     */
    static void klik(ServerPlayer p, BlockPos podium) {
        // Tijdens een lopend concert telt de klik als tik op de maat.
        Concert c = Concert.van(p);
        if (c != null) {
            c.tik(p);
            return;
        }
        // Het aangeklikte podium, anders een podium bij de speler.
        BlockPos waar = podium != null ? podium : Concert.podiumBij(p);
        // If there is no clicked podium and podiumBij finds none, the player sees only a gray
        // overlay message and nothing starts.
        if (waar == null) {
            p.sendOverlayMessage(Component.translatable("gui.guhs.dirigent.geen_podium").withStyle(ChatFormatting.GRAY));
            return;
        }
        Concert.begin(p, waar);
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        return goud;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                Consumer<Component> tooltip, TooltipFlag flag) {
        tooltip.accept(Component.translatable(goud ? "item.guhs.gouden_dirigeerstokje.lore" : "item.guhs.dirigeerstokje.lore")
                .withStyle(ChatFormatting.GRAY));
        tooltip.accept(Component.translatable("item.guhs.dirigeerstokje.gebruik")
                .withStyle(ChatFormatting.DARK_PURPLE));
    }
}
