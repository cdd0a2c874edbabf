/*
 * Keeps a registry of companion pets, records per player which ones are owned and which one is
 * active in the player's saved extra data, and keeps at most one summoned pet entity per player in
 * the world. Pets are granted through geef: after a boss kill via the verslagen hook, by catching
 * up from the player's seen-kills set, or by command. Each grant queues a delayed celebration
 * moment. The server tick calls bijwerken every 10 ticks to spawn, swap or remove the follower,
 * and shows due moments on every tick. The screen path (scherm, stuurScherm, doe) first catches up
 * missing pets and then sends the owned and active ids to the client.
 */
package nl.qualero.guhs.feature.vadsrijk.huisdieren;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.Haken;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;

/**
 * Huisdieren: kleine begeleiders die mee mogen. Je krijgt er een na een verslagen baas
 * (met een eigen moment), en je kiest er hooguit één actief om je heen te laten lopen.
 */
public final class Huisdieren {
    private Huisdieren() {}

    /**
     * Insertion-ordered map keyed by id, which fixes the order in which alle, alles and naKill
     * walk the pets. Registering an id that is already present replaces the entry but keeps its
     * original position.
     */
    private static final Map<String, Huisdier> ALLE =
            Collections.synchronizedMap(new LinkedHashMap<>());

    /**
     * These constants register themselves when the class initialises, in declaration order, so
     * touching the class once is enough to fill the registry.
     */
    public static final Huisdier KLODDERREUS = registreer(new Huisdier("klodderreus", "guhs:vr_klodderreus",
            "vr_baas_kk_klodder", "textures/entity/vr_huisdier_klodderreus.png", "vr_huisdier_klodderreus", 0.5f, null));
    public static final Huisdier KONING_KLODDER = registreer(new Huisdier("koning_klodder",
            "guhs:vr_baas_koning_klodder", "vr_baas_koning_klodder", "textures/vadsrijk/bazen/koning_klodder.png",
            "vr_huisdier_koning_klodder", 0.3f, null));
    public static final Huisdier GALMWOLF = registreer(new Huisdier("galmwolf", "guhs:vr_z2_baas_galmwolf",
            "vr_z2_baas_galmwolf", "textures/vadsrijk/z2bazen/galmwolf.png", "vr_huisdier_galmwolf", 0.24f,
            "textures/vadsrijk/z2bazen/galmwolf_glowmask.png"));

    public static Huisdier registreer(Huisdier h) { ALLE.put(h.id(), h); return h; }

    /**
     * Returns an immutable snapshot taken under the map's lock, so callers can iterate over it
     * while other code registers pets.
     */
    public static Collection<Huisdier> alle() { synchronized (ALLE) { return List.copyOf(ALLE.values()); } }

    public static @Nullable Huisdier van(String id) { return id == null ? null : ALLE.get(id); }

    // ── bezit (in Spelers.SpelerData.extra) ─────────────────────────────────
    private static CompoundTag tag(ServerPlayer p) { return Spelers.data(p).extra("huisdieren"); }

    /**
     * Ownership is one comma-joined string under "bezit", kept in grant order. Empty pieces and
     * unregistered ids are skipped but stay in the tag. For example, "galmwolf,,x" yields
     * [galmwolf] when x is not registered.
     */
    public static List<String> bezit(ServerPlayer p) {
        List<String> l = new ArrayList<>();
        for (String s : tag(p).getStringOr("bezit", "").split(","))
            if (!s.isEmpty() && ALLE.containsKey(s)) l.add(s);
        return l;
    }

    /**
     * Re-parses the tag on every call; nothing is cached.
     */
    public static boolean heeft(ServerPlayer p, String id) { return bezit(p).contains(id); }

    public static int aantal(ServerPlayer p) { return bezit(p).size(); }

