/*
 * Declares villager trade tables for four custom professions and turns their entries into vanilla
 * MerchantOffers. tabel maps a profession holder to five tiers of Ruil entries. addTrades picks
 * the tier for the villager's level and draws up to two entries at random. It passes each entry to
 * offer, which resolves the string ids against the item and enchantment registries and drops any
 * entry that does not resolve. Entries with a non-empty boekjes list become enchanted-book trades,
 * and all others become plain item trades.
 */
package nl.qualero.guhs.feature.guhvillagers;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.villager.VillagerData;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.EnchantmentInstance;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.neoforged.neoforge.registries.DeferredHolder;

public final class GuhVillagerHandel {

    /**
     * One trade described by string ids. wants and wantCount are the first cost. wants2 and
     * want2Count add a second cost only when wants2 is non-null and the count is above zero. gives
     * must resolve for a plain trade, but for book trades offer ignores wants, wantCount, gives
     * and giveCount. maxUses and xp pass straight into the MerchantOffer.
     */
    public record Ruil(
            String wants,
            int wantCount,
            @Nullable String wants2,
            int want2Count,
            @Nullable String gives,
            int giveCount,
            List<Boekje> boekjes,
            int maxUses,
            int xp
    ) {
    }

    /**
     * One enchantment choice for a book trade. offer clamps level to the enchantment's maximum and
     * uses prijs as the base emerald price before its random markup.
     */
    public record Boekje(String id, int level, int prijs) {
    }

    /**
     * Villager sells: the player pays emeralds and gets count of item;
     * verkoop("minecraft:lantern", 1, 1, 12, 5) trades 1 emerald for 1 lantern.
     */
    private static Ruil verkoop(String item, int count, int emeralds, int maxUses, int xp) {
        return new Ruil("minecraft:emerald", emeralds, null, 0, item, count, List.of(), maxUses, xp);
    }

    /**
     * Villager buys: the player hands over count of item for emeralds; koop("minecraft:paper", 24,
     * 1, 16, 2) takes 24 paper for 1 emerald.
     */
    private static Ruil koop(String item, int count, int emeralds, int maxUses, int xp) {
        return new Ruil(item, count, null, 0, "minecraft:emerald", emeralds, List.of(), maxUses, xp);
    }

    /**
     * Converts van into naar with an optional emerald surcharge. With emeralds 0, wants2 stays
     * null, so offer adds no second cost: slijp(kristal, 4, 0, kristalpegel, 4) is 4 crystals for
     * 4 pegels.
     */
    private static Ruil slijp(String van, int vanCount, int emeralds, String naar, int naarCount, int maxUses, int xp) {
        return new Ruil(van, vanCount, emeralds > 0 ? "minecraft:emerald" : null, emeralds, naar, naarCount, List.of(), maxUses, xp);
    }

    /**
     * Book trade with a fixed 12 uses; the emerald count and null gives set here are not read,
     * because offer prices the trade from the Boekje it draws and asks one book.
     */
    private static Ruil boekje(int xp, Boekje... keuze) {
        return new Ruil("minecraft:emerald", 0, "minecraft:book", 1, null, 1, List.of(keuze), 12, xp);
    }

    /**
     * Bare ids get the guhs namespace and ids with a colon are kept, so "pluisval" becomes
     * "guhs:pluisval" while "minecraft:power" is unchanged.
     */
    private static Boekje b(String id, int level, int prijs) {
        return new Boekje(id.contains(":") ? id : "guhs:" + id, level, prijs);
    }

