/*
 * Registers the per-step hints for the side lines in the Guheinde: for each line and step it sets
 * a target, a text key, an optional look scene and a beacon through the StapHint builder. Targets
 * are resolved per player when asked, either from a named schematic position or from the nearest
 * living fortress NPC of a given kind. For named positions, the player's nearby copy of the
 * structure is tried first, and the known world structure is the fallback. dichtste lets a step
 * point at the closest numbered spot the player has not yet done. registreer has to run for any of
 * these hints to exist.
 */
package nl.qualero.guhs.feature.einde2.zij;

import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.IntPredicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.einde2.Plekken;
import nl.qualero.guhs.feature.einde2.verhaal.StapHint;
import nl.qualero.guhs.feature.guheinde.GuheindeFeature;
import nl.qualero.guhs.feature.verhaal.Cutscene;

/**
 * Stap-hints (bakens en kijk-scènes) voor de zijlijnen in het Guheinde.
 */
public final class ZijHints {
    // ── taal ────────────────────────────────────────────────────────────────
    static final String T = "gui.guhs.einde2_zij.hint.";
    // ── kijk-scènes ─────────────────────────────────────────────────────────
    static final String K = "einde2_zij_kijk_";

    // ── vesting-zoekradius (pos) ────────────────────────────────────────────
    static final int VESTING_BEREIK = 96;

    private ZijHints() {}

    // ── baken-ankers ────────────────────────────────────────────────────────
    /**
     * Een vaste schets-pos.
     */
    static StapHint.Doel bij(String s, String pos) {
        // The fixed name ignores both the player and the resolver, so it still goes through the
        // same copy-then-world lookup as the per-player overload.
        return bij(s, (p, waar) -> pos);
    }

    /**
     * Een schets-pos die per speler gekozen wordt; eerst in de kopie bij de speler, anders in de
     * bekende wereldstructuur.
     */
    static StapHint.Doel bij(String s, BiFunction<ServerPlayer, Function<String, BlockPos>, String> pos) {
        // A null result from this lambda means the step currently has no target for this player.
        return StapHint.plek(GuheindeFeature.GUHEINDE, (p, level) -> {
            // The copy is only searched when the player is in the hint's level, within
            // VESTING_BEREIK (96) blocks; in any other level k stays null and the world structure
            // is used.
            ZijPlek.Kopie k = p.level() == level ? ZijPlek.bij(p, s, ZijHints.VESTING_BEREIK) : null;
            // With a copy, names resolve through its positions; without one, names resolve only if
            // structure s is known in this level, otherwise every name gives null.
            Function<String, BlockPos> waar = k != null ? k::pos : id ->
                    Plekken.bekend(level, s) ? Plekken.wereld(level, s, id) : null;
            // The chooser receives the same resolver so it can compare candidate positions, as
            // dichtste does; a null name, or a name the resolver cannot place, yields no target.
            String p2 = pos.apply(p, waar);
            return p2 == null ? null : waar.apply(p2);
        });
    }

    /**
     * Niet één schets-pos: de dichtstbijzijnde levende vesting-NPC van deze soort op deze plek.
     */
    static StapHint.Doel vesting(GuhNpcEntity.Kind soort, String id) {
        // NPCs in another level are never considered, so the hint is empty there.
        return StapHint.plek(GuheindeFeature.GUHEINDE, (p, level) -> {
            if (p.level() != level) return null;
            GuhNpcEntity best = null;
            double bestD = Double.MAX_VALUE;
            // Candidates must carry this plek tag, for example id "kok" gives "mika_vesting/kok",
            // on top of being alive and of the requested kind.
            String naam = "mika_vesting/" + id;
            // The search box is the player's block grown by 96 in every direction.
            for (GuhNpcEntity n : level.getEntitiesOfClass(GuhNpcEntity.class,
                    new AABB(p.blockPosition()).inflate(ZijHints.VESTING_BEREIK),
                    kandidaat -> kandidaat.isAlive() && kandidaat.getKind() == soort
                            && naam.equals(Zij.plek(kandidaat)))) {
                // Squared distance is enough to rank candidates; with the strict comparison, the
                // first NPC found wins a tie.
                double d = n.distanceToSqr(p);
                if (d < bestD) {
                    bestD = d;
                    best = n;
                }
            }
            // The NPC's current block is returned, so the target follows the NPC each time it is
            // resolved.
            return best == null ? null : best.blockPosition();
        });
    }


