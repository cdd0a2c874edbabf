package nl.qualero.guhs.feature.vadsrijk.huizen;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.entity.GuhClothes;
import nl.qualero.guhs.entity.GuhVariant;
import nl.qualero.guhs.feature.vadsrijk.economie.EcoSpul;
import nl.qualero.guhs.feature.vadsrijk.economie.RijdierEntity;
import nl.qualero.guhs.feature.vadsrijk.economie.RijdierSoort;
import nl.qualero.guhs.feature.vadsrijk.economie.Rijdieren;
import nl.qualero.guhs.feature.vadsrijk.huisdieren.Huisdier;
import nl.qualero.guhs.feature.vadsrijk.huisdieren.HuisdierEntity;
import nl.qualero.guhs.feature.vadsrijk.huisdieren.Huisdieren;
import nl.qualero.guhs.feature.vadsrijk.huisdieren.HuisdierenRegistry;
import nl.qualero.guhs.feature.vadsrijk.karakter.Karakter;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcDef;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcRegistry;
import nl.qualero.guhs.feature.vadsrijk.npc.RijkGuh;
import nl.qualero.guhs.feature.vadsrijk.rijdier.Aankleden;
import nl.qualero.guhs.storage.Nbt;

/**
 * De figuranten in de wijk: het rijdier, de huisdieren en de trofeeën van een bewoner bij
 * zijn kavel, en per wijk poortwachter Mollie.
 *
 * Figuranten dragen de tag {@value TAG}. Ze verschijnen als een speler nadert en worden
 * opgeruimd zodra niemand meer in de buurt is.
 */
public final class Figuranten {

    private Figuranten() {}

    /** Tag van alle figuranten. */
    public static final String TAG = "guhs_kk_figurant";
    /** Tag van poortwachter Mollie. */
    public static final String NPC_TAG = "guhs_kk_npc";

    /** NPC-id van de poortwachter. */
    public static final String MOLLIE = "kk_mollie";

    static final int MAX_DIEREN = 3;
    static final int MAX_TROFEEEN = 8;

    /** Binnen deze afstand (blokken) van een kavel worden de figuranten neergezet. */
    private static final double BIJ = 48;
    /** Is niemand binnen deze afstand van de kavel, dan worden de figuranten opgeruimd. */
    private static final double WEG = 72;

    private static final Map<Integer, List<UUID>> PER_KAVEL = new ConcurrentHashMap<>();
    /** Figurant van een kavel -> zijn thuiskavel (voor zijn rondzwerf-standplaats). */
    private static final Map<UUID, Integer> TUIN = new ConcurrentHashMap<>();
    /** Poortwachter Mollie per wijk. */
    private static final Map<Integer, UUID> MOLLIES = new ConcurrentHashMap<>();

    // -------------------------------------------------------------------------
    // Toestand bijwerken
    // -------------------------------------------------------------------------

    /** Neemt rijdier, huisdieren en trofeeën van de speler over in zijn huis. */
    public static void bijwerkenVan(ServerPlayer p, HuizenData.Huis h) {
        boolean anders = false;

        // Rijdier: een waterrijdier is nooit een standbeest.
        RijdierSoort s = Rijdieren.actief(p);
        // A water mount is stored as "", so zet places no mount; its colour and look are still
        // kept.
        String r = (s == null || s.water()) ? "" : s.id();
        String kleur = s == null ? "" : Rijdieren.kleur(p, s).id();
        String uiterlijk = s == null ? "" : Aankleden.uiterlijk(p, s);
        if (!r.equals(h.rijdier) || !kleur.equals(h.rijdierKleur)
                || !uiterlijk.equals(h.rijdierUiterlijk)) {
            h.rijdier = r;
            h.rijdierKleur = kleur;
            h.rijdierUiterlijk = uiterlijk;
            anders = true;
        }

        // Huisdieren: actieve metgezel vooraan, plus de rest van je stal, tot MAX_DIEREN.
        List<String> dieren = new ArrayList<>();
        Huisdier actief = Huisdieren.actief(p);
        if (actief != null) dieren.add(actief.id());
        for (String id : Huisdieren.bezit(p)) {
            // The active pet is counted even if bezit does not list it, and contains keeps it from
            // appearing twice.
            if (dieren.size() < MAX_DIEREN && !dieren.contains(id)) dieren.add(id);
        }
        // List equality is order-sensitive, so a new active pet with the same stable still counts
        // as a change.
        if (!dieren.equals(h.huisdieren)) {
            h.huisdieren.clear();
            h.huisdieren.addAll(dieren);
            anders = true;
        }

        // Trofeeën: uit het account, aangevuld met de baaskills.
        for (String g : accountTrofeeen(p)) if (h.trofeeen.add(g)) anders = true;

        if (anders) {
            Kwartier.data(p.level().getServer()).setDirty();
            // Staan de figuranten al in de wijk: weghalen, de wijkwacht zet ze opnieuw neer.
            Integer k = Kwartier.data(p.level().getServer()).sleutelVan(p.getUUID());
            // Only when the player is in the Kwartier dimension are the current figures removed;
            // the next tick places them again from the new data.
            if (k != null && p.level() instanceof ServerLevel sl && sl.dimension() == Kwartier.DIM) {
                weg(sl, k);
            }
        }
    }