    /**
     * Returns five tiers, indexed by villager level minus one, built fresh on each call. It
     * returns null for any other profession, and addTrades reads that null as a profession with no
     * table.
     */
    @Nullable
    public static List<List<Ruil>> tabel(Holder<VillagerProfession> beroep) {
        if (is(beroep, GuhVillagersFeature.TOVERGUH)) {
            return List.of(
                    List.of(
                            koop("minecraft:paper", 24, 1, 16, 2),
                            boekje(2, b("pluisval", 1, 8), b("vadsvlijt", 1, 8), b("mika_mepper", 1, 9),
                                    b("minecraft:efficiency", 1, 6), b("minecraft:unbreaking", 1, 6),
                                    b("minecraft:protection", 1, 6)),
                            boekje(2, b("pluisval", 1, 8), b("mika_mepper", 1, 9),
                                    b("minecraft:sharpness", 1, 6), b("minecraft:power", 1, 6))),
                    List.of(
                            koop("minecraft:book", 4, 1, 12, 10),
                            boekje(5, b("glitterzicht", 1, 12), b("bakvads", 1, 16), b("mika_mepper", 2, 14),
                                    b("minecraft:feather_falling", 2, 10), b("minecraft:sharpness", 2, 10),
                                    b("minecraft:power", 2, 10)),
                            verkoop("minecraft:lantern", 1, 1, 12, 5)),
                    List.of(
                            koop("minecraft:lapis_lazuli", 12, 1, 12, 20),
                            boekje(10, b("aaizacht", 1, 20), b("kaasknabbelgeur", 1, 24),
                                    b("minecraft:fortune", 2, 18), b("minecraft:looting", 2, 18),
                                    b("minecraft:respiration", 2, 12), b("minecraft:depth_strider", 2, 12),
                                    b("vadsvlijt", 2, 14)),
                            verkoop("minecraft:bookshelf", 1, 3, 12, 10)),
                    List.of(
                            koop("minecraft:writable_book", 2, 1, 12, 30),
                            boekje(15, b("spaarguhtje", 1, 32), b("minecraft:silk_touch", 1, 24),
                                    b("minecraft:swift_sneak", 2, 24), b("minecraft:efficiency", 4, 22),
                                    b("minecraft:protection", 4, 22), b("mika_mepper", 3, 22)),
                            boekje(15, b("aaizacht", 1, 20), b("kaasknabbelgeur", 1, 24),
                                    b("glitterzicht", 1, 12), b("bakvads", 1, 16))),
                    List.of(
                            boekje(30, b("minecraft:mending", 1, 40), b("spaarguhtje", 1, 32),
                                    b("minecraft:unbreaking", 3, 24), b("minecraft:sharpness", 5, 30)),
                            verkoop("minecraft:name_tag", 1, 20, 12, 30))
            );
        }
        if (is(beroep, GuhVillagersFeature.VADSMONTEUR)) {
            return List.of(
                    List.of(
                            koop("guhs:vahoege_vads", 3, 2, 12, 2),
                            verkoop("guhs:guh_wire", 8, 2, 16, 1),
                            koop("minecraft:redstone", 16, 1, 16, 2)),
                    List.of(
                            verkoop("guhs:guh_wheel", 1, 8, 8, 10),
                            verkoop("guhs:knabbelbatterij", 1, 10, 6, 10),
                            koop("guhs:vahoege_vads", 2, 2, 12, 10)),
                    List.of(
                            verkoop("guhs:guh_oven", 1, 12, 6, 15),
                            verkoop("guhs:vadsmolen", 1, 14, 6, 15),
                            koop("guhs:vahoege_vads_ingot", 1, 4, 12, 20)),
                    List.of(
                            verkoop("guhs:oogster", 1, 18, 4, 20),
                            verkoop("guhs:knutselmachine", 1, 20, 4, 20),
                            verkoop("guhs:guh_wire", 24, 5, 8, 15)),
                    List.of(
                            verkoop("guhs:neerzetter", 1, 24, 3, 30),
                            verkoop("guhs:knabbelaar", 1, 24, 3, 30),
                            verkoop("guhs:tekentafel", 1, 16, 3, 30))
            );
        }
        if (is(beroep, GuhVillagersFeature.MIJNWERKER)) {
            return List.of(
                    List.of(
                            koop("minecraft:coal", 15, 1, 16, 2),
                            verkoop("guhs:viltsteen", 16, 1, 16, 1),
                            verkoop("guhs:knuffelsteen", 16, 1, 16, 1)),
                    List.of(
                            koop("minecraft:raw_iron", 6, 1, 16, 10),
                            koop("minecraft:raw_copper", 12, 1, 16, 10),
                            verkoop("guhs:guhklei", 8, 1, 16, 5),
                            verkoop("guhs:roze_knuffelsteen", 12, 1, 16, 5)),
                    List.of(
                            koop("minecraft:raw_gold", 4, 1, 12, 20),
                            verkoop("guhs:guh_kristalsteen", 8, 1, 16, 10),
                            verkoop("minecraft:pink_dye", 8, 1, 16, 10),
                            verkoop("guhs:park_lantaarn", 2, 2, 12, 10)),
                    List.of(
                            koop("guhs:vahoegiet", 1, 6, 12, 30),
                            koop("minecraft:lapis_lazuli", 8, 1, 16, 20),
                            verkoop("guhs:guh_kristal_lamp", 2, 4, 12, 15),
                            verkoop("guhs:viltkiezel", 16, 1, 16, 10)),
                    List.of(
                            koop("guhs:vahoegiet", 2, 13, 12, 30),
                            verkoop("guhs:gebeitelde_viltsteen", 8, 2, 12, 30),
                            verkoop("guhs:lichtmosblok", 4, 3, 12, 30))
            );
        }
        if (is(beroep, GuhVillagersFeature.KRISTALSLIJPER)) {
            return List.of(
                    List.of(
                            koop("guhs:guh_kristal", 6, 1, 16, 2),
                            slijp("guhs:guh_kristal", 3, 1, "guhs:guh_kristal_cluster", 2, 16, 2)),
                    List.of(
                            slijp("guhs:guh_kristal", 2, 1, "guhs:guh_kristal_lamp", 1, 12, 10),
                            slijp("guhs:guh_kristal", 2, 1, "guhs:kristalpegelblok", 4, 12, 10),
                            verkoop("guhs:guh_kristal_blok", 1, 3, 12, 5)),
                    List.of(
                            slijp("guhs:vahoegiet", 1, 2, "guhs:belletjeskristal", 4, 12, 20),
                            verkoop("guhs:wolkenweide_kristal", 4, 3, 12, 15),
                            slijp("guhs:guh_kristal", 4, 0, "guhs:kristalpegel", 4, 12, 15)),
                    List.of(
                            slijp("guhs:vahoegiet", 1, 1, "guhs:guh_kristal_lamp", 4, 12, 20),
                            slijp("guhs:vahoegiet", 1, 2, "guhs:wolkenweide_kristalpunt", 4, 12, 20),
                            koop("guhs:vahoegiet", 1, 7, 12, 25)),
                    List.of(
                            slijp("guhs:vahoegiet", 3, 8, "guhs:guh_kristal_verrekijker", 1, 3, 30),
                            koop("guhs:vahoegiet", 1, 8, 12, 30))
            );
        }
        return null;
    }

