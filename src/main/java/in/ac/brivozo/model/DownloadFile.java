package in.ac.brivozo.model;

/**
 * A file for AsyncRequestCloud to download: saved as name.extension in folderName under external
 * storage, with message shown in the progress dialog (none when blank).
 */
public class DownloadFile {
    private final String Name, Extension, FolderName, Message;

    /**
     * Nothing is checked here; null or blank values pass through to the download as given.
     */
    public DownloadFile(String name, String extension, String folderName, String message) {
        Name = name;
        Extension = extension;
        FolderName = folderName;
        Message = message;
    }

    public String getName() {
        return Name;
    }

    public String getExtension() {
        return Extension;
    }

    public String getFolderName() {
        return FolderName;
    }

    public String getMessage() {
        return Message;
    }
}
