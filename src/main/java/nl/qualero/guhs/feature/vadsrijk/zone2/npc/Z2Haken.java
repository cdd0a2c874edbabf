/*
 * Connects zone 2 to the shared hook lists. registreer wires up handlers for defeated mobs,
 * entered areas, npc clicks, quest actions, pilot answers, find callbacks, room tips and step
 * rerouting, and tick drives the periodic work. A petrified npc counts as freed for a player only
 * through the HQ06 talk goal for that npc, which bevrijd reads from the quest log. Each tick pass
 * over zone-2 players checks high-place goals, the dragon scene, nearby secrets and the HQ11 to
 * HQ12 handoff. Found secrets are kept per player as boolean maps named after their kind, and vind
 * marks and rewards each one.
 */
package nl.qualero.guhs.feature.vadsrijk.zone2.npc;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.indeling.VadsrijkZones;
import nl.qualero.guhs.feature.vadsrijk.kern.Gebieden;
import nl.qualero.guhs.feature.vadsrijk.kern.Haken;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Tips;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.BasisType;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.LootBundel;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.LootTabel;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Rollen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Zeldzaamheid;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.ZonePools;
import nl.qualero.guhs.feature.vadsrijk.kern.party.Partijen;
import nl.qualero.guhs.feature.vadsrijk.kern.scene.RijkScenes;
import nl.qualero.guhs.feature.vadsrijk.npc.KamerTips;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcApi;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcDef;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcHaken;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcRollen;
import nl.qualero.guhs.feature.vadsrijk.npc.Npcs;
import nl.qualero.guhs.feature.vadsrijk.npc.Quest;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestMotor;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestStap;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.feature.vadsrijk.npc.Quests;
import nl.qualero.guhs.feature.vadsrijk.npc.RijkGuh;
import nl.qualero.guhs.feature.vadsrijk.npc.Verhaal;
import nl.qualero.guhs.feature.vadsrijk.vondst.Vondsten;
import nl.qualero.guhs.feature.vadsrijk.zone2.bazen.Z2BazenPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone2.bazen.spiegel.Spiegelburcht;
import nl.qualero.guhs.feature.verhaal.Praat;
import nl.qualero.guhs.quest.GuhAdvancements;

/**
 * Haken van zone 2: versteende npc's, bazen, gebieden, hoge plekken, de draak
 * en de geheimen (knuffels, aanwijzingen, schatten).
 */
public final class Z2Haken {

    /* ===== geheimen-soorten ===== */
    public static final String KNUFFELS = "z2_knuffels";
    /**
     * The secret kinds are also the quest-log map names that hold found ids, so vergeet clears
     * them by these names and Z2NpcApi reads the clue map under the same literal.
     */
    public static final String AANWIJZINGEN = "z2_aanwijzingen";
    public static final String SCHATTEN = "z2_schatten";
    static final String HQ01 = "z2_hq01_splinterpieken";
    /**
     * HQ06 holds one talk goal per petrified npc, and that goal is what frees the npc; finishing
     * HQ11 makes tick accept HQ12.
     */
    static final String HQ06 = "z2_hq06_versteend";
    static final String HQ09 = "z2_hq09_draak";
    static final String HQ11 = "z2_hq11_spiegelzucht";
    static final String HQ12 = "z2_hq12_hartsplinter";

    /** laatste tick waarop de draak opnieuw is gestart, per speler. */
    private static final Map<UUID, Long> DRAAK_VRAAG = new ConcurrentHashMap<>();

    /** pilootoptie die naar kandijkom vliegt. */
    static final int OPTIE_KANDIJKOM = 2;
    /** pilootoptie die naar het knuffelkamp vliegt. */
    static final int OPTIE_KAMP = 3;

    /** gesprekssleutel van de piloot. */
    static final String SLEUTEL_PILOOT = "vr_z2_npc_piloot";

    private Z2Haken() {}

