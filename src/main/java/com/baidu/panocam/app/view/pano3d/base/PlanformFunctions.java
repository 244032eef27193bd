/*
 * Static platform helpers the engine calls to fetch bytes over HTTP, from the tile cache or from
 * assets, to decode images, to render text into bitmaps and to fire a per-frame callback. Paths
 * with the "accets:" prefix are read through the AssetManager, which init must set first. The draw
 * callback is guarded by the PanoViewController lock.
 */
package com.baidu.panocam.app.view.pano3d.base;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.baidu.util.Logger;
import com.baidu.panocam.middleframe.util.BitmapUtil;
import com.baidu.panocam.middleframe.util.StorageManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * 引擎用到的平台相关函数
 *
 */
public class PlanformFunctions 
{
	private static AssetManager assetManager = null;
	/**
	 * Cache folder for tiles; httpRequest reads tile URLs from files under it instead of the
	 * network.
	 */
	public static String TILE_PATH = StorageManager.getInstance().getCacheDir() + File.separator + "tile";
	
	public static void init(Context context)
	{
		if ( context != null )
		{
			assetManager = context.getAssets();
		}
	}
		
	public static String getAssetsPath(String path)
	{
		return path == null ? null : "accets:" + path;
	}
	
	private static String stripAssetsPrefix(String assetsPath)
	{
		return assetsPath == null ? null : assetsPath.replace("accets:", "");
	}
	
	private static boolean isAssetsPath(String path)
	{
		boolean result = false;
		if ( path != null )
		{
			result = path.startsWith("accets:");
		}
		
		return result;
	}		
	
	public static Object httpRequest(String urlString)
	{
		byte[] data = null;
		if ( urlString != null )
		{
			// Tile requests never use the network; the cache file path comes from
			// BitmapUtil.getCachePath with TILE_PATH and the URL, and a missing file gives null.
			if ( urlString.startsWith("http://pano.example/?qt=gettiles&pid=") )
			{
				data = loadTile(urlString);
			}
			else 
			{
				HttpClient httpClient = new DefaultHttpClient();
				try 
				{
					HttpGet httpGet = new HttpGet(urlString);
					HttpResponse response = httpClient.execute(httpGet);
					int code = response.getStatusLine().getStatusCode();					
					
					// Only status 200 yields data; other codes and protocol or IO failures leave
					// data null, and the connection manager is shut down after every request.
					switch (code)
					{
					case 200:  //请求成功
						data = EntityUtils.toByteArray(response.getEntity());						
						break;
					default: //其他情况
						break;
					}
				} 
				catch (ClientProtocolException e) 
				{
					e.getMessage();
				} 
				catch (IOException e) 
				{
					e.getMessage();
				}
				finally
				{
					httpClient.getConnectionManager().shutdown();
				}
			}
		}
				
		Logger.e("httpRequest: url=" + urlString + ";   result=" + (data == null ? "NULL" : "not null"));		
		return data;
	}		
	
	private static byte[] loadTile(String url)
	{
		String path = BitmapUtil.getCachePath(TILE_PATH, url);
		return (byte[])FileGet(path);
	}
	
	/**
	 * Returns the bytes or null when the path is null, the file does not exist, reading fails, or
	 * the path names an asset before init has set the AssetManager.
	 */
	public static Object FileGet(String path)
	{
		byte[]newReturn = null;
		if ( path != null )
		{
			if ( isAssetsPath(path) )
			{
				if ( assetManager != null )
				{
					InputStream is = null;
					try
					{
						String filePath = stripAssetsPrefix(path);
						is = assetManager.open(filePath);
						newReturn = StreamUtil.readBytes(is);
						is.close();
					}
					catch ( IOException fnfe )
					{						
						if ( is != null )
						{
							try 
							{
								is.close();
							} catch ( IOException ex ){}
						}
					}	
				}
			}
			else 
			{
				File file = new File(path);
				if ( file.exists() )
				{
					FileInputStream is = null;
					try
					{
						is = new FileInputStream(file);
						newReturn = StreamUtil.readBytes(is);
						is.close();
					}
					catch ( Exception fnfe )
					{						
						if ( is != null )
						{
							try 
							{
								is.close();
							} catch ( IOException ex ){}
						}
					}
				}
			}
		} 
		
		return newReturn;
	}
	
	public static Object ImageFunction(byte[] data)
	{						
		return decodeBitmap(data);		
	}
	
	/**
	 * Colour components are scaled from [0,1] to [0,255], so 1.0 gives 255 and 0.5 gives 127. The
	 * bitmap is sized to the tight text bounds, and drawing at -left,-top puts the glyphs at its
	 * top-left corner. Text with empty bounds gives width 0, which Bitmap.createBitmap rejects
	 * with an exception.
	 */
	public static Object FontFunction(String text, float size, float R, float G, float B,
			float A)
	{
		Paint paint = new Paint(); 
		int R_byte = (int) (255 * R); 
		int G_byte = (int) (255 * G); 
		int B_byte = (int) (255 * B); 
		int A_byte = (int) (255 * A); 
		paint.setARGB(A_byte, R_byte, G_byte, B_byte); 
		paint.setTextSize(size); 
		paint.setTypeface(Typeface.DEFAULT_BOLD); 
		paint.setAntiAlias(true); 
		Rect boundsRect = new Rect();  
		paint.getTextBounds(text, 0, text.length(), boundsRect);
		int w = boundsRect.width();
		int h = boundsRect.height();
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);  
		Canvas canvas = new Canvas(bitmap);  
		canvas.drawColor(Color.TRANSPARENT);    
		canvas.drawText(text, -boundsRect.left, -boundsRect.top, paint);		
		
		return (Object)bitmap;
	}			
	
	/**
	 * An empty array returns null without decoding.
	 */
	private static Bitmap decodeBitmap(byte[] data)
	{
		return data.length != 0 ? BitmapFactory.decodeByteArray(data, 0, data.length) : null;
	}
	
	public interface DrawCallback
	{
		public void onFrame();
	}	
	
	/**
	 * Set and fired under PanoViewController's lock, so a replacement never happens while onFrame
	 * is running.
	 */
	private static DrawCallback drawCallback = null;
	public static void setDrawCallback(DrawCallback callback)
	{
		synchronized (PanoViewController.getLock()) 
		{
			drawCallback = callback;
		}
	}
	
	public static void onDraw()
	{
		synchronized (PanoViewController.getLock()) 
		{
			if ( drawCallback != null )
			{
				drawCallback.onFrame();
			}			
		}
	}
}
