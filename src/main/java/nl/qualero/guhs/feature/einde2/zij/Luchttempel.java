package nl.qualero.guhs.feature.einde2.zij;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.einde2.Bewoners;
import nl.qualero.guhs.feature.einde2.Einde2Ids;
import nl.qualero.guhs.feature.einde2.castschurk.CastWezen;
import nl.qualero.guhs.feature.einde2.castschurk.E2CastSchurkFeature;
import nl.qualero.guhs.feature.einde2.deco.E2DecoFeature;
import nl.qualero.guhs.feature.ring.Zicht;
import nl.qualero.guhs.feature.verhaal.NpcRollen;
import nl.qualero.guhs.feature.verhaal.Praat;
import nl.qualero.guhs.feature.verhaal.Verhaallijn;
import nl.qualero.guhs.feature.wereld.QuestRol;
import nl.qualero.guhs.registry.ModItems;

/**
 * De westelijke luchttempel. De luchtnon vraagt je met de luchtkracht de vijf windfluiten te laten zingen en daarna
 * vijf luchtbizons naar hun plek in de tempel terug te blazen. Dit bestand houdt het gesprek van de luchtnon, de
 * fluiten, de bizon-kudde (kracht of klik) en de beloning bij.
 */
public final class Luchttempel {

    static final String Q = "quest.guhs.einde2_zij.lucht.";
    static final String S = "westelijke_luchttempel";
    /**
     * Het aantal bewoners van de kudde.
     */
    public static final int KUDDE = 5;
    /**
     * Hoe lang een losgelaten bizon naar zijn plek vliegt.
     */
    public static final int VLUCHT_TICKS = 100;
    /**
     * Tag die de kudde-bizons van deze zijquest krijgen.
     */
    public static final String TAG = "guhs_einde2_zij_kudde";

    private record Vlucht(Vec3 van, Vec3 naar, long start) {
    }

    /**
     * Per speler: de eigen bizon-uuids.
     */
    private static final Map<UUID, UUID[]> EIGEN = new ConcurrentHashMap<>();
    /**
     * Bizons die onderweg naar huis vliegen: server-side verplaatst.
     */
    private static final Map<UUID, Vlucht> VLIEGT = new ConcurrentHashMap<>();
    /**
     * Bereik (blokken) waarbinnen de luchtkracht een bizon naar huis blaast.
     */
    static final double BLAAS_BEREIK = 40.0;
    /**
     * ... binnen deze blikhoek (graden).
     */
    static final double BLAAS_HOEK = 12.0;

    private Luchttempel() {
    }

    static Verhaallijn ln() {
        return ZijLijnen.LUCHT;
    }

    static void register() {
        NpcRollen.zet(GuhNpcEntity.Kind.LUCHTNON_GUH, S + "/luchtnon", new Rol());
        Krachten.NA_GEBRUIK.add(Luchttempel::kracht);
        CastWezen.BIJ_KLIK.add(Luchttempel::klik);
        for (int i = 1; i <= KUDDE; i++) {
            // Slot i - 1 gives the same soort that tick gives with zetSoort(i - 1).
            Bewoners.anders(S + "/bizon_" + i, "guhs:luchtbizon_guh", i - 1, true, 0); // soort per plek
        }
        Bewoners.BIJ_MAKEN.add((e, plek) -> zicht(e, plek));
    }

    /**
     * Zichtbaarheid van de bewoners: de te-vinden kudde in stap 0 en 1, de thuisgebrachte bizons vanaf stap 3.
     */
    static void zicht(Entity e, String plek) {
        // The kudde is visible only in steps 0 and 1, and the brought-home bizons from step 3 on.
        if (plek.startsWith(S + "/kudde_")) {
            Zicht.alleenBij(e, ln().id(), 0, 1);
        } else if (plek.startsWith(S + "/bizon_")) {
            Zicht.alleenBij(e, ln().id(), 3, 99);
        }
    }

    /**
     * Gespreksrol van de luchtnon ([QuestRol]).
     */
    static final class Rol extends QuestRol {
        Rol() {
            super(ZijLijnen.LUCHT);
        }

