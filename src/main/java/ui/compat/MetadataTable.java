/*
 * Extends the flatbuffer Table with public buffer, position and vtable fields that callers set and
 * read directly.
 */
package ui.compat;

import androidx.emoji2.text.flatbuffer.Table;

import java.nio.ByteBuffer;

/**
 * The emoji metadata table VpnHelper.readMetadata returns: its buffer, root position and vtable.
 */
public final class MetadataTable extends Table {
    public ByteBuffer buffer;
    public int position;
    public int vtableStart;
    public int vtableSize;
}
