/*
 * Icon-and-title buttons in a share row, each opening a share path for a post. The first
 * constructor sets the icon from a drawable resource and opens AGMShareActivity directly on click.
 * The second styles the icon by theme id. On click it registers a callback on the header view for
 * when an animation ends, then calls the listener's onShare, and the share starts from that
 * callback. launchShare picks the path by provider name: photo capture, the system share sheet, or
 * AGMShareActivity with the post in the intent extras.
 */
package com.brisalio.soltatix.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brisalio.soltatix.R;
import com.brisalio.soltatix.activity.AGMShareActivity;
import com.brisalio.soltatix.activity.CameraActivity;
import com.brisalio.soltatix.activity.StopActivity;
import com.brisalio.soltatix.data.AMConfig;
import com.brisalio.soltatix.theme.ThemedImageView;
import com.brisalio.share.IShareProvider;
import com.brisalio.share.ShareCentre;
import com.brisalio.share.ShareUtil;
import com.brisalio.util.ViewUtils;

public class ShareButton extends LinearLayout {
	
	/**
	 * Provider names that launchShare handles itself; any other name goes to AGMShareActivity.
	 */
	public static final String TAKE_PHOTO_PROVIDER_NAME = "TAKE_PHOTO";
	public static final String MORE_PROVIDER_NAME = "MORE";

	private ShareButtonEventListener mEventListener;

	/**
	 * id is a drawable resource for the icon, tinted with color.
	 */
	public ShareButton(final Activity context,
			int id, int color, String text, final String providerName,
			final IShareProvider.Post post) {
		
		super(context);

		setOrientation(LinearLayout.VERTICAL);

		inflate(context, R.layout.share_button, this);

		ViewUtils.viewop(this, R.id.icon)
				.colorImage(color);
		((ImageView) findViewById(R.id.icon)).setImageResource(id);

		ViewUtils.viewop(this, R.id.title)
				.setTextOrHide(text);

		this.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context,
						AGMShareActivity.class);
				ShareCentre.putIntentExtrasForPost(intent, providerName,
						post);
				context.startActivity(intent);
			}
		});
	}


	/**
	 * headerView must be a StopHeaderView and eventListener non-null, as the click handler casts
	 * and calls them without checks.
	 */
	public ShareButton(final Activity context, String themeId, int color, String text,
					   final String providerName, final IShareProvider.Post post, final ShareButtonEventListener eventListener, final View headerView) {
		super(context);
		setOrientation(LinearLayout.VERTICAL);
		inflate(context, R.layout.share_button, this);
		this.mEventListener = eventListener;
		ViewUtils.viewop(this, R.id.icon)
				.colorImage(color);
		((ThemedImageView) findViewById(R.id.icon)).getThemer().setId(themeId);
		
		ViewUtils.viewop(this, R.id.title)
				.setTextOrHide(text);
		
		this.setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View v) {
				((StopHeaderView)headerView).setAnimationEventListener(new StopHeaderView.AnimationEventsListner() {
					@Override
					public void onAnimationEnds() {
						launchShare(context, post, providerName);
					}
				});
				mEventListener.onShare();
			}
		});
	}

	public static void launchShare(Context context, IShareProvider.Post post, String providerName) {
		// With the scrapbook enabled, the in-app camera is used. Otherwise the system capture
		// intent is used with StopActivity's REQUEST_IMAGE_CAPTURE, and nothing happens if no
		// camera app can handle it.
		if(TAKE_PHOTO_PROVIDER_NAME.equals(providerName))
		{
			if(AMConfig.isScrapbookEnabled()) {
				// let the user take a photo with the in-app camera
				CameraActivity.start((Activity) context, true);
			} else {
				Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// only launch when a camera app can handle the intent
				if(cameraIntent.resolveActivity(context.getPackageManager()) != null) {
					((Activity)context).startActivityForResult(cameraIntent, StopActivity.REQUEST_IMAGE_CAPTURE);
				}
			}
		}
		else if(MORE_PROVIDER_NAME.equals(providerName))
		{
				// The post's text and image for this provider are passed to the system send intent
				// and started right away, without AGMShareActivity.
				Intent sharingIntent = ShareUtil.intentSend(post.getPostText(providerName),
						post.getPostImage(providerName));
				context.startActivity(sharingIntent);
		}
		else
		{
			// Same path as the click handler of the first constructor.
			Intent intent = new Intent(context,
					AGMShareActivity.class);
			ShareCentre.putIntentExtrasForPost(intent, providerName,
					post);
			context.startActivity(intent);
		}

	}

	public interface ShareButtonEventListener {
		void onShare();
	}

}
