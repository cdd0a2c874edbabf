/*
 * Ties the realm's caves into shared systems. At registration it adds craft node groups, a sound
 * streak per cave, a journal category for each of zones 1 to 5, hooks for area entry and kills, a
 * server-start listener, a tick callback and commands. Per-player progress lives as boolean keys
 * "<caveId>.<key>" in one extra compound tag. Entering a cave marks it discovered and queues a
 * delayed title card. Killing a cave elite marks it and drops loot. The tick shows sparkles near
 * unopened treasures and opens one when the player stands close and its puzzle is solved. Journal
 * entries and the list command read the same keys.
 */
package nl.qualero.guhs.feature.vadsrijk.grotten;

import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import nl.qualero.guhs.feature.vadsrijk.dungeon.DungeonRij;
import nl.qualero.guhs.feature.vadsrijk.geluid.GeluidPlan;
import nl.qualero.guhs.feature.vadsrijk.grotkerker.GrotKerker;
import nl.qualero.guhs.feature.vadsrijk.kern.Gebieden;
import nl.qualero.guhs.feature.vadsrijk.kern.Haken;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.VadsrijkCommando;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.BasisType;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.LootBundel;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.LootTabel;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Rollen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Zeldzaamheid;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.ZonePools;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.Spawners;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.VadsrijkMob;
import nl.qualero.guhs.feature.vadsrijk.kern.scene.RijkScenes;
import nl.qualero.guhs.feature.vadsrijk.puzzels.PuzzelSpeler;
import nl.qualero.guhs.feature.vadsrijk.voltooiing.Voltooiing;
import nl.qualero.guhs.feature.vadsrijk.wezens.WezensRegistry;
import nl.qualero.guhs.feature.vadsrijk.zone2.wezens.Z2WezensRegistry;
import nl.qualero.guhs.feature.vadsrijk.zone3.wezens.Z3WezensRegistry;
import nl.qualero.guhs.feature.vadsrijk.zone4.wezens.Z4WezensRegistry;
import nl.qualero.guhs.feature.vadsrijk.zone5.wezens.Z5WezensRegistry;
import nl.qualero.guhs.world.TikWacht;

/**
 * De grotten van het Vadsrijk (regels in GrotData): gebieden, geluid, ambachtsplekken, ontdekken,
 * elites, schatkisten achter een puzzel, dagboekcategorieën en dev-commando's.
 */
public final class Grotten {
    /**
     * Only static members are used, so the private constructor keeps the class from being
     * instantiated.
     */
    private Grotten() {}

    /**
     * Name of the per-player extra compound that holds every cave flag and the lock-message
     * timestamps.
     */
    public static final String DATA = "grotten";

    @Nullable
    public static GrotData.Grot grot(String id) {
        // Linear scan of GrotData.ALLE that returns the first cave whose id equals the argument
        // exactly; an unknown id gives null.
        for (GrotData.Grot g : GrotData.ALLE)
            if (g.id().equals(id)) return g;
        return null;
    }

    /** De grot waar deze plek in ligt, anders null. */
    @Nullable
    public static GrotData.Grot op(double x, double y, double z) {
        // The first cave in ALLE whose bevat accepts the point wins, so where two caves overlap
        // the order of ALLE decides.
        for (GrotData.Grot g : GrotData.ALLE)
            if (g.bevat(x, y, z)) return g;
        return null;
    }

    /** Biome van de grot op dit blok, anders null. */
    @Nullable
    public static String biome(int x, int y, int z) {
        // Tests the centre of the block in x and z but the bottom face in y.
        GrotData.Grot g = op(x + 0.5, y, z + 0.5);
        return g == null ? null : g.biome();
    }

