package nl.qualero.guhs.feature.vadsrijk.gilden;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.BannerBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.WallBannerBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.registries.DeferredItem;

import nl.qualero.guhs.feature.vadsrijk.ambacht.Ambacht;
import nl.qualero.guhs.feature.vadsrijk.ambacht.AmbachtSchermen;
import nl.qualero.guhs.feature.vadsrijk.ambacht.Materialen;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.opslag.Materiaaltas;
import nl.qualero.guhs.feature.vadsrijk.opslag.Opslag;
import nl.qualero.guhs.storage.Nbt;

import org.slf4j.Logger;

/**
 * Het kasteel van een bond: een gestempeld bouwwerk per niveau op de eigen
 * kavel in de Vallei. Leden doneren materialen aan het depot; wie het
 * kasteel-recht heeft bouwt het volgende niveau zodra level, kas en depot
 * volstaan.
 */
public final class Kasteel {

    private static final Logger LOG = LogUtils.getLogger();
    /**
     * Highest castle level. KOSTEN has keys 2 up to this value, and level numbers are clamped to
     * 1..MAX before use.
     */
    public static final int MAX = 5;
    /** Hoogte van het bouwgebied boven de grond van de kavel. */
    public static final int HOOGTE = 90;
    /** Tag die trofee-beeldjes en -teksten krijgen, om ze bij herbouw terug te vinden. */
    public static final String TAG = "vr_bond_trofee";

    /**
     * Zet de bouw op de kavels aan of uit. Staat het uit, dan bouwt, kleurt
     * en ruimt de mod niets in de wereld.
     */
    public static volatile boolean BOUWEN = true;

    /** De eisen per niveau van het kasteel. */
    public record Kosten(int bondLevel, long kas, Map<String, Integer> materialen) {}

    /**
     * The key is the level being built to. There is no entry for 1, the starting level, or for
     * anything above MAX, so volgende returns null once the castle reaches MAX. Each level's
     * bondLevel and kas must be met on top of its materials.
     */
    public static final Map<Integer, Kosten> KOSTEN = Map.of(
            2, new Kosten(2, 20_000L, mat(
                    "zwamsteel", 100, "pluisijzer", 60, "pluiskatoen", 40)),
            3, new Kosten(4, 50_000L, mat(
                    "kristalden", 120, "kandijzilver", 80, "kristalvlas", 60, "ijsbloem", 40)),
            4, new Kosten(6, 100_000L, mat(
                    "schemerhout", 150, "amberkoper", 100, "schemerzijde", 80, "lichtkeverkruid", 60)),
            5, new Kosten(8, 250_000L, mat(
                    "schemerhout", 250, "amberkoper", 200, "roze_hars", 80, "glinstergruis", 20,
                    "bijenwas", 60)));

