/*
 * Runs gathering at crafting spots in the Vadsrijk realm. It finds spots near a player, decides
 * where each one appears and whether it is full or rare, sends that to the client, and carries out
 * a harvest with all its rewards. Spots of any kind except KORF take their position, fullness and
 * rarity from the shared Grondstoffen store. KORF spots keep their own per-player Staat. tick runs
 * once a second: it advances Grondstoffen and syncs every player in the realm level. oogst checks
 * the realm, the spot id and the distance before handing off to doeOogst, which marks the node
 * harvested and always forces a sync at the end. vergeet clears all four per-player maps.
 */
package nl.qualero.guhs.feature.vadsrijk.ambacht;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcApi;
import nl.qualero.guhs.feature.vadsrijk.zone2.systemen.Kristallen;
import nl.qualero.guhs.feature.vadsrijk.zone3.systemen.Premies;
import nl.qualero.guhs.feature.vadsrijk.zone3.systemen.Z3Kristallen;
import nl.qualero.guhs.feature.vadsrijk.zone4.wezens.loot.Z4Loot;
import nl.qualero.guhs.feature.vadsrijk.zone6.wezens.loot.Z6Loot;
import nl.qualero.guhs.feature.vadsrijk.zone7.wezens.loot.Z7Loot;

public final class Verzamelen {

    /** Plekniveau vanaf waar topmateriaal kan vallen. */
    public static final int TOP_NIVEAU = 70;

    public static final int LEEG_MIN = 60;
    public static final int LEEG_MAX = 120;
    /**
     * Sync radius in blocks. sync uses it both for the group search and for a per-spot check
     * against the squared distance (4096).
     */
    public static final int ZICHT = 64;
    /**
     * afk counts a player as idle once they have stayed within AFK_AFSTAND blocks for longer than
     * this many minutes, which is 12000 ticks.
     */
    public static final int AFK_MINUTEN = 10;
    public static final int AFK_AFSTAND = 5;
    public static final double ZELDZAAM_KANS = 0.05;
    /**
     * Chance of the rare material from a rare node of any kind other than ERTS.
     */
    public static final double ZELDZAAM_MATERIAAL = 0.35;
    /**
     * Maximum reach for oogst, measured from the eye to the block centre and compared squared
     * (36).
     */
    public static final double BEREIK = 6.0;

    public static final double ERTS_GRUIS_GLINSTER = 1.0;
    public static final double ERTS_GRUIS_GEWOON = 0.2;
    /**
     * Per-harvest chance of loose resin, rolled only on HOUT spots of tier 6 or higher.
     */
    public static final double HARS_KANS = 0.4;

    /** Elke node heeft een niveau waar z'n beste spul alleen bovenaan zit. */
    public static double topKans(int plekLevel, boolean zeldzaam) {
        // Example: at level 80 a normal node gives 0.15 + 0.02 × 10 = 0.35, and a rare node gives
        // 1.0. Below 70 the chance is always 0.
        if (plekLevel < TOP_NIVEAU) return 0;
        if (zeldzaam) return 1.0;
        // The formula has no cap, so from level 113 upward the result is 1.01 or more and the roll
        // always succeeds.
        return 0.15 + 0.02 * (plekLevel - TOP_NIVEAU);
    }

    /** Kans op het zeldzame materiaal van een soort; erts geeft het altijd bij een zeldzame node. */
    public static double zeldzaamMateriaalKans(NodeSoort soort, boolean zeldzaam) {
        // Ore is the only kind with a chance on normal nodes (0.2). Every other kind gets
        // ZELDZAAM_MATERIAAL on rare nodes and nothing otherwise.
        if (soort == NodeSoort.ERTS) return zeldzaam ? 1.0 : 0.2;
        return zeldzaam ? ZELDZAAM_MATERIAAL : 0.0;
    }

    /** Per speler en plek: gekozen positie, wanneer ze weer vol is en of ze zeldzaam is. */
    static final class Staat {
        /**
         * Index into the spot's posities list, fixed when the Staat is created.
         */
        int pos;
        /**
         * Game time at which the spot is full again. A value of 0 means it is full at once.
         */
        long klaar;
        boolean zeldzaam;
    }

