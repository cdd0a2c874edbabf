/*
 * Carries out extra blacksmith actions on a player's inventory. `doe` maps an action name to one
 * handler: toggling the talisman, buying one, polishing, growing through, or overvadsen. The
 * slot-based handlers read the slot's Uitrusting with `lees`, check their preconditions and take
 * coins. Only then do they write the changed component back with `zet` and play effects. Every
 * result is a two-element array: a result code, empty on failure or no-op, and a translation key.
 * `data` fills a tag with item counts and the talisman state for display.
 */
package nl.qualero.guhs.feature.vadsrijk.items;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

import nl.qualero.guhs.feature.vadsrijk.economie.EcoUtil;
import nl.qualero.guhs.feature.vadsrijk.kern.KernRegistry;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Rollen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Uitrusting;

/**
 * Extra handelingen bij de smid: de talisman aan/uit zetten en kopen, polijsten,
 * doorgroeien en overvadsen. Elke handeling geeft een resultaatcode en een
 * vertaalsleutel terug.
 */
public final class SmidExtra {

    private SmidExtra() {}

    /** Status voor de schouw: hoeveel talismannen en groeipluizen de bezoeker draagt. */
    public static void data(ServerPlayer p, CompoundTag d) {
        d.putInt("talismannen", EcoUtil.tel(p.getInventory(), ItemsRegistry.KNUFFELTALISMAN.get()));
        d.putInt("groeipluis", EcoUtil.tel(p.getInventory(), ItemsRegistry.GROEIPLUIS.get()));
        d.putBoolean("talisman_aan", Vangnet.talismanAan(p));
    }

    /**
     * One shared array with both entries empty, returned for no-ops and unreadable slots.
     */
    private static final String[] NIKS = {"", ""};

    /** Voert de gevraagde handeling uit; onbekende handelingen doen niets. */
    public static String[] doe(ServerPlayer p, String actie, CompoundTag a) {
        // A missing slot defaults to -1, which `lees` rejects, so slot-based actions then return
        // NIKS or an error key.
        int slot = a.getIntOr("slot", -1);
        return switch (actie) {
            // Any nonzero "aan" switches the talisman on; a missing key reads as 0, off.
            case "talisman" -> { Vangnet.zetTalisman(p, a.getIntOr("aan", 0) != 0); yield NIKS; }
            case "koop_talisman" -> koopTalisman(p, slot);
            case "polijst" -> polijst(p, slot, a.getIntOr("bonus", -1));
            case "doorgroei" -> doorgroei(p, slot);
            case "overvads" -> overvads(p, slot, a.getIntOr("offer", -1),
                    a.getIntOr("bonus", -1), a.getIntOr("doel", -1));
            default -> NIKS;
        };
    }

    private static Uitrusting lees(ServerPlayer p, int slot) {
        // Only slots 0 to 40 that also fit the container are read; slot 41 gives null even in a
        // larger container.
        if (slot < 0 || slot >= Math.min(41, p.getInventory().getContainerSize())) return null;
        return Rollen.van(p.getInventory().getItem(slot));
    }

    private static void zet(ServerPlayer p, int slot, Uitrusting u) {
        // Writes the component onto the live stack in that slot, then marks the inventory changed.
        p.getInventory().getItem(slot).set(KernRegistry.UITRUSTING.get(), u);
        p.getInventory().setChanged();
    }

    static String[] koopTalisman(ServerPlayer p, int slot) {
        Uitrusting u = lees(p, slot);
        // The price level comes from the item in the slot, or from the player's level when the
        // slot is invalid or gives null; `talismanPrijs` treats level 0 as 1.
        long prijs = Vangnet.talismanPrijs(u == null ? Spelers.level(p) : u.level());
        // Coins are taken before the talisman is handed out, so a failed payment changes nothing.
        if (!Spelers.neemMunten(p, prijs)) return new String[]{"", "vadsrijk.economie.smid.te_weinig"};
        EcoUtil.geefOfBewaar(p, new ItemStack(ItemsRegistry.KNUFFELTALISMAN.get()));
        EcoUtil.geluid(p, SoundEvents.AMETHYST_BLOCK_CHIME, 1f, 1.4f);
        return new String[]{"", "vadsrijk.items.talisman.gekocht"};
    }