    @Nullable
    public static BlockPos plek(String id) {
        // Parses ids of the form "grot_<caveId>_<place>": for "grot_wortelgrot_hal" the prefix
        // "grot_wortelgrot_" matches and "hal" is passed to that cave's plek. The first cave in
        // ALLE whose prefix fits is used, and an id without the "grot_" start is rejected at once.
        if (!id.startsWith("grot_")) return null;
        for (GrotData.Grot g : GrotData.ALLE) {
            String pre = "grot_" + g.id() + "_";
            if (id.startsWith(pre)) return g.plek(id.substring(pre.length()));
        }
        return null;
    }

    /**
     * Both helpers produce the same string "grot_<id>", used once as the area and sound key and
     * once as the puzzle key.
     */
    public static String gebiedId(GrotData.Grot g) { return "grot_" + g.id(); }
    public static String puzzelId(GrotData.Grot g) { return "grot_" + g.id(); }

    /**
     * Must run once during mod setup, since every step appends to shared registries or adds
     * listeners and a second run would add them again.
     */
    public static void register(IEventBus modBus) {
        // de ambachtsplekken van de grotten, id uit grot + het "amb..."-deel van de poi
        for (GrotData.Amb a : GrotData.AMBACHT) {
            // The group id keeps the poi from its last "amb" onward: cave "kelder" with poi
            // "x_amb_1" gives "grot_kelder_amb_1". A poi without "amb" makes substring(-1) throw,
            // and an unknown soort or zoek name makes valueOf throw.
            nl.qualero.guhs.feature.vadsrijk.ambacht.AmbachtPlekken.GROEPEN.add(
                    new nl.qualero.guhs.feature.vadsrijk.ambacht.AmbachtPlekken.Groep("grot_" + a.grot() + "_" + a.poi().substring(a.poi().lastIndexOf("amb")), a.zone(), a.poi(),
                            nl.qualero.guhs.feature.vadsrijk.ambacht.NodeSoort.valueOf(a.soort()),
                            a.tier(), a.aantal(), a.straal(),
                            nl.qualero.guhs.feature.vadsrijk.ambacht.AmbachtPlekken.Zoek.valueOf(a.zoek()), ""));
        }
        // elke grot krijgt een eigen geluidsstreek onder zijn gebiedId
        for (GrotData.Grot g : GrotData.ALLE) {
            // The streak is stored under the same key as the cave's area id, with one theme chosen
            // by zone; only the cave with id "wortelgrot" gets the label "wortel", all others
            // "grot".
            GeluidPlan.EXTRA.put(gebiedId(g),
                    new GeluidPlan.Streek(gebiedId(g), List.of(thema(g)), g.id().equals("wortelgrot") ? "wortel" : "grot"));
        }
        // per zone een extra voltooiingscategorie met de grotten van die zone
        for (int z = 1; z <= 5; z++) {
            // A copy of the loop variable is needed because the lambda may only capture an
            // effectively final value; the supplier rebuilds the category on each call.
            int zone = z;
            // Zones 1 to 5 are fixed here, so a cave in another zone appears in no journal
            // category.
            nl.qualero.guhs.feature.vadsrijk.voltooiing.Voltooiing.extraCategorie("zone" + zone, () -> categorie(zone));
        }
        // betreden markeert ontdekte grotten; verslagen beloont de elites
        Haken.GEBIED_BETREDEN.add(Grotten::betreden);
        // Both hook methods are passive: they act only on area ids and spawner tags that belong to
        // caves and ignore everything else.
        Haken.VERSLAGEN.add(Grotten::verslagen);
        // na de serverstart de gebieden toevoegen en dat de eerste twee seconden nog herhalen
        NeoForge.EVENT_BUS.addListener((net.neoforged.neoforge.event.server.ServerStartedEvent e) -> { gebieden(); herhaal = 40; });
        // The shared tick runs both the start repeat and all per-tick work below.
        TikWacht.post("Grotten:168", e -> tick(e.getServer()));
        NeoForge.EVENT_BUS.addListener(Grotten::commando);
    }

