/*
 * Runs a background thread that turns a catalog download into a stream the caller reads through a
 * pipe while parsing continues. If the first significant byte is not '[', the input is copied
 * through unchanged up to a size cap. A top-level JSON array is instead rewritten as a header
 * line, then one line per batch of up to 400 entries holding only listed fields, then a closing
 * END line. Failures end the thread quietly, so a missing END line is the only sign of an
 * incomplete array.
 */
package app.jalsator.mobile;

import android.util.JsonReader;
import android.util.JsonToken;
import android.util.JsonWriter;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

final class MovieCatalog {
    /**
     * Entry keys copied to the output when their value is a string or number; any other key is
     * dropped, except category_ids, which gets its own array handling.
     */
    static final Set<String> fields = new HashSet<>(
            Arrays.asList("stream_id", "series_id", "id", "category_id",
                    "category_name", "name", "title", "container_extension",
                    "stream_icon", "cover", "poster", "movie_image", "logo",
                    "year", "releaseDate", "release_date", "releasedate",
                    "language", "audio_language", "lang", "tv_archive",
                    "tv_archive_duration"));

    /**
     * Returns the read end at once; the writer thread owns src and the pipe's write end and closes
     * both when it ends, which the reader sees as end of stream.
     */
    static InputStream compact(InputStream src, Runnable done) throws IOException {
        PipedInputStream input = new PipedInputStream(64 * 1024);
        PipedOutputStream output = new PipedOutputStream(input);
        new Thread(() -> {
            try (src;
                 PipedOutputStream out = output) {
                BufferedInputStream b = new BufferedInputStream(src, 32 * 1024);
                // The mark lets the sniffing below be undone, so both branches start again from
                // the first byte, byte-order mark included.
                b.mark(4096);
                int c = b.read();
                // Skips a UTF-8 byte-order mark, then up to 4000 bytes valued 0 to 32 (whitespace
                // and control bytes), to find the first significant character.
                if (c == 0xef && b.read() == 0xbb && b.read() == 0xbf) c = b.read();
                for (int i = 0; i < 4000 && c >= 0 && c <= 32; i++) c = b.read();
                b.reset();
                if (c != '[') {
                    byte[] buf = new byte[32 * 1024];
                    int r, total = 0;
                    while ((r = b.read(buf)) != -1) {
                        total += r;
                        // Once more than 24 MiB has been read, the exception abandons the copy and
                        // the reader gets a truncated stream.
                        if (total > 24 * 1024 * 1024) throw new IOException();
                        out.write(buf, 0, r);
                    }
                    return;
                }
                try (JsonReader in = new JsonReader(new InputStreamReader(b, "UTF-8"))) {
                    BufferedWriter w = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"), 32 * 1024);
                    in.beginArray();
                    w.write("SWARM17\n");
                    int movies = 0;
                    while (in.hasNext()) {
                        // Each batch line gets its own JsonWriter over the shared writer, and it
                        // is never closed, since closing it would close w and the pipe.
                        JsonWriter row = new JsonWriter(w);
                        row.beginArray();
                        // 1000 entries give lines of 400, 400 and 200 entries; the running count
                        // across batches aborts the whole stream past 250000 entries.
                        for (int i = 0; i < 400 && in.hasNext(); i++) {
                            if (++movies > 250000) throw new IOException();
                            // Non-object entries stay in place as null, so positions in each
                            // output line match the input array.
                            if (in.peek() != JsonToken.BEGIN_OBJECT) {
                                in.skipValue();
                                row.nullValue();
                                continue;
                            }
                            in.beginObject();
                            row.beginObject();
                            while (in.hasNext()) {
                                String name = in.nextName();
                                if (name.equals("category_ids") && in.peek() == JsonToken.BEGIN_ARRAY) {
                                    in.beginArray();
                                    row.name(name).beginArray();
                                    int ids = 0;
                                    while (in.hasNext()) {
                                        // ids counts every element, so only string or number items
                                        // among the first 128 are kept and all later elements are
                                        // skipped.
                                        if (++ids > 128 || (in.peek() != JsonToken.STRING && in.peek() != JsonToken.NUMBER)) {
                                            in.skipValue();
                                            continue;
                                        }
                                        row.value(in.nextString());
                                    }
                                    in.endArray();
                                    row.endArray();
                                } else if (fields.contains(name) && (in.peek() == JsonToken.STRING || in.peek() == JsonToken.NUMBER)) {
                                    // nextString also returns numbers as their literal text, so
                                    // numeric fields come out as JSON strings; values longer than
                                    // 2048 chars drop the field entirely.
                                    String value = in.nextString();
                                    if (value.length() <= 2048) row.name(name).value(value);
                                } else {
                                    in.skipValue();
                                }
                            }
                            in.endObject();
                            row.endObject();
                        }
                        row.endArray();
                        w.write('\n');
                        w.flush();
                    }
                    in.endArray();
                    // Content after the array counts as failure, so END is written only after a
                    // single complete array.
                    if (in.peek() != JsonToken.END_DOCUMENT) throw new IOException();
                    w.write("END\n");
                    w.flush();
                }
            } catch (IOException | RuntimeException ignored) {
            } finally {
                // Runs after success, after the passthrough return and after any swallowed failure
                // alike.
                done.run();
            }
        }, "SWARM-catalog").start();
        return input;
    }
}
