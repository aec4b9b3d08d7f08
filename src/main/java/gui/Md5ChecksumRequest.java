/*
 * Builds a relay request for one file's MD5 checksum, sending the file name as its "filename"
 * parameter.
 */
package gui;

public final class Md5ChecksumRequest extends RelayRequest {
    public Md5ChecksumRequest(UpdaterGUI updater, String filename) {
        super(updater, RequestAction.GET_MD5_CHECKSUM);
        requestParams.put("filename", filename);
    }
}