        @Override
        protected void praat(GuhNpcEntity npc, ServerPlayer p, int stap) {
            npc.speel("praat");
            switch (stap) {
                case 0 -> { // welkom
                    if (!Zij.element(p, "westelijke_luchttempel", npc)) {
                        return;
                    }
                    ln().begin(p);
                    scherm(p, npc, Q + "welkom",
                            new Praat.Optie(1, Q + "optie.help"),
                            new Praat.Optie(2, Q + "optie.wat"));
                }
                case 1 -> { // de fluiten
                    zeg(p, npc, Q + "fluit_nog", KUDDE - gezongen(p));
                    hint(p, Q + "hint.fluit");
                }
                case 2 -> { // de kudde: kracht of klik, geen gespreksscherm meer.
                    zeg(p, npc, Q + "kudde_nog", KUDDE - thuis(p));
                    hint(p, Q + "hint.kudde");
                }
                case 3 -> { // vijf terug: de beloning.
                    // verder gates the reward screen, and eenmalig keeps the items from being
                    // given twice.
                    if (verder(p, 3)) {
                        npc.speel("fluit");
                        scherm(p, npc, Q + "klaar", new Praat.Optie(9, Q + "optie.dank"));
                        Zij.eenmalig(ln(), p, "beloning",
                                new ItemStack(E2DecoFeature.WINDGONG_ITEM.get(), 2),
                                new ItemStack(ModItems.KAAS_KNABBELS.get(), 16));
                        p.level().playSound(null, npc.blockPosition(), SoundEvents.NOTE_BLOCK_FLUTE.value(),
                                SoundSource.NEUTRAL, 1f, 1.2f);
                    }
                }
                default -> { // klaar: dankwoord.
                    npc.speel("fluit");
                    zeg(p, npc, Q + "dank." + p.getRandom().nextInt(3));
                }
            }
        }

        @Override
        protected void antwoord(GuhNpcEntity npc, ServerPlayer p, int stap, int optie) {
            // Answers are handled only on the welcome screen of step 0.
            if (stap != 0) {
                return;
            }
            if (optie == 2) {
                scherm(p, npc, Q + "uitleg",
                        new Praat.Optie(1, Q + "optie.help"));
            } else if (optie == 1 && verder(p, 0)) {
                // "help" → naar de fluiten.
                zeg(p, npc, Q + "fluit");
                hint(p, Q + "hint.fluit");
            }
        }
    }

    /**
     * Hoeveel van de vijf windfluiten deze speler al heeft laten zingen.
     */
    static int gezongen(ServerPlayer p) {
        int n = 0;
        for (int i = 1; i <= KUDDE; i++) {
            n += ln().vlag(p, "fluit_" + i) ? 1 : 0;
        }
        return n;
    }

    /**
     * Hoeveel bizons deze speler al thuisgebracht heeft.
     */
    static int thuis(ServerPlayer p) {
        int n = 0;
        for (int i = 1; i <= KUDDE; i++) {
            n += ln().vlag(p, "kudde_" + i) ? 1 : 0;
        }
        return n;
    }

    /**
     * Na gebruik van de luchtkracht: in stap 1 een windfluit laten zingen, in stap 2 een bizon naar huis blazen.
     */
    static void kracht(ServerPlayer p, Krachten.Kracht gebruik) {
        // Step 2 is checked first; a LUCHT use there only blows and never reaches the whistles.
        if (gebruik.element() == Einde2Ids.Element.LUCHT && ln().stap(p) == 2) {
            blaasNaarHuis(p);
            return;
        }
        if (gebruik.element() != Einde2Ids.Element.LUCHT || ln().stap(p) != 1) {
            return; // buiten stap 1: geen fluiten.
        }
        ZijPlek.Kopie kopie = ZijPlek.bij(p, S, 8);
        if (kopie == null) {
            return;
        }
        for (int i = 1; i <= KUDDE; i++) {
            // Only the first whistle within 4.5 blocks counts, and each use handles at most one
            // whistle because every path below returns.
            if (!kopie.bij("windfluit_" + i, p.position(), 4.5)) {
                continue;
            }
            if (ln().vlag(p, "fluit_" + i)) {
                Zij.melding(p, Q + "fluit_al");  // al gezongen
                return;
            }
            ln().vlag(p, "fluit_" + i, true);
            zing(p, kopie, i);
            int n = gezongen(p);
            // The finale of all five tones plays only when verder moves the line on from step 1,
            // so it runs once.
            if (n >= KUDDE && ln().verder(p, 1)) {
                // het slot: alle vijf tonen samen.
                for (int j = 1; j <= KUDDE; j++) {
                    zing(p, kopie, j);
                }
                Zij.titel(p, Component.translatable(Q + "fluit_titel").withStyle(ChatFormatting.AQUA), null, 4, 40, 10);
                Zij.stem(p, Q + "naam.luchtnon", Q + "fluit_klaar");
                Zij.hint(p, Q + "hint.kudde");
            } else {
                Zij.melding(p, Q + "fluit_een", n, KUDDE);
            }
            return;
        }
    }

