/*
 * Manages the fixed creatures of each building. zet spawns them from a VormBestand, tags them,
 * makes them invulnerable and stores their plot bounds, home point and a spawn stamp in persistent
 * data. weg removes them by area. The listeners wired by register cancel interactions and drops,
 * refuse fresh item drops near deco creatures, and track loaded deco mobs in the weak LEVEND set
 * through join and leave events. Every 40 server ticks, opTick keeps only the newest copies per
 * plot and snaps any mob that has left its plot back to its stored home.
 */
package nl.qualero.guhs.feature.erfenis.vorm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.entity.GuhVariant;
import nl.qualero.guhs.feature.erfenis.Plot;
import nl.qualero.guhs.feature.landdiertjes.GuhKonijntjeEntity;
import nl.qualero.guhs.registry.ModEntities;
import nl.qualero.guhs.world.TikWacht;

/**
 * De vaste wezens van elk gebouw. Dit beheert hun leven:
 *  - ze laten niets vallen en zijn niet aan te raken;
 *  - dubbele kopieën op hetzelfde perceel worden opgeruimd;
 *  - verlaten ze hun perceel, dan worden ze teruggezet op hun gespawnde plek.
 */
public final class DecoWezens {

    /**
     * Entity tag that marks a deco creature. isDeco, weg and the listeners all key on it.
     */
    public static final String TAG = "guhs_erfenis_deco";
    /**
     * Key of the persistent compound holding the plot bounds x1/z1/x2/z2/y, the home hx/hy/hz and
     * the stamp s. ontdubbel and opTick skip mobs without it.
     */
    private static final String DATA = "guhs_erfdeco";

    private DecoWezens() {
    }

    static void register() {
        NeoForge.EVENT_BUS.addListener(DecoWezens::opJoin);
        NeoForge.EVENT_BUS.addListener(DecoWezens::opLeave);
        NeoForge.EVENT_BUS.addListener(DecoWezens::opInteract);
        NeoForge.EVENT_BUS.addListener(DecoWezens::opInteractAt);
        NeoForge.EVENT_BUS.addListener(DecoWezens::opDrops);
        // opTick also runs GebouwVormen.tick on every tick, before its own 40-tick gate.
        TikWacht.post("DecoWezens.opTick", DecoWezens::opTick);
    }

    /**
     * Accepts null, so event targets can be passed in directly.
     */
    public static boolean isDeco(Entity e) {
        return e != null && e.entityTags().contains(TAG);
    }

    /** Ruim alle vaste wezens (op de deco-tag) binnen het gebied van een gebouw. */
    static void weg(ServerLevel level, BlockPos origin, int breedte, int diepte, int hoogte) {
        // The box starts two blocks below origin, matching the y - 2 floor that opTick allows. The
        // results are copied into a list before discard so that removal doesn't touch the query
        // result.
        AABB bak = new AABB(origin.getX(), origin.getY() - 2, origin.getZ(),
                origin.getX() + breedte, origin.getY() + hoogte, origin.getZ() + diepte);
        for (Entity e : new ArrayList<>(level.getEntities((Entity) null, bak, DecoWezens::isDeco))) {
            e.discard();
        }
    }