    /**
     * Keyed by player UUID, then by spot id. Only KORF spots, or spots handled without a server,
     * read this state.
     */
    private static final Map<UUID, Map<String, Staat>> STAAT = new ConcurrentHashMap<>();
    /**
     * Game time of each player's last accepted harvest, used for the 15-tick cooldown in doeOogst.
     */
    static final Map<UUID, Long> LAATSTE = new ConcurrentHashMap<>();
    /**
     * Where and since when each player has stayed put, as tracked by afk.
     */
    private static final Map<UUID, Afk> AFK = new ConcurrentHashMap<>();
    /**
     * Last payload string sent to each player, so sync can skip sending unchanged data.
     */
    private static final Map<UUID, String> VERSTUURD = new ConcurrentHashMap<>();

    record Afk(Vec3 plek, long sinds) {}

    private Verzamelen() {}

    static void vergeet(UUID id) {
        STAAT.remove(id);
        LAATSTE.remove(id);
        AFK.remove(id);
        VERSTUURD.remove(id);
    }

    /** De positie-index volgt vast uit de speler en het plek-id. */
    static Staat staat(ServerPlayer p, PlekWereld.Spot s) {
        return STAAT.computeIfAbsent(p.getUUID(), k -> new HashMap<>()).computeIfAbsent(s.id(), k -> {
            Staat st = new Staat();
            // floorMod keeps the index non-negative even when the hash sum is negative or
            // overflows, and Math.max(1, …) avoids a modulo by zero. Example: a sum of -7 with 3
            // positions gives index 2. The index stays the same for a given player and spot.
            st.pos = Math.floorMod(p.getUUID().hashCode() * 31 + s.id().hashCode(), Math.max(1, s.posities().size()));
            return st;
        });
    }

    /** Alles behalve korven is een echte grondstof die zijn positie zelf bijhoudt. */
    public static boolean echt(PlekWereld.Spot s) { return s.groep().soort() != NodeSoort.KORF; }

    public static BlockPos positie(ServerPlayer p, PlekWereld.Spot s) {
        // Non-KORF spots take their position from Grondstoffen when a server exists. Otherwise the
        // per-player index is used, clamped to the last entry.
        if (echt(s)) {
            if (p.level().getServer() != null) return Grondstoffen.get(p.level().getServer()).positie(s);
        }
        Staat st = staat(p, s);
        return s.posities().get(Math.min(st.pos, s.posities().size() - 1));
    }

    public static boolean beschikbaar(ServerPlayer p, PlekWereld.Spot s) {
        // For non-KORF spots, fullness comes from Grondstoffen and needs a ServerLevel. For KORF
        // spots it compares game time with the stored klaar.
        if (echt(s) && p.level() instanceof ServerLevel sl) return Grondstoffen.get(sl.getServer()).vol(sl, s);
        return p.level().getGameTime() >= staat(p, s).klaar;
    }

    public static boolean zeldzaam(ServerPlayer p, PlekWereld.Spot s) {
        if (echt(s)) {
            if (p.level().getServer() != null) return Grondstoffen.get(p.level().getServer()).node(s).zeldzaam();
        }
        return staat(p, s).zeldzaam;
    }

    public static void maakZeldzaam(ServerPlayer p, PlekWereld.Spot s) {
        if (echt(s) && p.level().getServer() != null) {
            Grondstoffen.get(p.level().getServer()).maakVol(s, true);
            return;
        }
        // For KORF spots, the player's own state is marked rare and set full at once by resetting
        // klaar to 0.
        Staat st = staat(p, s);
        st.zeldzaam = true;
        st.klaar = 0;
    }

    public static void maakVol(ServerPlayer p, PlekWereld.Spot s) {
        if (echt(s) && p.level().getServer() != null) {
            Grondstoffen g = Grondstoffen.get(p.level().getServer());
            // Refills the shared node while keeping its current rarity.
            g.maakVol(s, g.node(s).zeldzaam());
            return;
        }
        staat(p, s).klaar = 0;
    }

