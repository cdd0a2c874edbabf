package nl.qualero.guhs.feature.erfenis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import nl.qualero.guhs.entity.GuhClothes;
import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.entity.GuhPersonality;
import nl.qualero.guhs.entity.GuhVariant;
import nl.qualero.guhs.feature.band.Band;
import nl.qualero.guhs.feature.band.BandData;
import nl.qualero.guhs.feature.band.GuhVolger;
import nl.qualero.guhs.feature.band.PlekSoort;
import nl.qualero.guhs.feature.band.Roepen;
import nl.qualero.guhs.feature.guhpixel.GuhOpslag;
import nl.qualero.guhs.feature.knabbelvelden.KnabbelveldenData;
import nl.qualero.guhs.feature.knabbelvelden.Pensioen;
import nl.qualero.guhs.item.PickedUpGuhItem;
import nl.qualero.guhs.quest.GuhNummers;
import nl.qualero.guhs.registry.ModEntities;
import nl.qualero.guhs.registry.ModSounds;
import nl.qualero.guhs.taal.Tekst;

/**
 * Het guhpension: bewoners van de speler logeren op een basis. Zolang de basis bezocht wordt, staat
 * voor elke gast een stand-in op het erf; de echte gegevens blijven in de opslag van de loge.
 */
public final class Guhpension {

    static final String STANDIN = "guhs_erfenis_loge";

    // Stand-in-entiteit -> basis
    private static final Map<UUID, UUID> LEVEND = new HashMap<>();
    // Basis -> (loge-id -> stand-in-entiteit)
    private static final Map<UUID, Map<UUID, UUID>> PER_BASE = new HashMap<>();

    private Guhpension() {}

    /** Stuurt de pension-gegevens van deze basis naar de speler. */
    static void open(ServerPlayer p, Base b) {
        PacketDistributor.sendToPlayer(p, new ErfenisPayloads.PensionData(data(p, b)));
    }

    /** Vult het pension-scherm: plekken, de bewoners die nog thuis zijn en de huidige gasten. */
    static CompoundTag data(ServerPlayer p, Base b) {
        MinecraftServer s = p.level().getServer();
        var root = new CompoundTag();
        root.putInt("Plekken", b.pensionPlekken());

        // Levende bewoners die niet op een knabbelveld staan en hier nog niet logeren.
        var thuis = new ListTag();
        var velden = KnabbelveldenData.get(s);
        for (var r : BandData.get(s).guhsVan(p.getUUID())) {
            if (r.dood
                    || velden.vind(p.getUUID(), r.id) != null
                    || isLoge(b, r.id)) {
                continue;
            }
            var t = new CompoundTag();
            t.store("Id", UUIDUtil.CODEC, r.id);
            t.putInt("Nr", GuhNummers.nummer(s, p.getUUID(), r.id));
            Tekst.put(t, "Naam", r.weergave());
            if (r.plek != null) {
                Tekst.put(t, "Plek", GuhVolger.tekst(r.plek));
            }
            t.put("Looks", r.looks.copy());
            // De reden waarom hij nu niet kan, of leeg als het wel kan.
            String reden = Pensioen.nietNu(s, p.getUUID(), r.id);
            if (reden == null && Pensioen.bezig(s, p.getUUID(), r.id) != null) {
                reden = "bezig";
            }
            // An empty string means the resident can be sent. Otherwise it holds the reason from
            // nietNu, or "bezig".
            t.putString("Niet", reden == null ? "" : reden);
            thuis.add(t);
        }
        root.put("Thuis", thuis);

        var hier = new ListTag();
        for (Base.Loge l : b.loges) {
            var t = new CompoundTag();
            t.store("Id", UUIDUtil.CODEC, l.id);
            Tekst.put(t, "Naam", GuhOpslag.naam(l.opslag));
            t.put("Looks", l.opslag.getCompoundOrEmpty("Looks").copy());
            t.putInt("Gebouw", l.gebouw);
            hier.add(t);
        }
        root.put("Loges", hier);
        return root;
    }

    /**
     * Linear scan. The guest counts involved are bounded by pensionPlekken.
     */
    static boolean isLoge(Base b, UUID id) {
        for (Base.Loge l : b.loges) {
            if (l.id.equals(id)) {
                return true;
            }
        }
        return false;
    }

    // ===== Naar het pension sturen =====