    /**
     * De accounttrofeeën, aangevuld met de gezien-baaskills van de speler; nieuwe worden
     * meteen in het account bewaard.
     */
    public static Set<String> accountTrofeeen(ServerPlayer p) {
        CompoundTag a = Karakter.account(p, "huizen");
        Set<String> l = new LinkedHashSet<>();
        // The stored value is comma-separated. An empty string splits to one empty part, which is
        // skipped, and the LinkedHashSet drops duplicates while keeping order.
        for (String x : a.getStringOr("trofeeen", "").split(",")) if (!x.isEmpty()) l.add(x);
        boolean nieuw = false;
        for (String g : Spelers.data(p).gezien) {
            if (g.startsWith("baaskill:") && l.add(g)) nieuw = true;
        }
        // Written back only when a new boss kill was added.
        if (nieuw) a.putString("trofeeen", String.join(",", l));
        return l;
    }

    // -------------------------------------------------------------------------
    // Wijkwacht
    // -------------------------------------------------------------------------

    static void tick(MinecraftServer server) {
        // Runs once every 40 ticks, on the tick where the count mod 40 is 17.
        if (server.getTickCount() % 40 != 17) return;
        ServerLevel l = Kwartier.level(server);
        if (l == null) return;
        HuizenData d = Kwartier.data(server);
        List<ServerPlayer> spelers = l.players();

        // 1. Ruim figuranten op bij kavels zonder huis of zonder speler in de buurt.
        for (Integer k : List.copyOf(PER_KAVEL.keySet())) {
            Vec3 m = WijkPlan.kavel(k).midden();
            // Also clears kavels whose house no longer exists, even with a player nearby.
            if (!iemandBij(spelers, m, WEG) || d.huis(k) == null) weg(l, k);
        }
        // 2. Mollie verdwijnt als niemand bij het wijkmidden is.
        for (Integer w : List.copyOf(MOLLIES.keySet())) {
            // Mollie uses a wider band: she is placed within 64 blocks (BIJ + 16) and removed only
            // beyond 96 (WEG + 24).
            if (!iemandBij(spelers, Vec3.atCenterOf(WijkPlan.midden(w)), WEG + 24)) {
                Entity e = l.getEntity(MOLLIES.remove(w));
                if (e != null) e.discard();
            }
        }
        if (spelers.isEmpty()) return;
        for (ServerPlayer p : spelers) {
            int w = WijkPlan.wijkVan(p.getX());
            // Skips players outside the built wijken, including a negative wijk from wijkVan.
            if (w < 0 || w >= d.wijken) continue;
            // 3. Zet de figuranten neer bij kavels die je nadert.
            for (int i = 0; i < 24; i++) {
                WijkPlan.Kavel k = WijkPlan.kavel(w, i);
                HuizenData.Huis h = d.huis(k.sleutel());
                if (h == null || PER_KAVEL.containsKey(k.sleutel())) continue;
                // Only placed when the kavel centre is in a loaded chunk.
                if (p.position().distanceTo(k.midden()) < BIJ && l.isLoaded(BlockPos.containing(k.midden()))) {
                    zet(l, k, h);
                }
            }
            // 4. Zet Mollie neer als je het wijkmidden nadert.
            UUID m = MOLLIES.get(w);
            // Places Mollie again when there is no UUID or her entity is missing or dead.
            if ((m == null || !(l.getEntity(m) instanceof RijkGuh g && g.isAlive()))
                    && p.position().distanceTo(Vec3.atCenterOf(WijkPlan.midden(w))) < BIJ + 16) {
                zetMollie(l, w);
            }
        }
    }

