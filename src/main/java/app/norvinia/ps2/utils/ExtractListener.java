package app.norvinia.ps2.utils;

/** Progress of an archive extraction (SevenZipExtractor): percent text, completion, or an error message. */
public interface ExtractListener {
    void onProgress(String percent);

    void onCompleted();

    void onError(String message);
}