    public static List<PlekWereld.Spot> inBuurt(ServerPlayer p, double r) {
        List<PlekWereld.Spot> uit = new ArrayList<>();
        // Returns an empty list when the player is not in a ServerLevel or not in the realm.
        if (!(p.level() instanceof ServerLevel sl) || !Vadsrijk.in(p)) return uit;
        PlekWereld w = PlekWereld.get(sl.getServer());
        for (AmbachtPlekken.Groep g : AmbachtPlekken.GROEPEN) {
            BlockPos a = g.anker();
            if (a == null) continue;
            double dx = a.getX() - p.getX(), dz = a.getZ() - p.getZ();
            // Horizontal check against r plus the group radius, compared squared to avoid a square
            // root. Example: r 64 and straal 16 allow up to 80 blocks, which is 6400 squared.
            if (dx * dx + dz * dz > (r + g.straal()) * (r + g.straal())) continue;
            // Groups more than 90 blocks above or below the player are skipped.
            if (Math.abs(a.getY() - p.getY()) > 90) continue;
            List<PlekWereld.Spot> l = w.spots(sl, g);
            if (l != null) uit.addAll(l);
        }
        return uit;
    }

    @Nullable
    public static PlekWereld.Spot spot(MinecraftServer server, String id) {
        // A spot id is a group id, an underscore and a suffix. Splitting at the last underscore
        // lets group ids contain underscores, so "bos_eik_3" gives group "bos_eik".
        int i = id.lastIndexOf('_');
        if (i < 0) return null;
        AmbachtPlekken.Groep g = AmbachtPlekken.groep(id.substring(0, i));
        if (g == null) return null;
        // Searches only the spots PlekWereld already knows for the group, then matches the full
        // id.
        List<PlekWereld.Spot> l = PlekWereld.get(server).bekend(g);
        if (l == null) return null;
        for (PlekWereld.Spot s : l) if (s.id().equals(id)) return s;
        return null;
    }

    static void tick(MinecraftServer server) {
        // Runs one tick in twenty, at offset 7.
        if (server.getTickCount() % 20 != 7) return;
        ServerLevel sl = Vadsrijk.level(server);
        if (sl == null) return;
        Grondstoffen.tick(server);
        for (ServerPlayer p : sl.players()) sync(p, false);
    }

    public static void sync(ServerPlayer p, boolean altijd) {
        CompoundTag d = new CompoundTag();
        ListTag l = new ListTag();
        long nu = p.level().getGameTime();
        // Without a server, gs is null and every spot is treated through the per-player path.
        Grondstoffen gs = p.level().getServer() == null ? null : Grondstoffen.get(p.level().getServer());
        for (PlekWereld.Spot s : inBuurt(p, ZICHT)) {
            AmbachtPlekken.Groep g = s.groep();
            boolean echt = echt(s) && gs != null;
            Grondstoffen.Node node = echt ? gs.node(s) : null;
            // Shared nodes that have no position yet are left out of the payload.
            if (echt && node.pos() == null) continue;
            BlockPos pos = echt ? node.pos() : positie(p, s);
            // Second check with the exact 3D distance, because inBuurt only filters whole groups.
            if (pos.distSqr(p.blockPosition()) > ZICHT * ZICHT) continue;
            CompoundTag e = new CompoundTag();
            e.putString("id", s.id());
            e.putLong("pos", pos.asLong());
            e.putString("a", g.ambacht().id);
            e.putString("s", g.soort().id);
            e.putInt("tier", g.tier());
            // A spot counts as empty while the current game time is before its klaar time, taken
            // from the node or from the player's state.
            boolean leeg = echt ? nu < node.klaar() : nu < staat(p, s).klaar;
            e.putBoolean("leeg", leeg);
            e.putBoolean("echt", echt);
            /** Een lege plek toont nooit als zeldzaam. */
            e.putBoolean("zeldzaam", !leeg && (echt ? node.zeldzaam() : zeldzaam(p, s)));
            // lvOk tells the client whether the player's craft level meets the level the group
            // needs.
            e.putBoolean("lvOk", AmbachtData.level(p, g.ambacht()) >= nodig(g));
            if (g.zoek() == AmbachtPlekken.Zoek.KORAAL) e.putBoolean("duik", true);
            e.putInt("nodig", nodig(g));
            e.putBoolean("eigenLv", g.eigenLevel());
            if (g.soort() == NodeSoort.KORF) Imkeren.syncInfo(p, s, e);
            l.add(e);
        }
        d.put("spots", l);
        Eten.hud(p, d);
        d.putLong("uitgerust", AmbachtData.uitgerust(p));
        // The full NBT text is the change key, so any difference in spots, HUD or equipment
        // triggers a send.
        String sleutel = d.toString();
        // Unless forced, an unchanged payload is sent again only when the tick count modulo 100 is
        // 7. Because tick calls this at offset 7 every 20 ticks, that is every fifth call, about
        // every five seconds.
        if (!altijd && sleutel.equals(VERSTUURD.get(p.getUUID()))
                && p.level().getServer().getTickCount() % 100 != 7) return;
        VERSTUURD.put(p.getUUID(), sleutel);
        AmbachtPayloads.sync(p, d);
    }

