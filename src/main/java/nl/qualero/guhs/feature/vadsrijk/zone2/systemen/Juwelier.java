/*
 * Runs a screen for putting gems into the sockets of equipment and taking them out again. `open`
 * records the player in `OPEN` and sends a first snapshot. Each client action then goes through
 * `doe`, which only acts for players who are in Vadsrijk and have the screen open, and dispatches
 * to `zet` or `haal`. After every action a fresh snapshot is sent with a message key and argument.
 * `zetIn` and `haalUit` only build a new `Uitrusting` from a copied socket list; `zet` and `haal`
 * write that result back onto the inventory stack.
 */
package nl.qualero.guhs.feature.vadsrijk.zone2.systemen;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;

import nl.qualero.guhs.feature.vadsrijk.economie.EcoUtil;
import nl.qualero.guhs.feature.vadsrijk.kern.KernRegistry;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Rollen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Uitrusting;
import nl.qualero.guhs.taal.Tekst;

/**
 * De juwelier: kristallen in de sokjes van uitrusting zetten of er weer uit halen.
 *
 * <p>Insteken is gratis; het weer uitnemen kost munten naargelang de kwaliteit (20 / 60 / 150).
 */
public final class Juwelier {

    private Juwelier() {}

    /**
     * Upper bound, exclusive, for both the inventory scan in `stuur` and the slot check in
     * `geldig`, so only slots 0 through 40 can be shown or changed.
     */
    public static final int SLOTS = 41;
    /** Prijzen per kwaliteit 0/1/2. */
    public static final long[] PRIJS = {20, 60, 150};

    /** Wie de juwelier open heeft staan. */
    private static final Set<UUID> OPEN = ConcurrentHashMap.newKeySet();

    /**
     * The gem's quality is used directly as an index into `PRIJS`: quality 1 costs 60 coins,
     * quality 2 costs 150.
     */
    public static long prijs(String gem) {
        return PRIJS[Kristallen.kwaliteit(gem)];
    }

    public static void open(ServerPlayer p) {
        // Outside Vadsrijk nothing is registered or sent. A `kies` of -1 and empty strings mean no
        // selected slot and no message.
        if (Vadsrijk.in(p)) {
            OPEN.add(p.getUUID());
            stuur(p, -1, "", "");
        }
    }

    static void dicht(ServerPlayer p) {
        OPEN.remove(p.getUUID());
    }

    /**
     * Clears the open state by UUID alone, so it works without a live player object.
     */
    static void vergeet(UUID id) {
        OPEN.remove(id);
    }

    static void stuur(ServerPlayer p, int kies, String melding, String arg) {
        var d = new net.minecraft.nbt.CompoundTag();
        List<ItemStack> items = new ArrayList<>();

        var gear = new ListTag();
        var kristallen = new ListTag();
        // uitrusting met sokjes en losse kristallen uit de inventaris verzamelen
        for (int i = 0; i < Math.min(SLOTS, p.getInventory().getContainerSize()); i++) {
            ItemStack stack = p.getInventory().getItem(i);
            Uitrusting u = Rollen.van(stack);
            // Equipment with at least one socket is checked first. A stack is therefore listed as
            // gear or as a gem, never as both.
            if (u != null && !u.sokjes().isEmpty()) {
                var t = new CompoundTag();
                t.putInt("slot", i);
                t.putInt("item", items.size());
                items.add(stack.copy());
                gear.add(t);
            } else if (Kristallen.gem(stack) != null) {
                var t = new CompoundTag();
                t.putInt("slot", i);
                t.putInt("item", items.size());
                items.add(stack.copy());
                kristallen.add(t);
            }
        }
        d.put("gear", gear);
        d.put("kristallen", kristallen);
        d.putLong("munten", Spelers.data(p).munten);
        d.putInt("kies", kies);
        d.putString("melding", melding);
        d.putString("meldingArg", arg);
        JuwelierPayloads.stuur(p, d, items);
    }

    static void doe(ServerPlayer p, String actie, net.minecraft.nbt.CompoundTag d) {
        if (!Vadsrijk.in(p) || !OPEN.contains(p.getUUID())) {
            return;
        }
        // A missing slot becomes -1, which `geldig` rejects. An unknown action yields empty
        // strings, and the snapshot is still resent.
        int slot = d.getIntOr("slot", -1);
        String[] r = switch (actie) {
            case "zet" -> zet(p, slot, d.getIntOr("sokje", -1), d.getIntOr("kristal", -1));
            case "haal" -> haal(p, slot, d.getIntOr("sokje", -1));
            default -> new String[]{"", ""};
        };
        // The acted-on slot is sent back as `kies`, so the client keeps that piece selected.
        stuur(p, slot, r[0], r[1]);
    }

    /* ============================ kern ============================ */

