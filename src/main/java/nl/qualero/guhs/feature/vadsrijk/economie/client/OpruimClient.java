package nl.qualero.guhs.feature.vadsrijk.economie.client;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

import nl.qualero.guhs.feature.vadsrijk.economie.EcoPayloads;
import nl.qualero.guhs.feature.vadsrijk.economie.Opruimen;
import nl.qualero.guhs.feature.vadsrijk.economie.Waarde;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Rollen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Uitrusting;

/**
 * Opruim-kant op de client:
 *
 * <ul>
 *   <li><b>Vergrendelen.</b> Toets L op een slot van de eigen inventaris in een containerscherm
 *       vraagt de server om dat item te vergrendelen.
 *   <li><b>De tooltip.</b> Toont winkelwaarde, ontmantel-opbrengst en vergrendel-status.
 *   <li><b>De knop.</b> Opent het opruimscherm vanuit de inventaris.
 * </ul>
 */
public final class OpruimClient {

    private OpruimClient() {}

    /** Toets L. */
    public static final int SLOT_TOETS = 76;

    public static void init() {
        // Runs for every item tooltip; tooltip() adds nothing to items that are not gear.
        NeoForge.EVENT_BUS.addListener((ItemTooltipEvent e) -> tooltip(e.getItemStack(), e.getToolTip()));
        NeoForge.EVENT_BUS.addListener(OpruimClient::toets);
        NeoForge.EVENT_BUS.addListener(OpruimClient::knop);
    }

    /**
     * False while no player exists, e.g. outside a world.
     */
    private static boolean binnen() {
        Minecraft mc = Minecraft.getInstance();
        return mc.player != null && Vadsrijk.in(mc.player);
    }

    static void tooltip(ItemStack s, List<Component> lijn) {
        Uitrusting u = Rollen.van(s);
        // Only gear with a base type has a value and a dismantle yield to show.
        if (u == null || u.basisType() == null) return;

        lijn.add(Component.translatable(
                        "vadsrijk.economie.tooltip.waarde", Spelers.munten(Waarde.gear(u)))
                .withStyle(ChatFormatting.GOLD));

        ItemStack uit = Opruimen.opbrengst(u);
        lijn.add(Component.translatable(
                        "vadsrijk.economie.opruim.tooltip.ontmantel",
                        uit.getCount() + "x " + uit.getHoverName().getString())
                .withStyle(ChatFormatting.DARK_AQUA));

        // The lock hint appears only where L works: inside Vadsrijk in a container screen.
        if (Opruimen.vergrendeld(s)) {
            lijn.add(Component.translatable("vadsrijk.economie.opruim.tooltip.slot")
                    .withStyle(ChatFormatting.YELLOW));
        } else if (binnen() && Minecraft.getInstance().screen
                instanceof AbstractContainerScreen<?>) {
            lijn.add(Component.translatable("vadsrijk.economie.opruim.tooltip.slot_hint")
                    .withStyle(ChatFormatting.DARK_GRAY));
        }
    }

    /**
     * Toets L op een slot van de eigen inventaris vraagt de server om het item te vergrendelen.
     */
    static void toets(ScreenEvent.KeyPressed.Pre e) {
        // Compares the raw GLFW key code, so rebinding controls does not move this key.
        if (e.getKeyEvent().key() != SLOT_TOETS) return;
        // Niet Vadsrijk; laat de toets zijn werk doen.
        if (!(e.getScreen() instanceof AbstractContainerScreen<?> scherm) || !binnen()) {
            return;
        }
        Slot onder = scherm.getHoveredSlot();
        // Alleen de eigen spelerstas en alleen uitrusting.
        if (onder == null || !(onder.container instanceof Inventory)) return;
        if (Rollen.van(onder.getItem()) == null) return;

        CompoundTag data = new CompoundTag();
        // Sends the slot's index inside the player inventory, not its index in the open menu.
        data.putInt("slot", onder.getContainerSlot());
        ClientPacketDistributor.sendToServer(
                new EcoPayloads.Doe("opruim", "vergrendel_inv", data));
        // De toets niet verder doorgeven aan het scherm.
        e.setCanceled(true);
    }

    /**
     * Opruim-knop in de inventaris: alleen binnen Vadsrijk en niet in creatief.
     */
    static void knop(ScreenEvent.Init.Post e) {
        Minecraft mc = Minecraft.getInstance();
        // Only the plain inventory screen gets the button.
        if (!(e.getScreen() instanceof InventoryScreen scherm)) return;
        if (mc.player == null || !Vadsrijk.in(mc.player)
                || mc.player.isCreative()) return;

        // Links naast het inventarisvenster.
        int x = scherm.getGuiLeft() - 24;
        int y = scherm.getGuiTop() + 4 + 88;

        e.addListener(Button.builder(
                        Component.literal("⚒"),
                        b -> ClientPacketDistributor.sendToServer(
                                new EcoPayloads.Doe("opruim", "open", new CompoundTag())))
                .bounds(x, y, 20, 20)
                .tooltip(Tooltip.create(
                        Component.translatable("vadsrijk.economie.opruim.knop.inventaris")))
                .build());
    }
}
