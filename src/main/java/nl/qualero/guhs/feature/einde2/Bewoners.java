package nl.qualero.guhs.feature.einde2;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.AnimalTameEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.einde2.castschurk.CastWezen;
import nl.qualero.guhs.feature.einde2.sponsguh.SponsguhWezen;
import nl.qualero.guhs.feature.guheinde.GuheindeFeature;
import nl.qualero.guhs.feature.knus.PleinSlot;
import nl.qualero.guhs.registry.ModEntities;

import org.slf4j.Logger;

/**
 * De bezetting van het einde: wie bij welke marker hoort, en het maken van bewoners die ontbreken
 * zodra een speler in de buurt is.
 */
public final class Bewoners {

    private Bewoners() {}

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Sleutel in de persistente data waarmee een entity als bewoner van een plek gemarkeerd wordt. */
    public static final String TAG = "guhs_bezetting";

    /** Sleutel waaronder de naam van de plek op een gemaakte bewoner gezet wordt. */
    public static final String PLEK = "guhs_plek";

    /** Om de hoeveel ticks per speler gecontroleerd wordt. */
    public static final int CHECK_TICKS = 40;

    /** Hoeveel ticks een plek leeg moet blijven voordat er een bewoner gemaakt wordt. */
    public static final int BEVESTIG = 60;

    /** Hoever rond de speler naar plekken gekeken wordt. */
    public static final int BEREIK = 3 * 16;

    /** De straal om een spot op te zoeken voor een opgeroepen NPC... */
    public static final int ZOEK_NPC  = 12;

    /** ... voor een wezen */
    public static final int ZOEK_WEZEN = 16;

    /** Luisteraars die een net gemaakte bewoner samen met de naam van zijn plek krijgen. */
    public static final List<BiConsumer<Entity, String>> BIJ_MAKEN = new CopyOnWriteArrayList<>();

    /** Kind-namen op markers die een eigen wezen-entity zijn in plaats van een guh-NPC. */
    public static final Set<String> WEZEN_NAMEN = Set.of(
            "DRAAKGUH", "BOSCO", "WAN_SHI_GUH", "VOSGUH", "LEEUWSCHILDPAD_GUH", "FLOPSIE"
    );

    /** Plekken die nergens bewoond hoeven te worden. */
    private static final Set<String> NIET = Set.of(
            "zuidelijke_luchttempel/momo",
            "vuurnatie_hoofdstad/mikai_bunker",
            "vuurnatie_hoofdstad/leeuwschildpad",
            "leegtehaven/mika_kok",
            "leeuwschildpad_eiland/leeuwschildpad",
            "bikinibodem/neptuguh",
            "bikinibodem/plan_z_plankmika",
            "bikinibodem/ijs_sponsguh",
            "bikinibodem/ijs_patguh",
            "bikinibodem/podium_octo",
            "bikinibodem/podium_sponsguh",
            "bikinibodem/octoliam",
            "bikinibodem/sponsguh",
            "bikinibodem/octo",
            "bikinibodem/kwallen_patguh",
            "bikinibodem/spookkapitein",
            "schelpenstad/mindy",
            "schelpenstad/mindy_strand",
            "schelpenstad/dennis"
    );

    /** Voorvoegsel van de band-markers; die krijgen geen bewoner. */
    private static final String NIET_BAND = "bikinibodem/band_";

    /** Entity-markers die geen bewoner krijgen. */
    private static final Set<String> NIET_ENTITY = Set.of("guhs:mika", "guhs:guh");

    /** Een afwijkende bewoner voor een plek, in plaats van wat de marker zelf zegt. */
    private record Anders(
            @Nullable GuhNpcEntity.Kind kind,
            @Nullable String entity,
            int soort,
            boolean stil,
            int honk,
            @Nullable String houding,
            @Nullable Float yaw
    ) {
        /** Een stille guh-NPC van het gegeven kind. */
        static Anders kind(GuhNpcEntity.Kind kind) {
            return new Anders(kind, null, -1, true, 0, null, null);
        }

        /** Een stil wezen van de gegeven entity en soort. */
        static Anders wezen(String entity, int soort) {
            return new Anders(null, entity, soort, true, 0, null, null);
        }
    }