    public static String oogst(ServerPlayer p, String spotId, int score, boolean overgeslagen) {
        // Returns a translation key: an empty string means success, anything else names the reason
        // for refusing.
        if (!Vadsrijk.in(p) || !(p.level() instanceof ServerLevel sl)) {
            return "vadsrijk.ambacht.oogst.niet_hier";
        }
        PlekWereld.Spot s = spot(sl.getServer(), spotId);
        if (s == null) return "vadsrijk.ambacht.oogst.weg";
        /** Alleen oogsten binnen bereik van de plek. */
        BlockPos pos = positie(p, s);
        // The player's eye must be within BEREIK blocks of the centre of the spot block.
        if (p.getEyePosition().distanceToSqr(Vec3.atCenterOf(pos)) > BEREIK * BEREIK) {
            return "vadsrijk.ambacht.oogst.te_ver";
        }
        // A skipped minigame counts as score 0, which later means quality 0.
        return doeOogst(p, sl, s, overgeslagen ? 0 : score);
    }

    public static String doeOogst(ServerPlayer p, ServerLevel sl, PlekWereld.Spot s, int score) {
        // Always false inside this method, so q below is simply the score clamped to 0..2.
        boolean overgeslagen = false;
        BlockPos pos = positie(p, s);
        AmbachtPlekken.Groep g = s.groep();
        // KORF spots are handed entirely to Imkeren before any fullness, level or cooldown check.
        if (g.soort() == NodeSoort.KORF) return Imkeren.klik(p, s, score);
        Grondstoffen gs = Grondstoffen.get(sl.getServer());
        Grondstoffen.Node st = gs.node(s);
        long nu = sl.getGameTime();
        if (nu < st.klaar()) return meld(p, "vadsrijk.ambacht.oogst.leeg");
        int lv = AmbachtData.level(p, g.ambacht());
        int nodig = nodig(g);
        if (lv < nodig) {
            p.sendOverlayMessage(Component.translatable("vadsrijk.ambacht.oogst.te_laag",
                Component.translatable(g.ambacht().naamKey()), nodig).withStyle(ChatFormatting.RED));
            return "vadsrijk.ambacht.oogst.te_laag";
        }
        Long vorige = LAATSTE.get(p.getUUID());
        // The cooldown is checked only after the level check. The timestamp is updated only when
        // the harvest goes ahead, so refused attempts do not reset it.
        if (vorige != null && nu - vorige < 15) return "vadsrijk.ambacht.oogst.rustig";
        LAATSTE.put(p.getUUID(), nu);
        // Quality 0, 1 or 2, used for the stacks, the XP factor, the sound pitch and the
        // particles.
        int q = overgeslagen ? 0 : Math.max(0, Math.min(2, score));
        boolean zeld = st.zeldzaam();
        boolean afk = afk(p);
        /** Aantal: één, plus één per acht levels boven de drempel, plus de plekbonus. */
        int n = 1 + Math.max(0, lv - nodig) / 8 + (g.eigenLevel() ? AmbachtXp.plekExtra(nodig) : 0);
        // Extra item chance: 0.05 plus 0.01 for each full ten levels, plus the food bonus. At
        // level 45 that is 0.09 plus the bonus.
        if (p.getRandom().nextDouble() < 0.05 + 0.01 * (lv / 10) + Eten.dubbelKans(p)) n++;
        if (zeld) n *= 3;
        // Example: n = 4 on a rare node becomes 12, and an idle player then gets 6. Halving never
        // drops below 1.
        if (afk) n = Math.max(1, n / 2);
        Materialen.Materiaal m = kies(p, sl, g);
        if (m != null) {
            MateriaalTas.geef(p, Materialen.stack(m.id(), q, n));
            if (m.vis() && g.zone() == 4) NpcApi.meld(p, "z4_vis", "gevangen");
            if (m.vis() && AmbachtData.voegToe(p, "vissen", m.id())) {
                p.sendSystemMessage(Component.translatable("vadsrijk.ambacht.vis.nieuw", Component.translatable(m.naamKey())).withStyle(ChatFormatting.AQUA));
            }
        }
        if (p.getRandom().nextDouble() < zeldzaamMateriaalKans(g.soort(), zeld)) {
            Materialen.Materiaal r = Materialen.zeldzaam(g.soort());
            if (r != null) {
                MateriaalTas.geef(p, Materialen.stack(r.id(), q, 1));
                p.sendSystemMessage(Component.translatable("vadsrijk.ambacht.oogst.zeldzaam", Component.translatable(r.naamKey())).withStyle(ChatFormatting.GOLD));
            }
        }
        /** Een perfecte ertsoogst vanaf tier 2 kan een kristal opleveren. */
        if (g.soort() == NodeSoort.ERTS && q == 2 && g.tier() >= 2 && p.getRandom().nextDouble() < 0.25) {
            ItemStack k = kristal(p, g.tier());
            if (!k.isEmpty()) MateriaalTas.geef(p, k);
        }
        /** Hout vanaf tier 6 kan los hars geven. */
        Materialen.Materiaal hars = g.soort() == NodeSoort.HOUT && g.tier() >= 6 ? hars(g.tier()) : null;
        if (hars != null && p.getRandom().nextDouble() < HARS_KANS) {
            MateriaalTas.geef(p, Materialen.stack(hars.id(), q, zeld ? 3 : 1));
        }
        Materialen.Materiaal top = Materialen.top(g.soort());
        if (top != null && p.getRandom().nextDouble() < topKans(nodig, zeld)) geefTop(p, g, top, q);
        if (g.soort() == NodeSoort.HOUT && g.tier() == 3 && p.getRandom().nextDouble() < 0.30) {
            MateriaalTas.geef(p, Materialen.stack("roze_hars", q, 1));
        }
        if (g.soort() == NodeSoort.DUIK && p.getRandom().nextDouble() < 0.06) {
            MateriaalTas.geef(p, Materialen.stack("parelschelp", q, 1));
        }
        // XP multipliers: 1 + 0.1 × q, ×3 for rare and ×0.5 when idle. Example: a base of 100 at q
        // = 2 on a rare node gives 100 × 1.2 × 3 = 360.
        double xp = (g.eigenLevel() ? AmbachtXp.verzamelPlek(nodig, lv) : AmbachtXp.verzamel(g.tier(), lv))
            * (1 + 0.1 * q) * (zeld ? 3 : 1) * (afk ? 0.5 : 1);
        AmbachtData.geefXp(p, g.ambacht(), Math.round(xp), true);
        AmbachtData.voegToe(p, "plekken", g.id());
        PlekGids.geoogst(p, g);
        AmbachtData.tag(p).putLong("oogsten", AmbachtData.tag(p).getLongOr("oogsten", 0) + 1);
        Premies.meld(p, "ambacht", 1);
        Bestelbord.verzameld(p, g.ambacht(), n);
        PiepHaken.oogst(p, g, q, zeld);
        Meesterproeven.oogst(p, g, nodig, q, zeld, m);
        // Empty time in ticks is 20 × (leegMin + a random extra of 0 up to leegMax − leegMin)
        // seconds. Math.max(1, …) keeps the nextInt bound positive. Example: 60 and 120 give 1200
        // to 2400 ticks. The last argument is a 5% roll.
        gs.geoogst(sl, s, nu + 20L * (g.leegMin() + p.getRandom().nextInt(Math.max(1, g.leegMax() - g.leegMin() + 1))), p.getRandom().nextDouble() < 0.05);
        effect(p, sl, pos, g.soort(), q, zeld);
        if (afk) p.sendSystemMessage(Component.translatable("vadsrijk.ambacht.oogst.afk").withStyle(ChatFormatting.GRAY));
        // The forced sync shows the now-empty spot right away instead of waiting for the next
        // tick.
        sync(p, true);
        return "";
    }

