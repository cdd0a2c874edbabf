/*
 * Runs a fixed-price market between players. A seller moves an item from an inventory slot into a
 * stored offer after paying a placement fee. A buyer pays the asking price and receives the
 * rebuilt item, and that price waits in the seller's pending balance until it is collected. doe
 * maps a client action name to zetTeKoop, koop, trekIn or haalOp, turns their empty-string success
 * into a message key, and then calls stuur, which rebuilds the whole screen from MarktData and the
 * inventory. Every successful mutation calls setDirty on the shared MarktData so the change is
 * saved.
 */
package nl.qualero.guhs.feature.vadsrijk.economie;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ItemStack;

import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.BasisType;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Rollen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Uitrusting;

/** Markt met vaste prijzen en een fee per plaatsing; de markt zelf koopt niets in. */
public final class Markt {

    /** Maximaal aanbod per speler, tegelijk. */
    public static final int MAX_PER_SPELER = 12;

    /** Plaatsingsfee: een percentage van de vraagprijs, met een minimum, betaald bij het plaatsen. */
    public static final int FEE_PROCENT = 2;
    public static final int FEE_MIN = 5;

    /** Hoogste toegestane vraagprijs. */
    public static final long MAX_PRIJS = 100_000_000L;

    private Markt() {}

    public static long fee(long prijs) {
        // Integer division truncates, then the minimum applies: a price of 1000 gives 2000/100 =
        // 20, while a price of 100 gives 2, which is raised to 5.
        return Math.max(FEE_MIN, (prijs * FEE_PROCENT) / 100);
    }

    /** Zet een voorwerp uit de tas te koop voor een vaste prijs, betaalt de fee en haalt het uit de tas. "" of reden. */
    public static String zetTeKoop(ServerPlayer p, MarktData m, int slot, long prijs) {
        // Only the 36 main inventory slots (0–35) can be offered, the same range that stuur lists
        // under "tas".
        if (slot < 0 || slot >= 36) return "vadsrijk.economie.markt.niks";
        ItemStack s = p.getInventory().getItem(slot);
        // Coin items are refused so the currency itself cannot be listed.
        if (s.isEmpty() || s.getItem() instanceof EcoItems.Munt) return "vadsrijk.economie.markt.niks";
        if (!EcoUtil.verhandelbaar(s)) return "vadsrijk.economie.markt.gebonden";
        if (prijs < 1 || prijs > MAX_PRIJS) return "vadsrijk.economie.markt.prijs";
        if (m.aantalVan(p.getUUID()) >= MAX_PER_SPELER) return "vadsrijk.economie.markt.te_veel";

        // The item is serialised before any coins are taken, so a failed serialisation costs
        // nothing.
        CompoundTag tag = EcoUtil.tag(p.registryAccess(), s);
        if (tag == null) return "vadsrijk.economie.markt.niks";
        // The fee is charged before the slot is cleared, so a player who cannot pay keeps the
        // item.
        if (!Spelers.neemMunten(p, fee(prijs))) return "vadsrijk.economie.markt.geen_fee";
        // From here on the offer exists only as the saved tag; the stack in the slot is gone.
        p.getInventory().setItem(slot, ItemStack.EMPTY);

        // Non-equipment gets "" for slot and class and -1 for rarity and level. The lowercased
        // hover name becomes the search text, and volgende++ gives each offer a new, increasing
        // id.
        Uitrusting u = Rollen.van(s);
        BasisType t = u == null ? null : u.basisType();
        m.aanbod.add(new MarktData.Aanbod(m.volgende++, p.getUUID(), p.getGameProfile().name(), tag, prijs,
                t == null ? "" : t.slot().name().toLowerCase(Locale.ROOT),
                t == null || t.klasse() == null ? "" : t.klasse(),
                u == null ? -1 : u.zeldzaamheid().ordinal(),
                u == null ? -1 : u.level(),
                s.getHoverName().getString().toLowerCase(Locale.ROOT),
                p.level().getGameTime()));
        m.setDirty();
        return "";
    }