    // ── de stapreeksen per lijn ─────────────────────────────────────────────
    static void registreer() {
        // Scènes.
        Cutscene omash1 = kijk("omash_proef1");
        Cutscene omash2 = kijk("omash_proef2");
        Cutscene omash3 = kijk("omash_proef3");
        Cutscene glijbaan = kijk("omash_glijbaan");
        Cutscene windfluit = kijk("lucht_windfluit");
        Cutscene kudde = kijk("lucht_kudde");
        Cutscene deuren = kijk("vuur_deuren");
        Cutscene heiligdom = kijk("vuur_heiligdom");
        Cutscene dans = kijk("kyoshi_dans");
        Cutscene schmink = kijk("kyoshi_schmink");
        Cutscene fan = kijk("kyoshi_fan");
        Cutscene vos = kijk("bieb_vos");
        Cutscene planetarium = kijk("bieb_planetarium");
        Cutscene top = kijk("schildpad_top");
        Cutscene poot = kijk("schildpad_poot");
        Cutscene snuit = kijk("schildpad_kop");
        Cutscene havenkok = kijk("haven_kok");
        Cutscene werf = kijk("haven_werf");

        // ── O'MASH ──
        String o = ZijLijnen.OMASHGUH;
        // For O'mash the structure name is the line id itself, because structuur passes unknown
        // and default ids through unchanged.
        String os = ZijLijnen.structuur(o);
        StapHint.naar(bij(os, "bumi")).tekst(T + "omash.0").zonderKijk().baken().zet(o, 0);
        StapHint.naar(bij(os, "proef_1_start")).tekst(T + "omash.1").kijk(omash1).bijStart(50).baken().zet(o, 1);
        StapHint.naar(bij(os, "proef_2_start")).tekst(T + "omash.2").kijk(omash2).bijStart(50).baken().zet(o, 2);
        StapHint.naar(bij(os, "proef_3_start")).tekst(T + "omash.3").kijk(omash3).bijStart(50).baken().zet(o, 3);
        StapHint.naar(bij(os, "glijbaan_start")).tekst(T + "omash.4").kijk(glijbaan).bijStart(50).baken().zet(o, 4);

        // ── LUCHTTEMPEL ──
        // Stap 1 en 2 wijzen naar de dichtste windfluit/kudde die de speler nog niet gedaan heeft.
        String l = ZijLijnen.LUCHTTEMPEL;
        String ls = ZijLijnen.structuur(l);
        StapHint.naar(bij(ls, "luchtnon")).tekst(T + "lucht.0").zonderKijk().baken().zet(l, 0);
        // Candidates are windfluit_1 to windfluit_5, and a spot is skipped once the player has the
        // flag fluit_n; when all five are done, dichtste returns null and step 1 has no target.
        StapHint.naar(bij(ls, (p, w) -> dichtste(p, w, "windfluit_", n ->
                !Luchttempel.ln().vlag(p, "fluit_" + n))))
                .tekst(T + "lucht.1").kijk(windfluit).bijStart(50).baken().zet(l, 1);
        StapHint.naar(bij(ls, (p, w) -> dichtste(p, w, "kudde_", n ->
                !Luchttempel.ln().vlag(p, "kudde_" + n))))
                .tekst(T + "lucht.2").kijk(kudde).bijStart(50).baken().terug(bij(ls, "aankomst_speler")).zet(l, 2);
        StapHint.naar(bij(ls, "luchtnon")).tekst(T + "lucht.3").zonderKijk().bijStart(50).baken().zet(l, 3);

        // ── VUURTEMPEL ──
        String v = ZijLijnen.VUURTEMPEL;
        String vs = ZijLijnen.structuur(v);
        StapHint.naar(bij(vs, "shyu")).tekst(T + "vuur.0").zonderKijk().baken().zet(v, 0);
        // The position names use the prefix vuurdeur_ while the done flags use deur_n, so spot
        // vuurdeur_2 is skipped by flag deur_2.
        StapHint.naar(bij(vs, (p, w) -> dichtste(p, w, "vuurdeur_", n ->
                !Vuurtempel.ln().vlag(p, "deur_" + n))))
                .tekst(T + "vuur.1").kijk(deuren).bijStart(50).baken().zet(v, 1);
        StapHint.naar(bij(vs, "vuurdeur_3")).tekst(T + "vuur.2").kijk(heiligdom).bijStart(50).baken().zet(v, 2);
        // Unlike the earlier steps, step 3 is registered without baken().
        StapHint.naar(bij(vs, "roku")).tekst(T + "vuur.3").zonderKijk().bijStart(60).zet(v, 3);

        // ── KYOSHI ──
        String y = ZijLijnen.KYOSHI;
        String ys = ZijLijnen.structuur(y);
        StapHint.naar(bij(ys, "krijgster_leider")).tekst(T + "kyoshi.0").zonderKijk().baken().zet(y, 0);
        StapHint.naar(bij(ys, "dans_speler")).tekst(T + "kyoshi.1").kijk(dans).bijStart(40).baken().zet(y, 1);
        StapHint.naar(bij(ys, "schminktafel")).tekst(T + "kyoshi.2").kijk(schmink).bijStart(50).baken().zet(y, 2);
        StapHint.naar(bij(ys, "fan_guh")).tekst(T + "kyoshi.3").kijk(fan).bijStart(50).baken().zet(y, 3);

        // ── BIBLIOTHEEK ──
        // Stap 0 wijst bovendien terug naar de ingang.
        String b = ZijLijnen.BIBLIOTHEEK;
        String bs = ZijLijnen.structuur(b);
        StapHint.naar(bij(bs, "wan_shi_guh")).tekst(T + "bieb.0").zonderKijk().baken().terug(bij(bs, "ingang_top")).zet(b, 0);
        StapHint.naar(bij(bs, "wan_shi_guh")).tekst(T + "bieb.1").zonderKijk().baken().zet(b, 1);
        StapHint.naar(bij(bs, "vosguh_3")).tekst(T + "bieb.2").kijk(vos).bijStart(50).baken().zet(b, 2);
        StapHint.naar(bij(bs, "planetarium_wiel")).tekst(T + "bieb.3").kijk(planetarium).bijStart(50).baken().zet(b, 3);

        // ── SCHILDPAD ──
        String s = ZijLijnen.LEEUWSCHILDPAD;
        String ss = ZijLijnen.structuur(s);
        // Step 0 here has a look scene but no bijStart call, unlike the other steps with scenes.
        StapHint.naar(bij(ss, "schild_top")).tekst(T + "schildpad.0").kijk(top).baken().zet(s, 0);
        StapHint.naar(bij(ss, "zegen_plek")).tekst(T + "schildpad.1").kijk(poot).bijStart(50).baken().zet(s, 1);
        StapHint.naar(bij(ss, "kop")).tekst(T + "schildpad.2").kijk(snuit).bijStart(60).baken().terug(bij(ss, "zegen_plek")).zet(s, 2);

        // ── MIKA / KOK ── (en het vetbootje in de haven)
        String m = ZijLijnen.MIKA_KOK;
        // Harbour positions are resolved directly under "leegtehaven" rather than through
        // ZijLijnen.structuur.
        String hs = "leegtehaven";
        // Stap 0 tot en met 3 wijzen naar de levende kok in de vesting.
        StapHint.naar(vesting(GuhNpcEntity.Kind.MIKA_KOK, "kok")).tekst(T + "kok.0").zonderKijk().baken().zet(m, 0, 3);
        StapHint.naar(vesting(GuhNpcEntity.Kind.VESTINGKAPITEIN_MIKA, "kapitein")).tekst(T + "kok.2").zonderKijk().bijStart(50).baken().zet(m, 2);
        StapHint.naar(bij(hs, "mika_kok")).tekst(T + "kok.4").kijk(havenkok).bijStart(60).baken().zet(m, 4);
        // The literal "vetbootje" matches ZijLijnen.VETBOOTJE; this hint is set for steps 1 and 2.
        StapHint.naar(bij(hs, "scheepsbouwer")).tekst(T + "bootje.1").kijk(werf).bijStart(60).baken().zet("vetbootje", 1, 2);
    }

    /**
     * Een bare-scène onder een `einde2_zij_kijk_`-id.
     */
    private static Cutscene kijk(String z) {
        return StapHint.kijkScene(K + z, true);
    }

    /**
     * De dichtstbijzijnde van {@code prefix + 1..5} die nog telt en een bekende pos heeft, of
     * {@code null} als er geen is.
     */
    @Nullable
    static String dichtste(ServerPlayer p, Function<String, BlockPos> waar, String prefix, IntPredicate telt) {
        // Only the indices 1 to 5 are tried, and any index that fails telt or has no position is
        // skipped.
        String best = null;
        double bestD = Double.MAX_VALUE;
        for (int i = 1; i <= 5; i++) {
            if (!telt.test(i)) continue;
            BlockPos b = waar.apply(prefix + i);
            if (b == null) continue;
            // The distance is measured from the block centre; for example, spots at 10 and 30
            // blocks give 100 versus 900, so the nearer one wins, and on a tie the lower index
            // stays.
            double d = Vec3.atCenterOf(b).distanceToSqr(p.position());
            if (d < bestD) {
                bestD = d;
                best = prefix + i;
            }
        }
        return best;
    }
}
