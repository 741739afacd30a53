/*
 * Tags merge-path entries as reached from the start or target side.
 */
package bravarix;

enum Direction {
    from,
    to;
}