    /**
     * A stored id only counts if it is still registered and still owned; otherwise the result is
     * null.
     */
    public static @Nullable Huisdier actief(ServerPlayer p) {
        Huisdier h = van(tag(p).getStringOr("actief", ""));
        return h != null && heeft(p, h.id()) ? h : null;
    }

    /** Blijvend welk huisdier mee mag ({@code null} = geen). */
    public static boolean kies(ServerPlayer p, @Nullable String id) {
        // Clearing writes "" instead of removing the key, so the key stays present and later
        // grants do not auto-activate a pet.
        if (id == null || id.isEmpty()) { tag(p).putString("actief", ""); return true; }
        // An unowned id is refused and the previous choice is kept.
        if (!heeft(p, id)) return false;
        tag(p).putString("actief", id);
        return true;
    }

    /** Geeft een huisdier. Maakt het actief als er nog nooit een gekozen is. Meldt de prijs bij nieuwe. */
    public static boolean geef(ServerPlayer p, String id, int wacht) {
        // Unknown or already owned ids return false before anything changes, so no id is appended
        // twice and no message, moment or callback fires.
        Huisdier h = van(id);
        if (h == null || heeft(p, id)) return false;
        CompoundTag t = tag(p);
        String oud = t.getStringOr("bezit", "");
        // Appends with a comma separator: "" plus klodderreus gives "klodderreus", and adding
        // galmwolf then gives "klodderreus,galmwolf".
        t.putString("bezit", oud.isEmpty() ? id : oud + "," + id);
        // Auto-activates only when the "actief" key is absent, which means the first pet ever
        // received.
        if (!t.contains("actief")) t.putString("actief", id);
        p.sendSystemMessage(Component.translatable("vadsrijk.huisdieren.nieuw.chat",
                        Component.translatable(h.naamKey()).withStyle(net.minecraft.ChatFormatting.GOLD),
                        Component.keybind("key.guhs.vr_huisdieren").withStyle(net.minecraft.ChatFormatting.YELLOW))
                .withStyle(net.minecraft.ChatFormatting.LIGHT_PURPLE));
        // The moment becomes due at the current game time plus the wait, clamped at zero. At game
        // time 1000 with MOMENT_WACHT (70) it is due at 1070.
        MOMENTEN.add(new Moment(p.getUUID(), id, p.level().getGameTime() + Math.max(0, wacht)));
        // Listeners run after ownership and the pending moment are already recorded.
        for (BiConsumer<ServerPlayer, Huisdier> l : NIEUW) l.accept(p, h);
        return true;
    }

    public static boolean geef(ServerPlayer p, String id) { return geef(p, id, 10); }

    /** /huisdier alle — verzamel de hele collectie in een keer. */
    public static void alles(ServerPlayer p) {
        // Pets that are already owned are skipped because geef returns false for them.
        for (Huisdier h : alle()) geef(p, h.id(), 10);
    }

    /** /huisdier reset — wis je collectie en ruim je huisdier op. */
    public static void reset(ServerPlayer p) {
        // Removes the summoned entity without particles before the data is wiped.
        weg(p, false);
        // Dropping the whole tag also removes the "actief" key, so the next pet granted becomes
        // active again.
        nl.qualero.guhs.feature.vadsrijk.kern.Spelers.data(p).extra.remove("huisdieren");
        // Pending moments for this player are discarded so no celebration plays after the reset.
        MOMENTEN.removeIf(m -> m.speler().equals(p.getUUID()));
    }

    // ── genot-momenten na een kill ──────────────────────────────────────────
    /** Wachttijd in ticks voor het moment na een baas-kill. */
    public static final int MOMENT_WACHT = 70;

    /**
     * A pending celebration: player, pet id, and the game time at which it should be shown.
     */
    private record Moment(UUID speler, String id, long op) {}
    /**
     * Copy-on-write, so tick can remove entries while it walks a snapshot of the list.
     */
    private static final List<Moment> MOMENTEN = new CopyOnWriteArrayList<>();