    /** Afwijkende bewoners per plek ({@code structuur/plek}). */
    private static final Map<String, Anders> ANDERS = new LinkedHashMap<>();

    static {
        ANDERS.put("noordelijke_waterstam/vis_maan", new Anders(null, "guhs:maanvis", -1, false, 0, null, null));
        ANDERS.put("noordelijke_waterstam/vis_oceaan", new Anders(null, "guhs:oceaanvis", -1, false, 0, null, null));
        ANDERS.put("vuurnatie_hoofdstad/suki", Anders.kind(GuhNpcEntity.Kind.SUKI_GUH_GEVANGENE));
        ANDERS.put("vuurnatie_hoofdstad/miroh_tent", Anders.kind(GuhNpcEntity.Kind.OOM_MIROH_LOTUS));
        ANDERS.put("vuurnatie_hoofdstad/acteur_1", Anders.kind(GuhNpcEntity.Kind.TONEELSPELER_GUH));
        ANDERS.put("vuurnatie_hoofdstad/acteur_2", Anders.kind(GuhNpcEntity.Kind.TONEELSPELER_GUH_KATARA));
        ANDERS.put("vuurnatie_hoofdstad/acteur_3", Anders.kind(GuhNpcEntity.Kind.TONEELSPELER_GUH_SOKKA));
        ANDERS.put("vuurnatie_hoofdstad/acteur_4", Anders.kind(GuhNpcEntity.Kind.TONEELSPELER_GUH_TOPH));
        ANDERS.put("vuurnatie_hoofdstad/acteur_5", Anders.kind(GuhNpcEntity.Kind.TONEELSPELER_GUH_ZUKA));
        ANDERS.put("vuurnatie_hoofdstad/draak_rood", Anders.wezen("guhs:draakguh", 0));
        ANDERS.put("vuurnatie_hoofdstad/draak_blauw", Anders.wezen("guhs:draakguh", 1));
        ANDERS.put("vuurnatie_hoofdstad/kamer_zuka",
                new Anders(GuhNpcEntity.Kind.ZUKA_PRINS, null, -1, true, 0, null, 90.0F));
        // kudde_1 through kudde_5 get soort 0 through 4.
        for (int i = 1; i <= 5; i++) {
            ANDERS.put("westelijke_luchttempel/kudde_" + i,
                    new Anders(null, "guhs:luchtbizon_guh", i - 1, true, 0, "vlieg", null));
        }
        for (int i = 1; i <= 4; i++) {
            ANDERS.put("kyoshi_dorp/bewoner_" + i, Anders.kind(GuhNpcEntity.Kind.KYOSHI_DORPSGUH));
        }
        for (int i = 1; i <= 3; i++) {
            ANDERS.put("bibliotheek_wan_shi_guh/vosguh_" + i, new Anders(null, "guhs:vosguh", -1, false, 6, null, null));
        }
        ANDERS.put("leeuwschildpad_eiland/kop", new Anders(null, "guhs:leeuwschildpad_guh", 0, true, 0, null, 0.0F));
    }

    /** Registreert een structuur met een vaste oorsprong in een dimensie. */
    public static void vast(String structuur, ResourceKey<Level> dim, BlockPos oorsprong) {
        VAST.put(structuur, new Vast(structuur, dim, oorsprong));
        // Only the fixed table depends on VAST, so tabel stays valid.
        vastTabel = null;
    }

    /** Een structuur met een vaste oorsprong in een dimensie. */
    public record Vast(String structuur, ResourceKey<Level> dim, BlockPos oorsprong) {}

    /** De vaste structuren: <code>structuur -&gt; oorsprong</code>. */
    private static final Map<String, Vast> VAST = new ConcurrentHashMap<>();

    /** Cache van {@link #vasteTabel()}; wordt geleegd als {@link #VAST} of {@link #ANDERS} verandert. */
    private static volatile Map<String, List<Bewoner>> vastTabel;

