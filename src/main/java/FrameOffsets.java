public final class FrameOffsets {
    /**
     * Six rows of four offsets, ascending within and across rows.
     */
    public static int[][] levels = {{0, 4, 6, 8}, {10, 15, 17, 19}, {21, 28, 30, 32}, {37, 39, 41, 43}, {45, 51, 53, 55}, {57, 61, 63, 65}};
}
