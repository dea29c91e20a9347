/*
 * Stores strings and PNG bitmaps as private files in the app's internal storage, found by file
 * name through the Context. The text read and write methods share one static lock, so they run one
 * at a time across threads. Errors are swallowed: callers get an empty string, a null bitmap or a
 * silent no-op instead of an exception.
 */
package app.storage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

public class FileCache{
    /**
     * Monitor used only by readFile and writeFile; the bitmap and delete methods do not take it.
     */
    private static Object lock = new Object();
	public FileCache(){
	}

	public static String readFile(Context context, String filename){
		synchronized (lock) {
			String content="";
			try{
				FileInputStream fis = context.openFileInput(filename);
				// The buffer is sized from available() and filled with a single read call.
				byte[] buf=new byte[fis.available()];
				fis.read(buf);
				content= new String(buf);
			}catch(FileNotFoundException e){
			}catch(IOException e){
			}catch(Throwable e){
			}
			return content;
		}
	}
	
	public static void writeFile(Context context, String filename, String data){

		synchronized (lock) {
			try{
				// MODE_PRIVATE replaces any earlier content of the file rather than appending to
				// it.
				FileOutputStream fos = context.openFileOutput(filename,Context.MODE_PRIVATE);
				PrintWriter writer = new PrintWriter(new OutputStreamWriter(fos, "UTF-8"));
				writer.append(data);
				writer.close();
				
			}catch(IOException e){
			}
		}
	}
	
	public static boolean deleteFile(Context context, String filename){
		File f= context.getFileStreamPath(filename);
		// Returns false only when there is no file; otherwise true, whatever delete() reports.
		if(!f.exists()){
			return false;
		}
		f.delete();
		return true;
	}
	
	public static Bitmap readBitmap(Context context, String filename){
		Bitmap bitmap = null;
		try {
			// Checking existence first returns null for a missing file without going through the
			// exception path.
			if(!context.getFileStreamPath(filename).exists())
				return null;
			FileInputStream fis = context.openFileInput(filename);
			bitmap = BitmapFactory.decodeStream(fis);
			fis.close();
        } catch (Exception e) {}
		return bitmap;
	}
	
	public static void writeBitmap(Context context, String filename, Bitmap bitmap){
        try {
        	ByteArrayOutputStream stream = new ByteArrayOutputStream();
        	// PNG is lossless, so compress ignores the quality argument of 0.
        	bitmap.compress(Bitmap.CompressFormat.PNG, 0, stream);
	    	byte[] byteArray = stream.toByteArray();
	    	FileOutputStream fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
			fos.write(byteArray);
	        fos.flush();
	        fos.close();
        } catch (Exception e) {}
	}
}
