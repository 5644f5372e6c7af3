/*
 * Supplies document thumbnails without blocking the caller: loadBitmap answers from an in-memory
 * map, and on a miss queues loadImage on a pool of DocIn.EXECUTOR_NUM threads. loadImage takes the
 * stored thumbnail or downloads one, borders it with processBitmap and saves new ones through
 * DocIn.saveFileThumb, and the result reaches the ImageCallback on the Handler's thread.
 */
package com.pelvetor.library;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;

import com.pelvetor.mobile.R;
import com.welrirel.library.L;
import com.welrirel.library.SharpParam;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// BACKGROUND EXECUTOR CLASS
public class DocInExecutor {
	
    /**
     * Keyed by the invoice id as a string; a soft reference may be cleared under memory pressure,
     * after which get() returns null and the image is loaded again.
     */
    public Map<String, SoftReference<Bitmap>> imageCache = new ConcurrentHashMap<String, SoftReference<Bitmap>>();
	private final ExecutorService executorService = Executors.newFixedThreadPool(DocIn.EXECUTOR_NUM);
	private final Handler handler = new Handler();
	
    public interface ImageCallback {
    	public void imageLoaded(Bitmap imageBitmap);
    }
    
    // LOAD BITMAP FROM CACHE
    public Bitmap loadBitmap(final Integer position, final Integer invoiceid, final ImageCallback callback) 
    {
        // A hit returns at once and makes no callback; a miss, including a cleared reference,
        // returns null and the bitmap arrives later through the callback.
        if (imageCache.containsKey(invoiceid.toString())) {
            SoftReference<Bitmap> softReference = imageCache.get(invoiceid.toString());
            if (softReference.get() != null) {
                return softReference.get();
            }
        }
        
        // DOWNLOAD BITMAP WITH CALLBACK (ONLY WITH NO THUMBNAIL CACHE FOUND)
        executorService.submit(new Runnable() {
            public void run() {
                try {
                    final Bitmap mbitmap=loadImage(invoiceid);
                    // Only non-null bitmaps are cached, so a failed load is tried again on the
                    // next request, while the callback still receives null.
                    if(mbitmap!=null) imageCache.put(invoiceid.toString(), new SoftReference<Bitmap>(mbitmap));
        			handler.post(new Runnable() {
						public void run(){callback.imageLoaded(mbitmap);}
        			});
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        return null;
    }
    
    // LOAD IMAGE FROM WEB OR LOCAL FILE CACHE
    protected Bitmap loadImage(Integer invoiceid) {

		DocIn.Thumb tf = DocIn.getFileThumb(invoiceid);
		// A stored thumbnail skips the network but is still bordered; otherwise one is downloaded
		// only when a URL exists and the shelf is not scrolling, negative ids get the PDF icon,
		// and other ids stay null.
		if(tf.thumbBitmap==null){
			//DOWNLOAD FROM WEB
		    try {
		    	if(tf.thumbURL.length()>0 && !DocIn.BOOKSHELF_ON_SCROLL)
		    	{
		        	InputStream in = new URL(tf.thumbURL).openStream();
		        	try {
		        		tf.thumbBitmap = BitmapFactory.decodeStream(in);
		        	} finally {
		        		in.close();
		        	}
		        	if(tf.thumbBitmap!=null) tf.thumbBitmap=processBitmap(tf.thumbBitmap);
		        	DocIn.saveFileThumb(invoiceid, tf.thumbBitmap);            			    		
		    	}
		    	else
		    	{
		    		//SET DEFAULT BITMAP FOR PDF ON APPEARANCE
		    		if(invoiceid<0)
		    		{			  
		    			tf.thumbBitmap=BitmapFactory.decodeResource(SharpParam.mContext.getResources(), R.drawable.ext_pdf);
		    			DocIn.saveFileThumb(invoiceid, tf.thumbBitmap);
		    		}
		    	}
		    } catch (IOException e) {
				L.l(" getBitmap from url error" );
		    }
		}
		else
		{
			tf.thumbBitmap=processBitmap(tf.thumbBitmap);
		}
        return tf.thumbBitmap;
    }
    
    // COPY IMAGE AND DRAW A ONE PIXEL BORDER AROUND IT
    public Bitmap processBitmap(Bitmap image){
        // Copies into an RGB_565 bitmap of the same size, dropping any alpha, then fills a
        // one-pixel strip on each edge; for 100 by 150 the strips span x 0 to 1, y 0 to 1, x 99 to
        // 100 and y 149 to 150.
        int w = image.getWidth(), h = image.getHeight(), mwidth = 1;
        int fill_color = 0xFFE6E6E6;
    	Bitmap mBitmap = Bitmap.createBitmap(w,h,Bitmap.Config.RGB_565);
        Canvas canvasTemp = new Canvas(mBitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(fill_color);
        canvasTemp.drawBitmap(image, 0, 0, paint);
        canvasTemp.drawRect(0, 0, mwidth, h, paint);
        canvasTemp.drawRect(0, 0, w, mwidth, paint);
        canvasTemp.drawRect(w-mwidth, 0, w, h, paint);
        canvasTemp.drawRect(0, h-mwidth, w, h, paint);
        return mBitmap;
    }

}