    /** Spawn de wezens voor een gebouw (of huis) van {@code vorm} in {@code rot}. */
    static void zet(ServerLevel level, VormBestand vorm, BlockPos origin, int breedte, int diepte, int rot) {
        // The stamp is wall-clock millis, forced strictly above the previous stamp. If the
        // previous stamp was 1000 and the clock reads 1000, the result is 1001. All creatures of
        // one zet call share this stamp.
        long stempel = Math.max(System.currentTimeMillis(), laatsteStempel += 1);
        laatsteStempel = stempel;
        for (VormBestand.Wezen w : vorm.wezens) {
            Entity e = maak(level, w);
            if (e == null) continue;
            // The design position is rotated on the w×d floor plan, then clamped 0.3 inside the
            // plot. A rotated x of 0 becomes 0.3.
            double[] brl = Draai.punt(w.x(), w.z(), vorm.w, vorm.d, rot);
            double x = origin.getX() + clamp(brl[0], 0.3, breedte - 0.3);
            double z = origin.getZ() + clamp(brl[1], 0.3, diepte - 0.3);
            double y = origin.getY() + 1 + w.y();
            // Yaw gains a half turn plus 90 degrees per rotation step. Design yaw 0 at rot 1 gives
            // (0+180+90)%360 = 270.
            float yaw = (w.yaw() + 180f + 90f * rot) % 360f;
            e.snapTo(x, y, z, yaw, 0);
            e.setYHeadRot(yaw);
            e.setYBodyRot(yaw);
            e.addTag(TAG);
            e.setInvulnerable(true);
            // The bounds run from origin to origin plus size. opTick treats a position outside
            // x1..x2 or z1..z2 as having left the plot.
            CompoundTag c = new CompoundTag();
            c.putInt("x1", origin.getX());
            c.putInt("z1", origin.getZ());
            c.putInt("x2", origin.getX() + breedte);
            c.putInt("z2", origin.getZ() + diepte);
            c.putInt("y", origin.getY());
            c.putDouble("hx", x);
            c.putDouble("hy", y);
            c.putDouble("hz", z);
            // ontdubbel keeps only the creatures carrying the highest stamp in a plot group.
            c.putLong("s", stempel);
            e.getPersistentData().put(DATA, c);
            if (e instanceof Mob m) {
                // The home radius is half the shorter side but at least 2. A 12×8 plot gives
                // min(12,8)/2 = 4. A 9×5 plot gives 5/2 = 2 by integer division.
                m.setPersistenceRequired();
                // Het midden van het perceel als thuis, met een straal van de halve korte zijde.
                m.setHomeTo(BlockPos.containing(origin.getX() + breedte / 2.0, origin.getY() + 1,
                        origin.getZ() + diepte / 2.0), Math.max(2, Math.min(breedte, diepte) / 2));
                // Guhs get no AI unless their skin is guh_mammoetguh. Other Mobs keep their AI and
                // are held only by their home and opTick.
                if (e instanceof GuhEntity && !"guh_mammoetguh".equals(w.skin())) {
                    m.setNoAi(true); // staat stil
                }
            }
            // The entity is added only after its tag and data are set, so opJoin already sees it
            // as deco and puts it in LEVEND.
            level.addFreshEntity(e);
        }
    }

