/*
 * Runs the smith screen: stuur gathers every gear stack from the first SLOTS inventory slots,
 * along with material counts and coins, into one tag and sends it through EcoPayloads.open. doe
 * turns a client action into a call to ster, herrol or repareer, or hands it to another screen or
 * to SmidExtra. Each action returns a two-element array of outcome and message key, and the screen
 * is then sent again with the same slot preselected. Every paid action follows the same order:
 * read the piece with lees, check the material count, take the coins, take the materials, then
 * write the result back onto the live stack with zet.
 */
package nl.qualero.guhs.feature.vadsrijk.economie;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;

import nl.qualero.guhs.feature.vadsrijk.items.SmidExtra;
import nl.qualero.guhs.feature.vadsrijk.items.Vangnet;
import nl.qualero.guhs.feature.vadsrijk.kern.KernRegistry;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Bonus;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Bonussen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Rollen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Uitrusting;

/**
 * De smid. Drie acties op uitrusting uit de inventory:
 *
 * <ul>
 *   <li><b>Ster-upgraden</b> met verbeterstenen en munten, tot 10 sterren; de uitkomst van een
 *       poging loopt via {@link Vangnet}.</li>
 *   <li><b>Herrollen</b> met herrolknabbels en munten, eventueel met één bonus behouden.</li>
 *   <li><b>Repareren</b> van verpluisde uitrusting met pluisdraad en munten.</li>
 * </ul>
 */
public final class Smid {
    public static final int SLOTS = 41;  // 36 basis + offhand + helm + borst + gamasj + schoenen

    private Smid() {}

    /**
     * Opens the screen only for players inside Vadsrijk; kies -1 means no piece is preselected,
     * and the outcome and message start empty.
     */
    public static void open(ServerPlayer speler) {
        if (Vadsrijk.in(speler)) stuur(speler, -1, "", "");
    }

    /**
     * Sends gear copies in a separate item list; each "gear" entry links an inventory slot to its
     * position in that list.
     */
    private static void stuur(ServerPlayer speler, int kies, String uitkomst, String melding) {
        CompoundTag data = new CompoundTag();
        // uitrusting-stukken voor het scherm, met hun inventory-slot erbij
        List<ItemStack> items = new ArrayList<>();
        ListTag lijst = new ListTag();
        // Taking the minimum with the container size keeps getItem in range for an inventory with
        // fewer than 41 slots; lees uses the same bound, so slot indices sent back from the screen
        // refer to the same items.
        for (int i = 0; i < Math.min(SLOTS, speler.getInventory().getContainerSize()); i++) {
            ItemStack stack = speler.getInventory().getItem(i);
            // Only stacks that Rollen.van recognises as gear are listed; with gear in slots 3 and
            // 7 the entries are {slot 3, item 0} and {slot 7, item 1}.
            if (Rollen.van(stack) == null) continue;
            CompoundTag tag = new CompoundTag();
            tag.putInt("slot", i);
            // items.size() is read before the add, so it equals the index the copy will get.
            tag.putInt("item", items.size());
            items.add(stack.copy());
            lijst.add(tag);
        }
        data.put("gear", lijst);
        data.putLong("munten", Spelers.data(speler).munten);
        data.putInt("steentjes", EcoUtil.tel(speler.getInventory(), EcoSpul.VERBETERSTEENTJE.get()));
        data.putInt("knabbels", EcoUtil.tel(speler.getInventory(), EcoSpul.HERROLKNABBEL.get()));
        data.putInt("draad", EcoUtil.tel(speler.getInventory(), EcoSpul.PLUISDRAAD.get()));
        data.putInt("slechter", Opruimen.slechtere(speler).size());
        data.putInt("kies", kies);                  // voorgekozen stuk na een actie
        data.putString("uitkomst", uitkomst);       // leeg, of de uitkomst van de laatste actie
        data.putString("melding", melding);
        // SmidExtra may add its own keys to the same tag before it is sent.
        SmidExtra.data(speler, data);
        EcoPayloads.open(speler, "smid", "", data, items);
    }

    /**
     * A null result means another screen was opened (or SmidExtra returned null), so the smith
     * screen is not resent.
     */
    static void doe(ServerPlayer speler, String actie, CompoundTag args) {
        if (!Vadsrijk.in(speler)) return;
        int slot = args.getIntOr("slot", -1);
        String[] uitslag = switch (actie) {
            case "ster" -> ster(speler, slot, speler.getRandom());
            case "herrol" -> herrol(speler, slot, args.getIntOr("houd", -1), speler.getRandom());
            case "repareer" -> repareer(speler, slot);
            case "opruimen" -> { Opruimen.open(speler, "smid"); yield null; }
            case "winkel" -> { Winkels.open(speler, "smidwaren"); yield null; }
            default -> SmidExtra.doe(speler, actie, args);
        };
        // The slot from the request becomes kies, so the piece just worked on stays selected.
        if (uitslag != null) stuur(speler, slot, uitslag[0], uitslag[1]);
    }