    /** Stuurt een bewoner naar het pension van deze basis. Hij moet van de speler zijn en zo nodig
     *  eerst geroepen worden; daarna wordt hij in de opslag van een nieuwe loge bewaard. */
    @Nullable
    static Base.Fout stuur(ServerPlayer p, Base b, UUID id) {
        MinecraftServer s = p.level().getServer();
        // The checks run from cheapest to most involved. Nothing is changed until every check
        // passes, except the summon below.
        if (b.besteLevel(GebouwType.GUHPENSION) <= 0) {
            return new Base.Fout("erfenis.fout.geen_pension");
        }
        if (b.loges.size() >= b.pensionPlekken()) {
            return new Base.Fout("erfenis.fout.pension_vol", Integer.toString(b.pensionPlekken()));
        }
        String niet = Pensioen.nietNu(s, p.getUUID(), id);
        if (niet != null) {
            return new Base.Fout("erfenis.fout.pension_niet");
        }
        if (Pensioen.bezig(s, p.getUUID(), id) != null) {
            return new Base.Fout("erfenis.fout.pension_bezig");
        }
        // Niet geladen? Dan eerst roepen.
        var e = Band.zoekGeladen(s, id);
        if (e == null) {
            var uitkomst = Roepen.roep(p, id);
            // Looked up again because a successful call may have loaded the entity. Both the
            // outcome and the fresh lookup must succeed.
            e = Band.zoekGeladen(s, id);
            if (uitkomst != Roepen.Uitkomst.OK || e == null) {
                return new Base.Fout("erfenis.fout.pension_roep");
            }
        }
        if (!(e instanceof GuhEntity guh) || !p.getUUID().equals(guh.getOwnerUUID())) {
            return new Base.Fout("erfenis.fout.pension_niet");
        }

        ServerLevel level = (ServerLevel) guh.level();
        level.sendParticles(ParticleTypes.POOF, guh.getX(), guh.getY() + 0.4, guh.getZ(), 12, 0.3, 0.3, 0.3, 0.02);
        level.playSound(null, guh.blockPosition(), ModSounds.GUH_HAPPY.get(), SoundSource.NEUTRAL, 1.0F, 1.3F);
        // The entity is stored and removed from the world here, so the Loge must be added in the
        // same step.
        var opslag = GuhOpslag.bewaar(guh, PlekSoort.OP_VAKANTIE,
                Component.translatable("erfenis.pension.plek", b.naam));
        b.loges.add(new Base.Loge(id, opslag, kiesGebouw(b)));
        return null;
    }

    /** Het werkende gebouw met de minste gasten (hoogstens twee per gebouw). */
    static int kiesGebouw(Base b) {
        // Starting at 2 lets only buildings with fewer than two guests qualify. The strict < keeps
        // the first building with the lowest count. Counts 1, 0, 0 pick the second building.
        int beste = -1;
        int minst = 2;
        for (Gebouw g : b.gebouwen) {
            if (g.type.maakt() && g.level > 0 && b.logesBij(g.id) < minst) {
                minst = b.logesBij(g.id);
                beste = g.id;
            }
        }
        return beste;   // -1: geen gebouw met plek
    }

    /** Haalt een bewoner uit het pension terug als item bij de speler. */
    @Nullable
    static Base.Fout haal(ServerPlayer p, Base b, UUID id) {
        Base.Loge l = null;
        // No break, so with duplicate ids the last matching loge wins.
        for (Base.Loge lo : b.loges) {
            if (lo.id.equals(id)) {
                l = lo;
            }
        }
        if (l == null) {
            return new Base.Fout("erfenis.fout.weg");
        }
        MinecraftServer s = p.level().getServer();
        haalStandIn(s, b, id);
        // Staat dezelfde bewoner nog ergens geladen, dan niet dubbel maken.
        if (Band.zoekGeladen(s, id) != null) {
            return new Base.Fout("erfenis.fout.pension_dubbel");
        }
        CompoundTag data = itemData(p, l.opslag);
        // An empty result means the stored entity data is gone. The loge is kept in that case.
        if (data.isEmpty()) {
            return new Base.Fout("erfenis.fout.weg");
        }
        var stack = PickedUpGuhItem.of(data);
        b.loges.remove(l);
        // The copy is taken before the inventory add, because the add may empty the stack. The
        // tracker needs the full item.
        var kopie = stack.copy();
        if (p.getInventory().add(stack)) {
            GuhVolger.item(kopie, PlekSoort.ITEM_SPELER, p.level().dimension(),
                    p.blockPosition(), p.getGameProfile().name(), p.level().getGameTime());
        } else {
            var e = new ItemEntity(p.level(),
                    p.getX(), p.getY(), p.getZ(), stack);
            e.setDefaultPickUpDelay();
            p.level().addFreshEntity(e);
            GuhVolger.item(kopie, PlekSoort.ITEM_GROND, p.level().dimension(),
                    e.blockPosition(), "", p.level().getGameTime());
        }
        p.level().playSound(null, p.blockPosition(),
                ModSounds.GUH_HAPPY.get(), SoundSource.NEUTRAL, 1.0F, 1.0F);
        return null;
    }

