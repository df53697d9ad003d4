// Stand-in for the mzip library's ZipArchive (not served): unzip hands on to zip4j.
package ir.mahdi.mzip.zip;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;

public class ZipArchive {
	public void unzip(String zipFile, String destination, String password) throws ZipException {
		ZipFile zip = new ZipFile(zipFile);
		if (!password.isEmpty()) {
			zip.setPassword(password.toCharArray());
		}
		zip.extractAll(destination);
	}
}