    static void registreer() {
        Haken.VERSLAGEN.add(Z2Haken::verslagen);
        Haken.GEBIED_BETREDEN.add(Z2Haken::gebied);
        QuestMotor.KLIK_VOOR.add(Z2Haken::klikVoor);
        // An empty argument falls back to "kandijkom", so an action written without a target still
        // flies there.
        QuestMotor.ACTIES.put("z2_vlieg", (p, naar) -> Z2Verhaal.vlieg(p, naar.isEmpty() ? "kandijkom" : naar));
        QuestMotor.ACTIES.put("z2_flashback", (p, a) -> Z2Verhaal.flashback(p));
        QuestMotor.ACTIES.put("z2_cliffhanger", (p, a) -> Z2Verhaal.cliffhanger(p));
        Praat.luister(SLEUTEL_PILOOT, Z2Haken::pilootAntwoord);
        // geheimen
        Vondsten.vondst(KNUFFELS, Z2NpcPlekken.KNUFFEL, (p, sl, id, b) -> vind(p, sl, KNUFFELS, id, b));
        Vondsten.vondst(AANWIJZINGEN, Z2NpcPlekken.AANWIJZING, (p, sl, id, b) -> vind(p, sl, AANWIJZINGEN, id, b));
        kamers();
        QuestStap.ROUTES.add(Z2Haken::geodePoort);
    }

    /* =====================  BEVRIJDEN  ===================== */

    /**
     * Klik op een versteende zone-2-npc: een bevrijde npc praat, tijdens HQ06
     * breekt de steen, anders groet hij vanuit de steen.
     */
    static boolean klikVoor(ServerPlayer p, RijkGuh g) {
        String id = g.npcId();
        // Return true when the click is handled here; false passes it on.
        if (!Z2Npcs.versteend(id)) return false;           // niet versteend: laat andere haken
        // An npc that is already freed speaks its own freed line instead of the stone greeting.
        if (bevrijd(p, id)) {
            Praat.scene(p, "vr_z2_npc", List.of(new Praat.Regel(g, "", "vadsrijk.z2npc.vrij." + id)));
            return true;
        }
        // The stone greeting is used when HQ06 is not loaded, this npc is not one of its talk
        // goals, the quest is not active, or the goal is already done.
        Quest q = Quests.van(HQ06);
        int i = doelVan(q, id);
        if (q == null || i < 0 || !Questlog.actief(p, HQ06) || Questlog.doelKlaar(p, q, i)) {
            Praat.scene(p, "vr_z2_npc", List.of(new Praat.Regel(g, "", NpcDef.gedagKey(id, p.getRandom()))));
            Tips.toon(p, "vadsrijk.npc.tip.z2_versteend");
            return true;
        }
        // de steen breekt; het praatdoel telt via de quest zelf
        if (p.level() instanceof ServerLevel sl) {
            // The effect centres 0.6 above the npc's feet: 80 calcite shards spread 0.4/0.5/0.4,
            // then 6 hearts 0.8 higher, both sent only to the clicking player.
            Vec3 c = g.position().add(0, 0.6, 0);
            sl.sendParticles(p, new BlockParticleOption(ParticleTypes.BLOCK, Blocks.CALCITE.defaultBlockState()),
                    true, true, c.x, c.y, c.z, 80, 0.4, 0.5, 0.4, 0.2);
            sl.sendParticles(p, ParticleTypes.HEART, true, true, c.x, c.y + 0.8, c.z, 6, 0.4, 0.3, 0.4, 0.02);
        }
        // A null player in playSound sends the sound to everyone nearby, including p.
        p.level().playSound(null, g.blockPosition(), SoundEvents.AMETHYST_CLUSTER_BREAK, SoundSource.NEUTRAL, 1.2f, 0.8f);
        p.sendSystemMessage(Component.translatable("vadsrijk.z2npc.bevrijd",
                Component.translatable("vadsrijk.npc.naam." + id)).withStyle(ChatFormatting.LIGHT_PURPLE));
        Tips.toon(p, "vadsrijk.npc.tip.z2_versteend");
        // Unlike the other branches this returns false, so later click handling still runs for the
        // npc whose stone just broke.
        return false;
    }

