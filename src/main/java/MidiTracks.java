public final class MidiTracks {

    /**
     * Callers index this array by track number, so reordering entries changes which music each
     * index plays.
     */
    public static final String[] tracks = {
        // Track 0: action
        "/action.mid",

        // Track 1: boss
        "/boss.mid",

        // Track 2: sad
        "/sad.mid",

        // Track 3: cutscene
        "/cutscene.mid",

        // Track 4: defeat
        "/defeat.mid",

        // Track 5: miniboss
        "/miniboss.mid",

        // Track 6: theme
        "/theme.mid",

        // Track 7: victory
        "/victory.mid",
        ""
    };
}
