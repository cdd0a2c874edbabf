package nl.qualero.guhs.feature.droomwinkel;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import nl.qualero.guhs.feature.Minigames;
import nl.qualero.guhs.network.ModNetworking;
import nl.qualero.guhs.quest.GuhAdvancements;
import nl.qualero.guhs.quest.GuhQuests;

import org.slf4j.Logger;

/**
 * De droomwinkel: betaal met droomzand, kies iets uit het aanbod. Het aanbod komt uit:
 * <ul>
 *   <li>data/guhs/dromen/winkel.json;</li>
 *   <li>de code zelf, en de beddentag.</li>
 * </ul>
 */
public final class DroomWinkel {

    private static final Logger LOGGER = LogUtils.getLogger();

    private DroomWinkel() {
    }

    /** De vaste groepen — in deze volgorde in het winkel-boek. */
    public static final List<String> GROEPEN = List.of(
            "kleding", "pyjama", "blubkleding", "meubels", "bedden", "knuffels", "weer");

    /** Sleutel in de opgeslagen speldata waaronder de aankopen geteld worden. */
    static final String GEKOCHT = "guhs_droomwinkel";

    /** Uitkomst van een koppoging, om de speler te melden wat er mis ging. */
    public enum Uitkomst {OK, ONBEKEND, MAX, TE_DUUR, MISLUKT}

    public record Aanbod(String id, String groep, Supplier<ItemStack> icoon, Component naam, Component uitleg,
                         int prijs, int max, BiFunction<ServerPlayer, Aanbod, Boolean> lever) {}

    /**
     * Insertion order is kept, so code offers in a group appear in registration order. The same id
     * registered twice replaces the earlier offer.
     */
    private static final Map<String, Aanbod> JAVA = new java.util.LinkedHashMap<>();
    /**
     * Loaded lazily on first use and cleared by vergeetJson. The list is fully built before it is
     * published, so a reader never sees a half-filled list.
     */
    private static volatile List<Aanbod> json;

    /** Aanbod-ids waarvoor al gewaarschuwd is, zodat het log elk maar één keer meldt. */
    private static final Set<String> GEWAARSCHUWD = new java.util.HashSet<>();

    /** Voegt een aanbod uit de code toe. */
    public static void aanbod(Aanbod a) {
        // The id is the key, so a second offer with the same id replaces the first.
        JAVA.put(a.id(), a);
    }

    static void registreerVast() {
        // A max of 0 means no purchase limit. The icon uses fixed values so it stays the same
        // between refreshes, while each delivery draws new values.
        aanbod(new Aanbod("blub_knuffel_wild", "knuffels", () -> knuffel(null),
                Component.translatable("gui.guhs.droomwinkel.blub_knuffel"),
                Component.translatable("gui.guhs.droomwinkel.blub_knuffel.uitleg"),
                12, 0, (p, a) -> geef(p, knuffel(p.getRandom()))));
    }

    /** Een blub-knuffel met getrokken waarden, of vaste waarden zonder random. */
    static ItemStack knuffel(@Nullable net.minecraft.util.RandomSource random) {
        net.minecraft.world.item.Item it = item("guhs:blub_knuffel");
        if (it == null) return ItemStack.EMPTY;
        ItemStack s = new ItemStack(it);
        nl.qualero.guhs.feature.blub.BlubTrekking.Waarden w = random == null
                ? new nl.qualero.guhs.feature.blub.BlubTrekking.Waarden(
                        35,
                        nl.qualero.guhs.feature.blub.BlubTrekking.Soort.BLAUW, 0,
                        1.0F)
                : nl.qualero.guhs.feature.blub.BlubTrekking.trek(random);
        net.minecraft.nbt.CompoundTag t = new net.minecraft.nbt.CompoundTag();
        t.putInt("Meter", w.meter());
        t.putString("BlubSoort", w.soort().id());
        t.putInt("Tint", w.tint());
        // Grootte is stored as a percentage through procent, not as the raw float.
        t.putInt("Grootte", nl.qualero.guhs.feature.blub.BlubTrekking.procent(w.grootte()));
        nl.qualero.guhs.feature.blub.knuffel.BlubKnuffelBlockEntity.schrijf(s, t);
        return s;
    }

