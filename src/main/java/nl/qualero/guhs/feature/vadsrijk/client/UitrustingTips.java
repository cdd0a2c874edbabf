/*
 * Adds Vadsrijk-specific tooltip lines and builds the set-piece line. init must be called to
 * register regels on the NeoForge event bus; until then, no tooltip line is added. regels reads
 * the stack's equipment data through Rollen and adds a hint for jewellery, or a note for armour
 * that setVan places in no set. stukken and draagt build a line of set pieces coloured by which
 * ones the given player currently wears.
 */
package nl.qualero.guhs.feature.vadsrijk.client;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

import nl.qualero.guhs.feature.vadsrijk.kern.loot.BasisType;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Rollen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Uitrusting;
import nl.qualero.guhs.feature.vadsrijk.wezens.loot.SetBonussen;
import nl.qualero.guhs.feature.vadsrijk.zone2.wezens.loot.Z2Sets;

/**
 * Extra tooltip-regels voor Vadsrijk-uitrusting, plus hulpjes voor set-stukken.
 */
public final class UitrustingTips {
    private UitrustingTips() {}

    static void init() {
        NeoForge.EVENT_BUS.addListener(UitrustingTips::regels);
    }

    /**
     * Items without equipment data or without a base type leave the tooltip unchanged.
     */
    private static void regels(ItemTooltipEvent e) {
        Uitrusting u = Rollen.van(e.getItemStack());
        BasisType bt = u == null ? null : u.basisType();
        if (bt == null) return;

        List<Component> t = e.getToolTip();
        if (bt.slot().sieraad()) {
            t.add(Component.translatable("vadsrijk.kern.sieraad.hoe").withStyle(ChatFormatting.DARK_AQUA));
        } else if (bt.slot().harnas() && setVan(u.type()) == null) {
            // Harnasstuk dat bij geen set hoort.
            t.add(Math.max(1, t.size() - 1),
                    Component.translatable("vadsrijk.kern.item.los_stuk").withStyle(ChatFormatting.DARK_GRAY));
        }
    }

    /** De set waar dit type bij hoort, of null. Zone 1 gaat voor. */
    @Nullable
    public static String setVan(String type) {
        // The zone 1 lookup is tried first; Z2Sets is consulted only when it returns null.
        String s = SetBonussen.setVan(type);
        return s != null ? s : Z2Sets.setVan(type);
    }

    /** Elk stuk groen als je het draagt, donkergrijs als het nog mist. */
    public static Component stukken(List<String> stukken, @Nullable Player p) {
        // Pieces follow a two-space indent and are separated by a grey dot, with no separator
        // before the first.
        MutableComponent c = Component.literal("  ");
        for (int i = 0; i < stukken.size(); i++) {
            if (i > 0) c.append(Component.literal(" · ").withStyle(ChatFormatting.DARK_GRAY));
            String id = stukken.get(i);
            c.append(Component.translatable("vadsrijk.loot." + id).withStyle(draagt(p, id) ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY));
        }
        return c;
    }

    /**
     * With no player, every piece shows grey. Only the four armour slots are checked, and a match
     * counts only when the piece is not verpluisd and its type equals the requested one.
     */
    private static boolean draagt(@Nullable Player p, String type) {
        if (p == null) return false;
        for (EquipmentSlot es : new EquipmentSlot[]{EquipmentSlot.HEAD, EquipmentSlot.CHEST,
                EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
            Uitrusting u = Rollen.van(p.getItemBySlot(es));
            if (u != null && !u.verpluisd() && type.equals(u.type())) return true;
        }
        return false;
    }
}
