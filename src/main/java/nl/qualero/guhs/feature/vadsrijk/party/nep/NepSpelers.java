/*
 * Keeps a static registry of living fake-player entities and runs their whole life cycle: spawning
 * at a spot or in wild groups, chatting with players, recruiting into a player's party, and
 * removal with effects. tick runs once every 20 server ticks and calls onderhoud, which expires
 * deadlines, removes lonely wild ones and tracks party and dungeon presence. Every WILD_ELKE ticks
 * it also calls wild, which picks mob zones with players and uses vindPlek and spawnWild. init
 * must run once to hook the damage and party-removal listeners. The maps are plain static
 * collections with no synchronization, shared by all methods here.
 */
package nl.qualero.guhs.feature.vadsrijk.party.nep;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.Gebieden;
import nl.qualero.guhs.feature.vadsrijk.kern.Schade;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.VadsrijkMob;
import nl.qualero.guhs.feature.vadsrijk.kern.party.Partijen;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcVloer;
import nl.qualero.guhs.feature.vadsrijk.party.DungeonWachtrij;
import nl.qualero.guhs.feature.vadsrijk.party.PartyRegistry;
import nl.qualero.guhs.feature.vadsrijk.party.Wachtrijen;

/** Register, lever-cyclus en omgeving van de nep-spelers. */
public final class NepSpelers {

    private NepSpelers() {}

    /** De levende nep-spelers, sleutel is hun uuid. */
    static final Map<UUID, NepSpeler> ACTIEF = new LinkedHashMap<>();

    /** Wie het zien van nep-spelers aan of uitzette (standaard aan). */
    private static final Map<UUID, Boolean> STAND = new HashMap<>();
    /** Welke mob elke speler het laatst raakte. */
    private static final Map<UUID, UUID> DOEL = new HashMap<>();
    /** Aantal onderhoudsrondes (seconden) dat een wilde nep-speler al zonder mens in de buurt is. */
    private static final Map<UUID, Integer> EENZAAM = new HashMap<>();

    /** Maximaal aantal wilde nep-spelers per vadsrijk-gebied. */
    public static final int MAX_PER_GEBIED = 3;
    /** Ticks tussen wilde spawn-rondes. */
    public static final int WILD_ELKE = 600;

    /** Verblijfsduur na rekruteren, in ticks (20–30 min). */
    public static int MEE_MIN = 24000;
    /**
     * Public and not final, so it can be changed at runtime. rekruteer picks uniformly in the
     * inclusive range [MEE_MIN, MEE_MAX], 24000 to 36000 ticks with the defaults. When MEE_MAX is
     * not above MEE_MIN, exactly MEE_MIN is used.
     */
    public static int MEE_MAX = 36000;

    /** Testvlag: geen afstandseis bij rekruteren en geen verdwijnen door eenzaamheid. */
    public static boolean TEST;

    /**
     * Registers two listeners: one that records, per player, the last VadsrijkMob they hit (read
     * back by doelVan), and one that lets a fake player removed from a party say goodbye.
     */
    public static void init() {
        // wie mept, onthouden.
        Schade.NA_KLAP.add(u -> {
            if (u.klap().bron() instanceof ServerPlayer p && u.klap().doel() instanceof VadsrijkMob m) {
                DOEL.put(p.getUUID(), m.getUUID());
            }
        });
        // uit de party gehaald en niet in een dungeon: afscheid.
        Partijen.NPC_WEG.add(id -> {
            NepSpeler n = ACTIEF.get(id);
            // Only outside a dungeon; a fake player inside one is left to the dungeon-presence
            // check in onderhoud.
            if (n != null && n.dungeon == null) afscheid(n, "doei");
        });
    }

    public static boolean bekend(NepSpeler n) {
        // Identity comparison, not just the UUID, so a different entity object carrying a
        // registered UUID counts as unknown and is ignored by praat, rekruteer and afscheid.
        return ACTIEF.get(n.getUUID()) == n;
    }

    /** Alle levende nep-spelers (wild en party samen). */
    public static List<NepSpeler> alle() {
        // Returns a copy, so callers may call weg or afscheid, which remove from ACTIEF, while
        // looping without a ConcurrentModificationException.
        return new ArrayList<>(ACTIEF.values());
    }

    public static @Nullable NepSpeler van(UUID id) {
        return ACTIEF.get(id);
    }

