package nl.qualero.guhs.feature.vadsrijk.opslag;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

import nl.qualero.guhs.feature.vadsrijk.kern.Tips;
import nl.qualero.guhs.storage.BankContents;

/** De materiaaltas. Server is leidend: de inhoud wordt als momentopname naar de client gestuurd zodra de
 *  tas verandert. <b>"Neem"</b> pakt een stapel van een soort (Shift laat het in je rugzak vallen in plaats
 *  van in je hand), "Stop" zet wat je in je hand hebt in de tas, "Alles" bergt al het materiaal uit je
 *  rugzak op. Mag je de tas niet meer gebruiken, dan gaat hij dicht. */
public final class MateriaalMenu extends AbstractContainerMenu {

    /** De menu's gaan dicht zodra je ze niet meer mag gebruiken (zie {@link #stillValid}). */
    @Nullable private final OpslagData data;
    @Nullable private final Predicate<ServerPlayer> geldig;
    private final Player speler;
    /**
     * Version of the bag last sent to this client. Starting at -1 makes the first broadcastChanges
     * send a snapshot, unless tasVersie is itself -1.
     */
    private int verzonden = -1;
    /**
     * Client-side display state. It stays empty with auto on until the first TasInhoud packet
     * reaches zetInhoud.
     */
    private BankContents inhoud = BankContents.EMPTY;
    private boolean auto = true;

    public MateriaalMenu(int id, Inventory inv, @Nullable OpslagData data,
            @Nullable Predicate<ServerPlayer> geldig) {
        super(OpslagRegistry.TAS_MENU.get(), id);
        this.data = data;
        this.geldig = geldig;
        this.speler = inv.player;
        // Only the player's own slots are added, so every slot index in this menu points into the
        // player inventory. The bag contents are not slots.
        addStandardInventorySlots(inv, GRID_X, INV_Y);
    }

    /** Opent de tas voor deze speler (server kant). */
    public static boolean open(ServerPlayer p) {
        if (!Opslag.magOpenen(p)) {
            // Alleen in het Rijk te openen — zeg waarom nog iets, zodat het niet "niets" lijkt.
            p.sendOverlayMessage(Component.translatable("vadsrijk.opslag.alleen_rijk").withStyle(ChatFormatting.GRAY));
            return false;
        }
        // Bewaak of de speler de tas nog mag gebruiken — zo niet, dan gaat de tas dicht.
        OpslagData d = Opslag.data(p);
        // d is fixed when the menu opens. Opslag::magOpenen is checked again through stillValid,
        // so the bag closes once the player loses access.
        p.openMenu(new SimpleMenuProvider((id, inv, pl) -> new MateriaalMenu(id, inv, d, Opslag::magOpenen),
                Component.translatable("vadsrijk.opslag.tas")));
        Tips.toon(p, "vadsrijk.opslag.tip.tas");
        return true;
    }

    /** De getoonde inhoud (door de server gezet bij wijziging). */
    public BankContents inhoud() { return inhoud; }

    /** Of "Automatisch oppakken" aan staat (schakelbare knop). */
    public boolean auto() { return auto; }

    /** Zet de weergegeven inhoud en oppak-stand (na een pakket van de server). */
    public void zetInhoud(BankContents b, boolean auto) { this.inhoud = b; this.auto = auto; }

    /** Momentopname van de tas als {@link BankContents}. */
    public static BankContents momentopname(OpslagData d) {
        List<BankContents.Entry> l = new ArrayList<>();
        // Records with a count of 0 are left out. The snapshot gets its own copy of each soort
        // stack.
        for (OpslagData.Materiaal m : d.materialen) if (m.aantal > 0) l.add(new BankContents.Entry(m.soort.copy(), m.aantal));
        return new BankContents(l);
    }

    @Override
    public void broadcastChanges() {
        super.broadcastChanges();
        // Sends only on the server and only when tasVersie has moved since the last send. Every
        // booking bumps the version, so one change produces one packet.
        if (data != null && speler instanceof ServerPlayer sp && data.tasVersie != verzonden) {
            verzonden = data.tasVersie;
            PacketDistributor.sendToPlayer(sp,
                    new OpslagPayloads.TasInhoud(containerId, momentopname(data), !data.autoUit));
        }
    }

    // ---------- server kant: acties ----------

