/*
 * Registers a fixed catalogue of equipment pieces and two boss reward items, then wires them into
 * the rest of the game. The static blocks run in order: they first fill STUKKEN, and with it
 * Sets.SET_VAN, then declare one deferred item per piece. register attaches those items to the mod
 * bus, turns each piece into a BasisType and installs the roll, kill, entry and login hooks. When
 * the server is about to start, lootErbij runs once and adds the pieces to the loot tables of
 * their zone. bazenBuit hands out the boss items each time the kill hook fires.
 */
package nl.qualero.guhs.feature.vadsrijk.items;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.feature.vadsrijk.economie.EcoItems;
import nl.qualero.guhs.feature.vadsrijk.economie.EcoUtil;
import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.Haken;
import nl.qualero.guhs.feature.vadsrijk.kern.Stat;
import nl.qualero.guhs.feature.vadsrijk.kern.Stats;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.VadsrijkBaas;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.BasisType;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.BasisTypes;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.LootTabel;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.LootTabellen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.RijkItem;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Rollen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Slot;
import nl.qualero.guhs.feature.vadsrijk.wezens.loot.SetBonussen;
import nl.qualero.guhs.feature.vadsrijk.zone2.wezens.loot.Z2Sets;
import nl.qualero.guhs.feature.vadsrijk.zone3.wezens.loot.Z3Sets;

/**
 * Registreert de nieuwe stukken (handschoenen, capes, armbanden) en de twee
 * bazen-items, en koppelt ze aan de haken, de loot-tabellen en de events.
 */
public final class ItemsRegistry {

    private ItemsRegistry() {}

    /**
     * Entries are only declared here; they take effect once register hands this register to the
     * mod bus.
     */
    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("guhs");

    /** Een stuk: welk slot, welke zone, welk setje (null = staat op zichzelf) en paren van stat, waarde. */
    public record Stuk(String id, Slot slot, int zone, String set, Object[] stats) {}

    /**
     * Insertion order is kept, so item registration, base type registration and the order of added
     * loot rules follow the order of the stuk calls below. A repeated id would replace the earlier
     * record.
     */
    public static final Map<String, Stuk> STUKKEN = new LinkedHashMap<>();

    static {
        // zone 1
        stuk("pluiswantjes", Slot.HANDSCHOENEN, 1, null,
                Stat.VERDEDIGING, 2, Stat.KRACHT, 2);
        // Pieces with a set name are added to a loot table only where that table already holds a
        // rule for an older piece of the same set.
        stuk("kloddergrijpers", Slot.HANDSCHOENEN, 1, "klodder",
                Stat.VERDEDIGING, 2, Stat.BEHENDIGHEID, 2, Stat.KRITIEK, 1);
        stuk("knuffelcapeje", Slot.CAPE, 1, null,
                Stat.VADS, 12, Stat.ELEMENTWEERSTAND, 2);
        stuk("sporencape", Slot.CAPE, 1, "zwam",
                Stat.VADS, 10, Stat.WIJSHEID, 2);
        stuk("pluisarmband", Slot.ARMBAND, 1, null,
                Stat.AANVALSSNELHEID, 2);
        stuk("rozenarmbandje", Slot.ARMBAND, 1, null,
                Stat.COOLDOWNREDUCTIE, 2);

        // zone 2
        stuk("ijswantjes", Slot.HANDSCHOENEN, 2, null,
                Stat.VERDEDIGING, 5, Stat.ELEMENTWEERSTAND, 5);
        stuk("kristalhandschoenen", Slot.HANDSCHOENEN, 2, "kristal",
                Stat.VERDEDIGING, 5, Stat.WIJSHEID, 5);
        stuk("galmcape", Slot.CAPE, 2, null,
                Stat.VADS, 26, Stat.KRITIEKSCHADE, 5);
        stuk("buitcape", Slot.CAPE, 2, "mika",
                Stat.VADS, 22, Stat.KRACHT, 4, Stat.BEHENDIGHEID, 3);
        stuk("kristalarmband", Slot.ARMBAND, 2, null,
                Stat.AANVALSSNELHEID, 3, Stat.KRITIEK, 1);

        // zone 3
        stuk("bloesemhandjes", Slot.HANDSCHOENEN, 3, "bloesem",
                Stat.VERDEDIGING, 7, Stat.BEHENDIGHEID, 7, Stat.KRITIEK, 2);
        stuk("schorshandschoenen", Slot.HANDSCHOENEN, 3, "schors",
                Stat.VERDEDIGING, 10, Stat.VADS, 20);
        stuk("wortelcape", Slot.CAPE, 3, "wortel",
                Stat.VADS, 36, Stat.WIJSHEID, 7, Stat.ELEMENTWEERSTAND, 5);
        stuk("schemercape", Slot.CAPE, 3, null,
                Stat.VADS, 42, Stat.LOOPSNELHEID, 3);
        stuk("honingarmband", Slot.ARMBAND, 3, null,
                Stat.COOLDOWNREDUCTIE, 3, Stat.HEALKRACHT, 5);
        stuk("harsarmband", Slot.ARMBAND, 3, null,
                Stat.AANVALSSNELHEID, 4, Stat.LEVENSROOF, 1);
    }