    /** Plaatst een gem in een sokje; {@code null} als 't sokje niet bestaat, al vol is of 't geen
     *  gem is. */
    public static Uitrusting zetIn(Uitrusting u, int sokje, String gem) {
        // An empty string marks a free socket. An index out of range, a filled socket or a string
        // that `Kristallen.soort` does not recognise all give `null`.
        if (sokje < 0 || sokje >= u.sokjes().size()
            || !u.sokjes().get(sokje).isEmpty() || Kristallen.soort(gem) == null) {
            return null;
        }
        // The socket list is copied and the copy is changed, so the original `Uitrusting` is left
        // as it was.
        List<String> l = new ArrayList<>(u.sokjes());
        l.set(sokje, gem);
        return u.metSokjes(l);
    }

    /** Haalt de gem uit een sokje; {@code null} als 't sokje al leeg is of niet bestaat. */
    public static Uitrusting haalUit(Uitrusting u, int sokje) {
        if (sokje < 0 || sokje >= u.sokjes().size() || u.sokjes().get(sokje).isEmpty()) {
            return null;
        }
        List<String> l = new ArrayList<>(u.sokjes());
        l.set(sokje, "");
        return u.metSokjes(l);
    }

    private static boolean geldig(int slot) {
        return slot >= 0 && slot < SLOTS;
    }

    /** Steek de gem uit {@code kristalSlot} in sokje {@code sokje} van de rol op {@code slot}. */
    public static String[] zet(ServerPlayer p, int slot, int sokje, int kristalSlot) {
        // The gem and the equipment must sit in two different valid slots.
        if (!geldig(slot) || !geldig(kristalSlot) || slot == kristalSlot) {
            return new String[]{"", ""};
        }
        ItemStack stuk = p.getInventory().getItem(slot);
        ItemStack kristal = p.getInventory().getItem(kristalSlot);
        Uitrusting u = Rollen.van(stuk);
        String gem = Kristallen.gem(kristal);
        if (u == null || gem == null) {
            return new String[]{"vadsrijk.z2.systemen.juwelier.weg", ""};
        }
        Uitrusting nieuw = zetIn(u, sokje, gem);
        if (nieuw == null) {
            return new String[]{"vadsrijk.z2.systemen.juwelier.vol", ""};
        }
        // Exactly one gem is consumed from the stack before the new component is written onto the
        // equipment.
        kristal.shrink(1);
        stuk.set(KernRegistry.UITRUSTING.get(), nieuw);
        p.getInventory().setChanged();
        if (p.level() instanceof ServerLevel sl) {
            sl.playSound(null, p.blockPosition(), SoundEvents.AMETHYST_BLOCK_PLACE,
                SoundSource.PLAYERS, 1, 1.3F);
            sl.playSound(null, p.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME,
                SoundSource.PLAYERS, 1, 1.6F);
            sl.sendParticles(ParticleTypes.END_ROD, p.getX(), p.getY() + 1.2, p.getZ(),
                10, 0.3, 0.3, 0.3, 0.03);
        }
        Spelers.sync(p);
        return new String[]{"vadsrijk.z2.systemen.juwelier.gezet", Tekst.alsString(stuk.getHoverName())};
    }

    /** Haal de gem uit sokje {@code sokje} van de rol op {@code slot}. */
    public static String[] haal(ServerPlayer p, int slot, int sokje) {
        if (!geldig(slot)) {
            return new String[]{"", ""};
        }
        ItemStack stuk = p.getInventory().getItem(slot);
        Uitrusting u = Rollen.van(stuk);
        if (u == null) {
            return new String[]{"vadsrijk.z2.systemen.juwelier.weg", ""};
        }
        Uitrusting nieuw = haalUit(u, sokje);
        if (nieuw == null) {
            return new String[]{"", ""};
        }
        // The gem id is read from the old `u`, because in `nieuw` that socket is already "".
        String gem = u.sokjes().get(sokje);
        ItemStack terug = Kristallen.stack(gem);
        // If no stack can be made for the gem, nothing is charged and the equipment stays
        // unchanged.
        if (terug.isEmpty()) {
            return new String[]{"", ""};
        }
        long prijs = prijs(gem);
        // Coins are taken before the item is changed. With too few coins the method returns the
        // formatted price and both the socket and the gem stay as they were.
        if (!Spelers.neemMunten(p, prijs)) {
            return new String[]{"vadsrijk.z2.systemen.juwelier.te_weinig", Spelers.munten(prijs)};
        }
        stuk.set(KernRegistry.UITRUSTING.get(), nieuw);
        // The gem is returned through `EcoUtil.geefOfBewaar`, and only after the socket has been
        // cleared.
        EcoUtil.geefOfBewaar(p, terug);
        p.getInventory().setChanged();
        if (p.level() instanceof ServerLevel sl) {
            sl.playSound(null, p.blockPosition(), SoundEvents.AMETHYST_CLUSTER_HIT,
                SoundSource.PLAYERS, 1, 1.1F);
        }
        Spelers.sync(p);
        return new String[]{"vadsrijk.z2.systemen.juwelier.gehaald", Spelers.munten(prijs)};
    }

}