    /**
     * Reads alternating name and count pairs. The LinkedHashMap keeps the listed order, which sets
     * the order of donations and of the lines in mist. An odd argument count or a wrong type fails
     * when the class initialises.
     */
    private static Map<String, Integer> mat(Object... kv) {
        Map<String, Integer> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], (int) kv[i + 1]);
        }
        return m;
    }

    /**
     * Clamped like the markers. For example, level 0 gives ".1" and level 7 gives ".5".
     */
    public static String naamKey(int level) {
        return "vadsrijk.gilden.kasteel." + Math.max(1, Math.min(MAX, level));
    }

    /**
     * De markers per niveau: aankomst en trofee-plekken, lokaal op X Y Z
     * binnen de kavel. Per niveau een eigen bestand in data/guhs/vr_gilden/,
     * eenmaal gelezen en bewaard. Ontbreekt het, dan valt de aankomst terug
     * op 32 / 1 / 4 en blijven de trofeeen weg.
     */
    public record Markers(int[] aankomst, List<int[]> trofeeen) {}

    /**
     * At most MAX entries. A failed read is cached as the default too, so the file is not read
     * again.
     */
    private static final Map<Integer, Markers> MARKERS = new ConcurrentHashMap<>();

    public static Markers markers(int level) {
        return MARKERS.computeIfAbsent(Math.max(1, Math.min(MAX, level)), Kasteel::laadMarkers);
    }

    /**
     * A missing "trofee" or "aankomst" array, or one that is too short, throws inside the try and
     * gives the default.
     */
    private static Markers laadMarkers(int level) {
        String pad = "/data/guhs/vr_gilden/kasteel_" + level + ".json";
        try (InputStream in = Kasteel.class.getResourceAsStream(pad)) {
            if (in != null) {
                JsonObject o = JsonParser.parseReader(
                        new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                List<int[]> tr = new ArrayList<>();
                for (JsonElement e : o.getAsJsonArray("trofee")) {
                    tr.add(xyz(e.getAsJsonArray()));
                }
                return new Markers(xyz(o.getAsJsonArray("aankomst")), tr);
            }
        } catch (Exception e) {
            LOG.warn("[vadsrijk gilden] markers {} not readable: {}", pad, e.toString());
        }
        return new Markers(new int[] {32, 1, 4}, List.of());
    }

    /**
     * Needs at least three elements. Anything after the third is ignored.
     */
    private static int[] xyz(JsonArray a) {
        return new int[] {a.get(0).getAsInt(), a.get(1).getAsInt(), a.get(2).getAsInt()};
    }

    /**
     * Bouwt het huidige kasteel-niveau op de kavel: kavel schoonmaken,
     * stempelen, banieren kleuren en trofeeen neerzetten.
     */
    public static void bouw(MinecraftServer s, Bond b) {
        ServerLevel sl = Vallei.wereld(s);
        if (!BOUWEN || sl == null || b.kavel < 0) {
            return;
        }
        Bonden bonden = Bonden.get(s);
        // The plot is set up before its corner is used.
        Vallei.zorgVoorKavel(sl, bonden, b.kavel);
        BlockPos h = Vallei.kavelHoek(b.kavel);
        // The plot is cleared before stamping, so if stamping fails it is left empty. gebouwd
        // stays behind kasteel, so bouwAlsNodig tries again.
        leeg(sl, h);
        // Mislukt het stempelen, dan blijft het gebouwde niveau ongewijzigd.
        int niveau = Math.max(1, Math.min(MAX, b.kasteel));
        if (!Vallei.stempel(sl, "kasteel_" + niveau, h)) {
            return;
        }
        // Alleen bij écht bouwen tellen we mee als gebouwd.
        b.gebouwd = b.kasteel;
        bonden.setDirty();
        kleurBanieren(s, b);
        trofeeen(s, b);
    }

    /** Bouwt pas als het gebouwde niveau afwijkt van het kasteel-niveau. */
    public static void bouwAlsNodig(MinecraftServer s, Bond b) {
        if (b.gebouwd != b.kasteel) {
            bouw(s, b);
        }
    }

    /** Maakt de kavel schoon: alles boven de grond weg, een laag gras op grondhoogte, trofee-entities weg. */
    static void leeg(ServerLevel sl, BlockPos h) {
        // The whole 64 by 64 area is passed to Vallei.laad before any block is read.
        Vallei.laad(sl, h, 64, 64);
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        BlockState lucht = Blocks.AIR.defaultBlockState();
        BlockState gras = Blocks.GRASS_BLOCK.defaultBlockState();
        for (int x = 0; x < 64; x++) {
            for (int z = 0; z < 64; z++) {
                if (x == 0 || z == 0 || x == 63 || z == 63) {
                    // De buitenste rand van één blok blijft staan.
                    continue;
                }
                // Clears y 121 up to 209. That is ground level 120 plus HOOGTE 90, minus one.
                for (int y = 1; y < HOOGTE; y++) {
                    // Grondhoogte van de kavel ligt op 120.
                    m.set(h.getX() + x, 120 + y, h.getZ() + z);
                    if (!sl.getBlockState(m).isAir()) {
                        // Flag 18 combines 2, send to clients, with 16, which skips neighbour
                        // shape updates.
                        sl.setBlock(m, lucht, 18);
                    }
                }
                // The ground layer itself is set to grass with flag 2 only.
                m.set(h.getX() + x, 120, h.getZ() + z);
                if (!sl.getBlockState(m).is(Blocks.GRASS_BLOCK)) {
                    sl.setBlock(m, gras, 2);
                }
            }
        }
        // Ook de trofee-beeldjes van het oude kasteel verdwijnen hier.
        for (Entity e : sl.getEntitiesOfClass(Entity.class,
                new AABB(h.getX(), 120.0, h.getZ(), h.getX() + 64, 210.0, h.getZ() + 64),
                e -> e.entityTags().contains(TAG))) {
            // The box ends at y 210, which is 120 + HOOGTE, matching the cleared height.
            e.discard();
        }
    }

    /** Maakt de kavel van de bond leeg. */
    static void ruimOp(MinecraftServer s, Bond b) {
        ServerLevel sl = Vallei.wereld(s);
        if (!BOUWEN || sl == null || b.kavel < 0) {
            return;
        }
        leeg(sl, Vallei.kavelHoek(b.kavel));
    }

    /**
     * Kleurt alle banieren op de kavel in de stijl van de bond.
     * @return het aantal banieren dat gekleurd is.
     */
    public static int kleurBanieren(MinecraftServer s, Bond b) {
        ServerLevel sl = Vallei.wereld(s);
        if (!BOUWEN || sl == null || b.kavel < 0) {
            return 0;
        }
        BlockPos h = Vallei.kavelHoek(b.kavel);
        // Alleen als beide hoeken van de kavel geladen zijn.
        if (!sl.isLoaded(h) || !sl.isLoaded(h.offset(63, 0, 63))) {
            return 0;
        }
        int n = 0;
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int x = 0; x < 64; x++) {
            for (int z = 0; z < 64; z++) {
                for (int y = 1; y < HOOGTE; y++) {
                    m.set(h.getX() + x, 120 + y, h.getZ() + z);
                    BlockState st = sl.getBlockState(m);
                    if ((st.getBlock() instanceof BannerBlock
                            || st.getBlock() instanceof WallBannerBlock)
                            && Banier.zet(sl, m.immutable(), b)) {
                        // Only banners for which Banier.zet returns true are counted.
                        n++;
                    }
                }
            }
        }
        return n;
    }

    /** Zet de trofee-beelden neer op de plekken uit de markers, na de oude eerst weg te halen. Zijn er meer trofeeen dan plekken, dan vallen de overige weg. */
    public static void trofeeen(MinecraftServer s, Bond b) {
        ServerLevel sl = Vallei.wereld(s);
        if (!BOUWEN || sl == null || b.kavel < 0) {
            return;
        }
        BlockPos h = Vallei.kavelHoek(b.kavel);
        // Alleen als de kavel geladen is.
        if (!sl.isLoaded(h)) {
            return;
        }
        // Old trophy entities are always removed first, so calling this again does not duplicate
        // them.
        for (Entity e : sl.getEntitiesOfClass(Entity.class,
                new AABB(h.getX(), 120.0, h.getZ(), h.getX() + 64, 210.0, h.getZ() + 64),
                e -> e.entityTags().contains(TAG))) {
            e.discard();
        }
        // The spots come from the kasteel level, with the same clamping as markers.
        List<int[]> plekken = markers(b.kasteel).trofeeen();
        int i = 0;
        for (var t : b.trofeeen.entrySet()) {
            if (i >= plekken.size()) {
                break;
            }
            int[] p = plekken.get(i++);
            // Adding 0.5 centres the figure on the block. The item floats at +0.55 and the text at
            // +1.35 above it.
            double x = h.getX() + p[0] + 0.5;
            double y = 120 + p[1];
            double z = h.getZ() + p[2] + 0.5;
            // De eerste drie trofeeen krijgen een totem, de rest een gouden appel.
            beeldje(sl, x, y + 0.55, z,
                    i <= 3 ? Items.TOTEM_OF_UNDYING : Items.GOLDEN_APPLE);
            tekst(sl, x, y + 1.35, z,
                    Component.translatable(t.getKey()).withStyle(ChatFormatting.GOLD));
        }
    }

    /** Een item-weergave als trofee-beeldje. */
    private static void beeldje(ServerLevel sl, double x, double y, double z, Item item) {
        Display.ItemDisplay d = EntityType.ITEM_DISPLAY.create(sl, EntitySpawnReason.TRIGGERED);
        if (d == null) {
            return;
        }
        // The entity's fields are set by saving it to NBT, changing the tag and loading it back.
        CompoundTag tag = Nbt.saveWithoutId(d);
        // getOrThrow throws if the stack cannot be encoded.
        tag.put("item", ItemStack.CODEC.encodeStart(
                        sl.registryAccess().createSerializationContext(NbtOps.INSTANCE),
                        new ItemStack(item))
                .getOrThrow());
        tag.putString("billboard", "vertical");   // draait mee om de verticale as
        Nbt.load(d, tag);
        // The position is set after loading, so it overrides any position in the tag.
        d.snapTo(x, y, z, 0, 0);
        d.addTag(TAG);
        sl.addFreshEntity(d);
    }

    /** Een zwevende tekstregel, altijd naar de speler gekeerd. */
    private static void tekst(ServerLevel sl, double x, double y, double z, Component c) {
        Display.TextDisplay d = EntityType.TEXT_DISPLAY.create(sl, EntitySpawnReason.TRIGGERED);
        if (d == null) {
            return;
        }
        CompoundTag tag = Nbt.saveWithoutId(d);
        tag.put("text", ComponentSerialization.CODEC.encodeStart(
                        sl.registryAccess().createSerializationContext(NbtOps.INSTANCE), c)
                .getOrThrow());
        tag.putInt("background", 0x40000000);     // een halfdoorzichtig vlakje, zodat het leesbaar is
        tag.putString("billboard", "center");     // altijd naar de speler gedraaid
        Nbt.load(d, tag);
        d.snapTo(x, y, z, 0, 0);
        d.addTag(TAG);
        sl.addFreshEntity(d);
    }

    /** Kent een trofee eenmalig toe en maakt hem bekend; vanaf kasteel-niveau 2 worden de beelden bijgewerkt. */
    static void trofee(MinecraftServer s, Bond b, String baasKey) {
        // Each boss key counts once. A repeat gives no message and no update.
        if (b.trofeeen.containsKey(baasKey)) {
            return;
        }
        b.trofeeen.put(baasKey, BondXp.KLOK.getAsLong());
        Bonden.get(s).setDirty();
        BondChat.meld(s, b, Component.translatable("vadsrijk.gilden.trofee",
                Component.translatable(baasKey)).withStyle(ChatFormatting.GOLD));
        // Below level 2 the trophy is only stored, and the figures appear on a later build.
        if (b.kasteel >= 2) {
            trofeeen(s, b);
        }
    }

    /** De eisen voor het volgende kasteel-niveau, of null als het kasteel al op het maximum staat. */
    @Nullable
    public static Kosten volgende(Bond b) {
        return KOSTEN.get(b.kasteel + 1);
    }

    @Nullable
    static Item item(String materiaal) {
        DeferredItem<Materialen.MateriaalItem> d =
                Materialen.ITEM.get(materiaal);
        return d == null ? null : d.get();
    }

    // --- bijdragen -----------------------------------------------------

    /**
     * Neemt uit de voorraad van de speler wat het depot voor het volgende
     * niveau nog mist, zoveel als de speler heeft, en geeft daarvoor XP.
     */
    public static BondActies.Uitslag doneer(ServerPlayer p) {
        Bond b = Bonden.van(p);
        if (b == null) {
            return BondActies.Uitslag.nee("vadsrijk.gilden.fout.geen_bond");
        }
        Kosten k = volgende(b);
        if (k == null) {
            return BondActies.Uitslag.nee("vadsrijk.gilden.kasteel.max");
        }
        int totaal = 0;
        for (Map.Entry<String, Integer> e : k.materialen().entrySet()) {
            // Only the shortfall is taken. For example, a need of 100 with 70 in the depot takes
            // at most 30.
            int nodig = e.getValue() - b.depot.getOrDefault(e.getKey(), 0);
            Item it = item(e.getKey());
            // Materials whose name has no registered item are skipped.
            if (nodig <= 0 || it == null) {
                continue;
            }
            int heb = Math.min(nodig, Opslag.tel(p, it));
            // If taking fails, nothing is added for that material and the loop moves on.
            if (heb <= 0 || !Opslag.neem(p, it, heb)) {
                continue;
            }
            b.depot.merge(e.getKey(), heb, Integer::sum);
            totaal += heb;
        }
        if (totaal <= 0) {
            return BondActies.Uitslag.nee("vadsrijk.gilden.kasteel.niets");
        }
        MinecraftServer s = p.level().getServer();
        Bonden.get(s).setDirty();
        // Een kwart van het gedoneerde aantal als XP.
        BondXp.geef(s, b, Bonden.sleutel(p), totaal / 4, "kasteel");
        BondChat.meld(s, b, Component.translatable("vadsrijk.gilden.kasteel.gedoneerd",
                p.getGameProfile().name(), totaal).withStyle(ChatFormatting.AQUA));
        return BondActies.Uitslag.ja("vadsrijk.gilden.kasteel.gedoneerd_ok", totaal);
    }

    /** Wat er nog ontbreekt voor het volgende niveau. Leeg betekent: bouwen. */
    public static List<Component> mist(Bond b) {
        List<Component> l = new ArrayList<>();
        Kosten k = volgende(b);
        if (k == null) {
            return l;
        }
        // Every unmet requirement gets its own line, not just the first.
        if (b.level() < k.bondLevel()) {
            l.add(Component.translatable("vadsrijk.gilden.kasteel.mist.level", k.bondLevel()));
        }
        if (b.kas < k.kas()) {
            l.add(Component.translatable("vadsrijk.gilden.kasteel.mist.kas",
                    Spelers.munten(b.kas), Spelers.munten(k.kas())));
        }
        for (Map.Entry<String, Integer> e : k.materialen().entrySet()) {
            int heb = b.depot.getOrDefault(e.getKey(), 0);
            if (heb < e.getValue()) {
                l.add(Component.translatable("vadsrijk.gilden.kasteel.mist.mat",
                        Component.translatable("item.guhs.vr_amb_" + e.getKey()),
                        heb, e.getValue()));
            }
        }
        return l;
    }

    /**
     * Bouwt het volgende kasteel-niveau. Vraagt het kasteel-recht en dat er
     * niets meer ontbreekt; kas en depot worden afgeschreven.
     */
    public static BondActies.Uitslag bouwVolgende(ServerPlayer p) {
        Bond b = Bonden.van(p);
        // If the player has no bond, l is also null, so both cases return the rights message.
        Bond.Lid l = b == null ? null : b.lid(Bonden.sleutel(p));
        if (l == null || !l.rang.mag(Rang.Recht.KASTEEL)) {
            return BondActies.Uitslag.nee("vadsrijk.gilden.fout.recht");
        }
        Kosten k = volgende(b);
        if (k == null) {
            return BondActies.Uitslag.nee("vadsrijk.gilden.kasteel.max");
        }
        // Being empty here guarantees that kas and every depot count cover the costs before they
        // are subtracted.
        if (mist(b).isEmpty()) {
            b.kas -= k.kas();
            for (Map.Entry<String, Integer> e : k.materialen().entrySet()) {
                b.depot.merge(e.getKey(), -e.getValue(), Integer::sum);
            }
            // Drops entries that fell to zero, so the depot only lists what is left.
            b.depot.values().removeIf(v -> v <= 0);
            b.kasteel++;
            MinecraftServer s = p.level().getServer();
            Bonden.get(s).setDirty();
            // Bank screens are closed before the plot is rebuilt.
            BondBank.sluitAlles(s, b);
            // kasteel has already been raised, so bouw stamps the new level.
            bouw(s, b);
            BondChat.meld(s, b, Component.translatable("vadsrijk.gilden.kasteel.gebouwd",
                    Component.translatable(naamKey(b.kasteel)), b.kasteel)
                    .withStyle(ChatFormatting.GOLD));
            return BondActies.Uitslag.ja("vadsrijk.gilden.kasteel.gebouwd_ok",
                    Component.translatable(naamKey(b.kasteel)));
        }
        return BondActies.Uitslag.nee("vadsrijk.gilden.kasteel.nog_niet");
    }

    /** Geeft de speler alles uit het depot terug, in stapels van hoogstens 64, en maakt het depot leeg. */
    static void geefDepotTerug(ServerPlayer p, Bond b) {
        for (Map.Entry<String, Integer> e : b.depot.entrySet()) {
            Item it = item(e.getKey());
            int n = e.getValue();
            // Amounts are split into stacks. For example, 150 becomes 64, 64 and 22. Materials
            // with no item are not returned but are still cleared below.
            while (it != null && n > 0) {
                int stuk = Math.min(n, 64);
                Materiaaltas.geef(
                        p, new ItemStack(it, stuk));
                n -= stuk;
            }
        }
        b.depot.clear();
    }

    // --- kavel-blokken -------------------------------------------------

    /** Verwerkt een klik op een blok; zie de variant met 'doe'. */
    static boolean klik(ServerPlayer p, BlockPos pos, BlockState st) {
        return klik(p, pos, st, true);
    }

    /**
     * Een klik op een bruikbaar blok op een kavel. Is 'doe' onwaar, dan wordt
     * alleen gekeken of het zo'n blok is. Leden van de eigen bond openen het
     * paneel, de bank of de werkplaats; anderen krijgen een melding.
     * @return true als het een bruikbaar blok op een kavel is.
     */
    static boolean klik(ServerPlayer p, BlockPos pos, BlockState st, boolean doe) {
        MinecraftServer s = p.level().getServer();
        // The block centre decides the cell.
        int cel = Vallei.celOp(pos.getX() + 0.5, pos.getZ() + 0.5);
        if (cel < 0 || !Vallei.opKavel(cel, pos)) {
            return false;
        }
        boolean steen = st.is(Blocks.LODESTONE);
        boolean kist = st.is(Blocks.CHEST) || st.is(Blocks.BARREL) || st.is(Blocks.TRAPPED_CHEST);
        Ambacht werk = st.is(Blocks.SMITHING_TABLE) ? Ambacht.SMEDEN
                : st.is(Blocks.SMOKER) ? Ambacht.KOKEN
                : st.is(Blocks.LOOM) ? Ambacht.SMEDEN
                : st.is(Blocks.BREWING_STAND) ? Ambacht.KOKEN
                : null;
        // Crafting tables, furnaces and anvils count as usable blocks here.
        if (!steen && !kist && werk == null && !st.is(Blocks.CRAFTING_TABLE)
                && !st.is(Blocks.FURNACE) && !st.is(Blocks.ANVIL)) {
            return false;
        }
        // With doe false nothing is sent or opened.
        if (!doe) {
            return true;
        }
        Bond eigenaar = Bonden.get(s).opKavel(cel);
        Bond mijn = Bonden.van(p);
        // Ownership is compared by object identity.
        if (eigenaar == null || mijn != eigenaar) {
            p.sendOverlayMessage(eigenaar == null
                    ? Component.translatable("vadsrijk.gilden.kasteel.leeg").withStyle(ChatFormatting.GRAY)
                    : Component.translatable("vadsrijk.gilden.kasteel.van", eigenaar.naam)
                            .withStyle(ChatFormatting.GRAY));
            return true;
        }
        if (steen) {
            BondPaneel.steen(p, mijn);
        } else if (kist) {
            BondBank.open(p, mijn, pos);
        } else if (werk != null) {
            AmbachtSchermen.werkplaats(p, werk, "bond_werk");
        }
        return true;
    }
}