    /** Zet een afwijkend wezen als bewoner van een plek. */
    public static void anders(String naam, String entity, int soort, boolean stil, int honk) {
        ANDERS.put(naam, new Anders(null, entity, soort, stil, honk, null, null));
        // Both tables are built from ANDERS, so both are invalidated.
        tabel = null;
        vastTabel = null;
    }

    /** De bewoners van de vaste structuren, per structuur. Bewoners met een onbekende entity vallen weg. */
    public static Map<String, List<Bewoner>> vasteTabel() {
        // The volatile field is read once into a local. Two threads may both rebuild, and each
        // gets a complete, unmodifiable table.
        Map<String, List<Bewoner>> t = vastTabel;
        if (t == null) {
            Map<String, List<Bewoner>> nieuw = new LinkedHashMap<>();
            for (String structuur : VAST.keySet()) {
                List<Bewoner> rij = new ArrayList<>();
                for (Plekken.Plek p : Plekken.van(structuur).values()) {
                    Bewoner b = bewoner(structuur, p);
                    // Bewoners without an entity (guh-NPCs) always pass. A named entity that is
                    // not registered is left out and logged once. The table has to be rebuilt to
                    // pick it up later.
                    if (b != null && (b.entity() == null || BuiltInRegistries.ENTITY_TYPE.containsKey(b.entity()))) {
                        rij.add(b);
                    } else if (b != null && GEMELD.add(b.naam())) {
                        LOGGER.info("Guhs einde2: the marker {} names {}: not there (yet), no resident", b.naam(), b.entity());
                    }
                }
                nieuw.put(structuur, List.copyOf(rij));
            }
            vastTabel = t = Collections.unmodifiableMap(nieuw);
        }
        return t;
    }

    /**
     * Maakt ontbrekende bewoners van de vaste structuren in deze dimensie, binnen bereik van {@code bij}.
     *
     * @return aantal gemaakte bewoners
     */
    public static int controleerVast(ServerLevel level, BlockPos bij) {
        int gemaakt = 0;
        for (Map.Entry<String, List<Bewoner>> e : vasteTabel().entrySet()) {
            Vast v = VAST.get(e.getKey());
            if (v == null || v.dim() != level.dimension()) continue;
            ChunkPos start = ChunkPos.containing(v.oorsprong());
            for (Bewoner b : e.getValue()) {
                BlockPos pos = v.oorsprong().offset(lokaal(Plekken.plek(b.structuur(), b.plek())));
                // Squared distance against squared reach, where reach is BEREIK plus the search
                // radius. Example: an NPC gives 48 + 12 = 60, so up to 3600.
                if (pos.distSqr(bij) <= (double) (BEREIK + b.zoek()) * (BEREIK + b.zoek())) {
                    // Fixed structures are never rotated. Their tag uses the chunk holding the
                    // origin.
                    gemaakt += plek(level, tag(b.id(), start), pos, Rotation.NONE, b) ? 1 : 0;
                }
            }
        }
        return gemaakt;
    }

    /** Ligt er een vaste structuur in deze dimensie? */
    private static boolean inVast(ServerLevel level) {
        for (Vast v : VAST.values()) {
            if (v.dim() == level.dimension()) return true;
        }
        return false;
    }

    /** Eén bewoner. {@code kind} als het een guh-NPC is, anders {@code entity}. {@code zoek} is hoever rond
     * de spot naar een al bestaande bewoner gezocht wordt. */
    public record Bewoner(
            String structuur,
            String plek,
            @Nullable GuhNpcEntity.Kind kind,
            @Nullable Identifier entity,
            int soort,
            boolean stil,
            int honk,
            @Nullable String houding,
            float yaw,
            int zoek
    ) {
        /** Vaste id van deze bewoner. */
        public String id() {
            return "einde2_" + structuur + "_" + plek;
        }

        /** Naam als {@code structuur/plek}. */
        public String naam() {
            return structuur + "/" + plek;
        }
    }

    /** De structuren waarvan de bewoners bijgehouden worden. */
    public static final List<String> STRUCTUREN;

    static {
        // The order of STRUCTUREN is the order in which tabel and alle list the structures.
        List<String> s = new ArrayList<>(Einde2Ids.LEEGTE_STRUCTUREN);
        s.add("mika_vesting");
        STRUCTUREN = List.copyOf(s);
    }