    /** Voegt alle grotten vooraan toe als gebieden. */
    static void gebieden() {
        // Adds every cave in ALLE order; it is called at server start and again by the tick during
        // the repeat window.
        for (GrotData.Grot g : GrotData.ALLE)
            Gebieden.voegVooraan(gebied(g));
    }

    /** Het gebied van deze grot, begrensd in y. */
    public static Gebieden.Gebied gebied(GrotData.Grot g) {
        // Builds the area with the cave's x/z bounds and level range, then narrows it with metY to
        // the cave's y span so that surface ground above a cave is not counted as cave.
        return new Gebieden.Gebied(gebiedId(g), g.minX(), g.minZ(), g.maxX(), g.maxZ(),
                g.minLv(), g.maxLv(), false).metY(g.minY(), g.maxY());
    }

    /**
     * Zones 1 to 4 each have their own theme; zone 5 and any other value fall through to
     * "hoogvads".
     */
    private static String thema(GrotData.Grot g) {
        return switch (g.zone()) {
            case 1 -> "druipgrotten";
            case 2 -> "splinterkloof";
            case 3 -> "wortelduister";
            case 4 -> "lampionkust_avond";
            default -> "hoogvads";
        };
    }

    /** Per grot twee spawners: de horde in de hal en de elite. */
    private static void spawners(GrotData.Grot g) {
        BlockPos hal = g.plek("hal"), elite = g.plek("elite");
        Supplier<? extends EntityType<? extends VadsrijkMob>> mob = switch (g.zone()) {
            case 1 -> WezensRegistry.GLIMZWAM;
            case 2 -> Z2WezensRegistry.KRISTALNAALDKRUIPER;
            case 3 -> Z3WezensRegistry.WORTELSCHIM;
            case 4 -> Z4WezensRegistry.KORAALKOBOLD;
            default -> Z5WezensRegistry.MISTSLIER;
        };
        Supplier<? extends EntityType<? extends VadsrijkMob>> baas = switch (g.zone()) {
            case 1 -> WezensRegistry.ZWAMWACHTER;
            case 2 -> Z2WezensRegistry.VERSTEENDE_WACHT;
            case 3 -> Z3WezensRegistry.WORTELSLANG;
            case 4 -> Z4WezensRegistry.MOPPERKRAB;
            default -> Z5WezensRegistry.GRAUWE_WOLKDUIVEL;
        };
        Spawners.registreer(new Spawners.Spawner("grot:" + g.id() + "#mob", hal, 9, mob, 3, 600, g.minLv(), g.maxLv(), null, 0.03)
                .grot(hal.getY() - 2, hal.getY() + 4));
        Spawners.registreer(new Spawners.Spawner("grot:" + g.id() + "#elite", elite, 3, baas, 1, 6000, g.eliteLv(), g.eliteLv(), null, 1.0)
                .grot(elite.getY() - 2, elite.getY() + 3));
    }

    // ---- staat: "<id>.<sleutel>" => bool, in Spelers.data().extra "grotten" ----

    static CompoundTag data(ServerPlayer p) { return Spelers.data(p).extra(DATA); }

    /**
     * Looks up "<caveId>.<wat>", for example "wortelgrot.ontdekt"; a missing key reads as false.
     */
    public static boolean heeft(ServerPlayer p, GrotData.Grot g, String wat) {
        return data(p).getBooleanOr(g.id() + "." + wat, false);
    }

    /**
     * Only ever writes true; flags are cleared only by the wis command.
     */
    static void zet(ServerPlayer p, GrotData.Grot g, String wat) { data(p).putBoolean(g.id() + "." + wat, true); }

    // ---- ontdekt: eerste binnenkomst in het gebied + kaart na een korte wachttijd ----

