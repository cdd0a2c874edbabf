package nl.qualero.guhs.feature.vadsrijk.vitrine;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.feature.vadsrijk.economie.RijdierSoort;
import nl.qualero.guhs.feature.vadsrijk.economie.Rijdieren;
import nl.qualero.guhs.feature.vadsrijk.huisdieren.Huisdier;
import nl.qualero.guhs.feature.vadsrijk.huisdieren.Huisdieren;
import nl.qualero.guhs.feature.vadsrijk.huizen.Kwartier;
import nl.qualero.guhs.feature.vadsrijk.kern.SpelerData;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.VadsrijkCommando;
import nl.qualero.guhs.feature.vadsrijk.kern.klasse.Klassen;
import nl.qualero.guhs.feature.vadsrijk.klassen.spec.Spec;
import nl.qualero.guhs.feature.vadsrijk.klassen.spec.Specs;
import nl.qualero.guhs.feature.vadsrijk.npc.Quest;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.feature.vadsrijk.npc.Quests;
import nl.qualero.guhs.feature.vadsrijk.rijdier.Aankleden;
import nl.qualero.guhs.feature.vadsrijk.voltooiing.ZoneBoeken;
import nl.qualero.guhs.feature.vadsrijk.zonepoort.ZonePoort;
import nl.qualero.guhs.registry.ModCreativeTabs;
import nl.qualero.guhs.world.TikWacht;

/**
 * De vitrine: een neerzetbaar blok buiten Het Vadsrijk dat de voortgang van de
 * eigenaar toont: klasse, level, gehaalde zones, raid-clears, de datum van de
 * eerste klaargespeelde zone en zijn mooiste rijdier of huisdier.
 */
public final class Vitrine {

    private Vitrine() {
    }

    public static final String ID = "vr_vitrine";
    public static final String K = "vadsrijk.vitrine.";
    public static final String SLICE = "vitrine";

    /** Ververs-interval in ticks (5 s). */
    public static final int VERVERS = 100;
    /** Zo vaak (ticks) wordt er naar "eerste zone gehaald" gekeken. */
    static final int EERSTE_CHECK = 600;

    /** Testhaakjes.
     * TEST_OFFLINE = UUID's die voor de vitrine als "offline" tellen.
     * TEST_RIJK = een level dat voor de plaatsregel als Het Vadsrijk telt.
     * Concurrent + volatile, omdat tests op andere threads kunnen lopen. */
    public static final Set<UUID> TEST_OFFLINE = ConcurrentHashMap.newKeySet();
    public static volatile @Nullable Level TEST_RIJK;