    public static boolean magZien(ServerPlayer p) {
        // A player with no entry sees fake players; only an explicit false hides them.
        return STAND.getOrDefault(p.getUUID(), true);
    }

    public static boolean magZien(UUID id) {
        return STAND.getOrDefault(id, true);
    }

    public static void zetStand(UUID id, boolean aan) {
        // Stores only; unlike the ServerPlayer overload it neither notifies STAND_HAAK nor
        // dismisses companions.
        STAND.put(id, aan);
    }

    /** Luisteraars als de stand omschakelt. */
    public static final java.util.List<java.util.function.BiConsumer<ServerPlayer, Boolean>> STAND_HAAK =
            new java.util.concurrent.CopyOnWriteArrayList<>();

    /** Zet de stand en meldt het aan de luisteraars; wie uitzet, ziet zijn metgezellen buiten een dungeon vertrekken. */
    public static void zetStand(ServerPlayer p, boolean aan) {
        zetStand(p.getUUID(), aan);
        STAND_HAAK.forEach(h -> h.accept(p, aan));
        if (!aan) {
            // Loops over a copy because afscheid removes entries from ACTIEF.
            for (NepSpeler n : alle()) {
                if (p.getUUID().equals(n.eigenaar) && n.dungeon == null) afscheid(n, "doei");
            }
        }
    }

    /** De nep-spelers die aan deze speler kleven — party-nep's en eigen metgezellen. */
    public static List<NepSpeler> metgezellen(ServerPlayer p) {
        List<NepSpeler> uit = new ArrayList<>();
        // A player who hid fake players gets an empty list.
        if (!magZien(p)) return uit;
        for (NepSpeler n : ACTIEF.values()) {
            // Wild fake players never count; a party one counts when the player is in its groep or
            // is its eigenaar.
            if (n.wild()) continue;
            if (n.groep.contains(p.getUUID()) || p.getUUID().equals(n.eigenaar)) uit.add(n);
        }
        return uit;
    }

    public static @Nullable LivingEntity doelVan(ServerPlayer p) {
        UUID id = DOEL.get(p.getUUID());
        // Gives null when no hit is recorded, the player is not in a ServerLevel, or the stored
        // UUID is not a living entity in the player's current level.
        return id != null && p.level() instanceof ServerLevel sl && sl.getEntity(id) instanceof LivingEntity l ? l : null;
    }

    /** Zet een nep-speler neer op een plek. */
    public static NepSpeler spawn(ServerLevel sl, Vec3 pos, NepRol rol, int level, @Nullable String naam, @Nullable UUID id) {
        NepSpeler n = PartyRegistry.NEPSPELER.get().create(sl, EntitySpawnReason.EVENT);
        // create may return null; failing loudly here keeps a null out of ACTIEF.
        if (n == null) throw new IllegalStateException("nep-speler entity type missing");
        if (id != null) n.setUUID(id);
        Set<String> bezet = new HashSet<>();
        // Names of all live fake players are collected so NepNamen.naam can avoid a duplicate; an
        // explicit naam skips this check.
        for (NepSpeler x : ACTIEF.values()) bezet.add(x.naam());
        RandomSource r = sl.getRandom();
        n.stelIn(naam != null ? naam : NepNamen.naam(r, bezet), r.nextInt(9), rol, level);
        // nooit in de grond: ligt de plek geblokt, dan naar een staanplek.
        BlockPos cel = BlockPos.containing(pos);
        NpcVloer.Wereld w = NpcVloer.van(sl);
        // A blocked cell is swapped for a standing spot, centred on that block.
        if (NpcVloer.geblokt(w, cel)) {
            BlockPos s = NpcVloer.staanPlek(w, cel);
            pos = new Vec3(s.getX() + 0.5, s.getY(), s.getZ() + 0.5);
        }
        // Random yaw in [0, 360) with level pitch; the head is then turned to match the body.
        n.snapTo(pos.x, pos.y, pos.z, r.nextFloat() * 360f, 0f);
        n.setYHeadRot(n.getYRot());
        n.thuis = BlockPos.containing(pos);
        // Registered before the entity joins the level, so bekend already holds for it.
        ACTIEF.put(n.getUUID(), n);
        sl.addFreshEntity(n);
        return n;
    }

