package com.wellalor;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

import java.util.List;

/**
 * The photos of the current album of FeedAccountPhotos as a grid of thumbnails. Tapping one makes
 * it the current photo and opens PhotoPageActivity. Closes at once when there is no such album
 * (the gallery's "no listing" row starts it with none).
 */
public class PhotoAlbumActivity extends SherlockActivity implements AdapterView.OnItemClickListener {

	/**
	 * One centre-cropped thumbnail, 100dp high, per photo of the album, showing the default album
	 * image until the thumbnail is downloaded.
	 */
	public class PhotoAlbumGridAdapter extends BaseAdapter {
		private List<Album.Photo> photos;
		private int size;

		public PhotoAlbumGridAdapter(List<Album.Photo> albumPhotos)
		{
			photos = albumPhotos;
			size = (int)(100 * getResources().getDisplayMetrics().density);
		}

		public int getCount() {
			return photos.size();
		}

		public Object getItem(int position) {
			return photos.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView thumb = new ImageView(PhotoAlbumActivity.this);
			thumb.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size));
			thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);

			// Set image: the default one until the thumbnail is downloaded
			thumb.setImageResource(R.drawable.default_album);
			new DownloadImageTask(thumb).execute(photos.get(position).getThumbURL());
			return thumb;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		List<Album> albums = FeedAccountPhotos.getInstance().getAlbums();
		int index = FeedAccountPhotos.getInstance().getCurrentAlbumIndex();
		if(albums == null || index < 0 || index >= albums.size()) {
			finish();
			return;
		}
		setContentView(R.layout.photo_album);
		setTitle(albums.get(index).albumName);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		//Initialize and set the thumbnail grid adapter
		GridView gridView = (GridView)findViewById(R.id.gridView);
		gridView.setAdapter(new PhotoAlbumGridAdapter(FeedAccountPhotos.getInstance().getCurrentAlbumPhotos()));
		gridView.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		FeedAccountPhotos.getInstance().setCurrentPhotoIndex(position);
		startActivity(new Intent(this, PhotoPageActivity.class));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