    /**
     * Na een baas-kill krijgt ieder helper het huisdier op die baas (eenmalig), met een
     * genot-moment. {@code baasType} is de entity-sleutel ("guhs:vr_klodderreus").
     */
    public static int naKill(Collection<ServerPlayer> helpers, String baasType) {
        // Counts successful grants. For example, with two helpers of whom one already owns the
        // matching pet, the result is 1.
        int n = 0;
        for (Huisdier h : alle())
            if (h.baas().equals(baasType))
                for (ServerPlayer p : helpers)
                    if (geef(p, h.id(), MOMENT_WACHT)) n++;
        return n;
    }

    /** Haak: een Vadsrijk-baas is gevallen → geef de bij hem passende huisdieren. */
    static void verslagen(Haken.Verslagen v) {
        // Builds the registry key as "namespace:path", the same form that Huisdier.baas is
        // compared against.
        String type = net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE
                .getKey(v.mob().getType()).toString();
        naKill(v.helpers(), type);
    }

    /**
     * Inhalen: geeft huisdieren van kills die al in {@code gezien} staan maar waarvan je
     * het dier nog niet hebt.
     */
    public static void inhalen(ServerPlayer p) {
        // A pet counts as missed when its killSleutel is in the player's gezien set but the pet is
        // not owned.
        for (Huisdier h : alle())
            if (!heeft(p, h.id()) && Spelers.data(p).gezien.contains(h.killSleutel()))
                geef(p, h.id(), 40); // korte wacht → wel een moment, maar snel
    }

    /** Het beeld van een nieuw huisdier. */
    private static void toonMoment(ServerPlayer p, Huisdier h) {
        // Shows the title, then particles slightly above the player, then two sounds played at the
        // player's block position.
        nl.qualero.guhs.feature.vadsrijk.kern.scene.RijkScenes.titel(p,
                Component.translatable("vadsrijk.huisdieren.nieuw.titel").withStyle(net.minecraft.ChatFormatting.LIGHT_PURPLE),
                Component.translatable(h.naamKey()), 60, 0xFF7FC0);
        poefBij(p.level(), p.position().add(0, 0.6, 0), 1.0);
        p.level().playSound(null, p.blockPosition(), net.minecraft.sounds.SoundEvents.UI_TOAST_CHALLENGE_COMPLETE,
                net.minecraft.sounds.SoundSource.PLAYERS, 0.7f, 1.4f);
        p.level().playSound(null, p.blockPosition(), net.minecraft.sounds.SoundEvents.AMETHYST_BLOCK_CHIME,
                net.minecraft.sounds.SoundSource.PLAYERS, 1.0f, 1.6f);
    }

    /** Een poef deeltjes, geschaald met {@code grootte}. */
    static void poefBij(net.minecraft.server.level.ServerLevel sl, Vec3 v, double grootte) {
        // Particle counts scale with grootte: at 1.0 that is 10 clouds, 12 leaves and 2 hearts; at
        // 0.6 it is 6, 7 and 1, because hearts never drop below one.
        sl.sendParticles(net.minecraft.core.particles.ParticleTypes.CLOUD, v.x, v.y, v.z,
                (int) (10 * grootte), 0.3 * grootte, 0.25 * grootte, 0.3 * grootte, 0.02);
        sl.sendParticles(net.minecraft.core.particles.ParticleTypes.CHERRY_LEAVES, v.x, v.y + 0.2, v.z,
                (int) (12 * grootte), 0.35 * grootte, 0.3 * grootte, 0.35 * grootte, 0.03);
        sl.sendParticles(net.minecraft.core.particles.ParticleTypes.HEART, v.x, v.y + 0.6, v.z,
                Math.max(1, (int) (2 * grootte)), 0.2, 0.1, 0.2, 0.0);
    }

    // ── de mee-liftende mob ─────────────────────────────────────────────────
    private static final Map<UUID, HuisdierEntity> UIT = new ConcurrentHashMap<>();