    /** Zet een paar wilde nep-spelers rond een plek. */
    public static List<NepSpeler> spawnWild(ServerLevel sl, BlockPos plek, String gebied, int minLv, int maxLv, int aantal) {
        List<NepSpeler> uit = new ArrayList<>();
        RandomSource r = sl.getRandom();
        // de rollen roteren, zodat er vaak een heler of tank mee loopt.
        NepRol[] rollen = {NepRol.SCHADE, NepRol.TANK, NepRol.HELER};
        // Roles are handed out cyclically from a random start, so a group of three has each role
        // once. Example: start 2 and aantal 2 gives HELER, then SCHADE.
        int start = r.nextInt(rollen.length);
        // Overworld game time is the shared clock; onderhoud compares n.tot against the same
        // clock.
        long nu = sl.getServer().overworld().getGameTime();
        for (int i = 0; i < aantal; i++) {
            // Each spawn is shifted up to 1.5 blocks in x and z from the bottom centre of plek.
            Vec3 pos = Vec3.atBottomCenterOf(plek)
                    .add(r.nextDouble() * 3 - 1.5, 0, r.nextDouble() * 3 - 1.5);
            // Inclusive level range. Example: minLv 5, maxLv 8 gives 5 + nextInt(4), so 5 to 8.
            int lv = minLv + (maxLv > minLv ? r.nextInt(maxLv - minLv + 1) : 0);
            NepSpeler n = spawn(sl, pos, rollen[(start + i) % rollen.length], lv, null, null);
            n.gebied = gebied;
            n.thuis = plek;
            // na 12–20 min verdwijnt hij weer.
            n.tot = nu + (20 * 60) * (12 + r.nextInt(9));
            uit.add(n);
        }
        return uit;
    }

    /** Mag hier wild spawnen (geen stad, geen instantie). */
    public static boolean mobZone(@Nullable Gebieden.Gebied g) {
        // A null area or a city is never a mob zone.
        if (g == null || g.stad()) return false;
        String id = g.id().toLowerCase(java.util.Locale.ROOT);
        // Substring match on the lower-cased id, so any id containing one of these words anywhere
        // is excluded.
        for (String nee : new String[]{"ring", "proeftuin", "grot", "kerker", "dungeon", "raid", "vallei", "droom", "arena", "toren", "kamp"}) {
            if (id.contains(nee)) return false;
        }
        return true;
    }

    /** Een plek 20–40 blokken van `rond`, op stevige grond, met lucht en licht, in het gevraagde gebied. */
    public static @Nullable BlockPos vindPlek(ServerLevel sl, BlockPos rond, @Nullable String gebied, RandomSource r) {
        // Up to 16 tries, each at a random angle and a distance of 20 to 40 blocks; the int cast
        // truncates toward zero.
        for (int poging = 0; poging < 16; poging++) {
            double hoek = r.nextDouble() * Math.PI * 2;
            double afstand = 20 + r.nextDouble() * 20;
            int x = rond.getX() + (int) (Math.cos(hoek) * afstand);
            int z = rond.getZ() + (int) (Math.sin(hoek) * afstand);
            // Scans from 8 above down to 8 below rond's height and takes the first fitting cell
            // from the top.
            for (int dy = 8; dy >= -8; dy--) {
                BlockPos p = new BlockPos(x, rond.getY() + dy, z);
                // The column is abandoned at the first unloaded position.
                if (!sl.isLoaded(p)) break;
                // The block below needs a sturdy top face, and the feet and head cells must have
                // no collision and no fluid.
                if (!sl.getBlockState(p.below()).isFaceSturdy(sl, p.below(), Direction.UP)) continue;
                if (!sl.getBlockState(p).getCollisionShape(sl, p).isEmpty()) continue;
                if (!sl.getBlockState(p.above()).getCollisionShape(sl, p.above()).isEmpty()) continue;
                if (!sl.getFluidState(p).isEmpty() || !sl.getFluidState(p.above()).isEmpty()) continue;
                // Raw brightness with no sky darkening; zero rejects the cell.
                if (sl.getRawBrightness(p, 0) <= 0) continue; // pikdonker: geen plek
                Gebieden.Gebied g = Gebieden.op(p);
                // A null gebied accepts any area. The first fitting cell in a wrong area ends this
                // column instead of checking lower cells.
                if (gebied == null || (g != null && g.id().equals(gebied))) return p;
                break; // verkeerd gebied: volgende poging
            }
        }
        // Null after 16 failed tries; wild then skips that zone.
        return null;
    }

