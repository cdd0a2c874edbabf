/*
 * Client screen for the jeweler. Server-sent data lists gear and crystals as entries with an
 * inventory slot and an item index. The player picks gear (kies) and a crystal (kristal), and the
 * main panel lists the sockets of the chosen gear. Each socket has a button that sends a "zet" or
 * "haal" action to the server as a JuwelierPayloads.Doe. The server answers with new data, and
 * opNieuweData then keeps or clears the selections and starts the sparkle. A slot of -1 means
 * nothing is chosen.
 */
package nl.qualero.guhs.feature.vadsrijk.zone2.systemen.client;

import java.util.Iterator;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import nl.qualero.guhs.feature.vadsrijk.economie.client.EcoScherm;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Rollen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Uitrusting;
import nl.qualero.guhs.feature.vadsrijk.zone2.systemen.Juwelier;
import nl.qualero.guhs.feature.vadsrijk.zone2.systemen.JuwelierPayloads;
import nl.qualero.guhs.feature.vadsrijk.zone2.systemen.Kristallen;

/** De juwelier: kristallen in de sokjes van je gear zetten en eruit halen. */
public class JuwelierScherm extends EcoScherm {

    public static final String SCHERM = "z2_juwelier";

    private int kies = -1;     // slot van de gekozen gear
    private int kristal = -1;  // slot van het gekozen kristal
    /**
     * At -1 no sparkle is drawn; tick() raises it from 0 up to 20 and then switches it off again.
     */
    private int glinster = -1; // animatieteller na een zet of haal

    public JuwelierScherm(CompoundTag data, List<ItemStack> items) {
        // Fixed screen size 330 by 244. kies starts from the server's "kies", or -1 when absent.
        super(SCHERM, Component.translatable("vadsrijk.z2.systemen.juwelier.titel"), data, items, 330, 244);
        kies = data.getIntOr("kies", -1);
    }

    @Override protected void doe(String actie, CompoundTag args) {
        // The empty array means no extra payloads are sent alongside the action.
        ClientPacketDistributor.sendToServer(new JuwelierPayloads.Doe(actie, args), new CustomPacketPayload[0]);
    }

    @Override protected void opNieuweData() {
        // Only a non-negative "kies" replaces the choice, so a reply without one keeps the gear
        // the player picked locally.
        int k = data.getIntOr("kies", -1);
        if (k >= 0) kies = k;
        // Gekozen kristal niet meer aanwezig: selectie wissen.
        if (vind("kristallen", kristal) == null) kristal = -1;
        // Een zet of haal = kort feestje.
        String m = data.getStringOr("melding", "");
        // Any message key ending in ".gezet" or ".gehaald" restarts the sparkle at 0, even while
        // one is already running.
        if (m.endsWith(".gezet") || m.endsWith(".gehaald")) glinster = 0;
    }

    @Override public void tick() {
        super.tick();
        // Example: the sparkle is reset to 0 and counts 1, 2, up to 21, where it becomes -1, so it
        // lasts about 20 ticks.
        if (glinster >= 0 && ++glinster > 20) glinster = -1;
    }

    /**
     * Searches the list in order and returns the first entry whose "slot" matches, or null. The
     * default of -2 for a missing slot keeps such entries from matching the -1 "nothing chosen"
     * value.
     */
    private CompoundTag vind(String lijst, int slot) {
        ListTag l = data.getListOrEmpty(lijst);
        for (int i = 0; i < l.size(); i++) {
            if (l.getCompoundOrEmpty(i).getIntOr("slot", -2) == slot) return l.getCompoundOrEmpty(i);
        }
        return null;
    }

    private ItemStack stapel(String lijst, int slot) {
        CompoundTag t = vind(lijst, slot);
        // Returns an empty stack when the slot is not in the list; otherwise it returns the stack
        // for the entry's item index.
        return t == null ? ItemStack.EMPTY : item(t.getIntOr("item", -1));
    }

