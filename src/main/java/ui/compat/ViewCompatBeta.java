package ui.compat;

import support.BufferTable;

/**
 * Declares no members; EmojiInputConnection casts metadata tables to this type.
 */
public final class ViewCompatBeta extends BufferTable {
}