    static void betreden(ServerPlayer p, String gebied) {
        // Fires for every area a player enters; only the first entry into a cave's area sets
        // "ontdekt" and queues a card, because the flag is set before the card is shown.
        for (GrotData.Grot g : GrotData.ALLE) {
            if (gebiedId(g).equals(gebied) && !heeft(p, g, "ontdekt")) {
                zet(p, g, "ontdekt");
                // Each queued entry is [index in ALLE, ticks left], so the card shows later on the
                // tick while the flag is already saved.
                KAART_WACHT.computeIfAbsent(p.getUUID(), k -> new ArrayList<>())
                        .add(new long[]{GrotData.ALLE.indexOf(g), GROEN}); // [index, tikken tot de kaart]
            }
        }
    }

    /**
     * Delay before the discovery card, in ticks: the tick decrements first and shows the card when
     * the counter reaches 0, which is on the 25th tick, about 1.25 s at 20 ticks per second.
     */
    private static final int GROEN = 25; // ~1,25s: eerst inademen, dan de naam
    /**
     * Pending cards per player UUID, kept only in memory; a queue is dropped when its player is
     * not online at a tick, so that card is never shown.
     */
    private static final Map<UUID, List<long[]>> KAART_WACHT = new java.util.HashMap<>();
    /**
     * Ticks left in the post-start window during which the tick re-adds the areas; it stays 0
     * until the server has started.
     */
    private static int herhaal = 0;

    /**
     * Shows the title with the cave's name and subtitle, plays two amethyst sounds at the player
     * and sends a chat line; the dev command "kaart" calls it directly as well.
     */
    public static void kaart(ServerPlayer p, GrotData.Grot g) {
        RijkScenes.titel(p,
                Component.translatable("vadsrijk.grotten.naam." + g.id()).withStyle(ChatFormatting.GOLD),
                Component.translatable("vadsrijk.grotten.ontdekt.titel").append(" ")
                        .append(Component.translatable("vadsrijk.grotten.onder." + g.id())), 90, 0xFFE3A0);
        p.level().playSound(null, p.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1.2f, 1.2f);
        p.level().playSound(null, p.blockPosition(), SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 0.8f, 0.8f);
        p.sendSystemMessage(Component.translatable("vadsrijk.grotten.ontdekt.chat",
                Component.translatable("vadsrijk.grotten.naam." + g.id())).withStyle(ChatFormatting.YELLOW));
    }

    // ---- elite verslagen: eerste keer per speler een basis-stuk uit de zone-pool ----

    static void verslagen(Haken.Verslagen v) {
        // Reacts only to mobs whose spawner tag reads "grot:<id>#elite"; the id is the part
        // between "grot:" and the first '#', so "grot:wortelgrot#elite" gives "wortelgrot".
        VadsrijkMob m = v.mob();
        if (m.spawner == null || !m.spawner.startsWith("grot:") || !m.spawner.endsWith("#elite")) return;
        String id = m.spawner.substring("grot:".length(), m.spawner.indexOf('#'));
        GrotData.Grot g = grot(id);
        if (g == null) return;
        // Each helper gets their own drop. eerste is read before zet, so the rare base piece only
        // comes on a player's first elite kill for this cave.
        for (ServerPlayer p : v.helpers()) {
            boolean eerste = !heeft(p, g, "elite");
            zet(p, g, "elite");
            List<ItemStack> buit = new ArrayList<>();
            if (eerste) {
                // With no piece in the zone pool, or on later kills, the drop holds only the
                // second value of the result.
                BasisType t = stukVoor(p, g.zone());
                if (t != null) buit.add(Rollen.stack(Rollen.rol(t, g.eliteLv(), Zeldzaamheid.ZELDZAAM, p.getRandom())));
            }
            // That value is 150·zone²+100: zone 1 gives 250 and zone 3 gives 1450; the drop
            // appears 0.6 above the mob.
            LootBundel.laatVallen(p, m.position().add(0, 0.6, 0),
                    new LootTabel.Resultaat(buit, 150L * g.zone() * g.zone() + 100), 1);
            p.sendSystemMessage(Component.translatable("vadsrijk.grotten.elite.verslagen",
                    Component.translatable("vadsrijk.grotten.elite.naam." + g.id())).withStyle(ChatFormatting.GOLD));
        }
    }