    /** Klikt een speler nep-speler aan: een kort gesprekje, een rekruteer- of wegstuur-knop. */
    public static void praat(ServerPlayer p, NepSpeler n) {
        // Silent when the feature is off, the player hides fake players, or the entity is not the
        // registered instance.
        if (!NepConfig.aan() || !magZien(p) || !bekend(n)) return;
        n.getLookControl().setLookAt(p, 30f, 30f);
        if (p.getUUID().equals(n.eigenaar)) {
            // eigen metgezel: groet en resterende tijd.
            long rest = Math.max(0, n.tot - p.level().getServer().overworld().getGameTime());
            zeg(n, NepNamen.zeg("hoi", n.getRandom()));
            p.sendSystemMessage(Component.translatable("vadsrijk.party.nep.nog", n.naam(),
                            n.tot < 0 ? "?" : String.valueOf((rest + 1199) / 1200))
                    .withStyle(ChatFormatting.GRAY)
                    .append(" ").append(knop("vadsrijk.party.nep.knop.weg",
                            "/guhs vadsrijk party nepweg " + n.getUUID(), ChatFormatting.RED)));
            return;
        }
        // A party fake player owned by someone else only refuses.
        if (!n.wild()) {
            zeg(n, NepNamen.zeg("nee", n.getRandom()));
            return;
        }
        // A wild one greets and offers a recruit button; the "laat" text has no click action.
        zeg(n, NepNamen.zeg("hoi", n.getRandom()));
        p.sendSystemMessage(Component.literal("» ").withStyle(ChatFormatting.LIGHT_PURPLE)
                .append(knop("vadsrijk.party.nep.knop.mee", "/guhs vadsrijk party nepmee " + n.getUUID(), ChatFormatting.GREEN))
                .append(" ").append(Component.translatable("vadsrijk.party.nep.knop.laat")
                        .withStyle(ChatFormatting.DARK_GRAY)));
    }

    static MutableComponent knop(String key, String cmd, ChatFormatting kleur) {
        // A bracketed, coloured label whose click runs cmd and whose hover shows the translation
        // of key plus ".uitleg".
        return Component.literal("[").append(Component.translatable(key)).append("]")
                .withStyle(kleur).withStyle(s -> s
                        .withClickEvent(new ClickEvent.RunCommand(cmd))
                        .withHoverEvent(new HoverEvent.ShowText(Component.translatable(key + ".uitleg"))));
    }

    /** Rekruteert een wilde nep-speler voor de party van de speler. */
    public static String rekruteer(ServerPlayer p, NepSpeler n) {
        // Returns a translation key; the order of checks decides which reason the player gets.
        if (!NepConfig.aan()) return "vadsrijk.party.nep.server_uit";
        if (!magZien(p)) return "vadsrijk.party.nep.zelf_uit";
        if (!bekend(n) || n.isRemoved()) return "vadsrijk.party.nep.weg";
        if (!n.wild()) {
            zeg(n, NepNamen.zeg("nee", n.getRandom()));
            return "vadsrijk.party.nep.bezet";
        }
        // TEST skips both the same-level check and the 10-block range.
        if (!TEST && (n.level() != p.level() || n.distanceTo(p) > 10f)) return "vadsrijk.party.nep.te_ver";
        String r = Partijen.voegNpcToe(p, n.getUUID());
        // Success is recognised only by the result key ending in "erbij"; any other key from
        // Partijen is passed back.
        if (!r.endsWith("erbij")) {
            zeg(n, "vadsrijk.party.nep.zeg.nee.2");
            return r;
        }
        long nu = p.level().getServer().overworld().getGameTime();
        int duur = MEE_MIN + (MEE_MAX > MEE_MIN ? n.getRandom().nextInt(MEE_MAX - MEE_MIN + 1) : 0);
        n.eigenaar = p.getUUID();
        n.tot = nu + duur;
        // An empty gebied keeps this fake player out of the per-area count in wild.
        n.gebied = ""; // geen thuisgebied meer
        // groep becomes a snapshot of the current party members; onderhoud refreshes it every
        // second.
        n.groep.clear();
        var party = Partijen.party(p);
        if (party != null) n.groep.addAll(party.leden);
        // Duration in minutes rounded up. Example: 24000 ticks gives 20.
        zeg(n, NepNamen.zeg("ja", n.getRandom()), (duur + 1199) / 1200);
        return "vadsrijk.party.nep.mee";
    }

