/*
 * Runs a server-side trade between two players, from request through acceptance, offers and
 * confirmation to the exchange itself. A request is stored under the target's id and can be
 * accepted within a time window. Acceptance registers one shared session under both players' ids.
 * Each side offers inventory slots (with snapshot copies) and coins, and every change to an offer
 * clears both sides' ready and confirmed flags. When both sides are ready and both confirm,
 * voerUit re-checks distance, items, coins and free space before moving everything. Client actions
 * arrive through doe, which dispatches the action and then resends the state to both players while
 * the session is still open.
 */
package nl.qualero.guhs.feature.vadsrijk.economie;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ItemStack;

import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;

/**
 * De veilige handelssessie. Elke wijziging aan een inzet heft klaar en bevestigd op;
 * de handel gaat pas door als beide kanten bevestigen binnen twaalf blokken van elkaar.
 */
public final class Handel {

    public static final int MAX_ITEMS = 9;
    /**
     * Used squared in dichtbij: 12 blocks gives a limit of 144 on the squared distance.
     */
    public static final double AFSTAND = 12.0;
    /**
     * 60 * 20 = 1200 ticks, which is one minute at 20 ticks per second.
     */
    public static final long VERZOEK_TICKS = 60 * 20L;

    /**
     * One side of a trade. slots and kopie are parallel lists: kopie.get(i) is a copy of the stack
     * that was in inventory slot slots.get(i) when it was offered, so both lists must always be
     * changed at the same index.
     */
    public static final class Kant {
        final UUID speler;
        final List<Integer> slots = new ArrayList<>();
        final List<ItemStack> kopie = new ArrayList<>();
        long munten;
        boolean klaar;
        boolean bevestigd;

        Kant(UUID speler) {
            this.speler = speler;
        }
    }

    public static final class Sessie {
        final Kant a;
        final Kant b;

        Sessie(UUID a, UUID b) {
            this.a = new Kant(a);
            this.b = new Kant(b);
        }

        /**
         * Any id that is not a's falls through to b, so callers must pass one of the two session
         * players.
         */
        Kant van(UUID id) {
            return a.speler.equals(id) ? a : b;
        }

        Kant ander(UUID id) {
            return a.speler.equals(id) ? b : a;
        }

        /**
         * Clears both flags on both sides, so every confirmation has to be given again after any
         * change to an offer.
         */
        void reset() {
            a.klaar = b.klaar = false;
            a.bevestigd = b.bevestigd = false;
        }
    }

    /**
     * Stored under the target's id; van is the requester and tijd is the game time the request was
     * made.
     */
    private record Verzoek(UUID van, long tijd) {}

    /**
     * Both players' ids map to the same Sessie object. Removal uses remove(key, value), so only an
     * entry that still points at this session is dropped.
     */
    private static final Map<UUID, Sessie> SESSIES = new ConcurrentHashMap<>();
    /**
     * Keyed by target, so a new request to the same player replaces the older one.
     */
    private static final Map<UUID, Verzoek> VERZOEKEN = new ConcurrentHashMap<>();

    private Handel() {}

    public static @Nullable Sessie sessie(ServerPlayer p) {
        return SESSIES.get(p.getUUID());
    }

    public static void vraag(ServerPlayer p, ServerPlayer doel) {
        if (p == doel || !Vadsrijk.in(p) || !Vadsrijk.in(doel)) {
            EcoUtil.zeg(p, "vadsrijk.economie.handel.alleen_rijk");
            return;
        }
        if (SESSIES.containsKey(p.getUUID()) || SESSIES.containsKey(doel.getUUID())) {
            EcoUtil.zeg(p, "vadsrijk.economie.handel.bezig");
            return;
        }
        // If doel already asked p less than 1200 ticks ago, asking back counts as accepting that
        // request.
        Verzoek terug = VERZOEKEN.get(p.getUUID());
        if (terug != null && terug.van().equals(doel.getUUID())
                && p.level().getGameTime() - terug.tijd() < VERZOEK_TICKS) {
            accepteer(p);
            return;
        }
        VERZOEKEN.put(doel.getUUID(), new Verzoek(p.getUUID(), p.level().getGameTime()));
        EcoUtil.zeg(p, "vadsrijk.economie.handel.gevraagd", doel.getGameProfile().name());
        doel.sendSystemMessage(Component.translatable("vadsrijk.economie.handel.vraag", p.getGameProfile().name())
                .withStyle(ChatFormatting.LIGHT_PURPLE).append(" ")
                .append(Component.translatable("vadsrijk.economie.handel.ja").withStyle(s -> s
                        .withColor(ChatFormatting.GREEN).withBold(true)
                        .withClickEvent(new ClickEvent.RunCommand("/guhs vadsrijk eco handel accepteer")))));
        EcoUtil.geluid(doel, SoundEvents.NOTE_BLOCK_BELL.value(), 0.8F, 1.6F);
    }

