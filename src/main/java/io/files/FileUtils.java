package io.files;

import android.content.Context;
import android.os.Build;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * File and stream helpers.
 */
public abstract class FileUtils {
    /**
     * The single zero-length result that readFully returns whenever length is 0.
     */
    private static final byte[] EMPTY_BYTES = new byte[0];

    /**
     * Copies until the input reports end of stream and returns the byte total. Neither stream is
     * flushed or closed. The count is a long, so totals above 2 GB do not overflow.
     */
    public static long copy(final InputStream input, final OutputStream output) throws IOException {
        int EOF = -1;
        byte[] buffer = new byte[8192];

        long count = 0;
        int b;
        while (EOF != (b = input.read(buffer))) {
            output.write(buffer, 0, b);
            count += b;
        }

        return count;
    }

    /**
     * Copies at most limit bytes. It also stops as soon as available() reports 0, which can happen
     * before end of stream, so the result may be below limit even when more data follows.
     */
    public static long copyLimited(final InputStream input, final OutputStream output, final long limit) throws IOException {
        byte[] buffer = new byte[8192];
        long count = 0;
        //while limit not reached and something to read
        while(count < limit && input.available() > 0) {
            int b;
            // Example: with limit 10000, once 8192 bytes are copied desired is 1808, so the next
            // read asks for at most 1808 bytes.
            final long desired = limit - count;
            if(desired > 8192)
                b = input.read(buffer, 0, 8192);
            else
                b = input.read(buffer, 0, (int)desired);
            count += b;
            output.write(buffer, 0, b);
        }

        return count;
    }

    /**
     * A missing source is silently ignored. A source that resolves to the same canonical path as
     * the target is also a no-op, so the copy never reads what it writes.
     */
    public static void copyDirectory(final File sourceDirectory, final File targetDirectory) throws IOException {
        if (!sourceDirectory.exists()) {
            return;
        }
        final String sourcePath = sourceDirectory.getCanonicalPath();
        final String targetPath = targetDirectory.getCanonicalPath();
        if (sourcePath.equals(targetPath)) {
            return;
        }
        // This check comes after the existence check, so only a source that exists but is not a
        // directory throws.
        if (!sourceDirectory.isDirectory()) {
            throw new IOException("Source '" + sourceDirectory + "' exists but is not a directory");
        }

        copyDirectoryRecursive(sourceDirectory, targetDirectory);
    }

    /**
     * Creates missing parent directories. An existing writable target is overwritten.
     */
    public static void copyFile(final File sourceFile, final File targetFile) throws IOException {
        if (!sourceFile.exists()) {
            throw new FileNotFoundException("Source '" + sourceFile + "' does not exist");
        }
        final File parent = targetFile.getParentFile();
        if (parent != null) {
            // mkdirs returns false when the directory already exists, so isDirectory decides
            // whether this is an error.
            if (!parent.mkdirs() && !parent.isDirectory()) {
                throw new IOException("Destination '" + parent + "' directory cannot be created");
            }
        }
        if (targetFile.exists() && !targetFile.canWrite()) {
            throw new IOException("Destination '" + targetFile + "' exists but is read-only");
        }

        doCopyFile(sourceFile, targetFile);
    }

    /**
     * Copies depth-first and creates target directories as needed. Existing files with the same
     * names are overwritten, and files found only in the target are left in place.
     */
    private static void copyDirectoryRecursive(File sourceDirectory, File targetDirectory) throws IOException {
        final File[] sourceFiles = sourceDirectory.listFiles();
        if (sourceFiles == null) {
            // null on an I/O error
            throw new IOException("Failed to list contents of " + sourceDirectory);
        }
        if (targetDirectory.exists()) {
            if (!targetDirectory.isDirectory()) {
                throw new IOException("Destination '" + targetDirectory + "' exists but is not a directory");
            }
        } else {
            if (!targetDirectory.mkdirs() && !targetDirectory.isDirectory()) {
                throw new IOException("Destination '" + targetDirectory + "' directory cannot be created");
            }
        }
        if (!targetDirectory.canWrite()) {
            throw new IOException("Destination '" + targetDirectory + "' cannot be written to");
        }

        for (final File sourceFile : sourceFiles) {
            // Each entry keeps its own name under the target directory.
            final File targetFile = new File(targetDirectory, sourceFile.getName());
            if (sourceFile.isDirectory()) {
                copyDirectoryRecursive(sourceFile, targetFile);
            } else {
                doCopyFile(sourceFile, targetFile);
            }
        }
    }

