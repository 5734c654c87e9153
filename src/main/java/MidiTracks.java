public final class MidiTracks {

    /**
     * Callers index this array by track number, so reordering entries changes which music each
     * index plays.
     */
    public static final String[] tracks = {
        // Indice 0: action
        "/action.mid",

        // Indice 1: boss
        "/boss.mid",

        // Indice 2: sad
        "/sad.mid",

        // Indice 3: cutscene
        "/cutscene.mid",

        // Indice 4: defeat
        "/defeat.mid",

        // Indice 5: miniboss
        "/miniboss.mid",

        // Indice 6: theme
        "/theme.mid",

        // Indice 7: victory
        "/victory.mid",
        ""
    };
}
