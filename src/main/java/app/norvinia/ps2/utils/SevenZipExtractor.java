/*
 * Extracts an archive into a directory through 7-Zip-JBinding and reports progress, completion and
 * errors to an ExtractListener; static helpers also list RAR5 entries and classify RAR5
 * encryption. Extract or ExtractWithPassword builds an instance whose extract() checks the
 * archive, creates the output directory, opens a RandomAccessFile, opens an IInArchive with the
 * format detected from the file, and runs it with an ExtractCallback. The callback opens one
 * FileOutputStream per entry in getStream and closes it in setOperationResult or in the next
 * getStream. Progress reports are throttled by a Timer that sets a flag every 200 ms, which the
 * extraction thread checks and clears.
 */
package app.norvinia.ps2.utils;

import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import net.sf.sevenzipjbinding.ArchiveFormat;
import net.sf.sevenzipjbinding.ExtractAskMode;
import net.sf.sevenzipjbinding.ExtractOperationResult;
import net.sf.sevenzipjbinding.IArchiveExtractCallback;
import net.sf.sevenzipjbinding.ICryptoGetTextPassword;
import net.sf.sevenzipjbinding.IInArchive;
import net.sf.sevenzipjbinding.ISequentialOutStream;
import net.sf.sevenzipjbinding.PropID;
import net.sf.sevenzipjbinding.SevenZip;
import net.sf.sevenzipjbinding.SevenZipException;
import net.sf.sevenzipjbinding.impl.RandomAccessFileInStream;

public class SevenZipExtractor {
    private static final String TAG = "ExtractExample";

    /**
     * Checked exception that wraps failures on the extract path; the static entry points catch it
     * and pass its message to listener.onError.
     */
    static class ExtractionException extends Exception
    {
        ExtractionException(String s)
        {
            super(s);
        }

        private static final long serialVersionUID = -5108931481040742838L;

        public ExtractionException(String s, Exception e)
        {
            super(s, e);
        }
    }

    private String archive;
    private String outputDirectory;
    /**
     * Null or empty means no password, both when opening the archive and when the callback is
     * asked for one.
     */
    private String password;
    /**
     * Set only by prepareOutputDirectory; getStream resolves every entry path against it, so
     * prepareOutputDirectory has to run before extractArchive, as extract() does.
     */
    private File outputDirectoryFile;
    private ExtractListener listener;

    SevenZipExtractor(String archive, String outputDirectory, ExtractListener listener)
    {
        this(archive, outputDirectory, /*no password*/ null,listener);
    }

    SevenZipExtractor(String archive, String outputDirectory, String password,ExtractListener listener)
    {
        this.archive = archive;
        this.outputDirectory = outputDirectory;
        this.password = password;
        this.listener = listener;
    }

    /**
     * Order matters: the archive is checked first, then the output directory is created, and only
     * then are entries written into it.
     */
    void extract() throws ExtractionException
    {
        checkArchiveFile();
        prepareOutputDirectory();
        extractArchive();
    }

    /**
     * mkdirs also creates missing parents; a directory that already exists is reused as is, and
     * existing files in it may be overwritten.
     */
    private void prepareOutputDirectory() throws ExtractionException {
        outputDirectoryFile = new File(outputDirectory);
        if (!outputDirectoryFile.exists())
            outputDirectoryFile.mkdirs();
    }

    /**
     * Only a missing file stops here. An unreadable file is just printed, and the RandomAccessFile
     * open in extractArchive then throws FileNotFoundException, which is wrapped as "File not
     * found".
     */
    private void checkArchiveFile() throws ExtractionException
    {
        if (!new File(archive).exists())
            throw new ExtractionException("Archive file not found: "
                    + archive);

        if (!new File(archive).canRead())
            System.out.println("Can't read archive file: " + archive);
    }

