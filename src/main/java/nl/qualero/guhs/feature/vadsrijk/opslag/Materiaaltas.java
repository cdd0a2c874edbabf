package nl.qualero.guhs.feature.vadsrijk.opslag;

import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.TriState;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.vadsrijk.kern.Inventaris;
import nl.qualero.guhs.feature.vadsrijk.kern.Tips;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Rollen;

/** De materiaaltas-regels: wat erin mag, hoe het erin geraakt, opraapt en eruit komt. Geboekt in
 *  {@link OpslagData#materialen} (stack + aantal). */
public final class Materiaaltas {

    private Materiaaltas() {}

    public static final TagKey<Item> TAG = ItemTags.create(Guhs.id("vr_materiaal"));

    /** Expliciet: dít item is materiaal (ook zonder de tag). Voor modded spullen zonder tag-bewerking. */
    private static final Set<Item> ITEMS = ConcurrentHashMap.newKeySet();

    /** Regels: wat elders als materiaal telt (voor modded spullen zonder tag of lijst-item). Past er één,
     *  dan is het materiaal. */
    private static final List<Predicate<ItemStack>> REGELS = new CopyOnWriteArrayList<>();

    /** Registreert deze items als materiaal. */
    public static void registreer(ItemLike... items) {
        // ITEMS and REGELS are concurrent collections, so registering while isMateriaal reads them
        // needs no locking.
        for (ItemLike i : items) ITEMS.add(i.asItem());
    }

    /** Regel voor materiaal buiten de tag/lijst om ({@code true} = dit is materiaal). */
    public static void regel(Predicate<ItemStack> r) {
        REGELS.add(r);
    }

    /** Is dit materiaal? Rollen en lege stacks tellen nooit. */
    public static boolean isMateriaal(ItemStack s) {
        // Rolls are excluded first, even when they carry the tag or match a rule.
        if (s.isEmpty() || Rollen.van(s) != null) return false;
        if (s.is(TAG) || ITEMS.contains(s.getItem())) return true;
        // Rules are checked last and in registration order. The first that matches decides.
        for (var r : REGELS) if (r.test(s)) return true;
        return false;
    }

    /** Het materiaal-record voor deze soort, of {@code null}. */
    @Nullable
    static OpslagData.Materiaal soort(OpslagData d, ItemStack s) {
        // Linear search. Items of the same kind with different components get separate records.
        for (var m : d.materialen)
            if (ItemStack.isSameItemSameComponents(m.soort, s)) return m;
        return null;
    }

    // ---------- boeken ----------

    /** Boekt {@code s} in de tas en leegt {@code s}. Geeft het aantal terug. */
    public static long stop(OpslagData d, ItemStack s) {
        if (s.isEmpty()) return 0;
        long n = s.getCount();
        var m = soort(d, s);
        if (m == null) d.materialen.add(new OpslagData.Materiaal(s, n));
        else m.aantal += n;
        s.setCount(0);
        // Every booking bumps tasVersie, which makes MateriaalMenu.broadcastChanges resend the
        // snapshot.
        d.tasVersie++;
        return n;
    }

    /** Haalt hooguit {@code n} ván deze soort uit de tas (als een echte stack van die soort) en boekt het
     *  af. Geeft het uit de tas; mag minder zijn (of leeg) als er minder is. */
    public static ItemStack haalUit(OpslagData d, ItemStack soort, int n) {
        var m = soort(d, soort);
        if (m == null || m.aantal <= 0 || n <= 0) return ItemStack.EMPTY;
        // Capped by the request, one stack and the stored amount. For example, n=64, stack size 16
        // and 10 stored gives k=10.
        int k = (int) Math.min(Math.min(n, soort.getMaxStackSize()), m.aantal);
        ItemStack uit = m.soort.copyWithCount(k); // de opgeslagen stack (met data) als uitgifte
        m.aantal -= k;
        // Emptied records are removed, so snapshots and lookups never see a count of 0.
        if (m.aantal <= 0) d.materialen.remove(m);
        d.tasVersie++;
        return uit;
    }

    /** Stopt {@code s} terug in de tas (voor wat we toch niet kwijt konden). */
    static void terug(OpslagData d, ItemStack s) {
        stop(d, s);
    }

    // ---------- tellen & afboeken ----------

    public static long tel(ServerPlayer p, Item item) {
        long n = 0;
        // Counting by item adds up every component variant. tel(p, ItemStack) counts one variant
        // only.
        for (var m : Opslag.data(p).materialen) if (m.soort.is(item)) n += m.aantal;
        return n;
    }

    public static long tel(ServerPlayer p, ItemStack soort) {
        var m = soort(Opslag.data(p), soort);
        return m == null ? 0 : m.aantal;
    }

    /** Trekt hooguit {@code n} van dit item uit de tas (op item, los van eigen data).
     *  Geeft hoeveel er weggingen. */
    public static long neem(ServerPlayer p, Item item, long n) {
        OpslagData d = Opslag.data(p);
        long weg = 0;
        Iterator<OpslagData.Materiaal> it = d.materialen.iterator();
        // Drains matching records in list order across variants. For example, n=10 with records of
        // 4 and 20 takes 4 then 6 and removes the first record.
        while (it.hasNext() && weg < n) {
            var m = it.next();
            if (!m.soort.is(item)) continue;
            long k = Math.min(n - weg, m.aantal);
            m.aantal -= k;
            weg += k;
            if (m.aantal <= 0) it.remove();
        }
        // The version only changes when something was actually taken.
        if (weg > 0) d.tasVersie++;
        return weg;
    }