    /**
     * stats must alternate Stat and number; basisType casts them in that order and ignores a
     * trailing unpaired element.
     */
    private static void stuk(String id, Slot slot, int zone, String set, Object... stats) {
        STUKKEN.put(id, new Stuk(id, slot, zone, set, stats));
        // A null set marks a standalone piece, which gets no entry in Sets.SET_VAN.
        if (set != null) Sets.SET_VAN.put(id, set);
    }

    /** Itemnaam binnen de namespace guhs: vr_t_<id>. */
    public static String itemNaam(String id) { return "vr_t_" + id; }

    /**
     * Filled by the next static block, which depends on STUKKEN already being filled by the
     * earlier block.
     */
    public static final Map<String, DeferredItem<Item>> ITEM = new LinkedHashMap<>();

    static {
        for (Stuk s : STUKKEN.values()) {
            // Each piece becomes a RijkItem that stacks to 1, so "pluiswantjes" is registered as
            // guhs:vr_t_pluiswantjes.
            ITEM.put(s.id(), ITEMS.registerItem(itemNaam(s.id()), RijkItem::new,
                    () -> new Item.Properties().stacksTo(1)));
        }
    }

    /**
     * Only bazenBuit hands these out: one per boss kill, and the talisman below only by chance.
     */
    public static final DeferredItem<EcoItems.Uitleg> GROEIPLUIS =
            ITEMS.registerItem("vr_t_groeipluis", EcoItems.Uitleg::new,
                    () -> new Item.Properties().stacksTo(99).rarity(Rarity.EPIC));
    public static final DeferredItem<EcoItems.Uitleg> KNUFFELTALISMAN =
            ITEMS.registerItem("vr_t_knuffeltalisman", EcoItems.Uitleg::new,
                    () -> new Item.Properties().stacksTo(16).rarity(Rarity.RARE));

    /** Een basistype uit een stuk: hoofdstats groeien volgens BasisType.hoofdGroei, de rest met 6%. */
    static BasisType basisType(Stuk s) {
        // b holds the base values and g the growth per step, built from the same pairs.
        Stats b = new Stats(), g = new Stats();
        // The bound i + 1 < length means an odd trailing element never causes an out-of-range
        // read.
        for (int i = 0; i + 1 < s.stats().length; i += 2) {
            Stat st = (Stat) s.stats()[i];
            double w = ((Number) s.stats()[i + 1]).doubleValue();
            b.plus(st, w);
            // Non-main stats grow by 6% of their base value, so ELEMENTWEERSTAND 2 on
            // knuffelcapeje gives a growth of 0.12.
            g.plus(st, w * (st.hoofd() ? BasisType.hoofdGroei(st) : 0.06));
        }
        // The item reference is "guhs:" plus the registered item name, and the element is always
        // GEEN.
        return new BasisType(s.id(), "guhs:" + itemNaam(s.id()),
                s.slot(), soort(s.slot()), null, Element.GEEN,
                0, 0, b, g, 2);
    }

    /**
     * ARMBAND and every slot not listed fall into "sieraad".
     */
    private static String soort(Slot s) {
        return switch (s) {
            case HANDSCHOENEN -> "handschoenen";
            case CAPE -> "cape";
            default -> "sieraad";
        };
    }