    public static void accepteer(ServerPlayer p) {
        // The request is removed before any check, so it is used up even when acceptance then
        // fails because the players are too far apart or busy.
        Verzoek v = VERZOEKEN.remove(p.getUUID());
        MinecraftServer server = p.level().getServer();
        ServerPlayer van = v == null ? null : server.getPlayerList().getPlayer(v.van());
        // Uses > where vraag uses <: with a request made at tick 5000, accepting at tick 6200
        // still works here, but asking back at 6200 sends a new request instead.
        if (v == null || van == null || p.level().getGameTime() - v.tijd() > VERZOEK_TICKS) {
            EcoUtil.zeg(p, "vadsrijk.economie.handel.geen_verzoek");
            return;
        }
        if (!dichtbij(p, van)) {
            EcoUtil.zeg(p, "vadsrijk.economie.handel.te_ver");
            return;
        }
        if (SESSIES.containsKey(p.getUUID()) || SESSIES.containsKey(van.getUUID())) {
            EcoUtil.zeg(p, "vadsrijk.economie.handel.bezig");
            return;
        }
        // The requester becomes side a.
        start(van, p);
    }

    /**
     * Does not check for existing sessions; accepteer does that before calling it.
     */
    public static Sessie start(ServerPlayer a, ServerPlayer b) {
        Sessie s = new Sessie(a.getUUID(), b.getUUID());
        SESSIES.put(a.getUUID(), s);
        SESSIES.put(b.getUUID(), s);
        stuur(a);
        stuur(b);
        return s;
    }

    /**
     * When false, dichtbij skips the realm check and only requires the same level and distance.
     */
    static boolean alleenInRijk = true;

    static boolean dichtbij(ServerPlayer a, ServerPlayer b) {
        return (!alleenInRijk || (Vadsrijk.in(a) && Vadsrijk.in(b)))
                && a.level() == b.level() && a.distanceToSqr(b) <= AFSTAND * AFSTAND;
    }

    /** Legt een verhandelbaar voorwerp uit de tas in de eigen handelskant. */
    public static String leg(ServerPlayer p, int slot) {
        Sessie s = SESSIES.get(p.getUUID());
        // Only inventory slots 0 to 35 can be offered. An empty return means no message, and a
        // refused slot stays silent unless the item is bound.
        if (s == null || slot < 0 || slot >= 36) return "";
        Kant k = s.van(p.getUUID());
        ItemStack st = p.getInventory().getItem(slot);
        // Duplicate slots and a tenth item are ignored without a message.
        if (st.isEmpty() || k.slots.contains(slot) || k.slots.size() >= MAX_ITEMS) return "";
        if (!EcoUtil.verhandelbaar(st)) return "vadsrijk.economie.handel.gebonden";
        k.slots.add(slot);
        // The snapshot lets controleer notice if the stack in that slot changed before execution.
        k.kopie.add(st.copy());
        s.reset();
        return "";
    }

    /**
     * index is a position in the offer list, not an inventory slot.
     */
    public static void pak(ServerPlayer p, int index) {
        Sessie s = SESSIES.get(p.getUUID());
        if (s == null) return;
        Kant k = s.van(p.getUUID());
        if (index >= 0 && index < k.slots.size()) {
            k.slots.remove(index);
            k.kopie.remove(index);
            s.reset();
        }
    }

    public static void munten(ServerPlayer p, long n) {
        Sessie s = SESSIES.get(p.getUUID());
        if (s == null) return;
        Kant k = s.van(p.getUUID());
        // Clamps to the range from 0 to the balance: -5 becomes 0, and 500 with a balance of 300
        // becomes 300. Sending the same amount again leaves the flags untouched.
        long nieuw = Math.max(0, Math.min(n, Spelers.data(p).munten));
        if (nieuw != k.munten) {
            k.munten = nieuw;
            s.reset();
        }
    }

    /** Zet de eigen kant klaar of neemt dat terug; terugnemen heft beide bevestigingen op. */
    public static void klaar(ServerPlayer p) {
        Sessie s = SESSIES.get(p.getUUID());
        if (s == null) return;
        Kant k = s.van(p.getUUID());
        k.klaar = !k.klaar;
        // Turning ready on clears nothing; turning it off clears both confirmations.
        if (!k.klaar) s.a.bevestigd = s.b.bevestigd = false;
    }

