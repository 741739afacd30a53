package bravarix;

/**
 * Maps a line of a source version to a line of a target version.
 */
interface LineMapping {
    int map(int line);
}
