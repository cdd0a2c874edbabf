package nl.qualero.guhs.feature.vadsrijk.bazen;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.neoforged.neoforge.registries.DeferredItem;

import nl.qualero.guhs.feature.vadsrijk.economie.EcoSpul;
import nl.qualero.guhs.feature.vadsrijk.economie.RijdierSoort;
import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.KernRegistry;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Stat;
import nl.qualero.guhs.feature.vadsrijk.kern.Stats;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.BasisType;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.BasisTypes;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.LootTabel;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.LootTabellen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.RijkItem;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Rollen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Slot;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Uitrusting;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Zeldzaamheid;

/**
 * Boss loot in one place: item registration, the named drops and their chances, the boss base
 * types, and building the reward chest with its first-kill rules.
 */
public final class BazenLoot {

    private BazenLoot() {
    }

    /**
     * Een benoemde baas-drop: het item, z'n vaste zeldzaamheid, de baas die hem laat vallen en de kans daarop.
     * @param type de basis in de {@link BasisTypes}-registry
     */
    public record Benoemd(String type, DeferredItem<Item> item, Zeldzaamheid zeldzaamheid, String baas, double kans) {
    }

    /**
     * Een baas-item: een gewoon {@link RijkItem}, met onder de tooltip het effect van z'n type.
     */
    public static class BaasItem extends RijkItem {
        /**
         * Suffix of the translation key "vadsrijk.bazen.effect." + type that supplies this item's
         * effect line, so it must match a language entry.
         */
        private final String type;

        public BaasItem(Item.Properties eigenschappen, String type) {
            super(eigenschappen);
            this.type = type;
        }

        @Override
        public void appendHoverText(ItemStack stamp, net.minecraft.world.item.Item.TooltipContext context,
                                    net.minecraft.world.item.component.TooltipDisplay weergave,
                                    java.util.function.Consumer<net.minecraft.network.chat.Component> tekst,
                                    net.minecraft.world.item.TooltipFlag vlaggen) {
            super.appendHoverText(stamp, context, weergave, tekst, vlaggen);
            // Het effect van het item, onder de gewone tooltip.
            tekst.accept(Component.translatable("vadsrijk.bazen.effect.titel")
                    .withStyle(ChatFormatting.GOLD)
                    .append(Component.translatable("vadsrijk.bazen.effect." + type)
                            .withStyle(ChatFormatting.YELLOW)));
        }
    }

    /** Een trofeetje: alleen een uitleg-regel in de tooltip, zonder gameplay. */
    public static class Trofee extends Item {
        public Trofee(Item.Properties eigenschappen) {
            super(eigenschappen);
        }

        @Override
        public void appendHoverText(ItemStack stamp, net.minecraft.world.item.Item.TooltipContext context,
                                    net.minecraft.world.item.component.TooltipDisplay weergave,
                                    java.util.function.Consumer<net.minecraft.network.chat.Component> tekst,
                                    net.minecraft.world.item.TooltipFlag vlaggen) {
            tekst.accept(Component.translatable("vadsrijk.bazen.trofee.uitleg")
                    .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
        }
    }

    // Registratie-helpers: wapens zonder standaard-attributen, harnassen met de harnas-eigenschappen van hun slot.
    private static DeferredItem<Item> wapen(String id, String type) {
        // Weapons stack to one and carry an empty attribute-modifier component, so the item itself
        // adds no vanilla attributes.
        return BazenRegistry.ITEMS.registerItem(id, eigensch -> new BaasItem(eigensch, type),
                () -> new Item.Properties().stacksTo(1).component(DataComponents.ATTRIBUTE_MODIFIERS,
                        ItemAttributeModifiers.EMPTY));
    }

    private static DeferredItem<Item> harnas(String id, String type, Slot slot) {
        return BazenRegistry.ITEMS.registerItem(id, eigensch -> new BaasItem(eigensch, type),
                () -> KernRegistry.harnasEigenschappen(slot, null));
    }

