/*
 * Keeps a client-side copy of the player's jewellery as last synced by the server, and adds
 * comparison lines to gear tooltips. init chains onto the existing jewellery receiver so earlier
 * listeners still run, then registers tooltip as an extra tooltip hook. For each tooltip, gedragen
 * finds what the player wears in the same slot through GearVergelijk, using the main hand, the
 * equipment slots and the cached jewellery as lookups. The tooltip then gets a heading, at most
 * six difference lines and a closing verdict line.
 */
package nl.qualero.guhs.feature.vadsrijk.klassen.spec.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;

import nl.qualero.guhs.feature.vadsrijk.kern.KernPayloads;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.BasisType;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.RijkItem;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Rollen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Slot;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Uitrusting;
import nl.qualero.guhs.feature.vadsrijk.klassen.spec.GearVergelijk;

/** Client-kant specs: de sieraden van de speler (voor de vergelijking) + de
 *  gear-tooltip-uitbreiding. */
public final class SpecClient {

    /** De sieraden van de speler, zoals laatst door de server gesynct. */
    private static List<ItemStack> sieraden = new ArrayList<>();

    /**
     * Caps only the per-stat difference lines; the heading and the verdict line come on top of
     * these.
     */
    private static final int MAX_REGELS = 6;

    private SpecClient() {}

    /** Client-init: luister naar de sieraden-sync, en haak de tooltip-uitbreiding in. */
    public static void init(IEventBus modBus) {
        // The previous receiver is kept and called first, so listeners installed earlier still get
        // every sync.
        Consumer<KernPayloads.SieradenSync> oud = KernPayloads.sieradenOntvanger;
        KernPayloads.sieradenOntvanger = s -> {
            oud.accept(s);
            // The list is replaced as a whole on each sync, in a new list separate from the
            // payload's own list.
            sieraden = new ArrayList<>(s.items());
        };
        RijkItem.TOOLTIP_EXTRA.add(SpecClient::tooltip);
    }

    /** Het gedragen sieraad in een sieraad-slot, of {@code null}. */
    @Nullable
    private static Uitrusting sieraad(Slot s) {
        // Slot.SIERADEN and the synced list share one order, so the slot's index picks the stack;
        // the loop stops at the shorter of the two, so a sync with two items gives null for the
        // third jewellery slot.
        for (int i = 0; i < Slot.SIERADEN.length && i < sieraden.size(); i++) {
            if (Slot.SIERADEN[i] == s) return Rollen.van(sieraden.get(i));
        }
        return null;
    }

    /** Wat de speler NU draagt in de slot van deze gear-soort; {@code leeg} wordt
     *  door {@link GearVergelijk#gedragen} ingevuld. */
    @Nullable
    static Uitrusting gedragen(Player p, Uitrusting u, BasisType bt, boolean[] leeg, @Nullable String klasse) {
        // The one-element leeg array is an out-parameter: the caller reads leeg[0] afterwards to
        // tell an empty slot from an item that cannot be compared.
        return GearVergelijk.gedragen(u, p.getMainHandItem(), p::getItemBySlot, SpecClient::sieraad, klasse, leeg);
    }