    /** Stuurt een stap naar een doel buiten de geode via de dichtstbijzijnde poort. */
    static QuestStap geodePoort(ServerPlayer p, QuestStap s) {
        BlockPos d = s.doel();
        BlockPos m = Z2NpcPlekken.GEODE_MIDDEN;
        // Reroute only when there is a target, the player is within 66 blocks horizontally of the
        // geode centre, the target is at least 78 blocks out, and the target lies no more than 140
        // blocks south (positive z) of the centre.
        if (d != null && !(Math.hypot(p.getX() - m.getX(), p.getZ() - m.getZ()) > 66.0)
                && !(Math.hypot(d.getX() - m.getX(), d.getZ() - m.getZ()) < 78.0) && d.getZ() <= m.getZ() + 140) {
            int dx = d.getX() - m.getX();
            int dz = d.getZ() - m.getZ();
            // North is used when the target is mostly north (|dx| < |dz| and dz <= 0); otherwise
            // the sign of dx picks the gate. Offset (20,-100) gives north, (-50,90) gives west and
            // (100,0) gives east.
            String poort = Math.abs(dx) < Math.abs(dz) && dz <= 0 ? "noord" : dx >= 0 ? "oost" : "west";
            BlockPos pos = poort.equals("oost") ? Z2NpcPlekken.POORT_OOST
                    : poort.equals("west") ? Z2NpcPlekken.POORT_WEST : Z2NpcPlekken.POORT_NOORD;
            // The new step keeps the quest, head, title, what and extra fields. Its place text
            // wraps the original place with the gate name, and its target becomes the gate
            // position.
            return new QuestStap(s.quest(), s.hoofd(), s.titel(), s.wat(),
                    Component.translatable("vadsrijk.npc.stap.z2_poort",
                            s.waar(), Component.translatable("vadsrijk.npc.plek.z2_poort_" + poort)), pos,
                    s.extra());
        }
        // Any step that fails the checks is returned unchanged.
        return s;
    }

    /** Kamertips voor de puzzelkamers en de spiegelgang. */
    static void kamers() {
        // All puzzle rooms share floor height 176, so a room spans y 174 to 188. It also spans |x|
        // <= pz.x()+1 and z from z0 to z1+1, which makes each room symmetric about x = 0.
        int y = 176;
        for (Z2BazenPlekken.Puzzel pz : Z2BazenPlekken.PUZZELS) {
            // The tip key switches to the shared solved text as soon as Spiegelburcht reports the
            // puzzle solved.
            KamerTips.KAMERS.add(new KamerTips.Kamer("z2_" + pz.id(),
                    (x, yy, z) -> Math.abs(x) <= pz.x() + 1 && z >= pz.z0() && z <= pz.z1() + 1 && yy >= y - 2
                            && yy <= y + 12,
                    p -> Spiegelburcht.opgelost(pz.id()) ? "vadsrijk.npc.kamer.z2_opgelost"
                            : "vadsrijk.npc.kamer.z2_" + pz.id()));
        }
        // The mirror corridor uses Spiegelburcht's own position test instead of a box.
        KamerTips.KAMERS.add(new KamerTips.Kamer("z2_spiegelgang", Spiegelburcht::inGang,
                p -> Spiegelburcht.gangKlaar() ? "vadsrijk.npc.kamer.z2_opgelost" : "vadsrijk.npc.kamer.z2_spiegelgang"));
    }

    private static void pilootAntwoord(ServerPlayer p, @Nullable Entity spreker, int optie) {
        // Only options 2 and 3 act. Both close the dialogue before flying, and any other option
        // leaves the conversation open.
        if (optie == OPTIE_KANDIJKOM) {
            Praat.sluit(p);
            Z2Verhaal.naarKandijkom(p);
        } else if (optie == OPTIE_KAMP) {
            Praat.sluit(p);
            Verhaal.vlieg(p, "knuffelkamp");
        }
    }

    /** Is deze versteende npc voor deze speler al bevrijd. */
    public static boolean bevrijd(ServerPlayer p, String npc) {
        // A finished HQ06 frees every npc. While HQ06 is active, an npc is freed once its own talk
        // goal is done. Before HQ06 is accepted, no npc counts as freed.
        if (Questlog.klaar(p, HQ06)) return true;
        Quest q = Quests.van(HQ06);
        int i = doelVan(q, npc);
        return q != null && i >= 0 && Questlog.actief(p, HQ06) && Questlog.doelKlaar(p, q, i);
    }

    /** Index van het praatdoel voor deze npc in de quest, of {@code -1}. */
    private static int doelVan(@Nullable Quest q, String npc) {
        if (q == null) return -1;
        // This returns the first PRAAT goal whose target equals the npc id.
        for (int i = 0; i < q.doelen().size(); i++) {
            if (q.doelen().get(i).type() == Quest.Doel.Type.PRAAT && q.doelen().get(i).doel().equals(npc)) return i;
        }
        return -1;
    }

    /* =====================  BAZEN  ===================== */

