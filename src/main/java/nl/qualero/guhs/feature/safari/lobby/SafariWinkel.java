package nl.qualero.guhs.feature.safari.lobby;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;

import nl.qualero.guhs.feature.Minigames;
import nl.qualero.guhs.feature.guhpixel.Klok;
import nl.qualero.guhs.feature.safari.ParkData;
import nl.qualero.guhs.feature.safari.Safari;
import nl.qualero.guhs.feature.safari.kern.SafariMunten;
import nl.qualero.guhs.feature.safari.kern.SafariSpeler;
import nl.qualero.guhs.network.ModNetworking;
import nl.qualero.guhs.storage.Nbt;
import nl.qualero.guhs.taal.Tekst;

import org.slf4j.Logger;

/**
 * De <b>safari giftshop</b>: een registry van aanbod — vast aanbod uit Java ([registreerVast]), regels
 * uit winkel.json en een bord per gefotografeerde soort — te koop tegen safarimunten.
 *
 * <p>Aankopen worden per speler geteld in een quest-waarde, zodat een maximum ook na herstarten geldt.
 */
public final class SafariWinkel {

    private static final Logger LOGGER = LogUtils.getLogger();

    private SafariWinkel() {}

    /**
     * De bakken, op vaste volgorde: wat bij elkaar hoort komt bij elkaar. Aanbod buiten deze groepen
     * komt achteraan.
     */
    public static final List<String> GROEPEN =
            List.of("kleding", "borden", "blokken", "kunst", "voer", "speelgoed", "blauwdrukken");

    /** Wat je voor een bord betaalt, per bordklasse van de soort. */
    public static final Map<String, Integer> BORD_PRIJS = Map.of("gewoon", 100, "middel", 175, "zeldzaam", 300);

    /**
     * Soort → bord-stack: het verblijfsbord van de soort, anders het algemene, anders leeg. Vervangbaar.
     */
    public static volatile Function<String, ItemStack> borden =
            soort -> {
                // First the sign of the species itself, then the general sign, otherwise an empty
                // stack.
                var i = item("guhs:verblijfsbord_" + soort);
                if (i == null) {
                    i = item("guhs:verblijfsbord");
                }
                return i == null ? ItemStack.EMPTY : new ItemStack(i);
            };

    /** soort → bordklasse — uit soorten.json, geladen bij het eerste gebruik. */
    private static Map<String, String> bordKlassen;

    /** Eén aanbod in de winkel — registry, bootstrap en JSON-regels gebruiken allemaal deze vorm. */
    public record Aanbod(
            String id,
            String groep,
            Supplier<ItemStack> icoon,
            Component naam,
            Component uitleg,
            int prijs,
            int max,
            /**
             * null = koopbaar, anders de reden waarom niet, als tekst.
             */
            BiFunction<MinecraftServer, UUID, Component> eis,
            /** Levert uit; false = mislukt (dan kost het niks). */
            BiFunction<ServerPlayer, Aanbod, Boolean> lever) {}

    /* ------------------------------------------------------------------ registry */

    private static final Map<String, Aanbod> JAVA = new LinkedHashMap<>();

    /**
     * Begin een aanbod ([aanbod] → [Bouwer]).
     */
    public static Bouwer aanbod(String id) {
        return new Bouwer(id);
    }

    /**
     * Bouwt één [Aanbod]; elk veld heeft een standaardwaarde.
     */
    public static final class Bouwer {
        private final String id;
        private String groep = "kleding";
        private Supplier<ItemStack> icoon = () -> new ItemStack(Items.PAPER);
        private Component naam;
        private Component uitleg = Component.empty();
        private int prijs;
        private int max;
        /**
         * Defaults: no requirement, and a lever that fails. An offer registered without lever
         * always returns MISLUKT and costs nothing.
         */
        private BiFunction<MinecraftServer, UUID, Component> eis = (s, u) -> null;
        private BiFunction<ServerPlayer, Aanbod, Boolean> lever = (p, a) -> false;

        private Bouwer(String id) {
            this.id = id;
            // The name defaults to the id as literal text.
            this.naam = Component.literal(id);
        }

        /** In welke bak het komt (zie [GROEPEN]). */
        public Bouwer groep(String g) {
            this.groep = g;
            return this;
        }

        public Bouwer icoon(Supplier<ItemStack> i) {
            this.icoon = i;
            return this;
        }

        public Bouwer naam(Component n) {
            this.naam = n;
            return this;
        }

        public Bouwer uitleg(Component u) {
            this.uitleg = u;
            return this;
        }