    /** Koopt een aanbod: munten weg, item in de tas, opbrengst klaar voor de verkoper. "" of reden. */
    public static String koop(ServerPlayer p, MarktData m, long id) {
        MarktData.Aanbod a = m.aanbod(id);
        if (a == null) return "vadsrijk.economie.markt.weg";
        if (a.verkoper().equals(p.getUUID())) return "vadsrijk.economie.markt.eigen";
        // One free slot is required up front because the bought item is placed with inLegeSlot
        // after the coins are taken.
        if (EcoUtil.vrij(p.getInventory()) == 0) return "vadsrijk.economie.markt.tas_vol";

        // Eerst het item bouwen, dan pas het geld pakken: een kapot voorwerp mag de koper niet arm maken.
        ItemStack s = EcoUtil.stack(p.registryAccess(), a.item());
        if (s.isEmpty()) return "vadsrijk.economie.markt.kapot";
        // On too few coins nothing has changed yet; the built stack is simply discarded.
        if (!Spelers.neemMunten(p, a.prijs())) return "vadsrijk.economie.markt.te_weinig";

        // The price goes to the seller's pending balance rather than the seller's purse, so an
        // offline seller is paid as well.
        m.aanbod.remove(a);
        EcoUtil.inLegeSlot(p.getInventory(), s);
        m.opbrengst.merge(a.verkoper(), a.prijs(), Long::sum);
        // n is the count after this sale, so the 10th sale is the first to qualify for the title.
        // An offline seller gets it later in haalOp.
        int n = m.verkocht.merge(a.verkoper(), 1, Integer::sum);
        m.setDirty();

        // This returns null when the seller is offline; that seller learns of waiting earnings
        // only through meld.
        ServerPlayer verkoper = p.level().getServer().getPlayerList().getPlayer(a.verkoper());
        if (verkoper != null) {
            EcoUtil.chat(verkoper, "vadsrijk.economie.markt.verkocht_melding", s.getHoverName(), Spelers.munten(a.prijs()));
            if (n >= 10) Cosmetica.geefTitel(verkoper, "vr_marktkoopman");
        }
        return "";
    }

    /** Haalt je eigen aanbod terug in de tas. "" of reden. */
    public static String trekIn(ServerPlayer p, MarktData m, long id) {
        MarktData.Aanbod a = m.aanbod(id);
        // A missing offer and someone else's offer give the same "weg" key. Withdrawing does not
        // return the placement fee.
        if (a == null || !a.verkoper().equals(p.getUUID())) return "vadsrijk.economie.markt.weg";
        if (EcoUtil.vrij(p.getInventory()) == 0) return "vadsrijk.economie.markt.tas_vol";
        ItemStack s = EcoUtil.stack(p.registryAccess(), a.item());
        if (s.isEmpty()) return "vadsrijk.economie.markt.kapot";
        m.aanbod.remove(a);
        EcoUtil.inLegeSlot(p.getInventory(), s);
        m.setDirty();
        return "";
    }

    /** Betaalt de wachtende opbrengst uit als munten en geeft het uitbetaalde bedrag terug. */
    public static long haalOp(ServerPlayer p, MarktData m) {
        // The balance is removed before paying, so a second call finds nothing and pays 0.
        Long n = m.opbrengst.remove(p.getUUID());
        if (n == null || n <= 0) return 0;
        m.setDirty();
        Spelers.geefMunten(p, n);
        // This catches sellers who reached ten sales while offline and so missed the title in
        // koop.
        if (m.verkocht(p.getUUID()) >= 10) Cosmetica.geefTitel(p, "vr_marktkoopman");
        return n;
    }

    public static void open(ServerPlayer p) {
        if (Vadsrijk.in(p)) stuur(p, "", "");
    }

    static void meld(ServerPlayer p) {
        // This only informs the player; the balance stays pending until haalOp.
        long n = MarktData.get(p.level().getServer()).opbrengst(p.getUUID());
        if (n > 0) EcoUtil.chat(p, "vadsrijk.economie.markt.wacht", Spelers.munten(n));
    }