    private static DeferredItem<Item> trofeeItem(String id) {
        return BazenRegistry.ITEMS.registerItem(id, Trofee::new, () -> new Item.Properties().stacksTo(16));
    }

    // De wapens en harnassen van de bazen.
    public static final DeferredItem<Item> KLODDERKNOTS = wapen("vr_baas_klodderknots", "baas_klodderknots");
    /**
     * Static fields initialise in textual order, and BENOEMD reads these holders when it is built,
     * so every item field must stay declared above that list.
     */
    public static final DeferredItem<Item> PLUISBOOG = wapen("vr_baas_pluisboog", "baas_pluisboog");
    public static final DeferredItem<Item> SPORENSTAF = wapen("vr_baas_sporenstaf", "baas_sporenstaf");

    public static final DeferredItem<Item> WORTELWAMBUIS = harnas("vr_baas_wortelwambuis", "baas_wortelwambuis", Slot.BORST);
    public static final DeferredItem<Item> LICHTZWAMHELM = harnas("vr_baas_lichtzwamhelm", "baas_lichtzwamhelm", Slot.HOOFD);
    public static final DeferredItem<Item> ROOKBOMLAARZEN = harnas("vr_baas_rookbomlaarzen", "baas_rookbomlaarzen", Slot.VOETEN);

    // De sieraden, te halen bij hun baas.
    public static final DeferredItem<Item> KLODDERKROONTJE = harnas("vr_baas_klodderkroontje", "baas_klodderkroontje", Slot.HOOFD);
    public static final DeferredItem<Item> NEPPE_SNOR = harnas("vr_baas_neppe_snor", "baas_neppe_snor", Slot.HOOFD);

    // De trofeetjes — eerste-kill-prijs en verder een kans per kill. Geen gameplay.
    public static final DeferredItem<Item> TROFEE_KONING = trofeeItem("vr_baas_trofee_koning_klodder");
    public static final DeferredItem<Item> TROFEE_OPPERZWAM = trofeeItem("vr_baas_trofee_opperzwam");
    public static final DeferredItem<Item> TROFEE_MIKA = trofeeItem("vr_baas_trofee_mika_spion");

    /** Per baas de vaste benoemde drops, met hun kans. */
    public static final List<Benoemd> BENOEMD = List.of(
            // Koning Klodder
            new Benoemd("baas_klodderknots", KLODDERKNOTS, Zeldzaamheid.LEGENDARISCH, "koning_klodder", 0.08),
            new Benoemd("baas_pluisboog", PLUISBOOG, Zeldzaamheid.LEGENDARISCH, "koning_klodder", 0.08),
            new Benoemd("baas_klodderkroontje", KLODDERKROONTJE, Zeldzaamheid.GUHDDELIJK, "koning_klodder", 0.02),
            // De Opperzwam
            new Benoemd("baas_sporenstaf", SPORENSTAF, Zeldzaamheid.LEGENDARISCH, "opperzwam", 0.10),
            new Benoemd("baas_wortelwambuis", WORTELWAMBUIS, Zeldzaamheid.LEGENDARISCH, "opperzwam", 0.10),
            new Benoemd("baas_lichtzwamhelm", LICHTZWAMHELM, Zeldzaamheid.LEGENDARISCH, "opperzwam", 0.10),
            // Mika de Spion
            new Benoemd("baas_rookbomlaarzen", ROOKBOMLAARZEN, Zeldzaamheid.LEGENDARISCH, "mika_spion", 0.15),
            new Benoemd("baas_neppe_snor", NEPPE_SNOR, Zeldzaamheid.GUHDDELIJK, "mika_spion", 0.03));

    /**
     * Kans per baas-kill op een pluim-ei: STERRENNACHT bij Koning Klodder en de Galmwolf,
     * GOUD bij de Opperzwam en de Spiegelzucht.
     */
    public static final double EI_STERRENNACHT_KANS = 0.05;
    /**
     * Both egg chances are per kill and rolled once: 0.05 is one kill in twenty, 0.02 one in
     * fifty.
     */
    public static final double EI_GOUD_KANS = 0.02;