    /**
     * Eén toon zingen: fluitgeluid en wind, met gust-deeltjes en wolken langs de bijbehorende windgang.
     */
    private static void zing(ServerPlayer p, ZijPlek.Kopie kopie, int i) {
        net.minecraft.server.level.ServerLevel level = p.level();
        // Index i - 1, because whistles are numbered 1 to 5.
        float[] toon = {0.75f, 0.9f, 1.0f, 1.2f, 1.5f}; // toonhoogte per fluit, laag → hoog
        Zij.geluid(p, SoundEvents.NOTE_BLOCK_FLUTE.value(), 1f, toon[i - 1]);
        // The wind pitch rises with the whistle number: 0.9 for whistle 1 up to 1.3 for whistle 5.
        Zij.geluid(p, net.minecraft.sounds.SoundEvents.BREEZE_WHIRL, 0.6f, 0.8f + 0.1f * i);
        net.minecraft.world.phys.AABB gang = kopie.zone("windgang_" + i);
        if (gang != null) {
            for (int s = 0; s < 12; s++) {   // deeltjes langs de lengte van de gang
                // s / 11 gives 12 points from 0 to 1 inclusive, so both ends of the gang get
                // particles.
                double f = s / 11.0;
                // Particles run along the longer horizontal side of the zone and sit centred on
                // the shorter side.
                double x = gang.minX + (gang.maxX - gang.minX) * (gang.getXsize() > gang.getZsize() ? f : 0.5);
                double z = gang.minZ + (gang.maxZ - gang.minZ) * (gang.getXsize() > gang.getZsize() ? 0.5 : f);
                level.sendParticles(p, ParticleTypes.GUST, true, false, x, gang.minY + 1.5, z,
                        1, 0.2, 0.2, 0.2, 0);
                level.sendParticles(p, ParticleTypes.CLOUD, true, false, x, gang.minY + 1.5, z,
                        3, 0.4, 0.4, 0.4, 0.02);
            }
        }
    }

    /**
     * Blaas naar huis: de eigen bizon waar de speler binnen bereik en blikhoek het meest recht naar kijkt, gaat via
     * dezelfde weg als een klik naar zijn plek.
     */
    static void blaasNaarHuis(ServerPlayer p) {
        UUID[] eigen = EIGEN.get(p.getUUID());
        if (eigen == null) {
            return;
        }
        Vec3 oog = p.getEyePosition();
        Vec3 kijk = p.getViewVector(1f);
        CastWezen best = null;
        // Start at cos(BLAAS_HOEK), about 0.978 for 12 degrees, so only bizons inside that cone
        // can win. A larger cos means closer to the view line, and on a tie the later bizon wins.
        double bestCos = Math.cos(Math.toRadians(BLAAS_HOEK));
        for (UUID u : eigen) {
            Entity e = u == null ? null : p.level().getEntity(u);
            if (!(e instanceof CastWezen w) || VLIEGT.containsKey(u)) {
                continue;   // al onderweg: niet opnieuw blazen
            }
            // Aim at the middle of the body height, not the feet.
            Vec3 naar = w.position().add(0, w.getBbHeight() / 2, 0).subtract(oog);
            double d = naar.length();
            // Very close bizons are skipped so that normalize never gets a near-zero vector.
            if (d > BLAAS_BEREIK || d < 0.01) {
                continue;
            }
            double cos = naar.normalize().dot(kijk);
            if (cos >= bestCos) {
                bestCos = cos;
                best = w;
            }
        }
        if (best != null) {
            p.level().sendParticles(p, ParticleTypes.GUST, true, false,
                    best.getX(), best.getY() + 1, best.getZ(), 3, 0.5, 0.5, 0.5, 0);
            klik(best, p);   // melding + vliegen: zelfde pad als de gewone klik
        }
    }