    /**
     * Maakt van de opgeslagen entiteit-gegevens de inhoud voor het item: huisje-status weg, niet meer
     * zittend of met passagiers, en eigenaar, naam, nummer en hartjes opnieuw ingevuld.
     */
    private static CompoundTag itemData(ServerPlayer p, CompoundTag opslag) {
        var t = opslag.getCompoundOrEmpty("Data").copy();
        // An empty tag is passed through unchanged so that haal can report the guest as gone.
        if (t.isEmpty()) {
            return t;
        }
        var nf = t.getCompoundOrEmpty("NeoForgeData");
        // Read before the huisje keys are removed below.
        boolean binnen = nf.getBooleanOr("guhs_huisje_binnen", false);
        nf.remove("guhs_huisje_thuis");
        nf.remove("guhs_huisje_dim");
        nf.remove("guhs_huisje_binnen");
        nf.remove("guhs_px_bezet");
        // Put back because getCompoundOrEmpty may return a detached empty tag when the key is
        // absent.
        t.put("NeoForgeData", nf);
        if (binnen) {
            // Wie in een huisje zat, krijgt zwaartekracht terug en verliest die vlag.
            t.putBoolean("NoGravity", false);
            t.putInt("KnusVlaggen", t.getIntOr("KnusVlaggen", 0) & ~0x2000);
        }
        t.remove("Passengers");
        t.putBoolean("Sitting", false);
        var looks = opslag.getCompoundOrEmpty("Looks");
        if (looks.contains("Naam")) {
            Tekst.put(t, "GuhDisplayName", Tekst.get(looks, "Naam"));
        }
        t.putString("GuhEigenaar", p.getUUID().toString());
        t.putString("GuhEigenaarNaam", p.getGameProfile().name());
        UUID id = GuhOpslag.id(opslag);
        if (id != null) {
            int nr = GuhNummers.nummer(p.level().getServer(), p.getUUID(), id);
            // The number is written only when it is positive. GuhHartjes is always written once an
            // id is known.
            if (nr > 0) {
                t.putInt("GuhdexNr", nr);
            }
            t.putInt("GuhHartjes", Band.hartjes(p.level().getServer(), p.getUUID(), id));
        }
        return t;
    }

    /**
     * Wijst een gast aan een werkend gebouw toe (hoogstens twee per gebouw); een negatief gebouw
     * haalt de toewijzing weg.
     */
    @Nullable
    static Base.Fout helpt(Base b, UUID id, int gebouw) {
        for (Base.Loge l : b.loges) {
            if (l.id.equals(id)) {
                // A negative value clears the assignment without any checks.
                if (gebouw >= 0) {
                    Gebouw g = b.gebouw(gebouw);
                    if (g == null || !g.type.maakt()) {
                        return new Base.Fout("erfenis.fout.weg");
                    }
                    // Re-assigning a guest to its own building is allowed even when that building
                    // is full.
                    if (l.gebouw != gebouw && b.logesBij(gebouw) >= 2) {
                        return new Base.Fout("erfenis.fout.loges_max");
                    }
                }
                l.gebouw = gebouw;
                return null;
            }
        }
        return new Base.Fout("erfenis.fout.weg");
    }

    // ===== Stand-ins op het erf =====

    /** Per tik: bezochte bases krijgen een stand-in voor elke gast; stand-ins van onbezochte bases,
     *  vertrokken gasten of verdwenen entiteiten worden opgeruimd. */
    static void tick(MinecraftServer s) {
        ServerLevel level = Erfenis.level(s);
        if (level == null) {
            return;
        }
        var data = ErfenisData.get(s);
        for (Base b : data.alleBases()) {
            boolean bezocht = !b.loges.isEmpty() && Erfenis.bezocht(s, b);
            var hier = PER_BASE.computeIfAbsent(b.id, k -> new HashMap<>());
            var it = hier.entrySet().iterator();
            while (it.hasNext()) {
                var e = it.next();
                var ent = level.getEntity(e.getValue());
                boolean loge = isLoge(b, e.getKey()) && ent != null && ent.isAlive();
                if (bezocht && loge) {
                    continue;
                }
                if (ent != null) {
                    ent.discard();
                }
                LEVEND.remove(e.getValue());
                it.remove();
            }
            if (!bezocht) {
                continue;
            }
            for (Base.Loge l : b.loges) {
                if (!hier.containsKey(l.id)) {
                    GuhEntity g = maak(level, b, l);
                    // On failure nothing is recorded, so the next tick tries again.
                    if (g != null) {
                        hier.put(l.id, g.getUUID());
                    }
                }
            }
        }
    }

    /** Haalt de stand-in van deze gast weg. */
    private static void haalStandIn(MinecraftServer s, Base b, UUID logeId) {
        var hier = PER_BASE.get(b.id);
        UUID e = hier == null ? null : hier.remove(logeId);
        ServerLevel level = Erfenis.level(s);
        if (e != null && level != null) {
            var ent = level.getEntity(e);
            if (ent != null) {
                ent.discard();
            }
            LEVEND.remove(e);
        }
    }

