/*
 * Shows photo URLs from the intent extras ("photoUrls", a start "index", "id" and "title") in a
 * full-screen pager. initialize reads the extras and sets up the header, the counter and the
 * prev/next arrows. onCreate then attaches an ImagePagerAdapter and jumps to curIndex. The
 * page-change listener, the arrows and saved instance state all keep curIndex in step with the
 * pager. The back button returns curIndex as a string in the result intent.
 */
package ro.mimevan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import ro.mimevan.imageview.PhotoView;

public class FullscreenGallery extends Activity implements View.OnClickListener {

	public GalleryViewPager pager;

	ArrayList<String> photoURLS = new ArrayList<String>();

	String id;
	String title;
	/**
	 * The list size is cached here and used for the counter and the arrow limits.
	 */
	int photoUrlsSize;
	/**
	 * This is a 0-based index of the shown photo; the counter displays it plus one.
	 */
	int curIndex = 0;

	ImageButton ibBackButton;
	TextView tvTitle;
	TextView tvCounting;
	ImageButton ibNext;
	ImageButton ibPrev;

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fullscreen_gallery);

		initialize();

		// initialize already read the intent's index. A saved index overrides it, so rotation
		// keeps the current photo.
		if (savedInstanceState != null)
			curIndex = savedInstanceState.getInt("curIndex");

		pager = (GalleryViewPager) findViewById(R.id.pager);

		pager.setAdapter(new ImagePagerAdapter(photoURLS));
		pager.setCurrentItem(curIndex);

		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// For position 2 of 10 photos, the counter reads "3 din 10".
				curIndex = position;
				tvCounting
						.setText(new StringBuilder().append(curIndex + 1)
								.append(" din ").append(photoUrlsSize)
								.toString());

				// The first page hides the prev arrow, and the last page hides the next arrow. For
				// example, with 10 photos, index 9 hides next.
				if (curIndex == 0) {
					ibPrev.setVisibility(View.GONE);
					ibNext.setVisibility(View.VISIBLE);
				} else {
					ibPrev.setVisibility(View.VISIBLE);
					if (curIndex < photoUrlsSize - 1)
						ibNext.setVisibility(View.VISIBLE);
					else
						ibNext.setVisibility(View.GONE);
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// The index is put into the bundle before super saves the rest.
		savedInstanceState.putInt("curIndex", curIndex);
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		// onCreate already moved the pager to this index. This step redraws the counter and the
		// arrows to match.
		curIndex = savedInstanceState.getInt("curIndex");
		tvCounting.setText(new StringBuilder().append(curIndex + 1)
				.append(" din ").append(photoUrlsSize).toString());

		// With fewer than two photos, both arrows stay hidden and get no click listener.
		if (photoUrlsSize > 1) {
			ibPrev.setOnClickListener(this);
			ibNext.setOnClickListener(this);
			if (curIndex == 0) {
				ibPrev.setVisibility(View.GONE);
				ibNext.setVisibility(View.VISIBLE);
			} else {
				ibPrev.setVisibility(View.VISIBLE);
				if (curIndex < photoUrlsSize - 1)
					ibNext.setVisibility(View.VISIBLE);
				else
					ibNext.setVisibility(View.GONE);
			}
		} else {
			ibNext.setVisibility(View.GONE);
			ibPrev.setVisibility(View.GONE);
		}

		super.onRestoreInstanceState(savedInstanceState);
	}

	private void initialize() {
		Bundle gotBundle = getIntent().getExtras();
		// The extras must carry a "photoUrls" list and an "id", since both are dereferenced.
		photoURLS = gotBundle.getStringArrayList("photoUrls");
		photoUrlsSize = photoURLS.size();
		curIndex = gotBundle.getInt("index", 0);

		id = gotBundle.getString("id");
		title = gotBundle.getString("title");
		ibBackButton = (ImageButton) this.findViewById(R.id.ibBackButton);
		ibBackButton.setOnClickListener(this);
		tvTitle = (TextView) this.findViewById(R.id.tvTitle);
		tvTitle.setText(title);

		// An id of "-1" gives the action bar a black background.
		if (id.equals("-1"))
			findViewById(R.id.llActionBar)
					.setBackgroundColor(getResources().getColor(R.color.black));

		tvCounting = (TextView) this.findViewById(R.id.tvCounting);
		tvCounting.setText(new StringBuilder().append(curIndex + 1)
				.append(" din ").append(photoUrlsSize).toString());

		ibNext = (ImageButton) this.findViewById(R.id.ibNextButton);
		ibPrev = (ImageButton) this.findViewById(R.id.ibPrevButton);

		if (photoUrlsSize > 1) {
			ibPrev.setOnClickListener(this);
			ibNext.setOnClickListener(this);
			if (curIndex == 0) {
				ibPrev.setVisibility(View.GONE);
				ibNext.setVisibility(View.VISIBLE);
			} else {
				ibPrev.setVisibility(View.VISIBLE);
				if (curIndex < photoUrlsSize - 1)
					ibNext.setVisibility(View.VISIBLE);
				else
					ibNext.setVisibility(View.GONE);
			}
		} else {
			ibNext.setVisibility(View.GONE);
			ibPrev.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ibBackButton:
			Intent returnIntent = new Intent();
			// The index is sent back as a String, not an int, so the caller must read it that way.
			returnIntent.putExtra("curIndex", "" + curIndex);
			setResult(RESULT_OK, returnIntent);
			finish();
			break;
		case R.id.ibPrevButton:
			// The arrows change curIndex first. ViewPager then reports the page change to the
			// listener, which refreshes the counter and the arrow visibility.
			--curIndex;
			pager.setCurrentItem(curIndex);
			break;
		case R.id.ibNextButton:
			++curIndex;
			pager.setCurrentItem(curIndex);
			break;

		}
	}

	/**
	 * Builds one page per URL on demand. It adds the inflated layout to the container and removes
	 * it again in destroyItem.
	 */
	private class ImagePagerAdapter extends PagerAdapter {

		private String[] images;
		private LayoutInflater inflater;

		ImagePagerAdapter(ArrayList<String> imageUrls) {
			// The URLs are copied into an array at construction, so later changes to the list are
			// not seen.
			this.images = imageUrls.toArray(new String[imageUrls.size()]);
			inflater = getLayoutInflater();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public int getCount() {
			return images.length;
		}

		@Override
		public Object instantiateItem(ViewGroup view, int position) {
			// The page is inflated without attaching it; addView below attaches it.
			View imageLayout = inflater.inflate(R.layout.fullscreen_gallery_item, view, false);
			
			assert imageLayout != null;
			final PhotoView imageView = (PhotoView) imageLayout.findViewById(R.id.image);
			
			final ProgressBar spinner = (ProgressBar) imageLayout.findViewById(R.id.loading);
			spinner.setVisibility(View.VISIBLE);
			
			// load picture
			Picasso.with(FullscreenGallery.this).load(images[position]).fit().centerInside().skipMemoryCache().placeholder(R.color.black).error(R.color.black)
			.into(imageView, new Callback.EmptyCallback() {
				@Override
				public void onSuccess() {
					spinner.setVisibility(View.GONE);
				}

				@Override
				public void onError() {
					spinner.setVisibility(View.GONE);
				}
			});

			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});

			view.addView(imageLayout, 0);
			// The layout itself is the page key, which isViewFromObject matches by equality.
			return imageLayout;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view.equals(object);
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		/**
		 * No adapter state is saved, so pages are rebuilt from the URLs.
		 */
		@Override
		public Parcelable saveState() {
			return null;
		}
	}

}