    static void verslagen(Haken.Verslagen v) {
        // The boss is picked by a substring of the entity type's registry path, so any type whose
        // path contains, for example, "galmwolf" counts.
        String type = BuiltInRegistries.ENTITY_TYPE.getKey(v.mob().getType()).getPath();
        String baas = type.contains("boormeester") ? "z2_boormeester"
                : type.contains("galmwolf")    ? "z2_galmwolf"
                : type.contains("spiegelzucht")? "z2_spiegelzucht" : null;
        if (baas == null) return;
        // A LinkedHashSet makes sure a player who is both credited and a nearby party member of
        // another credited player is reported only once.
        Set<ServerPlayer> wie = new LinkedHashSet<>();
        for (ServerPlayer p : v.voorQuests()) {
            wie.add(p);
            // Party members within 48 blocks of each credited player share the kill.
            wie.addAll(Partijen.ledenInBuurt(p, 48));
        }
        for (ServerPlayer p : wie) NpcApi.meld(p, baas, "verslagen");
    }

    /* =====================  GEBIEDEN  ===================== */

    static void gebied(ServerPlayer p, String gebied) {
        switch (gebied) {
            // The lake shows both the crystal and the petrified tip; the other three areas show
            // only the crystal tip.
            case "z2_galmhellingen", "z2_splinterkloof", "z2_spiegelburcht" -> Tips.toon(p, "vadsrijk.npc.tip.z2_kristal");
            case "z2_knuffelmeer" -> {
                Tips.toon(p, "vadsrijk.npc.tip.z2_kristal");
                Tips.toon(p, "vadsrijk.npc.tip.z2_versteend");
            }
            default -> {}
        }
    }

    /* =====================  HOGE PLEKKEN  ===================== */

    static void tick(MinecraftServer server) {
        long t = server.getTickCount();
        // The loop runs on ticks 6, 16, 26 and so on, and beelden runs only on ticks 6, 26, 46 and
        // so on.
        if (t % 10 != 6) return;                            // elke 10 ticks; beelden elke 20
        ServerLevel sl = Vadsrijk.level(server);
        if (sl == null) return;
        if (t % 20 == 6) beelden(sl);
        for (ServerPlayer p : sl.players()) {
            // Spectators and players inside a scene are skipped entirely.
            if (p.isSpectator() || RijkScenes.bezig(p)) continue;
            if (!VadsrijkZones.inZone2(p.getX(), p.getZ())) continue;
            hogePlekken(p);
            draak(p, t);
            geheimen(p, sl);
            // HQ12 is accepted only when its status is 0 and no zone-2 story is running. The check
            // repeats every pass until those hold.
            if (Questlog.klaar(p, HQ11) && Questlog.status(p, HQ12) == 0 && !Z2Verhaal.bezig(p)) {
                Quest q = Quests.van(HQ12);
                if (q != null) Questlog.neemAan(p, q);
            }
        }
    }

    /** Houdt versteende npc's stil en laat ze sneeuwen. */
    static void beelden(ServerLevel sl) {
        // Each pass switches AI off on every loaded petrified npc, so a copy that respawns or
        // reloads is frozen again. The isNoAi check avoids rewriting a flag that is already set.
        for (String id : Z2NpcPlekken.NPC.keySet()) {
            if (!Z2Npcs.versteend(id)) continue;
            RijkGuh g = Npcs.levend(sl, id);
            if (g == null) continue;
            if (!g.isNoAi()) g.setNoAi(true);
            sl.sendParticles(ParticleTypes.SNOWFLAKE, g.getX(), g.getY() + 0.8, g.getZ(), 2, 0.3, 0.3, 0.3, 0.0);
        }
    }

    /** Telt GEBIED/GEHEIM-doelen "poi:z2_..." zodra de speler bij de plek is. */
    static void hogePlekken(ServerPlayer p) {
        for (Quest q : Questlog.actieve(p)) {
            for (int i = 0; i < q.doelen().size(); i++) {
                Quest.Doel d = q.doelen().get(i);
                // Only GEBIED or GEHEIM goals with a "poi:z2_" target count, and goals already
                // done are skipped.
                if ((d.type() != Quest.Doel.Type.GEBIED && d.type() != Quest.Doel.Type.GEHEIM)
                        || !d.doel().startsWith("poi:z2_") || Questlog.doelKlaar(p, q, i)) continue;
                // substring(4) strips "poi:", so "poi:z2_x" is looked up as "z2_x".
                String poi = d.doel().substring(4);
                BlockPos b = Z2NpcPlekken.poi(poi);
                if (b != null && NpcHaken.bij(p, b, Z2NpcPlekken.straalVan(poi), Z2NpcPlekken.hoogteVan(poi)))
                    Questlog.tel(p, d.type(), x -> x == d, 1);
            }
        }
    }