    private static void geefTop(ServerPlayer p, AmbachtPlekken.Groep g, Materialen.Materiaal top, int q) {
        MateriaalTas.geef(p, Materialen.stack(top.id(), q, 1));
        p.sendSystemMessage(Component.translatable("vadsrijk.ambacht.oogst.top", Component.translatable(top.naamKey())).withStyle(ChatFormatting.LIGHT_PURPLE));
        // Announces a first catch only when the fish id is newly added to the player's "vissen"
        // list.
        if (top.vis() && AmbachtData.voegToe(p, "vissen", top.id())) {
            p.sendSystemMessage(Component.translatable("vadsrijk.ambacht.vis.nieuw", Component.translatable(top.naamKey())).withStyle(ChatFormatting.AQUA));
        }
        Meesterproeven.top(p, g.ambacht());
    }

    /** Het hars van een houttier: het materiaal waarvan het id op 'hars' eindigt. */
    @Nullable
    static Materialen.Materiaal hars(int tier) {
        // Returns the first material for that tier whose id ends in "hars", or null if there is
        // none.
        for (Materialen.Materiaal m : Materialen.van(NodeSoort.HOUT, tier))
            if (m.id().endsWith("hars")) return m;
        return null;
    }

    private static String meld(ServerPlayer p, String key) {
        p.sendOverlayMessage(Component.translatable(key).withStyle(ChatFormatting.GRAY));
        return key;
    }

