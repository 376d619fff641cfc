/*
 * Tests FileDataSource on temporary files whose contents are known byte by byte. Each read result
 * is compared with the same slice taken straight from the file. Bad specs are expected to fail
 * with a FileDataSourceException carrying a reason code.
 */
package com.google.android.exoplayer2.upstream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileDataSourceTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private File file(int size) throws IOException {
        byte[] bytes = new byte[size];
        // For sizes up to 128 each byte equals its index, so the expected contents of any range
        // are just a copyOfRange of the file.
        for (int i = 0; i < size; i++) bytes[i] = (byte) i;
        File f = folder.newFile();
        Files.write(f.toPath(), bytes);
        return f;
    }

    /**
     * Reads through a 7-byte buffer until read returns -1, growing the result by n each time. A
     * 20-byte range therefore takes at least three reads, and the last one ends mid-buffer.
     */
    private static byte[] readAll(FileDataSource source) throws IOException {
        byte[] out = new byte[0];
        byte[] buffer = new byte[7];
        int n;
        while ((n = source.read(buffer, 0, buffer.length)) != -1) {
            out = Arrays.copyOf(out, out.length + n);
            System.arraycopy(buffer, 0, out, out.length - n, n);
        }
        return out;
    }

    @Test
    public void readsARangeOrTheRestOfTheFile() throws IOException {
        File f = file(100);
        byte[] all = Files.readAllBytes(f.toPath());

        FileDataSource source = new FileDataSource();
        // open returns the number of bytes it will deliver: 20 for a length of 20 starting at
        // position 10.
        assertEquals(20, source.open(new DataSpec(Uri.fromFile(f), 10, 20)));
        assertArrayEquals(Arrays.copyOfRange(all, 10, 30), readAll(source));
        source.close();
        // A second close must not throw.
        source.close();

        // A length of -1 reads to the end: 100 - 40 = 60 bytes. The same source opens again after
        // being closed.
        assertEquals(60, source.open(new DataSpec(Uri.fromFile(f), 40, -1)));
        assertArrayEquals(Arrays.copyOfRange(all, 40, 100), readAll(source));
        source.close();
    }

    @Test
    public void failuresCarryTheirReason() throws IOException {
        File f = file(100);
        File missing = new File(folder.getRoot(), "missing");
        // Three failures, each with its own reason code: a start past the end of the 100-byte
        // file, a missing file, and a file Uri carrying a query.
        assertReason(2008, new DataSpec(Uri.fromFile(f), 150, -1));
        assertReason(2005, new DataSpec(Uri.fromFile(missing), 0, -1));
        assertReason(1004, new DataSpec(Uri.parse("file://" + missing.getPath() + "?x=1"), 0, -1));
    }

    private static void assertReason(int reason, DataSpec spec) throws IOException {
        FileDataSource source = new FileDataSource();
        try {
            source.open(spec);
            fail("opened " + spec.uri);
        } catch (FileDataSource.FileDataSourceException e) {
            assertEquals(reason, e.reason);
        } finally {
            // close runs even after a failed open, so it must cope with a source that never
            // opened.
            source.close();
        }
    }
}