    /** Start de draakscène bij het drakenravijn, of daarna hooguit elke 200 ticks opnieuw. */
    static void draak(ServerPlayer p, long t) {
        // The scene needs the story to be ready for it, no open dialogue, and the player within 14
        // blocks and 30 blocks of height of the ravine.
        if (!Z2Verhaal.draakKlaarVoorScene(p) || Praat.bezig(p)) return;
        BlockPos b = Z2NpcPlekken.poi("z2_drakenravijn");
        if (b == null || !NpcHaken.bij(p, b, 14, 30)) return;
        // The full scene plays until "npc:z2_draak_1" is in the player's seen set; after that only
        // the shorter replay is used.
        if (!Spelers.data(p).gezien.contains("npc:z2_draak_1")) {
            Z2Verhaal.draak(p);
        } else if (t - DRAAK_VRAAG.getOrDefault(p.getUUID(), -1000L) > 200) {
            DRAAK_VRAAG.put(p.getUUID(), t);
            Z2Verhaal.draakOpnieuw(p);
        }
    }

    /* =====================  GEHEIMEN  ===================== */

    static void geheimen(ServerPlayer p, ServerLevel sl) {
        // Each kind gets its own glint particle.
        zoek(p, sl, Z2NpcPlekken.KNUFFEL, KNUFFELS, ParticleTypes.HEART);
        zoek(p, sl, Z2NpcPlekken.AANWIJZING, AANWIJZINGEN, ParticleTypes.ENCHANT);
        zoek(p, sl, Z2NpcPlekken.SCHAT, SCHATTEN, ParticleTypes.WAX_ON);
    }

    /** Laat ongevonden plekken in de buurt glinsteren en vindt ze van dichtbij. */
    private static void zoek(ServerPlayer p, ServerLevel sl, Map<String, BlockPos> plekken, String soort,
                             ParticleOptions glinster) {
        // When Vondsten takes over the counter for this kind, this proximity search does nothing.
        if (Vondsten.neemtOver(p, "teller:" + soort)) return;
        CompoundTag gevonden = Questlog.map(p, soort);
        for (Map.Entry<String, BlockPos> e : plekken.entrySet()) {
            // Secrets already found no longer glint and cannot be found again.
            if (gevonden.getBooleanOr(e.getKey(), false)) continue;
            BlockPos b = e.getValue();
            // The distance is measured from the block centre and squared against 196 (14 squared),
            // with the height within 12. The glint is sent only to this player.
            double dx = p.getX() - (b.getX() + 0.5), dz = p.getZ() - (b.getZ() + 0.5);
            if (dx * dx + dz * dz < 14 * 14 && Math.abs(p.getY() - b.getY()) < 12) {
                sl.sendParticles(p, glinster, false, false, b.getX() + 0.5, b.getY() + 0.8, b.getZ() + 0.5,
                        2, 0.25, 0.3, 0.25, 0.01);
                if (soort.equals(KNUFFELS))   // knuffels krijgen er sneeuwvlokjes bij
                    sl.sendParticles(p, ParticleTypes.SNOWFLAKE, false, false, b.getX() + 0.5, b.getY() + 1.0, b.getZ() + 0.5,
                            1, 0.3, 0.1, 0.3, 0.0);
            }
            // The find radius, 4 horizontal and 8 vertical, is checked separately from the glint
            // range. vind ignores repeats.
            if (NpcHaken.bij(p, b, 4, 8))
                vind(p, sl, soort, e.getKey(), b);
        }
    }

