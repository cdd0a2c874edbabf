/*
 * Client setup for Vadsrijk: binds the menu key and the KRACHT key to contexts that switch on
 * whether the player is inside Vadsrijk. It also registers the Bond and Huis menu screens plus a
 * HUD subtab and a specs subtab. After init has run with the mod bus, VadsrijkMenu builds
 * BondPaneel and HuisPaneel from the registered constructors. Both panels draw their text with
 * alinea, which stacks wrapped lines and returns the next free y. Bond's buttons go through
 * commando, which closes the screen and sends a server command.
 */
package nl.qualero.guhs.feature.vadsrijk.vint.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import nl.qualero.guhs.feature.einde2.zij.client.E2ZijClient;
import nl.qualero.guhs.feature.vadsrijk.hud.client.HudBewerker;
import nl.qualero.guhs.feature.vadsrijk.menu.client.MenuClient;
import nl.qualero.guhs.feature.vadsrijk.menu.client.MenuPaneel;
import nl.qualero.guhs.feature.vadsrijk.menu.client.VadsrijkMenu;
import nl.qualero.guhs.feature.vadsrijk.toetsen.client.VadsrijkToetsen;

/** Client-kant: toets-contexten voor binnen en buiten Vadsrijk, de menu-toets,
 *  het Bond- en Huis-paneel en twee subtabs. */
public final class VIntClient {
    private static final String K = "vadsrijk.vint.";

    private VIntClient() {}

    /** Toets-context: VADSRIJK werkt alleen in Vadsrijk, ELDERS alleen daarbuiten
     *  (beide alleen in-game). */
    public enum Context implements net.neoforged.neoforge.client.settings.IKeyConflictContext {
        /**
         * The two values never conflict with each other, so the same key can carry one binding in
         * each.
         */
        VADSRIJK, ELDERS;

        @Override
        public boolean isActive() {
            // Both contexts first require IN_GAME, so neither is active while IN_GAME is not.
            if (!net.neoforged.neoforge.client.settings.KeyConflictContext.IN_GAME.isActive()) {
                return false;
            }
            net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
            // Without a player, binnen is false, so in that case ELDERS counts as active.
            boolean binnen = mc.player != null
                    && nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk.in(mc.player);
            return this == VADSRIJK ? binnen : !binnen;
        }

        @Override
        public boolean conflicts(net.neoforged.neoforge.client.settings.IKeyConflictContext other) {
            // Between Context values only equal ones conflict, so VADSRIJK against ELDERS gives
            // false.
            if (other instanceof Context c) {
                return c == this;
            }
            // Among other contexts only IN_GAME and UNIVERSAL conflict; any other context does
            // not.
            return other == net.neoforged.neoforge.client.settings.KeyConflictContext.IN_GAME
                    || other == net.neoforged.neoforge.client.settings.KeyConflictContext.UNIVERSAL;
        }
    }

    public static void init(IEventBus modBus) {
        // de menu-toets alleen in Vadsrijk, de kracht-toets alleen daarbuiten
        MenuClient.MENU.setKeyConflictContext(Context.VADSRIJK);
        // ELDERS is the complement of VADSRIJK, so KRACHT and the menu key can share a key without
        // being counted as a conflict.
        E2ZijClient.KRACHT.setKeyConflictContext(Context.ELDERS);
        // de menu-toets in de Vadsrijk-toetsenlijst
        VadsrijkToetsen.registreer(MenuClient.MENU, K + "toets.menu", VadsrijkToetsen.Groep.MENUS);
        // twee eigen paneelschermen
        VadsrijkMenu.scherm("bond", () -> new ItemStack(Items.PINK_BANNER), BondPaneel::new, 115);
        VadsrijkMenu.scherm("huis", () -> new ItemStack(Items.CHERRY_DOOR), HuisPaneel::new, 117);
        // instellingen → HUD: opent de HUD-editor
        VadsrijkMenu.subtab("instellingen", "hud", () -> Component.translatable(K + "tab.hud"),
                () -> { Minecraft mc = Minecraft.getInstance(); mc.setScreen(new HudBewerker(mc.screen)); }, 10);
        // skillboom → specs: vraagt de server om het spec-scherm
        VadsrijkMenu.subtab("skillboom", "specs", () -> Component.translatable(K + "tab.specs"),
                () -> ClientPacketDistributor.sendToServer(
                        new nl.qualero.guhs.feature.vadsrijk.klassen.KlassenPayloads.Actie("spec_scherm", "")), 10);
    }

