/*
 * Provides page arithmetic for lists. Negative counts and indices are treated as 0 and a page size
 * below 1 as 1, so no division by zero is possible.
 */
package nl.qualero.guhs.feature.vadsrijk.menu;

public final class Paginas {

    private Paginas() {
    }

    public static int aantal(int aantal, int perPagina) {
        int per = Math.max(1, perPagina);
        // Rounds up and never returns fewer than one page; for example, 0 items gives 1 page and
        // 25 items at 10 per page give 3.
        return Math.max(1, (Math.max(0, aantal) + per - 1) / per);
    }

    public static int van(int index, int perPagina) {
        return Math.max(0, index) / Math.max(1, perPagina);
    }

    public static int klem(int pagina, int aantal, int perPagina) {
        return Math.max(0, Math.min(pagina, aantal(aantal, perPagina) - 1));
    }

    public static int eerste(int pagina, int perPagina) {
        return Math.max(0, pagina) * Math.max(1, perPagina);
    }

    public static int eind(int pagina, int aantal, int perPagina) {
        // Gives the exclusive end index, cut off at the item count.
        return Math.min(Math.max(0, aantal), eerste(pagina, perPagina) + Math.max(1, perPagina));
    }
}