    /** Het item op de id, of null als het niet bestaat. */
    @Nullable
    static net.minecraft.world.item.Item item(String id) {
        // tryParse gives null for a malformed id. containsKey is checked first so an unknown id
        // yields null rather than a fallback item.
        net.minecraft.resources.Identifier rl = net.minecraft.resources.Identifier.tryParse(id);
        return rl != null && net.minecraft.core.registries.BuiltInRegistries.ITEM.containsKey(rl)
                ? net.minecraft.core.registries.BuiltInRegistries.ITEM.getValue(rl) : null;
    }

    private static List<Aanbod> json() {
        List<Aanbod> j = json;
        if (j == null) {
            j = new ArrayList<>();
            // Read from the classpath, not from a datapack. A missing file leaves the list empty
            // without an error.
            try (InputStream in = DroomWinkel.class.getResourceAsStream("/data/guhs/dromen/winkel.json")) {
                if (in != null) {
                    // A malformed entry throws and ends the loop. Entries read before it stay in
                    // the list.
                    for (JsonElement e : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonArray()) {
                        JsonObject o = e.getAsJsonObject();
                        String itemId = o.get("item").getAsString();
                        // Defaults: aantal 1, max 0 (unlimited), and a name key built from the
                        // item id, e.g. "minecraft:paper" becomes "item.minecraft.paper".
                        int aantal = o.has("aantal") ? o.get("aantal").getAsInt() : 1;
                        j.add(new Aanbod(
                                o.get("id").getAsString(), o.get("groep").getAsString(),
                                () -> {
                                    // The item is looked up on every call, so an item registered
                                    // after loading still shows up.
                                    net.minecraft.world.item.Item it = item(itemId);
                                    return it == null ? ItemStack.EMPTY : new ItemStack(it, aantal);
                                },
                                Component.translatable(o.has("naam") ? o.get("naam").getAsString() : "item." + itemId.replace(':', '.')),
                                o.has("uitleg") ? Component.translatable(o.get("uitleg").getAsString()) : Component.empty(),
                                o.get("prijs").getAsInt(),
                                o.has("max") ? o.get("max").getAsInt() : 0,
                                (p, a) -> {
                                    net.minecraft.world.item.Item it = item(itemId);
                                    return it != null && DroomWinkel.geef(p, new ItemStack(it, aantal));
                                }));
                    }
                }
            } catch (Exception ex) {
                LOGGER.error("Droomwinkel: data/guhs/dromen/winkel.json could not be read", ex);
            }
            // Cached even after a read error, so the error is logged once until vergeetJson.
            json = j;
        }
        return j;
    }

    /** Alle bedden (data/guhs/tags/item/droomwinkel/bedden.json). Voeg er zelf eentje toe in de tag. */
    public static final net.minecraft.tags.TagKey<net.minecraft.world.item.Item> BEDDEN =
            net.minecraft.tags.TagKey.create(net.minecraft.core.registries.Registries.ITEM,
                    net.minecraft.resources.Identifier.fromNamespaceAndPath("guhs", "droomwinkel/bedden"));

    static final int BED_PRIJS = 10;

    private static List<Aanbod> bedden() {
        List<Aanbod> uit = new ArrayList<>();
        for (var holder : net.minecraft.core.registries.BuiltInRegistries.ITEM.getTagOrEmpty(BEDDEN)) {
            net.minecraft.world.item.Item it = holder.value();
            // Only the path is used, e.g. "minecraft:red_bed" gives offer id "bed_red_bed".
            String id = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(it).getPath();
            // Beds are rebuilt from the tag on every call, so a tag reload changes the offer
            // without a restart.
            uit.add(new Aanbod("bed_" + id, "bedden", () -> new ItemStack(it), it.getName(new ItemStack(it)),
                    Component.translatable("gui.guhs.droomwinkel.bed.uitleg"), BED_PRIJS, 0,
                    (p, a) -> geef(p, new ItemStack(it))));
        }
        return uit;
    }

    /** Het hele aanbod, in de vaste groepen-volgorde. */
    public static List<Aanbod> alle() {
        List<Aanbod> uit = new ArrayList<>();
        List<Aanbod> bedden = bedden();
        for (String g : GROEPEN) {
            // Within a group, json offers come first, then code offers, then beds. Offers whose
            // group is not in GROEPEN never appear. Beds skip the existence check because tag
            // members are existing items.
            for (Aanbod a : json()) if (a.groep().equals(g) && bestaat(a)) uit.add(a);
            for (Aanbod a : JAVA.values()) if (a.groep().equals(g) && bestaat(a)) uit.add(a);
            for (Aanbod a : bedden) if (a.groep().equals(g)) uit.add(a);
        }
        return uit;
    }