    /** Zet de stand-in neer met de eigen looks: variant, aard, kleren, haar, schaal, leeftijd en naam. */
    @Nullable
    static GuhEntity maak(ServerLevel level, Base b, Base.Loge l) {
        GuhEntity g = ModEntities.GUH.get().create(level, EntitySpawnReason.TRIGGERED);
        if (g == null) {
            return null;
        }
        var looks = l.opslag.getCompoundOrEmpty("Looks");
        g.setVariant(GuhVariant.byId(looks.getStringOr("Variant", "")));
        GuhPersonality aard = GuhPersonality.byId(looks.getStringOr("Personality", ""));
        if (aard != null) {
            g.setPersonality(aard);
        }
        var kleren = looks.getCompoundOrEmpty("Clothes");
        for (GuhClothes.Slot slot : GuhClothes.Slot.values()) {
            GuhClothes c = GuhClothes.byId(kleren.getStringOr(slot.name(), ""));
            if (c != null) {
                g.wear(c);
            }
        }
        int haar = looks.getIntOr("Haar", -1);
        if (haar >= 0) {
            g.setHaarkleur(haar);
        }
        // Scale is capped at 1.4. Smaller stored values, and the 1.0 default, pass unchanged.
        g.setGuhScale(Math.min(looks.getFloatOr("Scale", 1.0F), 1.4F));
        if (looks.getBooleanOr("Baby", false)) {
            // -24000 is the vanilla baby age.
            g.setAge(-24000);
        }
        g.setCustomName(GuhOpslag.naam(l.opslag).copy()
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        // Voor het toegewezen gebouw, anders midden op het erf.
        BlockPos o = Plot.oorsprong(b.cx, b.cz);
        Gebouw bij = b.gebouw(l.gebouw);
        // Stands centred on the building's width, one block past its depth. Without a building it
        // stands at 52,52, the yard centre also used by setHomeTo and midden.
        int tx = bij != null ? bij.x + bij.b() / 2 : 52;
        int tz = bij != null ? bij.z + bij.d() + 1 : 52;
        BlockPos plek = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, o.offset(tx, 0, tz));
        g.snapTo(plek.getX() + 0.5, plek.getY(), plek.getZ() + 0.5, level.getRandom().nextFloat() * 360.0F, 0.0F);
        g.setHomeTo(o.offset(52, 1, 52), 52);
        g.setInvulnerable(true);
        g.getPersistentData().putString(STANDIN, b.id.toString());
        // Registered before addFreshEntity, because that call fires the join event and opJoin
        // would otherwise cancel this entity.
        LEVEND.put(g.getUUID(), b.id);
        if (!level.addFreshEntity(g)) {
            LEVEND.remove(g.getUUID());
            return null;
        }
        level.sendParticles(ParticleTypes.HEART,
                g.getX(), g.getY() + 0.8, g.getZ(), 4, 0.3, 0.3, 0.3, 0.02);
        return g;
    }

    /**
     * Stand-ins die niet door deze server zijn neergezet (bijvoorbeeld uit een opgeslagen wereld
     * geladen) mogen niet binnenkomen.
     */
    static void opJoin(EntityJoinLevelEvent event) {
        // Tagged entities not spawned through maak since the last start are refused. tick then
        // spawns fresh ones for visited bases.
        if (!event.getLevel().isClientSide()
                && event.getEntity().getPersistentData().contains(STANDIN)
                && !LEVEND.containsKey(event.getEntity().getUUID())) {
            event.setCanceled(true);
        }
    }

    /** Is dit een stand-in van een pension-gast? */
    public static boolean isStandIn(Entity e) {
        return e.getPersistentData().contains(STANDIN);
    }

    /** Ruimt alle stand-ins op en vergeet ze. */
    static void allesWeg(MinecraftServer s) {
        ServerLevel level = Erfenis.level(s);
        // The keys are copied before iterating. Without a level nothing is discarded, but both
        // maps are still cleared.
        for (UUID id : List.copyOf(LEVEND.keySet())) {
            var e = level == null ? null : level.getEntity(id);
            if (e != null) {
                e.discard();
            }
        }
        LEVEND.clear();
        PER_BASE.clear();
    }

    /** Een kopie van de ids van de lopende stand-ins. */
    static List<UUID> standIns() {
        return new ArrayList<>(LEVEND.keySet());
    }

    /** Het midden van het erf van deze basis. */
    static Vec3 midden(Base b) {
        return Vec3.atCenterOf(Plot.oorsprong(b.cx, b.cz).offset(52, 1, 52));
    }
}