    /**
     * On API 26 and later, Files.copy replaces an existing target. The older path truncates the
     * target by opening it with append false.
     */
    private static void doCopyFile(final File sourceFile, final File targetFile) throws IOException {
        if (targetFile.exists() && targetFile.isDirectory()) {
            throw new IOException("Destination '" + targetFile + "' exists but is a directory");
        }
        if (Build.VERSION.SDK_INT >= 26) {
            Files.copy(sourceFile.toPath(), targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } else {
            try (InputStream fis = openInputStream(sourceFile)) {
                try (OutputStream fos = openOutputStream(targetFile, false)) {
                    final byte[] buffer = new byte[8192];
                    int n;
                    // With a non-empty buffer, read returns at least one byte or -1, so "> 0" ends
                    // the loop only at end of stream.
                    while ((n = fis.read(buffer)) > 0) {
                        fos.write(buffer, 0, n);
                    }
                }
            }
        }
    }

    /**
     * Returns null for null input and "" when there is no extension. Otherwise it returns the text
     * after the last dot, so "a/b.tar.gz" gives "gz".
     */
    public static String getExtension(String filename) {
        if (filename == null) {
            return null;
        } else {
            int index = indexOfExtension(filename);
            return index == -1 ? "" : filename.substring(index + 1);
        }
    }

    /**
     * Only '/' counts as a separator. Example: in "dir.v1/file" the
     * dot is at 3 and the slash at 6, so the result is -1. With neither character present, both
     * positions are -1 and the result is -1.
     */
    public static int indexOfExtension(String filename) {
        if (filename == null) {
            return -1;
        } else {
            int extensionPos = filename.lastIndexOf('.');
            // a dot before the last '/' belongs to a directory name
            return filename.lastIndexOf('/') <= extensionPos ? extensionPos : -1;
        }
    }

    /**
     * The insets for the combined type mask become the view's margins. Views whose layout params
     * do not support margins are left unchanged. The listener always returns WindowInsetsCompat.CONSUMED, not the insets
     * it received.
     */
    public static void applyWindowInsetMargins(final View view) {
        ViewCompat.setOnApplyWindowInsetsListener(view, new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                final Insets systemBarInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout() | WindowInsetsCompat.Type.ime());
                final ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
                if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                    final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) layoutParams;
                    // The Insets fields left, top, right and bottom are assigned to the margins of the same names, in
                    // that order.
                    params.leftMargin = systemBarInsets.left;
                    params.topMargin = systemBarInsets.top;
                    params.rightMargin = systemBarInsets.right;
                    params.bottomMargin = systemBarInsets.bottom;
                    v.setLayoutParams(params);
                }
                return WindowInsetsCompat.CONSUMED;
            }
        });
    }

    /**
     * A null context gives false without calling GoogleApiAvailability. Otherwise the result is true only when the
     * call returns ConnectionResult.SUCCESS.
     */
    public static boolean isPlayServicesAvailable(Context context)
    {
        return context != null && GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    /**
     * Opens {@link FileInputStream} for the specified file, providing better
     * error messages than simply calling <code>new FileInputStream(file)</code>.
     * <p>
     * At the end of the method either the stream will be successfully opened,
     * or an exception will have been thrown.
     * <p>
     * An exception is thrown if the file does not exist.
     * An exception is thrown if the file object exists but is a directory.
     * An exception is thrown if the file exists but cannot be read.
     *
     * @param file  the file to open for input, must not be {@code null}
     * @return a new {@link FileInputStream} for the specified file
     * @throws FileNotFoundException if the file does not exist
     * @throws IOException if the file object is a directory
     * @throws IOException if the file cannot be read
     */
    public static FileInputStream openInputStream(final File file) throws IOException {
        if (!file.exists()) {
            throw new FileNotFoundException("File '" + file + "' does not exist");
        }
        if (file.isDirectory()) {
            throw new IOException("File '" + file + "' exists but is a directory");
        }
        if (!file.canRead()) {
            throw new IOException("File '" + file + "' cannot be read");
        }
        return new FileInputStream(file);
    }

    /**
     * Opens {@link FileOutputStream} for the specified file, checking and
     * creating the parent directory if it does not exist.
     * <p>
     * At the end of the method either the stream will be successfully opened,
     * or an exception will have been thrown.
     * <p>
     * The parent directory will be created if it does not exist.
     * The file will be created if it does not exist.
     * An exception is thrown if the file object exists but is a directory.
     * An exception is thrown if the file exists but cannot be written to.
     * An exception is thrown if the parent directory cannot be created.
     *
     * @param file  the file to open for output, must not be {@code null}
     * @param append if {@code true}, then bytes will be added to the
     * end of the file rather than overwriting
     * @return a new {@link FileOutputStream} for the specified file
     * @throws IOException if the file object is a directory
     * @throws IOException if the file cannot be written to
     * @throws IOException if a parent directory needs creating but that fails
     */
    public static FileOutputStream openOutputStream(final File file, final boolean append) throws IOException {
        if (file.exists()) {
            if (file.isDirectory()) {
                throw new IOException("File '" + file + "' exists but is a directory");
            }
            if (!file.canWrite()) {
                throw new IOException("File '" + file + "' cannot be written to");
            }
        } else {
            final File parent = file.getParentFile();
            if (parent != null && !parent.mkdirs() && !parent.isDirectory()) {
                throw new IOException("Directory '" + parent + "' could not be created");
            }
        }
        return new FileOutputStream(file, append);
    }

    /**
     * read file to byte[]
     * @param file file
     * @return file's bytes
     * @throws IOException if I/O error
     */
    public static byte[] readFileToBytes(File file) throws IOException {
        try(InputStream input = openInputStream(file)) {
            final long fileLength = file.length();
            // A Java byte array cannot hold more than Integer.MAX_VALUE bytes.
            if (fileLength > Integer.MAX_VALUE) {
                throw new IllegalArgumentException("File size cannot be greater than Integer max value: " + fileLength);
            }
            // A length of 0 can mean an empty file or a size the system does not report, so that
            // case reads to end of stream. Otherwise exactly fileLength bytes are read, and a file
            // that turns out shorter throws.
            return fileLength > 0 ? readFully(input, (int) fileLength) : readStreamToBytes(input);
        }
    }

    /**
     * read File to String
     *
     * @param file file
     * @param charsetName file charset
     * @return file's text
     * @throws IOException if I/O error
     */
    public static String readFileToString(File file, Charset charsetName)
            throws IOException {
        // The stream is closed here, because readStreamToString never closes it.
        try(InputStream input = openInputStream(file)) {
            return readStreamToString(input, charsetName);
        }
    }

    /**
     * read input stream to byte[]
     * @param input input stream
     * @return stream's bytes
     * @throws IOException if I/O error
     */
    public static byte[] readStreamToBytes(InputStream input) throws IOException {
        // Reads until end of stream. The input is not closed.
        try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            copy(input, output);
            return output.toByteArray();
        }
    }

    /**
     * Returns exactly length bytes or throws. A negative length throws IllegalArgumentException,
     * and end of stream before length throws IOException. Bytes after length are left unread.
     */
    public static byte[] readFully(InputStream input, int length) throws IOException {
        if (length < 0) {
            throw new IllegalArgumentException("Size must be equal or greater than zero: " + length);
        }
        if (length == 0) {
            return EMPTY_BYTES;
        }

        final byte[] buffer = new byte[length];
        int current;
        int read;
        // read may return fewer bytes than asked, so the loop continues. For example, length 10
        // read as 6 and then 4 ends with current at 10.
        for (current = 0; current < length; current += read) {
            read = input.read(buffer, current, length - current);
            if (read == -1) {
                break;
            }
        }
        if (current != length) {
            throw new IOException("Unexpected read size. current: " + current + ", expected: " + length);
        }
        return buffer;
    }

    /**
     * read input stream to String
     *
     * @param input input stream
     * @param inputCharset input charset
     * @return stream's string
     * @throws IOException if I/O error
     */
    public static String readStreamToString(InputStream input, Charset inputCharset) throws IOException {
        // The reader wraps input and is never closed, so the caller still owns input.
        BufferedReader reader = new BufferedReader(new InputStreamReader(input, inputCharset));
        // skip a byte order mark if present: the reader decodes the mark's bytes (EF BB BF,
        // FE FF or FF FE) to the one character U+FEFF
        if (StandardCharsets.UTF_8.equals(inputCharset) || StandardCharsets.UTF_16BE.equals(inputCharset)
                || StandardCharsets.UTF_16LE.equals(inputCharset)) {
            reader.mark(1);
            if (reader.read() != 0xFEFF) {
                reader.reset();
            }
        }

        StringBuilder text = new StringBuilder();
        String line;
        // readLine drops "\r\n", "\n" and "\r", so every line ends with '\n' in the result,
        // including a last line that had none. An empty stream gives "".
        while ((line = reader.readLine()) != null) {
            text.append(line).append('\n');
        }
        return text.toString();
    }

    /**
     * write String to stream
     *
     * @param stream output stream
     * @param data String
     * @throws IOException if I/O error
     */
    public static void writeString(String data, OutputStream stream, Charset charset) throws IOException {
        // Null data writes nothing. The stream is neither flushed nor closed.
        if (data != null)
            stream.write(data.getBytes(charset));
    }

    /**
     * decode a Base64 String into a file
     * @param file file
     * @param data base64 string
     * @param buf base64 block size
     * @throws IOException if I/O error
     */
    public static void writeBase64File(File file, String data, int buf) throws IOException {
        try(OutputStream output = openOutputStream(file, false)) {
            writeBase64Stream(output, data, buf);
        }
    }

    /**
     * decode a Base64 String into a stream
     * @param output output stream
     * @param data base64 string
     * @param buf base64 block size
     * @throws IOException if I/O error
     */
    public static void writeBase64Stream(OutputStream output, String data, int buf) throws IOException {
        // Each slice of buf bytes is decoded on its own. buf must be positive, since 0 never
        // advances i. For slices to line up, it should also be a multiple of 4 when the text has
        // no line breaks. Example: 10 encoded bytes with buf 4 give slices of 4, 4 and 2 bytes.
        final byte[] encoded = data.getBytes();
        for(int i=0; i<encoded.length; i+=buf) {
            final byte[] bytes = Base64.decode(encoded, i, Math.min(encoded.length - i, buf), Base64.DEFAULT);
            output.write(bytes, 0, bytes.length);
        }
    }

    /**
     * write a String to a file using charset specified, creating parent directories if necessary
     *
     * @param file the file to write
     * @param data String
     * @param charset charset to use
     * @throws IOException if I/O error
     */
    public static void writeStringToFile(File file, String data, Charset charset, boolean writeUTF8BOM)
            throws IOException {
        // Truncates an existing file. Missing parent directories are created by openOutputStream.
        try(OutputStream output = openOutputStream(file, false)) {
            writeStringWithBom(output, data, charset, writeUTF8BOM);
        }
    }

    /**
     * write a String to stream using charset specified, preceded by a byte order mark
     *
     * @param output the stream to write
     * @param data String
     * @param charset charset to use
     * @throws IOException if I/O error
     */
    public static void writeStringWithBom(OutputStream output, String data, Charset charset, boolean writeUTF8BOM)
            throws IOException {
        // The flag controls only the UTF-8 mark. UTF-16BE and UTF-16LE always get their two-byte
        // mark, and other charsets get none.
        if (writeUTF8BOM && StandardCharsets.UTF_8.equals(charset)) {
            output.write(0xEF);
            output.write(0xBB);
            output.write(0xBF);
        } else if (StandardCharsets.UTF_16BE.equals(charset)) {
            output.write(0xFE);
            output.write(0xFF);
        } else if (StandardCharsets.UTF_16LE.equals(charset)) {
            output.write(0xFF);
            output.write(0xFE);
        }

        // The text is written after the mark. With null data, only the mark is written.
        writeString(data, output, charset);
    }
}
