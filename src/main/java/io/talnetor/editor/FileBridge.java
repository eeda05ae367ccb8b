package io.talnetor.editor;

import android.content.Context;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;
import android.util.Base64;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import io.files.FileUtils;

public final class FileBridge {

    private final String rootPath;
    private final int rootLength;

    public FileBridge(Context context) {
        String path = context.getFilesDir().getAbsolutePath();
        if (path.endsWith("/")) {
            rootPath = path;
        } else {
            rootPath = path + "/";
        }
        rootLength = rootPath.length();
    }

    // Replaces the app files directory prefix with "~/".
    private String toTildePath(String absolute) {
        if (absolute.startsWith(rootPath)) {
            return "~/" + absolute.substring(rootLength);
        }
        return absolute;
    }

    public static String sha1Hex(byte[] data) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] hash = digest.digest(data);
            return toHex(hash);
        } catch (NoSuchAlgorithmException e) {
            System.err.println("SHA-1 algorithm is not available...");
            System.exit(2);
        }
        return null;
    }

    static String errorResponse(int status, String message) {
        JSONObject result = new JSONObject();
        try {
            result.put("status", status);
            result.put("message", message);
        } catch (JSONException ignored) {
        }
        return result.toString();
    }

    private static String statToJson(StructStat stat) {
        JSONObject result = new JSONObject();
        try {
            result.put("ino", stat.st_ino);
            result.put("st_ctime", stat.st_ctime);
            result.put("st_mtime", stat.st_mtime);
            result.put("st_atime", stat.st_atime);
            result.put("mode", stat.st_mode);
            result.put("size", stat.st_size);
        } catch (JSONException ignored) {
        }
        return result.toString();
    }

    public static boolean deleteContents(File directory) {
        File[] listed = directory.listFiles();
        if (listed == null) {
            return true;
        }
        for (File item : listed) {
            // A link is deleted itself, never what it points to.
            boolean link = isSymlink(item);
            if (!link && item.isDirectory() && !deleteDirectory(item)) {
                return false;
            }
            if ((link || item.isFile()) && !item.delete()) {
                return false;
            }
        }
        return true;
    }

    // Walks the tree; matching directories go to accumulator, matching files to result, until the limit is reached.
    private void collectFiles(File root, FileFilter filter, boolean includeDirs, boolean includeFiles,
            Pattern pathPattern, Integer limit, List<File> result, List<File> accumulator, boolean[] truncated) {
        if (limit != null && (result.size() + accumulator.size() >= limit)) {
            truncated[0] = true;
            return;
        }
        File[] entries = root.listFiles(filter);
        if (entries == null) {
            return;
        }
        for (File entry : entries) {
            if (limit != null && (result.size() + accumulator.size() >= limit)) {
                truncated[0] = true;
                return;
            }
            if (entry.isDirectory()) {
                String path = toTildePath(entry.getAbsolutePath());
                if (pathPattern == null || pathPattern.matcher(path).find()) {
                    if (includeDirs) accumulator.add(entry);
                    collectFiles(entry, filter, includeDirs, includeFiles, pathPattern, limit, result, accumulator, truncated);
                } else {
                    collectFiles(entry, filter, includeDirs, includeFiles, pathPattern, limit, result, accumulator, truncated);
                }
            } else if (includeFiles) {
                String path = toTildePath(entry.getAbsolutePath());
                if (pathPattern == null || pathPattern.matcher(path).find()) {
                    result.add(entry);
                }
            }
        }
    }

    public static String stringResponse(String value) {
        JSONObject result = new JSONObject();
        try {
            result.put("contents", value);
        } catch (JSONException ignored) {
        }
        return result.toString();
    }

    private static String booleanResponse(boolean value) {
        JSONObject result = new JSONObject();
        try {
            result.put("contents", value);
        } catch (JSONException ignored) {
        }
        return result.toString();
    }

    private static String toHex(byte[] input) {
        StringBuilder out = new StringBuilder();
        for (byte b : input) {
            for (int i = (b >>> 4) & 0xF, c = 0;; i = b & 0xF, c++) {
                out.append((char) (i + (i >= 0 && i <= 9 ? 48 : 87)));
                if (c >= 1) {
                    break;
                }
            }
        }
        return out.toString();
    }

    private static boolean isSymlink(File file) {
        try {
            return OsConstants.S_ISLNK(Os.lstat(file.getPath()).st_mode);
        } catch (ErrnoException error) {
            return false;
        }
    }

    public static boolean deleteDirectory(File directory) {
        if (!deleteContents(directory)) {
            return false;
        }
        return directory.delete();
    }

    private static void ensureDirectory(File directory) throws IOException {
        if (directory.exists()) {
            if (!directory.isDirectory()) {
                throw new IOException("File " + directory + " exists and is not a directory. Unable to create directory.");
            }
        } else {
            if (!directory.mkdirs() && !directory.isDirectory()) {
                throw new IOException("Unable to create directory " + directory);
            }
        }
    }

    // Computes the span of the line around a match, trimmed to the given context size.
    private static Range computeRange(String text, int matchStart, int matchLength, int contextSize) {
        if (contextSize == 0) {
            contextSize = 10000;
        }
        int beforeContextSize;
        if (contextSize > matchLength) {
            beforeContextSize = contextSize - matchLength;
        } else {
            beforeContextSize = 0;
        }
        int matchEnd = matchStart + matchLength;
        int beforeStart = Math.max(matchStart - beforeContextSize, 0);
        String before = text.substring(beforeStart, matchStart);
        int afterEnd = Math.min(matchEnd + beforeContextSize, text.length());
        String after = text.substring(matchEnd, afterEnd);
        String[] beforeLines = before.split("[\n\r]", -1);
        String beforeLine = beforeLines[beforeLines.length - 1];
        beforeLine = beforeLine.replaceAll("^\\s+", "");
        String[] afterLines = after.split("[\n\r]");
        String afterLine = (afterLines.length > 0) ? afterLines[0] : "";
        afterLine = afterLine.replaceAll("\\s+$", "");
        if (beforeLine.length() + afterLine.length() > beforeContextSize) {
            int indexShift = beforeContextSize / 2;
            if (beforeLine.length() > indexShift) {
                beforeLine = beforeLine.substring(Math.max(0, beforeLine.length() - indexShift));
            }
            afterLine = afterLine.substring(0, Math.min(afterLine.length(), beforeContextSize - beforeLine.length()));
        }
        return new Range(matchStart - beforeLine.length(), matchEnd + afterLine.length());
    }

    // Prefixes the data with a "<type> <length>\0" header.
    public static byte[] withHeader(String type, byte[] encoded) {
        byte[] header = (type + " " + encoded.length + "\u0000").getBytes(StandardCharsets.UTF_8);
        byte[] data = new byte[encoded.length + header.length];
        System.arraycopy(header, 0, data, 0, header.length);
        System.arraycopy(encoded, 0, data, header.length, encoded.length);
        return data;
    }

    private static Position positionAt(String text, int offset) {
        String inputToOffset = text.substring(0, offset);
        String[] rows = inputToOffset.split("\r\n|\r|\n", -1);
        int lastRowIndex = rows.length - 1;
        int column = rows[lastRowIndex].length();
        return new Position(lastRowIndex, column);
    }

    private static boolean isDirectoryPath(String path) {
        return new File(path).isDirectory();
    }

    private static boolean acceptEntry(boolean skipDirectories, boolean skipFiles, File file) {
        if (file.isDirectory()) {
            return !skipDirectories;
        }
        return !skipFiles;
    }

    private static boolean acceptFilter(Set<String> blacklist, boolean includeFiles, File file) {
        if (file.isDirectory()) {
            return blacklist == null || !blacklist.contains(file.getName());
        }
        return includeFiles;
    }

    private String filesToJson(Collection<File> files) {
        File[] all = new File[files.size()];
        files.toArray(all);
        return filesToJsonArray(all, true);
    }

    private String filesToJsonArray(File[] files, boolean absolutePaths) {
        if (files == null) return "[]";
        JSONArray result = new JSONArray();
        for (File file : files) {
            result.put(absolutePaths ? toTildePath(file.getAbsolutePath()) : file.getName());
        }
        return result.toString();
    }

    String readFile(String path, String encoding, boolean ignoreMaxSize) {
        try {
            File file = new File(resolvePath(path));
            if (!ignoreMaxSize && (file.length() > 512000L)) {
                return errorResponse(100314, "maxSize exceeded");
            }
            String enc = encoding;
            String result;
            if ("utf8".equalsIgnoreCase(enc) || "utf-8".equalsIgnoreCase(enc)) {
                result = FileUtils.readFileToString(file, StandardCharsets.UTF_8);
            } else if ("utf16le".equalsIgnoreCase(enc) || "utf-16le".equalsIgnoreCase(enc)) {
                result = FileUtils.readFileToString(file, StandardCharsets.UTF_16LE);
            } else if ("utf16be".equalsIgnoreCase(enc) || "utf-16be".equalsIgnoreCase(enc)) {
                result = FileUtils.readFileToString(file, StandardCharsets.UTF_16BE);
            } else if ("latin1".equalsIgnoreCase(enc)) {
                result = FileUtils.readFileToString(file, StandardCharsets.ISO_8859_1);
            } else {
                byte[] data = FileUtils.readFileToBytes(file);
                result = Base64.encodeToString(data, Base64.NO_WRAP);
            }
            return stringResponse(result);
        } catch (IOException error) {
            return errorResponse(OsConstants.ENOENT, error.getMessage());
        }
    }

    String listDirectory(String path, boolean ignoreFiles, boolean ignoreFolders) {
        File folder = new File(resolvePath(path));
        if (folder.isDirectory()) {
            File[] entries = folder.listFiles(entry -> acceptEntry(ignoreFolders, ignoreFiles, entry));
            return filesToJsonArray(entries, false);
        }
        return null;
    }

    String listFilesFiltered(String path, boolean includeFiles, boolean includeDirs, String excludeList,
            String directoryFilterPattern, Integer limit) {
        try {
            if ((limit != null) && (limit == 0)) return "[]";
            final Set<String> excludeSet = (excludeList != null) ? new HashSet<>(Arrays.asList(excludeList.split(":"))) : null;
            final Pattern pathPattern = (directoryFilterPattern != null && !directoryFilterPattern.isEmpty())
                    ? Pattern.compile(directoryFilterPattern, Pattern.CASE_INSENSITIVE)
                    : null;
            final List<File> filtered = new ArrayList<>();
            final List<File> collected = new ArrayList<>();
            final boolean[] truncated = new boolean[] { false };
            final Set<String> blacklist = excludeSet;
            FileFilter filter = file -> acceptFilter(blacklist, includeFiles, file);
            collectFiles(new File(resolvePath(path)), filter, includeDirs, includeFiles, pathPattern, limit,
                    filtered, collected, truncated);
            List<File> merged = new ArrayList<>();
            merged.addAll(collected);
            merged.addAll(filtered);
            return filesToJson(merged);
        } catch (IllegalArgumentException error) {
            return "[]";
        }
    }

    String readLink(String path) {
        try {
            String link = Os.readlink(resolvePath(path));
            return stringResponse(link);
        } catch (ErrnoException error) {
            return errorResponse(error.errno, error.getMessage());
        }
    }

    String deletePath(String path) {
        String resolved = resolvePath(path);
        File file = new File(resolved);
        if (file.isDirectory() && !isSymlink(file)) {
            if (!deleteDirectory(file)) {
                return errorResponse(1, "Could not delete directory.");
            }
        } else {
            try {
                Os.remove(resolved);
            } catch (ErrnoException error) {
                if (error.errno == OsConstants.ENOENT) {
                    return "{}";
                }
                return errorResponse(error.errno, error.getMessage());
            }
        }
        return "{}";
    }

    String writeFile(String path, String contents, String encoding, boolean append, boolean isExecutable) {
        try {
            File file = new File(resolvePath(path));
            String enc = encoding;
            if ("base64".equalsIgnoreCase(enc)) {
                FileUtils.writeBase64File(file, contents, 256000);
            } else if ("utf8".equalsIgnoreCase(enc) || "utf-8".equalsIgnoreCase(enc)) {
                FileUtils.writeStringToFile(file, contents, StandardCharsets.UTF_8, append);
            } else if ("utf16le".equalsIgnoreCase(enc) || "utf-16le".equalsIgnoreCase(enc)) {
                FileUtils.writeStringToFile(file, contents, StandardCharsets.UTF_16LE, append);
            } else if ("utf16be".equalsIgnoreCase(enc) || "utf-16be".equalsIgnoreCase(enc)) {
                FileUtils.writeStringToFile(file, contents, StandardCharsets.UTF_16BE, append);
            } else if ("latin1".equalsIgnoreCase(enc)) {
                FileUtils.writeStringToFile(file, contents, StandardCharsets.ISO_8859_1, false);
            } else {
                FileUtils.writeStringToFile(file, contents, StandardCharsets.UTF_8, false);
            }
            // The file exists only now, so its executable bit is set after the write.
            if (isExecutable) {
                try {
                    file.setExecutable(true, true);
                } catch (Exception ignored) {
                }
            }
            return "{}";
        } catch (IllegalArgumentException error) {
            return errorResponse(OsConstants.EINVAL, error.getMessage());
        } catch (IOException error) {
            return errorResponse(OsConstants.EACCES, error.getMessage());
        }
    }

    String createSymlink(String pathToLink, String linkName) {
        try {
            Os.symlink(resolvePath(pathToLink), resolvePath(linkName));
            return "{}";
        } catch (ErrnoException error) {
            return errorResponse(error.errno, error.getMessage());
        }
    }

    String copyPath(String path, String name, boolean makeExecutable) {
        try {
            File source = new File(resolvePath(path));
            File target = new File(resolvePath(name));
            boolean targetWasExecutable = makeExecutable && target.exists() && target.canExecute();
            if (source.isDirectory()) {
                FileUtils.copyDirectory(source, target);
            } else {
                FileUtils.copyFile(source, target);
            }
            if (targetWasExecutable) {
                try {
                    new File(resolvePath(name)).setExecutable(true, true);
                } catch (Exception ignored) {
                }
            }
            return stringResponse(source.isDirectory() ? "folder" : "file");
        } catch (IOException error) {
            return errorResponse(OsConstants.ENOENT, error.getMessage());
        }
    }

    boolean pathExists(String path) {
        File file = new File(resolvePath(path));
        return file.exists();
    }

    String searchInFile(String path, String query, int maxMatches, int contextSize, boolean matchCase,
            boolean isRegex, boolean captureWholeWord) {
        try {
            String fullText = FileUtils.readFileToString(new File(resolvePath(path)), StandardCharsets.UTF_8);
            if ((fullText == null) || fullText.isEmpty()) return "[]";
            String safeQuery = isRegex ? query
                    : query.replaceAll("([\\\\\\[\\]{}()*+?.^$|])", "\\\\$1");
            if (captureWholeWord) {
                safeQuery = "\\b" + safeQuery + "\\b";
            }
            Pattern pattern = Pattern.compile(safeQuery, matchCase ? Pattern.MULTILINE : (Pattern.CASE_INSENSITIVE | Pattern.MULTILINE));
            Matcher matcher = pattern.matcher(fullText);
            JSONArray results = new JSONArray();
            for (int occurrence = 0; matcher.find() && (occurrence < maxMatches); occurrence++) {
                int matchStart = matcher.start();
                int matchEnd = matcher.end();
                String matchText = matcher.group();
                Range matchRange = computeRange(fullText, matchStart, matchText.length(), contextSize);
                Position positionStart = positionAt(fullText, matchStart);
                Position positionEnd = positionAt(fullText, matchEnd);
                JSONObject details = new JSONObject();
                details.put("start", positionStart.toJson());
                details.put("end", positionEnd.toJson());
                details.put("range", matchRange.toJson());
                details.put("line", fullText.substring(matchRange.start, matchRange.end));
                details.put("value", matchText);
                JSONObject indexesInLine = new JSONObject();
                indexesInLine.put("start", (matchStart - matchRange.start));
                indexesInLine.put("end", (matchEnd - matchRange.start));
                details.put("match", indexesInLine);
                details.put("path", toTildePath(path));
                results.put(details);
            }
            return results.toString();
        } catch (IOException error) {
            return errorResponse(OsConstants.ENOENT, error.getMessage());
        } catch (JSONException error) {
            return errorResponse(1, "JSON error: " + error.getMessage());
        } catch (PatternSyntaxException error) {
            return errorResponse(1, "Invalid regex pattern: " + error.getMessage());
        }
    }

    String hashFile(String type, String path) {
        try {
            byte[] content = FileUtils.readFileToBytes(new File(resolvePath(path)));
            byte[] serialized = withHeader(type, content);
            return stringResponse(sha1Hex(serialized));
        } catch (IOException e) {
            return stringResponse(null);
        }
    }

    String statPath(String path) {
        try {
            String resolved = resolvePath(path);
            StructStat stat = Os.lstat(resolved);
            return statToJson(stat);
        } catch (ErrnoException error) {
            return errorResponse(error.errno, error.getMessage());
        }
    }

    String makeDirectory(String path) {
        try {
            File folder = new File(resolvePath(path));
            if (folder.isDirectory()) {
                return booleanResponse(false);
            } else {
                return booleanResponse(folder.mkdir());
            }
        } catch (SecurityException exception) {
            return errorResponse(OsConstants.EPERM, exception.getMessage());
        }
    }

    String createDirectories(String path) {
        try {
            File folder = new File(resolvePath(path));
            if (folder.isDirectory()) {
                return booleanResponse(false);
            }
            ensureDirectory(folder);
            return booleanResponse(true);
        } catch (IOException error) {
            return errorResponse(OsConstants.ENOTDIR, error.getMessage());
        }
    }

    String movePath(String pathTo, String name, boolean makeExecutable) {
        try {
            String resolved = resolvePath(name);
            File destination = new File(resolved);
            File parent = destination.getParentFile();
            if (parent != null) {
                ensureDirectory(parent);
            }
            boolean hadExecutable = destination.exists() && makeExecutable && destination.canExecute();
            if (destination.exists()) {
                deletePath(resolved);
            }
            Os.rename(resolvePath(pathTo), resolved);
            if (hadExecutable) {
                try {
                    new File(resolved).setExecutable(true, true);
                } catch (Exception ignored) {
                }
            }
            return stringResponse(isDirectoryPath(resolved) ? "folder" : "file");
        } catch (ErrnoException error) {
            return errorResponse(error.errno, error.getMessage());
        } catch (IOException error) {
            return errorResponse(OsConstants.ENOENT, error.getMessage());
        }
    }

    // Expands "~" and "~/" to the app files directory.
    String resolvePath(String path) {
        if (path.equals("~")) {
            return rootPath;
        } else if (path.startsWith("~/")) {
            return rootPath + path.substring(2);
        }
        return path;
    }

    private static class Range {
        int start;
        int end;

        Range(int start, int end) {
            this.start = start;
            this.end = end;
        }

        JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("start", start);
            json.put("end", end);
            return json;
        }
    }

    private static class Position {
        int row;
        int column;

        Position(int row, int column) {
            this.row = row;
            this.column = column;
        }

        JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("row", row);
            json.put("column", column);
            return json;
        }
    }
}