    /**
     * Compares by registry key rather than holder identity, so any holder carrying the same key
     * matches.
     */
    private static boolean is(Holder<VillagerProfession> beroep, DeferredHolder<VillagerProfession, VillagerProfession> profession) {
        return beroep.is(profession.getKey());
    }

    /**
     * Appends to the villager's existing offers without clearing them. It returns true whenever
     * the profession has a table, even if no entry resolved and nothing was added.
     */
    public static boolean addTrades(Villager villager) {
        VillagerData data = villager.getVillagerData();
        List<List<Ruil>> tabel = tabel(data.profession());
        if (tabel == null) {
            return false;
        }

        // Pick up to two random, usable trades from the tier matching the villager's level.
        int level = Math.max(1, Math.min(tabel.size(), data.level()));
        // Copies the tier because List.of lists are immutable and entries are removed as they are
        // drawn.
        List<Ruil> over = new ArrayList<>(tabel.get(level - 1));
        int added = 0;
        // Stops after two offers or when the tier runs out; a null offer is not counted, so a
        // three-entry tier with one unresolvable entry still yields two.
        while (added < 2 && !over.isEmpty()) {
            // Removing at a random index draws without replacement, so the same entry never
            // appears twice in one call.
            MerchantOffer offer = offer(over.remove(villager.getRandom().nextInt(over.size())), villager.registryAccess(), villager.getRandom());
            if (offer != null) {
                villager.getOffers().add(offer);
                added++;
            }
        }
        return true;
    }

