/*
 * Turns a photo tag into an item that stores it under one key in the stack's custom data. `van`
 * writes that tag and `foto` reads it back, giving an empty tag when it is absent. `afdrukken`
 * prints the player's dex photo of a species for one sheet of paper, and `schilderij` hands out a
 * painting from `SafariKoppelingen` for `SCHILDERIJ_PAPIER` sheets. Creative players pay nothing.
 * The name, glint and tooltip are all read from the stored tag's `Soort`, `Goud`, `Sterren` and
 * `Fotograaf` entries.
 */
package nl.qualero.guhs.feature.safari.camera;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.TooltipDisplay;

import nl.qualero.guhs.feature.safari.SafariKoppelingen;
import nl.qualero.guhs.feature.safari.kern.SafariSpeler;

/** Een afgedrukte safarifoto als item. */
public class SafariFotoItem extends Item {
    static final String FOTO = "SafariFoto";

    public SafariFotoItem(Properties properties) { super(properties); }

    /**
     * Never null: a stack without custom data or without this key yields an empty tag, which
     * `appendHoverText` shows as an empty photo.
     */
    public static CompoundTag foto(ItemStack stack) {
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getCompoundOrEmpty(FOTO);
    }

    public static ItemStack van(CompoundTag foto) {
        ItemStack stack = new ItemStack(CameraFeature.FOTO.get());
        // The tag is copied, so later changes to the caller's tag do not reach the item.
        CompoundTag t = new CompoundTag(); t.put(FOTO, foto.copy());
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(t));
        return stack;
    }

    /** Drukt de dex-foto van een soort af. */
    static void afdrukken(ServerPlayer p, String soort) {
        var r = SafariSpeler.dex(p, soort);
        // No stars or no stored photo: the method returns before any paper is taken.
        if (r.sterren() <= 0 || r.foto().isEmpty()) return;
        // Kost één papier, behalve in creatief.
        if (!p.getAbilities().instabuild) {
            // A negative slot means there is no paper, so the method stops with a red message.
            int slot = p.getInventory().findSlotMatchingItem(new ItemStack(Items.PAPER));
            if (slot < 0) { p.sendOverlayMessage(Component.translatable("gui.guhs.safari.afdrukken.papier").withStyle(ChatFormatting.RED)); return; }
            p.getInventory().removeItem(slot, 1);
        }
        p.getInventory().placeItemBackInInventory(van(r.foto()));
        p.level().playSound(null, p.blockPosition(), SoundEvents.UI_CARTOGRAPHY_TABLE_TAKE_RESULT, SoundSource.PLAYERS, 0.8f, 1.2f);
        p.sendOverlayMessage(Component.translatable("gui.guhs.safari.afdrukken.klaar", Component.translatable("entity.guhs.safari." + soort)).withStyle(ChatFormatting.GOLD));
    }

    /** Aantal vellen papier voor een schilderij van de dex-foto. */
    public static final int SCHILDERIJ_PAPIER = 2;

    static void schilderij(ServerPlayer p, String soort) {
        var r = SafariSpeler.dex(p, soort);
        // Only the stars are checked, not the stored photo; the painting comes from the link by
        // species name.
        if (r.sterren() <= 0) return;
        // Zonder schilderij van de koppeling gebeurt er niets.
        ItemStack doek = SafariKoppelingen.schilderij(p.level().getServer(), "safari_foto_" + soort);
        // Checked before the paper, so a missing painting costs nothing.
        if (doek.isEmpty()) return;
        // Papier afhalen, behalve in creatief.
        if (!p.getAbilities().instabuild) {
            // The full amount is counted first, so paper is taken only when there is enough. The
            // loop then empties stacks in slot order; for example, stacks of 1 and 5 give up 1 and
            // then 1.
            if (p.getInventory().countItem(Items.PAPER) < SCHILDERIJ_PAPIER) {
                p.sendOverlayMessage(Component.translatable("gui.guhs.safari.schilderij.papier", SCHILDERIJ_PAPIER).withStyle(ChatFormatting.RED));
                return;
            }
            int over = SCHILDERIJ_PAPIER;
            for (int i = 0; i < p.getInventory().getContainerSize() && over > 0; i++) {
                ItemStack s = p.getInventory().getItem(i);
                if (s.is(Items.PAPER)) { int n = Math.min(over, s.getCount()); s.shrink(n); over -= n; }
            }
        }
        p.getInventory().placeItemBackInInventory(doek);
        p.level().playSound(null, p.blockPosition(), SoundEvents.UI_CARTOGRAPHY_TABLE_TAKE_RESULT, SoundSource.PLAYERS, 0.8f, 0.9f);
        p.sendOverlayMessage(Component.translatable("gui.guhs.safari.schilderij.klaar", Component.translatable("entity.guhs.safari." + soort)).withStyle(ChatFormatting.GOLD));
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        // Gold shots, marked "Goud" by `Fotograaf.klik`, get the glint.
        return foto(stack).getBooleanOr("Goud", false) || super.isFoil(stack);
    }

    @Override
    public Component getName(ItemStack stack) {
        CompoundTag f = foto(stack);
        String soort = f.getStringOr("Soort", "");
        // Without a species the item keeps its ordinary name.
        if (soort.isEmpty()) return super.getName(stack);
        Component naam = Component.translatable("item.guhs.safari_foto.van",
                Component.translatable("entity.guhs.safari." + soort));
        return f.getBooleanOr("Goud", false) ? naam.copy().withStyle(ChatFormatting.GOLD) : naam;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
            Consumer<Component> tooltip, TooltipFlag flag) {
        CompoundTag f = foto(stack);
        if (f.isEmpty()) {
            tooltip.accept(Component.translatable("item.guhs.safari_foto.leeg").withStyle(ChatFormatting.GRAY));
            return;
        }
        // A missing count shows as 1 star; 2 gives ★★☆, and values above 3 show only filled stars.
        int sterren = f.getIntOr("Sterren", 1);
        tooltip.accept(Component.literal("★".repeat(sterren) + "☆".repeat(Math.max(0, 3 - sterren)))
                .withStyle(ChatFormatting.GOLD));
        tooltip.accept(Foto.onderschrift(f).copy().withStyle(ChatFormatting.WHITE, ChatFormatting.ITALIC));
        if (f.getBooleanOr("Goud", false))
            tooltip.accept(Component.translatable("item.guhs.safari_foto.goud").withStyle(ChatFormatting.GOLD));
        // The photographer line appears only when a name is stored.
        String wie = f.getStringOr("Fotograaf", "");
        if (!wie.isEmpty())
            tooltip.accept(Component.translatable("item.guhs.safari_foto.door", wie).withStyle(ChatFormatting.GRAY));
    }
}
