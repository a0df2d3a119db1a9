/*
 * Loads a bitmap from a URL in the background, checking the shared FeedAccountPhotos cache first
 * and caching each downloaded image. On the UI thread it reports the result to an optional
 * delegate, sets it on the image view and hides a sibling progress bar.
 */
package com.wellalor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.InputStream;
import java.net.URL;

public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
    private ImageView bmImage;
	private DownloadImageDelegate delegate;

	public interface DownloadImageDelegate {
		void imageDownloadFinished(ImageView image, Bitmap bm);
	}
    
    public DownloadImageTask(ImageView bmImage) {
        this.bmImage = bmImage;
    }
	
    public DownloadImageTask(ImageView bmImage, DownloadImageDelegate delegate) {
        this.bmImage = bmImage;
        this.delegate = delegate;
    }

    protected Bitmap doInBackground(String... urls) {
        String urldisplay = urls[0];
        // A cache hit skips the network entirely.
        Bitmap icon = FeedAccountPhotos.getInstance().getImage(urldisplay);

        if (icon == null) {
            try {
                InputStream in = new URL(urldisplay).openStream();
                icon = BitmapFactory.decodeStream(in);
                in.close();
            }
            catch (Exception e) {
            	e.printStackTrace();
            	// A failure returns null and is not cached, so a later task tries the download
            	// again.
            	return null;
            }
			
            FeedAccountPhotos.getInstance().cacheImage(urldisplay, icon);
        }

        return icon;
    }

    protected void onPostExecute(Bitmap result) {
		// Without an image view the delegate still hears back, always with a null bitmap.
		if (bmImage == null) {
			if (delegate != null)
				delegate.imageDownloadFinished(bmImage, null);
			
			return;
		}
    	
		if (delegate != null)
			delegate.imageDownloadFinished(bmImage, result);
		
		if (result != null)
			bmImage.setImageBitmap(result);
		
		View parent = (View) bmImage.getParent();
		if (parent != null) {
			// The spinner is looked up by ID among the image view's siblings.
			ProgressBar spinner = (ProgressBar)parent.findViewById(R.id.progressBar);
			
			if (spinner != null)
				spinner.setVisibility(View.INVISIBLE);
		}
    }
}