    @Nullable
    public static MerchantOffer offer(Ruil r, HolderLookup.Provider registries, RandomSource random) {
        if (!r.boekjes().isEmpty()) {
            // bestaand and holders grow together, so index i picks a Boekje and its matching
            // enchantment holder.
            List<Boekje> bestaand = new ArrayList<>();
            List<Holder<Enchantment>> holders = new ArrayList<>();
            HolderLookup.RegistryLookup<Enchantment> lookup = registries.lookupOrThrow(Registries.ENCHANTMENT);
            for (Boekje b : r.boekjes()) {
                Identifier id = Identifier.tryParse(b.id());
                // An unparseable id or an enchantment missing from the registry leaves h empty,
                // and that choice is skipped.
                Optional<? extends Holder<Enchantment>> h = id == null ? Optional.empty() : lookup.get(ResourceKey.create(Registries.ENCHANTMENT, id));
                if (h.isPresent()) {
                    bestaand.add(b);
                    holders.add(h.get());
                }
            }
            // When none of the choices resolve there is nothing to enchant, so the whole trade is
            // dropped.
            if (bestaand.isEmpty()) {
                return null;
            }
            int i = random.nextInt(bestaand.size());
            Holder<Enchantment> ench = holders.get(i);
            // Keeps the level between 1 and the enchantment's maximum; a Boekje asking level 4 of
            // an enchantment capped at 3 gives level 3.
            int level = Math.max(1, Math.min(bestaand.get(i).level(), ench.value().getMaxLevel()));
            ItemStack boek = EnchantmentHelper.createBook(new EnchantmentInstance(ench, level));
            // Adds 0 to 4 emeralds and caps at 64; prijs 40 yields 40 to 44.
            int prijs = Math.min(64, bestaand.get(i).prijs() + random.nextInt(5));
            // Book trades cost emeralds plus one book and use price multiplier 0.2, against 0.05
            // for item trades.
            return new MerchantOffer(new ItemCost(Items.EMERALD, prijs), Optional.of(new ItemCost(Items.BOOK, 1)), boek, r.maxUses(), r.xp(), 0.2f);
        }

        Item wants = item(r.wants());
        Item gives = r.gives() == null ? null : item(r.gives());
        // Also catches a Ruil whose gives is null and whose boekjes list is empty.
        if (wants == null || gives == null) {
            return null;
        }
        Optional<ItemCost> second = Optional.empty();
        // Adds a second cost only when both the id and the count are set, so slijp entries with 0
        // emeralds stay single-cost.
        if (r.wants2() != null && r.want2Count() > 0) {
            Item w2 = item(r.wants2());
            if (w2 == null) {
                return null;
            }
            second = Optional.of(new ItemCost(w2, r.want2Count()));
        }
        // Counts are used as declared, with no random variation, unlike book prices.
        return new MerchantOffer(new ItemCost(wants, r.wantCount()), second, new ItemStack(gives, r.giveCount()), r.maxUses(), r.xp(), 0.05f);
    }

    @Nullable
    public static Item item(String id) {
        Identifier key = Identifier.tryParse(id);
        if (key == null) {
            return null;
        }
        Optional<Holder.Reference<Item>> item = BuiltInRegistries.ITEM.get(key);
        return item.map(Holder::value).filter(i -> i != Items.AIR).orElse(null);
    }

    private GuhVillagerHandel() {
    }
}