    /** Laat de nep-speler over de chat praten — zichtbaar voor wie dichtbij staat of in zijn groep zit. */
    public static void zeg(NepSpeler n, String key, Object... args) {
        // zetZeg gets the key plus "|" and only the first argument; the chat line gets all
        // arguments.
        n.zetZeg(key + (args.length > 0 ? "|" + args[0] : ""));
        if (!(n.level() instanceof ServerLevel sl)) return;
        Component regel = Component.literal("[Nep] ").withStyle(ChatFormatting.DARK_GRAY)
                .append(Component.literal(n.naam()).withStyle(ChatFormatting.AQUA))
                .append(Component.literal(": ").withStyle(ChatFormatting.GRAY))
                .append(Component.translatable(key, args).withStyle(ChatFormatting.GRAY));
        for (ServerPlayer p : sl.players()) {
            if (!magZien(p)) continue;
            // Only players in the same level are reached, each with visibility on and either
            // within 32 blocks or in groep.
            if (p.distanceTo(n) < 32f || n.groep.contains(p.getUUID())) p.sendSystemMessage(regel);
        }
    }

    /** Zegt afscheid en verdwijnt — in de trant van zijn soort. */
    public static void afscheid(NepSpeler n, String soort) {
        // An unregistered entity gets no message and is not removed here.
        if (!bekend(n)) return;
        zeg(n, NepNamen.zeg(soort, n.getRandom()));
        weg(n);
    }

    /** Haalt een nep-speler uit de wereld en uit de party. */
    public static void weg(NepSpeler n) {
        // Returns early only when not registered and already removed. A registered but removed
        // entity still gets party cleanup, and an unregistered live one is still discarded.
        if (ACTIEF.remove(n.getUUID()) == null && n.isRemoved()) return;
        EENZAAM.remove(n.getUUID());
        Partijen.verwijderNpc(n.getUUID());
        // Poof and sound only for an entity still in the world.
        if (n.level() instanceof ServerLevel sl && !n.isRemoved()) {
            sl.sendParticles(ParticleTypes.POOF, n.getX(), n.getY() + 1.0, n.getZ(), 16, 0.3, 0.6, 0.3, 0.02);
            sl.playSound(null, n.blockPosition(), SoundEvents.ITEM_PICKUP, SoundSource.NEUTRAL, 0.6f, 0.7f);
        }
        n.discard();
    }

    /** Haalt alles weer uit de wereld; met `zeggen` nemen de party-nep's afscheid. */
    public static void allemaalWeg(boolean zeggen) {
        for (NepSpeler n : alle()) {
            // With zeggen, party fake players say goodbye; wild ones are always removed silently.
            if (zeggen && !n.wild()) afscheid(n, "doei");
            else weg(n);
        }
    }

    /** Eén seconde: opruimen, dungeon-beleid en de wilde spawnronde. */
    public static void tick(MinecraftServer server) {
        // Runs once per 20 ticks. WILD_ELKE is a multiple of 20, so the spawn round at 600 ticks,
        // every 30 seconds, passes this gate.
        if (server.getTickCount() % 20 != 0) return;
        long nu = server.overworld().getGameTime();
        if (!NepConfig.aan()) {
            // With the feature off, every fake player is removed and party ones say goodbye; no
            // upkeep runs.
            if (!ACTIEF.isEmpty()) allemaalWeg(true);
            return;
        }
        onderhoud(server, nu);
        if (server.getTickCount() % WILD_ELKE == 0) {
            ServerLevel sl = Vadsrijk.level(server);
            if (sl != null) wild(sl);
        }
    }