    /**
     * Returns null for a slot outside 0 to min(SLOTS, container size) - 1 or for a stack that is
     * not gear; every action treats null as "nothing to do".
     */
    private static Uitrusting lees(ServerPlayer speler, int slot) {
        if (slot < 0 || slot >= Math.min(SLOTS, speler.getInventory().getContainerSize())) return null;
        return Rollen.van(speler.getInventory().getItem(slot));
    }

    /**
     * Sets the component on the stack held in the inventory rather than on a copy; setChanged
     * marks the inventory as modified.
     */
    private static void zet(ServerPlayer speler, int slot, Uitrusting u) {
        ItemStack stack = speler.getInventory().getItem(slot);
        stack.set(KernRegistry.UITRUSTING.get(), u);
        speler.getInventory().setChanged();
    }

    /** Ster-upgrade. Kost: munten en verbeterstenen (per regel). Bij mislukking — zie {@link Vangnet}. */
    static String[] ster(ServerPlayer speler, int slot, RandomSource random) {
        // Guards run in order: no gear gives an empty pair, then verpluisd, joke types, and the
        // 10-star cap; each returns a message key without charging anything.
        Uitrusting u = lees(speler, slot);
        if (u == null) return new String[]{"", ""};
        if (u.verpluisd()) return new String[]{"", "vadsrijk.economie.smid.eerst_repareren"};
        if (Rollen.GRAP.contains(u.type())) return new String[]{"", "vadsrijk.economie.smid.grapje"};
        if (u.sterren() >= 10) return new String[]{"", "vadsrijk.economie.smid.max"};
        long prijs = SterRegels.prijs(u.level(), u.sterren());
        int steen = SterRegels.steentjes(u.sterren());
        // Stones are counted before the coins are taken, and removed only after neemMunten
        // succeeds, so a failed payment costs no stones.
        if (EcoUtil.tel(speler.getInventory(), EcoSpul.VERBETERSTEENTJE.get()) < steen) {
            return new String[]{"", "vadsrijk.economie.smid.geen_steentjes"};
        }
        if (!Spelers.neemMunten(speler, prijs)) return new String[]{"", "vadsrijk.economie.smid.te_weinig"};
        EcoUtil.neem(speler.getInventory(), EcoSpul.VERBETERSTEENTJE.get(), steen);
        SterRegels.Uitkomst uitkomst = Vangnet.rol(speler, u, random);
        // naPoging receives both the applied result and the original piece together with the
        // outcome, so Vangnet decides the final state of a failed attempt.
        Uitrusting na = Vangnet.naPoging(SterRegels.pasToe(u, uitkomst), u, uitkomst);
        zet(speler, slot, na);
        feest(speler, uitkomst);
        if (na.sterren() >= 10) Cosmetica.geefTitel(speler, "vr_sterrensmid");
        // The message key is built from the outcome name; for example GELUKT gives
        // "vadsrijk.economie.smid.uitkomst.gelukt". Locale.ROOT keeps the lowercasing independent
        // of the server locale.
        return new String[]{uitkomst.name(), "vadsrijk.economie.smid.uitkomst." + uitkomst.name().toLowerCase(Locale.ROOT)};
    }

    /** De feedback van elke uitkomst: pracht bij geluk, een wolk bij verpluizen, een zucht bij de rest. */
    private static void feest(ServerPlayer speler, SterRegels.Uitkomst uitkomst) {
        ServerLevel level = speler.level();
        switch (uitkomst) {
            case GELUKT -> {
                level.sendParticles(ParticleTypes.TOTEM_OF_UNDYING,
                        speler.getX(), speler.getY() + 1.2, speler.getZ(), 30, 0.5, 0.6, 0.5, 0.25);
                EcoUtil.geluid(speler, SoundEvents.ANVIL_USE, 0.6f, 1.4f);
            }
            case VERPLUISD -> {
                level.sendParticles(ParticleTypes.CLOUD,
                        speler.getX(), speler.getY() + 1.2, speler.getZ(), 25, 0.5, 0.5, 0.5, 0.05);
                EcoUtil.geluid(speler, SoundEvents.WOOL_BREAK, 1.0f, 0.7f);
            }
            // Every outcome other than GELUKT and VERPLUISD gets this smaller effect.
            default -> {
                level.sendParticles(ParticleTypes.POOF,
                        speler.getX(), speler.getY() + 1.2, speler.getZ(), 12, 0.4, 0.4, 0.4, 0.02);
                EcoUtil.geluid(speler, SoundEvents.SLIME_SQUISH, 1.0f, 1.2f);
            }
        }
    }