    /** Markeert een geheim als gevonden en viert het af per soort. */
    public static void vind(ServerPlayer p, ServerLevel sl, String soort, String id, BlockPos b) {
        CompoundTag gevonden = Questlog.map(p, soort);
        // This early return makes repeated calls from zoek or the Vondsten callbacks harmless.
        if (gevonden.getBooleanOr(id, false)) return;       // al gevonden
        gevonden.putBoolean(id, true);
        // n is the number of secrets of this kind found after this one. Finding the 5th of 8
        // knuffels shows "5" and "8", and the all-found advancement comes when n reaches the
        // location count.
        int n = gevonden.size();
        Vec3 c = Vec3.atCenterOf(b);

        switch (soort) {
            case KNUFFELS -> {
                sl.sendParticles(p, new BlockParticleOption(ParticleTypes.BLOCK, Blocks.ICE.defaultBlockState()),
                        false, false, c.x, c.y + 0.5, c.z, 30, 0.4, 0.3, 0.4, 0.1);
                sl.sendParticles(p, ParticleTypes.HEART, false, false, c.x, c.y + 0.8, c.z, 8, 0.4, 0.4, 0.4, 0.05);
                p.level().playSound(null, b, SoundEvents.GLASS_BREAK, SoundSource.PLAYERS, 0.7f, 1.4f);
                p.level().playSound(null, b, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1.0f, 1.5f);
                p.sendSystemMessage(Component.translatable("vadsrijk.z2npc.knuffel.gevonden",
                                Component.translatable("vadsrijk.z2npc.knuffel." + id), n, Z2NpcPlekken.KNUFFEL.size())
                        .withStyle(ChatFormatting.LIGHT_PURPLE));
                if (n >= Z2NpcPlekken.KNUFFEL.size())
                    GuhAdvancements.grant(p, "vr_z2_knuffels_alle");
            }
            case AANWIJZINGEN -> {
                p.level().playSound(null, b, SoundEvents.BOOK_PAGE_TURN, SoundSource.PLAYERS, 1.0f, 0.8f);
                List<Praat.Regel> r = new ArrayList<>();
                r.add(new Praat.Regel(null, "vadsrijk.z2npc.aanwijzing.naam", "vadsrijk.z2npc.aanwijzing." + id));
                r.add(new Praat.Regel(null, "vadsrijk.z2npc.aanwijzing.naam",
                        "vadsrijk.z2npc.aanwijzing.teller", n, Z2NpcPlekken.AANWIJZING.size()));
                Praat.scene(p, "vr_z2_npc", r);
                // The first clue found also accepts the boormeester secret quest if its status is
                // 0. Finding every clue then triggers the boormeester npc role.
                Quest q = Quests.van("z2_geheim_boormeester");
                if (q != null && Questlog.status(p, q.id()) == 0) Questlog.neemAan(p, q);
                if (n >= Z2NpcPlekken.AANWIJZING.size()) {
                    GuhAdvancements.grant(p, "vr_z2_aanwijzingen_alle");
                    p.sendSystemMessage(Component.translatable("vadsrijk.z2npc.aanwijzing.alle")
                            .withStyle(ChatFormatting.DARK_PURPLE));
                    NpcRollen.doe("z2_boormeester", p);
                }
            }
            case SCHATTEN -> {
                p.level().playSound(null, b, SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 1.0f, 1.3f);
                RijkScenes.titel(p, Component.translatable("vadsrijk.z2npc.schat.titel").withStyle(ChatFormatting.GOLD),
                        Component.translatable("vadsrijk.z2npc.schat." + id), 60, 0xFFD24A);
                // If the class has no zone-2 base type, the bundle still drops, but with no items.
                BasisType bt = stukVoor(p);
                // de schat op het burchtdak geeft een epische buit
                List<ItemStack> buit = bt == null ? List.of() : List.of(
                        Rollen.stack(Rollen.rol(bt, Math.max(1, Spelers.level(p)),
                                id.equals("burchtdak")
                                        ? Zeldzaamheid.EPISCH : Zeldzaamheid.ZELDZAAM, p.getRandom())));
                LootBundel.laatVallen(p, c.add(0, 0.8, 0), new LootTabel.Resultaat(buit, 6000), 2);
                GuhAdvancements.grant(p, "vr_z2_schat_" + id);
            }
            default -> {}
        }
        // Every new find, of any kind, refreshes the live quest view.
        Questlog.kijkLive(p);
    }

    /** Een basistype uit de zone-2-pool voor de klasse van de speler. */
    @Nullable
    static BasisType stukVoor(ServerPlayer p) {
        // This draws from the zone-2 pool for the player's class; the result may be null.
        return ZonePools.stuk(2, Spelers.data(p).klasse, p.getRandom());
    }

    /* =====================  OVERIGE ROUTINE  ===================== */

    /** Wist de zone-2-gegevens van de speler. */
    static void vergeet(ServerPlayer p) {
        // Only the dragon replay time and the three found maps are dropped; quest progress such as
        // HQ06 is left as it is.
        DRAAK_VRAAG.remove(p.getUUID());
        for (String m : new String[]{KNUFFELS, AANWIJZINGEN, SCHATTEN}) Questlog.data(p).remove(m);
    }

    /**
     * Returns the id of the area at the player's position, or null outside every area.
     */
    @Nullable
    static String gebiedVan(ServerPlayer p) {
        Gebieden.Gebied g = Gebieden.op(p.getX(), p.getY(), p.getZ());
        return g == null ? null : g.id();
    }
}
