/*
 * Shows the pictures of a news item full screen in an ImageSwitcher, with a Gallery strip of
 * thumbnails of the same set. Image paths arrive in the starting intent's "images" extra and are
 * parsed into the static mImageUris array, which the adapter, the switcher and the touch handler
 * all index, using currentPos for the shown image. Horizontal swipes step through the set. Swiping
 * past either end moves SharedData's current news position to a neighbouring item that has images.
 * The flipByPicture flag keeps swipes and gallery selection in step, and a short tap toggles the
 * gallery.
 */
package com.jalritro.androidrss;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ViewSwitcher;

import com.galrotec.Channel;
import com.galrotec.NewsItem;
import com.galrotec.android.AndroidUtil;
import com.galrotec.android.SharedData;
import com.galrotec.ui.Configuration;

import java.util.Vector;

public class RssImageSwitcher extends Activity implements
		AdapterView.OnItemSelectedListener, ViewSwitcher.ViewFactory {

	/** The ImageSwitcher */
	private ImageSwitcher mSwitcher;

	/** Array of URIs to the images we will switch through */
	private static Uri[] mImageUris = null;

	/** Holds the current position */
	private static int currentPos = 0;

	/** The Gallery containing the thumbnails */
	private Gallery gallery = null;

	/**
	 * Static, so a hidden gallery stays hidden for later instances of this activity in the same
	 * process.
	 */
	private static boolean showGallery = true;

	/**
	 * Set to true just before a swipe calls gallery.setSelection, so onItemSelected skips decoding
	 * the image the swipe already showed; onItemSelected always resets it.
	 */
	private boolean flipByPicture = false;

	/**
	 * Loaded once in initAnimation; the in-right/out-left pair animates moving forward and the
	 * in-left/out-right pair moving back.
	 */
	private Animation SLIDE_IN_RIGHT = null;
	private Animation SLIDE_OUT_LEFT = null;
	private Animation SLIDE_IN_LEFT = null;
	private Animation SLIDE_OUT_RIGHT = null;

	/**
	 * Thumbnail wrapper currently highlighted yellow; it is reset to transparent when another
	 * thumbnail is selected.
	 */
	private View lastSelectedView = null;
	private ImageAdapter imageAdapter = null;

	private View.OnTouchListener touchListener = new View.OnTouchListener() {

		// X coordinates of the press and the release, compared only when the finger lifts.
		private int downX = 0, upX = 0;

		public boolean onTouch(View v, MotionEvent event) {
			// Only down and up events are reported as consumed; moves and other actions return
			// false.
			boolean inAction = true;
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				downX = (int) event.getX();
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				upX = (int) event.getX();
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPurgeable = true;
				// A rightward drag of over 100 pixels goes back, e.g. down at 300 and up at 450
				// gives 150; at image 0 it moves to another news item instead.
				if (upX - downX > 100) {
					setAnimationDirection(true);
					if (currentPos > 0) {
						currentPos--;
						Bitmap bm = BitmapFactory.decodeFile(mImageUris[currentPos].getPath(), options);
						mSwitcher.setImageDrawable(new BitmapDrawable(bm));
						// Marks the following gallery selection as caused by this swipe, so the
						// image is not decoded a second time.
						flipByPicture = true;
						gallery.setSelection(currentPos, true);
					} else {
						showPreviousImageSet();
					}
				} else if (downX - upX > 100) { 
					// A leftward drag of over 100 pixels goes forward; at the last image it loads
					// another news item's set.
					setAnimationDirection(false);
					if (currentPos < mImageUris.length - 1) {
						currentPos++;
						Bitmap bm = BitmapFactory.decodeFile(mImageUris[currentPos].getPath(), options);
						mSwitcher.setImageDrawable(new BitmapDrawable(bm));
						flipByPicture = true;
						gallery.setSelection(currentPos, true);
					} else {
						showNextImageSet();
					}
				} else {
					// Drags of 10 to 100 pixels do nothing; under 10, e.g. down 200 and up 205,
					// counts as a tap that toggles the gallery.
					if (Math.abs(downX - upX) < 10) { 
						if (gallery != null) {
							if (!showGallery) {
								gallery.setVisibility(View.VISIBLE);
							} else {
								gallery.setVisibility(View.INVISIBLE);
							}
							showGallery = !showGallery;
						}
					}
				}
			} else {
				inAction = false;
			}
			return inAction;
		}
	};

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.rss_image_switcher);

		// Installs a process-wide handler for uncaught exceptions, built with the configured data
		// path.
		Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(
				Configuration.getInstance().getData_path(), null));

		Intent startingIntent = getIntent();
		if (startingIntent != null) {
			String[] images = startingIntent.getExtras().getStringArray(
					"images");
			// Must run before the adapter is created, because getCount reads mImageUris; a null or
			// empty array leaves the previous static array in place.
			this.generateImageUris(images);
		}

		mSwitcher = (ImageSwitcher) this.findViewById(R.id.switcher);
		mSwitcher.setFactory(this);
		// Animations must be loaded before being assigned; the starting direction is forward.
		initAnimation();
		mSwitcher.setInAnimation(SLIDE_IN_RIGHT);
		mSwitcher.setOutAnimation(SLIDE_OUT_LEFT);
		mSwitcher.setOnTouchListener(touchListener);

		gallery = (Gallery) findViewById(R.id.gallery);
		imageAdapter = new ImageAdapter(this);
		gallery.setAdapter(imageAdapter);
		gallery.setOnItemSelectedListener(this);

		// Restores the hidden state kept in the static flag.
		if (!showGallery)
			gallery.setVisibility(View.INVISIBLE);
	}

	/**
	 * The ViewFactory for the ImageSwitcher. <br>
	 * We return the imageView that will be used to show the pictures selected
	 * by the user
	 */
	public View makeView() {
		// Used by the ImageSwitcher for the views it flips between; black background and
		// FIT_CENTER letterbox each picture.
		ImageView imageView = new ImageView(this);
		imageView.setBackgroundColor(0xFF000000);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imageView.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
		return imageView;
	}

	/**
	 * The Adapter that provides thumbnails from the image List to the
	 * gallery.
	 * 
	 */
	public class ImageAdapter extends BaseAdapter {
		/** The parent context */
		private Context mContext;

		public ImageAdapter(Context c) {
			mContext = c;
		}

		/** Returns the amount of images we have defined */
		public int getCount() {
			// Reads the static array, so generateImageUris must have run with a non-empty set.
			return mImageUris.length;
		}

		/** Returns a bordered thumbnail view to be displayed on the Gallery */
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// Recycled views reuse the RelativeLayout wrapper; its padding is the border that
			// shows the yellow background set in onItemSelected.
			RelativeLayout borderImg = null;
			if (convertView == null) {
				borderImg = new RelativeLayout(mContext);
				borderImg.setPadding(1, 4, 1, 4);

				ImageView imageView = new ImageView(mContext);
				imageView.setAdjustViewBounds(true);
				imageView.setLayoutParams(new Gallery.LayoutParams(
						Gallery.LayoutParams.WRAP_CONTENT, Gallery.LayoutParams.WRAP_CONTENT));
				borderImg.addView(imageView);
			} else {
				borderImg = (RelativeLayout) convertView;
			}
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPurgeable = true;
			// Decodes at a quarter of width and height, e.g. a 1600x1200 file becomes a 400x300
			// thumbnail.
			options.inSampleSize = 4; 
			Bitmap bm = BitmapFactory.decodeFile(
					mImageUris[position].getPath(), options);
			ImageView imageView = (ImageView) borderImg.getChildAt(0);
			imageView.setImageBitmap(bm);

			return borderImg;
		}

		/** Returns the item at the specified position */
		public Object getItem(int position) {
			// Items are identified by position alone.
			return position;
		}

		/** Returns the item ID at the specified position */
		public long getItemId(int position) {
			return position;
		}
	}

	/**
	 * Each string is parsed as a Uri whose getPath is later decoded as a file; null or empty input
	 * keeps the old array.
	 */
	public void generateImageUris(String[] images) {
		if (images != null && images.length > 0) {
			mImageUris = new Uri[images.length];
			for (int i = 0; i < images.length; i++) {
				mImageUris[i] = Uri.parse(images[i]);
			}
		}
	}

	/** Left and Right animation loading */
	protected void initAnimation() {
		// Null checks let this run more than once without reloading.
		if (SLIDE_IN_RIGHT == null) {
			SLIDE_IN_RIGHT = AnimationUtils.loadAnimation(this,
					R.anim.slide_in_right);
		}
		if (SLIDE_OUT_LEFT == null) {
			SLIDE_OUT_LEFT = AnimationUtils.loadAnimation(this,
					R.anim.slide_out_left);
		}
		if (SLIDE_IN_LEFT == null) {
			SLIDE_IN_LEFT = AnimationUtils.loadAnimation(this,
					android.R.anim.slide_in_left);
		}
		if (SLIDE_OUT_RIGHT == null) {
			SLIDE_OUT_RIGHT = AnimationUtils.loadAnimation(this,
					android.R.anim.slide_out_right);
		}
	}

	/**
	 * Moving to the "next" set lowers the news position; recursion skips items without images,
	 * e.g. from position 3, if item 2 has none, item 1 is shown, and a toast appears at position
	 * 0.
	 */
	public void showNextImageSet() {
		Vector<NewsItem> newsItems = SharedData.getCurrentNewsItems();
		if (newsItems != null && newsItems.size() > 0
				&& SharedData.getCurrentNewsPos() > 0) {
			SharedData.setCurrentNewsPos(SharedData.getCurrentNewsPos() - 1);
			if (!showCurrentItemImages(true))
				showNextImageSet();
		} else {
			AndroidUtil.showToastMessage(RssImageSwitcher.this, getResources()
					.getString(R.string.last_item_warning));
		}
	}

	/**
	 * Moving back raises the news position up to the last index, skipping imageless items the same
	 * way.
	 */
	public void showPreviousImageSet() {
		Vector<NewsItem> newsItems = SharedData.getCurrentNewsItems();
		if (newsItems != null && newsItems.size() > 0
				&& SharedData.getCurrentNewsPos() < (newsItems.size() - 1)) {
			SharedData.setCurrentNewsPos(SharedData.getCurrentNewsPos() + 1);
			if (!showCurrentItemImages(false))
				showPreviousImageSet();
		} else {
			AndroidUtil.showToastMessage(RssImageSwitcher.this, getResources()
					.getString(R.string.first_item_warning));
		}
	}

	/**
	 * Show images associated with current news item.
	 * 
	 * @param isNext
	 *            Are we trying to show next set of news images
	 */
	public boolean showCurrentItemImages(boolean isNext) {
		boolean imagesShown = false;
		Vector<NewsItem> newsItems = SharedData.getCurrentNewsItems();
		Channel channel = SharedData.getCurrentChannel();
		// Callers guarantee a non-null list and a valid position; the item becomes current even
		// when it has no images and false is returned.
		NewsItem newsItem = newsItems.get(SharedData.getCurrentNewsPos());
		SharedData.setCurrentNewsItem(newsItem);
		String[] images = SharedData.getAbsoluteImagePath(channel, newsItem);
		if (images != null && images.length > 0) {
			generateImageUris(images);

			// These are used to initiate a selection on the gallery view
			final int lastSelPos = currentPos;
			// Going forward starts on the first image and going back on the last, so the swipe
			// direction carries on naturally.
			if (isNext)
				currentPos = 0;
			else
				currentPos = images.length - 1;

			// The highlighted view belongs to the old image set: it is cleared now, as
			// onItemSelected will not find it when the selected position changes.
			if (lastSelPos != currentPos && lastSelectedView != null) {
				lastSelectedView.setBackgroundResource(android.R.color.transparent);
				lastSelectedView = null;
			}

			// Makes the gallery reload thumbnails from the new mImageUris.
			imageAdapter.notifyDataSetChanged();

			// Update the gallery view
			flipByPicture = false;
			gallery.setSelection(currentPos, true);

			// If both of the images before and after dataSetChanged are at same
			// position in gallery, then
			// we will not receive an onItemSelected event.Lets call it
			// explicitly and set the selected image
			if (lastSelPos == currentPos) {
				// Passes lastSelectedView, which was kept because positions matched, so its
				// highlight is reapplied.
				onItemSelected(gallery, lastSelectedView, currentPos,
						currentPos);
			}
			imagesShown = true;
		}
		return imagesShown;
	}

	public void onItemSelected(AdapterView parent, View v, int position,
			long id) {
		// Direction is chosen by comparing with currentPos before it is updated; an equal position
		// keeps the current animations.
		if (!flipByPicture) {
			if (position > currentPos)
				setAnimationDirection(false);
			else if (position < currentPos)
				setAnimationDirection(true);
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPurgeable = true;
			Bitmap bm = BitmapFactory.decodeFile(
					mImageUris[position].getPath(), options);
			mSwitcher.setImageDrawable(new BitmapDrawable(bm));
		}
		if (lastSelectedView != null) {
			lastSelectedView.setBackgroundResource(android.R.color.transparent);
		}
		if (v != null) {
			// Yellow background shows through the wrapper's padding as a border.
			v.setBackgroundColor(Color.rgb(255, 255, 0));
		}
		lastSelectedView = v;
		// Stored after the comparison above so the next selection compares against this one.
		currentPos = position;
		flipByPicture = false;
	}

	/**
	 * true animates moving back (new image from the left), false moving forward.
	 */
	protected void setAnimationDirection(final boolean dir) {
		if (mSwitcher != null) {
			if (dir) {
				mSwitcher.setInAnimation(SLIDE_IN_LEFT);
				mSwitcher.setOutAnimation(SLIDE_OUT_RIGHT);
			} else {
				mSwitcher.setInAnimation(SLIDE_IN_RIGHT);
				mSwitcher.setOutAnimation(SLIDE_OUT_LEFT);
			}
		}
	}

	/**
	 * Nothing changes when the selection is cleared.
	 */
	public void onNothingSelected(AdapterView parent) {
	}

}