    public static String bevestig(ServerPlayer p) {
        Sessie s = SESSIES.get(p.getUUID());
        if (s == null || !s.a.klaar || !s.b.klaar) {
            return "vadsrijk.economie.handel.eerst_klaar";
        }
        // A confirmation stays set until a reset or until either side turns ready off.
        s.van(p.getUUID()).bevestigd = true;
        if (s.a.bevestigd && s.b.bevestigd) {
            return voerUit(p.level().getServer(), s);
        }
        return "";
    }

    /**
     * Re-checks one side against the live inventory. ItemStack.matches requires item, count and
     * components to equal the snapshot.
     */
    private static String controleer(ServerPlayer p, Kant mijn, Kant hun) {
        for (int i = 0; i < mijn.slots.size(); i++) {
            ItemStack nu = p.getInventory().getItem(mijn.slots.get(i));
            if (!ItemStack.matches(nu, mijn.kopie.get(i)) || !EcoUtil.verhandelbaar(nu)) {
                return "vadsrijk.economie.handel.veranderd";
            }
        }
        if (Spelers.data(p).munten < mijn.munten) return "vadsrijk.economie.handel.te_weinig";
        // Na het eigen aanbod moeten er genoeg vakken vrij zijn voor het hunne.
        if (EcoUtil.vrij(p.getInventory()) + mijn.slots.size() < hun.slots.size()) {
            return "vadsrijk.economie.handel.tas_vol";
        }
        return "";
    }

    /** Voert de handel uit nadat beide kanten bevestigd hebben; bij een fout gaat de klaarstatus terug. */
    static String voerUit(MinecraftServer server, Sessie s) {
        // Either player may have logged off since confirming.
        ServerPlayer a = server.getPlayerList().getPlayer(s.a.speler);
        ServerPlayer b = server.getPlayerList().getPlayer(s.b.speler);
        if (a == null || b == null) {
            stop(server, s, "vadsrijk.economie.handel.geannuleerd");
            return "vadsrijk.economie.handel.geannuleerd";
        }
        // b is only checked if a passed, so both players see the first error found.
        String fout = !dichtbij(a, b) ? "vadsrijk.economie.handel.te_ver"
                : controleer(a, s.a, s.b);
        if (fout.isEmpty()) fout = controleer(b, s.b, s.a);
        if (!fout.isEmpty()) {
            // On failure the session stays open with all flags cleared, and both players receive
            // fresh state.
            s.reset();
            EcoUtil.zeg(a, fout);
            EcoUtil.zeg(b, fout);
            stuur(a);
            stuur(b);
            return fout;
        }
        // Both sides are emptied before anything is placed, so the freed slots can take incoming
        // items.
        List<ItemStack> vanA = haalUit(a, s.a);
        List<ItemStack> vanB = haalUit(b, s.b);
        if (s.a.munten > 0) {
            Spelers.neemMunten(a, s.a.munten);
            Spelers.geefMunten(b, s.a.munten);
        }
        if (s.b.munten > 0) {
            Spelers.neemMunten(b, s.b.munten);
            Spelers.geefMunten(a, s.b.munten);
        }
        // inLegeSlot is tried first; when it returns false, the stack goes to geefOfBewaar
        // instead.
        for (ItemStack st : vanA) {
            if (!EcoUtil.inLegeSlot(b.getInventory(), st)) EcoUtil.geefOfBewaar(b, st);
        }
        for (ItemStack st : vanB) {
            if (!EcoUtil.inLegeSlot(a.getInventory(), st)) EcoUtil.geefOfBewaar(a, st);
        }
        a.getInventory().setChanged();
        b.getInventory().setChanged();
        SESSIES.remove(s.a.speler, s);
        SESSIES.remove(s.b.speler, s);
        for (ServerPlayer x : new ServerPlayer[] {a, b}) {
            EcoPayloads.sluit(x);
            EcoUtil.geluid(x, SoundEvents.PLAYER_LEVELUP, 0.6F, 1.8F);
            EcoUtil.chat(x, "vadsrijk.economie.handel.gelukt");
        }
        return "";
    }

    /**
     * Copies and then clears each offered slot, returning the stacks in offer order.
     */
    private static List<ItemStack> haalUit(ServerPlayer p, Kant k) {
        List<ItemStack> uit = new ArrayList<>();
        for (int slot : k.slots) {
            uit.add(p.getInventory().getItem(slot).copy());
            p.getInventory().setItem(slot, ItemStack.EMPTY);
        }
        return uit;
    }