    static void doe(ServerPlayer p, String actie, CompoundTag a) {
        // Players for whom Vadsrijk.in is false get no reply and no screen refresh.
        if (!Vadsrijk.in(p)) return;
        MarktData m = MarktData.get(p.level().getServer());
        String melding = "";
        String arg = "";
        switch (actie) {
            case "zet" -> {
                // A missing price reads as 0 and fails the price check. On success the same value
                // is used again to show the fee that was charged.
                long prijs = a.getLongOr("prijs", 0);
                // A missing slot reads as -1 and fails the slot range check.
                melding = zetTeKoop(p, m, a.getIntOr("slot", -1), prijs);
                if (melding.isEmpty()) {
                    melding = "vadsrijk.economie.markt.gezet";
                    arg = Spelers.munten(fee(prijs));
                    EcoUtil.geluid(p, SoundEvents.UI_TOAST_IN, 0.8f, 1.2f);
                }
            }
            case "koop" -> {
                melding = koop(p, m, a.getLongOr("id", -1));
                if (melding.isEmpty()) {
                    melding = "vadsrijk.economie.markt.gekocht";
                    EcoUtil.geluid(p, SoundEvents.AMETHYST_BLOCK_CHIME, 0.9f, 1.4f);
                }
            }
            case "trekin" -> {
                melding = trekIn(p, m, a.getLongOr("id", -1));
                if (melding.isEmpty()) melding = "vadsrijk.economie.markt.ingetrokken";
            }
            case "haalop" -> {
                long n = haalOp(p, m);
                // The argument is set even when 0 was paid out.
                melding = n > 0 ? "vadsrijk.economie.markt.opgehaald" : "vadsrijk.economie.markt.niks_op";
                arg = Spelers.munten(n);
                if (n > 0) EcoUtil.geluid(p, SoundEvents.PLAYER_LEVELUP, 0.6f, 1.6f);
            }
            // An unknown action changes nothing but still redraws the screen without a message.
            default -> {}
        }
        stuur(p, melding, arg);
    }

    /** Maximaal aantal aanbiedingen in het scherm; eigen aanbod wordt altijd getoond. */
    public static final int MAX_TONEN = 300;

    /** Bouwt het scherm (aanbod, tas, munten, opbrengst, melding) en stuurt het. */
    private static void stuur(ServerPlayer p, String melding, String arg) {
        MarktData m = MarktData.get(p.level().getServer());
        CompoundTag d = new CompoundTag();
        List<ItemStack> items = new ArrayList<>();

        // Nieuwste bovenaan. Boven MAX_TONEN vallen de oudste vreemde aanbiedingen weg, eigen aanbod blijft zichtbaar.
        List<MarktData.Aanbod> lijst = new ArrayList<>(m.alle());
        // The highest id comes first, which is the most recent placement, because ids only
        // increase.
        lijst.sort(Comparator.comparingLong(MarktData.Aanbod::id).reversed());
        ListTag l = new ListTag();
        int n = 0;
        for (MarktData.Aanbod a : lijst) {
            boolean eigen = a.verkoper().equals(p.getUUID());
            // Own offers also raise n, so the list can exceed MAX_TONEN only by own offers found
            // after the cutoff. For example, 400 foreign offers and 3 own offers near the bottom
            // give 303 entries.
            if (n >= MAX_TONEN && !eigen) continue;
            ItemStack s = EcoUtil.stack(p.registryAccess(), a.item());
            CompoundTag t = new CompoundTag();
            t.putLong("id", a.id());
            t.putString("naam", a.naam());
            t.putLong("prijs", a.prijs());
            t.putString("slot", a.slot());
            t.putString("klasse", a.klasse());
            t.putInt("zeldzaamheid", a.zeldzaamheid());
            t.putInt("level", a.level());
            t.putString("zoek", a.zoek());
            t.putBoolean("eigen", eigen);
            // "item" is an index into the shared items list sent alongside the tag; the inventory
            // entries below continue the same numbering.
            t.putInt("item", items.size());
            items.add(s);
            l.add(t);
            n++;
        }
        d.put("aanbod", l);

        ListTag tas = new ListTag();
        for (int i = 0; i < 36; i++) {
            ItemStack s = p.getInventory().getItem(i);
            if (s.isEmpty() || s.getItem() instanceof EcoItems.Munt) continue;
            CompoundTag t = new CompoundTag();
            t.putInt("slot", i);
            // Non-tradeable items are still listed, flagged, so the client can show them without
            // allowing a sale.
            t.putBoolean("gebonden", !EcoUtil.verhandelbaar(s));
            t.putLong("waarde", Waarde.verkoop(s));
            t.putInt("item", items.size());
            // The stack is sent as a copy, detached from the live inventory stack.
            items.add(s.copy());
            tas.add(t);
        }
        d.put("tas", tas);
        d.putLong("munten", Spelers.data(p).munten);
        d.putLong("opbrengst", m.opbrengst(p.getUUID()));
        d.putInt("mijn", m.aantalVan(p.getUUID()));
        d.putString("melding", melding);
        d.putString("meldingArg", arg);

        EcoPayloads.open(p, "markt", "", d, items);
    }
}