    // ---- registraties ----
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("guhs");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "guhs");

    public static final DeferredBlock<VitrineBlock> BLOK = BLOCKS.registerBlock(ID, VitrineBlock::new,
            () -> BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_PINK)
                    .strength(1.5f, 6f)
                    .sound(SoundType.GLASS)
                    .noOcclusion()
                    // Het blok geeft zelf licht.
                    .lightLevel(s -> 6));
    public static final DeferredItem<VitrineBlock.VitrineItem> ITEM = ITEMS.registerItem(ID,
            p -> new VitrineBlock.VitrineItem(BLOK.get(), p),
            () -> new Item.Properties().stacksTo(1).rarity(Rarity.EPIC));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<VitrineBlockEntity>> BE =
            BLOCK_ENTITIES.register(ID, () -> new BlockEntityType<>(
                    VitrineBlockEntity::new, BLOK.get()));

    /** Hoofdquests per zone (zonder raid), in Quests.alle()-volgorde. Per zone 1..6
     * (index 0 leeg); lui gevuld. Zolang de quests nog niet geladen zijn blijft de
     * cache leeg, zodat een latere aanroep opnieuw opbouwt. */
    private static volatile List<List<String>> hoofd;

    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITIES.register(modBus);

        // De vitrine in de eigen creative-tab.
        modBus.addListener((BuildCreativeModeTabContentsEvent e) -> {
            // ResourceKeys are interned, so comparing them with == is enough here.
            if (e.getTabKey() == ModCreativeTabs.GUHS_TAB.getKey()) {
                e.accept(new ItemStack(ITEM.get()));
            }
        });

        // Legt de datum van de eerste klaargespeelde zone vast.
        TikWacht.post("Vitrine:117", e -> eersteCheck(e.getServer()));

        // Commands are registered on the NeoForge game bus, not on the mod bus.
        NeoForge.EVENT_BUS.addListener(Vitrine::commando);
    }

    // ============ de plaatsregel ============

    /** Mag de vitrine HIER staan? Niet in Het Vadsrijk, niet in TEST_RIJK en niet
     * in de Kwartier-dimensie. */
    public static boolean magHier(@Nullable Level level) {
        // The null check comes first, so the later checks never see a null level.
        return level != null
                && level != TEST_RIJK
                && !Vadsrijk.in(level)
                && level.dimension() != Kwartier.DIM;
    }

    // ============ de foto ============

    /** De hoofdquest-ids per zone (zonder raid). Een lege zone telt niet als klaar. */
    static List<List<String>> hoofdQuests() {
        // The volatile field is read once into a local, so one call works on a single list. Two
        // calls that build at the same time each make their own list, so the only cost is repeated
        // work.
        List<List<String>> h = hoofd;
        if (h == null || h.isEmpty()) {
            h = new ArrayList<>();
            // Seven lists, with index 0 left empty, so a zone number can be used as the index
            // directly.
            for (int z = 0; z <= 6; z++) h.add(new ArrayList<>());
            for (Quest q : Quests.alle().values()) {
                // Raid quests are left out, so they never decide whether a zone counts as
                // finished.
                if (!q.hoofd() || q.id().startsWith("z6raid")
                        || q.id().startsWith("z7raid") || q.id().startsWith("z8raid")) continue;
                int z = ZoneBoeken.zoneVan(q.id());
                if (z >= 1 && z <= 6) h.get(z).add(q.id());
            }
            // Pas cachen als zone 1 quests heeft; anders opnieuw opbouwen bij
            // een latere aanroep.
            if (!h.get(1).isEmpty()) hoofd = h;
        }
        return h;
    }

    /** Zone z klaar = alle hoofdquests van die zone klaar. */
    public static boolean zoneKlaar(ServerPlayer p, int zone) {
        // The index is clamped before the lookup so get() cannot go out of range. A zone below 1
        // still returns false on the next line.
        List<String> l = hoofdQuests().get(Math.max(0, Math.min(6, zone)));
        if (zone < 1 || l.isEmpty()) return false;
        for (String id : l) if (!Questlog.klaar(p, id)) return false;
        return true;
    }

    /** Bitmask van de klaargespeelde zones (bit z-1 voor zone z). */
    public static int zonesKlaar(ServerPlayer p) {
        int m = 0;
        // Zone z sets bit z-1. Example: zones 1 and 3 finished gives 0b101 = 5.
        for (int z = 1; z <= 6; z++) if (zoneKlaar(p, z)) m |= 1 << (z - 1);
        return m;
    }

    /** Totaal raid-clears over de z6-, z7- en z8-raid. */
    public static int raidClears(ServerPlayer p) {
        return Spelers.data(p).extra("z6raid").getIntOr("clears", 0)
                + Spelers.data(p).extra("z7raid").getIntOr("clears", 0)
                + Spelers.data(p).extra("z8raid").getIntOr("clears", 0);
    }

    /** De datum van de eerste klaargespeelde zone (epoch ms, 0 = nog niet). Wordt
     * vastgelegd op het moment dat er voor het eerst een zone klaar blijkt. */
    public static long eersteZone(ServerPlayer p, int zones) {
        CompoundTag t = Spelers.data(p).extra(SLICE);
        long e = t.getLongOr("eerste", 0L);
        // The date is written only once, and only while it is still 0 and some zone is finished.
        // Calling foto() can therefore record the date as well.
        if (e == 0L && zones != 0) {
            e = System.currentTimeMillis();
            t.putLong("eerste", e);
        }
        return e;
    }

    static void eersteCheck(MinecraftServer server) {
        // Runs once every 600 ticks, on the tick whose remainder is 17. Only zone 1 is checked
        // here; other zones get their date when a foto is taken.
        if (server.getTickCount() % EERSTE_CHECK != 17) return;
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            // The cheap check on the stored date comes first, so zoneKlaar only runs for players
            // without a date.
            if (Spelers.data(p).extra(SLICE).getLongOr("eerste", 0L) == 0L && zoneKlaar(p, 1)) {
                eersteZone(p, 1);
            }
        }
    }

    /** De compacte foto van de voortgang van een speler. Het beeld is het mooiste
     * rijdier, anders het actieve huisdier, anders niets. */
    public static CompoundTag foto(ServerPlayer p) {
        SpelerData d = Spelers.data(p);
        CompoundTag t = new CompoundTag();
        // The name is stored in the foto so the board can still show it when the owner is offline.
        t.putString("naam", p.getGameProfile().name());
        t.putString("klasse", d.klasse);
        Spec s = Specs.spec(p, d.klasse);
        t.putString("spec", s == null ? "" : s.id);
        t.putInt("level", d.level());
        t.putInt("klvl", d.klasseLevel());
        int zones = zonesKlaar(p);
        t.putInt("zones", zones);
        t.putInt("raid", raidClears(p));
        t.putLong("eerste", eersteZone(p, zones));
        // "Ooit wat gedaan": intro gezien, xp verdiend of een zone klaar.
        t.putBoolean("ooit", d.introGezien || d.generiekXp > 0 || zones != 0);

        // Het beeld: 1. het mooiste rijdier, 2. het actieve huisdier, 3. niets.
        RijdierSoort r = mooisteRijdier(p);
        // The huisdier is only looked up when there is no rijdier to show.
        Huisdier h = (r == null) ? Huisdieren.actief(p) : null;
        if (r != null) {
            t.putString("beeld", "r");
            t.putString("soort", r.id());
            t.putString("kleur", Rijdieren.kleur(p, r).id());
            t.putString("uiterlijk", Aankleden.uiterlijk(p, r));
        } else if (h != null) {
            t.putString("beeld", "h");
            t.putString("soort", h.id());
        } else {
            // An empty beeld makes the summary show the emblem line.
            t.putString("beeld", "");
        }
        return t;
    }

    /** Het actieve rijdier als dat geen waterrijdier is, anders het bezeten
     * niet-waterrijdier met het hoogste level. */
    public static @Nullable RijdierSoort mooisteRijdier(ServerPlayer p) {
        RijdierSoort a = Rijdieren.actief(p);
        // A non-water active rijdier always wins, whatever its level.
        if (a != null && !a.water()) return a;
        RijdierSoort best = null;
        // Starting at -1 lets a rijdier at level 0 still be chosen. Because the test is strict, a
        // tie keeps the earlier one in values() order.
        int lv = -1;
        for (RijdierSoort s : RijdierSoort.values()) {
            if (s.water() || !Rijdieren.heeft(p, s)) continue;
            if (Rijdieren.level(p, s) > lv) { best = s; lv = Rijdieren.level(p, s); }
        }
        return best;
    }

    /** De eigenaar als hij online is, anders null. TEST_OFFLINE laat een speler
     * als offline tellen. */
    static @Nullable ServerPlayer online(MinecraftServer server, @Nullable UUID eigenaar) {
        // TEST_OFFLINE is checked before the player list, so a listed UUID counts as offline even
        // while that player is connected.
        if (eigenaar == null || TEST_OFFLINE.contains(eigenaar)) return null;
        return server.getPlayerList().getPlayer(eigenaar);
    }

    /** Datum als dd-MM-yyyy. */
    public static String datum(long ms) {
        // Uses the server's default time zone, so the shown day can differ from the player's local
        // day.
        return DateTimeFormatter.ofPattern("dd-MM-yyyy").withZone(ZoneId.systemDefault())
                .format(Instant.ofEpochMilli(ms));
    }

    // ============ de chatsamenvatting ============

    /** De vertaalde naam van een klasse. */
    public static Component klasseNaam(String klasse) {
        return Component.translatable(Klassen.ofRidder(klasse).naamKey());
    }

    /** De chatsamenvatting van een foto. De zonescore telt alleen open zones; de
     * raid-clears staan er pas bij als alle 6 zones open zijn. */
    public static List<Component> samenvatting(CompoundTag f, boolean ownerOnline, int open) {
        List<Component> l = new ArrayList<>();
        String naam = f.getStringOr("naam", "?");
        l.add(Component.translatable(K + "chat.kop", naam).withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
        if (!f.getBooleanOr("ooit", false)) {
            l.add(Component.translatable(K + "chat.leeg", naam).withStyle(ChatFormatting.GRAY));
            return l;
        }
        String spec = f.getStringOr("spec", "");
        // A missing klasse falls back to "knuffelridder" and a missing level falls back to 1.
        MutableComponent k = spec.isEmpty()
                ? Component.translatable("vadsrijk.vitrine.klasse", klasseNaam(f.getStringOr("klasse", "knuffelridder")), f.getIntOr("level", 1))
                : Component.translatable("vadsrijk.vitrine.klasse.spec",
                        klasseNaam(f.getStringOr("klasse", "knuffelridder")),
                        Component.translatable("vadsrijk.klassen.spec." + spec), f.getIntOr("level", 1));
        l.add(k.withStyle(ChatFormatting.YELLOW));
        int zones = f.getIntOr("zones", 0);
        // Only zones that are both finished and open are counted. The mask keeps the lowest min(6,
        // open) bits, and a negative open gives an empty mask. Example: zones = 0b101101 (zones 1,
        // 3, 4 and 6) and open = 4 gives 0b101101 & 0b1111 = 0b1101, so n = 3.
        int n = Integer.bitCount(zones & ((1 << Math.max(0, Math.min(6, open))) - 1));
        l.add(Component.translatable(K + "chat.zones", n, Math.min(6, open)).withStyle(ChatFormatting.AQUA));
        for (int z = 1; z <= 6; z++) {
            boolean klaar = (zones & (1 << (z - 1))) != 0;
            // Een zone die nog niet open ligt, verschijnt zonder naam.
            if (z > open) {
                l.add(Component.translatable(K + "chat.zone.dicht", z).withStyle(ChatFormatting.DARK_GRAY));
            } else {
                l.add(Component.translatable(K + (klaar ? "chat.zone.klaar" : "chat.zone.bezig"), z,
                        ZonePoort.zoneNaam(z))
                        .withStyle(klaar ? ChatFormatting.GREEN : ChatFormatting.GRAY));
            }
        }
        // Raid-clears pas als alle 6 zones open zijn.
        if (open >= 6) {
            l.add(Component.translatable(K + "raid", f.getIntOr("raid", 0)).withStyle(ChatFormatting.LIGHT_PURPLE));
        }
        long eerste = f.getLongOr("eerste", 0);
        if (eerste > 0) {
            l.add(Component.translatable(K + "eerste", datum(eerste)).withStyle(ChatFormatting.GRAY));
        }
        String beeld = f.getStringOr("beeld", "");
        if (beeld.equals("r")) {
            l.add(Component.translatable(K + "chat.beeld",
                    Component.translatable("vadsrijk.economie.rijdier." + f.getStringOr("soort", "pluimguh")))
                    .withStyle(ChatFormatting.GRAY));
        } else if (beeld.equals("h")) {
            l.add(Component.translatable(K + "chat.beeld",
                    Component.translatable("vadsrijk.huisdier." + f.getStringOr("soort", "") + ".naam"))
                    .withStyle(ChatFormatting.GRAY));
        } else {
            l.add(Component.translatable(K + "chat.beeld.embleem").withStyle(ChatFormatting.GRAY));
        }
        if (!ownerOnline) {
            l.add(Component.translatable(K + "chat.offline", naam)
                    .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
        }
        return l;
    }

    /** De kleur per zone voor een klaargespeelde badge. */
    static final int[] ZONE_KLEUR = {16751314, 10150143, 12160255, 16757850, 10940671, 16765562};
    static final String[] CIJFER = {"\u2460", "\u2461", "\u2462", "\u2463", "\u2464", "\u2465"};

    /** De regels voor het bord van de vitrine. */
    public static List<Component> bordRegels(CompoundTag f, int open) {
        List<Component> l = new ArrayList<>();
        // A foto from foto() always holds at least "naam", so an empty tag means no owner yet.
        if (f.isEmpty()) {
            // Nog geen eigenaar.
            l.add(Component.translatable(K + "bord.vrij").withStyle(ChatFormatting.GRAY));
            return l;
        }
        String naam = f.getStringOr("naam", "?");
        l.add(Component.translatable(K + "bord.titel", naam).withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
        if (!f.getBooleanOr("ooit", false)) {
            l.add(Component.translatable(K + "bord.leeg").withStyle(ChatFormatting.GRAY));
            return l;
        }
        String spec = f.getStringOr("spec", "");
        Component klasse = klasseNaam(f.getStringOr("klasse", "knuffelridder"));
        MutableComponent k = spec.isEmpty()
                ? Component.translatable("vadsrijk.vitrine.klasse", klasse, f.getIntOr("level", 1))
                : Component.translatable("vadsrijk.vitrine.klasse.spec", klasse,
                        Component.translatable("vadsrijk.klassen.spec." + spec), f.getIntOr("level", 1));
        l.add(k.withStyle(ChatFormatting.YELLOW));
        l.add(badges(f.getIntOr("zones", 0), open));
        if (open >= 6) {
            l.add(Component.translatable(K + "raid", f.getIntOr("raid", 0)).withStyle(ChatFormatting.LIGHT_PURPLE));
        }
        long eerste = f.getLongOr("eerste", 0);
        if (eerste > 0) {
            l.add(Component.translatable(K + "eerste", datum(eerste)).withStyle(ChatFormatting.GRAY));
        }
        return l;
    }

    /** De zes zone-badges op een regel: het cijfer in de zonekleur als de zone
     * klaar is, grijs als hij open maar niet klaar is, "?" als hij nog dicht is. */
    public static MutableComponent badges(int zones, int open) {
        MutableComponent c = Component.empty();
        for (int z = 1; z <= 6; z++) {
            if (z > 1) c.append(Component.literal(" "));
            // An open value below 1 shows all six badges as "?".
            if (z > open) {
                c.append(Component.literal("?").withStyle(s -> s.withColor(5918816)));
            } else if ((zones & (1 << (z - 1))) != 0) {
                // ZONE_KLEUR and CIJFER are both indexed by z-1 and need at least six entries.
                int kleur = ZONE_KLEUR[z - 1];
                c.append(Component.literal(CIJFER[z - 1]).withStyle(s -> s.withColor(kleur).withBold(true)));
            } else {
                c.append(Component.literal(CIJFER[z - 1]).withStyle(s -> s.withColor(7235704)));
            }
        }
        return c;
    }

    // ============ /vitrine status + beheerders-commando's ============

    private static void commando(RegisterCommandsEvent event) {
        // The permission check sits on the root, so it covers the plain status call and every
        // subcommand.
        LiteralArgumentBuilder<CommandSourceStack> v = Commands.literal("vitrine")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                // Zonder argument: de eigen foto tonen.
                .executes(c -> status(c.getSource(), c.getSource().getPlayerOrException()));

        v.then(Commands.literal("geef")
                .executes(c -> {
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    p.getInventory().add(new ItemStack(ITEM.get()));
                    c.getSource().sendSuccess(() -> Component.literal(
                            "Vadsrijk-vitrine gegeven (guhs:" + ID + "). Zet hem neer BUITEN Het Vadsrijk."), false);
                    return 1;
                }));

        v.then(Commands.literal("zone")
                .then(Commands.argument("n", IntegerArgumentType.integer(1, 6))
                        .executes(c -> {
                            ServerPlayer p = c.getSource().getPlayerOrException();
                            int z = IntegerArgumentType.getInteger(c, "n");
                            int n = maakZoneKlaar(p, z);
                            // Refreshes every loaded vitrine right away instead of waiting for the
                            // next VERVERS interval.
                            ververs(c.getSource().getServer());
                            c.getSource().sendSuccess(() -> Component.literal(
                                    "Zone " + z + ": " + n + " hoofdquests op klaar gezet (dev). Vitrines verversen meteen."), false);
                            return n;
                        })));

        v.then(Commands.literal("raid")
                .then(Commands.argument("n", IntegerArgumentType.integer(0, 999))
                        .executes(c -> {
                            ServerPlayer p = c.getSource().getPlayerOrException();
                            int n = IntegerArgumentType.getInteger(c, "n");
                            // Only the z6raid counter is overwritten. raidClears adds z7raid and
                            // z8raid to it, so with n = 5 and 2 existing z7raid clears the board
                            // shows 7.
                            Spelers.data(p).extra("z6raid").putInt("clears", n);
                            ververs(c.getSource().getServer());
                            c.getSource().sendSuccess(() -> Component.literal(
                                    "Raid-clears: " + n + " (dev). Zichtbaar zodra alle 6 zones open zijn."), false);
                            return n;
                        })));

        v.then(Commands.literal("ververs")
                .executes(c -> {
                    int n = ververs(c.getSource().getServer());
                    c.getSource().sendSuccess(() -> Component.literal(
                            n + " geladen vitrine(s) ververst."), false);
                    return n;
                }));

        v.then(Commands.literal("wisdatum")
                .executes(c -> {
                    // Once the key is removed, getLongOr returns 0 again, so the next zone check
                    // or foto records a new date.
                    Spelers.data(c.getSource().getPlayerOrException()).extra(SLICE).remove("eerste");
                    c.getSource().sendSuccess(() -> Component.literal(
                            "Datum 'eerste zone voltooid' gewist: hij komt opnieuw zodra een zone klaar is."), false);
                    return 1;
                }));

        // Ook bereikbaar onder de /vadsrijk-wortel.
        event.getDispatcher().register(VadsrijkCommando.wortel(v));
    }

    /** Dev: zet alle openstaande hoofdquests van een zone op klaar (zone 1 zet ook
     * de zone1_klaar-vlag). Geeft het aantal voltooide quests terug. */
    public static int maakZoneKlaar(ServerPlayer p, int zone) {
        // Quests that are already finished are skipped, so n counts only quests finished by this
        // call.
        int n = 0;
        for (Quest q : Quests.alle().values()) {
            if (!q.hoofd() || q.id().startsWith("z6raid")) continue;
            if (ZoneBoeken.zoneVan(q.id()) != zone) continue;
            if (Questlog.klaar(p, q.id())) continue;
            Questlog.voltooi(p, q);
            n++;
        }
        // Zone 1 also sets the zone1_klaar flag, even when no quest had to be finished.
        if (zone == 1) Questlog.zetVlag(p, "zone1_klaar", true);
        // Syncs once after all changes instead of once per quest.
        Spelers.sync(p);
        return n;
    }

    /** Ververst elke geladen vitrine op een serverlevel; geeft het aantal terug. */
    public static int ververs(MinecraftServer server) {
        int n = 0;
        for (VitrineBlockEntity be : VitrineBlockEntity.GELADEN) {
            // Client-side and removed block entities are skipped and not counted, so n is the
            // number actually refreshed.
            if (!(be.getLevel() instanceof ServerLevel) || be.isRemoved()) continue;
            be.ververs(true);
            n++;
        }
        return n;
    }

    /** Stuurt de eigen samenvatting plus de dev-opties naar de afzender. */
    private static int status(CommandSourceStack s, ServerPlayer p) {
        CompoundTag f = foto(p);
        // The status view always passes ownerOnline = true, so the offline line never appears
        // here.
        for (Component c : samenvatting(f, true, ZonePoort.open())) {
            // The lambda captures this iteration's component, so each line is sent once, in order.
            s.sendSuccess(() -> c, false);
        }
        s.sendSuccess(() -> Component.literal("(dev: zone <n> | raid <n> | ververs | wisdatum | geef; zones open: "
                + ZonePoort.open() + ")"), false);
        return 1;
    }
}
