package app.tile;

/**
 * IntrepidTileService's companion, read before each tile refresh
 * (android.support.v4.media.session.b_2.O asks the system to refresh the tile).
 */
public final class TileServiceCompanion {
}