    /** Sluit het scherm en stuurt het commando naar de server. */
    static void commando(String cmd) {
        Minecraft mc = Minecraft.getInstance();
        // The screen is closed first and stays closed even without a connection, and in that case
        // the command is dropped.
        mc.setScreen(null);
        if (mc.getConnection() != null) {
            mc.getConnection().sendCommand(cmd);
        }
    }

    /** Tekent een omgebroken alinea vanaf (x,y) en geeft de y onder de alinea terug. */
    static int alinea(MenuPaneel paneel, GuiGraphicsExtractor g, Font font, Component c,
                       int x, int y, int breed, int kleur) {
        // Each wrapped line takes 10 pixels, and 4 more follow the paragraph: three lines from y
        // 30 are drawn at 30, 40 and 50, and 64 is returned.
        for (FormattedCharSequence regel : font.split(c, breed)) {
            g.text(font, regel, x, y, kleur, false);
            y += 10;
        }
        return y + 4;
    }

    // ---- Bond-paneel ---------------------------------------------------------

    /** Het hoofdmenu → Bond: uitleg + knoppen voor de bond-commando's. */
    static final class BondPaneel extends MenuPaneel {
        BondPaneel() { super("bond", Component.translatable(K + "bond.titel"), new CompoundTag()); }

        @Override
        protected void inhoud(GuiGraphicsExtractor g, int mx, int my, float pt) {
            int x = left + 12;
            int y = top + 26;
            int breed = w - 24;
            for (int i = 1; i <= 3; i++) {
                y = VIntClient.alinea(this, g, font, Component.translatable(K + "bond.uitleg." + i),
                        x, y, breed, 0xFF4A1E46);
            }
            String[][] knoppen = {
                    {"bond", "vadsrijk.gilden.knop.inventaris"}, {"bond leden", "vadsrijk.gilden.knop.leden"},
                    {"bond taken", "vadsrijk.gilden.knop.taken"}, {"bond perks", "vadsrijk.gilden.knop.perks"},
                    {"bond kasteel", "vadsrijk.gilden.knop.kasteel"}, {"bond thuis", "vadsrijk.gilden.knop.thuis"},
                    {"bond bord", "vadsrijk.gilden.knop.bord"}, {"bond ranglijst", "vadsrijk.gilden.knop.ranglijst"},
                    {"bond uitleg", "vadsrijk.gilden.knop.uitleg"},
            };
            // Three columns with two 4-pixel gaps: a width of 200 gives (200 - 8) / 3 = 64 per
            // button.
            int bw = (breed - 8) / 3;
            // Anchors the three 22-pixel rows 88 pixels above the bottom, so the last row ends 26
            // pixels above it and clears the footer at 14. A taller text pushes the rows down
            // instead.
            int by = Math.max(y + 4, top + h - 66 - 22);
            for (int i = 0; i < knoppen.length; i++) {
                // Copying the command into a local on each pass lets each lambda keep its own
                // command, since i itself changes.
                String cmd = knoppen[i][0];
                // Index i picks column i % 3 and row i / 3, so i = 4 lands in the middle column of
                // the second row.
                knop(g, mx, my, x + (i % 3) * (bw + 4), by + (i / 3) * 22, bw, 18,
                        Component.translatable(knoppen[i][1]), true,
                        () -> VIntClient.commando(cmd));
            }
            g.text(font, Component.translatable(K + "bond.voet"), x, top + h - 14, 0xFF8A5A84, false);
        }
    }

    // ---- Huis-paneel ---------------------------------------------------------

    /** Het hoofdmenu → Huis: alleen uitleg, geen knoppen. */
    static final class HuisPaneel extends MenuPaneel {
        HuisPaneel() { super("huis", Component.translatable(K + "huis.titel"), new CompoundTag()); }

        @Override
        protected void inhoud(GuiGraphicsExtractor g, int mx, int my, float pt) {
            int x = left + 12;
            int y = top + 26;
            int breed = w - 24;
            // The panel's own intro comes first, followed by three paragraphs whose keys use the
            // vadsrijk.huizen prefix rather than this class's prefix.
            y = VIntClient.alinea(this, g, font, Component.translatable(K + "huis.intro"),
                    x, y, breed, 0xFF4A1E46);
            for (int i = 1; i <= 3; i++) {
                y = VIntClient.alinea(this, g, font, Component.translatable("vadsrijk.huizen.uitleg." + i),
                        x, y, breed, 0xFF4A1E46);
            }
            // The returned y is dropped because nothing is drawn below this last, differently
            // coloured paragraph.
            VIntClient.alinea(this, g, font, Component.translatable(K + "huis.waar"),
                    x, y, breed, 0xFFB07800);
        }
    }
}
