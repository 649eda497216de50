package ui.compat;

import androidx.emoji2.text.flatbuffer.Table;

/**
 * Declares no members; all behavior comes from Table.
 */
public final class ViewCompatAlpha extends Table {
}