    private static boolean iemandBij(List<ServerPlayer> spelers, Vec3 m, double r) {
        // Compares squared distances, so r is squared instead of taking a root per player.
        for (ServerPlayer p : spelers) if (p.position().distanceToSqr(m) < r * r) return true;
        return false;
    }

    // -------------------------------------------------------------------------
    // Beestenboel per kavel
    // -------------------------------------------------------------------------

    public static void weg(ServerLevel l, int sleutel) {
        // remove comes first, so a second call for the same kavel finds null and does nothing.
        List<UUID> ids = PER_KAVEL.remove(sleutel);
        if (ids == null) return;
        for (UUID id : ids) {
            // Removing the TUIN entry is what turns any pet still alive elsewhere into an orphan
            // for tuinTick.
            TUIN.remove(id);
            Entity e = l.getEntity(id);
            if (e != null) e.discard();
        }
    }

    /** Zet de figuranten van een kavel neer; geeft het aantal. */
    static int zet(ServerLevel l, WijkPlan.Kavel k, HuizenData.Huis h) {
        List<UUID> ids = new ArrayList<>();
        // The list is registered before anything spawns, so the tick's containsKey check skips
        // this kavel from here on. Even if nothing could be created, the empty entry counts as
        // placed until weg removes it.
        PER_KAVEL.put(k.sleutel(), ids);

        // ---- je rijdier op zijn stalplek ----------------------------------------
        RijdierSoort s = h.rijdier.isEmpty() ? null : RijdierSoort.van(h.rijdier);
        if (s != null && !s.water()) {
            RijdierEntity r = EcoSpul.type(s).create(l, EntitySpawnReason.TRIGGERED);
            if (r != null) {
                Vec3 v = Ontwerp.stalPlek(k);
                // The mount stands turned 90 degrees from the inward-facing yaw.
                r.snapTo(v.x, v.y, v.z, k.yawNaarBinnen() + 90, 0);
                // Pluimkleur en uiterlijk gaan mee: zo ziet de wijk hetzelfde rijdier als
                // jij onderweg.
                RijdierSoort.PluimKleur kleur = RijdierSoort.PluimKleur.vanOfNull(h.rijdierKleur);
                if (kleur != null) r.zetKleur(kleur);
                if (!h.rijdierUiterlijk.isEmpty()) r.zetUiterlijk(h.rijdierUiterlijk);
                r.setNoAi(true); // staat stil in de stal
                r.setInvulnerable(true);
                r.setSilent(true);
                r.addTag(TAG);
                l.addFreshEntity(r);
                ids.add(r.getUUID());
            }
        }

        // ---- je huisdieren grazen rond ------------------------------------------
        int i = 0;
        for (String id : h.huisdieren) {
            Huisdier hd = Huisdieren.van(id);
            HuisdierEntity e = hd == null ? null
                    : HuisdierenRegistry.HUISDIER.get().create(l, EntitySpawnReason.TRIGGERED);
            if (e == null) continue;
            // The seed is a random 0..999 plus a counter, so each pet starts from a different
            // seed.
            Vec3 v = tuinPlek(k, l.getRandom().nextInt(1000) + i++);
            e.snapTo(v.x, v.y, v.z, l.getRandom().nextFloat() * 360, 0);
            e.zetSoort(hd.id());
            e.setCustomName(Huisdieren.naamVan(hd, Component.literal(h.naam)));
            e.setInvulnerable(true);
            e.addTag(TAG);
            TUIN.put(e.getUUID(), k.sleutel());
            l.addFreshEntity(e);
            ids.add(e.getUUID());
        }

        // ---- je trofeeën op hun plekken ------------------------------------------
        List<Vec3> plekken = Ontwerp.trofeePlekken(k, h.soort);
        int t = 0;
        for (String g : h.trofeeen) {
            // Stops at whichever is smaller, the available spots or MAX_TROFEEEN; remaining
            // trophies are not shown.
            if (t >= plekken.size() || t >= MAX_TROFEEEN) break;
            Vec3 v = plekken.get(t++);
            // Het voorwerp ...
            Display.ItemDisplay item =
                    EntityType.ITEM_DISPLAY.create(l, EntitySpawnReason.TRIGGERED);
            if (item != null) {
                item.getSlot(0).set(trofeeItem(g));
                CompoundTag tag = new CompoundTag();
                tag.put("transformation", transformatie(0.45f));
                Nbt.load(item, tag);
                // The item floats 0.22 above the spot and its name 0.62 above it.
                item.snapTo(v.x, v.y + 0.22, v.z, k.yawNaarBinnen(), 0);
                item.addTag(TAG);
                l.addFreshEntity(item);
                ids.add(item.getUUID());
            }
            // ... met de naam erboven.
            Display.TextDisplay naam =
                    EntityType.TEXT_DISPLAY.create(l, EntitySpawnReason.TRIGGERED);
            if (naam != null) {
                CompoundTag tag = new CompoundTag();
                tag.put("text", ComponentSerialization.CODEC.encodeStart(
                        l.registryAccess().createSerializationContext(NbtOps.INSTANCE),
                        trofeeNaam(g)).getOrThrow());
                tag.putString("billboard", "center");
                // ARGB colour; the alpha of 0x60 makes the background partly transparent.
                tag.putInt("background", 0x60241A12);
                tag.put("transformation", transformatie(0.35f));
                Nbt.load(naam, tag);
                naam.snapTo(v.x, v.y + 0.62, v.z, 0, 0);
                naam.addTag(TAG);
                l.addFreshEntity(naam);
                ids.add(naam.getUUID());
            }
        }
        return ids.size();
    }