    /** Een offer waarvan het item (nog) niet bestaat, laten we overslaan — met eenmalig een nitje in het log. */
    private static boolean bestaat(Aanbod a) {
        // This builds the icon stack, so for the knuffel it creates a full item. The set is
        // guarded by a lock because HashSet is not synchronized. Each id is warned about only
        // once.
        if (!a.icoon().get().isEmpty()) return true;
        synchronized (GEWAARSCHUWD) {
            if (GEWAARSCHUWD.add(a.id())) {
                LOGGER.warn("Droomwinkel: offer '{}' skipped, its item does not exist (yet)", a.id());
            }
        }
        return false;
    }

    /** Het aanbod-stuk met deze id, of null. */
    @Nullable
    public static Aanbod van(String id) {
        // This rebuilds the whole offer list on every lookup.
        for (Aanbod a : alle()) if (a.id().equals(id)) return a;
        return null;
    }

    /** Hoeveel droomzand iemand bij zich heeft (zandblokken tellen negen). */
    public static int saldo(Player p) {
        int n = 0;
        net.minecraft.world.entity.player.Inventory inv = p.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (s.is(nl.qualero.guhs.feature.droomblokken.DroomblokkenFeature.DROOMZAND.get())) {
                n += s.getCount();
            } else if (s.is(nl.qualero.guhs.feature.droomblokken.DroomblokkenFeature.DROOMZANDBLOK.get().asItem())) {
                // Example: 2 blocks and 5 loose sand give a balance of 23.
                n += s.getCount() * 9;
            }
        }
        return n;
    }

    /** Betaalt prijs in droomzand — blokken worden omgewisseld. Geeft false als het niet genoeg is. */
    static boolean betaal(ServerPlayer p, int prijs) {
        // The balance is checked up front, so a purchase never takes partial payment.
        if (saldo(p) < prijs) return false;
        int nog = prijs;
        net.minecraft.world.entity.player.Inventory inv = p.getInventory();
        // Loose sand is taken first. Blocks are only broken for the remainder.
        for (int i = 0; i < inv.getContainerSize() && nog > 0; i++) {
            ItemStack s = inv.getItem(i);
            if (s.is(nl.qualero.guhs.feature.droomblokken.DroomblokkenFeature.DROOMZAND.get())) {
                int neem = Math.min(nog, s.getCount());
                s.shrink(neem);
                nog -= neem;
            }
        }
        for (int i = 0; i < inv.getContainerSize() && nog > 0; i++) {
            ItemStack s = inv.getItem(i);
            while (nog > 0 && !s.isEmpty()
                    && s.is(nl.qualero.guhs.feature.droomblokken.DroomblokkenFeature.DROOMZANDBLOK.get().asItem())) {
                s.shrink(1);
                // Each block covers up to 9, and the rest comes back as sand. Example: with 12
                // left, the first block leaves 3 to pay, and the second returns 6 sand.
                int wissel = 9 - Math.min(9, nog);
                nog -= Math.min(9, nog);
                if (wissel > 0) Minigames.give(p, new ItemStack(nl.qualero.guhs.feature.droomblokken.DroomblokkenFeature.DROOMZAND.get(), wissel));
            }
        }
        // Marks the inventory changed after the stacks were shrunk in place.
        inv.setChanged();
        return true;
    }

    /** Hoe vaak dit stuk al gekocht is. */
    public static int gekocht(Player p, String id) {
        return GuhQuests.saved(p).getCompoundOrEmpty(GEKOCHT).getIntOr(id, 0);
    }

    /** Kan het kopen — en wat staat nog in de weg? */
    public static Uitkomst kan(Player p, @Nullable Aanbod a) {
        if (a == null) return Uitkomst.ONBEKEND;
        // A max of 0 or less means no limit.
        if (a.max() > 0 && gekocht(p, a.id()) >= a.max()) return Uitkomst.MAX;
        if (saldo(p) < a.prijs()) return Uitkomst.TE_DUUR;
        return Uitkomst.OK;
    }

    /** Koop: betalen, leveren, het aantal aankopen bijwerken. Geeft het resultaat. */
    public static Uitkomst koop(ServerPlayer p, String id) {
        Aanbod a = van(id);
        Uitkomst u = kan(p, a);
        if (u != Uitkomst.OK) return u;
        // betaal checks the balance again and takes nothing if it falls short.
        if (!betaal(p, a.prijs())) return Uitkomst.TE_DUUR;
        // The refund is always loose sand, even if blocks were spent.
        if (!a.lever().apply(p, a)) {
            // Niet geleverd (bv. item niet geladen) → het geld terug, anders is het droomzand weg.
            Minigames.give(p, new ItemStack(
                    nl.qualero.guhs.feature.droomblokken.DroomblokkenFeature.DROOMZAND.get(), a.prijs()));
            return Uitkomst.MISLUKT;
        }
        CompoundTag saved = GuhQuests.saved(p);
        // The tag is put back explicitly, so the count is kept even if it was freshly created. It
        // is only raised after delivery succeeded.
        CompoundTag g = saved.getCompoundOrEmpty(GEKOCHT);
        g.putInt(a.id(), g.getIntOr(a.id(), 0) + 1);
        saved.put(GEKOCHT, g);
        GuhAdvancements.grant(p, "droomwinkel_gekocht");
        p.level().playSound(null, p.blockPosition(),
                net.minecraft.sounds.SoundEvents.AMETHYST_BLOCK_CHIME,
                net.minecraft.sounds.SoundSource.PLAYERS, 0.8F, 1.3F);
        return Uitkomst.OK;
    }

    /** Levert het, netjes. Geeft false (niet geleverd) bij een leeg / niet-bestaand item. */
    static boolean geef(ServerPlayer p, ItemStack s) {
        // Returning false makes koop refund the payment.
        if (s.isEmpty()) return false;
        Minigames.give(p, s);
        return true;
    }

    /** Opent de winkel voor de speler. */
    public static void open(ServerPlayer p) {
        ModNetworking.sendTo(p, new DroomWinkelPayloads.Open(stand(p, null)));
    }

    /** De stand voor de speler: saldo, een eventuele melding en het hele aanbod. */
    static CompoundTag stand(ServerPlayer p, @Nullable Component melding) {
        CompoundTag t = new CompoundTag();
        t.putInt("Saldo", saldo(p));
        if (melding != null) nl.qualero.guhs.taal.Tekst.put(t, "Melding", melding);
        net.minecraft.nbt.ListTag lijst = new net.minecraft.nbt.ListTag();
        for (Aanbod a : alle()) {
            CompoundTag e = new CompoundTag();
            e.putString("Id", a.id());
            e.putString("Groep", a.groep());
            nl.qualero.guhs.taal.Tekst.put(e, "Naam", a.naam());
            nl.qualero.guhs.taal.Tekst.put(e, "Uitleg", a.uitleg());
            e.put("Icoon", nl.qualero.guhs.storage.Nbt.saveStack(p.registryAccess(), a.icoon().get()));
            e.putInt("Prijs", a.prijs());
            e.putInt("Gekocht", gekocht(p, a.id()));
            e.putInt("Max", a.max());
            // The client receives the enum ordinal, so reordering Uitkomst changes what every
            // stored value means.
            e.putInt("Kan", kan(p, a).ordinal());
            lijst.add(e);
        }
        t.put("Aanbod", lijst);
        return t;
    }

    /** Koopt vanuit het scherm en zet de nieuwe stand naar dezelfde speler. */
    static void opKoop(ServerPlayer p, String id) {
        // Looked up before buying, only for the name. It is non-null whenever the outcome is OK.
        Aanbod a = van(id);
        Uitkomst u = koop(p, id);
        Component melding = u == Uitkomst.OK
                ? Component.translatable("gui.guhs.droomwinkel.gekocht", a.naam()).withStyle(net.minecraft.ChatFormatting.LIGHT_PURPLE)
                : Component.translatable("gui.guhs.droomwinkel.nee." + u.name().toLowerCase(java.util.Locale.ROOT))
                        .withStyle(net.minecraft.ChatFormatting.GOLD);
        ModNetworking.sendTo(p, new DroomWinkelPayloads.Open(stand(p, melding)));
    }

    /** Vergeet het geladen json-aanbod; bij de volgende vraag wordt het opnieuw gelezen. */
    static void vergeetJson() {
        // The warning set is not cleared, so offers that were already reported stay silent after a
        // reload.
        json = null;
    }

    /** Een stuk papier. */
    static ItemStack papier() {
        return new ItemStack(Items.PAPER);
    }
}
