package nl.qualero.guhs.feature.safari.verblijf;

import com.geckolib.animatable.GeoBlockEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.util.GeckoLibUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.Containers;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.bouwhulp.helpers.Bouwopdracht;
import nl.qualero.guhs.feature.bouwhulp.kern.Bouwer;
import nl.qualero.guhs.feature.bouwhulp.kern.Materiaal;
import nl.qualero.guhs.feature.bouwhulp.kern.Spook;
import nl.qualero.guhs.feature.mijnhulp.TerrariumRuimte;
import nl.qualero.guhs.feature.safari.ParkData;

/**
 * Het verblijfsbord: omlijning, eigenaar en familie van een dierenverblijf.
 *
 * Een terrarium-bord houdt zijn dieren in de tank ([TerrariumRuimte]) in plaats
 * van binnen een omlijning — zie [#terrarium].
 */
public class VerblijfsbordBlockEntity extends BlockEntity implements GeoBlockEntity, Bouwer {

    /** Het vaste mini-gezin: man, vrouw en twee kinderen. */
    public static final String[] FAMILIE = {"man", "vrouw", "baby", "baby"};

    public static final int MIN_STRAAL = 8;
    public static final int MAX_STRAAL = 32;
    public static final int START_STRAAL = 12;

    /** Zwakke verwijzingen naar de borden op de server, voor [#bordenBij]. */
    static final List<WeakReference<VerblijfsbordBlockEntity>> BORDEN = new ArrayList<>();

    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    private String soort = "";
    @Nullable private UUID eigenaar;
    @Nullable private UUID bordId;
    /** Naam van de eigenaar, bewaard naast de uuid en ook naar de client gestuurd. */
    private String eigenaarNaam = "";
    private int straal = START_STRAAL;
    /** Halve breedte en diepte in rechthoek-modus. */
    private int breedte = START_STRAAL;
    private int diepte = START_STRAAL;
    private boolean rechthoek;
    @Nullable private BlockPos slaapplek;
    private int variatie;

    /** Uuid's van de familieleden, per sleuf van [#FAMILIE]. */
    private final UUID[] leden = new UUID[FAMILIE.length];
    /** De huidige rol per sleuf: man, vrouw of baby. */
    private final String[] rollen = FAMILIE.clone();
    /** Heeft de eigenaar de familie al samengesteld? */
    private boolean familieGekozen;
    /** Cache: heeft deze soort een eigen model of textuur voor het mannetje? */
    private static final Map<String, Boolean> GESLACHT = new ConcurrentHashMap<>();
    /** Eigen namen per familielid ("" = geen). */
    private final String[] namen = {"", "", "", ""};

    private final SimpleContainer cadeaus = new SimpleContainer(9);

    private long gevoerdDag = -1;
    private long verzorgdDag = -1;

    private CompoundTag uitslag = new CompoundTag();

    // runtime-staat (niet bewaard)
    private long randTot;          // markeer de omtrek tot deze game time
    @Nullable private UUID randVoor;
    private int teller;

    private long volgendEi = -1;
    /** Bestemming van een lopende ooievaarslevering. */
    @Nullable UUID bestemming;
    /** Items die met de ooievaar meekomen. */
    final List<ItemStack> pakket = new ArrayList<>();
    /** Game time waarop de ooievaar arriveert (-1 = geen levering). */
    long aankomst = -1;

    private CompoundTag bouwopdracht = new CompoundTag();

    public VerblijfsbordBlockEntity(BlockPos pos, BlockState state) {
        super(VerblijfFeature.BORD_BE.get(), pos, state);
    }

    /** Voor varianten met een ander type, zoals het terrarium — dezelfde logica. */
    public VerblijfsbordBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** Is dit een terrarium-bord? */
    public boolean terrarium() {
        return getType() == VerblijfFeature.TERRARIUM_BE.get();
    }

    /**
     * Welke sleuven dit verblijf gebruikt: buiten een terrarium allemaal; in een
     * terrarium alleen bij kuddedieren allemaal, anders de vrouw en de eerste baby.
     */
    public boolean lidActief(int i) {
        if (!terrarium()) return true;
        var s = ParkData.get().soort(soort);
        // Slots 1 and 2 hold the woman and the first baby in the default family.
        return (s != null && s.heeft("kudde")) || i == 1 || i == 2;
    }

