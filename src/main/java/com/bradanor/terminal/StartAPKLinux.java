/*
 * On first launch, this activity copies the bundled assets, unpacks a compressed root filesystem
 * with the bundled static binary and records success in its preferences. On every launch it then
 * starts a telnet daemon serving a shell on loopback port 9000 and hands the user to an external
 * telnet client. All process work runs on a background thread, and the UI thread is used only to
 * wire a button that reopens the client. Unpacking must wait for asset copying, because the
 * archive and the unpacking binary both come from the assets.
 */
package com.bradanor.terminal;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class StartAPKLinux extends Activity 
{
	/**
	 * Environment for the shell daemon, pointing into the filesystem unpacked under the files
	 * directory so its binaries and libraries are found there.
	 */
	public String[] envp = { "HOME=/data/data/com.bradanor.terminal/files",
							 "PWD=/data/data/com.bradanor.terminal/files",
							 "PATH=/data/data/com.bradanor.terminal/files/bin:/data/data/com.bradanor.terminal/files/sbin:/data/data/com.bradanor.terminal/files/usr/bin:/data/data/com.bradanor.terminal/files/usr/sbin",
							 "LD_LIBRARY_PATH=/data/data/com.bradanor.terminal/files/lib"
						   };
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		final String filePath = this.getFilesDir().getAbsolutePath(); 
        final SharedPreferences settings = this.getPreferences(Activity.MODE_PRIVATE);
		// The flag is set only after tar exits with 0, so a failed unpack repeats the whole
		// deployment on the next launch.
		boolean filesDeployed = settings.getBoolean("Files_Deployed", false);

		if(!filesDeployed) //this is the first run of the application
		{
			Thread assetDeployThread = new Thread(
				new Runnable() 
				{
					public void run() 
					{
						try 
						{
							//kick off the asset deployer
							AssetDeployThread deployThread = new AssetDeployThread("",StartAPKLinux.this); //empty string means all of them
							// The empty path makes the copier start at the asset root and copy
							// everything into the files directory.
							deployThread.start();

							//block until all assets are deployed
							while(deployThread.isAlive());
						
							// An empty array, unlike null, gives the child processes no inherited
							// environment variables.
							String[] dummyenvp = {};
							
							//unpack the rootfs
							Process unpacker = runProcess(filePath + "/busybox_static unlzma -f rootfs.tar.lzma", dummyenvp, new File(filePath), true);
							// Lists the files directory after decompression so the log shows what
							// is present before tar runs.
							Process debug = runProcess("/system/bin/ls", dummyenvp, new File(filePath), true);
							if(debug == null) return; //runProcess has finished the activity
							String out = processOutput(debug.getInputStream(), 100);
							Log.d("DEBUG", "STDOUT:" + out);
							String error = processOutput(debug.getErrorStream(), 100);
							Log.d("DEBUG", "STDERR:" + error);
							
							//untar the rootfs
							unpacker = runProcess(filePath + "/busybox_static tar -xf rootfs.tar", dummyenvp, new File(filePath), true);
							if(unpacker == null) return; //runProcess has finished the activity
							// Both streams are drained to their end; exitValue below is valid
							// because runProcess was told to wait for exit.
							processOutput(unpacker.getInputStream(), 100);
							processOutput(unpacker.getErrorStream(), 100);

							//mark that the files have been installed, once they are unpacked
							if(unpacker.exitValue() == 0)
							{
								SharedPreferences.Editor deployedEdit = settings.edit();
								deployedEdit.putBoolean("Files_Deployed", true);
								// commit writes synchronously, so the flag is stored before the
								// daemon starts.
								deployedEdit.commit();
							}

							//start the telnet daemon serving a shell
							unpacker = Runtime.getRuntime().exec(filePath + "/usr/sbin/telnetd -p 9000 -b 127.0.0.1 -l " + filePath + 
									"/bin/sh", envp);
							
							Thread.sleep(200); //wait a small amount of time for the telnetd to boot up

							//throw up the connect bot button, on the UI thread
							runOnUiThread(new Runnable() { public void run() { connectBotButtonHandler(); } });
							
							//connect to the underlying linux subsystem
							connectShell();
						}
						catch(IOException e)
						{
							e.printStackTrace();
						}
						catch(InterruptedException e) 
						{
							e.printStackTrace();
						}
						
					}
				}); 
			assetDeployThread.start();
		}
		else
		{
			// Later launches skip deployment and only start the daemon and the client.
			Thread shellExecuter = new Thread(new Runnable() {
				public void run() {
					try {
						//start the telnet daemon serving a shell
						Runtime.getRuntime().exec(filePath + "/usr/sbin/telnetd -p 9000 -b 127.0.0.1 -l " + filePath + "/bin/sh", envp);
						
						//throw up the connect bot button, on the UI thread
						runOnUiThread(new Runnable() { public void run() { connectBotButtonHandler(); } });
						
						//connect to the underlying linux subsystem
						connectShell();
					}
					catch(IOException e)
					{
						e.printStackTrace();
					}
				}
			});
			
			shellExecuter.start();
		}
	}
	
	public void shutdown()
	{
	}
	
	public void connectShell()
	{
		try 
		{
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("telnet://localhost:9000/#APKLinux")));	
		}
		catch (ActivityNotFoundException e) 
		{
			// No app handles telnet URIs; open the ConnectBot store page instead.
			Intent updateIntent = new Intent(Intent.ACTION_VIEW);
			updateIntent.setData(Uri.parse("market://details?id=org.connectbot"));
			startActivity(updateIntent);
		}
	}

	
	/**
	 * Runs a command in the given directory and, if wait is true, blocks until it exits. On either
	 * exception it finishes the activity and returns null, so callers check for null and stop.
	 */
	public Process runProcess(String execString, String[] envp, File path, boolean wait) 
	{
		Process process = null; 
		try 
		{
			process = Runtime.getRuntime().exec(execString, envp, path);
            if(wait)
            	process.waitFor();
		} 
		catch (InterruptedException e) 
		{
			e.printStackTrace();
			StartAPKLinux.this.finish();
			process = null;
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
			StartAPKLinux.this.finish();
			process = null;
		}
		
		return process;
	}
	
	public void connectBotButtonHandler()
	{
		// This is reached through runOnUiThread, because views may only be touched on the UI
		// thread.
		Button connectBotButton = (Button) findViewById(R.id.connectBotButton);
		connectBotButton.setOnClickListener(new View.OnClickListener() 
		{
            public void onClick(View view) 
            {
            	//connect to the underlying linux subsystem
    			connectShell();
            }
        });
	}
	
	public String processOutput(InputStream input, int waitTime)
	{
		String returnString = "";
		
		try 
		{
			// Reads one byte at a time until end of stream and appends each byte as a single char.
			for(int byteRead = 0; (byteRead = input.read()) != -1; returnString += Character.toString((char)byteRead));
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		
		return returnString;
	}
}