        public Bouwer prijs(int p) {
            this.prijs = p;
            return this;
        }

        /**
         * Hoe vaak per speler te kopen. 0 = onbeperkt.
         */
        public Bouwer max(int m) {
            this.max = m;
            return this;
        }

        public Bouwer eis(BiFunction<MinecraftServer, UUID, Component> e) {
            this.eis = e;
            return this;
        }

        public Bouwer lever(BiFunction<ServerPlayer, Aanbod, Boolean> l) {
            this.lever = l;
            return this;
        }

        /**
         * Zet hem in de registry.
         */
        public Aanbod registreer() {
            var a = new Aanbod(id, groep, icoon, naam, uitleg, prijs, max, eis, lever);
            // A second registration with the same id replaces the first but keeps its original
            // position.
            JAVA.put(id, a);
            return a;
        }
    }

    /**
     * Het vaste aanbod uit Java: het aaihoekvoer.
     */
    static void registreerVast() {
        // Each vegetable costs 2 coins and delivers 4 items. Calling this again re-registers the
        // same ids.
        aanbod("voer_komkommer")
                .groep("voer")
                .icoon(() -> new ItemStack(LobbyItems.KOMKOMMER.get()))
                .naam(Component.translatable("item.guhs.safari_komkommer"))
                .uitleg(Component.translatable("gui.guhs.safari.winkel.aaihoekvoer"))
                .prijs(2)
                .lever((p, a) -> geef(p, new ItemStack(LobbyItems.KOMKOMMER.get(), 4)))
                .registreer();
        aanbod("voer_paprika")
                .groep("voer")
                .icoon(() -> new ItemStack(LobbyItems.PAPRIKA.get()))
                .naam(Component.translatable("item.guhs.safari_paprika"))
                .uitleg(Component.translatable("gui.guhs.safari.winkel.aaihoekvoer"))
                .prijs(2)
                .lever((p, a) -> geef(p, new ItemStack(LobbyItems.PAPRIKA.get(), 4)))
                .registreer();
    }

    @Nullable
    static Item item(String id) {
        var rl = Identifier.tryParse(id);
        // Unknown or unparseable ids give null rather than whatever the registry returns for a
        // missing key.
        return rl != null && BuiltInRegistries.ITEM.containsKey(rl) ? BuiltInRegistries.ITEM.getValue(rl) : null;
    }

    /* ------------------------------------------------------------------ de JSON-regels */

    private static volatile List<Aanbod> json;

    /**
     * winkel.json, één keer ingelezen bij het eerste gebruik.
     */
    private static List<Aanbod> json() {
        // The volatile field is read once. Two threads may both parse the file, but each publishes
        // a complete list and the last one stays.
        var j = json;
        if (j == null) {
            j = new ArrayList<>();
            try (var in = SafariWinkel.class.getResourceAsStream("/data/guhs/safari/winkel.json")) {
                if (in != null) {
                    for (var e :
                            JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                                    .getAsJsonArray()) {
                        var o = e.getAsJsonObject();
                        var itemId = o.get("item").getAsString();
                        // Defaults: aantal 1, max 0 (unlimited), no uitleg. A missing "id",
                        // "item", "groep" or "prijs" throws and ends the loop.
                        int aantal = o.has("aantal") ? o.get("aantal").getAsInt() : 1;
                        var groep = o.get("groep").getAsString();
                        j.add(new Aanbod(
                                o.get("id").getAsString(),
                                groep,
                                () -> {
                                    // The item is looked up on each call rather than at load time,
                                    // so the list can be read before the registry is complete.
                                    var it = item(itemId);
                                    return it == null ? ItemStack.EMPTY : new ItemStack(it, aantal);
                                },
                                Component.translatable(
                                        o.has("naam")
                                                ? o.get("naam").getAsString()
                                                : "item." + itemId.replace(':', '.')),
                                o.has("uitleg")
                                        ? Component.translatable(o.get("uitleg").getAsString())
                                        : Component.empty(),
                                o.get("prijs").getAsInt(),
                                o.has("max") ? o.get("max").getAsInt() : 0,
                                eis(o.has("eis") ? o.getAsJsonObject("eis") : null),
                                (p, a) -> {
                                    var it = item(itemId);
                                    return it != null && geef(p, new ItemStack(it, aantal));
                                }));
                    }
                }
            } catch (Exception e) {
                LOGGER.error("Safari giftshop: could not read winkel.json", e);
            }
            json = j;
        }
        return j;
    }