    private static double clamp(double v, double lo, double hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    /** Maak het wezen: een NPC, een Guh of een ander geregistreerd wezen, met skin en schaal. */
    static Entity maak(ServerLevel level, VormBestand.Wezen w) {
        // The design's type string picks the branch: "npc", "guh", or otherwise an entity registry
        // id in the mod's namespace.
        String np = w.t();
        if (np.equals("npc")) {
            GuhNpcEntity npc = ModEntities.GUH_NPC.get().create(level, EntitySpawnReason.COMMAND);
            if (npc == null) return null;
            try {
                // valueOf needs the exact constant name, so the kind is uppercased first. A
                // missing or unknown kind is recorded once in ONBEKEND, because putIfAbsent keeps
                // the first entry, and zet then skips the creature.
                npc.setKind(GuhNpcEntity.Kind.valueOf(w.kind().toUpperCase(Locale.ROOT)));
            } catch (IllegalArgumentException | NullPointerException ex) {
                // 'kind' ontbreekt of is geen bestaande Kind: netjes afwijzen.
                VormBestand.ONBEKEND.putIfAbsent("npc:" + w.kind(), "NPC bestaat niet");
                return null;
            }
            // A design scale of 1.5 on a kind with scale 0.8 gives 1.2.
            schaal(npc, w.schaal() * npc.getKind().scale); // vermenigvuldigd met de schaal van de soort
            return npc;
        }
        if (np.equals("guh")) {
            GuhEntity g = ModEntities.GUH.get().create(level, EntitySpawnReason.COMMAND);
            if (g == null) return null;
            g.setVariant(variant(w.skin()));
            g.setGuhScale(Math.min(2.1f, w.schaal())); // begrensd op 2.1
            if (w.zit()) g.setInSittingPose(true);     // een zittende in het ontwerp komt zittend
            return g;
        }
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE
                .getOptional(Guhs.id(np)).orElse(null);
        // Unknown ids are recorded once and return null, which zet skips.
        if (type == null) {
            VormBestand.ONBEKEND.putIfAbsent("wezen:" + np, "wezen bestaat niet");
            return null;
        }
        Entity e = type.create(level, EntitySpawnReason.COMMAND);
        if (e == null) return null;
        String sk = w.skin();
        if (e instanceof GuhKonijntjeEntity konijn) {
            // The colour defaults to ROZE and is taken from a skin ending in "_" plus a colour id.
            // If several colours match, the last one in enum order wins.
            GuhKonijntjeEntity.Kleur k = GuhKonijntjeEntity.Kleur.ROZE;
            for (GuhKonijntjeEntity.Kleur c : GuhKonijntjeEntity.Kleur.values())
                if (sk != null && sk.endsWith("_" + c.id())) k = c;
            konijn.setKleur(k);
        }
        if (e instanceof AgeableMob a && sk != null && sk.endsWith("_kuiken")) {
            a.setAge(-1_000_000_000); // blijft een kuiken
        }
        // Scale is applied only when it differs from 1, so the mob's default SCALE is otherwise
        // left alone.
        if (w.schaal() != 1f && e instanceof Mob mm) schaal(mm, w.schaal());
        return e;
    }

    private static void schaal(Mob m, float s) {
        // Mobs without a SCALE attribute keep their size.
        AttributeInstance a = m.getAttribute(Attributes.SCALE);
        if (a != null) a.setBaseValue(s);
    }

    static GuhVariant variant(String sk) {
        // A null skin or "guh" gives NORMAL. Otherwise a "guh_" prefix is stripped and the rest is
        // uppercased to an enum name, so "guh_mammoetguh" gives MAMMOETGUH. Names that match no
        // constant fall back to NORMAL.
        if (sk == null || sk.equals("guh")) return GuhVariant.NORMAL;
        String n = sk.startsWith("guh_") ? sk.substring(4) : sk;
        if (n.equals("mammoetguh")) return GuhVariant.MAMMOETGUH;
        try {
            return GuhVariant.valueOf(n.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return GuhVariant.NORMAL;
        }
    }

    // ---------- de wezens in leven houden ----------

    private static long laatsteStempel;

    private static void opJoin(EntityJoinLevelEvent e) {
        // Only server-side entities are handled, so client copies never enter LEVEND.
        if (e.getLevel().isClientSide()) return;
        Entity ent = e.getEntity();
        // Scorebord-tekst wordt in de Plot-dimensie niet toegelaten.
        if (ent instanceof Display.TextDisplay
                && ent.entityTags().contains("guhs_scorebord")) {
            if (e.getLevel().dimension() == Plot.DIM) {
                e.setCanceled(true);
                return;
            }
        }
        // Only Mob deco creatures are tracked. Deco entities that aren't Mobs are never
        // deduplicated or returned home by opTick.
        if (ent instanceof Mob m && isDeco(m)) {
            LEVEND.add(m);
        } else if (ent instanceof ItemEntity item && !e.loadedFromDisk()) {
            // Vers gedropte items (niet uit de wereld geladen) vlak bij een deco-wezen worden geweerd.
            if (!e.getLevel().getEntities((Entity) null, item.getBoundingBox().inflate(1.5),
                    DecoWezens::isDeco).isEmpty()) {
                // The loadedFromDisk check spares saved items when chunks reload. Only new items
                // whose box, widened by 1.5 blocks, touches a deco creature are refused.
                e.setCanceled(true);
            }
        }
    }

    private static void opLeave(EntityLeaveLevelEvent e) {
        // Vangt ook despawn/dimensie-overgang/unload af, zodat LEVEND niet loos groeit.
        if (e.getEntity() instanceof Mob m) LEVEND.remove(m);
    }

    private static void opInteract(PlayerInteractEvent.EntityInteract e) {
        // The event is cancelled but reports SUCCESS, so the click counts as handled rather than
        // passed on.
        if (isDeco(e.getTarget())) {
            e.setCanceled(true);
            e.setCancellationResult(InteractionResult.SUCCESS);
        }
    }

    private static void opInteractAt(PlayerInteractEvent.EntityInteractSpecific e) {
        // Blocks the position-specific interaction in the same way.
        if (isDeco(e.getTarget())) {
            e.setCanceled(true);
            e.setCancellationResult(InteractionResult.SUCCESS);
        }
    }

    private static void opDrops(LivingDropsEvent e) {
        // A deco creature that dies leaves no loot.
        if (isDeco(e.getEntity())) e.setCanceled(true);
    }

    /** De geladen deco-wezens, bijgehouden via join en leave. */
    private static final Set<Mob> LEVEND = Collections.newSetFromMap(new WeakHashMap<>());

    /**
     * Ontdubbel per perceel: alleen wezens met de nieuwste stempel blijven, en daarvan één per
     * soort en plek. Oudere en dubbele kopieën worden verwijderd.
     */
    static void ontdubbel() {
        Map<String, List<Mob>> perPlek = new HashMap<>();
        // LEVEND holds weak keys and is copied first, because discards below remove entries while
        // it is being read.
        for (Mob m : new ArrayList<>(LEVEND)) {
            CompoundTag c = m.getPersistentData().getCompoundOrEmpty(DATA);
            if (m.isRemoved() || c.isEmpty()) continue;
            // The group key is the dimension plus the stored plot bounds and origin y, so only
            // creatures of the same plot placement are compared.
            String sleutel = m.level().dimension().identifier()
                    + "|" + c.getIntOr("x1", 0) + "," + c.getIntOr("z1", 0)
                    + "," + c.getIntOr("x2", 0) + "," + c.getIntOr("z2", 0)
                    + "," + c.getIntOr("y", 0);
            perPlek.computeIfAbsent(sleutel, k -> new ArrayList<>()).add(m);
        }
        for (List<Mob> groep : perPlek.values()) {
            if (groep.size() < 2) continue;
            // max starts at 0, so in a group where every stamp is missing, one mob per slot is
            // still kept.
            long max = 0;
            for (Mob m : groep) max = Math.max(max, m.getPersistentData().getCompoundOrEmpty(DATA).getLongOr("s", 0));
            Set<String> gehad = new HashSet<>();
            for (Mob m : groep) {
                CompoundTag cc = m.getPersistentData().getCompoundOrEmpty(DATA);
                // The slot is the entity type, the NPC kind and the home rounded to quarter
                // blocks. hx 10.3 gives round(41.2) = 41, so homes less than about an eighth of a
                // block apart share a slot.
                String slot = BuiltInRegistries.ENTITY_TYPE.getKey(m.getType()) + "|"
                        + (m instanceof GuhNpcEntity npc ? npc.getKind() : "")
                        + "|" + Math.round(cc.getDoubleOr("hx", 0) * 4) + "," + Math.round(cc.getDoubleOr("hy", 0) * 4)
                        + "," + Math.round(cc.getDoubleOr("hz", 0) * 4);
                // The stamp test comes before gehad.add, so an older mob never claims a slot that
                // the newest copy still needs. Only a newest-stamp mob seen first for its slot
                // survives.
                if (cc.getLongOr("s", 0) >= max && gehad.add(slot)) continue; // de nieuwste van dit slot blijft
                LEVEND.remove(m);
                m.discard(); // oudere en dubbele kopieën weg
            }
        }
    }

    /** Laat de gebouwvormen doorwerken en houd de vaste wezens op hun plek. */
    private static void opTick(ServerTickEvent.Post e) {
        // The deco upkeep below runs only every 40th tick, which is two seconds at 20 ticks per
        // second, and only while deco mobs are loaded.
        GebouwVormen.tick();
        if (e.getServer().getTickCount() % 40 != 0 || LEVEND.isEmpty()) return;
        // This runs before the copy on the next line, so mobs discarded here are not moved.
        ontdubbel(); // dubbelen opruimen, de nieuwste blijven
        for (Mob m : new ArrayList<>(LEVEND)) {
            // Removed mobs that are still listed are pruned here as well.
            if (m.isRemoved()) { LEVEND.remove(m); continue; }
            // Bertha-tagged mobs show a note on about one check in three, and play their ambient
            // sound on one in six of those, roughly one check in eighteen.
            if (m.entityTags().contains("guhs_bertha") && m.level() instanceof ServerLevel lvl2
                    && m.getRandom().nextInt(3) == 0) {
                // Af en toe een noot boven haar hoofd, soms met geluid.
                lvl2.sendParticles(ParticleTypes.NOTE, m.getX(), m.getY() + 1.9, m.getZ(),
                        1, 0.3, 0.1, 0.3, m.getRandom().nextDouble());
                if (m.getRandom().nextInt(6) == 0) m.playAmbientSound();
            }
            CompoundTag c = m.getPersistentData().getCompoundOrEmpty(DATA);
            // Mobs without stored plot data are left where they are.
            if (c.isEmpty()) continue;
            int x1 = c.getIntOr("x1", 0), x2 = c.getIntOr("x2", 0);
            int z1 = c.getIntOr("z1", 0), z2 = c.getIntOr("z2", 0);
            int y = c.getIntOr("y", 0);
            double x = m.getX(), z = m.getZ();
            // Buiten het perceel (of te laag/hoog): terug naar de eigen plek.
            if (x < x1 || x > x2 || z < z1 || z > z2
                    || m.getY() < y - 2 || m.getY() > y + 40) {
                // Out of bounds means outside the stored x/z range, more than 2 blocks below
                // origin y, or more than 40 above it. Navigation is stopped so an existing path
                // doesn't carry the mob out again. Missing home values fall back to the current
                // coordinates.
                m.getNavigation().stop();
                m.snapTo(c.getDoubleOr("hx", x), c.getDoubleOr("hy", m.getY()),
                        c.getDoubleOr("hz", z), m.getYRot(), 0);
                // Velocity is cleared so leftover motion doesn't move the mob off its home spot.
                m.setDeltaMovement(0, 0, 0);
            }
        }
    }
}