    static String[] polijst(ServerPlayer p, int slot, int bonus) {
        Uitrusting u = lees(p, slot); if (u == null) return NIKS;
        // A broken item is refused first, before the bonus choice or the price is checked.
        if (u.verpluisd()) return new String[]{"", "vadsrijk.economie.smid.eerst_repareren"};
        // The bonus must index into `bonussen`; the default -1 asks the player to pick one.
        if (bonus < 0 || bonus >= u.bonussen().size()) return new String[]{"", "vadsrijk.items.polijst.kies"};
        if (!Spelers.neemMunten(p, Erfstukken.polijstPrijs(u))) return new String[]{"", "vadsrijk.economie.smid.te_weinig"};
        zet(p, slot, Erfstukken.polijst(u, bonus, p.getRandom()));
        p.level().sendParticles(ParticleTypes.WAX_ON, p.getX(), p.getY() + 1.3, p.getZ(), 20, 0.4, 0.4, 0.4, 0.5);
        EcoUtil.geluid(p, SoundEvents.AXE_WAX_OFF, 1f, 1.3f);
        return new String[]{"GEPOLIJST", "vadsrijk.items.polijst.klaar"};
    }

    static String[] doorgroei(ServerPlayer p, int slot) {
        Uitrusting u = lees(p, slot); if (u == null) return NIKS;
        // An empty string means growing is allowed; otherwise the returned reason key is passed
        // straight back.
        String waarom = Erfstukken.kanDoorgroeien(u);
        if (!waarom.isEmpty()) return new String[]{"", waarom};
        int pluis = Erfstukken.groeipluis(u);
        // The pluis count is checked before paying, but the pluis are removed only after the coins
        // were taken, so a failed payment costs no pluis.
        if (EcoUtil.tel(p.getInventory(), ItemsRegistry.GROEIPLUIS.get()) < pluis)
            return new String[]{"", "vadsrijk.items.doorgroei.geen_pluis"};
        if (!Spelers.neemMunten(p, Erfstukken.doorgroeiPrijs(u))) return new String[]{"", "vadsrijk.economie.smid.te_weinig"};
        EcoUtil.neem(p.getInventory(), ItemsRegistry.GROEIPLUIS.get(), pluis);
        zet(p, slot, Erfstukken.doorgroei(u));
        p.level().sendParticles(ParticleTypes.TOTEM_OF_UNDYING, p.getX(), p.getY() + 1.2, p.getZ(), 40, 0.5, 0.7, 0.5, 0.3);
        EcoUtil.geluid(p, SoundEvents.PLAYER_LEVELUP, 1f, 0.8f);
        return new String[]{"DOORGEGROEID", "vadsrijk.items.doorgroei.klaar"};
    }

    static String[] overvads(ServerPlayer p, int slot, int offerSlot, int bonus, int doelBonus) {
        Uitrusting u = lees(p, slot); Uitrusting o = lees(p, offerSlot);
        // Using the same slot as the offer is rejected, so an item cannot consume itself.
        if (u == null || o == null || slot == offerSlot) return new String[]{"", "vadsrijk.items.overvads.kies_offer"};
        String waarom = Erfstukken.kanOvervadsen(u, o, bonus, doelBonus);
        if (!waarom.isEmpty()) return new String[]{"", waarom};
        if (!Spelers.neemMunten(p, Erfstukken.overvadsPrijs(u))) return new String[]{"", "vadsrijk.economie.smid.te_weinig"};
        // With "overvads_mislukking" at 0.1, about one try in ten comes out lief; the item is
        // still rewritten and the offer still used up.
        boolean lief = p.getRandom().nextDouble() < ItemsBalans.get("overvads_mislukking");
        zet(p, slot, Erfstukken.overvads(u, o, bonus, doelBonus, lief));
        // The offer stack loses one item after the upgrade is written; `setChanged` is repeated
        // because this shrink happens outside `zet`.
        p.getInventory().getItem(offerSlot).shrink(1);
        p.getInventory().setChanged();
        p.level().sendParticles(ParticleTypes.HEART, p.getX(), p.getY() + 1.4, p.getZ(), 12, 0.5, 0.3, 0.5, 0.02);
        EcoUtil.geluid(p, SoundEvents.BEACON_POWER_SELECT, 0.8f, 1.5f);
        return lief ? new String[]{"LIEF", "vadsrijk.items.overvads.lief"}
                : new String[]{"OVERGEVADST", "vadsrijk.items.overvads.klaar"};
    }
}
