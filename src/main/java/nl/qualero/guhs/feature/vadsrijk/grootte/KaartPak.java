/*
 * Packs a folder of gzip-compressed NBT structure files into one pack file and reads that pack
 * back. Packing runs in two parallel passes over the same input list. The first pass collects
 * every distinct palette state and gives it an id in input order. The second re-parses each file,
 * encodes it compactly against those ids and deflates it, and byte-equal results are stored once.
 * The pack holds the states, the blobs and a name-to-blob table. Files that leesNbt marks as raw
 * are kept as their original gzip bytes, and controleer re-parses every source file to check it
 * against its unpacked entry.
 */
package nl.qualero.guhs.feature.vadsrijk.grootte;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;

/**
 * Packt .nbt-structuurbestanden in één bestand met drie winsten:
 * elke unieke blokstaat maar één keer, elke identieke tegel maar één keer, en alles
 * met deflate samengedrukt. Wat niet te ontleden valt, gaat ongewijzigd als rauwe bytes mee.
 */
public final class KaartPak {

    /** "GPAK". */
    public static final int MAGIE = 0x4750414B;
    /**
     * leesPak rejects any pack whose version field differs from this value.
     */
    public static final int VERSIE = 2;
    /**
     * Matches names such as t_-3_12.nbt, where group 1 is -3 and group 2 is 12; matches() must
     * cover the whole name.
     */
    private static final Pattern NAAM = Pattern.compile("t_(-?\\d+)_(-?\\d+)\\.nbt");

    /**
     * Only static members are used, so no instances are made.
     */
    private KaartPak() { }

    /** Een ontlede tegel: palet, blokraster, blokentiteiten en entiteiten. */
    public static final class Tegel {
        /** DataVersion, met een los "is er één"-vlag. */
        public boolean heeftVersie;
        /**
         * sx, sy and sz are the grid dimensions from the "size" list; versie only counts when
         * heeftVersie is set.
         */
        public int versie, sx, sy, sz;
        /** Elke paletstaat als de bytes van zijn compound-waarde. */
        public List<byte[]> palet = new ArrayList<>();
        /** Per blok (sx*sy*sz, y-laag eerst) de paletindex + 1, of 0 voor geen blok. */
        public int[] rooster;
        /** Blokentiteit-nbt per rasterindex. */
        public Map<Integer, byte[]> be = new LinkedHashMap<>();
        /**
         * The payload of the "entities" list (element type, count and elements) without its tag
         * and name, or null if the key was absent.
         */
        public byte[] entiteiten;
        /** De oorspronkelijke gz-bytes als de tegel niet te ontleden viel; dan zijn de andere velden leeg. */
        public byte[] raw;

        /** Positie -> index, y-laag eerst, dan z, dan x. */
        public int index(int x, int y, int z) { return (y * sz + z) * sx + x; }
    }

    /** Een ingelezen pakketje. */
    public static final class Pak {
        /** Alle unieke paletstaten; tegels verwijzen ernaar per id. */
        public final List<byte[]> staten = new ArrayList<>();
        /** Per blob: eerste byte 1 voor de rauwe gz-bytes die volgen, anders de gedeflate samenvatting. */
        public final List<byte[]> blobs = new ArrayList<>();
        /** sleutel(tx, tz) -> blob, voor namen van de vorm t_x_z. */
        public final Map<Long, Integer> tegels = new HashMap<>();
        /** Naam (zonder .nbt) -> blob. */
        public final Map<String, Integer> namen = new HashMap<>();

        /**
         * tx fills the high 32 bits. tz is masked so a negative value cannot sign-extend over tx:
         * for tx=1, tz=-1 the key is 0x00000001FFFFFFFF.
         */
        public static long sleutel(int tx, int tz) { return ((long) tx << 32) | (tz & 0xFFFFFFFFL); }
    }