    /**
     * Owns the RandomAccessFile: it is closed on both the failure and the success path. On failure
     * a close error is dropped so the original error propagates; on success a close error becomes
     * an ExtractionException.
     */
    public void extractArchive() throws ExtractionException
    {
        RandomAccessFile randomAccessFile = null;
        try
        {
            randomAccessFile = new RandomAccessFile(archive, "r");
        }
        catch (FileNotFoundException e)
        {
            throw new ExtractionException("File not found", e);
        }

        try
        {
            extractArchive(randomAccessFile);
        }
        catch (Throwable e)
        {
            try
            {
                randomAccessFile.close();
            }
            catch (Exception e1)
            {
                // ignore close errors while an extraction error is pending
            }
            // Rethrowing a Throwable compiles here because the try body can only throw
            // ExtractionException or unchecked exceptions, so the precise-rethrow rule keeps the
            // method's throws clause valid.
            throw e;
        }

        try
        {
            randomAccessFile.close();
        }
        catch (Exception e)
        {
            throw new ExtractionException("Error closing archive file", e);
        }
    }

    /**
     * Turns a '*' wildcard into a regex with literal quoting, e.g. "*.iso" becomes
     * "\Q\E.*\Q.iso\E", which matches any text ending in ".iso". A null filter stays null.
     */
    private static String filterToRegex(String filter)
    {
        if (filter == null)
            return null;
        return "\\Q" + filter.replace("*", "\\E.*\\Q") + "\\E";
    }

    /**
     * Opens the archive over the given file and extracts every entry. The IInArchive is closed on
     * both paths, and close errors are dropped only while another error is already propagating.
     */
    private void extractArchive(RandomAccessFile randomAccessFile)
            throws ExtractionException
    {
        IInArchive inArchive;

        try
        {
            // The format is detected from the file (rar, 7z, ...). An empty password is treated
            // the same as no password.
            if(password != null && !password.isEmpty()) {
                // The password is given at open time, and cryptoGetTextPassword supplies the same
                // value again when entry data is decrypted.
                inArchive = SevenZip.openInArchive(null,
                        new RandomAccessFileInStream(randomAccessFile), password);
            } else {
                inArchive = SevenZip.openInArchive(null,
                        new RandomAccessFileInStream(randomAccessFile));
            }
        }
        catch (SevenZipException e)
        {
            throw new ExtractionException("Error opening archive", e);
        }

        try
        {
            try
            {
                // null --> extract all item
                ExtractCallback callback = new ExtractCallback(inArchive);
                try {
                    // The false argument selects real extraction rather than test mode, so
                    // getStream receives EXTRACT for the entries it should write.
                    inArchive.extract(null, false, callback);
                } finally {
                    // Runs even when extraction fails. It stops the timer thread and closes any
                    // file left open by an entry that was interrupted before setOperationResult.
                    callback.timer.cancel();
                    try {
                        callback.closeOutputStream();
                    } catch (SevenZipException e1) {
                        // ignore close errors while an extraction error is pending
                    }
                }
                // Every entry's file has been closed by now (setOperationResult).
                listener.onProgress("100");
                // Reached only when extract returned normally. Failures skip both listener calls
                // and reach onError through the static entry points.
                listener.onCompleted();
            }
            catch (SevenZipException e)
            {
                StringBuilder msg = new StringBuilder();
                msg.append("Error extracting archive '").append(archive)
                        .append("': ");

                // The message has the form "Error extracting archive 'path': message (cause
                // message)", with the cause part added only when there is a cause.
                msg.append(e.getMessage());

                if (e.getCause() != null)
                    msg.append(" (").append(e.getCause().getMessage())
                            .append(')');

                throw new ExtractionException(msg.toString(), e);
            }
        }
        catch (Throwable e)
        {
            try
            {
                inArchive.close();
            }
            catch (SevenZipException e1)
            {
                // ignore close errors while an extraction error is pending
            }
            // Same precise rethrow as in the public extractArchive: only ExtractionException or
            // unchecked exceptions can reach this point.
            throw e;
        }

        try
        {
            inArchive.close();
        }
        catch (SevenZipException e)
        {
            throw new ExtractionException("Error closing archive", e);
        }
    }