    /** Cache van {@link #tabel()}; wordt geleegd als {@link #ANDERS} verandert. */
    private static volatile Map<String, List<Bewoner>> tabel;

    public static Map<String, List<Bewoner>> tabel() {
        Map<String, List<Bewoner>> t = tabel;
        if (t == null) {
            Map<String, List<Bewoner>> nieuw = new LinkedHashMap<>();
            for (String structuur : STRUCTUREN) {
                List<Bewoner> rij = new ArrayList<>();
                for (Plekken.Plek p : Plekken.van(structuur).values()) {
                    Bewoner b = bewoner(structuur, p);
                    if (b != null) rij.add(b);
                }
                nieuw.put(structuur, List.copyOf(rij));
            }
            tabel = t = Collections.unmodifiableMap(nieuw);
        }
        return t;
    }

    /** Alle bewoners van alle structuren. */
    public static List<Bewoner> alle() {
        List<Bewoner> alle = new ArrayList<>();
        // A new mutable list is built on every call.
        tabel().values().forEach(alle::addAll);
        return alle;
    }


    /**
     * De bewoner van een marker, of {@code null} als die plek er geen krijgt.
     */
    @Nullable
    static Bewoner bewoner(String structuur, Plekken.Plek p) {
        String naam = structuur + "/" + p.id();
        Anders anders = ANDERS.get(naam);
        // An ANDERS entry wins before every filter below, so it also places a resident on non-npc
        // markers and on names in NIET.
        if (anders != null) {
            Identifier entity = anders.entity == null ? null : Identifier.parse(anders.entity);
            return new Bewoner(structuur, p.id(), anders.kind, entity, anders.soort, anders.stil, anders.honk,
                    anders.houding,
                    anders.yaw != null ? anders.yaw : p.yaw(), anders.kind != null ? ZOEK_NPC : ZOEK_WEZEN);
        }
        // These markers never get a resident.
        if (!p.soort().equals("npc") || p.id().startsWith("knipoog_") || p.id().startsWith("team_")
                || NIET.contains(naam) || naam.startsWith(NIET_BAND)) return null;

        if (p.kind() != null) {
            // Kind names are compared in upper case. A wezen becomes an entity id in the Guhs
            // namespace with the name in lower case.
            String kind = p.kind().toUpperCase(Locale.ROOT);
            if (WEZEN_NAMEN.contains(kind)) {
                return new Bewoner(structuur, p.id(), null, Guhs.id(kind.toLowerCase(Locale.ROOT)),
                        -1, true, 0, null, p.yaw(), ZOEK_WEZEN);
            }
            for (GuhNpcEntity.Kind k : GuhNpcEntity.Kind.values()) {
                // Only an exact enum name matches. An unknown kind falls through to the log below.
                if (k.name().equals(kind)) return new Bewoner(structuur, p.id(), k, null, -1, true, 0, null, p.yaw(), ZOEK_NPC);
            }
        } else if (p.entity() != null && !NIET_ENTITY.contains(p.entity())) {
            Identifier id = Identifier.tryParse(p.entity());
            if (id != null && BuiltInRegistries.ENTITY_TYPE.containsKey(id)) {
                return new Bewoner(structuur, p.id(), null, id, -1, true, 0, null, p.yaw(), ZOEK_WEZEN);
            }
        }
        // Logged only for markers that named a kind or entity. Plain npc markers without either
        // return null silently. GEMELD keeps this to once per name.
        if ((p.kind() != null || (p.entity() != null && !NIET_ENTITY.contains(p.entity()))) && GEMELD.add(naam)) {
            LOGGER.info("Guhs einde2: the marker {} names {} {}: no resident there", naam, p.kind(), p.entity());
        }
        return null;
    }

    /** Plekken die al gemeld zijn, zodat elke melding maar één keer gelogd wordt. */
    private static final Set<String> GEMELD = ConcurrentHashMap.newKeySet();


