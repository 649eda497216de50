package ui.compat;

import support.BufferTable;

/**
 * Declares no members; all behavior comes from BufferTable.
 */
public final class ViewCompatAlpha extends BufferTable {
}
