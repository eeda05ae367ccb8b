/*
 * Tests the file operations the page calls through the bridge. Most of them reply with a JSON
 * string: "{}" or an object with a "contents" field on success, and an object with a numeric
 * "status", sometimes with a "message", on failure. Paths starting with "~/" land inside the
 * activity's files folder, which the helpers read directly to check what reached disk. The tests
 * cover encodings and byte order marks, the read size limit, making folders, listings, copy, move
 * and remove, symbolic links, in-file search and git object hashes.
 */
package io.talnetor.editor;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class FileBridgeTest extends EditorHarness {

    /**
     * Throws JSONException when the reply is a status object without contents, and that exception
     * fails the test.
     */
    private static String contents(String json) throws Exception {
        return new JSONObject(json).getString("contents");
    }

    /**
     * Reads the bytes on disk directly, with none of the bridge's decoding.
     */
    private byte[] bytes(String name) throws Exception {
        return Files.readAllBytes(new File(files, name).toPath());
    }

    /**
     * Order-free view of a JSON array reply; duplicate entries collapse.
     */
    private static Set<String> set(String jsonArray) throws Exception {
        JSONArray array = new JSONArray(jsonArray);
        Set<String> items = new HashSet<>();
        for (int i = 0; i < array.length(); i++) {
            items.add(array.getString(i));
        }
        return items;
    }

    @Test
    public void writesAndReadsInEachEncoding() throws Exception {
        // The home folder is reported with a trailing slash.
        assertEquals(files.getPath() + "/", bridge.getDirectory());

        // Folder t did not exist, so writing makes the missing parent folders.
        assertEquals("{}", bridge.write("~/t/plain.txt", "añb", "utf8", false, false));
        // Reading appends a newline. latin.txt below holds a single byte on disk, so the extra
        // "\n" comes from reading and not from writing.
        assertEquals("añb\n", contents(bridge.readFile("~/t/plain.txt", "utf8", false)));

        // UTF-16 always carries its byte order mark, which reading drops again.
        bridge.write("~/le.txt", "añb", "utf16le", false, false);
        // Two mark bytes plus two bytes per character make eight bytes for the three characters.
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xFE, 'a', 0, (byte) 0xF1, 0, 'b', 0}, bytes("le.txt"));
        assertEquals("añb\n", contents(bridge.readFile("~/le.txt", "utf16le", false)));
        // Encoding names are accepted in more than one spelling: "utf-16be" to write, "utf16be" to
        // read.
        bridge.write("~/be.txt", "añb", "utf-16be", false, false);
        assertArrayEquals(new byte[]{(byte) 0xFE, (byte) 0xFF, 0, 'a', 0, (byte) 0xF1, 0, 'b'}, bytes("be.txt"));
        assertEquals("añb\n", contents(bridge.readFile("~/be.txt", "utf16be", false)));

        // The fourth argument asks for a byte order mark even in UTF-8, and reading with "utf-8"
        // drops it.
        bridge.write("~/bom.txt", "x", "utf8", true, false);
        assertArrayEquals(new byte[]{(byte) 0xEF, (byte) 0xBB, (byte) 0xBF, 'x'}, bytes("bom.txt"));
        assertEquals("x\n", contents(bridge.readFile("~/bom.txt", "utf-8", false)));

        // Latin-1 stores é as one byte, where UTF-8 would need two.
        bridge.write("~/latin.txt", "é", "latin1", false, false);
        assertArrayEquals(new byte[]{(byte) 0xE9}, bytes("latin.txt"));
        assertEquals("é\n", contents(bridge.readFile("~/latin.txt", "latin1", false)));

        // Base64 is decoded block by block; any other encoding reads as base64.
        String data = java.util.Base64.getEncoder().encodeToString(new byte[300000]);
        bridge.write("~/zeros.bin", data, "base64", false, false);
        assertEquals(300000, bytes("zeros.bin").length);
        // A base64 read gets no trailing newline, so the reply equals the written string exactly.
        assertEquals(data, contents(bridge.readFile("~/zeros.bin", "binary", false)));

        // A new file asked to be executable is executable once written.
        bridge.write("~/run.sh", "echo", "utf8", false, true);
        assertTrue(new File(files, "run.sh").canExecute());
    }

    @Test
    public void largeFilesAreRefusedUnlessAskedAndErrorsComeAsStatus() throws Exception {
        // Written straight to disk, 512001 zero bytes, which the plain read refuses.
        Files.write(new File(files, "big.txt").toPath(), new byte[512001]);
        JSONObject refused = new JSONObject(bridge.readFile("~/big.txt", "utf8", false));
        assertEquals(100314, refused.getInt("status"));
        assertEquals("maxSize exceeded", refused.getString("message"));
        // Passing true lifts the limit. Each zero byte decodes to one character, and the read adds
        // its newline, giving 512001 + 1.
        assertEquals(512001 + 1, contents(bridge.readFile("~/big.txt", "utf8", true)).length());

        // A missing source gives status 2 for read, copy and move alike, and mkdirp through an
        // existing file gives 20.
        assertEquals(2, new JSONObject(bridge.readFile("~/none.txt", "utf8", false)).getInt("status"));
        assertEquals(2, new JSONObject(bridge.copy("~/none.txt", "~/other.txt", false)).getInt("status"));
        assertEquals(2, new JSONObject(bridge.mv("~/none.txt", "~/other.txt", false)).getInt("status"));
        assertEquals(20, new JSONObject(bridge.mkdirp("~/big.txt/sub")).getInt("status"));
    }

    @Test
    public void managesTheProjectTree() throws Exception {
        // mkdir reports true when it made the folder and false when it already existed, not an
        // error status.
        assertEquals("{\"contents\":true}", bridge.mkdir("~/p"));
        assertEquals("{\"contents\":false}", bridge.mkdir("~/p"));
        assertEquals("{\"contents\":true}", bridge.mkdirp("~/p/q/r"));
        bridge.write("~/p/a.txt", "a", "utf8", false, false);
        bridge.write("~/p/q/b.js", "b", "utf8", false, false);
        bridge.write("~/p/node_modules/c.js", "c", "utf8", false, false);

        // With the second argument true only folders are listed, with the third true only files,
        // and with both false everything.
        assertEquals(new HashSet<>(Arrays.asList("a.txt", "q", "node_modules")), set(bridge.readdir("~/p", false, false)));
        assertEquals(new HashSet<>(Arrays.asList("q", "node_modules")), set(bridge.readdir("~/p", true, false)));
        assertEquals(new HashSet<>(Arrays.asList("a.txt")), set(bridge.readdir("~/p", false, true)));

        // Deep listing: folders then files, the ignore list left out, then a path pattern and a limit.
        JSONArray deep = new JSONArray(bridge.readdirDeep("~/p", true, true, "node_modules", "", 0));
        assertEquals("~/p/q", deep.getString(0));
        assertEquals(new HashSet<>(Arrays.asList("~/p/q", "~/p/q/r", "~/p/a.txt", "~/p/q/b.js")), set(deep.toString()));
        // The pattern is a regex over the entries; only b.js ends in .js once node_modules is
        // ignored.
        assertEquals(new HashSet<>(Arrays.asList("~/p/q/b.js")), set(bridge.readdirDeep("~/p", true, false, "node_modules", "\\.js$", 0)));
        // A limit of 2 caps the reply at two entries, and null ignore and pattern values are
        // accepted.
        assertEquals(2, new JSONArray(bridge.readdirDeep("~/p", true, true, null, null, 2)).length());

        // copy and mv report whether the source was a file or a folder; q2/b.js shows that copying
        // a folder includes its contents.
        assertEquals("{\"contents\":\"file\"}", bridge.copy("~/p/a.txt", "~/p/a2.txt", false));
        assertEquals("{\"contents\":\"folder\"}", bridge.copy("~/p/q", "~/p/q2", false));
        assertTrue(bridge.exists("~/p/q2/b.js"));

        // Moving into ~/p/moved creates that missing folder.
        assertEquals("{\"contents\":\"file\"}", bridge.mv("~/p/a2.txt", "~/p/moved/a3.txt", false));
        assertFalse(bridge.exists("~/p/a2.txt"));
        assertEquals("a\n", contents(bridge.readFile("~/p/moved/a3.txt", "utf8", false)));
        assertEquals("{\"contents\":\"folder\"}", bridge.mv("~/p/q2", "~/p/q3", false));
        assertTrue(bridge.exists("~/p/q3/b.js"));

        // remove deletes a folder with its contents, and removing a path that is already gone
        // still returns "{}".
        assertEquals("{}", bridge.remove("~/p/q3"));
        assertEquals("{}", bridge.remove("~/p/a.txt"));
        assertEquals("{}", bridge.remove("~/p/a.txt"));
        assertFalse(bridge.exists("~/p/q3"));
        // Checked on disk too, not only through the bridge.
        assertFalse(new File(files, "p/a.txt").exists());
    }

    @Test
    public void linksAndStats() throws Exception {
        bridge.write("~/target.txt", "12345", "utf8", false, false);
        // The link name here is an absolute path, while the target uses the ~/ form.
        String link = new File(files, "link.txt").getPath();

        assertEquals("{}", bridge.writelink("~/target.txt", link));
        // readlink replies with the target as an absolute path under the files folder.
        assertEquals(new File(files, "target.txt").getPath(), contents(bridge.readlink("~/link.txt")));
        // Size 5 is the five bytes of "12345", with no newline written.
        assertEquals(5, new JSONObject(bridge.lstat("~/target.txt")).getInt("size"));
        // readlink on a regular file gives status 22, and writing a link over an existing name
        // gives 17.
        assertEquals(22, new JSONObject(bridge.readlink("~/target.txt")).getInt("status"));
        assertEquals(17, new JSONObject(bridge.writelink("~/target.txt", link)).getInt("status"));

        // A link name under the home prefix is made in the files folder.
        assertEquals("{}", bridge.writelink("~/target.txt", "~/home-link.txt"));
        assertEquals(new File(files, "target.txt").getPath(), contents(bridge.readlink("~/home-link.txt")));
    }

    @Test
    public void removingLinksLeavesWhatTheyPointTo() throws Exception {
        // Sets up a link inside tree that points out of it, a dangling link to ~/gone which never
        // exists, and a top-level link to the outside folder.
        bridge.write("~/outside/keep.txt", "keep", "utf8", false, false);
        bridge.write("~/tree/a.txt", "a", "utf8", false, false);
        bridge.writelink("~/outside", "~/tree/to-outside");
        bridge.writelink("~/gone", "~/tree/broken");
        bridge.writelink("~/outside", "~/folder-link");

        // Removing the tree deletes both links inside it without following the one that points
        // into outside.
        assertEquals("{}", bridge.remove("~/tree"));
        assertFalse(new File(files, "tree").exists());
        assertEquals("{}", bridge.remove("~/folder-link"));
        // The link itself is gone, not just unreachable.
        assertFalse(Files.isSymbolicLink(new File(files, "folder-link").toPath()));
        assertTrue(bridge.exists("~/outside/keep.txt"));
    }

    @Test
    public void findsInFileWithTheSearchOptions() throws Exception {
        bridge.write("~/find.txt", "Hello world\n  say hello World\nxhello a.b\n", "utf8", false, false);

        // Three flags follow the query, result cap and context. All false matches "Hello", "hello"
        // and the "hello" inside "xhello", which makes 3.
        JSONArray all = new JSONArray(bridge.findInFile("~/find.txt", "hello", 10, 0, false, false, false));
        assertEquals(3, all.length());
        JSONObject second = all.getJSONObject(1);
        // Rows count from zero, so row 1 is the second line. Column 6 counts its two leading
        // spaces, while the reported line is trimmed, so the match starts at 4 in "say hello
        // World".
        assertEquals(1, second.getJSONObject("start").getInt("row"));
        assertEquals(6, second.getJSONObject("start").getInt("column"));
        assertEquals("say hello World", second.getString("line"));
        assertEquals(4, second.getJSONObject("match").getInt("start"));
        assertEquals("~/find.txt", second.getString("path"));

        // The first flag makes case count, leaving the two lowercase hits. The third keeps whole
        // words only, dropping "xhello" to leave 2.
        assertEquals(2, new JSONArray(bridge.findInFile("~/find.txt", "hello", 10, 0, true, false, false)).length());
        assertEquals(2, new JSONArray(bridge.findInFile("~/find.txt", "hello", 10, 0, false, false, true)).length());
        // A result cap of 1 stops after the first hit.
        assertEquals(1, new JSONArray(bridge.findInFile("~/find.txt", "hello", 1, 0, false, false, false)).length());
        // Without the regex flag "a.b" is matched literally.
        assertEquals(1, new JSONArray(bridge.findInFile("~/find.txt", "a.b", 10, 0, false, false, false)).length());
        // With the regex flag "h[a-z]+o" matches case-insensitively on all three lines.
        assertEquals(3, new JSONArray(bridge.findInFile("~/find.txt", "h[a-z]+o", 10, 0, false, true, false)).length());
        // A short context trims the line around the match.
        assertEquals("lo World", new JSONArray(bridge.findInFile("~/find.txt", "World", 10, 8, true, false, false))
                .getJSONObject(0).getString("line"));

        // With the regex flag, an unbalanced "(" gives a status-1 object instead of an array.
        JSONObject bad = new JSONObject(bridge.findInFile("~/find.txt", "(", 10, 0, false, true, false));
        assertEquals(1, bad.getInt("status"));
        assertTrue(bad.getString("message").startsWith("Invalid regex pattern"));
    }

    @Test
    public void gitHashObjectHashesTheTypedHeaderAndContent() throws Exception {
        // Git hashes "blob 5", a NUL byte, then the five bytes of "hello".
        Files.write(new File(files, "h.txt").toPath(), "hello".getBytes(StandardCharsets.UTF_8));

        // The same as `printf hello | git hash-object --stdin`.
        assertEquals("b6fc4c620b67d95f953a5c1c1230aaab5db5a1b0", contents(bridge.gitHashObject("blob", "~/h.txt")));
    }
}
