package com.brisalio.share;

import android.content.Context;
import android.net.Uri;

/**
 * Provides sharing functionality via the Android native
 * sharing mechanism by dispatching a sharing Intent.
 *
 */
public class NativeProvider implements IShareProvider {

	private Context context;
	
	public static final String NAME = "Native";
	
	public NativeProvider(Context context) {
		this.context = context;
	}
	
	@Override
	public void logout() {
		// no need to log out
	}

	@Override
	public IShareOperation operationLogin() {
		// there is no need to login
		return new ShareOperationStatus(IShareOperation.Type.LOGIN, IShareOperation.Status.SUCCESS);
	}

	@Override
	public IShareOperation operationPost(String extra_text, String link_text,
			Uri link_uri, Uri media_uri) {
		// direct posting is not supported
		return new ShareOperationStatus(IShareOperation.Type.POST, IShareOperation.Status.FAILURE);
	}

	@Override
	public IShareOperation operationPostWithEditor(String extra_text,
			String link_text, Uri link_uri, Uri media_uri) {
		String combined_text;
		if (media_uri != null) {
			// if we've got a uri, put it in the text
			combined_text = String.format("%s %s", link_text, media_uri.toString());
		} else {
			combined_text = link_text;
		}
		// link_uri goes to the intent separately from the combined text.
		return new ShareUtil.IntentLaunchOperation(context, ShareUtil.intentSend(combined_text, link_uri));
	}

	@Override
	public boolean isPostingSupported(boolean needs_login) {
		return needs_login;
	}

	@Override
	public boolean isLoginRequired(boolean has_direct) {
		return false;
	}
}