    /**
     * Holds per-entry state (index, isFolder, extractAskMode, file, outputStream). getStream
     * overwrites it and setOperationResult reads it, so the state stays consistent only because
     * the library calls getStream, the writes and setOperationResult in that order for each entry.
     */
    class ExtractCallback implements IArchiveExtractCallback, ICryptoGetTextPassword {
        private int index;
        private boolean isFolder;
        /**
         * Started by the constructor; extractArchive cancels it in a finally block, so each
         * callback instance is used for a single extraction.
         */
        Timer timer = new Timer();
        private long extractedSize = 0;
        private boolean updateProgress = false;
        private IInArchive inArchive;
        private File file;
        private OutputStream outputStream;
        private ExtractAskMode extractAskMode;
        private long totalSize;

        ExtractCallback(IInArchive inArchive) {
            this.inArchive = inArchive;
            startSchedule();
        }

        @Override
        public String cryptoGetTextPassword() throws SevenZipException {
            // A null password is answered with an empty string instead of null.
            if(password == null) {
                return "";
            }
            return password;
        }

        @Override
        public void setTotal(long total) throws SevenZipException {
            totalSize = total;
        }

        @Override
        public void setCompleted(long complete) throws SevenZipException {
            // Overwrites the byte count with the library's own figure; the stream's write also
            // advances it between these calls.
            extractedSize = complete;
            // Progress goes through the throttled path; completion is reported once the extraction
            // has returned.
            updateProgress();
        }