    @Override protected void inhoud(GuiGraphicsExtractor g, int mx, int my, float pt) {
        // Linker kolom: je gear.
        kop(g, Component.translatable("vadsrijk.z2.systemen.juwelier.gear"), left + 8, top + 24);
        ListTag gear = data.getListOrEmpty("gear");
        for (int i = 0; i < gear.size(); i++) {
            CompoundTag t = gear.getCompoundOrEmpty(i);
            // Six slots per row at a 19-pixel pitch. Example: i = 7 gives column 1, row 1, so x =
            // left + 27 and y = top + 55.
            int x = left + 8 + (i % 6) * 19;
            int y = top + 36 + (i / 6) * 19;
            int slot = t.getIntOr("slot", -1);
            slot(g, mx, my, x, y, item(t.getIntOr("item", -1)), slot == kies);
            // Clicking only changes the local choice; no request goes to the server until a socket
            // button is pressed.
            klikvlak(x, y, 18, 18, () -> kies = slot);
        }
        if (gear.isEmpty()) {
            // Alleen de eerste regel wordt getoond.
            Iterator<FormattedCharSequence> regels = font.split(
                    Component.translatable("vadsrijk.z2.systemen.juwelier.geen_gear"), 112).iterator();
            if (regels.hasNext()) {
                g.text(font, regels.next(), left + 8, top + 40, -7710076, false);
            }
        }

        // Daaronder: je kristallen.
        int ky = top + 118;
        kop(g, Component.translatable("vadsrijk.z2.systemen.juwelier.kristallen"), left + 8, ky);
        ListTag kr = data.getListOrEmpty("kristallen");
        for (int i = 0; i < kr.size(); i++) {
            CompoundTag t = kr.getCompoundOrEmpty(i);
            int x = left + 8 + (i % 6) * 19;
            int y = ky + 12 + (i / 6) * 19;
            int slot = t.getIntOr("slot", -1);
            slot(g, mx, my, x, y, item(t.getIntOr("item", -1)), slot == kristal);
            klikvlak(x, y, 18, 18, () -> kristal = slot);
        }
        if (kr.isEmpty()) {
            g.text(font, Component.translatable("vadsrijk.z2.systemen.juwelier.geen_kristal"),
                    left + 8, ky + 14, -7710076, false);
        }

        // Hoofdpaneel: de sokjes van de gekozen gear.
        int rx = left + 128;
        // The main panel starts right of the 128-pixel left column and stops 8 pixels before the
        // right edge.
        int rw = w - 136;
        g.fill(rx, top + 22, rx + rw, top + h - 16, 0xFFFFF6FB);
        ItemStack s = stapel("gear", kies);
        Uitrusting u = Rollen.van(s);
        if (u == null) {
            int yy = top + 80;
            for (FormattedCharSequence r : font.split(
                    Component.translatable("vadsrijk.z2.systemen.juwelier.kies"), rw - 16)) {
                g.centeredText(font, r, rx + rw / 2, yy, -7710076);
                yy += 10;
            }
            // Returning here also skips the explanation text at the bottom, which only shows once
            // the gear has an Uitrusting.
            return;
        }
        // Gekozen gear groot + zwevend, met vonkjes na een zet of haal.
        float bob = Mth.sin(System.currentTimeMillis() % 2400L / 2400f * (float) (Math.PI * 2)) * 1.5f;
        // Push and pop keep the double scale limited to this one item render.
        g.pose().pushMatrix();
        g.pose().translate(rx + 10, top + 28 + bob);
        g.pose().scale(2f, 2f);
        g.item(s, 0, 0);
        g.pose().popMatrix();
        g.text(font, s.getHoverName(), rx + 48, top + 32, -11919802, false);
        g.text(font, Component.translatable("vadsrijk.z2.systemen.juwelier.aantal", u.sokjes().size()),
                rx + 48, top + 44, -7710076, false);

        if (glinster >= 0) {
            for (int i = 0; i < 6; i++) {
                // Six dots 60 degrees apart turn 0.2 radians per tick, and their radius grows as 8
                // plus glinster. Example: at glinster 5 the offset is 1.0 radian and the radius is
                // 13 pixels.
                double a = i * Math.PI / 3 + glinster * 0.2;
                int px = rx + 26 + (int) (Math.cos(a) * (8 + glinster));
                int py = top + 44 + (int) (Math.sin(a) * (8 + glinster));
                g.fill(px, py, px + 2, py + 2, 0xFFFFE070);
            }
        }

        // This is empty when no crystal is chosen, and also when opNieuweData cleared a crystal
        // that left the list.
        ItemStack kiesKristal = stapel("kristallen", kristal);
        int y = top + 70;
        for (int i = 0; i < u.sokjes().size(); i++) {
            String gem = u.sokjes().get(i);
            // This copies i into a variable the button lambda can capture.
            int sokje = i;
            // Each socket row is 36 pixels tall, with the background alternating between two
            // tints.
            g.fill(rx + 6, y - 3, rx + rw - 6, y + 31, i % 2 == 0 ? 0xFFFFD6EB : 0xFFFFEEF7);
            slot(g, mx, my, rx + 10, y + 4, gem.isEmpty() ? ItemStack.EMPTY : Kristallen.stack(gem), false);
            if (gem.isEmpty()) {
                g.text(font, Component.translatable("vadsrijk.z2.systemen.sokje.leeg"),
                        rx + 34, y + 2, -7710076, false);
                // Setting a crystal needs one chosen. The request carries the gear slot, the
                // socket index and the crystal slot.
                boolean kan = !kiesKristal.isEmpty();
                knop(g, mx, my, rx + 34, y + 13, 90, 14, Component.translatable("vadsrijk.z2.systemen.juwelier.zet"),
                        kan, () -> {
                    CompoundTag args = new CompoundTag();
                    args.putInt("slot", kies);
                    args.putInt("sokje", sokje);
                    args.putInt("kristal", kristal);
                    doe("zet", args);
                    // The chime plays locally on click, before the server has confirmed anything.
                    geluid(SoundEvents.AMETHYST_BLOCK_CHIME, 1.4f);
                });
                if (!kan) tip(mx, my, rx + 34, y + 13, 90, 14, List.of(
                        Component.translatable("vadsrijk.z2.systemen.juwelier.kies_kristal")));
            } else {
                g.text(font, Kristallen.regel(gem), rx + 34, y + 2, -11919802, false);
                long prijs = Juwelier.prijs(gem);
                // Removal is enabled only when the coins in the data cover Juwelier.prijs. A
                // missing "munten" counts as 0, so any positive price disables the button.
                boolean kan = data.getLongOr("munten", 0L) >= prijs;
                knop(g, mx, my, rx + 34, y + 13, 90, 14, Component.translatable("vadsrijk.z2.systemen.juwelier.haal"),
                        kan, () -> {
                    CompoundTag args = new CompoundTag();
                    args.putInt("slot", kies);
                    args.putInt("sokje", sokje);
                    doe("haal", args);
                });
                munten(g, rx + 130, y + 16, prijs, false, false);
            }
            y += 36;
        }

        // The explanation starts 40 pixels above the bottom edge, at 9 pixels per line.
        int yy = top + h - 40;
        for (FormattedCharSequence r : font.split(
                Component.translatable("vadsrijk.z2.systemen.juwelier.uitleg")
                        .withStyle(ChatFormatting.ITALIC), rw - 12)) {
            g.text(font, r, rx + 6, yy, -7710076, false);
            yy += 9;
        }
    }
}
