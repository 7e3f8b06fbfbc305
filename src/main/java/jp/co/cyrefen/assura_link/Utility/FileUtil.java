/*
 * Reads and writes files in a hidden .AssuraLinkMobile folder on external storage, saving JPEG
 * images and text. It also scales bitmaps to a share of the screen width. Each save creates the
 * folder if needed and puts a .nomedia marker in it, so the media scanner skips the files.
 */
package jp.co.cyrefen.assura_link.Utility;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class FileUtil {
	Activity activity;
	Context context;
	String tempDir;
	public FileUtil(Activity act){
		this.tempDir = Environment.getExternalStorageDirectory().getPath()+"/.AssuraLinkMobile";
		this.activity = act;
	}
	public Bitmap resizeBitmapToDisplaySize(Bitmap src,float ratio){
			
	    int srcWidth = src.getWidth();
	    int srcHeight = src.getHeight();
	    Matrix matrix = new Matrix();
	    DisplayMetrics metrics = new DisplayMetrics();
	    activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
	    float displayWidth = metrics.widthPixels;
	    // Scales both axes by the same factor so the result is ratio times the display width and
	    // keeps its aspect ratio; a 540 px wide image with ratio 0.5 on a 1080 px display gets
	    // scale 1.0.
	    float scale = displayWidth * ratio / srcWidth;
	    matrix.postScale(scale, scale);
		return Bitmap.createBitmap(src,0,0,srcWidth,srcHeight,matrix,true);
	}
	public void jpegSave(String fileName,Bitmap bitmap){
		File fileFolder = new File(tempDir+"/");
		if(!fileFolder.exists()){
			// mkdir creates only the last folder level, which is enough because the external
			// storage root already exists.
			fileFolder.mkdir();
		}
		createNomedia(fileFolder);
		try{
			FileOutputStream fileOutputStream = new FileOutputStream(tempDir+"/"+fileName);
			bitmap.compress(Bitmap.CompressFormat.JPEG,100,fileOutputStream);
			fileOutputStream.close();
			
		}catch(Exception e){
			Log.e("debug","write_failed");
		}
	}
	public void textSave(String fileName,String text){
		File fileFolder = new File(tempDir+"/");
		if(!fileFolder.exists()){
			fileFolder.mkdir();
		}
		createNomedia(fileFolder);
		
		File file = new File(tempDir+"/"+fileName);
		try {
			FileWriter filewriter = new FileWriter(file);
			filewriter.write(text);
			filewriter.close();
		} catch (IOException e) {
			Log.e("debug","write_failed");
		}
	}
	public  void createNomedia(File folder){
        // createNewFile returns false without throwing when the marker already exists, so calling
        // this on every save is harmless.
        File nomediaFile = new File(folder.getPath() + File.separator + ".nomedia");
        try {
            nomediaFile.createNewFile();
           
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
	public boolean delete(String fileName){
		File file = new File(tempDir+"/"+fileName);
		return file.delete();
	}
	public String getPath(String fileName){
		return tempDir+"/"+fileName;
	}
	/**
	 * Joins the lines without any separators, so line breaks in the file are dropped.
	 */
	public String fileToString(File file) throws IOException {
	    BufferedReader br = new BufferedReader( new FileReader(file));
	    String str = br.readLine();
	    String wholeStr = "";
	    while( str != null ) {
	    	wholeStr += str;
	        str = br.readLine();
	    }
	    br.close();
	    return wholeStr;
	}
}