    /** Voegt de baas-typen toe aan {@link BasisTypes}. */
    static void typen() {
        // De wapens.
        BasisTypes.registreer(BasisType.wapen("baas_klodderknots", "guhs:vr_baas_klodderknots", "knots", "knuffelridder",
                Element.WATER, 6.5, 1.3, Stats.van(Stat.KRACHT, 4, Stat.VADS, 20), Stats.van(Stat.KRACHT, 0.5), 1));
        BasisTypes.registreer(BasisType.wapen("baas_pluisboog", "guhs:vr_baas_pluisboog", "boog", "pluisjager",
                Element.WATER, 6.5, 1.3, Stats.van(Stat.BEHENDIGHEID, 4, Stat.KRITIEK, 3), Stats.van(Stat.BEHENDIGHEID, 0.5), 1));
        BasisTypes.registreer(BasisType.wapen("baas_sporenstaf", "guhs:vr_baas_sporenstaf", "staf", "vadsmagier",
                Element.NATUUR, 6.5, 1.3, Stats.van(Stat.WIJSHEID, 6, Stat.HEALKRACHT, 5), Stats.van(Stat.WIJSHEID, 0.6), 1));

        // De harnassen.
        BasisTypes.registreer(new BasisType("baas_wortelwambuis", "guhs:vr_baas_wortelwambuis", Slot.BORST, "harnas", null,
                Element.NATUUR, 0.0, 0.0, Stats.van(Stat.VERDEDIGING, 12, Stat.VADS, 40, Stat.ELEMENTWEERSTAND, 5),
                Stats.van(Stat.VERDEDIGING, 2, Stat.VADS, 6), 1));
        BasisTypes.registreer(BasisType.harnas("baas_lichtzwamhelm", "guhs:vr_baas_lichtzwamhelm", Slot.HOOFD, 7.0, 24.0, 1));
        BasisTypes.registreer(new BasisType("baas_rookbomlaarzen", "guhs:vr_baas_rookbomlaarzen", Slot.VOETEN, "harnas", null,
                Element.GEEN, 0.0, 0.0, Stats.van(Stat.VERDEDIGING, 5, Stat.LOOPSNELHEID, 6), Stats.van(Stat.VERDEDIGING, 1, Stat.VADS, 3), 1));

        // De sieraden.
        BasisTypes.registreer(new BasisType("baas_klodderkroontje", "guhs:vr_baas_klodderkroontje", Slot.HOOFD, "harnas", null,
                Element.ROZE, 0.0, 0.0, Stats.van(Stat.VERDEDIGING, 6, Stat.VADS, 30, Stat.HEALKRACHT, 8),
                Stats.van(Stat.VERDEDIGING, 1.2, Stat.VADS, 5), 1));
        BasisTypes.registreer(new BasisType("baas_neppe_snor", "guhs:vr_baas_neppe_snor", Slot.HOOFD, "harnas", null,
                Element.GEEN, 0.0, 0.0, Stats.van(Stat.VERDEDIGING, 5, Stat.BEHENDIGHEID, 6, Stat.KRITIEK, 4),
                Stats.van(Stat.VERDEDIGING, 1, Stat.BEHENDIGHEID, 0.6), 1));
    }

    /**
     * Een benoemde baas-drop op z'n vaste zeldzaamheid, als gebonden {@link Uitrusting}.
     * Lege stack als het type niet geregistreerd is.
     */
    public static ItemStack maak(Benoemd benoemd, int level, RandomSource random) {
        // Returns an empty stack unless typen() has already registered this type id, so
        // registration must come before the first chest.
        BasisType type = BasisTypes.van(benoemd.type());
        if (type == null) {
            return ItemStack.EMPTY;
        }
        // Rolled at the drop's fixed rarity, not a random one, and marked bound straight away.
        return Rollen.stack(Rollen.rol(type, level, benoemd.zeldzaamheid(), random).metGebonden(true));
    }