    // ---------- de verdeellogica ----------

    /** Geeft {@code s}: materiaal (tas mag open, "automatisch oppakken" AAN) de tas in,
     *  al het andere in de rugzak en wat niet past via {@link Inventaris#bewaar}. */
    public static void geef(ServerPlayer p, ItemStack s) {
        if (s.isEmpty()) return;
        OpslagData d = Opslag.data(p);
        // Goes to the bag only when it is material, the bag may be opened and auto pickup is on.
        // Otherwise it goes to the 36 main slots, and any rest goes to Inventaris.bewaar.
        if (isMateriaal(s) && Opslag.magOpenen(p) && !d.autoUit) stop(d, s);
        else {
            Opslag.inInventaris(p.getInventory(), s);
            if (!s.isEmpty()) Inventaris.bewaar(p, s);
        }
    }

    /** Bergt al het materiaal uit je rugzak op, elke tab-pagina van de actieve zak meegenomen. Geeft het
     *  totaal geboekte aantal terug. Geen recht → 0.*/
    public static long allesOpbergen(ServerPlayer p) {
        // This public entry checks access. The package version used by the menu relies on the
        // menu's own stillValid.
        if (!Opslag.magOpenen(p)) return 0;
        return allesOpbergen(p, Opslag.data(p));
    }

    static long allesOpbergen(ServerPlayer p, OpslagData d) {
        long n = 0;
        Inventory inv = p.getInventory(); // alleen de 36 hoofdvakken; pantser en offhand blijven staan
        // Slots 0 to 35 are the hotbar and the main inventory.
        for (int i = 0; i < 36; i++) {
            ItemStack s = inv.getItem(i);
            if (!isMateriaal(s)) continue;
            // The slot is cleared before booking its copy, so the item is never in both places.
            ItemStack weg = s.copy();
            inv.setItem(i, ItemStack.EMPTY);
            n += stop(d, weg);
        }
        inv.setChanged();
        // Alle bladzijden van de actieve zak.
        for (Vak v : d.zak(Opslag.KARAKTER.apply(p)).tabs) {
            boolean iets = false;
            for (int i = 0; i < v.getContainerSize(); i++) {
                ItemStack s = v.getItem(i);
                if (!isMateriaal(s)) continue;
                ItemStack weg = s.copy();
                v.setItem(i, ItemStack.EMPTY);
                n += stop(d, weg);
                iets = true;
            }
            // setChanged is called only for pages that actually lost items.
            if (iets) v.setChanged();
        }
        return n;
    }

    static void meldOpgeborgen(ServerPlayer p, long n) {
        p.sendOverlayMessage(n > 0
                ? Component.translatable("vadsrijk.opslag.tas.opgeborgen", n).withStyle(ChatFormatting.LIGHT_PURPLE)
                : Component.translatable("vadsrijk.opslag.tas.niets_opgeborgen").withStyle(ChatFormatting.GRAY));
    }

    // ---------- opraap-hook (ItemEntityPickupEvent.Pre) ----------

    /** Materiaal op de grond gaat de tas in i.p.v. de rugzak — alleen met "Automatisch oppakken" AAN
     *  (staat het uit, dan landt het gewoon in je rugzak, zoals de rest). */
    static void opraap(ItemEntityPickupEvent.Pre e) {
        if (!(e.getPlayer() instanceof ServerPlayer p)) return;
        ItemEntity ie = e.getItemEntity();
        ItemStack s = ie.getItem();
        // Items still on pickup delay are left to vanilla.
        if (!isMateriaal(s) || ie.hasPickUpDelay()) return;
        // Items reserved for another player are not taken.
        if (ie.getTarget() != null && !ie.getTarget().equals(p.getUUID())) return;
        if (!Opslag.magOpenen(p)) return; // niet in het Rijk: de vanilla-oppak gaat door
        OpslagData d = Opslag.data(p);
        if ( d.autoUit) return; // automatisch oppakken staat uit → laat vanilla z'n gang gaan
        // Count, item and copies are taken before the entity is emptied and discarded below.
        int n = s.getCount();
        Item item = s.getItem();
        ItemStack weg = s.copy();      // voor het boeken vernietigen we de entiteit (hieronder)
        ItemStack toon = s.copyWithCount(1); // voor de naam in de melding
        p.take(ie, n);                 // de opraap-animatie, standaard-gedrag
        ie.setItem(ItemStack.EMPTY);   // leegmaken zodat er niets achterblijft
        ie.discard();                  // schrap de entiteit — het materiaal gaat naar de tas
        stop(d, weg);
        p.awardStat(Stats.ITEM_PICKED_UP.get(item), n);
        // Stops vanilla from picking the item up a second time.
        e.setCanPickup(TriState.FALSE); // we hebben 't afgehandeld
        // Bundel-geluid bij het opbergen in de tas.
        p.level().playSound(null, p.getX(), p.getY(), p.getZ(),
                SoundEvents.BUNDLE_INSERT, SoundSource.PLAYERS, 0.35F, 0.9F + p.getRandom().nextFloat() * 0.3F);
        // Counted after stop, so the total shown includes what was just picked up.
        p.sendOverlayMessage(Component.translatable("vadsrijk.opslag.tas.erin", n, toon.getHoverName(), tel(p, toon))
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        Tips.toon(p, "vadsrijk.opslag.tip.tas");
    }
}