    /**
     * An entity that has been removed counts as absent, but its stale entry stays in the map until
     * weg runs.
     */
    public static @Nullable HuisdierEntity uit(ServerPlayer p) {
        HuisdierEntity e = UIT.get(p.getUUID());
        return e != null && !e.isRemoved() ? e : null;
    }

    static void weg(ServerPlayer p, boolean poef) {
        // The map entry is removed first, so it is cleared even when the entity is already gone.
        HuisdierEntity e = UIT.remove(p.getUUID());
        if (e != null && !e.isRemoved()) {
            // Particles and sound play only when asked for and only in a server level.
            if (poef && e.level() instanceof net.minecraft.server.level.ServerLevel sl) {
                poefBij(sl, e.position().add(0, 0.2, 0), 0.6);
                sl.playSound(null, e.blockPosition(), net.minecraft.sounds.SoundEvents.SLIME_JUMP_SMALL,
                        net.minecraft.sounds.SoundSource.NEUTRAL, 0.6f, 1.8f);
            }
            e.discard();
        }
    }

    /**
     * Zet de mob neer of ruim hem op. Alleen in het rijk, levend en niet als toeschouwer.
     */
    static void bijwerken(ServerPlayer p) {
        // h is null outside the realm, while dead or spectating, or when no owned pet is active.
        Huisdier h = Vadsrijk.in(p) && p.isAlive() && !p.isSpectator() ? actief(p) : null;
        HuisdierEntity e = uit(p);
        if (h == null) {
            // The entity is always removed, but the puff effect plays only inside the realm.
            if (e != null) weg(p, Vadsrijk.in(p)); // ruim altijd op; poef alleen in het rijk
            return;
        }
        // An existing entity is kept when it is in the player's level and already has the active
        // kind.
        if (e != null && e.level() == p.level() && e.soortId().equals(h.id())) return;
        // Otherwise the old entity is replaced, with a puff only if it was in the player's level,
        // and the new one is summoned.
        weg(p, e != null && e.level() == p.level());
        roep(p, h);
    }

    /** Naam van het huisdier met de eigenaar erbij. */
    public static net.minecraft.network.chat.Component naamVan(Huisdier h, net.minecraft.network.chat.Component speler) {
        return net.minecraft.network.chat.Component.translatable(
                "vadsrijk.huisdieren.naam_van", net.minecraft.network.chat.Component.translatable(h.naamKey()), speler);
    }

    /** Spawnt het dier naast de speler ({@code null} bij mislukking). Voor tests. */
    public static @Nullable HuisdierEntity roepVoorTest(ServerPlayer p, Huisdier h) { return roep(p, h); }

    /**
     * If create returns null, nothing is spawned or recorded. Position, kind, owner and name are
     * set before the entity is added to the level, and only then is it stored in UIT.
     */
    static @Nullable HuisdierEntity roep(ServerPlayer p, Huisdier h) {
        ServerLevel sl = p.level();
        HuisdierEntity e = HuisdierenRegistry.HUISDIER.get().create(sl, EntitySpawnReason.MOB_SUMMONED);
        if (e == null) return null;
        Vec3 plek = HuisdierEntity.plekBij(p);
        e.snapTo(plek.x, plek.y, plek.z, p.getYRot(), 0);
        e.zet(h.id(), p.getUUID());
        nl.qualero.guhs.feature.vadsrijk.dubbel.Dubbel.merk(e, "huisdier:" + p.getUUID());
        e.setCustomName(naamVan(h, p.getName()));
        sl.addFreshEntity(e);
        UIT.put(p.getUUID(), e);
        poefBij(sl, plek.add(0, 0.2, 0), 0.6);
        return e;
    }

