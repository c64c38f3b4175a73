/*
 * Loads, saves, crops and scales bitmaps held in files on external storage. Each file access first
 * checks StorageUtils.isStorageAvailable and returns null or false when storage is missing.
 * Loading goes through decodeBitmap, which decodes as RGB_565. Saving writes lossless PNG and
 * removes a file that turns out empty. cropCenter recycles the source it is given, while
 * scaleBitmap leaves the source to the caller.
 */
package com.vellatia.wifipoint.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageFileUtils {
	
	/**
	 * Returns true whenever storage is available, whether or not mkdirs succeeds, so callers
	 * cannot rely on the directory existing.
	 */
	private static boolean ensureDirectory(String path)
	{
		if(!StorageUtils.isStorageAvailable())
			return false;
			
		File d = new File(path);
		if (d.exists())
		{
			if (!d.isDirectory())
			{
				d.mkdirs();
			}
		} else
		{
			d.mkdirs();
		}
		return true;
	}
	
	/**
	 * The path is joined by plain concatenation, so it must end with a separator: "/a/b" plus
	 * "c.png" checks "/a/bc.png".
	 */
	public static boolean fileExists(String path, String filename)
	{
		File file = new File( path + filename );
		return file.exists();
	}
	
	/**
	 * Unlike fileExists, File(path, filename) adds the separator itself.
	 */
	public static void deleteFile(String path,String filename)
	{
		File file = new File(path,filename);
		file.delete();
	}
	
	/**
	 * Returns null when the file is missing or cannot be decoded; RGB_565 uses two bytes per pixel
	 * and drops any alpha channel.
	 */
	private static Bitmap decodeBitmap( String fullPath )
	{
		Bitmap bitmap = null;
		BitmapFactory.Options options = new BitmapFactory.Options();       
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		options.inPurgeable = true;
		options.inInputShareable = true;
		FileInputStream is = null;
		try
		{
			is = new FileInputStream(fullPath);
			bitmap = BitmapFactory.decodeStream(is, null, options);
		} catch (FileNotFoundException e)
		{
		}finally{
			FileUtils.closeQuietly(is);
		}
		return bitmap;
	}
	
	public static Bitmap loadBitmap( String fullPath )
	{
		if( !StorageUtils.isStorageAvailable() )
			return null;
		
		return decodeBitmap( fullPath );
	}
	
	/**
	 * The drawable must be a BitmapDrawable or the cast throws; its bitmap is returned unless a
	 * decodable file is found.
	 */
	public static Bitmap loadBitmapOrDefault( String path , String filename , Drawable drawable )
	{
		Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
		
		// Any name containing ".jpg" qualifies, including "a.jpg.png".
		if( StorageUtils.isStorageAvailable() 
				&& filename.contains( ".jpg" ) )
		{
			Bitmap bitmapExternal = decodeBitmap( path + filename );
			
			if( bitmapExternal != null )
			{
				bitmap = bitmapExternal;
			}
		}
		return bitmap;
	}
	
	/**
	 * Returns true only if the file still exists at the end; a null bitmap or unavailable storage
	 * gives false without touching disk.
	 */
	public static boolean saveBitmap( String path , String filename, Bitmap bmp , long lastModifiedDate )
	{		
		boolean success = false;
		if( !StorageUtils.isStorageAvailable() )
			return success;
		
		ensureDirectory( path );
		
		File cacheFile = new File( path + filename );
		if( bmp != null )
		{
			if( cacheFile.exists() )
			{
				cacheFile.delete();
			}
			
			FileOutputStream os = null;
			FileInputStream fis = null;
			
			try
			{
				// If the directory is missing, this throws IOException, which is caught below and
				// leaves success false.
				cacheFile.createNewFile();
				
				os = new FileOutputStream(cacheFile);
				// PNG is lossless, so the quality value 100 has no effect.
				bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
				os.flush();
				os.close();
				
				// an empty written file is removed, and the save fails
				fis = (cacheFile != null) ? new FileInputStream(cacheFile) : null;
				// A zero-length result is deleted here, which makes the exists check below report
				// failure.
				if (fis != null && fis.available() == 0)
				{
					if (cacheFile != null && cacheFile.exists())
					{
						cacheFile.delete();
					}
				}
				
				// Zero or a negative value keeps the file system's own modification time.
				if( lastModifiedDate > 0 )
				{
					cacheFile.setLastModified( lastModifiedDate );
				}
				
				success = cacheFile.exists();
			} catch (IOException e)
			{
				e.printStackTrace();
			}finally
			{
				FileUtils.closeQuietly(os);
				FileUtils.closeQuietly(fis);
			}
			
		}
		
		return success;
	}
	
	/**
	 * Cuts a centered width x height region. Sizes outside 1 to the source size return null, and
	 * on an actual crop the source is recycled and must not be used afterwards.
	 */
	public static Bitmap cropCenter(Bitmap src,int width,int height) {
		if(src == null)
			return src;
		
		int bmpWidth = src.getWidth();
		int bmpHeight = src.getHeight();
		
		if(width > bmpWidth 
				|| width <= 0)
			return null;
		
		if(height > bmpHeight
				|| height <= 0)
			return null;
		
	    // For example, cropping 100x80 to 60x60 starts at x = 20, y = 10.
	    int startX = (bmpWidth - width) / 2;
		int startY = (bmpHeight - height) / 2;
		// Equal sizes return src unchanged and unrecycled.
		if (width != bmpWidth || height != bmpHeight) 
		{
			Bitmap dstbmp = Bitmap.createBitmap(src, startX, startY,
					width, height);
			src.recycle();
			src = dstbmp;
		}
		return src;
	}
	
	/**
	 * Stretches to exactly newWidth x newHeight without keeping the aspect ratio; 200x100 to
	 * 100x100 scales x by 0.5 and y by 1.0.
	 */
	public static Bitmap scaleBitmap( Context context , Bitmap src , int newWidth , int newHeight )
	{
		if( src == null )
			return src;
		
		int width = src.getWidth();
		int height = src.getHeight();
		
		if( newWidth <= 0 
				|| newHeight <= 0 )
			return null;
		
		Matrix matrix = new Matrix();  
        float scaleWidth = ((float) newWidth) / width;  
        float scaleHeight = ((float) newHeight) / height;
        
        matrix.postScale(scaleWidth, scaleHeight);  
        
        Bitmap resizedBitmap = Bitmap.createBitmap(src, 0, 0, width, 
                      height, matrix, true); 
        
        // Drawing onto a new ARGB_8888 bitmap fixes the output at the requested size, even if the
        // matrix result rounds differently.
        Bitmap bitmap = Bitmap.createBitmap( newWidth, newHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas( bitmap );
        canvas.drawBitmap(resizedBitmap, 0, 0, null);
        canvas.save(Canvas.ALL_SAVE_FLAG);
		canvas.restore();
		// For the same size createBitmap may hand back src itself, which stays the caller's.
		if (resizedBitmap != src)
			resizedBitmap.recycle();
		return bitmap;
	}
}
