/*
 * Defines crafted gear: eleven kinds of weapon, armour and jewelry item, their base types per
 * tier, and how a crafted piece is rolled, scored and shown. basisTypes registers one base type
 * per kind for tiers 1 to 7, and the static block has already filled SOORTEN by the time it runs.
 * maak looks up that base, rolls the chosen stats plus random fillers, rescales jewelry bonuses
 * against the zone's loot through normaliseer, and stamps an Info component. gedragen reads that
 * Info from worn jewelry, voorKlap turns it into damage multipliers, and MaatwerkItem renders name
 * and tooltip from it.
 */
package nl.qualero.guhs.feature.vadsrijk.ambacht;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.TooltipDisplay;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;

import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.KernRegistry;
import nl.qualero.guhs.feature.vadsrijk.kern.Schade;
import nl.qualero.guhs.feature.vadsrijk.kern.Sieraden;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Stat;
import nl.qualero.guhs.feature.vadsrijk.kern.Stats;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.VadsrijkBaas;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.BasisType;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.BasisTypes;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Bonus;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Bonussen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.RijkItem;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Rollen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Slot;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Uitrusting;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Zeldzaamheid;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.ZonePools;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.VadsrijkMob;

public final class Maatwerk {

    public static final double MAATWERK = 0.90;

    public static final double BOVEN_BUIT = 0.10;

    public static final double BOVEN_BUIT_MIN = 0.05;

    /**
     * Maps tier to item level. maak clamps tier to 1..7 and basisTypes loops from 1, so entry 0 is
     * never read by either; tier 3 gives level 45.
     */
    public static final int[] GEAR_LEVEL = {0, 15, 30, 45, 50, 56, 62, 68};

