/*
 * Handles requests from an embedded web server by saving a base64 image from the payload as a JPEG
 * in the file cache. The image is then added to the current scrapbook as a game photo for one
 * stop. It responds 200 on success and 400 when the image is missing or any step fails.
 */
package com.brisalio.soltatix.controller;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;

import com.brisalio.soltatix.data.AMScrapbook;
import com.brisalio.autour.Autour;
import com.brisalio.network.TristanHttpRequest;
import com.brisalio.network.TristanHttpResponse;
import com.brisalio.network.TristanWebServer;
import com.brisalio.util.FileCache;

import java.io.File;
import java.io.FileOutputStream;

import org.joda.time.format.ISODateTimeFormat;

public class WebViewRequestServerDelegate implements TristanWebServer.Delegate {

	/**
	 * The stop ID that every photo saved through this delegate is attached to.
	 */
	private long stopId;
	
	public WebViewRequestServerDelegate(long stopId){
		this.stopId = stopId;
	}
	
	@Override
	public void start() {
	}

	@Override
	public TristanHttpResponse fetch(TristanHttpRequest request) {
        TristanHttpResponse resp = new TristanHttpResponse();
        
        try {
        	String strB64Img = request.payload.get("imgBase64");

        	if(TextUtils.isEmpty(strB64Img)){
        		resp.status = 400;
        	} else {
            	// Keeps the text from the first comma onward, dropping a data-URL prefix. Without
            	// a comma, indexOf returns -1 and substring throws, which the catch turns into
            	// 400.
            	strB64Img = strB64Img.substring(strB64Img.indexOf(","));
        		
        		byte[] image = Base64.decode(strB64Img, 0);
        		// decodeByteArray returns null for data it cannot decode; compress then throws,
        		// giving 400.
        		Bitmap myBitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
        		
        		// The file name comes from the current time to the second, so two images saved
        		// within the same second get the same name.
        		String path = ISODateTimeFormat.basicDateTimeNoMillis().print(System.currentTimeMillis()) + ".jpg";
        		
        		File imageFile = FileCache.cacheFile(Autour.getAndroidApplication(), path);
        		
        		FileOutputStream fos = new FileOutputStream(imageFile);
        		myBitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
        		myBitmap.recycle();
        		
        		fos.close();
        		
        		AMScrapbook scrapbook = AMScrapbook.currentScrapbook();
        		scrapbook.addGamePhotoItem(imageFile, this.stopId);
        		AMScrapbook.saveScrapbook(scrapbook);
        		
        		resp.status = 200;
        	}
		} catch (Exception e) {
			resp.status = 400;
		}

		
        return resp;
	}

	@Override
	public void stop() {
	}
}