    // ── lifecycle ───────────────────────────────────────────────────────────
    static void tick(net.minecraft.server.MinecraftServer server) {
        // Uses the server tick count. Every 10 ticks each online player is reconciled, and every
        // 200 ticks (also a multiple of 10) players inside the realm get a catch-up.
        long nu = server.getTickCount();
        if (nu % 10 == 0)
            for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                bijwerken(p);
                if (nu % 200 == 0 && Vadsrijk.in(p)) inhalen(p); // pik gemiste kill-huisdieren op
            }
        // genot-momenten
        for (Moment m : MOMENTEN) {
            // A moment whose player is offline is dropped, so it does not survive logout.
            ServerPlayer p = server.getPlayerList().getPlayer(m.speler());
            if (p == null) { MOMENTEN.remove(m); continue; }
            // The due time is compared with the game time of the player's current level.
            if (p.level().getGameTime() >= m.op()) {
                MOMENTEN.remove(m);
                Huisdier h = van(m.id());
                if (h != null) toonMoment(p, h);
            }
        }
    }

    /**
     * Only the entity is removed; ownership and the active choice stay in the player data.
     */
    static void uitgelogd(ServerPlayer p) { weg(p, false); }

    /** Testhaak: hoeveel nieuw-huisdier-momenten nog wachten. */
    static int wachtendeMomenten(ServerPlayer p) {
        return (int) MOMENTEN.stream().filter(m -> m.speler().equals(p.getUUID())).count();
    }

    /** Callbacks wanneer je een nieuw huisdier krijgt. */
    public static final List<BiConsumer<ServerPlayer, Huisdier>> NIEUW = new CopyOnWriteArrayList<>();

    // ── scherm ──────────────────────────────────────────────────────────────
    public static void scherm(ServerPlayer p) {
        // Outside the realm the player only gets an overlay message and nothing is sent.
        if (!Vadsrijk.in(p)) {
            p.sendOverlayMessage(Component.translatable("vadsrijk.huisdieren.alleen_rijk")
                    .withStyle(net.minecraft.ChatFormatting.LIGHT_PURPLE));
            return;
        }
        inhalen(p); // pik gemiste huisdieren op, ook zonder een nieuwe kill
        stuurScherm(p);
    }

    static void stuurScherm(ServerPlayer p) {
        // The payload tag carries bezit (comma-joined) and actief ("" when none). Maatjes and
        // KerkerLoot then add their own data to the same tag.
        var d = new net.minecraft.nbt.CompoundTag();
        d.putString("bezit", String.join(",", bezit(p)));
        var a = actief(p);
        d.putString("actief", a == null ? "" : a.id());
        nl.qualero.guhs.feature.vadsrijk.rijdier.Maatjes.schermData(p, d);
        nl.qualero.guhs.feature.vadsrijk.grotkerker.KerkerLoot.schermData(p, d);
        HuisdierPayloads.stuur(p, new HuisdierPayloads.Scherm(d));
    }

    /**
     * Unknown actions are ignored. A failed kies sends nothing back, while "geen" shows a message
     * only if a pet was active, and then both reconcile and resend the screen.
     */
    static void doe(ServerPlayer p, String actie, String id) {
        switch (actie) {
            case "open" -> scherm(p);
            case "kies" -> {
                if (kies(p, id)) {
                    Huisdier h = van(id);
                    if (h != null) p.sendOverlayMessage(Component.translatable("vadsrijk.huisdieren.mee",
                            Component.translatable(h.naamKey())).withStyle(net.minecraft.ChatFormatting.LIGHT_PURPLE));
                    bijwerken(p);
                    stuurScherm(p);
                }
            }
            case "geen" -> {
                Huisdier oud = actief(p);
                kies(p, null);
                if (oud != null) p.sendOverlayMessage(Component.translatable("vadsrijk.huisdieren.thuis",
                        Component.translatable(oud.naamKey())).withStyle(net.minecraft.ChatFormatting.LIGHT_PURPLE));
                bijwerken(p);
                stuurScherm(p);
            }
        }
    }
}