    /** Sinds welke gametime een plek leeg gezien is, per {@code dimensie|tag}. */
    private static final Map<String, Long> GEMIST = new ConcurrentHashMap<>();

    static void register() {
        NeoForge.EVENT_BUS.addListener(Bewoners::opSpelerTick);
        NeoForge.EVENT_BUS.addListener(Bewoners::opJoin);
        NeoForge.EVENT_BUS.addListener(Bewoners::opTem);
    }

    private static void opSpelerTick(PlayerTickEvent.Post event) {
        // Adding the entity id staggers players across the 40 ticks, so not every player runs a
        // check on the same tick. Spectators never trigger one.
        if (event.getEntity() instanceof ServerPlayer p && (p.tickCount + p.getId()) % CHECK_TICKS == 0 && !p.isSpectator()) {
            if (GuheindeFeature.isGuheinde(p.level())) {
                controleer(p.level(), p.blockPosition());
            } else if (inVast(p.level())) {
                controleerVast(p.level(), p.blockPosition());
            }
        }
    }

    /**
     * Maakt ontbrekende bewoners van de structuren binnen bereik van {@code bij}.
     *
     * @return aantal gemaakte bewoners
     */
    public static int controleer(ServerLevel level, BlockPos bij) {
        int gemaakt = 0;
        for (Map.Entry<String, List<Bewoner>> e : tabel().entrySet()) {
            // Structures without residents are skipped before the structure lookup.
            if (e.getValue().isEmpty()) continue;
            StructureStart start = Plekken.bij(level, e.getKey(), bij, BEREIK);
            if (start == null) continue;
            for (Bewoner b : e.getValue()) {
                List<Spot> spots = spots(start, b);
                for (int i = 0; i < spots.size(); i++) {
                    // De eerste spot houdt de kale id, volgende spots krijgen een volgnummer.
                    String id = i == 0 ? b.id() : b.id() + "_" + i;
                    gemaakt += plek(level, tag(id, start.getChunkPos()), spots.get(i).pos(), spots.get(i).draai(), b) ? 1 : 0;
                }
            }
        }
        return gemaakt;
    }

    /** De bezettingstag: de id plus de verpakte chunk van de structuurstart. */
    public static String tag(String id, ChunkPos start) {
        // The packed chunk of the structure start keeps residents of two copies of the same
        // structure apart, even with the same id.
        return id + "@" + start.pack();
    }

    /** Een spawnpositie met de draaiing van het stuk waarin ze ligt. */
    record Spot(BlockPos pos, Rotation draai) {}

    /** Alle spots van een bewoner in een structuurstart: één bij een leegtebouw, anders één per
     * pool-stuk met het template van de plek. */
    static List<Spot> spots(StructureStart start, Bewoner b) {
        Plekken.Plek p = Plekken.plek(b.structuur(), b.plek());
        // A plek that cannot be found gives no spots, so nothing is made.
        if (p == null) return List.of();
        BlockPos lokaal = lokaal(p);
        if (start.getStructure() instanceof LeegteBouwStructure bouw) {
            return List.of(new Spot(bouw.oorsprong(start.getChunkPos()).offset(lokaal), Rotation.NONE));
        }
        // Without a stuk no pool piece can match, so outside a leegtebouw there are no spots.
        if (p.stuk() == null) return List.of();
        Identifier stuk = Guhs.id(p.stuk());
        List<Spot> uit = new ArrayList<>();
        for (StructurePiece piece : start.getPieces()) {
            if (piece instanceof PoolElementStructurePiece pool && stuk.equals(PleinSlot.template(piece))) {
                // The local offset is rotated with the piece around the origin and then added to
                // the piece position. The spot keeps the piece rotation for the facing.
                uit.add(new Spot(pool.getPosition().offset(StructureTemplate.transform(lokaal, Mirror.NONE, pool.getRotation(), BlockPos.ZERO)), pool.getRotation()));
            }
        }
        return uit;
    }