    /** De vergelijk-regels in de gear-tooltip. */
    static void tooltip(Uitrusting u, Consumer<Component> t) {
        Minecraft mc = Minecraft.getInstance();
        Player p = mc.player;
        BasisType bt = u.basisType();
        // No comparison without a local player, without a base type, or outside Vadsrijk.
        if (p == null || bt == null || !Vadsrijk.in(p)) return;
        if (u.verpluisd()) return;

        // Weapons are compared for the class tied to the weapon type; every other slot uses the
        // player's own class id.
        String klasse = bt.slot() == Slot.WAPEN ? Spelers.wapenKlasse(bt) : Spelers.klasse(p).id();
        // leeg[0] geeft aan dat het slot leeg is.
        boolean[] leeg = {false};
        Uitrusting oud = gedragen(p, u, bt, leeg, klasse);
        // The same item as the one worn gets only a single grey "worn" line.
        if (oud != null && oud.equals(u)) {
            t.accept(Component.translatable("vadsrijk.klassen.vergelijk.gedragen").withStyle(ChatFormatting.DARK_GRAY));
            return;
        }
        if (oud == null && !leeg[0]) return; // niet te vergelijken: géén tooltip-regels
        GearVergelijk.Uitslag uit = GearVergelijk.vergelijk(u, oud, klasse);

        // The slot name is lower-cased with Locale.ROOT, so slot WAPEN gives the key
        // "vadsrijk.klassen.vergelijk.slot.wapen" in any system locale.
        t.accept(Component.translatable(leeg[0] ? "vadsrijk.klassen.vergelijk.leeg" : "vadsrijk.klassen.vergelijk.kop",
                Component.translatable("vadsrijk.klassen.vergelijk.slot." + bt.slot().name().toLowerCase(Locale.ROOT)))
                .withStyle(ChatFormatting.GRAY));
        int n = 0;
        for (GearVergelijk.Verschil v : uit.regels()) {
            // n is tested before it is raised, so entries 0 to 5 are shown and the seventh breaks
            // the loop.
            if (n++ >= MAX_REGELS) break;
            // A difference of exactly zero counts as down and is shown red with a down arrow.
            boolean op = v.verschil() > 0;
            // "%+.0f" always prints a sign and no decimals: 12.4 becomes "+12", or "+12%" for a
            // percentage stat; Locale.ROOT keeps the digits locale-independent.
            String getal = (v.stat() != null && v.stat().procent)
                    ? String.format(Locale.ROOT, "%+.0f%%", v.verschil())
                    : String.format(Locale.ROOT, "%+.0f", v.verschil());
            // A difference without a stat is the damage line.
            MutableComponent naam = v.stat() == null
                    ? Component.translatable("vadsrijk.klassen.vergelijk.schade")
                    : Component.translatable(v.stat().key());
            t.accept(Component.literal(" " + (op ? "\u25b2 " : "\u25bc ") + getal + " ")
                    .withStyle(op ? ChatFormatting.GREEN : ChatFormatting.RED).append(naam.withStyle(ChatFormatting.GRAY)));
        }
        // Only the sign of oordeel matters: it picks both the translation key and the colour
        // (green, red or yellow).
        String oordeel = uit.oordeel() > 0 ? "beter" : uit.oordeel() < 0 ? "slechter" : "gelijk";
        MutableComponent regel = Component.translatable("vadsrijk.klassen.vergelijk." + oordeel)
                .withStyle(uit.oordeel() > 0 ? ChatFormatting.GREEN
                        : uit.oordeel() < 0 ? ChatFormatting.RED : ChatFormatting.YELLOW, ChatFormatting.BOLD);
        // Bij een oordeel de eerste (belangrijkste) regel erachter noemen.
        if (uit.oordeel() != 0 && !uit.regels().isEmpty() && !leeg[0]) {
            // This first entry keeps its own sign, and the suffix is skipped for an empty slot, so
            // the grey text reads like " (+12 <stat name>)" after the verdict.
            GearVergelijk.Verschil v = uit.regels().get(0);
            String getal = (v.stat() != null && v.stat().procent)
                    ? String.format(Locale.ROOT, "%+.0f%%", v.verschil())
                    : String.format(Locale.ROOT, "%+.0f", v.verschil());
            regel.append(Component.literal(" (" + getal + " ").withStyle(ChatFormatting.GRAY)
                    .append(v.stat() == null ? Component.translatable("vadsrijk.klassen.vergelijk.schade")
                            : Component.translatable(v.stat().key()))
                    .append(")"));
        }
        // The verdict line is always the last line added, also when no difference lines were
        // shown.
        t.accept(regel);
    }
}