    /**
     * Zero translation, identity rotations (quaternion 0,0,0,1) and a uniform scale.
     */
    private static CompoundTag transformatie(float schaal) {
        CompoundTag t = new CompoundTag();
        t.put("translation", floats(0, 0, 0));
        t.put("left_rotation", floats(0, 0, 0, 1));
        t.put("scale", floats(schaal, schaal, schaal));
        t.put("right_rotation", floats(0, 0, 0, 1));
        return t;
    }

    private static ListTag floats(float... v) {
        ListTag l = new ListTag();
        for (float f : v) l.add(FloatTag.valueOf(f));
        return l;
    }

    /** Het voorwerp voor een baastrofee; onbekende bazen krijgen een totem. */
    static ItemStack trofeeItem(String sleutel) {
        // Takes the text after the first colon; without a colon indexOf is -1 and the whole key is
        // used. Matching is by substring.
        String id = sleutel.substring(sleutel.indexOf(':') + 1);
        if (id.contains("koning_klodder")) return new ItemStack(EcoSpul.MINI_KONING_KLODDER.get());
        if (id.contains("opperzwam")) return new ItemStack(EcoSpul.OPPERZWAM_BEELD.get());
        if (id.contains("klodderreus")) return new ItemStack(EcoSpul.KLODDERREUS_KNUFFEL.get());
        return new ItemStack(Items.TOTEM_OF_UNDYING);
    }

    static Component trofeeNaam(String sleutel) {
        // For "baaskill:minecraft:zombie" this parses "minecraft:zombie". An invalid or unknown id
        // gives "?".
        Identifier id = Identifier.tryParse(sleutel.substring(sleutel.indexOf(':') + 1));
        var t = id == null ? null : BuiltInRegistries.ENTITY_TYPE.getValue(id);
        return t == null ? Component.literal("?") : t.getDescription();
    }

    // -------------------------------------------------------------------------
    // Standplekken
    // -------------------------------------------------------------------------

