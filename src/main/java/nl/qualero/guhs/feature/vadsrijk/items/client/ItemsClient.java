/*
 * Client side of a three-slot potion belt. It keeps a local copy of the belt state sent by the
 * server, draws it as a HUD strip above the hotbar and as a slot column beside the player
 * inventory, and turns key presses and inventory clicks into RiemActie packets. The static list
 * riem is the shared state: the payload receiver and the logout listener replace it, and the HUD,
 * the inventory overlay and the storage-HUD cooldown supplier read it. init wires all of this up,
 * and it also adds heirloom lines to item tooltips.
 */
package nl.qualero.guhs.feature.vadsrijk.items.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.client.settings.KeyConflictContext;
import net.neoforged.neoforge.client.settings.KeyModifier;
import net.neoforged.neoforge.common.NeoForge;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.vadsrijk.items.Drankjesriem;
import nl.qualero.guhs.feature.vadsrijk.items.Erfstukken;
import nl.qualero.guhs.feature.vadsrijk.items.ItemsPayloads;
import nl.qualero.guhs.feature.vadsrijk.items.Sets;
import nl.qualero.guhs.feature.vadsrijk.items.Vangnet;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.client.KernClient;
import nl.qualero.guhs.feature.vadsrijk.kern.client.RijkHud;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.RijkItem;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Uitrusting;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Zeldzaamheid;
import nl.qualero.guhs.feature.vadsrijk.opslag.client.OpslagHud;

/**
 * Client-kant van de drankjesriem: de HUD, de toetsen 1/2/3, het riemvak
 * naast de inventaris en de extra regels op de erfstuk-tooltip.
 */
public final class ItemsClient {

    /** vr_t_drankje1/2/3: toets+modifier-beheerbaar, default ALT+1/2/3. */
    public static final KeyMapping[] RIEM = {
            new KeyMapping("key.guhs.vr_t_drankje1", KeyConflictContext.IN_GAME, KeyModifier.ALT,
                    InputConstants.Type.KEYSYM, InputConstants.KEY_1, KernClient.CATEGORIE),
            new KeyMapping("key.guhs.vr_t_drankje2", KeyConflictContext.IN_GAME, KeyModifier.ALT,
                    InputConstants.Type.KEYSYM, InputConstants.KEY_2, KernClient.CATEGORIE),
            new KeyMapping("key.guhs.vr_t_drankje3", KeyConflictContext.IN_GAME, KeyModifier.ALT,
                    InputConstants.Type.KEYSYM, InputConstants.KEY_3, KernClient.CATEGORIE)
    };

    /**
     * Pixel size of one belt slot in the inventory overlay, used both for drawing and for the hit
     * test in vak, so the two always agree.
     */
    private static final int MAAT = 18; // sleufmaat zoals een kist-sleuf

    private ItemsClient() {}

    /**
     * Index reads use 0 to 2, so the list must hold at least three entries; leeg and the payload
     * receiver both guarantee that.
     */
    private static List<ItemStack> riem = leeg();

    private static List<ItemStack> leeg() {
        // nCopies returns a fixed list, so it is copied into an ArrayList to get a list that can
        // be changed.
        return new ArrayList<>(Collections.nCopies(3, ItemStack.EMPTY));
    }

    public static void init(IEventBus modBus) {
        modBus.addListener((RegisterKeyMappingsEvent e) -> {
            // All three belt keys are registered, so they show up in the controls menu and can be
            // rebound there.
            for (KeyMapping k : RIEM) e.register(k);
        });

        // Riemstand van de server; aanvullen tot drie vakken
        ItemsPayloads.riemOntvanger = r -> Minecraft.getInstance().execute(() -> {
            // The payload may arrive off the client thread, so execute applies it there; padding
            // means a server list of one item becomes [item, EMPTY, EMPTY], and get(2) never
            // fails.
            List<ItemStack> l = new ArrayList<>(r.items());
            while (l.size() < 3) l.add(ItemStack.EMPTY);
            riem = l;
        });

        // Riemtoetsen buiten een scherm: drink-actie voor dat vak
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> {
            Minecraft mc = Minecraft.getInstance();
            // Clicks are drained even when ok is false, so presses made inside a screen or outside
            // the realm do not queue up and fire later.
            boolean ok = mc.player != null && Vadsrijk.in(mc.player) && mc.screen == null;
            for (int i = 0; i < RIEM.length; i++) {
                // Each queued press sends its own action 0 for slot i, so two presses in one tick
                // give two packets.
                while (RIEM[i].consumeClick()) {
                    if (ok) ClientPacketDistributor.sendToServer(
                            new ItemsPayloads.RiemActie(0, i));
                }
            }
        });