    /**
     * Zet een eis uit JSON ("dex" = aantal gefotografeerde soorten, "zone" = complete zone) om naar een
     * controle; geen eis = altijd koopbaar.
     */
    public static BiFunction<MinecraftServer, UUID, Component> eis(@Nullable JsonObject e) {
        if (e == null) {
            return (s, u) -> null;
        }
        // A missing or zero "dex" means there is no count requirement. A missing "zone" means
        // there is no zone requirement.
        int dex = e.has("dex") ? e.get("dex").getAsInt() : 0;
        var zone = e.has("zone") ? e.get("zone").getAsString() : null;
        return (server, speler) -> {
            // The dex check comes first, so its message wins when both requirements fail.
            if (dex > 0) {
                // Only photographed species that pass SafariSpeler.telt count.
                int heeft = (int)
                        SafariSpeler.gefotografeerd(server, speler).stream()
                                .filter(SafariSpeler::telt)
                                .count();
                if (heeft < dex) {
                    return Component.translatable("gui.guhs.safari.winkel.eis.dex", dex, heeft);
                }
            }
            if (zone != null && !SafariSpeler.zoneCompleet(server, speler, zone)) {
                return Component.translatable("gui.guhs.safari.winkel.eis.zone", Component.translatable("biome.guhs.safari_" + zone));
            }
            return null;
        };
    }

    /**
     * soort → bordklasse, uit soorten.json (het veldje "bord"; geen veldje = geen bord te koop). Eén keer ingelezen.
     */
    static synchronized Map<String, String> bordKlassen() {
        // Loaded once under the class lock. A failed or missing file leaves an empty or partial
        // map, which stays for the rest of the run.
        if (bordKlassen == null) {
            var m = new HashMap<String, String>();
            try (var in = SafariWinkel.class.getResourceAsStream("/data/guhs/safari/soorten.json")) {
                if (in != null) {
                    var o = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                            .getAsJsonObject();
                    for (var e : o.entrySet()) {
                        var b = e.getValue().getAsJsonObject().get("bord");
                        // A species without a "bord" field, or with null, gets no sign to buy.
                        if (b != null && !b.isJsonNull()) {
                            // Lowercased so that the class matches the keys of BORD_PRIJS
                            // regardless of its case in the file.
                            m.put(e.getKey(), b.getAsString().toLowerCase(java.util.Locale.ROOT));
                        }
                    }
                }
            } catch (Exception e) {
                LOGGER.error("Safari giftshop: could not read soorten.json", e);
            }
            bordKlassen = m;
        }
        return bordKlassen;
    }

    /**
     * De borden: per gefotografeerde soort met een bordklasse één bord, geprijsd op die klasse.
     */
    private static List<Aanbod> borden(MinecraftServer server, UUID speler) {
        var uit = new ArrayList<Aanbod>();
        var dex = SafariSpeler.gefotografeerd(server, speler);
        for (String soort : ParkData.get().soorten.keySet()) {
            var klas = bordKlassen().get(soort);
            // Only species that have a sign class and have been photographed by this player.
            if (klas == null || !dex.contains(soort)) continue;
            // An unknown class costs 175.
            int prijs = BORD_PRIJS.getOrDefault(klas, 175);
            uit.add(new Aanbod(
                    "bord_" + soort,
                    "borden",
                    () -> {
                        var s = borden.apply(soort);
                        // Without a sign item, the icon falls back to an oak sign. The eis then
                        // blocks the purchase with "binnenkort".
                        return s.isEmpty() ? new ItemStack(Items.OAK_SIGN) : s;
                    },
                    Component.translatable("gui.guhs.safari.winkel.bord", Component.translatable("entity.guhs.safari." + soort)),
                    Component.translatable("gui.guhs.safari.winkel.bord.uitleg." + klas),
                    prijs,
                    0,
                    (s, u) -> {
                        if (borden.apply(soort).isEmpty()) {
                            return Component.translatable("gui.guhs.safari.winkel.binnenkort");
                        }
                        if (!SafariSpeler.kanBordKopen(s, u, soort)) {
                            long ms = SafariSpeler.bordVrijOp(s, u, soort) - Klok.nu();
                            // Rounds the remaining wait up to whole hours, with at least 1. For
                            // example, 90 minutes (5_400_000 ms) becomes 2 hours, and 30 seconds
                            // becomes 1. A time already passed (ms ≤ 0) also shows as 1 hour.
                            long uren = Math.max(1, (ms + 3_599_999) / 3_600_000);
                            // From 24 hours on, days are rounded up too. For example, 24 hours
                            // shows as 1 day and 25 hours as (25 + 23) / 24 = 2 days.
                            return uren >= 24
                                    ? Component.translatable("gui.guhs.safari.winkel.bord.wacht_dagen", (uren + 23) / 24)
                                    : Component.translatable("gui.guhs.safari.winkel.bord.wacht_uren", uren);
                        }
                        return null;
                    },
                    (p, a) -> {
                        var s = borden.apply(soort);
                        if (s.isEmpty()) return false;
                        if (p != null) geef(p, s);
                        // Records the purchase for the server and player from this call, not from
                        // p. This lets it work without an online player, even though nothing is
                        // handed out then.
                        SafariSpeler.bordGekocht(server, speler, soort);
                        return true;
                    }));
        }
        return uit;
    }