    /** De lokale positie van een plek; bij een zone het midden op de laagste y. */
    static BlockPos lokaal(Plekken.Plek p) {
        if (p.soort().equals("zone") && p.tot() != null) {
            BlockPos a = p.pos();
            BlockPos b = p.tot();
            // Integer division truncates toward zero. Example: corners (0,5,0) and (5,2,9) give
            // (2,2,4), and x values -3 and 0 give -1.
            return new BlockPos((a.getX() + b.getX()) / 2, Math.min(a.getY(), b.getY()), (a.getZ() + b.getZ()) / 2);
        }
        return p.pos();
    }

    /** Zorgt dat er precies één bewoner met {@code tag} rond {@code pos} staat; maakt er een als de plek
     * lang genoeg leeg is. Geeft {@code true} als er een gemaakt is. */
    static boolean plek(ServerLevel level, String tag, BlockPos pos, Rotation draai, Bewoner b) {
        AABB zoek = new AABB(pos).inflate(b.zoek());
        // Alleen als de plek tickt en alle entities in het zoekgebied geladen zijn.
        if (!level.isPositionEntityTicking(pos) || !geladen(level, zoek)) return false;

        // The dimension is part of the key because the same tag can occur in more than one
        // dimension.
        String key = level.dimension().identifier() + "|" + tag;

        // Eén bewoner per tag; dubbelen worden weggehaald.
        boolean er = false;
        // The first live entity carrying this tag is kept and protected again. Every further one
        // with the same tag in the box is discarded.
        for (Entity e : level.getEntitiesOfClass(Entity.class, zoek, Entity::isAlive)) {
            if (!e.getPersistentData().getStringOr(TAG, "").equals(tag)) continue;
            if (er) { e.discard(); continue; }
            er = true;
            bescherm(e);
        }

        long nu = level.getGameTime();
        // A resident was found, so any running wait for this tag is cancelled. The plek has to be
        // seen empty again from scratch.
        if (er) { GEMIST.remove(key); return false; }
        // Pas maken als de plek al BEVESTIG ticks leeg is.
        Long eerst = GEMIST.putIfAbsent(key, nu);
        if (eerst == null || nu - eerst < BEVESTIG) return false;
        // The wait is cleared before making, so a throw or null from maak restarts the full
        // BEVESTIG wait instead of retrying every check.
        GEMIST.remove(key);
        Entity e;
        try {
            e = maak(level, Vec3.atBottomCenterOf(pos), draai, b);
        } catch (RuntimeException ex) {
            LOGGER.warn("Guhs einde2: could not make the resident {} at {}", b.naam(), pos, ex);
            return false;
        }
        if (e == null) return false;
        // The tag is set before addFreshEntity, so the next check within the search box already
        // counts this entity and makes no second one.
        e.getPersistentData().putString(TAG, tag);
        bescherm(e);
        level.addFreshEntity(e);
        level.sendParticles(ParticleTypes.POOF, e.getX(), e.getY() + 0.6, e.getZ(), 6, 0.3, 0.3, 0.3, 0.02);
        // Listeners run after the entity is in the world. A failing listener is logged and does
        // not stop the others or change the result.
        for (BiConsumer<Entity, String> luisteraar : BIJ_MAKEN) {
            try {
                luisteraar.accept(e, b.naam());
            } catch (RuntimeException ex) {
                LOGGER.warn("Guhs einde2: a BIJ_MAKEN listener failed for {}", b.naam(), ex);
            }
        }
        return true;
    }

