/*
 * Shows a title-less Android Dialog with a title line and a loading message, using the
 * loading_dialog layout. The setters only store values. show() looks up both text views, applies
 * the app font, copies in the title, message and cancelable flag, and displays the dialog, so the
 * setters must run before show().
 */
package com.kk.poem.view;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.view.Window;
import android.widget.TextView;

import com.kk.poem.util.FontUtil;
import com.kk.poem.util.ResourceIds;

public class LoadingDialogView {
	private Context mContext;
	private Dialog mDialog;
	private TextView mContentTextView;
	private TextView mLoadingTextView;
	
	private Resources mResources;
	
	private String mTitle;
	private String mMessage;
	/**
	 * Defaults to false, so the back key and outside touches do not close the dialog unless
	 * setCancelable(true) is called before show().
	 */
	private boolean mCancelable;
	
	public LoadingDialogView(Context context){
		mContext = context;
		mResources = context.getResources();
		mDialog = new Dialog(context);
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialog.setContentView(ResourceIds.getLayoutId("loading_dialog", mResources,
				mContext));
	}
	
	public void setTitle(int resId){
		mTitle = mContext.getResources().getString(resId);
	}
	
	public void setTitle(String title){
		mTitle = title;
	}
	
	public void setMessage(int resId){
		mMessage = mContext.getResources().getString(resId);
	}
	
	public void setMessage(String message){
		mMessage = message;
	}
	
	public void setCancelable(boolean cancelable){
		mCancelable = cancelable;
	}
	
	public void show(){
		mContentTextView = (TextView) mDialog.findViewById(ResourceIds.getIdId("text_content", mResources, mContext));
		mLoadingTextView = (TextView) mDialog.findViewById(ResourceIds.getIdId("text_loading", mResources, mContext));
		
		FontUtil.applyFont(mContext, mContentTextView, mLoadingTextView);

		mContentTextView.setText(mTitle);
		mLoadingTextView.setText(mMessage);
		
		mDialog.setCancelable(mCancelable);
		
		mDialog.show();
	}
	
	public void dismiss(){
		// Unless cancelable was set, this is the only way the dialog closes.
		mDialog.dismiss();
	}
}