    /** Een basisstuk uit de zone-pool voor de klasse van deze speler. */
    @Nullable
    static BasisType stukVoor(ServerPlayer p, int zone) {
        // The pick depends on the zone and the player's saved klasse and may be null when the pool
        // has nothing.
        return ZonePools.stuk(zone, Spelers.data(p).klasse, p.getRandom());
    }

    // ---- gedeelde tick: wachtende ontdekkingskaarten + schatten in de buurt ----

    static void tick(MinecraftServer server) {
        // Pre-decrement: from 40 the counter hits 20 and then 0, and each time the areas are
        // added; once it is 0 the first test stops the decrement.
        if (herhaal > 0 && --herhaal % 20 == 0) gebieden(); // gebieden na de start nog even opnieuw toevoegen
        ServerLevel sl = Vadsrijk.level(server);
        // Without the realm level the whole tick ends here, so queued cards also wait and their
        // counters do not run down.
        if (sl == null) return;
        if (!KAART_WACHT.isEmpty()) {
            Iterator<Map.Entry<UUID, List<long[]>>> it = KAART_WACHT.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<UUID, List<long[]>> e = it.next();
                ServerPlayer p = server.getPlayerList().getPlayer(e.getKey());
                // Removing through the iterator avoids a ConcurrentModificationException while the
                // map is being walked.
                if (p == null) { it.remove(); continue; }
                // Each entry's counter drops by one per tick; at zero the card for ALLE.get(index)
                // is shown and the entry leaves the list. This relies on ALLE keeping the order it
                // had when the entry was queued.
                e.getValue().removeIf(v -> {
                    if (--v[1] > 0) return false;
                    kaart(p, GrotData.ALLE.get((int) v[0]));
                    return true;
                });
                // Empty lists are removed so that the isEmpty check above can skip the loop when
                // nothing is waiting.
                if (e.getValue().isEmpty()) it.remove();
            }
        }
        // The treasure scan runs only on game ticks divisible by 10, twice a second at 20 ticks
        // per second.
        if (sl.getGameTime() % 10 != 0) return;
        for (ServerPlayer p : sl.players()) {
            for (GrotData.Grot g : GrotData.ALLE) {
                BlockPos s = g.plek("schat");
                // Horizontal distance is measured to the block centre, height to the block's
                // bottom face.
                double dx = p.getX() - (s.getX() + 0.5), dz = p.getZ() - (s.getZ() + 0.5), dy = p.getY() - s.getY();
                double d2 = dx * dx + dz * dz;
                // 196 is 14 squared, so only players within 14 blocks horizontally and 8 blocks up
                // or down of an unopened treasure are handled.
                if (d2 > 196 || Math.abs(dy) > 8 || heeft(p, g, "schat")) continue; // binnen 14 blokken en 8 hoog
                // Particles go only to this player, so others do not see sparkles for a treasure
                // they have already opened.
                sl.sendParticles(p, ParticleTypes.WAX_ON, false, false, s.getX() + 0.5, s.getY() + 0.8, s.getZ() + 0.5, 3, 0.4, 0.3, 0.4, 0.01);
                // d2 ≤ 4 means within 2 blocks horizontally, plus at most 2 blocks of height
                // difference. Because this runs every 10 ticks, standing at a locked chest would
                // repeat the call, which is why the lock message is throttled.
                if (d2 <= 4 && Math.abs(dy) <= 2) schat(p, g, false);
            }
        }
    }

    /** De schat gaat open - alleen als de puzzel klopt (dev-zijdeur zonder). */
    public static boolean schat(ServerPlayer p, GrotData.Grot g, boolean dev) {
        // An opened treasure never opens again, whether the call comes from the tick or from dev
        // code.
        if (heeft(p, g, "schat")) return false;
        if (!dev && !PuzzelSpeler.opgelost(p, puzzelId(g))) {
            // op slot: hoogstens eens per 200 tikken een melding
            CompoundTag tag = data(p);
            long nu = p.level().getGameTime();
            // Default -1000 makes the first attempt always show the message; after a message at
            // tick 5000 the next one can come from tick 5201.
            if (nu - tag.getLongOr(g.id() + ".slotmelding", -1000) > 200) {
                tag.putLong(g.id() + ".slotmelding", nu);
                p.sendSystemMessage(Component.translatable("vadsrijk.grotten.schat.slot").withStyle(ChatFormatting.GRAY));
                p.level().playSound(null, p.blockPosition(), SoundEvents.CHEST_LOCKED, SoundSource.PLAYERS, 0.8f, 1.0f);
            }
            return false;
        }
        // The flag is set before the loot, so a repeated call returns early instead of dropping a
        // second time.
        zet(p, g, "schat");
        BlockPos s = g.plek("schat");
        p.level().playSound(null, s, SoundEvents.CHEST_OPEN, SoundSource.PLAYERS, 1, 1);
        p.level().playSound(null, s, SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 1, 1.3f);
        RijkScenes.titel(p,
                Component.translatable("vadsrijk.grotten.schat.titel").withStyle(ChatFormatting.GOLD),
                Component.translatable("vadsrijk.grotten.schat.onder", Component.translatable("vadsrijk.grotten.naam." + g.id())), 70, 0xFFD24A);
        List<ItemStack> buit = new ArrayList<>();
        BasisType t = stukVoor(p, g.zone());
        // Unlike the elite, the treasure rolls an epic piece; a null pool result again leaves just
        // the value.
        if (t != null) buit.add(Rollen.stack(Rollen.rol(t, g.eliteLv(), Zeldzaamheid.EPISCH, p.getRandom())));
        // The value here is 600·zone²+400, for example 2800 in zone 2, dropped 0.8 above the chest
        // block's centre.
        LootBundel.laatVallen(p, Vec3.atCenterOf(s).add(0, 0.8, 0),
                new LootTabel.Resultaat(buit, 600L * g.zone() * g.zone() + 400), 2);
        return true;
    }

    // ---- dagboek: per zone de grotten als voltooiingscategorie ----

    static Voltooiing.Categorie categorie(int zone) {
        // Collects the entries for only the caves of this zone; each lambda captures its own cave
        // and reads the player's state when the journal asks.
        List<Voltooiing.Ding> dingen = new ArrayList<>();
        for (GrotData.Grot g : GrotData.ALLE) {
            if (g.zone() != zone) continue;
            String grotNaam = "vadsrijk.grotten.naam." + g.id();
            dingen.add(new Voltooiing.Ding("grot_" + g.id() + "_ontdekt", "vadsrijk.grotten.boek.ontdekt." + g.id(),
                    "", "vadsrijk.grotten.boek.hint.ontdekt", grotNaam, false,
                    p -> heeft(p, g, "ontdekt") ? Voltooiing.Staat.KLAAR : Voltooiing.Staat.NIETS, g.plek("ingang")));
            dingen.add(new Voltooiing.Ding("grot_" + g.id() + "_elite", "vadsrijk.grotten.boek.elite." + g.id(),
                    "", "vadsrijk.grotten.boek.hint.elite", grotNaam, false,
                    p -> heeft(p, g, "elite") ? Voltooiing.Staat.KLAAR : Voltooiing.Staat.NIETS, g.plek("elite")));
            dingen.add(new Voltooiing.Ding("grot_" + g.id() + "_puzzel", "vadsrijk.grotten.boek.puzzel." + g.id(),
                    "", "vadsrijk.grotten.boek.hint.puzzel", grotNaam, false,
                    p -> PuzzelSpeler.opgelost(p, puzzelId(g)) ? Voltooiing.Staat.KLAAR : Voltooiing.Staat.NIETS, g.plek("puzzel")));
            // The treasure has three states: KLAAR once opened, BEZIG when the puzzle is solved
            // but the chest is still shut, otherwise NIETS.
            dingen.add(new Voltooiing.Ding("grot_" + g.id() + "_schat", "vadsrijk.grotten.boek.schat." + g.id(),
                    "", "vadsrijk.grotten.boek.hint.schat", grotNaam, false,
                    p -> heeft(p, g, "schat") ? Voltooiing.Staat.KLAAR
                            : PuzzelSpeler.opgelost(p, puzzelId(g)) ? Voltooiing.Staat.BEZIG : Voltooiing.Staat.NIETS, g.plek("schat")));
            // A fifth entry per cave comes from GrotKerker, anchored at the elite's place.
            dingen.add(GrotKerker.boekDing(g.id(), g.plek("elite")));
        }
        // Every zone's category uses the same id "grotten"; the zones differ only by the key given
        // to extraCategorie.
        return new Voltooiing.Categorie("grotten", "vadsrijk.grotten.boek.cat", "minecraft:glow_lichen", dingen);
    }

    // ---- commando's: /guhs vadsrijk grot {lijst, tp <id> [plek], wis <id>, elite <id>, kaart <id>} ----

    /** Vadsrijk-in dan door naar een grotplek. */
    static void naar(ServerPlayer p, BlockPos b) {
        // Without the realm level nothing happens, not even the entry step.
        ServerLevel sl = Vadsrijk.level(p.level().getServer());
        if (sl == null) return;
        // A player outside the realm is first taken inside, then moved on to the cave place.
        if (!Vadsrijk.in(p)) VadsrijkCommando.naarBinnen(p, false);
        // Lands on the bottom centre of the block with zero motion, keeping yaw and setting pitch
        // to 0; the empty flag set makes every coordinate absolute.
        p.teleport(new net.minecraft.world.level.portal.TeleportTransition(
                sl, Vec3.atBottomCenterOf(b), Vec3.ZERO, p.getYRot(), 0, Set.of(), TeleportTransition.DO_NOTHING));
    }

    private static void commando(RegisterCommandsEvent event) {
        // The whole "grot" tree requires gamemaster permission level.
        var root = Commands.literal("grot").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS));
        // Prints one line per cave with zone, level range, elite level, the caller's flags and
        // entrance coordinates.
        root.then(Commands.literal("lijst").executes(c -> {
            ServerPlayer p = c.getSource().getPlayerOrException();
            for (GrotData.Grot g : GrotData.ALLE) {
                BlockPos ingang = g.plek("ingang");
                p.sendSystemMessage(Component.literal("z" + g.zone() + " " + g.id()
                        + " (lv " + g.minLv() + "-" + g.maxLv() + ", elite " + g.eliteLv() + ") "
                        + (heeft(p, g, "ontdekt") ? "ontdekt " : "")
                        + (heeft(p, g, "elite") ? "elite " : "")
                        + (PuzzelSpeler.opgelost(p, puzzelId(g)) ? "puzzel " : "")
                        + (heeft(p, g, "schat") ? "schat " : "")
                        + "@ " + ingang.getX() + " " + ingang.getY() + " " + ingang.getZ()).withStyle(ChatFormatting.YELLOW));
            }
            return 1;
        }));
        // Without a place the target is "ingang". The place argument accepts any word; the
        // suggestions only list the usual ones.
        root.then(Commands.literal("tp")
                .then(Commands.argument("id", StringArgumentType.word())
                        .suggests((c, b) -> SharedSuggestionProvider.suggest(GrotData.ALLE.stream().map(GrotData.Grot::id), b))
                        .executes(c -> tp(c.getSource().getPlayerOrException(), StringArgumentType.getString(c, "id"), "ingang"))
                        .then(Commands.argument("plek", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.suggest(List.of("ingang", "binnen", "hal", "puzzel", "elite", "schat", "amb_1", "amb_2", "uitgang"), b))
                                .executes(c -> tp(c.getSource().getPlayerOrException(), StringArgumentType.getString(c, "id"), StringArgumentType.getString(c, "plek"))))));
        root.then(Commands.literal("wis")
                .then(Commands.argument("id", StringArgumentType.word())
                        .suggests((c, b) -> SharedSuggestionProvider.suggest(GrotData.ALLE.stream().map(GrotData.Grot::id), b))
                        .executes(c -> {
                            ServerPlayer p = c.getSource().getPlayerOrException();
                            GrotData.Grot g = grot(StringArgumentType.getString(c, "id"));
                            if (g == null) return 0;
                            // Clears the three progress flags and the lock-message timestamp; the
                            // puzzle state is kept and the message says how to reset it.
                            for (String wat : List.of("ontdekt", "elite", "schat", "slotmelding")) data(p).remove(g.id() + "." + wat);
                            p.sendSystemMessage(Component.literal("Grot " + g.id() + " gereset (ontdekt/elite/schat; de puzzel reset je met /guhs vadsrijk puzzel reset " + puzzelId(g) + ")").withStyle(ChatFormatting.GRAY));
                            return 1;
                        })));
        root.then(Commands.literal("elite")
                .then(Commands.argument("id", StringArgumentType.word())
                        .suggests((c, b) -> SharedSuggestionProvider.suggest(GrotData.ALLE.stream().map(GrotData.Grot::id), b))
                        .executes(c -> {
                            ServerPlayer p = c.getSource().getPlayerOrException();
                            GrotData.Grot g = grot(StringArgumentType.getString(c, "id"));
                            ServerLevel sl = Vadsrijk.level(p.level().getServer());
                            if (g == null || sl == null) return 0;
                            // devElite may return null, which is reported as no place found rather
                            // than an error.
                            VadsrijkMob m = GrotKerker.devElite(sl, g.id());
                            p.sendSystemMessage(Component.literal(m == null ? "Geen plek gevonden (is de grot geladen?)" : "Elite gespawnd in " + g.id()).withStyle(ChatFormatting.GRAY));
                            return 1;
                        })));
        root.then(Commands.literal("kaart")
                .then(Commands.argument("id", StringArgumentType.word())
                        .suggests((c, b) -> SharedSuggestionProvider.suggest(GrotData.ALLE.stream().map(GrotData.Grot::id), b))
                        .executes(c -> {
                            // Shows the discovery card without touching the "ontdekt" flag; an
                            // unknown id does nothing but the command still returns 1.
                            GrotData.Grot g = grot(StringArgumentType.getString(c, "id"));
                            if (g != null) kaart(c.getSource().getPlayerOrException(), g);
                            return 1;
                        })));
        // wortel hangs the "grot" tree under the shared realm command root.
        event.getDispatcher().register(VadsrijkCommando.wortel(root));
    }

    /**
     * Returns 0 with a red message when the cave or the place is unknown; g.plek yields null for
     * an unknown place name.
     */
    private static int tp(ServerPlayer p, String id, String plek) {
        GrotData.Grot g = grot(id);
        BlockPos b = g == null ? null : g.plek(plek);
        if (b == null) {
            p.sendSystemMessage(Component.literal("Onbekend (zie /guhs vadsrijk grot lijst)").withStyle(ChatFormatting.RED));
            return 0;
        }
        // For "puzzel" the landing point is raised 4 blocks, for any "amb_" place 3 blocks; other
        // places land on the block itself.
        if (plek.equals("puzzel")) b = b.above(4); // vier blokken boven de puzzel aankomen
        else if (plek.startsWith("amb_")) b = b.above(3); // drie blokken boven de ambachtsplek
        // buiten ingang en uitgang eerst dev-toegang tot de kerker geven
        if (!plek.equals("ingang") && !plek.equals("uitgang")) {
            DungeonRij.devToegang(p, id);
        }
        naar(p, b);
        return 1;
    }
}