    /**
     * Een plek op het kavel voor een grazend huisdier, deterministisch uit het zaad.
     */
    static net.minecraft.world.phys.Vec3 tuinPlek(WijkPlan.Kavel k, int zaad) {
        // Drie vakken {u0, u1, v0, v1} op het kavel.
        int[][] vakken = {{7, 13, 15, 18}, {14, 18, 2, 3}, {1, 6, 2, 3}};
        // floorMod keeps a negative seed valid. With zaad 5, box 5 mod 3 = 2 is {1,6,2,3}, u = 1 +
        // 35 mod 6 = 6 and v = 2 + 65 mod 2 = 3, giving local (6.5, 64, 3.5).
        int[] v = vakken[Math.floorMod(zaad, vakken.length)];
        int u = v[0] + Math.floorMod(zaad * 7, v[1] - v[0] + 1);
        int vv = v[2] + Math.floorMod(zaad * 13, v[3] - v[2] + 1);
        return k.wereld(u + 0.5, 64, vv + 0.5);
    }

    /** Rondzwerftik voor de figurant-huisdieren. */
    static boolean tuinTick(HuisdierEntity e) {
        // Returning false leaves non-figurant pets to their own behaviour; true means this tick is
        // fully handled.
        if (!e.entityTags().contains(TAG)) return false;
        Integer k = TUIN.get(e.getUUID());
        // weg drops the TUIN entry, so a pet it could not find in the level discards itself here
        // on its next tick.
        if (k == null) { // wees (het kavel is opgeruimd)
            e.discard();
            return true;
        }
        // Each pet picks a new spot every 80 ticks, at a phase from its entity id (0..63), so pets
        // spread their path requests over different ticks.
        if (e.tickCount % 80 == (e.getId() & 63)) {
            Vec3 v = tuinPlek(WijkPlan.kavel(k), e.getRandom().nextInt(1000));
            e.getNavigation().moveTo(v.x, v.y, v.z, 0.7);
        }
        // Staat er iemand vlakbij? Dan even naar hem kijken; af en toe een sprongetje.
        Player p = e.level().getNearestPlayer(e, 6);
        if (p != null) e.getLookControl().setLookAt(p, 30f, 30f);
        if (e.onGround() && e.getRandom().nextInt(300) == 0) e.getJumpControl().jump();
        return true;
    }

    // -------------------------------------------------------------------------
    // Mollie, de poortwachter
    // -------------------------------------------------------------------------

    /** Plek, kleren en houding van Mollie. */
    static NpcDef mollieDef(int wijk) {
        // Vaste plek ten opzichte van het wijkmidden.
        BlockPos p = WijkPlan.midden(wijk).offset(WijkBouw.MOLLIE.getX(), 0, WijkBouw.MOLLIE.getZ());
        return new NpcDef(MOLLIE, p, 90, GuhVariant.NORMAL,
                List.of(GuhClothes.ZONNEHOEDJE, GuhClothes.KNUS_SJAALTJE),
                NpcDef.Gedrag.STAAN, null, 1);
    }

    @Nullable
    static RijkGuh zetMollie(ServerLevel l, int wijk) {
        RijkGuh g = NpcRegistry.GUH.get().create(l, EntitySpawnReason.EVENT);
        if (g == null) return null;
        NpcDef d = mollieDef(wijk);
        // Adding 0.5 centres her on the block.
        g.snapTo(d.plek().getX() + 0.5, d.plek().getY(), d.plek().getZ() + 0.5, d.yaw(), 0f);
        g.setYHeadRot(d.yaw());
        g.setYBodyRot(d.yaw());
        g.stelIn(d);
        g.addTag(NPC_TAG);
        l.addFreshEntity(g);
        // Replaces any earlier UUID for this wijk without discarding that entity.
        MOLLIES.put(wijk, g.getUUID());
        return g;
    }

    static int aantal(int sleutel) {
        List<UUID> l = PER_KAVEL.get(sleutel);
        return l == null ? 0 : l.size();
    }

    /** Ruimt alle figuranten en Mollies op. */
    static void wisAlles(MinecraftServer server) {
        ServerLevel l = Kwartier.level(server);
        if (l != null) {
            for (Integer k : List.copyOf(PER_KAVEL.keySet())) weg(l, k);
            for (UUID id : MOLLIES.values()) {
                Entity e = l.getEntity(id);
                if (e != null) e.discard();
            }
        }
        // The maps are cleared even when the level is null and no entities could be discarded.
        PER_KAVEL.clear();
        TUIN.clear();
        MOLLIES.clear();
    }
}
