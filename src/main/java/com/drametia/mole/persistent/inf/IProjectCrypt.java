package com.drametia.mole.persistent.inf;

import java.io.File;
import java.io.IOException;

/** Encrypts a project zip behind its readable header, and decrypts it back. */
public interface IProjectCrypt {

	/** Writes the header followed by the encrypted zip file to the project file. */
	void encryptProject(byte[] header, File zipFile, File projectFile) throws IOException;

	/** Decrypts what follows the header (from byte start) of the project file into the zip file. */
	void decryptProjectContent(File projectFile, int start, File zipFile) throws IOException;
}
