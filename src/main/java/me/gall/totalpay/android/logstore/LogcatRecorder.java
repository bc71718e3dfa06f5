/*
 * Copies the device's logcat output into a file under external storage, on a background thread.
 * start sets the shared volatile running flag and launches a writer thread, and stop clears it.
 * The thread checks the flag only between lines, so it ends after the next line arrives or the
 * stream closes. Output alternates between two files: when the active one grows past a size limit,
 * the other is emptied and becomes the target.
 */
package me.gall.totalpay.android.logstore;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;

import me.gall.totalpay.android.TpConstants;

public class LogcatRecorder {
	/**
	 * Volatile so that a stop call on another thread is seen by the writer thread's loops.
	 */
	private volatile boolean running = false;
	
	private LogcatRecorder(){}
	
	private static LogcatRecorder instance;
	public static LogcatRecorder getInstance(){
		if(instance == null) instance = new LogcatRecorder();
		return instance;
	}
	
	/**
	 * Each call launches a fresh writer thread.
	 */
	public void start(){
		running = true;
		
		LogWriterThread t = new LogWriterThread();
		t.start();
	}
	
	public void stop(){
		running = false;
	}
	
	class LogWriterThread extends Thread{
		/**
		 * Current write target; null until the first switchLogFile call, afterwards either logFile
		 * or backupLogFile.
		 */
		private File file = null;
        private File logFile;
        private File backupLogFile;
    	

    	/**
    	 * Reads the process's private pid through reflection, trying the field "pid" and then
    	 * "id"; returns -1 if neither can be read. The value is only printed.
    	 */
    	private int getPid(Process proc) {
    		Field field;
    		int pid = -1;
    		try {
    			field = proc.getClass().getDeclaredField("pid");
    		    field.setAccessible(true);
    			pid = field.getInt(proc);
    		} catch (Exception e) {
    			e.printStackTrace();
    			
    			try {
    				field = proc.getClass().getDeclaredField("id");
    				field.setAccessible(true);
    				pid = field.getInt(proc);
    			} catch (Exception e1) {
    				e1.printStackTrace();
    			}
    		}
    		
    		return pid;
    	}
    	
    	/**
    	 * First call (file null) selects logFile; later calls toggle. Trace: null → logFile →
    	 * backupLogFile → logFile.
    	 */
    	private void switchLogFile(){
    		if(file != null && file != backupLogFile){
    			file = backupLogFile;
    		}else{
    			file = logFile;
    		}
    	}
    	
    	private String buildLogPath(String fileName){
    		return Environment.getExternalStorageDirectory() + File.separator + TpConstants.LOG_DIR + File.separator + fileName;
    	}
    	
		@Override
		public void run() {
			// Without mounted external storage the thread ends at once and nothing is captured.
			if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){		
				logFile = new File(buildLogPath(TpConstants.LOG_FILE));
				backupLogFile = new File(buildLogPath(TpConstants.LOG_FILE_BACKUP));
				
				System.out.println("log started");
				
				this.setName("TPLogcat-thread");
				
				switchLogFile();

				System.out.println("log started 2");
				
				file.getParentFile().mkdirs();

				System.out.println("log started 3");
				// Retries creation every 500 ms after a failure until the file exists or stop is
				// called.
				while(running && !file.exists()){
					try {
						file.createNewFile();
					} catch (IOException e) {
						e.printStackTrace();
						try {
							Thread.sleep(500);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
					}
				}

				Process process = null;
				BufferedReader reader = null;
				BufferedWriter writer = null;
				try {
	                String[] cmds = new String[] { "logcat", "-v", "threadtime", "2>&1" };
					process = Runtime.getRuntime().exec(cmds);
					
					int pid = getPid(process);
					System.out.println("log started 4 :" + pid);

				    reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			        // Opened in append mode, so a restart keeps lines already written to the first
			        // file.
			        writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, true)));

			        
					String line;
					while(running && (line = reader.readLine()) != null){
		                writer.write(line);
		                writer.write("\r\n"); 

		                // length() counts only bytes already on disk, so the check lags by
		                // whatever the writer still buffers. On rollover the other file is deleted
		                // before reopening, so it starts empty and at most two files exist: the
		                // full previous one and the current one.
		                if(file.length() > TpConstants.LOG_BUFFER_SIZE_MAX){
		                	writer.flush();
		                	writer.close();
		                	
		                	switchLogFile(); 
		                	file.delete();

							reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
					        writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, true)));
		                }
					}
					System.out.println("log started END");
				} catch (IOException e) {
					e.printStackTrace();
				}finally{
					if (process != null) {
						process.destroy();
			        } 
					if (reader != null) {
			            try {
			                reader.close();
			            } catch (IOException e) {
							e.printStackTrace();
			            }
					}
					
					if(writer != null){
						try {
							writer.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}
}
