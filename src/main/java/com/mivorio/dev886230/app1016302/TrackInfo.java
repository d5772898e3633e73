/*
 * Plain holder of three tag strings, filled by assigning its fields directly.
 */
package com.mivorio.dev886230.app1016302;

/** A file's tags for the track-info dialog; a tag the file lacks is null. */
class TrackInfo {
    String artist;
    String album;
    String year;
}