    /** Het benoemde drop-type uit een id (bv. "baas_pluisboog"), of null. */
    @Nullable
    public static Benoemd benoemd(String type) {
        // Linear scan that returns the first match, so type ids in BENOEMD must stay unique.
        for (Benoemd benoemd : BENOEMD) {
            if (benoemd.type().equals(type)) {
                return benoemd;
            }
        }
        return null;
    }

    /** De trofee-stack voor een baas-slug. */
    public static ItemStack trofee(String baas) {
        // Any slug other than the two named ones, including "galmwolf" or a typo, gets the Koning
        // Klodder trophy.
        return new ItemStack(switch (baas) {
            case "opperzwam" -> TROFEE_OPPERZWAM.get();
            case "mika_spion" -> TROFEE_MIKA.get();
            default -> TROFEE_KONING.get();
        });
    }

    /** De loot-tabel van een baas, met een generieke terugval. */
    @Nullable
    static LootTabel tabel(String baas) {
        // Falls back to the zone1 table, then to "kern:klodderreus"; returns null only when all
        // three are missing.
        LootTabel tabel = LootTabellen.van("economie:baas_" + baas);
        if (tabel == null) {
            tabel = LootTabellen.van("economie:zone1");
        }
        if (tabel == null) {
            tabel = LootTabellen.van("kern:klodderreus");
        }
        return tabel;
    }