    /**
     * Klik op een kudde-bizon: hij vliegt naar zijn plek, met een brul erbij.
     */
    static boolean klik(CastWezen w, ServerPlayer p) {
        // Returns false only for wezens without TAG. Every tagged bizon returns true, even when
        // the click does nothing.
        if (!w.entityTags().contains(TAG)) {
            return false;
        }
        // Missing data reads as "" and 0, and both fail the owner and range checks below.
        String eigenaar = w.getPersistentData().getStringOr("Eigenaar", "");
        int nr = w.getPersistentData().getIntOr("Nr", 0);
        if (!eigenaar.equals(p.getStringUUID()) || ln().stap(p) != 2
                || nr < 1 || nr > KUDDE || ln().vlag(p, "kudde_" + nr)) {
            return true;   // andermans, verkeerde stap of al thuis
        }
        ZijPlek.Kopie kopie = ZijPlek.bij(p.level(), w.blockPosition(), S, 64);
        Vec3 naar = kopie == null ? null : kopie.midden("bizon_" + nr);
        if (naar == null) {
            return true;
        }

        // The flag is set before the flight starts, so thuis counts this bizon right away. If it
        // respawns in tick, it appears on its bizon_ spot, not its kudde_ spot.
        ln().vlag(p, "kudde_" + nr, true);
        w.zetAnimatie("brul");
        w.level().playSound(null, w.blockPosition(), net.minecraft.sounds.SoundEvents.CAMEL_AMBIENT,
                net.minecraft.sounds.SoundSource.NEUTRAL, 1f, 0.6f);
        // The start is this level's game time; serverTick measures the flight against the same
        // clock.
        VLIEGT.put(w.getUUID(), new Vlucht(w.position(), naar, w.level().getGameTime()));
        int n = thuis(p);
        if (n >= KUDDE && ln().verder(p, 2)) {
            Zij.titel(p, Component.translatable(Q + "kudde_titel").withStyle(ChatFormatting.AQUA), null, 4, 40, 10);
            Zij.geluid(p, SoundEvents.PLAYER_LEVELUP, 0.7f, 1.2f);
            Zij.stem(p, Q + "naam.luchtnon", Q + "kudde_klaar");
            Zij.hint(p, Q + "hint.terug");
        } else {
            Zij.melding(p, Q + "kudde_een", n, KUDDE);
        }
        return true;
    }

    /**
     * Per-speler-tick: in stap 2 de vijf eigen bizons bijhouden (ontbrekende opnieuw maken, op hun kudde-plek of, als
     * ze al thuis zijn, op hun eigen plek); daarbuiten opruimen.
     */
    static void tick(ServerPlayer p) {
        UUID id = p.getUUID();
        int stap = ln().stap(p);
        // Outside step 2, or away from the temple, all of the player's bizons and their flights
        // are cleaned up.
        ZijPlek.Kopie kopie = stap == 2 ? ZijPlek.bij(p, S, 48) : null;
        if (kopie == null) {
            ruim(p.level(), id);
            return;
        }
        net.minecraft.server.level.ServerLevel level = p.level();
        // Slot i - 1 holds bizon number i, matching "Nr" and zetSoort(i - 1).
        UUID[] eigen = EIGEN.computeIfAbsent(id, u -> new UUID[KUDDE]);
        for (int i = 1; i <= KUDDE; i++) {
            Entity e = eigen[i - 1] == null ? null : level.getEntity(eigen[i - 1]);
            // Missing or dead bizons are made again every tick until one can be spawned.
            if (e == null || !e.isAlive()) {
                boolean thuis = ln().vlag(p, "kudde_" + i);
                Vec3 plek = kopie.midden(thuis ? "bizon_" + i : "kudde_" + i);
                // Spawning happens only in a loaded chunk; otherwise it is retried on a later
                // tick.
                if (plek != null && level.isLoaded(BlockPos.containing(plek))) {
                    CastWezen w = E2CastSchurkFeature.LUCHTBIZON_GUH.get().create(level, EntitySpawnReason.TRIGGERED);
                    if (w != null) {
                        // Each bizon gets its own facing, 90 degrees times its number.
                        w.snapTo(plek.x, plek.y, plek.z, 90f * i, 0f);
                        w.zetSoort(i - 1);
                        w.zetStil(true);
                        w.zetAnimatie(thuis ? "idle" : "vlieg");
                        w.setNoGravity(true);
                        w.setInvulnerable(true);
                        w.addTag(TAG);
                        // klik reads the owner and number back from this data.
                        w.getPersistentData().putString("Eigenaar", p.getStringUUID());
                        w.getPersistentData().putInt("Nr", i);
                        Zicht.alleenVoor(w, id);
                        ZijActeurs.tijdelijk(w);
                        level.addFreshEntity(w);
                        eigen[i - 1] = w.getUUID();
                    }
                }
            }
        }
    }