    /**
     * Stored on each crafted stack. gekozen holds the lowercase names of the stats the crafter
     * picked, not the random fillers. Absent fields decode to the same defaults maak writes for a
     * non-masterwork piece.
     */
    public record Info(List<String> gekozen, String eigenschap, boolean meesterwerk) {
        public static final Codec<Info> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.listOf().fieldOf("gekozen").forGetter(Info::gekozen),
                Codec.STRING.optionalFieldOf("eigenschap", "").forGetter(Info::eigenschap),
                Codec.BOOL.optionalFieldOf("meesterwerk", false).forGetter(Info::meesterwerk)
        ).apply(i, Info::new));
    }

    /**
     * The same codec serves both saving and network sync, so the client tooltip sees exactly the
     * stored Info.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Info>> INFO =
            Materialen.COMPONENTS.registerComponentType("vr_amb_maatwerk",
                    b -> b.persistent(Info.CODEC)
                            .networkSynchronized(ByteBufCodecs.fromCodecWithRegistries(Info.CODEC)));

    public enum Eigenschap {
        /**
         * procent is used twice: as an additive damage share in voorKlap and as the argument of
         * the tooltip line.
         */
        BAZEN("bazen", 8), ELITES("elites", 10), EERSTE_KLAP("eerste_klap", 25), TAAI("taai", 6),
        NOODKRACHT("noodkracht", 12);

        public final String id;
        public final int procent;
        Eigenschap(String id, int procent) { this.id = id; this.procent = procent; }

        public String key() { return "vadsrijk.ambacht.eigenschap." + id; }

        /**
         * Linear search over the five constants; any id that matches none yields null, which
         * callers treat as no trait.
         */
        @Nullable public static Eigenschap van(String id) {
            for (Eigenschap e : values()) if (e.id.equals(id)) return e;
            return null;
        }
    }

    /**
     * klasse is set only for the three weapons. itemId names the one registered item per kind,
     * while basisId names a base type per tier, e.g. tier 2 sword gives mw_t2_zwaard.
     */
    public record Soort(String id, Slot slot, @Nullable String klasse, String wapen, Ambacht ambacht) {
        public String itemId() { return "vr_amb_mw_" + id; }
        public String basisId(int tier) { return "mw_t" + tier + "_" + id; }
    }

    /**
     * LinkedHashMap keeps registration order, so iteration follows the order of the static block
     * below.
     */
    public static final Map<String, Soort> SOORTEN = new LinkedHashMap<>();
    public static final Map<String, DeferredItem<MaatwerkItem>> ITEM = new LinkedHashMap<>();

    static {
        // One registerSoort call per kind, each creating both the SOORTEN entry and the item;
        // basisTypes relies on every kind it names being present here.
        registerSoort(new Soort("zwaard", Slot.WAPEN, "knuffelridder", "zwaard", Ambacht.SMEDEN));
        registerSoort(new Soort("boog", Slot.WAPEN, "pluisjager", "boog", Ambacht.SMEDEN));
        registerSoort(new Soort("staf", Slot.WAPEN, "vadsmagier", "staf", Ambacht.SMEDEN));
        registerSoort(new Soort("helm", Slot.HOOFD, null, "harnas", Ambacht.SMEDEN));
        registerSoort(new Soort("borstplaat", Slot.BORST, null, "harnas", Ambacht.SMEDEN));
        registerSoort(new Soort("broek", Slot.BENEN, null, "harnas", Ambacht.SMEDEN));
        registerSoort(new Soort("schoentjes", Slot.VOETEN, null, "harnas", Ambacht.SMEDEN));
        registerSoort(new Soort("ring", Slot.RING, null, "sieraad", Ambacht.SMEDEN));
        registerSoort(new Soort("ketting", Slot.KETTING, null, "sieraad", Ambacht.SMEDEN));
        registerSoort(new Soort("oorbel", Slot.OORBEL, null, "sieraad", Ambacht.SMEDEN));
        registerSoort(new Soort("armband", Slot.ARMBAND, null, "sieraad", Ambacht.SMEDEN));
    }

    /**
     * The four jewelry slots; only these pieces go through normaliseer in maak.
     */
    public static boolean sieraad(Soort s) {
        return s.slot() == Slot.RING || s.slot() == Slot.KETTING || s.slot() == Slot.OORBEL || s.slot() == Slot.ARMBAND;
    }

    private Maatwerk() {}

    private static void registerSoort(Soort s) {
        SOORTEN.put(s.id(), s);
        // Properties are given as a supplier: weapons get empty attribute modifiers, armour slots
        // take KernRegistry's armour properties, and the rest only stack to one.
        ITEM.put(s.id(), Materialen.ITEMS.registerItem(s.itemId(), MaatwerkItem::new,
                () -> s.slot() == Slot.WAPEN
                        ? new Item.Properties().stacksTo(1)
                                .component(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY)
                        : s.slot().harnas() ? KernRegistry.harnasEigenschappen(s.slot(), null)
                        : new Item.Properties().stacksTo(1)));
    }


    static void basisTypes() {
        // Each row is indexed by tier, with an empty placeholder at 0 so index t matches the loop;
        // each pair gives defence and vads.
        double[][] helm = {new double[0], {4, 10}, {9, 28}, {21, 46}, {25, 64}, {26, 58}, {26, 58}, {26, 58}};
        double[][] borst = {new double[0], {6, 16}, {18, 46}, {34, 76}, {42, 104}, {43, 96}, {43, 96},
                {43, 96}};
        double[][] broek = {new double[0], {5, 13}, {12, 46}, {22, 64}, {29, 88}, {28, 82}, {28, 82},
                {28, 82}};
        double[][] voet = {new double[0], {3, 9}, {6, 24}, {19, 60}, {17, 56}, {22, 52}, {22, 52},
                {22, 52}};
        double[][] wapen = {new double[0], {5.5, 1.1}, {5.95, 1.19}, {6.35, 1.27}, {6.8, 1.36}, {6.9, 1.38},
                {6.9, 1.38}, {6.9, 1.38}};
        // Every tier registers all eleven kinds. The weapon stat grows as 2.0 * t, so tier 3
        // starts at 6.0 before the 0.9 scale in wapen.
        for (int t = 1; t < GEAR_LEVEL.length; t++) {
            String ridder = "knuffelridder", jager = "pluisjager", magier = "vadsmagier";
            wapen("zwaard", t, ridder, Element.ROZE, wapen[t],
                    Stats.van(Stat.KRACHT, 2.0 * t), Stats.van(Stat.KRACHT, 0.35));
            wapen("boog", t, jager, Element.NATUUR, wapen[t],
                    Stats.van(Stat.BEHENDIGHEID, 2.0 * t), Stats.van(Stat.BEHENDIGHEID, 0.35));
            wapen("staf", t, magier, Element.VUUR, wapen[t],
                    Stats.van(Stat.WIJSHEID, 2.0 * t), Stats.van(Stat.WIJSHEID, 0.35));
            harnas("helm", t, helm[t]);
            harnas("borstplaat", t, borst[t]);
            harnas("broek", t, broek[t]);
            harnas("schoentjes", t, voet[t]);
            // Jewelry scale per tier; default covers tier 7. At tier 3 (f = 1.0) a ring gets 4
            // KRITIEK and 10 KRITIEKSCHADE.
            final double f = switch (t) { case 1 -> 0.35; case 2 -> 0.62; case 3 -> 1.0; case 4 -> 1.18;
                case 5 -> 1.36; case 6 -> 1.5; default -> 1.65; };
            sieraad("ring", t, Stats.van(Stat.KRITIEK, 4.0 * f, Stat.KRITIEKSCHADE, 10.0 * f));
            sieraad("ketting", t, Stats.van(Stat.VADS, 50.0 * f, Stat.VERDEDIGING, 12.0 * f));
            sieraad("oorbel", t, Stats.van(Stat.ELEMENTSCHADE, 11.0 * f, Stat.COOLDOWNREDUCTIE, 2.5 * f));
            sieraad("armband", t, Stats.van(Stat.AANVALSSNELHEID, 3.0 * f, Stat.COOLDOWNREDUCTIE, 2.0 * f));
        }
    }

    private static void wapen(String slot, int t, String klas, Element el, double[] dps,
                              Stats base, Stats growPerTier) {
        Soort s = SOORTEN.get(slot);
        // Both values of the pair, the base stats and the growth are all scaled by 0.9; tier 2
        // sword base KRACHT 4.0 becomes 3.6.
        BasisTypes.registreer(BasisType.wapen(s.basisId(t), "guhs:" + s.itemId(),
                s.wapen(), klas, el, dps[0] * 0.9, dps[1] * 0.9, base.maal(0.9), growPerTier.maal(0.9), 0));
    }

    private static void harnas(String slot, int t, double[] ver) {
        Soort s = SOORTEN.get(slot);
        // Growth is 25% of base defence and 20% of base vads. Tier 1 helm: 3.6 defence, 9 vads,
        // growth 0.9 and 1.8.
        BasisTypes.registreer(new BasisType(s.basisId(t), "guhs:" + s.itemId(),
                s.slot(), "harnas", null, Element.GEEN, 0, 0,
                Stats.van(Stat.VERDEDIGING, ver[0] * 0.9, Stat.VADS, ver[1] * 0.9),
                Stats.van(Stat.VERDEDIGING, ver[0] * 0.9 * 0.25, Stat.VADS, ver[1] * 0.9 * 0.20), 0));
    }

    private static void sieraad(String slot, int t, Stats basis) {
        Soort s = SOORTEN.get(slot);
        final Stats groei = new Stats();
        // Growth is 6% of each base stat, so the tier 3 ring grows by 0.24 KRITIEK and 0.6
        // KRITIEKSCHADE.
        basis.alles().forEach((st, v) -> groei.plus(st, v * 0.06));
        BasisTypes.registreer(BasisType.sieraad(s.basisId(t), "guhs:" + s.itemId(),
                s.slot(), basis, groei, 0));
    }


    /**
     * Every Stat is offered, in enum order; whether a stat fits the slot is not checked here.
     */
    public static List<Stat> keuzes() {
        return List.of(Stat.values());
    }

    public static ItemStack maak(Soort s, int tier, List<Stat> gekozen, int ws,
                                  String smid, @Nullable Eigenschap eigenschap, RandomSource r) {
        // Returns EMPTY when no base exists for that id; basisTypes here registers tiers 1 to 7
        // only.
        BasisType basis = BasisTypes.van(s.basisId(tier));
        if (basis == null) return ItemStack.EMPTY;

        boolean meester = eigenschap != null;
        Zeldzaamheid zeld = meester ? Zeldzaamheid.LEGENDARISCH : Zeldzaamheid.EPISCH;
        int level = GEAR_LEVEL[Math.max(1, Math.min(GEAR_LEVEL.length - 1, tier))];

        // Crafter-chosen stats are capped at two, or three when a trait makes it a masterwork.
        final int kies = meester ? 3 : 2;
        Set<Stat> gezien = EnumSet.noneOf(Stat.class);
        List<Bonus> bonussen = new ArrayList<>();
        List<String> namen = new ArrayList<>();
        // Skill sets the floor of the roll: ws 50 gives laag 0.40, so u lies in [0.40, 1.0) and
        // values land in the upper part of the band.
        double laag = Math.max(0, Math.min(100, ws)) / 100.0 * 0.80;
        for (Stat st : gekozen) {
            // Skips once the cap is reached and drops duplicates via the set, so [A, A, B] yields
            // A and B.
            if (bonussen.size() >= kies || !gezien.add(st)) continue;
            double[] b = Bonussen.bereik(st, level);
            double u = laag + (1.0 - laag) * r.nextDouble();
            double v = b[0] + (b[1] - b[0]) * u;
            // Percentage stats round to one decimal, flat ones to whole numbers; the clamp that
            // follows pulls a rounded value back inside the band.
            v = st.procent ? Math.round(v * 10) / 10.0 : Math.round(v);
            v = Math.max(b[0], Math.min(b[1], v));
            bonussen.add(new Bonus(st, v));
            namen.add(st.name().toLowerCase(Locale.ROOT));
        }

        // Fillers top up to the rarity's maximum. Up to 20 rolls of Bonussen.rol are taken, each
        // keeping only unseen stats, so repeated duplicates can leave the piece short.
        int rest = zeld.maxBonus - bonussen.size();
        for (int flip = 0; flip < 20 && rest > 0; flip++) {
            for (Bonus nul : Bonussen.rol(rest, level, zeld, r, basis)) {
                if (rest <= 0 || !gezien.add(nul.stat())) continue;
                bonussen.add(nul);
                rest--;
            }
        }

        // Runs after fillers exist, so the rescale covers chosen and random bonuses alike.
        if (sieraad(s)) bonussen = normaliseer(basis, tier, level, zeld, bonussen, ws);

        // One socket above the rolled count, capped at three, each socket starting empty.
        int sokjes = Math.min(3, Rollen.SOKJES.aantal(basis, level, zeld, r) + 1);
        Uitrusting u = new Uitrusting(basis.id(), zeld, level, bonussen, basis.element(),
                0, 0, false, meester, r.nextLong(), Collections.nCopies(sokjes, ""));
        ItemStack stuk = Rollen.stack(u);
        // Info must be set after Rollen.stack builds the stack; Gemaakt then records skill and
        // maker.
        stuk.set(INFO.get(), new Info(namen, meester ? eigenschap.id : "", meester));
        Gemaakt.zet(stuk, ws, smid);
        return stuk;
    }


    /**
     * Scores a value as a share of the band's top at that level: 30 against a top of 60 gives 0.5;
     * a non-positive top scores 0.
     */
    static double waard(Stat s, double w, int level) {
        double top = Bonussen.bereik(s, level)[1];
        return top <= 0 ? 0 : w / top;
    }

    /**
     * Sums scored base stats after applying the rarity factor, so pieces of different stat mixes
     * compare on one scale.
     */
    static double basisKracht(BasisType b, int level, Zeldzaamheid zeld) {
        double punt = 0;
        for (var h : b.statsOp(level).alles().entrySet())
            punt += waard(h.getKey(), h.getValue() * zeld.factor, level);
        return punt;
    }

    /**
     * Base score plus each bonus's share; 0 when the base type can no longer be found.
     */
    public static double kracht(Uitrusting u) {
        BasisType b = u.basisType();
        if (b == null) return 0;
        double punt = basisKracht(b, u.level(), u.zeldzaamheid());
        for (Bonus bo : u.bonussen()) punt += waard(bo.stat(), bo.waarde(), u.level());
        return punt;
    }

    public static double verwacht(BasisType b, int level, Zeldzaamheid zeld) {
        // eu is the assumed average position in a band: ordinal 0 gives a = 1 and eu 0.5; ordinal
        // 2 gives a = 1.7 and eu about 0.63.
        double a = 1.0 + 0.35 * zeld.ordinal();
        double eu = a / (a + 1.0);
        double som = 0;
        int n = 0;
        for (Stat s : Stat.values()) {
            if (!Bonussen.mag(s, b.slot())) continue;
            double[] band = Bonussen.bereik(s, level);
            som += (band[0] + (band[1] - band[0]) * eu) / band[1];
            n++;
        }
        double perStat = n == 0 ? 0 : som / n;
        // Average normalised bonus over stats allowed in the slot, times the mean bonus count of
        // the rarity, added to the base score.
        return basisKracht(b, level, zeld) + perStat * (zeld.minBonus + zeld.maxBonus) / 2.0;
    }

    public static double buitReferentie(int zone, Slot slot, int level, Zeldzaamheid zeld) {
        double beste = 0, elk = 0;
        // Only jewelry in the zone pool counts. The best piece of the same slot wins; otherwise
        // the best of any jewelry; 0 when the pool has none.
        for (BasisType b : ZonePools.voorZone(zone, null)) {
            final boolean sieraad = b.slot() == Slot.RING || b.slot() == Slot.KETTING || b.slot() == Slot.OORBEL
                    || b.slot() == Slot.ARMBAND;
            if (!sieraad) continue;
            double v = verwacht(b, level, zeld);
            elk = Math.max(elk, v);
            if (b.slot() == slot) beste = Math.max(beste, v);
        }
        return beste > 0 ? beste : elk;
    }

    // Schaalt de bonussen zodat het sieraad net boven de verwachte buit van de zone uitkomt.
    static List<Bonus> normaliseer(BasisType basis, int tier, int level, Zeldzaamheid zeld,
                                    List<Bonus> bonussen, int ws) {
        // tier doubles as zone number, clamped to 1..9. Nothing changes when there is no reference
        // or there are no bonuses.
        double ref = buitReferentie(Math.max(1, Math.min(9, tier)), basis.slot(), level, zeld);
        if (ref <= 0 || bonussen.isEmpty()) return bonussen;
        // Target is 5% above the reference at ws 0 and 10% at ws 100.
        double doel = ref * (1.05 + 0.05 * (Math.max(0, Math.min(100, ws)) / 100.0));

        double basisWaarde = basisKracht(basis, level, zeld);
        double lading = 0;
        for (Bonus b : bonussen) lading += waard(b.stat(), b.waarde(), level);
        if (lading <= 0) return bonussen;
        // One factor for all bonuses, clamped to [0.10, 5.0]. With doel 4.4, base 2.0 and load
        // 1.2, f = 2.0, so a bonus of 15 becomes 30.
        double f = Math.max(0.10, Math.min(5.0, (doel - basisWaarde) / lading));

        List<Bonus> uit = new ArrayList<>();
        for (Bonus b : bonussen) {
            double w = b.waarde() * f;
            // Rounding mirrors maak, but with a floor of 0.1 or 1 so a small factor never wipes a
            // bonus to zero.
            w = b.stat().procent ? Math.max(0.1, Math.round(w * 10) / 10.0) : Math.max(1, Math.round(w));
            uit.add(new Bonus(b.stat(), w));
        }
        return uit;
    }

    @Nullable
    public static Info info(ItemStack stack) {
        return stack.isEmpty() ? null : stack.get(INFO.get());
    }

    /**
     * The EnumSet counts a trait once even if two slots carry it.
     */
    static Set<Eigenschap> gedragen(ServerPlayer speler) {
        Set<Eigenschap> set = EnumSet.noneOf(Eigenschap.class);
        for (Slot s : Slot.SIERADEN) {
            Info i = info(Sieraden.get(speler, s));
            Uitrusting u = Rollen.van(Sieraden.get(speler, s));
            // Pieces without Info are not crafted here and are skipped, as are verpluisd ones and
            // pieces above the player's level.
            if (i == null || u == null || u.verpluisd()) continue;
            if (u.level() > Spelers.level(speler)) continue;
            Eigenschap e = Eigenschap.van(i.eigenschap());
            if (e != null) set.add(e);
        }
        return set;
    }

    static double voorKlap(Schade.Klap k, double waarde) {
        // Trait bonuses add up before multiplying: BAZEN plus NOODKRACHT on a boss hit gives 1 +
        // 0.08 + 0.12 = 1.20.
        if (k.bron() instanceof ServerPlayer speler) {
            Set<Eigenschap> e = gedragen(speler);
            if (!e.isEmpty()) {
                double d = 1.0;
                if (e.contains(Eigenschap.BAZEN) && k.doel() instanceof VadsrijkBaas) d += Eigenschap.BAZEN.procent / 100.0;
                if (e.contains(Eigenschap.ELITES) && k.doel() instanceof VadsrijkMob m && m.elite()) d += Eigenschap.ELITES.procent / 100.0;
                // Applies only while the mob still has full vads, i.e. the opening hit.
                if (e.contains(Eigenschap.EERSTE_KLAP) && k.doel() instanceof VadsrijkMob m && m.vads() >= m.maxVads()) d += Eigenschap.EERSTE_KLAP.procent / 100.0;
                // Checks the attacker's own vads, below 30% of their maximum.
                if (e.contains(Eigenschap.NOODKRACHT) && Spelers.vads(speler) < Spelers.maxVads(speler) * 0.3) d += Eigenschap.NOODKRACHT.procent / 100.0;
                waarde *= d;
            }
        }
        // Defensive case: a player wearing TAAI takes 6% less from a boss, so 100 becomes 94.
        if (k.doel() instanceof ServerPlayer speler && k.bron() instanceof VadsrijkBaas && gedragen(speler).contains(Eigenschap.TAAI))
            waarde *= 1.0 - Eigenschap.TAAI.procent / 100.0;
        return waarde;
    }

    public static class MaatwerkItem extends RijkItem {
        public MaatwerkItem(Properties p) { super(p); }

        @Override
        public Component getName(ItemStack stack) {
            // Falls back to the item's plain name when the stack has no roll data or its base type
            // is gone.
            Uitrusting u = Rollen.van(stack);
            BasisType b = u == null ? null : u.basisType();
            if (u == null || b == null) return super.getName(stack);
            MutableComponent naam = Component.empty();
            if (u.verpluisd()) naam.append(Component.translatable("vadsrijk.kern.verpluisd")).append(" ");
            // A vadsigheid of 100 or more adds a prefix before the base name; stars are appended
            // as " +N".
            if (Gemaakt.vadsigheid(stack) >= 100)
                naam.append(Component.translatable("vadsrijk.ambacht.vadsig")).append(" ");
            naam.append(Component.translatable(b.naamKey()));
            if (u.sterren() > 0) naam.append(" +" + u.sterren());
            // Colour comes from the rarity and italics are turned off explicitly.
            return naam.withStyle(Style.EMPTY.withColor(TextColor.fromRgb(u.zeldzaamheid().rgb))
                    .withItalic(false));
        }

        @Override
        public void appendHoverText(ItemStack stack, TooltipContext ctx, TooltipDisplay display,
                                    Consumer<Component> t, TooltipFlag flag) {
            Info info = Maatwerk.info(stack);
            if (info != null) {
                // The header goes before the parent's lines so it sits directly under the name.
                t.accept(Component.translatable(info.meesterwerk()
                                ? "vadsrijk.ambacht.mw.meesterwerk" : "vadsrijk.ambacht.mw.maatwerk")
                        .withStyle(info.meesterwerk() ? ChatFormatting.GOLD : ChatFormatting.AQUA,
                                ChatFormatting.BOLD));
            }
            super.appendHoverText(stack, ctx, display, t, flag);
            if (info != null) {
                if (!info.gekozen().isEmpty()) {
                    MutableComponent regel = Component.translatable("vadsrijk.ambacht.mw.gekozen");
                    // Stat names stored lowercase in Info are turned back into translation keys
                    // here.
                    for (int i = 0; i < info.gekozen().size(); i++)
                        regel.append(i == 0 ? " " : ", ").append(
                                Component.translatable("vadsrijk.kern.stat." + info.gekozen().get(i)));
                    t.accept(regel.withStyle(ChatFormatting.DARK_AQUA));
                }
                Eigenschap e = Eigenschap.van(info.eigenschap());
                if (e != null) {
                    t.accept(Component
                            .translatable(e.key(), e.procent)
                            .withStyle(ChatFormatting.GOLD));
                }
                t.accept(Component.translatable("vadsrijk.ambacht.mw.geen_set")
                        .withStyle(ChatFormatting.DARK_GRAY));
            }
            // Maker data comes last, below the crafted-gear lines.
            Gemaakt.tooltip(stack, t);
        }
    }
}