    @Nullable
    static Materialen.Materiaal kies(ServerPlayer p, ServerLevel sl, AmbachtPlekken.Groep g) {
        // A main material from PiepHaken for this group replaces the normal pick.
        Materialen.Materiaal eigen = PiepHaken.hoofd(g);
        if (eigen != null) return eigen;
        List<Materialen.Materiaal> l = Materialen.van(g.soort(), g.tier());
        /** Hars valt apart en is hier geen hoofdmateriaal. */
        if (g.soort() == NodeSoort.HOUT && g.tier() >= 6) l.remove(hars(g.tier()));
        if (l.isEmpty()) return null;
        if (g.soort() == NodeSoort.VIS) {
            boolean nacht = !sl.isBrightOutside();
            boolean regen = sl.isRaining();
            Materialen.Materiaal gewoon = null, n = null, r = null;
            for (Materialen.Materiaal m : l) {
                // When several fish share the same kind, the last one in the list wins.
                switch (m.wanneer()) {
                    case "nacht" -> n = m;
                    case "regen" -> r = m;
                    default -> gewoon = m;
                }
            }
            /** Nacht- en regenvis hebben elk een kans; anders de gewone vis. */
            if (nacht && n != null && p.getRandom().nextDouble() < 0.35) return n;
            if (regen && r != null && p.getRandom().nextDouble() < 0.35) return r;
            // Falls back to the first material when no fish of the default kind exists.
            return gewoon != null ? gewoon : l.get(0);
        }
        // Every kind other than fish picks uniformly from the list.
        return l.get(p.getRandom().nextInt(l.size()));
    }