    /* ------------------------------------------------------------------ de aanbodlijst */

    /**
     * Alles wat te koop is: het vaste aanbod (Java), dan de JSON-regels waarvan het item bestaat, dan de
     * borden — gesorteerd op groep.
     */
    public static List<Aanbod> alle(MinecraftServer server, UUID speler) {
        var alles = new ArrayList<>(JAVA.values());
        for (var a : json()) {
            // A JSON line whose item is not in the registry gets an empty icon and is left out.
            // Because of this, van cannot find it and koop reports it as ONBEKEND.
            if (!a.icoon().get().isEmpty()) {
                alles.add(a);
            }
        }
        alles.addAll(borden(server, speler));
        // de bakken op vaste volgorde: wat bij elkaar hoort komt bij elkaar
        var uit = new ArrayList<Aanbod>();
        // Keeps the insertion order within each group: Java first, then JSON, then the signs.
        for (var g : GROEPEN) alles.stream().filter(a -> a.groep().equals(g)).forEach(uit::add);
        // Offers with a group outside GROEPEN go last, in their original order.
        alles.stream().filter(a -> !GROEPEN.contains(a.groep())).forEach(uit::add);
        return uit;
    }

    @Nullable
    public static Aanbod van(MinecraftServer server, UUID speler, String id) {
        // The whole list is rebuilt on every call. With a duplicate id, the first one in the
        // sorted list wins.
        for (var a : alle(server, speler)) {
            if (a.id().equals(id)) {
                return a;
            }
        }
        return null;
    }

    /* ------------------------------------------------------------------ stand & kopen */

    /** Voorvoegsel van de quest-sleutel die de aankopen per aanbod telt. */
    private static final String GEKOCHT = "winkel:";