        // The belt HUD is drawn as its own layer directly above the vanilla hotbar.
        modBus.addListener((RegisterGuiLayersEvent e) ->
                e.registerAbove(VanillaGuiLayers.HOTBAR,
                        Guhs.id("vr_t_items_riem"), ItemsClient::hud));

        // Riemvak naast de inventaris
        NeoForge.EVENT_BUS.addListener((ScreenEvent.Render.Foreground e) -> scherm(e));
        // Klik op een riemvak gaat niet door naar de inventaris
        NeoForge.EVENT_BUS.addListener((ScreenEvent.MouseButtonPressed.Pre e) -> klik(e));

        // Bij uitloggen de riem leegmaken
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut e) -> riem = leeg());

        // Tooltip: vertrouwd-voortgang, groei, geduld en set
        RijkItem.TOOLTIP_EXTRA.add(ItemsClient::tooltip);

        // Opslag-HUD: cooldowns van de drankjes in de riem, elk item één keer
        OpslagHud.EXTRA.add(() -> {
            // Supplies cooldown icons to the storage HUD; an empty list is returned when there is
            // no player.
            Minecraft mc = Minecraft.getInstance();
            List<OpslagHud.ExtraIcoon> l = new ArrayList<>();
            if (mc.player == null) return l;
            Set<Item> gezien = new HashSet<>();
            for (ItemStack s : riem) {
                // gezien.add returns false for an item already seen, so two belt stacks of the
                // same item, which share one cooldown, give only one icon.
                if (s.isEmpty() || !gezien.add(s.getItem())) continue;
                float cd = mc.player.getCooldowns().getCooldownPercent(s, 0f);
                // The third value is ceil(cd * 10), e.g. a cooldown of 0.35 gives 4; partial tick
                // 0 is used because this is not a per-frame render.
                if (cd > 0f) l.add(new OpslagHud.ExtraIcoon(s, cd, (int) Math.ceil(cd * 10), false));
            }
            return l;
        });
    }

    // --------------------------- HUD -------------------------------------

    private static void hud(GuiGraphicsExtractor g, DeltaTracker dt) {
        Minecraft mc = Minecraft.getInstance();
        // Nothing is drawn outside the realm or while the GUI is hidden with F1.
        if (mc.player == null || !Vadsrijk.in(mc.player) || mc.options.hideGui) return;
        if (riem.stream().allMatch(ItemStack::isEmpty)) return; // lege riem = geen spook-HUD

        Font f = mc.font;
        // plek gives the x of the first box, y, box size and step between boxes, in that order.
        int[] plek = RijkHud.plek("drankjesriem", g.guiWidth(), g.guiHeight());
        int x0 = plek[0], y = plek[1], vak = plek[2], stap = plek[3];

        for (int i = 0; i < 3; i++) {
            int x = x0 + i * stap;
            ItemStack s = riem.get(i);
            // Rand + donkere achtergrond
            g.fill(x - 1, y - 1, x + vak + 1, y + vak + 1, 0xFF6A3A5A);
            g.fill(x, y, x + vak, y + vak, 0xE0281A24);
            if (!s.isEmpty()) {
                // The 16-pixel item icon is centred in the box, e.g. a box of 20 gives an offset
                // of 2 on each side.
                g.item(s, x + (vak - 16) / 2, y + (vak - 16) / 2);
                g.itemDecorations(f, s, x + (vak - 16) / 2, y + (vak - 16) / 2);
                float cd = mc.player.getCooldowns().getCooldownPercent(s, dt.getGameTimeDeltaPartialTick(true));
                if (cd > 0f) {
                    // The dark cooldown overlay grows from the bottom, e.g. box 20 and cd 0.3 give
                    // a 6-pixel strip.
                    int h = (int) Math.ceil(vak * cd);
                    g.fill(x, y + vak - h, x + vak, y + vak, 0xA0000000);
                }
            }
            // Korte toetsnaam, bv. "A1" bij ALT+1
            String toets = RIEM[i].getKey().getDisplayName().getString();
            // With no modifier the label is the first two characters of the key name; with a
            // modifier it is the modifier's first letter plus the key's first character, so ALT+1
            // gives "A1".
            if (toets.length() > 2) toets = toets.substring(0, 2);
            KeyModifier mod = RIEM[i].getKeyModifier();
            if (mod != KeyModifier.NONE) toets = mod.name().substring(0, 1) + toets.substring(0, 1);
            g.text(f, toets, x + 1, y - 9, 0xFFFFD6EB, true);
        }
    }

    // --------------------------- invulmenu -------------------------------

    private static boolean binnen() {
        Minecraft mc = Minecraft.getInstance();
        // Same realm check as the HUD, without the hidden-GUI test, because the overlay belongs to
        // the open inventory.
        return mc.player != null && Vadsrijk.in(mc.player);
    }

    /**
     * The column starts 176 + 3 + 18 + 4 = 201 pixels right of the inventory's left edge.
     */
    private static int riemX(InventoryScreen s) { return s.getLeftPos() + 176 + 3 + 18 + 4; }
    /**
     * Rows are 20 pixels apart while slots are 18, leaving a 2-pixel gap; the first row starts 18
     * below the top.
     */
    private static int riemY(InventoryScreen s, int i) { return s.getTopPos() + 18 + i * 20; }

    private static int vak(InventoryScreen s, double mx, double my) {
        int x = riemX(s);
        for (int i = 0; i < 3; i++) {
            int y = riemY(s, i);
            // Bounds are half-open, so a point exactly at x + MAAT falls outside the slot; -1
            // means the mouse is over no slot.
            if (mx >= x && mx < x + MAAT && my >= y && my < y + MAAT) return i;
        }
        return -1;
    }

    private static void scherm(ScreenEvent.Render.Foreground e) {
        if (!(e.getScreen() instanceof InventoryScreen s) || !binnen()) return;
        GuiGraphicsExtractor g = e.getGuiGraphics();
        int x = riemX(s);
        // On narrow screens where the column would run past the right edge, the whole overlay,
        // including the tooltip, is skipped.
        if (x + MAAT > s.width) return; // rechts geen ruimte: niets tekenen
        Minecraft mc = Minecraft.getInstance();
        g.text(mc.font, Component.translatable("vadsrijk.items.riem.kort"), x + 2, s.getTopPos() + 7, 0xFFFFD6EB, true);
        int hover = vak(s, e.getMouseX(), e.getMouseY());
        for (int i = 0; i < 3; i++) {
            int y = riemY(s, i);
            g.fill(x - 1, y - 1, x + MAAT + 1, y + MAAT + 1, 0xFF5A6A3A);
            // The hovered slot gets a lighter fill than the others.
            g.fill(x, y, x + MAAT, y + MAAT, i == hover ? 0xFF4E5A3A : 0xFF2E3324);
            ItemStack it = riem.get(i);
            if (!it.isEmpty()) {
                g.item(it, x + 1, y + 1);
                g.itemDecorations(mc.font, it, x + 1, y + 1);
            } else {
                // Leeg vak toont z'n toets zelf
                g.centeredText(mc.font, RIEM[i].getTranslatedKeyMessage(), x + 9, y + 5, 0xFF8E9A7A);
            }
        }
        if (hover >= 0) {
            ItemStack it = riem.get(hover);
            List<Component> regels = new ArrayList<>();
            if (!it.isEmpty()) {
                // A filled slot shows the item's normal tooltip plus a line naming the key that
                // uses it; an empty slot shows its one-based number and key instead.
                regels.addAll(Screen.getTooltipFromItem(mc, it));
                regels.add(Component.translatable("vadsrijk.items.riem.uitleg_vol",
                        RIEM[hover].getTranslatedKeyMessage()).withStyle(ChatFormatting.DARK_AQUA));
            } else {
                regels.add(Component.translatable("vadsrijk.items.riem.uitleg_leeg",
                        hover + 1, RIEM[hover].getTranslatedKeyMessage()));
            }
            // The tooltip is queued for the next frame rather than drawn at once, so it lands on
            // top of the rest of the screen.
            g.setTooltipForNextFrame(mc.font, regels, Optional.empty(), e.getMouseX(), e.getMouseY());
        }
    }

    private static void klik(ScreenEvent.MouseButtonPressed.Pre e) {
        if (!(e.getScreen() instanceof InventoryScreen s) || !binnen()) return;
        // Shift-klik op een drankje in de inventaris zet het in de riem
        Slot onder = s.getHoveredSlot();
        // Only slots of the player's own Inventory with index below 36, the hotbar and main
        // storage, qualify, and only when the stack counts as a potion.
        if (e.getMouseButtonEvent().hasShiftDown() && onder != null
                && onder.container instanceof Inventory && onder.getContainerSlot() < 36
                && Drankjesriem.isDrankje(onder.getItem())) {
            ClientPacketDistributor.sendToServer(
                    new ItemsPayloads.RiemActie(2, onder.getContainerSlot()));
            // Cancelling stops vanilla's shift-click move, so the stack is not also moved inside
            // the inventory.
            e.setCanceled(true);
            return;
        }
        int i = vak(s, e.getMouseX(), e.getMouseY());
        if (i < 0) return;
        // Any mouse button on a belt slot sends action 1 with that slot, and cancelling keeps the
        // click from reaching inventory slots underneath.
        ClientPacketDistributor.sendToServer(new ItemsPayloads.RiemActie(1, i));
        e.setCanceled(true);
    }

    // --------------------------- tooltip ---------------------------------

    private static void tooltip(Uitrusting u, Consumer<Component> t) {
        // Trust level 5 or more shows only the maximum line; below that a progress line appears
        // once some xp exists, with DREMPELS[lv] as the next threshold.
        int lv = Erfstukken.vertrouwd(u);
        int xp = u.erf().xp();
        if (lv >= 5) {
            t.accept(Component.translatable("vadsrijk.items.tip.vertrouwd_max",
                    Math.round((Erfstukken.factor(u) - 1) * 100)).withStyle(ChatFormatting.GOLD));
        } else if (xp > 0) {
            t.accept(Component.translatable("vadsrijk.items.tip.vertrouwd",
                    lv, xp, Erfstukken.DREMPELS[lv], Math.round((Erfstukken.factor(u) - 1) * 100))
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
        }
        if (u.erf().groei() > 0) {
            // Growth is shown as up to five I's, with a plus beyond five, e.g. groei 7 gives
            // "IIIII+".
            t.accept(Component.translatable("vadsrijk.items.tip.gegroeid",
                    "I".repeat(Math.min(5, u.erf().groei())) + (u.erf().groei() > 5 ? "+" : ""))
                    .withStyle(ChatFormatting.GOLD));
        } else if (u.zeldzaamheid() == Zeldzaamheid.LEGENDARISCH || u.zeldzaamheid() == Zeldzaamheid.GUHDDELIJK) {
            // Only legendary or GUHDDELIJK items that have not grown yet get the hint that they
            // can still grow.
            t.accept(Component.translatable("vadsrijk.items.tip.kan_groeien")
                    .withStyle(ChatFormatting.DARK_GRAY));
        }
        // The pity bonus is shown as a rounded percentage, e.g. 0.125 gives 13, and is left out
        // when it is zero.
        double pity = Vangnet.pityBonus(u);
        if (pity > 0) {
            t.accept(Component.translatable("vadsrijk.items.tip.geduld",
                    Math.round(pity * 100)).withStyle(ChatFormatting.YELLOW));
        }
        String set = Sets.setVan(u.type());
        // setVan returns null for types that belong to no set; otherwise the set name forms the
        // translation key.
        if (set != null) {
            t.accept(Component.translatable("vadsrijk.items.tip.set",
                    Component.translatable("vadsrijk.items.set." + set))
                    .withStyle(ChatFormatting.DARK_GREEN));
        }
    }
}