    /**
     * Servertick over de vliegende bizons: smoothstep van start naar eindpunt met een boog omhoog.
     */
    static void serverTick(net.minecraft.server.level.ServerLevel level) {
        if (VLIEGT.isEmpty()) {
            return;
        }
        long nu = level.getGameTime();
        // Loop over a snapshot of the entries, because arrived bizons are removed from VLIEGT
        // inside this loop.
        for (Map.Entry<UUID, Vlucht> e : java.util.List.copyOf(VLIEGT.entrySet())) {
            Entity ent = level.getEntity(e.getKey());
            // If the entity is not in this level, its entry is kept and the flight time keeps
            // running, so it may appear already at its end point later.
            if (ent == null) {
                continue;
            }
            Vlucht v = e.getValue();
            // f runs from 0 to 1 over VLUCHT_TICKS and is clamped at 1, so a late tick still lands
            // exactly on naar. For example, 50 ticks after start f = 0.5.
            double f = Math.min(1, (nu - v.start()) / (double) VLUCHT_TICKS);
            // Smoothstep eases both ends: at f = 0.5 s is also 0.5, while at f = 0.1 s is only
            // 0.028.
            double s = f * f * (3 - 2 * f);   // smoothstep: zacht weg en ook zacht aan
            // The lift is sin(pi*f)*8, which is zero at start and end and 8 blocks at mid-flight,
            // so the bizon leaves and lands on the straight-line points.
            Vec3 pos = v.van().lerp(v.naar(), s).add(0, Math.sin(Math.PI * f) * 8.0, 0); // hoge boog
            Vec3 richting = v.naar().subtract(v.van());
            // The yaw comes from the straight start-to-end direction and stays fixed for the whole
            // flight, whatever the arc does.
            float yaw = (float) Math.toDegrees(Math.atan2(-richting.x, richting.z));
            ent.snapTo(pos.x, pos.y, pos.z, yaw, 0f);
            // Only here, at f >= 1, is a flight removed from VLIEGT; until then blaasNaarHuis
            // skips this bizon.
            if (ent instanceof CastWezen w && f >= 1) {
                w.zetAnimatie("idle");   // aangekomen
                // landingswolk
                level.sendParticles(ParticleTypes.CLOUD, pos.x, pos.y + 0.5, pos.z, 12, 1, 0.3, 1, 0.02);
                VLIEGT.remove(e.getKey());
                continue;
            }
            // Trail clouds are sent only every fifth game tick.
            if (nu % 5 == 0) {
                level.sendParticles(ParticleTypes.CLOUD, pos.x, pos.y + 0.6, pos.z, 2, 0.8, 0.2, 0.8, 0.01);
            }
        }
    }

    static void ruim(net.minecraft.server.level.ServerLevel level, UUID speler) {
        // Removing the entry first means a second call finds nothing and does nothing.
        UUID[] eigen = EIGEN.remove(speler);
        if (eigen == null) {
            return;
        }
        for (UUID u : eigen) {
            if (u != null) {
                // Also drop the flight, so serverTick no longer moves a discarded entity.
                VLIEGT.remove(u);
                Entity e = level.getEntity(u);
                if (e != null) {
                    e.discard();
                }
            }
        }
    }

    /**
     * De geladen bizon-entities van deze speler.
     */
    static java.util.List<Entity> eigen(net.minecraft.server.level.ServerLevel level, UUID speler) {
        java.util.List<Entity> uit = new java.util.ArrayList<>();
        UUID[] eigen = EIGEN.get(speler);
        if (eigen != null) {
            for (UUID u : eigen) {
                Entity e = u == null ? null : level.getEntity(u);
                if (e != null) {
                    uit.add(e);
                }
            }
        }
        return uit;
    }

    @Nullable
    static UUID[] eigenIds(UUID speler) {
        return EIGEN.get(speler);
    }
}