        private void startSchedule() {
            // The timer thread only sets the flag, with no delay and then every 200 ms. The
            // listener is always called from the extraction thread inside updateProgress.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    updateProgress = true;
                }
            }, 0, 200);
        }

        private void updateProgress() {
            // Reports nothing until setTotal has given a positive size. For example, 257 of 1000
            // bytes gives 25.7 → "25.7", 50 of 1000 gives "05.0" because of the two-digit pattern,
            // and 1000 of 1000 gives "100.0". Locale.US keeps '.' as the decimal separator.
            if (totalSize > 0 && updateProgress) {
                float percentFloat = (float) extractedSize / totalSize * 100;
                DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
                DecimalFormat df = new DecimalFormat("00.0", symbols);
                String percent = df.format(percentFloat);
                listener.onProgress(percent);
                // Clearing the flag limits reports to at most one per timer tick, however many
                // chunks arrive in between.
                updateProgress = false;
            }
        }

        @Override
        public ISequentialOutStream getStream(int index,
                                              ExtractAskMode extractAskMode) throws SevenZipException {
            // Closes the previous entry's file in case setOperationResult was not reached for it.
            closeOutputStream();
            this.index = index;
            this.extractAskMode = extractAskMode;
            isFolder = (Boolean) inArchive.getProperty(index, PropID.IS_FOLDER);
            // In test or skip modes no file is created; returning null writes nothing.
            if (extractAskMode != ExtractAskMode.EXTRACT)
                return null;

            String path = (String) inArchive.getProperty(index, PropID.PATH);
            Log.i(TAG, path);
            file = new File(outputDirectoryFile, path);
            // reject entries that would be written outside the output directory
            try {
                // Canonical paths resolve "..": with base /out, entry "a/b" becomes /out/a/b and
                // is accepted, while "../x" becomes /x and is rejected. Appending the separator
                // stops a sibling such as /out2/f from passing the prefix test.
                String base = outputDirectoryFile.getCanonicalPath();
                String target = file.getCanonicalPath();
                if (!target.equals(base) && !target.startsWith(base + File.separator)) {
                    throw new SevenZipException("Entry outside target directory: " + path);
                }
            } catch (IOException e) {
                throw new SevenZipException("Error resolving path: " + path, e);
            }
            // Folder entries only create the directory and return no stream, so setOperationResult
            // has nothing to close for them.
            if (isFolder) {
                createDirectory(file);
                return null;
            }
            // Parents are created on demand, so a file entry does not depend on its folder entry
            // coming first.
            createDirectory(file.getParentFile());
            try {
                outputStream = new FileOutputStream(file);
            } catch (FileNotFoundException e) {
                throw new SevenZipException("Error opening file: "
                        + file.getAbsolutePath(), e);
            }
            return new ISequentialOutStream() {

                @Override
                public int write(byte[] data) throws SevenZipException {
                    try {
                        outputStream.write(data);
                        // Advances progress after each chunk so that reports move during large
                        // entries.
                        setCompleted(extractedSize + data.length);
                    } catch (IOException e) {
                        throw new SevenZipException("Error writing to file: "
                                + file.getAbsolutePath());
                    }
                    // Returning the full length tells the library that the whole chunk was
                    // consumed.
                    return data.length; // Return amount of consumed data
                }
            };
        }

        /**
         * An existing directory is accepted. A failed mkdirs throws, which aborts the whole
         * extraction.
         */
        private void createDirectory(File dir) throws SevenZipException {
            if (dir.exists())
                return;
            if (!dir.mkdirs()) {
                throw new SevenZipException("Error creating directory: "
                        + dir.getAbsolutePath());
            }
        }

        private void closeOutputStream() throws SevenZipException {
            // The field is cleared only after a successful close, so a repeated call, such as the
            // one in extractArchive's finally block, does nothing.
            if (outputStream != null) {
                try {
                    outputStream.close();
                    outputStream = null;
                } catch (IOException e) {
                    throw new SevenZipException("Error closing file: "
                            + file.getAbsolutePath());
                }
            }
        }

        @Override
        public void prepareOperation(ExtractAskMode arg0)
                throws SevenZipException {
        }

        @Override
        public void setOperationResult(ExtractOperationResult extractOperationResult)
                throws SevenZipException {
            // The entry's file is closed before its result is checked. Any result other than OK
            // throws, which ends the whole extraction and is wrapped by extractArchive into an
            // ExtractionException.
            closeOutputStream();
            String path = (String) inArchive.getProperty(index, PropID.PATH);
            Log.i(TAG, path);
            if (extractOperationResult != ExtractOperationResult.OK) {
                Log.i(TAG, extractOperationResult.toString());
                throw new SevenZipException("Invalid file: " + path);
            }
            if (!isFolder) {
                // Only EXTRACT and TEST print a line; any other mode prints nothing.
                switch (extractAskMode) {
                    case EXTRACT:
                        System.out.println("Extracted " + path);
                        break;
                    case TEST:
                        System.out.println("Tested " + path);
                        break;
                }
            }
        }
    }

    /**
     * Entry point without a password. It never throws: a failure is printed and sent to
     * listener.onError, while success is signalled by onCompleted inside extractArchive.
     */
    public static void Extract(String src, String outDir, ExtractListener listener) {
        try
        {
            new SevenZipExtractor(src, outDir, listener).extract();
            System.out.println("Extraction successful");
        }
        catch (ExtractionException e)
        {
            System.err.println("ERROR: " + e.getLocalizedMessage());
            listener.onError(e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    /**
     * Same as Extract, but passes the password on for opening and decrypting.
     */
    public static void ExtractWithPassword(String src, String outDir, String password, ExtractListener listener) {
        try
        {
            new SevenZipExtractor(src, outDir, password, listener).extract();
            System.out.println("Extraction successful");
        }
        catch (ExtractionException e)
        {
            System.err.println("ERROR: " + e.getLocalizedMessage());
            listener.onError(e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    public static List<String> listFilesInRar(String rarPath) {
        return listFilesInRar(rarPath, null);
    }

    /**
     * A missing file or any failure gives an empty or partial list, with a printed message instead
     * of an exception. The resources are closed in reverse order, archive first, and then the
     * file.
     */
    public static List<String> listFilesInRar(String rarPath, String password) {
        List<String> filesList = new ArrayList<>();
        File rarFile = new File(rarPath);
        
        if (!rarFile.exists()) {
            System.out.println("RAR doesn't exist");
            return filesList;
        }
        
        try {
            boolean hasPassword = password != null && !password.isEmpty();
            
            // Definindo explicitamente ArchiveFormat.RAR5 sem tentar autodetecção
            try (RandomAccessFile raf = new RandomAccessFile(rarFile, "r");
                 IInArchive archive = hasPassword 
                    ? SevenZip.openInArchive(ArchiveFormat.RAR5, 
                        new RandomAccessFileInStream(raf), password)
                    : SevenZip.openInArchive(ArchiveFormat.RAR5, 
                        new RandomAccessFileInStream(raf))) {
                
                // Every item is listed, folder entries included, because IS_FOLDER is not checked.
                for (int i = 0; i < archive.getNumberOfItems(); i++) {
                    String path = (String) archive.getProperty(i, PropID.PATH);
                    filesList.add(path);
                }
            }
        } catch (Exception e) {
            System.err.println("Erro ao processar o arquivo RAR: " + e.getMessage());
        }
        
        return filesList;
    }

    public enum RarEncryptionStatus {
        NOT_ENCRYPTED, DATA_ENCRYPTED, HEADER_ENCRYPTED, UNKNOWN
    }

    /**
     * A missing file gives UNKNOWN. The signature-level header check runs first without opening
     * the archive. Otherwise the archive is opened without a password, and the first item whose
     * ENCRYPTED property is true gives DATA_ENCRYPTED. A missing or false flag counts as not
     * encrypted, and any exception gives UNKNOWN.
     */
    public static RarEncryptionStatus checkEncryption(String rarPath) {
        File rarFile = new File(rarPath);
        if (!rarFile.exists()) return RarEncryptionStatus.UNKNOWN;

        // Verifica encriptação do header usando assinatura
        if (isRar5HeaderEncrypted(rarFile)) {
            return RarEncryptionStatus.HEADER_ENCRYPTED;
        }

        // Verifica encriptação dos dados
        try (RandomAccessFile raf = new RandomAccessFile(rarFile, "r");

             IInArchive archive = SevenZip.openInArchive(ArchiveFormat.RAR5,
                     new RandomAccessFileInStream(raf))) {
            for (int i = 0; i < archive.getNumberOfItems(); i++) {
                Boolean encrypted = (Boolean) archive.getProperty(i, PropID.ENCRYPTED);
                if (encrypted != null && encrypted) {
                    return RarEncryptionStatus.DATA_ENCRYPTED;
                }
            }
            return RarEncryptionStatus.NOT_ENCRYPTED;
        } catch (Exception e) {
            return RarEncryptionStatus.UNKNOWN;
        }
    }

    /**
     * Compares the first eight bytes with a fixed signature. A file shorter than eight bytes or
     * any I/O error gives false.
     */
    public static boolean isRar5(String path) {
        try (RandomAccessFile raf = new RandomAccessFile(path, "r")) {
            byte[] header = new byte[8];
            if (raf.read(header) != 8) return false;

            return  header[0] == 'R' &&
                    header[1] == 'a' &&
                    header[2] == 'r' &&
                    header[3] == '!' &&
                    header[4] == 0x1A &&
                    header[5] == 0x07 &&
                    header[6] == 0x01 &&
                    header[7] == 0x00;

        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Does the same signature check as isRar5, then skips four bytes and one variable-length
     * integer, and returns true only when the next variable-length integer equals 0x04. Any read
     * error, including EOF inside readVint, gives false.
     */
    private static boolean isRar5HeaderEncrypted(File rarFile) {
        try (RandomAccessFile raf = new RandomAccessFile(rarFile, "r")) {
            byte[] header = new byte[8];
            if (raf.read(header) != 8 ||
                    header[0] != 'R' || header[1] != 'a' ||
                    header[2] != 'r' || header[3] != '!' ||
                    header[4] != 0x1A || header[5] != 0x07 ||
                    header[6] != 0x01 || header[7] != 0x00) {
                return false;
            }

            // Pular CRC (4 bytes)
            raf.skipBytes(4);

            // Pular vint do payload
            readVint(raf);

            // Ler vint do type
            long headerType = readVint(raf);
            return headerType == 0x04;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reads a little-endian base-128 integer, taking 7 bits per byte while the high bit is set.
     * For example, bytes 0x85 0x01 give 5 | (1 << 7) = 133. At most ten bytes are read, and EOF
     * before the end of the value throws IOException.
     */
    private static long readVint(RandomAccessFile raf) throws IOException {
        long result = 0;
        int shift = 0;
        for (int i = 0; i < 10; i++) {
            int b = raf.read();
            if (b < 0) throw new IOException("EOF reading vint");
            result |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) break;
            shift += 7;
        }
        return result;
    }
}