    /**
     * Bouwt de buit-kist van een baas: de rol uit z'n loot-tabel, de benoemde drops, de eerste-kill-prijs,
     * een trofee en een eventueel pluim-ei. Alle uitrusting erin wordt gebonden.
     */
    public static LootTabel.Resultaat kist(String baas, ServerPlayer speler, int level, RandomSource random) {
        List<ItemStack> items = new ArrayList<>();
        long munten = 0;
        LootTabel tabel = tabel(baas);
        // Without any table the chest holds no base items and zero coins; the named drops, trophy
        // and egg still follow.
        if (tabel != null) {
            LootTabel.Resultaat basis = tabel.rol(level, random);
            items.addAll(basis.items());
            munten = basis.munten();
        }

        // De benoemde drops, elk met z'n eigen kans. Bij Mika zijn de GUHDDELIJKE bij de eerste kill zeker.
        CompoundTag extra = Spelers.data(speler).extra("bazen");
        // One key per boss slug, so the first-kill bonus is given once per player for each boss
        // separately.
        String sleutel = "eerste_" + baas;
        // A missing key reads as false, so a player with no saved data counts as a first kill.
        boolean eerste = !extra.getBooleanOr(sleutel, false);
        List<Benoemd> legendarische = new ArrayList<>();
        for (Benoemd benoemd : BENOEMD) {
            if (!benoemd.baas().equals(baas)) {
                continue;
            }
            // De legendarische van deze baas bewaren voor het eerste-kill-vangnet.
            if (benoemd.zeldzaamheid() == Zeldzaamheid.LEGENDARISCH) {
                // Collected during the same pass whether or not the drop rolls, so the safety net
                // below can still pick one when none came through.
                legendarische.add(benoemd);
            }
            // Only Mika's GUHDDELIJK drop is guaranteed on the first kill; Koning Klodder's crown
            // still needs its 0.02 roll.
            boolean gegarandeerd = eerste && benoemd.zeldzaamheid() == Zeldzaamheid.GUHDDELIJK && baas.equals("mika_spion");
            // Each drop rolls on its own, so several can land in one chest. For the Opperzwam the
            // chance of none is 0.9 × 0.9 × 0.9 = 0.729. A guaranteed drop skips the random draw.
            if (gegarandeerd || random.nextDouble() < benoemd.kans()) {
                items.add(maak(benoemd, level, random));
            }
        }

        // De eerste-kill-prijs: minstens één legendarisch baas-item van deze baas.
        if (eerste && !legendarische.isEmpty()) {
            // Alleen erbij als er nog geen legendarisch baas-item in de buit zit.
            boolean alEen = items.stream().anyMatch(stack -> {
                nl.qualero.guhs.feature.vadsrijk.kern.loot.Uitrusting uitrusting =
                        nl.qualero.guhs.feature.vadsrijk.kern.loot.Rollen.van(stack);
                return uitrusting != null && uitrusting.type().startsWith("baas_") && uitrusting.zeldzaamheid() == Zeldzaamheid.LEGENDARISCH;
            });
            if (!alEen) {
                // Picks uniformly among this boss's legendaries; the list is known to be non-empty
                // here.
                items.add(maak(legendarische.get(random.nextInt(legendarische.size())), level, random));
            }
            // Only bosses with a legendary entry in BENOEMD get this message; others still count
            // the first kill for the trophy and the flag.
            speler.sendSystemMessage(Component.translatable("vadsrijk.bazen.kist.eerste").withStyle(ChatFormatting.GOLD));
        }
        // Het trofeetje: zeker bij de eerste kill, daarna een kans van 25%.
        if (eerste || random.nextDouble() < 0.25) {
            items.add(trofee(baas));
        }

        // Een kans op een pluim-ei in de kleur van deze baas.
        pluimEi(baas, items, random);

        // De eerste-kill-vlag pas zetten nadat de buit-kist is gebouwd.
        if (eerste) {
            extra.putBoolean(sleutel, true);
        }

        // Alle uitrusting in de kist gebonden.
        List<ItemStack> gebonden = new ArrayList<>();
        // Non-equipment stacks such as coins, trophies and eggs pass through unchanged. Equipment
        // already bound is skipped. Any other equipment is rebound on the same stack, not on a
        // copy.
        for (ItemStack item : items) {
            nl.qualero.guhs.feature.vadsrijk.kern.loot.Uitrusting uitrusting =
                    nl.qualero.guhs.feature.vadsrijk.kern.loot.Rollen.van(item);
            if (uitrusting != null && !uitrusting.gebonden()) {
                item.set(nl.qualero.guhs.feature.vadsrijk.kern.KernRegistry.UITRUSTING.get(), uitrusting.metGebonden(true));
            }
            gebonden.add(item);
        }
        return new LootTabel.Resultaat(gebonden, munten);
    }

    /**
     * De pluim-ei-drop van een baas: Koning Klodder en de Galmwolf een kans op een STERRENNACHT-ei,
     * de Opperzwam en de Spiegelzucht een kans op een GOUDEN ei; andere bazen geen ei.
     */
    public static void pluimEi(String baas, List<ItemStack> items, RandomSource random) {
        // A random number is drawn only for the four named bosses; every other slug gets no egg
        // and consumes no draw.
        RijdierSoort.PluimKleur kleur = switch (baas) {
            case "koning_klodder", "galmwolf" -> random.nextDouble() < EI_STERRENNACHT_KANS ? RijdierSoort.PluimKleur.STERRENNACHT : null;
            case "opperzwam", "spiegelzucht" -> random.nextDouble() < EI_GOUD_KANS ? RijdierSoort.PluimKleur.GOUD : null;
            default -> null;
        };
        if (kleur != null) {
            // Expects PLUIMEI to hold an entry for every colour chosen above.
            items.add(new ItemStack(EcoSpul.PLUIMEI.get(kleur).get()));
        }
    }

    /**
     * Lower-cased with Locale.ROOT so the id does not depend on the server's locale, e.g.
     * LEGENDARISCH becomes "legendarisch".
     */
    static String id(Zeldzaamheid zeldzaamheid) {
        return zeldzaamheid.name().toLowerCase(java.util.Locale.ROOT);
    }
}