    /**
     * Also drops any pending request aimed at p, even when there is no session.
     */
    public static void annuleer(ServerPlayer p, String reden) {
        Sessie s = SESSIES.get(p.getUUID());
        if (s != null) stop(p.level().getServer(), s, reden);
        VERZOEKEN.remove(p.getUUID());
    }

    /**
     * Removes both entries, then closes the screen and shows the reason for each player who is
     * still online.
     */
    private static void stop(MinecraftServer server, Sessie s, String reden) {
        SESSIES.remove(s.a.speler, s);
        SESSIES.remove(s.b.speler, s);
        for (UUID id : new UUID[] {s.a.speler, s.b.speler}) {
            ServerPlayer x = server.getPlayerList().getPlayer(id);
            if (x != null) {
                EcoPayloads.sluit(x);
                EcoUtil.zeg(x, reden);
            }
        }
    }

    static void vergeet(UUID id) {
        VERZOEKEN.remove(id);
    }

    /**
     * Builds the screen state for p. Every "item" entry is an index into one shared items list,
     * filled with mine, then theirs, then the inventory. For example, with 2 own and 1 other item,
     * the first inventory entry gets index 3.
     */
    static void stuur(ServerPlayer p) {
        Sessie s = SESSIES.get(p.getUUID());
        if (s == null) return;
        Kant mijn = s.van(p.getUUID());
        Kant hun = s.ander(p.getUUID());
        ServerPlayer ander = p.level().getServer().getPlayerList().getPlayer(hun.speler);
        CompoundTag d = new CompoundTag();
        List<ItemStack> items = new ArrayList<>();
        // "?" is shown when the other player is offline.
        d.putString("ander", ander == null ? "?" : ander.getGameProfile().name());
        d.put("mijn", lijst(mijn.kopie, items));
        d.put("hun", lijst(hun.kopie, items));
        d.putLong("mijnMunten", mijn.munten);
        d.putLong("hunMunten", hun.munten);
        d.putBoolean("mijnKlaar", mijn.klaar);
        d.putBoolean("hunKlaar", hun.klaar);
        d.putBoolean("mijnBevestigd", mijn.bevestigd);
        d.putBoolean("hunBevestigd", hun.bevestigd);
        d.putLong("munten", Spelers.data(p).munten);
        ListTag tas = new ListTag();
        for (int i = 0; i < 36; i++) {
            ItemStack st = p.getInventory().getItem(i);
            // Slots already offered are left out of the inventory view.
            if (st.isEmpty() || mijn.slots.contains(i)) continue;
            CompoundTag t = new CompoundTag();
            t.putInt("slot", i);
            t.putBoolean("gebonden", !EcoUtil.verhandelbaar(st));
            t.putInt("item", items.size());
            items.add(st.copy());
            tas.add(t);
        }
        d.put("tas", tas);
        EcoPayloads.open(p, "handel", "", d, items);
    }

    private static ListTag lijst(List<ItemStack> l, List<ItemStack> items) {
        ListTag t = new ListTag();
        for (ItemStack s : l) {
            CompoundTag c = new CompoundTag();
            c.putInt("item", items.size());
            items.add(s.copy());
            t.add(c);
        }
        return t;
    }

    /**
     * Without a session the client's screen is closed and nothing else happens.
     */
    static void doe(ServerPlayer p, String actie, CompoundTag a) {
        Sessie s = SESSIES.get(p.getUUID());
        if (s == null) {
            EcoPayloads.sluit(p);
            return;
        }
        String melding = switch (actie) {
            // A missing slot reads as -1, which leg's range check rejects.
            case "leg" -> leg(p, a.getIntOr("slot", -1));
            case "pak" -> { pak(p, a.getIntOr("index", -1)); yield ""; }
            case "munten" -> { munten(p, a.getLongOr("n", 0)); yield ""; }
            case "klaar" -> { klaar(p); yield ""; }
            case "bevestig" -> bevestig(p);
            case "annuleer" -> { annuleer(p, "vadsrijk.economie.handel.geannuleerd"); yield ""; }
            default -> "";
        };
        if (!melding.isEmpty()) EcoUtil.zeg(p, melding);
        // The identity check skips resending when the action ended the session, either by a
        // completed trade or by cancelling.
        if (SESSIES.get(p.getUUID()) == s) {
            stuur(p);
            ServerPlayer ander = p.level().getServer().getPlayerList().getPlayer(s.ander(p.getUUID()).speler);
            if (ander != null) stuur(ander);
        }
    }
}