    /** Dungeon-aanwezigheid, verdwijntermijnen en eenzaamheid — elke seconde. */
    public static void onderhoud(MinecraftServer server, long nu) {
        // Read once per round; a null queue makes every dungeon fake player count as outside.
        DungeonWachtrij rij = Wachtrijen.DUNGEON;
        for (NepSpeler n : alle()) {
            // An entity removed from the world is also purged from the registry.
            if (n.isRemoved()) { weg(n); continue; }
            // A negative tot means no deadline.
            if (n.tot >= 0 && nu >= n.tot) { afscheid(n, "doei"); continue; }
            if (n.wild()) {
                // wie ver van elke mens staat, verdwijnt na een minuut.
                boolean iemand = false;
                for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                    // Someone counts as near when in the same level and within 96 blocks.
                    if (p.level() == n.level() && p.distanceTo(n) < 96f) { iemand = true; break; }
                }
                // The counter resets to 0 when anyone is near, so only 60 lonely rounds in a row
                // (about 60 seconds) remove the entity; TEST disables this.
                int e = iemand ? 0 : EENZAAM.getOrDefault(n.getUUID(), 0) + 1;
                EENZAAM.put(n.getUUID(), e);
                if (e >= 60 && !TEST) weg(n);
                continue;
            }
            // party-nep's: dungeon-aanwezigheid tellen.
            if (n.dungeon != null) {
                // Outside when there is no queue, no owner, or the owner's dungeon differs from
                // the fake player's.
                boolean buiten = rij == null || n.eigenaar == null
                        || !n.dungeon.equals(rij.dungeonVan(n.eigenaar));
                // The flag goes to buitenDungeon, and a result of 10 or more ends with a "gg"
                // goodbye.
                if (n.buitenDungeon(buiten) >= 10) afscheid(n, "gg");
                continue;
            }
            // party-nep's: geen party meer betekent afscheid, anders de groep bijwerken.
            Partijen.Party party = Partijen.partyVanNpc(n.getUUID());
            // No party left means a goodbye; otherwise groep is refreshed from the party members.
            if (party == null) afscheid(n, "doei");
            else {
                n.groep.clear();
                n.groep.addAll(party.leden);
            }
        }
    }

    /** De wilde respawn in mob-gebieden waar spelers zijn. */
    static void wild(ServerLevel sl) {
        RandomSource r = sl.getRandom();
        // de mob-gebieden waar spelers zijn, met een speler als aanzet.
        Map<String, ServerPlayer> zones = new LinkedHashMap<>();
        for (ServerPlayer p : sl.players()) {
            if (!magZien(p) || p.isSpectator()) continue;
            Gebieden.Gebied g = Gebieden.op(p.blockPosition());
            // mobZone returns false for null, so g.id() is never called on null.
            if (!mobZone(g) || zones.containsKey(g.id())) continue;
            zones.put(g.id(), p);
        }
        for (Map.Entry<String, ServerPlayer> e : zones.entrySet()) {
            String id = e.getKey();
            ServerPlayer p = e.getValue();
            int al = 0;
            for (NepSpeler n : ACTIEF.values()) if (n.wild() && id.equals(n.gebied)) al++;
            // Skips when two or more wild ones already belong to the zone, so a round only spawns
            // when 0 or 1 are present.
            if (al >= MAX_PER_GEBIED - 1) continue;
            // A round spawns in a zone only with a 25% chance.
            if (r.nextFloat() > 0.25f) continue; // kans van een kwart
            // Needs at least two non-geplofd VadsrijkMobs within 48 blocks of the anchor player.
            if (sl.getEntitiesOfClass(VadsrijkMob.class, p.getBoundingBox().inflate(48),
                    m -> !m.geplofd()).size() < 2) continue; // een heel dood gebied krijgt er geen
            BlockPos plek = vindPlek(sl, p.blockPosition(), id, r);
            Gebieden.Gebied g = Gebieden.van(id);
            if (plek == null || g == null) continue;
            // Example: al 0 gives min(3, 2 or 3), so 2 or 3; al 1 gives min(2, 2 or 3), so 2. A
            // zone never exceeds three wild ones.
            int n = Math.min(MAX_PER_GEBIED - al, 2 + r.nextInt(2));
            spawnWild(sl, plek, id, g.minLevel(), g.maxLevel(), n);
        }
    }

    /** Alles weg zonder afscheid. */
    public static void wisAlles() {
        // Discards without messages, effects or party cleanup; STAND is kept.
        for (NepSpeler n : alle()) n.discard();
        ACTIEF.clear();
        DOEL.clear();
        EENZAAM.clear();
    }

    /** Een mens logt uit — zijn doelnotitie mag weg. */
    public static void uitgelogd(UUID id) {
        // Only the hit record is dropped; the visibility choice in STAND survives logout.
        DOEL.remove(id);
    }
}