    // ==== minimale NBT-lezer ====
    private static final class Lezer {
        /**
         * d is the decompressed NBT and p the read cursor that every reader advances; reading past
         * the end throws the array's index exception.
         */
        final byte[] d; int p;
        Lezer(byte[] d) { this.d = d; }
        int u1() { return d[p++] & 0xFF; }
        /**
         * Big-endian 32-bit read, as NBT stores integers.
         */
        int i4() { int v = ((d[p] & 0xFF) << 24) | ((d[p+1] & 0xFF) << 16) | ((d[p+2] & 0xFF) << 8) | (d[p+3] & 0xFF); p += 4; return v; }
        int u2() { int v = ((d[p] & 0xFF) << 8) | (d[p+1] & 0xFF); p += 2; return v; }
        /**
         * A string is a 2-byte length followed by that many bytes, decoded here as UTF-8.
         */
        String str() { int n = u2(); String s = new String(d, p, n, StandardCharsets.UTF_8); p += n; return s; }
        /** Slaat één waarde van dit type over. */
        void slaOver(int t) {
            // The tag ids follow NBT: 1 byte, 2 short, 3 int, 4 long, 5 float, 6 double, 7 byte
            // array, 8 string, 9 list, 10 compound, 11 int array, 12 long array.
            switch (t) {
                case 1 -> p += 1; case 2 -> p += 2; case 3, 5 -> p += 4; case 4, 6 -> p += 8;
                case 7 -> { int n = i4(); p += n; }
                case 8 -> { int n = u2(); p += n; }
                // A list has an element type, a count and then the elements. An empty list of type
                // 0 never reaches slaOver(0); a non-empty one would throw.
                case 9 -> { int et = u1(); int n = i4(); for (int i = 0; i < n; i++) slaOver(et); }
                // A compound runs until an end tag 0. Each field has a type byte, a
                // length-prefixed name and then its payload.
                case 10 -> { for (int b; (b = u1()) != 0; ) { int n = u2(); p += n; slaOver(b); } }
                case 11 -> { int n = i4(); p += 4*n; }
                case 12 -> { int n = i4(); p += 8*n; }
                default -> throw new IllegalStateException("nbt tag " + t);
            }
        }
        /** De bytes vanaf {@code van} tot de huidige positie. */
        byte[] stuk(int van) { return Arrays.copyOfRange(d, van, p); }
    }

