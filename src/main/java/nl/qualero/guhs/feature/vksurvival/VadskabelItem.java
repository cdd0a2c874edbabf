/*
 * Links mast block entities in two clicks. The first server-side click on a mast stores that mast
 * per player in a shared map. The second click, on another mast in the same dimension, either
 * unlinks the pair when one already lists the other, or links them when they are in range and
 * neither is full. klik returns an outcome word that useOn turns into an overlay message key.
 */
package nl.qualero.guhs.feature.vksurvival;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;

/**
 * <b>Het Vadskabel</b> — verbindt twee masten. Klik een mast, dan een tweede mast
 * binnen 48 blokken om ze te verbinden. Klik twee al verbonden masten om de kabel
 * los te maken en terug te krijgen.
 */
public class VadskabelItem extends Item {

    /** Per speler: de mast van de eerste klik. */
    private record Begin(ResourceKey<Level> wereld, BlockPos pos) {}

    /**
     * Keyed by player UUID and shared across all levels; klik removes an entry on the second
     * click, and vergeet clears them all.
     */
    private static final Map<UUID, Begin> BEGIN = new ConcurrentHashMap<>();

    public VadskabelItem(Properties p) { super(p); }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context,
                                TooltipDisplay display, Consumer<Component> tooltip, TooltipFlag flag) {
        tooltip.accept(Component.translatable("item.guhs.vadskabel.lore", 48).withStyle(ChatFormatting.GRAY));
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        Player p = context.getPlayer();
        BlockPos pos = context.getClickedPos();
        // Clicks on anything but a mast fall through, while client-side clicks succeed without
        // touching BEGIN, so only the server changes link state.
        if (!(level.getBlockEntity(pos) instanceof MastBlock.Kern)) return InteractionResult.PASS;
        if (!(level instanceof ServerLevel sl) || p == null) return InteractionResult.SUCCESS;
        String uitkomst = klik(sl, p.getUUID(), pos, context.getItemInHand(), p.getAbilities().instabuild, p);
        // Every outcome gets the same arguments, 48 and 4, for its translated text.
        p.sendOverlayMessage(Component.translatable("guhs.vk.kabel." + uitkomst, 48, 4));
        return InteractionResult.SUCCESS;
    }

    /** Verwerkt een klik op een mast. Uitkomst: "begin" / "vast" (kabel geknoopt) /
     *  "los" (losgemaakt) / "zelfde" / "ver" / "vol". */
    public static String klik(ServerLevel level, UUID speler, BlockPos pos, ItemStack spoel, boolean creatief, Player p) {
        Begin b = BEGIN.get(speler);
        // A missing or stale start (other dimension, unloaded, or no longer a mast) makes this
        // click the new start instead of a second click.
        if (b == null || b.wereld() != level.dimension() || !level.isLoaded(b.pos())
                || !(level.getBlockEntity(b.pos()) instanceof MastBlock.Kern)) {
            BEGIN.put(speler, new Begin(level.dimension(), pos.immutable()));
            return "begin";
        }
        // The start is used up before any check, so after "zelfde", "ver" or "vol" the next click
        // begins again.
        BEGIN.remove(speler);
        if (b.pos().equals(pos)) return "zelfde";
        MastBlock.Kern a = (MastBlock.Kern) level.getBlockEntity(b.pos());
        MastBlock.Kern c = (MastBlock.Kern) level.getBlockEntity(pos);
        if (a == null || c == null) return "zelfde";

        // Al verbonden: kabel losmaken en (buiten creatief) teruggeven.
        if (a.heeft(pos) || c.heeft(b.pos())) {
            a.haalWeg(pos);
            c.haalWeg(b.pos());
            if (!creatief && p != null && !p.getInventory().add(new ItemStack((ItemLike) VkFeature.VADSKABEL.get()))) {
                p.drop(new ItemStack((ItemLike) VkFeature.VADSKABEL.get()), false);
            }
            level.playSound(null, pos, SoundEvents.CHAIN_BREAK, SoundSource.BLOCKS, 0.8f, 1.2f);
            return "los";
        }
        // 2304 is 48 squared; masts 40 and 30 blocks apart give 1600 + 900 = 2500, which is "ver".
        if (b.pos().distSqr(pos) > 2304.0)                                  return "ver";
        if (a.vol() || c.vol())                                            return "vol";

        a.voegToe(pos);
        c.voegToe(b.pos());
        // Outside creative, each new link uses one cable from the held stack.
        if (!creatief) spoel.shrink(1);
        level.playSound(null, pos, SoundEvents.CHAIN_PLACE, SoundSource.BLOCKS, 0.9f, 0.8f);
        return "vast";
    }

    /** Vergeet alle openstaande begin-klikken. */
    public static void vergeet() { BEGIN.clear(); }
}