    /**
     * The base types must be registered before server start, because lootErbij reads
     * BasisTypes.alle() to find the set of each existing type.
     */
    public static void register(IEventBus modBus) {
        ITEMS.register(modBus);
        for (Stuk s : STUKKEN.values()) BasisTypes.registreer(basisType(s));

        // --- haken ---
        Rollen.SLOT_BUDGET = ItemsBalans::budget;
        Rollen.ERF_FACTOR = Erfstukken::factor;
        NieuweStats.installeer();
        Haken.VERSLAGEN.add(Erfstukken::verslagen);
        Haken.VERSLAGEN.add(ItemsRegistry::bazenBuit);
        // The potion belt is sent both through this entry hook and on every login below.
        Haken.BINNEN.add((p, ook) -> Drankjesriem.stuur(p));

        // --- luisteraars ---
        NeoForge.EVENT_BUS.addListener((ServerAboutToStartEvent e) -> ItemsRegistry.lootErbij());
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedInEvent e) -> {
            if (e.getEntity() instanceof ServerPlayer sp) Drankjesriem.stuur(sp);
        });
        // On logout the per-player state kept by Vangnet and NieuweStats is dropped.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> {
            Vangnet.vergeet(e.getEntity().getUUID());
            NieuweStats.vergeet(e.getEntity().getUUID());
        });
        NeoForge.EVENT_BUS.addListener(ItemsCommando::register);
    }

    public static void payloads(PayloadRegistrar r) {
        ItemsPayloads.register(r);
    }

    /** Bazen en elites geven de helpers in het Vadsrijk een groeipluis (alleen bazen) en soms een knuffeltalisman. */
    static void bazenBuit(Haken.Verslagen v) {
        // Only bosses and elite mobs give anything; every other kill returns at once.
        boolean baas = v.mob() instanceof VadsrijkBaas;
        if (!baas && !v.mob().elite()) return;
        for (ServerPlayer p : v.helpers()) {
            // Helpers outside the Vadsrijk get nothing, even when they helped with the kill.
            if (!Vadsrijk.in(p)) continue;
            if (baas) EcoUtil.geefOfBewaar(p, new ItemStack(GROEIPLUIS.get()));
            // nextDouble lies in [0,1), so a boss gives a talisman with a 20% chance and an elite
            // with a 3% chance, rolled separately for each helper.
            if (p.getRandom().nextDouble() < (baas ? 0.2 : 0.03))
                EcoUtil.geefOfBewaar(p, new ItemStack(KNUFFELTALISMAN.get()));
        }
    }

    /** Zone van een loot-tabel aan de hand van het voorvoegsel; 0 = geen zone. */
    static int zoneVan(String tabel) {
        // The prefixes do not overlap, so the order of the checks does not matter.
        // "economie:baas_x" maps to zone 1 and "economie:winkel" to 0.
        if (tabel.startsWith("z3wezens:")) return 3;
        if (tabel.startsWith("z2wezens:")) return 2;
        if (tabel.startsWith("wezens:") || tabel.startsWith("kern:")
                || tabel.startsWith("economie:baas_")) return 1;
        return 0;
    }

    /**
     * Set on the first call and never cleared, so later server starts in the same process skip
     * lootErbij.
     */
    private static boolean klaar;

    /** Voegt eenmalig de nieuwe stukken toe aan de loot-tabellen van hun zone; rollen, kans en munten blijven gelijk. */
    static synchronized void lootErbij() {
        if (klaar) return;
        klaar = true;
        // Bij welke set hoort elk bestaand basistype.
        Map<String, String> setStukVan = new LinkedHashMap<>();
        // Maps the id of each existing base type to its set name, using the older set registries
        // only.
        for (var oud : BasisTypes.alle()) {
            String s = setVanBestaand(oud.id());
            if (s != null) setStukVan.put(oud.id(), s);
        }
        // Loops over a copy of the entries, so replacing tables through registreer does not
        // disturb the loop.
        for (var e : new ArrayList<>(LootTabellen.alle().entrySet())) {
            int zone = zoneVan(e.getKey());
            if (zone == 0) continue;
            LootTabel t = e.getValue();
            List<LootTabel.Regel> r = new ArrayList<>(t.regels());
            // Tabel bevat al een van de nieuwe stukken: niet nog eens toevoegen.
            if (r.stream().anyMatch(x -> STUKKEN.containsKey(x.basisType()))) continue;
            for (Stuk s : STUKKEN.values()) {
                // Standalone pieces go only into tables of their own zone, each with weight 1.
                if (s.set() != null || s.zone() != zone) continue;
                r.add(new LootTabel.Regel(s.id(), 1));
            }
            // Setstukken alleen waar de tabel al een stuk van dezelfde set heeft, met diens gewicht.
            for (Stuk s : STUKKEN.values()) {
                if (s.set() == null) continue;
                // Scans the original rules, so the pieces just added cannot match. break takes the
                // weight of the first matching rule, so a table with an older "kristal" piece at
                // weight 5 gets kristalhandschoenen at weight 5, whatever its zone.
                for (LootTabel.Regel x : t.regels()) {
                    if (s.set().equals(setStukVan.get(x.basisType()))) {
                        r.add(new LootTabel.Regel(s.id(), x.gewicht()));
                        break;
                    }
                }
            }
            // The new table keeps the rolls, chance, luck and coin range of the old one; only the
            // rules change.
            LootTabellen.registreer(e.getKey(), new LootTabel(r, t.rollen(), t.kans(),
                    t.geluk(), t.muntenMin(), t.muntenMax()));
        }
    }

    /**
     * Checks the zone 1 sets first, then zone 2, then zone 3, and returns the first name found, or
     * null when none knows the id.
     */
    static String setVanBestaand(String id) {
        String s = SetBonussen.setVan(id);
        if (s == null) s = Z2Sets.setVan(id);
        if (s == null) s = Z3Sets.setVan(id);
        return s;
    }

}