    /** Plek in de tank voor sleuf i; zeedieren zweven hoger. */
    Vec3 tankPlek(int i) {
        var s = ParkData.get().soort(soort);
        // Fixed offsets inside the block per slot; i % 4 makes slot indices above 3 reuse the same
        // four spots.
        double[][] spreid = {{-0.2, -0.15}, {0.15, -0.1}, {-0.1, 0.2}, {0.2, 0.18}};
        double y = s != null && s.zee() ? 0.4 : 0.1625;
        return new Vec3(worldPosition.getX() + 0.5 + spreid[i % 4][0],
                worldPosition.getY() + y,
                worldPosition.getZ() + 0.5 + spreid[i % 4][1]);
    }

    // ---- plaatsen & familie ----

    /** Plaats de soort op dit bord: eigenaar, variatie en een nieuwe familie. */
    public void plaats(ServerLevel level, @Nullable ServerPlayer eigenaar, String soort) {
        this.soort = soort;
        this.eigenaar = eigenaar == null ? null : eigenaar.getUUID();
        this.eigenaarNaam = eigenaar == null ? "" : eigenaar.getGameProfile().name();
        this.bordId = UUID.randomUUID();
        // Variation is 0 to 5 and is passed on to every animal in the family.
        this.variatie = level.getRandom().nextInt(6);
        for (int i = 0; i < leden.length; i++) {
            leden[i] = null;
            rollen[i] = FAMILIE[i];
        }
        familieGekozen = false;
        for (int i = 0; i < FAMILIE.length; i++)
            if (lidActief(i)) spawnLid(level, i, true);
        herreken(level);
        setChanged();
        sync();
    }

    /** Maak familielid i aan, in de tank of vlak bij het bord. */
    private void spawnLid(ServerLevel level, int i, boolean welkom) {
        ThuisDier dier = VerblijfFeature.THUISDIER.get().create(level, EntitySpawnReason.MOB_SUMMONED);
        if (dier == null) return;
        dier.koppel(this, rollen[i], variatie);
        leden[i] = dier.getUUID();
        if (terrarium()) {
            // in de tank: vast op zijn eigen plek
            if (!namen[i].isEmpty()) dier.setCustomName(Component.literal(namen[i]));
            dier.zetVast(tankPlek(i));
            // tankPlek is only an offset from the block position, so each call gives the same
            // point.
            dier.snapTo(tankPlek(i).x, tankPlek(i).y, tankPlek(i).z, level.getRandom().nextFloat() * 360, 0);
            level.addFreshEntity(dier);
            if (welkom) dier.doeActie("blij", 60);
            setChanged();
            return;
        }
        if (!namen[i].isEmpty()) dier.setCustomName(Component.literal(namen[i]));
        RandomSource r = level.getRandom();
        // een willekeurige plek vlak naast het bord, niet op het bord zelf
        int x = middelpunt().getX(), z = middelpunt().getZ();
        // Up to six draws of an offset of -2..2 on each axis. If all six land on the centre, x and
        // z stay at the board's own column.
        for (int poging = 0; poging < 6; poging++) {
            int dx = r.nextInt(5) - 2;
            int dz = r.nextInt(5) - 2;
            if (dx == 0 && dz == 0) continue;
            x = middelpunt().getX() + dx;
            z = middelpunt().getZ() + dz;
            break;
        }
        BlockPos p = dier.grond(level, x, z);
        dier.snapTo(p.getX() + 0.5, p.getY(), p.getZ() + 0.5, r.nextFloat() * 360, 0);
        level.addFreshEntity(dier);
        if (welkom) { dier.poef(level); dier.doeActie("blij", 60); }
        setChanged();
    }

    public String soort() { return soort; }

    @Nullable public UUID bordId() { return bordId; }

    @Nullable public UUID eigenaar() { return eigenaar; }

    public String eigenaarNaam() { return eigenaarNaam; }

