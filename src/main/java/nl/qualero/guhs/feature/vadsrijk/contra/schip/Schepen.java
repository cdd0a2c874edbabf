package nl.qualero.guhs.feature.vadsrijk.contra.schip;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.vadsrijk.contra.ContraBlok;
import nl.qualero.guhs.feature.vadsrijk.contra.ContraBlokEntity;
import nl.qualero.guhs.feature.vadsrijk.contra.ContraSoort;
import nl.qualero.guhs.feature.vadsrijk.contra.Contrapties;
import nl.qualero.guhs.feature.vadsrijk.zone7.wereld.Z7WereldPlekken;

/**
 * Het vadsschip: registratie, vaarroutes en de tik van anker en schip.
 *
 * <p>Het schip hoort bij zijn {@link ContraBlok}: het blok zet het neer, en zonder blok verdwijnt
 * het. Periode en fase-anker staan in de wereld ({@link SchipData}), zodat de timer een herstart
 * overleeft.
 */
public final class Schepen {
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "guhs");

    /**
     * Not saved with the world (noSave). ankerTik spawns a fresh ship from its anchor block, so
     * where the ship sails follows only the shared timer in SchipData.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<Vadsschip>> SCHIP =
            ENTITY_TYPES.register("vw_vadsschip", () -> EntityType.Builder.of(Vadsschip::new, MobCategory.MISC)
                    .sized(2.0f, 2.0f)
                    .noSummon()
                    .noSave()
                    .fireImmune()
                    .clientTrackingRange(16)
                    .updateInterval(40)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, Guhs.id("vw_vadsschip"))));

    /** Standaard ligplaats als er geen anker in de wereld staat. */
    static final BlockPos LIGPLAATS = new BlockPos(3900, 62, -2034);

    /** Routepunten (dx, dz) vanaf de ligplaats, voor een schip dat naar het noorden kijkt. */
    private static final int[][] ROUTE =
            {{0, -38}, {4, -98}, {18, -168}, {40, -228}, {60, -266}};

    /**
     * At most one live ship per anchor, keyed by the anchor block's BlockPos.asLong().
     */
    private static final Map<Long, Vadsschip> SCHEPEN = new ConcurrentHashMap<>();

    /**
     * Entries are only added, never removed.
     */
    private static final Map<Long, Vaarroute> ROUTES = new ConcurrentHashMap<>();

    private Schepen() {}

    public static void register(IEventBus modBus) {
        ENTITY_TYPES.register(modBus);
    }

    /**
     * De ligplaats van het schip: het wereldpunt '{@code anker_vadsschip}' als dat er is, anders
     * {@link #LIGPLAATS}.
     */
    public static BlockPos ligplaats() {
        BlockPos plek = Z7WereldPlekken.plek("anker_vadsschip");
        return plek != null ? plek : LIGPLAATS;
    }

    /** De vaarroute vanaf {@code anker} in {@code richting}; één keer berekend per anker en richting. */
    public static Vaarroute route(BlockPos anker, Direction richting) {
        // get2DDataValue is 0..3, so the direction fills the two low bits of the key.
        return ROUTES.computeIfAbsent(anker.asLong() * 4 + richting.get2DDataValue(),
                k -> new Vaarroute(punten(anker, richting)));
    }

    /**
     * Routepunten ten opzichte van het anker: bij de ligplaats uit de wereld als daar genoeg staan,
     * anders {@link #ROUTE} gedraaid mee met de richting.
     */
    private static List<Vec2> punten(BlockPos anker, Direction richting) {
        List<Vec2> lijst = new ArrayList<>();
        lijst.add(new Vec2(0, 0)); // het anker zelf
        // Bij de ligplaats kunnen vadsschip_route_1..N in de wereld staan.
        if (anker.equals(ligplaats())) {
            // World points are read in order from route_1 to route_19 and stop at the first gap.
            for (int i = 1; i < 20; i++) {
                BlockPos plek = Z7WereldPlekken.plek("vadsschip_route_" + i);
                if (plek == null) break;
                lijst.add(new Vec2(plek.getX() - anker.getX(), plek.getZ() - anker.getZ()));
            }
            // Minder dan twee routepunten: terug naar de vaste route
            if (lijst.size() >= 3) return lijst;
            // Drop the single world point but keep the anchor at index 0, so the fixed route
            // follows it.
            lijst.subList(1, lijst.size()).clear();
        }
        // Turns the north-facing offsets. EAST maps (dx, dz) to (-dz, dx), so (0, -38) becomes
        // (38, 0); SOUTH flips both signs.
        for (int[] r : ROUTE) {
            float x = r[0];
            float z = r[1];
            switch (richting) {
                case SOUTH -> lijst.add(new Vec2(-x, -z));
                case EAST -> lijst.add(new Vec2(-z, x));
                case WEST -> lijst.add(new Vec2(z, -x));
                default -> lijst.add(new Vec2(x, z));
            }
        }
        return lijst;
    }

    /**
     * De omlooptijd in ticks: nooit korter dan de wachttijd aan de kade plus de vaartijd plus een
     * minuut.
     */
    static int periodeTicks(SchipData data, Vaarroute route) {
        // Example: route.duur 100.2 gives ceil(4 + 100.2 + 60) = 165 s. With periode 600 the
        // result is 600 * 20 = 12000 ticks.
        int duur = (int) Math.ceil(Vaarroute.VERTREK + route.duur + 60f);
        return Math.max(data.periode, duur) * 20;
    }

    public static void ankerTik(Level level, BlockPos pos, BlockState state, ContraBlokEntity blokEntiteit) {
        if (!(level instanceof ServerLevel wereld)) return;
        // Adding the position hash spreads the anchors over different ticks within the second.
        if ((level.getGameTime() + pos.hashCode()) % 20 != 0) return; // maar een keer per seconde kijken

        long sleutel = pos.asLong();
        Vadsschip s = SCHEPEN.get(sleutel);
        if (s != null && !s.isRemoved()) return; // het schip is er

        Direction richting = state.getValue(ContraBlok.FACING);
        Vaarroute vaarroute = route(pos, richting);
        SchipData data = SchipData.get(wereld.getServer());
        int periode = periodeTicks(data, vaarroute);
        // waar in de omloop we nu zitten, in seconden
        double meter = Math.floorMod(wereld.getGameTime() - data.start, periode) / 20.0;

        Vaarroute.Stand standPositie = vaarroute.stand((float) meter);
        Vec3 plek = new Vec3(pos.getX() + 0.5 + standPositie.x(), pos.getY() + 1.0, pos.getZ() + 0.5 + standPositie.z());
        // Nothing is spawned into an unloaded chunk; the anchor tries again a second later.
        if (!wereld.isLoaded(BlockPos.containing(plek))) return; // alleen als de plek geladen is

        Vadsschip nieuw = SCHIP.get().create(wereld, EntitySpawnReason.EVENT);
        if (nieuw == null) return;
        // Anchor, direction and clock are set before the ship enters the world, because schipTik
        // reads them on its first tick.
        nieuw.zet(pos, richting);
        nieuw.zetKlok(data.start, periode);
        nieuw.snapTo(plek.x, plek.y, plek.z, standPositie.yaw(), 0f);
        wereld.addFreshEntity(nieuw);
        SCHEPEN.put(sleutel, nieuw);
    }

    /** Houdt de klok en het anker bij, en zet na aankomst de passagiers aan wal. */
    static void schipTik(Vadsschip s) {
        if (!(s.level() instanceof ServerLevel wereld)) return;
        Vaarroute vaarroute = route(s.anker(), s.richting());
        // Elke seconde de klok gelijkzetten met de opgeslagen timer
        if (s.tickCount % 20 == 0) {
            SchipData data = SchipData.get(wereld.getServer());
            // Re-syncing every second lets vertrekNu and interval reach a ship that is already
            // afloat.
            s.zetKlok(data.start, periodeTicks(data, vaarroute));
        }

        // Elke vijf seconden nagaan of het ankerblok er nog is
        if (s.tickCount % 100 == 0 && wereld.isLoaded(s.anker())) {
            BlockState blok = wereld.getBlockState(s.anker());
            if (!blok.is(Contrapties.BLOK.get()) || blok.getValue(ContraBlok.SOORT) != ContraSoort.VADSSCHIP) {
                s.discard();
                return;
            }
            // Registers a ship that is missing from the map. If the anchor already holds another
            // ship, that entry is kept.
            SCHEPEN.putIfAbsent(s.anker().asLong(), s);
        }

        float fractie = s.tijd(0f);
        // Kort na aankomst de spelers van boord zetten
        if (fractie < 1f || fractie >= 1.6f) return;
        if (s.tickCount % 5 != 0) return;

        vanBoord(wereld, s);
    }

    /** Zet iedereen op het dek of de loopplank aan wal op de kade. */
    static void vanBoord(ServerLevel wereld, Vadsschip s) {
        // A half-width of 18 reaches the farthest deck corner at any yaw: sqrt(4.8² + 16.5²) ≈
        // 17.2.
        AABB dek = new AABB(s.getX() - 18, s.getY() - 2, s.getZ() - 18,
                s.getX() + 18, s.getY() + 6, s.getZ() + 18);
        // Vec3.yRot and entity yaw turn opposite ways, hence the minus. hoek turns ship offsets
        // into world offsets, and -hoek turns them back.
        float hoek = -s.getYRot() * Mth.DEG_TO_RAD;
        // het punt op de kade waar spelers neerkomen
        Vec3 kade = s.position().add(new Vec3(-12.5, 1.0, -6.0).yRot(hoek));

        for (ServerPlayer speler : wereld.getEntitiesOfClass(ServerPlayer.class, dek)) {
            Vec3 lokaal = speler.position().subtract(s.position()).yRot(-hoek);
            // het dek en de loopplank, in schip-coördinaten
            boolean aanBoord = Math.abs(lokaal.x) < 4.8 && Math.abs(lokaal.z) < 16.5 && lokaal.y > 0.5 && lokaal.y < 6;
            boolean opDePlank = lokaal.x < -4.4 && lokaal.x > -11 && Math.abs(lokaal.z + 6) < 1.4 && lokaal.y > 0.5 && lokaal.y < 3;
            if (!aanBoord && !opDePlank) continue;

            speler.teleportTo(kade.x, kade.y, kade.z);
            speler.sendSystemMessage(Component.translatable("vadsrijk.contra.schip.vanboord")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
        }
    }

    /** Laat het schip nu vertrekken: de omloop begint opnieuw. */
    public static void vertrekNu(ServerLevel wereld) {
        SchipData data = SchipData.get(wereld.getServer());
        // Phase 0 puts the ship at the quay now; it leaves after Vaarroute.VERTREK seconds.
        data.start = wereld.getGameTime();
        data.setDirty();
    }

    /**
     * Nieuwe omlooptijd in seconden, zonder sprong in de huidige fase.
     *
     * @return de omlooptijd die nu echt geldt; die kan groter zijn dan gevraagd.
     */
    public static int interval(ServerLevel wereld, int seconden) {
        SchipData data = SchipData.get(wereld.getServer());
        Vaarroute standaard = route(ligplaats(), Direction.NORTH);
        long fase = Math.floorMod(wereld.getGameTime() - data.start, (long) periodeTicks(data, standaard)); // waar we nu zitten in de oude omloop

        data.periode = Math.max(60, seconden);
        // Het anker zo zetten dat de nieuwe omloop bij dezelfde fase verder gaat
        data.start = wereld.getGameTime() - Math.floorMod(fase, (long) periodeTicks(data, standaard));
        data.setDirty();
        // The returned value is computed for the default berth's north route. Anchors with a
        // longer route get a longer period from periodeTicks.
        return periodeTicks(data, route(ligplaats(), Direction.NORTH)) / 20;
    }
}