    private static byte[] gunzip(byte[] gz) throws IOException {
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(gz), 65536)) {
            return in.readAllBytes();
        }
    }

    /** Ontleedt een gzip-tegel; valt iets buiten de verwachte vorm, dan komt een tegel met alleen de rauwe bytes terug. */
    public static Tegel leesNbt(byte[] gz) throws IOException {
        var t = new Tegel();
        var l = new Lezer(gunzip(gz));
        // Only a compound root is accepted; other roots throw instead of producing a raw tile.
        if (l.u1() != 10) throw new IOException("no root compound");
        // Skips the root name, which is not stored.
        l.p += l.u2(); // wortelnaam, het pakketje bewaart die niet
        // Block fields are gathered into parallel arrays first because the grid can only be filled
        // once "size" is known, and "size" may come after "blocks".
        int[] bx = null, by = null, bz = null, bst = null;
        byte[][] bnbt = null;
        boolean maatOk = false, rauw = false;
        // The labelled block lets the checks after the loop jump straight to the final raw
        // decision without building the grid.
        records:
        {
        for (;;) {
            int tt = l.u1();
            if (tt == 0) break;
            String k = l.str();
            switch (k) {
                // A DataVersion that is not an int marks the tile raw, so packing never loses it.
                case "DataVersion" -> { if (tt == 3) { t.heeftVersie = true; t.versie = l.i4(); } else { rauw = true; l.slaOver(tt); } }
                case "size" -> {
                    // Peeks at the list element type without consuming it. A size that is not a
                    // 3-element int list leaves maatOk false, so the check after the loop marks
                    // the tile raw.
                    if (tt == 9 && l.d[l.p] == 3 /*int*/) {
                        l.u1(); int n = l.i4();
                        if (n == 3) { t.sx = l.i4(); t.sy = l.i4(); t.sz = l.i4(); maatOk = true; }
                        else l.p += 4 * n;
                    } else l.slaOver(tt);
                }
                // Een enkele lijst van staat-compounds.
                case "palette" -> {
                    // Takes a list of compounds or an empty list (element type 0). Each entry
                    // keeps the compound payload bytes up to and including its end tag, without a
                    // type or name.
                    if (tt == 9 && (l.d[l.p] == 10 || l.d[l.p] == 0)) {
                        l.u1(); int n = l.i4();
                        for (int i = 0; i < n; i++) { int v = l.p; l.slaOver(10); t.palet.add(l.stuk(v)); }
                    } else { rauw = true; l.slaOver(tt); }
                }
                // Meerdere paletten worden niet ontleed; zo'n tegel blijft rauw.
                case "palettes" -> { rauw = true; l.slaOver(tt); }
                // Each block entry is read field by field. Unknown fields are skipped, but a known
                // key with the wrong type marks the tile raw.
                case "blocks" -> {
                    if (tt == 9 && (l.d[l.p] == 10 || l.d[l.p] == 0)) {
                        l.u1(); int n = l.i4();
                        bx = new int[n]; by = new int[n]; bz = new int[n]; bst = new int[n]; bnbt = new byte[n][];
                        for (int i = 0; i < n; i++) {
                            boolean pos = false, st = false;
                            // Walks the fields of one block compound until its end tag.
                            for (int b; (b = l.u1()) != 0; ) {
                                String bk = l.str();
                                if (bk.equals("pos") && b == 9 && l.d[l.p] == 3) { l.u1(); int c = l.i4(); if (c == 3) { bx[i] = l.i4(); by[i] = l.i4(); bz[i] = l.i4(); pos = true; } else l.p += 4*c; }
                                else if (bk.equals("state") && b == 3) { bst[i] = l.i4(); st = true; }
                                else if (bk.equals("nbt") && b == 10) { int v = l.p; l.slaOver(10); bnbt[i] = l.stuk(v); }
                                else if (bk.equals("pos") || bk.equals("state") || bk.equals("nbt")) { rauw = true; l.slaOver(b); }
                                else l.slaOver(b);
                            }
                            // Every block needs both a position and a state; block-entity nbt is
                            // optional.
                            if (!pos || !st) rauw = true;
                        }
                    } else { rauw = true; l.slaOver(tt); }
                }
                // Any list type is kept as opaque bytes, and a non-list entities value marks the
                // tile raw.
                case "entities" -> { if (tt == 9) { int v = l.p; l.slaOver(9); t.entiteiten = l.stuk(v); } else { rauw = true; l.slaOver(tt); } }
                // Other root keys are skipped and are not kept in the Tegel.
                default -> l.slaOver(tt);
            }
        }
            // Each dimension must be positive and the volume at most 64<<20 = 67,108,864 cells.
            // The product is taken in long so it cannot overflow; for example, 48x384x48 = 884,736
            // passes.
            if (!maatOk || t.sx <= 0 || t.sy <= 0 || t.sz <= 0 || (long) t.sx * t.sy * t.sz > (64L << 20)) rauw = true;
            if (rauw) break records;
            // Without a "blocks" key the grid stays all zeros, the else branch at the end of this
            // block.
            if (bx != null) {
            int np = t.palet.size();
            t.rooster = new int[t.sx*t.sy*t.sz];
            // Blokken buiten de maat, met een onbekende staat of op een dubbele positie maken de tegel rauw.
            for (int i = 0; i < bx.length; i++) {
                // A position outside the grid or a state outside the palette marks the tile raw.
                if (bx[i] >= 0 && by[i] >= 0 && bz[i] >= 0 && bx[i] < t.sx && by[i] < t.sy && bz[i] < t.sz && bst[i] >= 0 && bst[i] < np) {
                    int ix = t.index(bx[i], by[i], bz[i]);
                    // Stored values are state+1 and at least 1, so a nonzero cell means a second
                    // block at the same position.
                    if (t.rooster[ix] != 0) { rauw = true; break; }
                    // The +1 keeps 0 free to mean "no block".
                    t.rooster[ix] = bst[i] + 1;
                    // Block entities are keyed by grid index and kept in block order.
                    if (bnbt[i] != null) t.be.put(ix, bnbt[i]);
                } else { rauw = true; break; }
            }
            } else t.rooster = new int[t.sx*t.sy*t.sz];
        }
        // A raw result carries the original gzip bytes, not the decompressed ones, so packing can
        // store them as they are.
        if (rauw) { var r = new Tegel(); r.raw = gz; return r; }
        return t;
    }

    /**
     * Encodes big-endian: version flag and value, the three dimensions, the palette as state ids,
     * y0 and the layer count, a wide flag, the kept cells, block entities as index/length/bytes,
     * then the entities length (or -1) and bytes. decodeer reads the same order.
     */
    static byte[] codeer(Tegel t, int[] ids) throws IOException {
        var bo = new ByteArrayOutputStream(65536);
        var o = new DataOutputStream(bo);
        o.writeBoolean(t.heeftVersie); o.writeInt(t.versie);
        o.writeInt(t.sx); o.writeInt(t.sy); o.writeInt(t.sz);
        o.writeInt(ids.length);
        for (int id : ids) o.writeInt(id);
        // With index (y*sz+z)*sx+x, layer y occupies cells y*laag up to (y+1)*laag.
        int laag = t.sx * t.sz;
        // Alleen de y-lagen van de laagste tot de hoogste met blokken gaan mee.
        int y0 = t.sy, y1 = -1;
        // y0 is set at the first non-empty layer and y1 at each one, so y1 ends at the last. With
        // blocks only in layers 2 and 5, y0=2, y1=5 and ny=4; layers 3 and 4 are written even
        // though they are empty.
        for (int y = 0; y < t.sy; y++) {
            int i = y*laag, e = i + laag;
            for (; i < e; i++) if (t.rooster[i] != 0) { if (y < y0) y0 = y; y1 = y; break; }
        }
        // An empty grid leaves y1=-1 below y0=sy, so ny is 0 and y0 is written as 0.
        int ny = y1 < y0 ? 0 : y1 - y0 + 1;
        o.writeInt(ny == 0 ? 0 : y0); o.writeInt(ny);
        // Cell values run from 0 to ids.length. Below 255 ids the maximum is 254, which fits one
        // unsigned byte; otherwise each cell takes two bytes.
        boolean breed = ids.length >= 255; o.writeBoolean(breed);
        int van = (ny == 0 ? 0 : y0) * laag, tot = van + ny*laag;
        for (int i = van; i < tot; i++) { int v = t.rooster[i]; if (breed) o.writeShort(v); else o.writeByte(v); }
        o.writeInt(t.be.size());
        // LinkedHashMap keeps insertion order, so the same tile always gives the same bytes, which
        // the blob deduplication in pak depends on.
        for (var e : t.be.entrySet()) { o.writeInt(e.getKey()); o.writeInt(e.getValue().length); o.write(e.getValue()); }
        // -1 keeps "no entities key" apart from an empty list.
        o.writeInt(t.entiteiten == null ? -1 : t.entiteiten.length);
        if (t.entiteiten != null) o.write(t.entiteiten);
        o.flush();
        return bo.toByteArray();
    }

    /**
     * Raw deflate (nowrap) at best compression, with no zlib header or checksum; inflate must also
     * use nowrap.
     */
    static byte[] deflate(byte[] in) {
        var d = new Deflater(Deflater.BEST_COMPRESSION, true);
        d.setInput(in); d.finish();
        var bo = new ByteArrayOutputStream(Math.max(64, in.length / 8));
        byte[] buf = new byte[65536];
        // deflate() returns output in chunks until finish() has drained all input.
        while (!d.finished()) { int n = d.deflate(buf); bo.write(buf, 0, n); }
        // Releases the native zlib memory.
        d.end();
        return bo.toByteArray();
    }

    /**
     * Starts at offset van so the caller can skip the leading flag byte without copying.
     */
    static byte[] inflate(byte[] in, int van) throws IOException {
        var f = new Inflater(true); f.setInput(in, van, in.length - van);
        var bo = new ByteArrayOutputStream(in.length * 8);
        byte[] buf = new byte[65536];
        try {
            while (!f.finished()) {
                int n = f.inflate(buf);
                // Een afgekapte stroom is een fout, geen stil lege tegel.
                if (n == 0 && (f.needsInput() || f.needsDictionary())) throw new IOException("cut-off tile");
                bo.write(buf, 0, n);
            }
        } catch (DataFormatException e) { throw new IOException(e); }
        finally { f.end(); }
        return bo.toByteArray();
    }

    /** Leest "GPAK", versie, staten, blobs en de naamtabel. */
    public static Pak leesPak(InputStream in) throws IOException {
        var i = new DataInputStream(new BufferedInputStream(in, 65536));
        // The first int must be the MAGIE marker, then the version.
        if (i.readInt() != MAGIE) throw new IOException("no GPAK");
        int v = i.readInt();
        if (v != KaartPak.VERSIE) throw new IOException("GPAK version " + v);
        var p = new Pak();
        int ns = i.readInt();
        // Each state is stored as an int length followed by its bytes; blobs use the same form.
        for (int k = 0; k < ns; k++) { byte[] b = new byte[i.readInt()]; i.readFully(b); p.staten.add(b); }
        int nb = i.readInt();
        for (int k = 0; k < nb; k++) { byte[] b = new byte[i.readInt()]; i.readFully(b); p.blobs.add(b); }
        int nt = i.readInt();
        for (int k = 0; k < nt; k++) {
            String naam = i.readUTF(); int b = i.readInt(); p.namen.put(naam, b);
            // Names are stored without ".nbt", so it is added back for the pattern. Only names
            // that are exactly t_x_z fill tegels; names with a folder prefix stay only in namen.
            var m = NAAM.matcher(naam + ".nbt");
            if (m.matches()) p.tegels.put(Pak.sleutel(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2))), b);
        }
        return p;
    }

    /** Ontleedt blob {@code blob} terug naar een tegel (of waar dat niet te ontleden viel, naar zijn rauwe bytes). */
    public static Tegel decodeer(Pak p, int blob) throws IOException {
        byte[] b = p.blobs.get(blob);
        var t = new Tegel();
        // Flag byte 1 gives back the original gzip bytes without the flag.
        if (b[0] == 1) { t.raw = Arrays.copyOfRange(b, 1, b.length); return t; }
        var i = new DataInputStream(new ByteArrayInputStream(inflate(b, 1)));
        t.heeftVersie = i.readBoolean(); t.versie = i.readInt();
        t.sx = i.readInt(); t.sy = i.readInt(); t.sz = i.readInt();
        int np = i.readInt();
        // Palette entries are the same array objects held in p.staten.
        for (int k = 0; k < np; k++) t.palet.add(p.staten.get(i.readInt()));
        int y0 = i.readInt(), ny = i.readInt();
        boolean breed = i.readBoolean();
        int laag = t.sx * t.sz;
        // Layers outside y0..y0+ny-1 were not stored and stay 0, meaning empty.
        t.rooster = new int[t.sx*t.sy*t.sz];
        int van = y0 * laag, tot = van + ny * laag;
        // Wide cells are read as unsigned shorts; narrow ones are masked with 0xFF, undoing
        // writeByte's truncation.
        if (breed) for (int k = van; k < tot; k++) t.rooster[k] = i.readUnsignedShort();
        else { byte[] rij = new byte[tot - van]; i.readFully(rij); for (int k = 0; k < rij.length; k++) t.rooster[van+k] = rij[k] & 0xFF; }
        int nbe = i.readInt();
        for (int k = 0; k < nbe; k++) { int ix = i.readInt(); byte[] c = new byte[i.readInt()]; i.readFully(c); t.be.put(ix, c); }
        int ne = i.readInt();
        // -1 leaves entiteiten null, matching a source without an entities key.
        if (ne >= 0) { t.entiteiten = new byte[ne]; i.readFully(t.entiteiten); }
        return t;
    }

    // ==== inpakken ====

    private record Invoer(String naam, File f) { }

    /** De invoer voor de pak- en controleer-bewerkingen. Zonder "alles" elk t_x_z.nbt-bestand direct in
     *  de map, op coördinaten gesorteerd. Met "alles" elke .nbt in de hele boom, op relatieve naam
     *  gesorteerd, behalve wat onder de optionele map {@code behalve} valt. */
    private static List<Invoer> invoer(File map, boolean alles, String behalve) throws IOException {
        var l = new ArrayList<Invoer>();
        if (!alles) {
            // Strips the 4-character ".nbt" suffix, so names match the pack's name table.
            for (File f : tegelBestanden(map)) l.add(new Invoer(f.getName().substring(0, f.getName().length() - 4), f));
            return l;
        }
        Path wortel = map.toPath();
        // Files.walk goes into every subfolder; try-with-resources closes the stream.
        try (var st = Files.walk(wortel)) {
            st.filter(q -> Files.isRegularFile(q) && q.getFileName().toString().endsWith(".nbt")).forEach(q -> {
                // Separators become '/' so names and the exclusion test do not depend on the OS.
                String rel = wortel.relativize(q).toString().replace(File.separatorChar, '/');
                // The trailing "/" keeps "vadsrijk/tegels" from also excluding
                // "vadsrijk/tegels2/...".
                if (behalve != null && !behalve.isEmpty() && rel.startsWith(behalve + "/")) return;
                l.add(new Invoer(rel.substring(0, rel.length() - 4), q.toFile())); // zonder .nbt
            });
        }
        // A fixed input order fixes the state ids, the blob ids and the table order, so the same
        // tree gives the same pack.
        l.sort((a, b) -> a.naam().compareTo(b.naam()));
        return l;
    }

    private static List<File> tegelBestanden(File map) {
        // listFiles returns null if the folder cannot be listed, which becomes an empty list.
        File[] fs = map.listFiles((d, n) -> NAAM.matcher(n).matches());
        var l = new ArrayList<File>(fs == null ? List.of() : Arrays.asList(fs));
        // Sorts numerically by x, then by z, so t_-1_5 comes before t_0_-3.
        l.sort((a, b) -> { int[] x = coords(a), y = coords(b); return x[0] != y[0] ? Integer.compare(x[0], y[0]) : Integer.compare(x[1], y[1]); });
        return l;
    }

    private static int[] coords(File f) {
        var m = NAAM.matcher(f.getName());
        if (!m.matches()) throw new IllegalArgumentException(f.getName());
        return new int[]{ Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) };
    }

    /** Bytes als kaartsleutel, op inhoud vergeleken. */
    private static final class Sleutel {
        final byte[] b; final int h;
        Sleutel(byte[] b) { this.b = b; h = Arrays.hashCode(b); }
        @Override public boolean equals(Object o) { return o instanceof Sleutel s && s.h == h && Arrays.equals(s.b, b); }
        @Override public int hashCode() { return h; }
    }

    public static void pak(File map, File uit, boolean alles, String behalve) throws Exception {
        long t0 = System.currentTimeMillis();
        List<Invoer> in = invoer(map, alles, behalve);
        var fs = in.stream().map(Invoer::f).toList();
        // One core is left free and at most 8 threads are used: 4 cores give 3 threads, 16 give 8,
        // and 1 gives 1.
        int draden = Math.max(1, Math.min(8, Runtime.getRuntime().availableProcessors() - 1));
        var ex = Executors.newFixedThreadPool(draden);
        try {
            // Fase 1, alleen paletten, zodat elke staat een id krijgt voor er één blob is.
            var pal = new ArrayList<Future<List<byte[]>>>();
            // Raw tiles contribute no states. Each file is read and parsed again in phase 2.
            for (var f : fs) pal.add(ex.submit(() -> { Tegel t = leesNbt(Files.readAllBytes(f.toPath())); return t.raw != null ? List.<byte[]>of() : t.palet; }));
            var staatId = new LinkedHashMap<Sleutel, Integer>();
            var staten = new ArrayList<byte[]>();
            // Futures are taken in submission order on this thread only, so ids follow input order
            // and the first occurrence of each state wins.
            for (var fu : pal) for (byte[] s : fu.get()) staatId.computeIfAbsent(new Sleutel(s), k1 -> { staten.add(s); return staten.size()-1; });

            // Fase 2, alleen blobs: vertaal de paletten naar die id's en deflate ze.
            var blob = new ArrayList<Future<byte[]>>();
            for (var f : fs) blob.add(ex.submit(() -> {
                byte[] gz = Files.readAllBytes(f.toPath());
                Tegel t = leesNbt(gz);
                // Raw blob: flag byte 1 followed by the untouched gzip bytes.
                if (t.raw != null) { var r = new byte[gz.length + 1]; r[0] = 1; System.arraycopy(gz, 0, r, 1, gz.length); return r; }
                int[] ids = new int[t.palet.size()];
                // The lookup relies on phase 1 having read the same palette from the same file.
                for (int k = 0; k < ids.length; k++) ids[k] = staatId.get(new Sleutel(t.palet.get(k)));
                byte[] d = deflate(codeer(t, ids));
                // Flag byte 0 marks a deflated encoding; decodeer branches on it.
                byte[] r = new byte[d.length + 1]; r[0] = 0; System.arraycopy(d, 0, r, 1, d.length);
                return r;
            }));
            var blobId = new HashMap<Sleutel, Integer>();
            var blobs = new ArrayList<byte[]>();
            int[] index = new int[fs.size()];
            int rauw = 0; long ruw = 0;
            for (int i = 0; i < fs.size(); i++) {
                byte[] b = blob.get(i).get();
                if (b[0] == 1) rauw++;
                // Sums the source file sizes for the ratio in the report.
                ruw += fs.get(i).length();
                // Byte-equal blobs, flag included, share one id, so identical tiles are stored
                // once.
                index[i] = blobId.computeIfAbsent(new Sleutel(b), s1 -> { blobs.add(b); return blobs.size()-1; });
            }
            File ouder = uit.getParentFile();
            if (ouder != null) ouder.mkdirs();
            // Writing to a .tmp file and then moving it means uit is only replaced once the whole
            // pack is written.
            File tmp = new File(uit.getPath() + ".tmp");
            try (var o = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tmp), 65536))) {
                o.writeInt(MAGIE); o.writeInt(VERSIE);
                o.writeInt(staten.size());
                for (byte[] s : staten) { o.writeInt(s.length); o.write(s); }
                o.writeInt(blobs.size());
                for (byte[] b : blobs) { o.writeInt(b.length); o.write(b); }
                o.writeInt(fs.size());
                // Each input name is written with its blob id, in input order.
                for (int i = 0; i < fs.size(); i++) { o.writeUTF(in.get(i).naam()); o.writeInt(index[i]); }
            }
            Files.move(tmp.toPath(), uit.toPath(), StandardCopyOption.REPLACE_EXISTING);
            // Math.max(1, ...) avoids dividing by zero for an empty output file.
            System.out.printf("kaartPak: %d entries (%d unique, %d raw), %d states: %.1f MB -> %.2f MB (%.1fx) in %.1f s%n",
                    fs.size(), blobs.size(), rauw, staten.size(), ruw / 1e6, uit.length() / 1e6,
                    (double) ruw / Math.max(1, uit.length()), (System.currentTimeMillis() - t0) / 1000.0);
        } finally { ex.shutdownNow(); }
    }

    /** Vergelijkt elke .nbt met zijn inhoud in het pak en geeft het aantal gevonden verschillen. */
    public static int controleer(File map, File pakBestand, boolean alles, String behalve) throws Exception {
        long t0 = System.currentTimeMillis();
        Pak p;
        try (InputStream in = new FileInputStream(pakBestand)) { p = leesPak(in); }
        List<Invoer> fs = invoer(map, alles, behalve);
        int fout = 0;
        // A count mismatch adds one difference; pack names without a source file are only reported
        // through this count.
        if (fs.size() != p.namen.size()) { System.out.println("entry count differs: " + fs.size() + " .nbt vs " + p.namen.size() + " in the pack"); fout++; }
        var ex = Executors.newFixedThreadPool(Math.max(1, Math.min(8, Runtime.getRuntime().availableProcessors() - 1)));
        try {
            var r = new ArrayList<Future<String>>();
            for (Invoer iv : fs) {
                File f = iv.f();
                r.add(ex.submit(() -> {
                    Integer b = p.namen.get(iv.naam());
                    if (b == null) return iv.naam() + ": not in the pack";
                    byte[] gz = Files.readAllBytes(f.toPath());
                    // Both the source and the pack entry are parsed into Tegels so their fields
                    // can be compared.
                    Tegel a = leesNbt(gz), n = decodeer(p, b);
                    // Is een van beide rauw, dan zijn de bytes de test.
                    if (a.raw != null || n.raw != null) return Arrays.equals(gz, n.raw) ? null : f.getName() + ": raw bytes differ";
                    return verschil(a, n) == null ? null : f.getName() + ": " + verschil(a, n);
                }));
            }
            // Results are read in input order, so the output order is fixed.
            for (var fu : r) { var s = fu.get(); if (s != null) { System.out.println(s); fout++; } }
        } finally { ex.shutdownNow(); }
        System.out.printf("kaartPak controle: %d entries, %d differences (%.1f s)%n", fs.size(), fout, (System.currentTimeMillis() - t0) / 1000.0);
        return fout;
    }

    /** Het eerste verschil tussen twee ontlede tegels, of null als ze gelijk zijn. */
    static String verschil(Tegel a, Tegel b) {
        if (a.heeftVersie != b.heeftVersie || a.versie != b.versie) return "DataVersion";
        if (a.sx != b.sx || a.sy != b.sy || a.sz != b.sz) return "size";
        if (a.palet.size() != b.palet.size()) return "palette size";
        for (int k = 0; k < a.palet.size(); k++) if (!Arrays.equals(a.palet.get(k), b.palet.get(k))) return "palette entry " + k;
        if (!Arrays.equals(a.rooster, b.rooster)) return "blocks";
        if (a.be.size() != b.be.size()) return "block entity count";
        // With equal sizes, a key missing in b gives null and fails Arrays.equals, so the key sets
        // must match too.
        for (var e : a.be.entrySet()) if (!Arrays.equals(e.getValue(), b.be.get(e.getKey()))) return "block entity at index " + e.getKey();
        // Arrays.equals treats two null entity arrays as equal.
        if (!Arrays.equals(a.entiteiten, b.entiteiten)) return "entities";
        return null;
    }

    /**   KaartPak pak|controleer &lt;tegels-map&gt; &lt;kaart.gpak&gt;
     *    KaartPak pakAlles|controleerAlles &lt;structuren-map&gt; &lt;structuren.gpak&gt; [over te slaan map]
     *    KaartPak beide|controleerBeide &lt;structuren-map&gt; &lt;resources-map&gt;  (pakt of controleert
     *      kaart.gpak uit de tegels en structuren.gpak uit de rest) */
    public static void main(String[] args) throws Exception {
        // The exclusion folder comes only from a fourth argument.
        String behalve = args.length > 3 ? args[3] : null;
        if (args.length == 3 && (args[0].equals("beide") || args[0].equals("controleerBeide"))) {
            File st = new File(args[1]);
            // Tiles are read from vadsrijk/tegels under the structures folder.
            File tegels = new File(st, "vadsrijk/tegels");
            File kaart = new File(args[2], "data/guhs/vadsrijk/kaart.gpak");
            File rest = new File(args[2], "data/guhs/structuren.gpak");
            if (args[0].equals("beide")) {
                pak(tegels, kaart, false, null);                 // de tegels              -> data/guhs/vadsrijk/
                // Packs everything else, excluding the tile folder already packed into kaart.
                pak(st, rest, true, "vadsrijk/tegels");          // de rest, zonder tegels -> data/guhs/
            } else if (controleer(tegels, kaart, false, null) + controleer(st, rest, true, "vadsrijk/tegels") != 0) {
                System.exit(1);
            }
            return;
        }
        // pak and controleer need exactly 3 arguments; the Alles variants accept an optional
        // fourth.
        if (args.length == 3 && args[0].equals("pak")) pak(new File(args[1]), new File(args[2]), false, null);
        else if (args.length == 3 && args[0].equals("controleer")) { if (controleer(new File(args[1]), new File(args[2]), false, null) != 0) System.exit(1); }
        else if (args.length >= 3 && args[0].equals("pakAlles")) pak(new File(args[1]), new File(args[2]), true, behalve);
        else if (args.length >= 3 && args[0].equals("controleerAlles")) { if (controleer(new File(args[1]), new File(args[2]), true, behalve) != 0) System.exit(1); }
        else { System.err.println("usage: pak|controleer <tegels dir> <kaart.gpak>  or  pakAlles|controleerAlles <structure dir> <.gpak> [skip]"); System.exit(2); }
    }
}
