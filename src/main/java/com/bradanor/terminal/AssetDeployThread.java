/*
 * Copies the app's bundled asset tree into a directory on a background thread. run passes the
 * constructor's asset path, the context's AssetManager and the app's private files directory to
 * copyAssets. copyAssets lists each entry and tries to copy it as a file. If opening an entry
 * fails, it treats the entry as a directory, creates it and recurses with both paths extended.
 * Each copied file is made executable, readable and writable for its owner only.
 */
package com.bradanor.terminal;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class AssetDeployThread extends Thread {
	
	private static final int ASSET_NOTIFICATION_ID = 1;
	private String _inputString = null;
	private String _inputFilename   = null;
	private String _outputFilename  = null;
	private String _outputDirectory = null;
	private Context _context = null;
	
	
	public AssetDeployThread(String inputString, Context context) {
		_inputString = inputString;
		_context = context;
	}

	public void run() {
		copyAssets(_inputString, _context.getAssets(), _context.getFilesDir().getAbsolutePath());
	}
	
	/**
	 * oldFile is a path relative to the asset root and newFile is the matching output directory;
	 * each recursion adds one "/filename" to both, so "bin" and ".../files/bin" become "bin/sh"
	 * and ".../files/bin/sh".
	 */
	public void copyAssets(String oldFile, AssetManager assetManager, String newFile) {
		String assets[] = null;
		try {
			assets = assetManager.list(oldFile);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		for (String filename : assets) {
			try {
				DataInputStream dis;
				
				// At the top level the asset path is the bare filename; deeper levels prefix the
				// parent asset path.
				if(oldFile == "")
					dis = new DataInputStream(assetManager.open(filename));
				else
					dis = new DataInputStream(assetManager.open(oldFile + "/" + filename));
				
				File outputFile = new File(newFile + "/" + filename);
				try (dis; FileOutputStream dos = new FileOutputStream(outputFile)) {
					
					byte[] buffer = new byte[10000000];
							
					int dataLen;
					while (true) {
						dataLen = dis.read(buffer, 0, buffer.length);
						// read returns -1 at end of stream, which ends the loop; a chunk may fill
						// only part of the buffer, so only dataLen bytes are written.
						if (dataLen <= 0) break;
						dos.write(buffer, 0, dataLen);
					}
					
					// The second argument true limits each permission to the owner.
					outputFile.setExecutable(true, true);
					outputFile.setReadable(true, true);
					outputFile.setWritable(true, true);
				}
				catch ( Exception e) {	
					e.printStackTrace();
				}
			}
			//the asset could not be opened as a file, so treat it as a directory and recurse into it
			catch (Exception e) {
				File f = new File(newFile + "/" + filename);
				f.mkdir();
				
				copyAssets(oldFile == "" ? filename : oldFile + "/" + filename, assetManager, newFile + "/" + filename);
			}
		}
	}
}