    /** Een willekeurig kristal uit de lijst die bij de tier hoort. */
    private static ItemStack kristal(ServerPlayer p, int tier) {
        // Tier 7 and up, tier 6, tiers 4–5, tier 3, and anything lower each use their own crystal
        // list. The caller only gets here from tier 2 up. The crystal is made with quality 0 and a
        // count of 1.
        List<String> soorten = tier >= 7 ? Z7Loot.KRISTALLEN
            : tier == 6 ? Z6Loot.KRISTALLEN
            : tier >= 4 ? Z4Loot.KRISTALLEN
            : tier >= 3 ? Z3Kristallen.SOORTEN
            : List.of("rozekwarts", "zonnesteen", "galmkristal", "spiegelkwarts", "vonkkristal", "ijsglans");
        return Kristallen.stack(soorten.get(p.getRandom().nextInt(soorten.size())), 0, 1);
    }

    static boolean afk(ServerPlayer p) {
        long nu = p.level().getGameTime();
        Afk a = AFK.get(p.getUUID());
        // Moving more than AFK_AFSTAND blocks, or the first call, resets the anchor and counts as
        // active. Because this only runs on a harvest, the anchor moves only then.
        if (a == null || a.plek().distanceToSqr(p.position()) > AFK_AFSTAND * AFK_AFSTAND) {
            AFK.put(p.getUUID(), new Afk(p.position(), nu));
            return false;
        }
        // Idle means more than 12000 ticks have passed since the anchor was set.
        return nu - a.sinds() > AFK_MINUTEN * 60L * 20;
    }

    public static int nodig(AmbachtPlekken.Groep g) { return g.level(); }

    static void effect(ServerPlayer p, ServerLevel sl, BlockPos pos, NodeSoort s, int q, boolean zeldzaam) {
        SoundEvent geluid = switch (s) {
            case KRUID -> SoundEvents.SWEET_BERRY_BUSH_PICK_BERRIES;
            case ERTS -> SoundEvents.AMETHYST_BLOCK_HIT;
            case HOUT -> SoundEvents.WOOD_BREAK;
            case VIS, DUIK -> SoundEvents.FISHING_BOBBER_SPLASH;
            case KORF -> SoundEvents.BEEHIVE_SHEAR;
        };
        /** Bij erts verschijnt het effect iets hoger. */
        Vec3 c = Vec3.atCenterOf(pos).add(0, s == NodeSoort.ERTS ? 0.6 : 0, 0);
        // Pitch rises with quality: 1.0, 1.15 or 1.3.
        sl.playSound(null, pos, geluid, SoundSource.PLAYERS, 0.8f, 1.0f + 0.15f * q);
        // Particles by quality: q 2 gives end rods, q 1 gives villager sparkles, q 0 gives puffs.
        SimpleParticleType deeltje = q == 2 ? ParticleTypes.END_ROD : q == 1 ? ParticleTypes.HAPPY_VILLAGER : ParticleTypes.POOF;
        // KORF particles go only to the harvesting player. Every other kind is shown to everyone
        // nearby.
        if (s == NodeSoort.KORF) sl.sendParticles(p, deeltje, true, false, c.x, c.y, c.z, 8, 0.3, 0.3, 0.3, 0.02);
        else sl.sendParticles(deeltje, c.x, c.y, c.z, 8, 0.3, 0.3, 0.3, 0.02);
        // Rare harvests add totem particles and a higher amethyst sound on top of the normal
        // effect.
        if (zeldzaam) {
            sl.sendParticles(ParticleTypes.TOTEM_OF_UNDYING, c.x, c.y + 0.3, c.z, 20, 0.4, 0.5, 0.4, 0.15);
            sl.playSound(null, pos, SoundEvents.AMETHYST_CLUSTER_BREAK, SoundSource.PLAYERS, 0.8f, 1.4f);
        }
    }
}