    /** Alleen de eigenaar of een gamemaster mag dit bord beheren. */
    public boolean magBewerken(ServerPlayer p) {
        // Without an owner anyone may edit. The owner and gamemaster-level players always may.
        return eigenaar == null || eigenaar.equals(p.getUUID())
                || p.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER);
    }

    /** De omheining omvat alles binnen deze afstand (radius, of halve breedte/diepte). */
    public int straal() { return rechthoek ? Math.max(breedte, diepte) : straal; }

    public boolean rechthoek() { return rechthoek; }

    public int breedte() { return breedte; }

    public int diepte() { return diepte; }

    public BlockPos middelpunt() { return worldPosition; }

    /** Gekozen slaapplek, of null. */
    @Nullable public BlockPos slaapplek() { return slaapplek; }

    public int variatie() { return variatie; }

    /** Hoort dit dier bij de familie van dit bord? */
    public boolean familie(UUID id) {
        for (UUID u : leden) {
            if (id.equals(u)) return true;
        }
        return false;
    }

    /** Eigen naam van familielid i, of "". */
    public String naam(int i) { return namen[i]; }

    /** De rol van familielid i. */
    public String rol(int i) { return rollen[i]; }

    /** Is de familie al gekozen? */
    public boolean familieGekozen() { return familieGekozen; }

    /** Heeft deze soort een eigen model of textuur voor het mannetje? */
    public static boolean heeftGeslacht(String soort) {
        // An empty species is always false and never cached. Otherwise the classpath lookup runs
        // once per species and the answer stays cached for the life of the process.
        return !soort.isEmpty() && GESLACHT.computeIfAbsent(soort, s ->
                VerblijfsbordBlockEntity.class.getResource(
                        "/assets/guhs/geckolib/models/entity/safari/" + s + "_man.geo.json") != null
                || VerblijfsbordBlockEntity.class.getResource(
                        "/assets/guhs/textures/entity/safari/" + s + "_man.png") != null);
    }

    /**
     * Stel de familie in uit een keuze per sleuf (man, vrouw, ouder of baby); minstens
     * één ouder is nodig. Leden met een nieuwe rol worden opnieuw aangemaakt.
     */
    public boolean zetFamilie(ServerLevel level, String[] keuze) {
        // All choices are checked before anything changes, so a false return leaves roles and
        // animals untouched. Choices for inactive slots are ignored, but an unknown word in an
        // active slot rejects the whole set.
        if (keuze.length != FAMILIE.length) return false;
        String[] nieuw = rollen.clone();
        int ouders = 0;
        for (int i = 0; i < keuze.length; i++) {
            String k = keuze[i] == null ? "" : keuze[i].strip();
            if (!lidActief(i)) continue;
            switch (k) {
                case "baby" -> { nieuw[i] = "baby"; }
                case "man", "vrouw", "ouder" -> {
                    ouders++;
                    // "ouder" houdt het geslacht dat er al was; een baby krijgt er hieronder een
                    nieuw[i] = k.equals("ouder") ? (rollen[i].equals("baby") ? null : rollen[i]) : k;
                }
                default -> { return false; }
            }
        }
        if (ouders == 0) return false;
        // ouders zonder geslacht worden vrouw, tenzij er al een vrouw is
        for (int i = 0; i < nieuw.length; i++) {
            if (nieuw[i] == null) {
                boolean heeftVrouw = false;
                for (int j = 0; j < nieuw.length; j++) heeftVrouw |= lidActief(j) && "vrouw".equals(nieuw[j]);
                nieuw[i] = heeftVrouw ? "man" : "vrouw";
            }
        }
        familieGekozen = true;
        // Inactive slots cannot differ here, because their entry in nieuw is copied from rollen.
        // Only slots whose role really changes lose their animal and get a new one.
        for (int i = 0; i < nieuw.length; i++) {
            if (nieuw[i].equals(rollen[i])) continue;
            rollen[i] = nieuw[i];
            if (!lidActief(i)) continue;
            // het oude dier maakt plaats voor een nieuw met de nieuwe rol
            if (leden[i] != null && level.getEntity(leden[i]) instanceof ThuisDier oud) {
                oud.poef(level);
                oud.discard();
            }
            leden[i] = null;
            spawnLid(level, i, true);
        }
        herreken(level);
        setChanged();
        return true;
    }

    @Nullable public UUID lid(int i) { return leden[i]; }

    public SimpleContainer cadeaus() { return cadeaus; }

    public CompoundTag uitslag() { return uitslag; }

    // ---- omlijning ----

    public void zetStraal(ServerLevel level, int s) {
        // Radius is clamped to 8..32. Width and depth below have a lower bound of 4 instead.
        straal = Math.max(MIN_STRAAL, Math.min(MAX_STRAAL, s));
        vormVeranderd(level);
    }

    /** Schakel tussen cirkel en rechthoek. */
    public void zetVorm(ServerLevel level, boolean rechthoek) {
        this.rechthoek = rechthoek;
        vormVeranderd(level);
    }

    public void zetBreedte(ServerLevel level, int b) {
        breedte = Math.max(4, Math.min(MAX_STRAAL, b));
        vormVeranderd(level);
    }

    public void zetDiepte(ServerLevel level, int d) {
        diepte = Math.max(4, Math.min(MAX_STRAAL, d));
        vormVeranderd(level);
    }

    /** Stel de slaapplek in, of wis 'm (null). */
    public void zetSlaapplek(@Nullable BlockPos p) {
        slaapplek = p == null ? null : p.immutable();
        setChanged();
    }

    /** Ligt deze kolom binnen de omheining van dit bord? */
    public boolean binnen(int x, int z) {
        int dx = x - worldPosition.getX(), dz = z - worldPosition.getZ();
        // Both tests include the edge. Example with straal 12: (12, 0) lies inside, (9, 9) does
        // not, since 162 > 144.
        return rechthoek
                ? Math.abs(dx) <= breedte && Math.abs(dz) <= diepte
                : dx * dx + dz * dz <= straal * straal;
    }

    private void vormVeranderd(ServerLevel level) {
        for (ThuisDier d : dieren(level)) d.neemVorm(this);
        randTonen(null, 200);
        setChanged();
        sync();
    }

    // ---- de dieren ----

    /** Hernoem een familielid. */
    public void hernoem(ServerLevel level, int i, String naam) {
        if (i < 0 || i >= namen.length) return;
        this.namen[i] = naam.strip();
        if (leden[i] != null && level.getEntity(leden[i]) instanceof ThuisDier d)
            d.setCustomName(this.namen[i].isEmpty() ? null : Component.literal(this.namen[i]));
        setChanged();
    }

    public List<ThuisDier> dieren(ServerLevel level) {
        List<ThuisDier> uit = new ArrayList<>();
        for (UUID id : leden) {
            if (id != null && level.getEntity(id) instanceof ThuisDier d && !d.isRemoved()) uit.add(d);
        }
        return uit;
    }

    /** Roep de familie terug naar het bord. */
    public void terugroepen(ServerLevel level) {
        for (ThuisDier d : dieren(level)) {
            d.kom(level);
            d.poef(level);
            d.getNavigation().stop();
            // Every animal lands on the ground at the board's own column.
            BlockPos p = d.grond(level, worldPosition.getX(), worldPosition.getZ());
            d.teleportTo(p.getX() + 0.5, p.getY(), p.getZ() + 0.5);
            d.poef(level);
        }
    }

    /** Laat alle dieren die niet weg zijn zich even verstoppen. */
    public void verstoppen(ServerLevel level) {
        for (ThuisDier d : dieren(level)) if (!d.weg()) d.verstop(level, 400);
    }

    // ---- de markeerrand ----

    /** Toon de omtrek een tijdje; met [voor] alleen aan die speler. */
    public void randTonen(@Nullable ServerPlayer voor, int ticks) {
        if (level == null) return;
        randTot = level.getGameTime() + ticks;
        // Passing null keeps the earlier target player. vormVeranderd uses that, so a shape change
        // is shown again to whoever last asked, or to everyone if nobody did.
        randVoor = voor == null ? randVoor : voor.getUUID();
    }

    // ---- dagelijkse zorg ----

    private long dag() {
        // Day index from total game time at 24000 ticks per day; -1 in the day fields means never.
        // Without a level everything falls on day 0.
        return level == null ? 0 : level.getGameTime() / 24000;
    }

    void gevoerd() { gevoerdDag = dag(); setChanged(); }

    void verzorgd() { verzorgdDag = dag(); setChanged(); }

    boolean vandaagGevoerd() { return gevoerdDag == dag(); }

    boolean vandaagGeaaid() { return verzorgdDag == dag(); }

    public int score() { return uitslag.getIntOr("Score", 0); }

    /** Reken de tevredenheid opnieuw uit. */
    public void herreken(ServerLevel level) {
        uitslag = Tevredenheid.reken(level, this).tag();
        setChanged();
    }

    /** De stemming van een dier op dit moment: slaapt/blij/tevreden/mopperig. */
    public String stemming(ThuisDier d) {
        if (d.slaapt()) return "slaapt";
        int s = score();
        // 70 and up is "blij", 40 to 69 "tevreden", below 40 "mopperig".
        return s >= 70 ? "blij" : s >= 40 ? "tevreden" : "mopperig";
    }

    // ---- de ticker ----

    public static void tick(Level level, BlockPos pos, BlockState state, VerblijfsbordBlockEntity be) {
        if (!(level instanceof ServerLevel sl)) return;
        be.tick(sl);
    }

    private void tick(ServerLevel level) {
        // Boards with no species or no board id do nothing; clearing bordId in
        // preRemoveSideEffects is what stops a board that is being removed from ticking further.
        // teller is not saved, so every schedule below starts again from zero after a load.
        if (soort.isEmpty() || bordId == null) return;
        teller++;

        // de markeerrand
        if (randTot > level.getGameTime() && teller % 10 == 0) rand(level);

        // verdwenen familieleden komen terug
        if (teller % 100 == 0) bewaakFamilie(level);

        // elke halve minuut: tevredenheid, een eventueel cadeautje en de slaapplek
        if (teller % 600 == 37) {
            herreken(level);
            cadeautje(level);
            slaapplekken(level);
        }

        // eieren leggen
        if (teller % 1200 == 3) ei(level);

        // een inkomende ooievaar landt zodra zijn tijd daar is
        if (aankomst >= 0 && level.getGameTime() >= aankomst) Ooievaar.aangekomen(level, this);

        // voortgang van de bouwklus (als er een staat)
        if (teller % 20 == 11) Bouwopdracht.tick(level, this);

        // de tank zelf
        if (terrarium()) TerrariumRuimte.tick(level, this);
    }

    // ---- Bouwer ----
    public CompoundTag bouwopdracht() { return bouwopdracht; }

    @Override
    public double tempo(ServerLevel level, Spook spook) { return Bouwopdracht.tempo(level, this, spook); }

    @Override
    public Materiaal.Bronnen bronnen(ServerLevel level, Spook spook, @Nullable ServerPlayer bouwer) {
        return Bouwopdracht.bronnen(level, this, bouwer);
    }

    @Override
    public void geplaatst(ServerLevel level, Spook spook, BlockPos pos) {
        Bouwopdracht.geplaatst(level, this, spook, pos);
    }

    @Override
    public void gestopt(ServerLevel level, Spook spook, boolean klaar) {
        Bouwopdracht.gestopt(level, this, spook, klaar);
    }

    /** Een familielid dat er niet meer is, wordt opnieuw aangemaakt. */
    private void bewaakFamilie(ServerLevel level) {
        // alleen als alle chunks rond het bord geladen zijn; anders lijkt een dier ten onrechte verdwenen
        int r = straal() + 10;
        for (int cx = (worldPosition.getX() - r) >> 4; cx <= (worldPosition.getX() + r) >> 4; cx++)
            for (int cz = (worldPosition.getZ() - r) >> 4; cz <= (worldPosition.getZ() + r) >> 4; cz++)
                if (!level.areEntitiesLoaded(ChunkPos.pack(cx, cz))) return;
        for (int i = 0; i < leden.length; i++) {
            if (!lidActief(i)) continue;
            // An empty slot, an unknown uuid or a removed entity all count as gone and trigger a
            // respawn with the welcome effect.
            if (leden[i] == null || !(level.getEntity(leden[i]) instanceof ThuisDier d) || d.isRemoved())
                spawnLid(level, i, true);
        }
    }

    private void rand(ServerLevel level) {
        ServerPlayer p = randVoor == null ? null : level.getServer().getPlayerList().getPlayer(randVoor);
        // Number of particles along the outline. Example: a circle with straal 12 gives 36 points;
        // a rectangle of 12 by 8 gives 40.
        int n = rechthoek ? (breedte + diepte) * 2 : straal * 3; // punten om de omtrek
        for (int i = 0; i < n; i++) {
            int x, z;
            if (rechthoek) {
                // loop de rechthoek langs
                double t = (double) i / n * 4;
                int kant = (int) t;
                double f = t - kant;
                x = worldPosition.getX() + switch (kant) {
                    case 0 -> (int) (-breedte + f * 2 * breedte);
                    case 1 -> breedte;
                    case 2 -> (int) (breedte - f * 2 * breedte);
                    default -> -breedte;
                };
                z = worldPosition.getZ() + switch (kant) {
                    case 0 -> -diepte;
                    case 1 -> (int) (-diepte + f * 2 * diepte);
                    case 2 -> diepte;
                    default -> (int) (diepte - f * 2 * diepte);
                };
            } else {
                double hoek = (double) i / n * Math.PI * 2;
                x = worldPosition.getX() + (int) Math.round(Math.cos(hoek) * straal);
                z = worldPosition.getZ() + (int) Math.round(Math.sin(hoek) * straal);
            }
            // Particles sit just above the highest motion-blocking block, ignoring leaves, so they
            // stay visible on uneven ground.
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            if (p != null) level.sendParticles(p, ParticleTypes.HAPPY_VILLAGER, true, false,
                    x + 0.5, y + 0.3, z + 0.5, 1, 0, 0, 0, 0);
            else level.sendParticles(ParticleTypes.HAPPY_VILLAGER, x + 0.5, y + 0.3, z + 0.5, 1, 0, 0, 0, 0);
        }
    }

    /** Bij hoge tevredenheid leggen ze soms iets wat de eigenaar mag rapen. */
    private void cadeautje(ServerLevel level) {
        var d = VerblijfData.dier(soort);
        if (d == null || d.cadeaus().isEmpty() || score() < 60) return;
        // Chance per half-minute check is score/2 out of 200. At score 80 that is 40/200 = 20%;
        // below 60 there is never a gift.
        if (level.getRandom().nextInt(200) >= score() / 2) return; // soms wel, soms niet
        String id = d.cadeaus().get(level.getRandom().nextInt(d.cadeaus().size()));
        Optional<Item> item = BuiltInRegistries.ITEM.getOptional(Identifier.parse(id));
        item.ifPresent(it -> {
            // addItem returns what did not fit. Only a gift that fits completely is counted;
            // otherwise nothing is added or dropped. The hearts appear above the first animal
            // only.
            if (cadeaus.addItem(new ItemStack(it)).getCount() == 0) {
                for (ThuisDier t : dieren(level)) {
                    level.sendParticles(ParticleTypes.HEART, t.getX(), t.getY() + t.getBbHeight(), t.getZ(),
                            2, 0.2, 0.1, 0.2, 0);
                    break;
                }
                setChanged();
            }
        });
    }

    /** Bij soorten die eieren leggen, legt een vrouwtje af en toe een reuzenei. */
    private void ei(ServerLevel level) {
        var d = VerblijfData.dier(soort);
        if (d == null || !d.ei()) return;
        long nu = level.getGameTime();
        // The first time the board sees an egg-laying species it only schedules the first egg one
        // day (24000 ticks) later.
        if (volgendEi < 0) { volgendEi = nu + 24000; return; }
        // A low score does not move volgendEi, so the egg comes at the first check once the score
        // reaches 50 again.
        if (nu < volgendEi || score() < 50) return;
        // Next egg after 20000 to 27999 ticks. The timer moves on even if no female is found
        // below, so that round is then skipped.
        volgendEi = nu + 20000 + level.getRandom().nextInt(8000);
        for (ThuisDier t : dieren(level)) {
            if (!"vrouw".equals(t.variant())) continue;
            t.doeActie("zit", 120);
            var ei = new ItemStack(VerblijfFeature.REUZEN_EI.get());
            // What does not fit in the gift container is dropped at the hen.
            if (cadeaus.addItem(ei).getCount() > 0) {
                Containers.dropItemStack(level, t.getX(), t.getY() + 0.3, t.getZ(), ei);
            }
            var p = eigenaar == null ? null : level.getServer().getPlayerList().getPlayer(eigenaar);
            // The owner only gets the message in the same level and within 64 blocks of the hen.
            if (p != null && p.level() == level && p.distanceToSqr(t) < 64 * 64)
                p.sendOverlayMessage(Component.translatable("gui.guhs.verblijf.ei"));
            setChanged();
            return;
        }
    }

    /** 's Nachts gaan slapende dieren naar de gekozen slaapplek. */
    private void slaapplekken(ServerLevel level) {
        if (slaapplek == null || !level.isDarkOutside()) return;
        for (ThuisDier t : dieren(level)) {
            if (!t.slaapt() || t.weg() || t.isVehicle()) continue;
            // alleen verplaatsen als ze meer dan drie blokken van de slaapplek liggen
            if (t.distanceToSqr(slaapplek.getX() + 0.5, t.getY(), slaapplek.getZ() + 0.5) > 9) {
                var p = t.grond(level, slaapplek.getX() + level.getRandom().nextInt(3) - 1,
                        slaapplek.getZ() + level.getRandom().nextInt(3) - 1);
                t.teleportTo(p.getX() + 0.5, p.getY(), p.getZ() + 0.5);
            }
        }
    }

    // ---- wegruimen ----

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        super.preRemoveSideEffects(pos, state);
        if (!(level instanceof ServerLevel sl)) return;
        // Order matters: the animals are removed and the items dropped while the level and uuids
        // are still known. The uuids and bordId are cleared only afterwards.
        for (ThuisDier d : dieren(sl)) {
            d.poef(sl);
            d.discard();
        }
        Containers.dropContents(sl, pos, cadeaus);
        for (ItemStack s : pakket) Containers.dropItemStack(sl, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, s);
        pakket.clear();
        for (int i = 0; i < leden.length; i++) leden[i] = null;
        bordId = null;
    }

    // ---- register ----

    @Override
    public void setLevel(Level level) {
        super.setLevel(level);
        // Only server-side boards are registered. Weak references let unloaded boards be
        // collected; dead or removed entries are only pruned in bordenBij.
        if (!level.isClientSide()) {
            synchronized (BORDEN) {
                BORDEN.add(new WeakReference<>(this));
            }
        }
    }

    /** Alle borden in [level] binnen [radius] van [center]. */
    static List<VerblijfsbordBlockEntity> bordenBij(ServerLevel level, BlockPos center, int radius) {
        List<VerblijfsbordBlockEntity> uit = new ArrayList<>();
        synchronized (BORDEN) {
            Iterator<WeakReference<VerblijfsbordBlockEntity>> it = BORDEN.iterator();
            while (it.hasNext()) {
                VerblijfsbordBlockEntity be = it.next().get();
                if (be == null || be.isRemoved()) { it.remove(); continue; }
                // radius is widened to double before squaring, so large radii do not overflow int.
                if (be.level == level && be.worldPosition.distSqr(center) <= (double) radius * radius) uit.add(be);
            }
        }
        return uit;
    }

    // ---- persistentie ----

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        soort = in.getStringOr("Soort", "");
        eigenaar = in.read("Eigenaar", UUIDUtil.CODEC).orElse(null);
        eigenaarNaam = in.getStringOr("EigenaarNaam", "");
        bordId = in.read("BordId", UUIDUtil.CODEC).orElse(null);
        straal = in.getIntOr("Straal", START_STRAAL);
        rechthoek = in.getBooleanOr("Rechthoek", false);
        breedte = in.getIntOr("Breedte", START_STRAAL);
        diepte = in.getIntOr("Diepte", START_STRAAL);
        // Integer.MIN_VALUE marks an absent sleeping spot, because saveAdditional writes no
        // coordinates at all when it is null.
        int sy = in.getIntOr("SlaapY", Integer.MIN_VALUE);
        slaapplek = sy == Integer.MIN_VALUE ? null
                : new BlockPos(in.getIntOr("SlaapX", 0), sy, in.getIntOr("SlaapZ", 0));
        variatie = in.getIntOr("Variatie", 0);
        for (int i = 0; i < leden.length; i++) {
            leden[i] = in.read("Lid" + i, UUIDUtil.CODEC).orElse(null);
            namen[i] = in.getStringOr("Naam" + i, "");
            rollen[i] = in.getStringOr("Rol" + i, FAMILIE[i]);
        }
        // Without a saved flag, a board that already has a species counts as having a chosen
        // family.
        familieGekozen = in.getBooleanOr("FamilieGekozen", !soort.isEmpty());

        cadeaus.clearContent();
        var lijst = NonNullList.withSize(cadeaus.getContainerSize(), ItemStack.EMPTY);
        ContainerHelper.loadAllItems(in.childOrEmpty("Cadeaus"), lijst);
        for (int i = 0; i < lijst.size(); i++) cadeaus.setItem(i, lijst.get(i));

        gevoerdDag = in.getLongOr("GevoerdDag", -1);
        verzorgdDag = in.getLongOr("VerzorgdDag", -1);
        volgendEi = in.getLongOr("VolgendEi", -1);
        bestemming = in.read("Bestemming", UUIDUtil.CODEC).orElse(null);
        aankomst = in.getLongOr("Aankomst", -1);
        pakket.clear();
        var p = NonNullList.withSize(9, ItemStack.EMPTY);
        ContainerHelper.loadAllItems(in.childOrEmpty("Pakket"), p);
        // Empty stacks from the fixed nine slots are left out, so pakket only holds real items.
        p.stream().filter(s -> !s.isEmpty()).forEach(pakket::add);
        uitslag = in.read("Uitslag", CompoundTag.CODEC).orElseGet(CompoundTag::new);
        bouwopdracht = in.read("Bouwopdracht", CompoundTag.CODEC).orElseGet(CompoundTag::new);
    }

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        out.putString("Soort", soort);
        out.storeNullable("Eigenaar", UUIDUtil.CODEC, eigenaar);
        out.putString("EigenaarNaam", eigenaarNaam);
        out.storeNullable("BordId", UUIDUtil.CODEC, bordId);
        out.putInt("Straal", straal);
        out.putBoolean("Rechthoek", rechthoek);
        out.putInt("Breedte", breedte);
        out.putInt("Diepte", diepte);
        if (slaapplek != null) {
            out.putInt("SlaapX", slaapplek.getX());
            out.putInt("SlaapY", slaapplek.getY());
            out.putInt("SlaapZ", slaapplek.getZ());
        }
        out.putInt("Variatie", variatie);
        for (int i = 0; i < leden.length; i++) {
            out.storeNullable("Lid" + i, UUIDUtil.CODEC, leden[i]);
            out.putString("Naam" + i, namen[i]);
            out.putString("Rol" + i, rollen[i]);
        }
        out.putBoolean("FamilieGekozen", familieGekozen);

        var lijst = NonNullList.withSize(cadeaus.getContainerSize(), ItemStack.EMPTY);
        for (int i = 0; i < lijst.size(); i++) lijst.set(i, cadeaus.getItem(i));
        ContainerHelper.saveAllItems(out.child("Cadeaus"), lijst);

        out.putLong("GevoerdDag", gevoerdDag);
        out.putLong("VerzorgdDag", verzorgdDag);
        out.putLong("VolgendEi", volgendEi);
        out.storeNullable("Bestemming", UUIDUtil.CODEC, bestemming);
        out.putLong("Aankomst", aankomst);
        var p = NonNullList.withSize(9, ItemStack.EMPTY);
        // At most nine package items are saved; any beyond the ninth are not written.
        for (int i = 0; i < Math.min(9, pakket.size()); i++) p.set(i, pakket.get(i));
        ContainerHelper.saveAllItems(out.child("Pakket"), p);
        out.store("Uitslag", CompoundTag.CODEC, uitslag);
        out.store("Bouwopdracht", CompoundTag.CODEC, bouwopdracht);
    }

    // ---- client-sync (soort en eigenaarsnaam) ----

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Only species and owner name go to the client; everything else stays on the server.
        CompoundTag t = new CompoundTag();
        t.putString("Soort", soort);
        t.putString("EigenaarNaam", eigenaarNaam);
        return t;
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    /** Stuur de huidige staat naar de client. */
    void sync() {
        if (level != null && !level.isClientSide())
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return geoCache;
    }

    public String soortClient() {
        return soort;
    }

    /** Een container direct naast het bord, maar geen ooievaarsbus. */
    @Nullable
    Container kistErnaast(ServerLevel level) {
        // Searches the 3x3x3 cube around the board, skipping the board itself and stork boxes. The
        // first match in iteration order wins.
        for (var q : BlockPos.betweenClosed(worldPosition.offset(-1, -1, -1), worldPosition.offset(1, 1, 1))) {
            if (!q.equals(worldPosition) && level.getBlockEntity(q) instanceof Container c
                    && !(level.getBlockEntity(q) instanceof OoievaarsbusBlockEntity))
                return c;
        }
        return null;
    }

    /** De soortinfo van dit dier uit de parkdata. */
    @Nullable
    ParkData.Soort info() { return ParkData.get().soort(soort); }
}