    public static int gekocht(MinecraftServer server, UUID speler, String id) {
        try {
            var v = SafariSpeler.quest(server, speler, GEKOCHT + id);
            return v == null || v.isEmpty() ? 0 : Integer.parseInt(v);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Uitkomst van een (mogelijke) aankoop: OK, of de reden waarom niet.
     */
    public enum Uitkomst {
        /**
         * The ordinal goes into the stand as "Kan". Inserting or reordering constants changes the
         * numbers the window receives.
         */
        OK,
        ONBEKEND,
        NIET_HIER,
        MAX,
        EIS,
        TE_DUUR,
        MISLUKT
    }

    /**
     * The order of the checks decides which reason is reported.
     */
    public static Uitkomst kan(MinecraftServer server, UUID speler, @Nullable ServerPlayer p, @Nullable Aanbod a) {
        if (a == null) return Uitkomst.ONBEKEND;
        // een aanwezige speler kan alleen kopen als hij in de safari is
        if (p != null && !Safari.in(p)) return Uitkomst.NIET_HIER;
        if (a.max() > 0 && gekocht(server, speler, a.id()) >= a.max()) return Uitkomst.MAX;
        if (a.eis().apply(server, speler) != null) return Uitkomst.EIS;
        if (!SafariMunten.kan(server, speler, a.prijs())) return Uitkomst.TE_DUUR;
        return Uitkomst.OK;
    }

    /**
     * Koopt [id] voor [speler]: levert uit, neemt de munten en telt de aankoop op in de quest "winkel:<id>".
     */
    public static Uitkomst koop(MinecraftServer server, UUID speler, @Nullable ServerPlayer p, String id) {
        // a may be null here. kan then returns ONBEKEND before a is used.
        var a = van(server, speler, id);
        var u = kan(server, speler, p, a);
        if (u != Uitkomst.OK) {
            return u;
        }
        // Delivery comes before payment. When lever returns false, no coins are taken and the
        // counter stays unchanged.
        if (!a.lever().apply(p, a)) {
            return Uitkomst.MISLUKT;
        }
        // Coins are only taken after a successful delivery.
        SafariMunten.neem(server, speler, a.prijs());
        // Reads the stored count, adds 1 and writes it back as text. A missing or unparseable
        // value counts as 0, so the next purchase is stored as 1.
        SafariSpeler.zetQuest(server, speler, GEKOCHT + id, Integer.toString(gekocht(server, speler, id) + 1));
        if (p != null) {
            // The null player makes the sound audible to everyone nearby, the buyer included.
            p.level().playSound(null, p.blockPosition(), SoundEvents.VILLAGER_YES, SoundSource.NEUTRAL, 0.6f, 1.2f);
        }
        return Uitkomst.OK;
    }

    /**
     * Geeft het item via Minigames.give (als er een speler is) en meldt altijd "gelukt".
     */
    static boolean geef(@Nullable ServerPlayer p, ItemStack s) {
        // Without a player nothing is given, yet the purchase still counts as delivered.
        if (p != null) Minigames.give(p, s);
        return true;
    }

    /* ------------------------------------------------------------------ venster ↔ stand */

    /**
     * Opent de winkel voor [p] (altijd vers de stand).
     */
    public static void open(ServerPlayer p) {
        ModNetworking.sendTo(p, new LobbyPayloads.WinkelOpen(stand(p, null)));
    }

    /**
     * De stand als tag: saldo, een eventuele melding, en per aanbod naam, uitleg, icoon, prijs, teller,
     * maximum, of het kan en een eventuele eis.
     */
    static CompoundTag stand(ServerPlayer p, @Nullable Component melding) {
        var server = p.level().getServer();
        var id = p.getUUID();
        var t = new CompoundTag();
        t.putInt("Saldo", SafariMunten.saldo(p));
        if (melding != null) {
            Tekst.put(t, "Melding", melding);
        }
        var lijst = new ListTag();
        for (var a : alle(server, id)) {
            var e = new CompoundTag();
            e.putString("Id", a.id());
            e.putString("Groep", a.groep());
            Tekst.put(e, "Naam", a.naam());
            Tekst.put(e, "Uitleg", a.uitleg());
            e.put("Icoon", Nbt.saveStack(p.registryAccess(), a.icoon().get()));
            e.putInt("Prijs", a.prijs());
            e.putInt("Gekocht", gekocht(server, id, a.id()));
            e.putInt("Max", a.max());
            // The eis is evaluated again for its text. The text is sent even when another reason
            // already blocks the purchase.
            var u = kan(server, id, p, a);
            e.putInt("Kan", u.ordinal());
            var eis = a.eis().apply(server, id);
            if (eis != null) {
                Tekst.put(e, "Eis", eis);
            }
            lijst.add(e);
        }
        t.put("Aanbod", lijst);
        return t;
    }

    /**
     * Kopen (server) + opnieuw stand sturen — de uitkomst staat ín de stand als melding.
     */
    static void opKoop(ServerPlayer p, String id) {
        var server = p.level().getServer();
        // Looked up before buying so the name is available for the message. It is null only when
        // koop returns ONBEKEND.
        var a = van(server, p.getUUID(), id);
        var u = koop(server, p.getUUID(), p, id);
        var melding = switch (u) {
            case OK -> Component.translatable("gui.guhs.safari.winkel.gekocht", a.naam()).withStyle(ChatFormatting.GREEN);
            case EIS -> {
                var eis = a == null ? null : a.eis().apply(server, p.getUUID());
                // copy() gives a MutableComponent that can be styled without changing the one the
                // eis returned.
                yield (eis == null ? Component.translatable("gui.guhs.safari.winkel.nee.eis") : eis.copy()).withStyle(ChatFormatting.GOLD);
            }
            // The constant name becomes part of the translation key, for example
            // "gui.guhs.safari.winkel.nee.te_duur". Renaming a constant therefore needs a new key.
            default -> Component.translatable("gui.guhs.safari.winkel.nee." + u.name().toLowerCase(java.util.Locale.ROOT))
                    .withStyle(ChatFormatting.GOLD);
        };
        ModNetworking.sendTo(p, new LobbyPayloads.WinkelOpen(stand(p, melding)));
    }

    /**
     * Haalt een vast aanbod weer uit de registry.
     */
    static void vergeet(String id) {
        // Only removes Java offers; JSON lines and signs are not in this map.
        JAVA.remove(id);
    }
}
