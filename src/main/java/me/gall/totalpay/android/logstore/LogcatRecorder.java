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

public class LogcatRecorder {
	private volatile boolean running = false;
	
	private LogcatRecorder(){}
	
	private static LogcatRecorder instance;
	public static LogcatRecorder getInstance(){
		if(instance == null) instance = new LogcatRecorder();
		return instance;
	}
	
	public void start(){
		running = true;
		
		LogWriterThread t = new LogWriterThread();
		t.start();
	}
	
	public void stop(){
		running = false;
	}
	
	class LogWriterThread extends Thread{
		private File file = null;
        private File logFile0;
        private File logFile1;
    	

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
    	
    	private void switchLogFile(){
    		if(file != null && file != logFile1){
    			file = logFile1;
    		}else{
    			file = logFile0;
    		}
    	}
    	
    	private String buildLogPath(String fileName){
    		return Environment.getExternalStorageDirectory() + File.separator + "Totalpay" + File.separator + fileName;
    	}
    	
		@Override
		public void run() {
			if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){		
				logFile0 = new File(buildLogPath("TPLogcat0.log"));
				logFile1 = new File(buildLogPath("TPLogcat1.log"));
				
				System.out.println("log started");
				
				this.setName("TPLogcat-thread");
				
				switchLogFile();

				System.out.println("log started 2");
				
				file.getParentFile().mkdirs();

				System.out.println("log started 3");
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
			        writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, true)));

			        
					String line;
					while(running && (line = reader.readLine()) != null){
		                writer.write(line);
		                writer.write("\r\n"); 

		                if(file.length() > 800000){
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