    public void actie(ServerPlayer p, int actie, ItemStack soort, int knop, boolean shift) {
        // Rejects actions on a menu without data and actions from a player who may no longer use
        // the bag.
        if (data == null || !stillValid(p)) return;
        OpslagData data = this.data;
        switch (actie) {
            case NEEM -> {
                if (!getCarried().isEmpty()) {
                    stopHand(p, knop); // je draagt iets → stop i.p.v. nog meer op te halen
                    break;
                }
                // Counts only the exact variant (same item and components), which is the same
                // record haalUit draws from.
                long heeft = Materiaaltas.tel(p, soort);
                if (heeft <= 0) break;
                int max = soort.getMaxStackSize();
                // Button 1 takes half of what is available, capped at one stack and rounded up.
                // With 45 stored and max 64: (45+1)/2 = 23. With 200 stored: (64+1)/2 = 32. With 1
                // stored: 1. Any other button asks for a full stack, and haalUit clamps that to
                // the amount stored.
                int n = knop == 1 ? (int) Math.max(1, (Math.min(heeft, max) + 1) / 2) : max; // halveer / volle stapel
                ItemStack uit = Materiaaltas.haalUit(data, soort, n);
                if (shift) { // Shift: in je rugzak
                    Opslag.inInventaris(p.getInventory(), uit);
                    // inInventaris leaves whatever did not fit in uit. That rest is booked back,
                    // so nothing is lost.
                    if (!uit.isEmpty()) Materiaaltas.terug(data, uit); // geen plek → terug in de tas
                } else {
                    setCarried(uit); // anders in je hand
                }
            }
            case STOP_HAND -> stopHand(p, knop);
            case ALLES -> Materiaaltas.meldOpgeborgen(p, Materiaaltas.allesOpbergen(p, data));
            case AUTO -> { data.autoUit = !data.autoUit; data.tasVersie++; } // schakelbare knop
            // Opening the knapzak is queued on the server rather than done inside this action
            // handler.
            case KNAPZAK -> p.level().getServer().execute(() -> Knapzak.open(p)); // knapzak
        }
        // Pushes the change at once instead of waiting for the next regular broadcast.
        broadcastChanges();
    }

    /** "Stop": wat je in je hand hebt (één of alles) de tas in. */
    private void stopHand(ServerPlayer p, int knop) {
        ItemStack c = getCarried();
        if (c.isEmpty()) return;
        if (!Materiaaltas.isMateriaal(c)) {
            p.sendOverlayMessage(Component.translatable("vadsrijk.opslag.tas.geen_materiaal").withStyle(ChatFormatting.GRAY));
            return; // geen materiaal: blijft in je hand
        }
        if (knop == 1) {
            // split(1) removes one item from the carried stack, so the rest stays in hand.
            ItemStack een = c.split(1);     // rechts: één
            Materiaaltas.stop(data, een);
        } else {
            // The hand is cleared before booking. stop then empties the copy, not the carried
            // stack.
            ItemStack alles = c.copy();
            setCarried(ItemStack.EMPTY);
            Materiaaltas.stop(data, alles);
        }
    }

    // ---------- container ----------

    @Override
    public net.minecraft.world.item.ItemStack quickMoveStack(Player player, int index) {
        // Shift-klik op materiaal in je inventaris: het gaat de tas in — dit menu houdt zelf geen spullen vast.
        Slot slot = this.slots.get(index);
        // Acts only on the server, for material, while the menu is still valid. Anything else
        // stays in its slot.
        if (data != null && slot.hasItem() && Materiaaltas.isMateriaal(slot.getItem())
                && player instanceof ServerPlayer sp && stillValid(sp)) {
            ItemStack weg = slot.getItem().copy();
            slot.setByPlayer(ItemStack.EMPTY);
            Materiaaltas.stop(data, weg);
        }
        // Returning EMPTY tells the caller that nothing more can move, so it stops repeating the
        // shift-click.
        return ItemStack.EMPTY; // altijd leeg → geen herhaalde quickMove-lus
    }

    @Override
    public boolean stillValid(Player player) {
        // A menu made without a predicate never closes on its own.
        if (geldig == null) return true; // geen toets: altijd geldig
        return player instanceof ServerPlayer sp && geldig.test(sp);
    }

    // ---------- layout ----------
    public static final int NEEM = 0, STOP_HAND = 1, ALLES = 2, AUTO = 3, KNAPZAK = 4;
    /**
     * Only GRID_X and INV_Y are used here, for placing the player slots.
     */
    public static final int GRID_X = 8, GRID_Y = 28, KOLOMMEN = 9, RIJEN = 5, INV_Y = 130;
}