    /** Maakt de entity van een bewoner op {@code plek}, nog zonder hem aan de wereld toe te voegen. */
    @Nullable
    public static Entity maak(ServerLevel level, Vec3 plek, Rotation draai, Bewoner b) {
        if (b.kind() != null) {
            GuhNpcEntity npc = ModEntities.GUH_NPC.get().create(level, EntitySpawnReason.STRUCTURE);
            if (npc == null) return null;
            npc.setKind(b.kind());
            npc.roleData.putString(PLEK, b.naam());
            zet(npc, plek, b.yaw(), draai);
            return npc;
        }
        EntityType<?> type = b.entity() == null ? null : BuiltInRegistries.ENTITY_TYPE.getValue(b.entity());
        // An unknown or unregistered entity id, or a failed create, yields null.
        Entity e = type == null ? null : type.create(level, EntitySpawnReason.STRUCTURE);
        if (e == null) return null;
        zet(e, plek, b.yaw(), draai);

        e.getPersistentData().putString(PLEK, b.naam());
        if (e instanceof CastWezen w) {
            if (b.soort() >= 0) w.zetSoort(b.soort());
            w.zetStil(b.stil());
            // A honk of 0 or less means none is set.
            if (b.honk() > 0) w.zetHonk(b.honk());
            if (b.houding() != null) w.zetAnimatie(b.houding());
        } else if (e instanceof SponsguhWezen w) {
            if (b.soort() >= 0) w.zetSoort(b.soort());
            w.zetStil(b.stil());
        } else if (b.soort() >= 0 || b.honk() > 0 || b.houding() != null) {
            // Andere entities krijgen de instellingen via NBT en worden daaruit opnieuw geladen.
            CompoundTag nbt = new CompoundTag();
            // b.entity() is not null here, because e only exists when the type was found.
            nbt.putString("id", b.entity().toString());
            if (b.soort() >= 0) nbt.putInt("Soort", b.soort());
            nbt.putBoolean("Stil", b.stil());
            if (b.honk() > 0) nbt.putInt("Honk", b.honk());
            if (b.houding() != null) nbt.putString("Houding", b.houding());
            Entity geladen = EntityType.loadEntityRecursive(nbt, level, EntitySpawnReason.STRUCTURE, x -> x);
            if (geladen != null) {
                // The first entity was never added to the world. It is discarded, and the loaded
                // one gets position and PLEK again.
                e.discard();
                e = geladen;
                zet(e, plek, b.yaw(), draai);
  
                e.getPersistentData().putString(PLEK, b.naam());
            }
        }
        return e;
    }

    // Zet positie en kijkrichting, gedraaid met het stuk waarin de plek ligt.
    private static void zet(Entity e, Vec3 plek, float yaw, Rotation draai) {
        // The marker yaw is set first so that rotate turns it by the piece rotation. The result is
        // applied to head and body as well so the entity does not turn.
        e.setYRot(yaw);
        float y = e.rotate(draai);
        e.snapTo(plek.x, plek.y, plek.z, y, 0.0F);
        e.setYHeadRot(y);
        e.setYBodyRot(y);
    }

    private static void bescherm(Entity e) {
        e.setInvulnerable(true);
        if (e instanceof Mob mob) {
            mob.setPersistenceRequired();

            // A leashed resident is released.
            if (mob.isLeashed()) mob.dropLeash();
        }
    }

    /** Is dit een bewoner, dus heeft hij een bezettingstag? */
    public static boolean isBewoner(Entity e) {
        return !e.getPersistentData().getStringOr(TAG, "").isEmpty();
    }

    /** Een bewoner die (opnieuw) in de wereld komt, wordt weer beschermd. */
    private static void opJoin(EntityJoinLevelEvent event) {
        // Runs on every server-side join, so a resident loaded back with its chunk is protected
        // again.
        if (!event.getLevel().isClientSide() && isBewoner(event.getEntity())) {
            bescherm(event.getEntity());
        }
    }

    /** Bewoners kunnen niet getemd worden. */
    private static void opTem(AnimalTameEvent event) {
        // Only entities with a bezettingstag are blocked from taming.
        if (isBewoner(event.getAnimal())) event.setCanceled(true);
    }

    public static boolean geladen(ServerLevel level, AABB area) {
        // Floor first, then an arithmetic shift by 4 turns block coordinates into chunk
        // coordinates. Negative values round down, so block -1 lands in chunk -1.
        int x0 = ((int) Math.floor(area.minX)) >> 4;
        int x1 = ((int) Math.floor(area.maxX)) >> 4;
        int z0 = ((int) Math.floor(area.minZ)) >> 4;
        int z1 = ((int) Math.floor(area.maxZ)) >> 4;
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                // The chunk must exist and its entities must be loaded. Otherwise a resident there
                // could be missed and a duplicate made.
                if (!level.hasChunk(x, z) || !level.areEntitiesLoaded(ChunkPos.pack(x, z))) return false;
            }
        }
        return true;
    }
}
