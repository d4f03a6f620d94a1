// Stand-in for ftp4j's FTPClient (ftp4j is not served by a registry): the members ESCV calls,
// handed on to Apache commons-net. Like ftp4j, it works in passive mode and throws on every
// reply that is not a success.
package it.sauronsoftware.ftp4j;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPReply;

public class FTPClient {
    public static final int TYPE_TEXTUAL = 1;
    public static final int TYPE_BINARY = 2;

    private final org.apache.commons.net.ftp.FTPClient ftp = new org.apache.commons.net.ftp.FTPClient();

    /**
     * Failing replies throw an IOException with the server's reply text, where ftp4j throws its
     * own FTPException carrying the reply code.
     */
    private void check(boolean ok) throws IOException {
        if (!ok) throw new IOException(ftp.getReplyString().trim());
    }

    public void connect(String host) throws IOException {
        ftp.connect(host);
        if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
            String reply = ftp.getReplyString().trim();
            ftp.disconnect();
            throw new IOException(reply);
        }
        ftp.enterLocalPassiveMode();
    }

    public void login(String username, String password) throws IOException {
        check(ftp.login(username, password));
    }

    public void setType(int type) throws IOException {
        check(ftp.setFileType(type == TYPE_BINARY ? FTP.BINARY_FILE_TYPE : FTP.ASCII_FILE_TYPE));
    }

    public void changeDirectory(String path) throws IOException {
        check(ftp.changeWorkingDirectory(path));
    }

    public void changeDirectoryUp() throws IOException {
        check(ftp.changeToParentDirectory());
    }

    public String currentDirectory() throws IOException {
        String dir = ftp.printWorkingDirectory();
        check(dir != null);
        return dir;
    }

    public FTPFile[] list() throws IOException {
        org.apache.commons.net.ftp.FTPFile[] files = ftp.listFiles();
        check(FTPReply.isPositiveCompletion(ftp.getReplyCode()));
        FTPFile[] result = new FTPFile[files.length];
        for (int i = 0; i < files.length; i++) {
            result[i] = new FTPFile(files[i].getName(),
                    files[i].isDirectory() ? FTPFile.TYPE_DIRECTORY : FTPFile.TYPE_FILE);
        }
        return result;
    }

    public void download(String remoteFileName, File localFile) throws IOException {
        try (OutputStream out = new FileOutputStream(localFile)) {
            check(ftp.retrieveFile(remoteFileName, out));
        }
    }

    /** restartAt and streamOffset are 0 and listener is null at every call in ESCV. */
    public void upload(String fileName, InputStream inputStream, long restartAt, long streamOffset,
                       Object listener) throws IOException {
        // restartAt, streamOffset and listener are ignored here; ftp4j uses them to resume an
        // upload, skip bytes of the stream and report progress.
        check(ftp.storeFile(fileName, inputStream));
    }

    public void deleteFile(String path) throws IOException {
        check(ftp.deleteFile(path));
    }

    public boolean isConnected() {
        return ftp.isConnected();
    }

    public void disconnect(boolean sendQuitCommand) throws IOException {
        try {
            if (sendQuitCommand) ftp.logout();
        } finally {
            ftp.disconnect();
        }
    }
}