    /** Herrollen. {@code houd} = index van de bonus die je wilt behouden (-1 = alles nieuw). */
    static String[] herrol(ServerPlayer speler, int slot, int houd, RandomSource random) {
        Uitrusting u = lees(speler, slot);
        if (u == null) return new String[]{"", ""};
        if (u.verpluisd()) return new String[]{"", "vadsrijk.economie.smid.eerst_repareren"};
        if (u.bonussen().isEmpty()) return new String[]{"", "vadsrijk.economie.smid.geen_bonussen"};
        // A bonus is only locked when houd is a valid index and the piece has more than one bonus.
        // With 3 bonuses, houd 1 locks one but houd 3 does not. With 1 bonus, houd 0 is treated as
        // a full reroll, and price and knabbels then use the unlocked rate.
        boolean slotje = houd >= 0 && houd < u.bonussen().size() && u.bonussen().size() > 1;
        long prijs = SterRegels.herrolPrijs(u.level(), slotje);
        int knabbels = SterRegels.herrolKnabbels(slotje);
        if (EcoUtil.tel(speler.getInventory(), EcoSpul.HERROLKNABBEL.get()) < knabbels) {
            return new String[]{"", "vadsrijk.economie.smid.geen_knabbels"};
        }
        if (!Spelers.neemMunten(speler, prijs)) return new String[]{"", "vadsrijk.economie.smid.te_weinig"};
        EcoUtil.neem(speler.getInventory(), EcoSpul.HERROLKNABBEL.get(), knabbels);

        // When nothing is locked, -1 is passed, so herrolBonussen replaces every bonus.
        zet(speler, slot, u.metBonussen(herrolBonussen(u, slotje ? houd : -1, random)));
        speler.level().sendParticles(ParticleTypes.ENCHANT,
                speler.getX(), speler.getY() + 1.4, speler.getZ(), 40, 0.5, 0.5, 0.5, 0.6);
        EcoUtil.geluid(speler, SoundEvents.ENCHANTMENT_TABLE_USE, 0.8f, 1.3f);
        return new String[]{"HERROLD", "vadsrijk.economie.smid.herrold"};
    }

    /** Rol een nieuwe bonus-set met evenveel bonussen; bij {@code houd} >= 0 blijft die bonus op zijn plek. */
    public static List<Bonus> herrolBonussen(Uitrusting u, int houd, RandomSource random) {
        // Fills up to n-1 slots when a bonus is locked, skipping any drawn bonus with the same
        // stat, then reinserts the locked one. Example: n=3, houd=1, draws with stats A, B (the
        // locked stat), C, D → B is skipped, A and C fill the two slots, and the locked bonus goes
        // to index 1, giving [A, locked, C]. If several draws share the locked stat, fewer are
        // kept; Math.min then keeps the insert index within the list.
        int n = u.bonussen().size();
        // één extra bonus getrokken, zodat er genoeg overblijft als de stat van de vaste bonus wegvalt
        List<Bonus> nieuw = Bonussen.rol(n + 1, u.level(), u.zeldzaamheid(), random, u.basisType());
        List<Bonus> uit = new ArrayList<>();
        Bonus vast = houd >= 0 ? u.bonussen().get(houd) : null;
        for (Bonus b : nieuw) {
            if (uit.size() >= (vast == null ? n : n - 1)) break;
            if (vast != null && b.stat() == vast.stat()) continue;
            uit.add(b);
        }
        if (vast != null) uit.add(Math.min(houd, uit.size()), vast);
        return uit;
    }

    static String[] repareer(ServerPlayer speler, int slot) {
        Uitrusting u = lees(speler, slot);
        // A piece that is not gear or is not verpluisd returns an empty pair and nothing is
        // charged.
        if (u == null || !u.verpluisd()) return new String[]{"", ""};
        long prijs = SterRegels.reparatiePrijs(u.level(), u.sterren());
        // Both the coin price and the amount of thread depend on the star count, and the thread
        // count is checked before coins are taken, as in ster.
        int draad = SterRegels.reparatieDraad(u.sterren());
        if (EcoUtil.tel(speler.getInventory(), EcoSpul.PLUISDRAAD.get()) < draad) {
            return new String[]{"", "vadsrijk.economie.smid.geen_draad"};
        }
        if (!Spelers.neemMunten(speler, prijs)) return new String[]{"", "vadsrijk.economie.smid.te_weinig"};
        EcoUtil.neem(speler.getInventory(), EcoSpul.PLUISDRAAD.get(), draad);
        zet(speler, slot, SterRegels.repareer(u));
        speler.level().sendParticles(ParticleTypes.HEART,
                speler.getX(), speler.getY() + 1.4, speler.getZ(), 8, 0.5, 0.3, 0.5, 0.02);
        EcoUtil.geluid(speler, SoundEvents.ANVIL_USE, 0.6f, 1.8f);
        return new String[]{"GEREPAREERD", "vadsrijk.economie.smid.gerepareerd"};
    }
}
