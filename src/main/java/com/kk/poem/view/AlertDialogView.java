/*
 * Wraps an Android Dialog as a yes/no alert with one text line and up to two buttons. Callers set
 * the title, button labels, visibility and listeners through the setters, then call show(), which
 * reads those fields, binds them to the views of the alert_dialog layout and displays the dialog.
 * Settings changed after show() take effect only on the next show(). The object registers itself
 * as the click listener of both buttons and as the dialog's cancel listener, and routes those
 * events to the caller's listeners in onClick and onCancel.
 */
package com.kk.poem.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.kk.poem.util.FontUtil;
import com.kk.poem.util.ResourceIds;

public class AlertDialogView implements OnCancelListener, OnClickListener{
	private Context mContext;
	private Dialog mDialog;
	private TextView mContentTextView;
	private ImageView mSplitLineImage;
	private Button mCancelButton;
	private Button mOkButton;
	
	private Resources mResources;
	
	private String mTitle;
	private String mCancelText;
	private String mOkText;
	/**
	 * Both buttons are shown unless they are turned off before show().
	 */
	private boolean mCancelVisible = true;
	private boolean mOkVisible = true;
	
	private OnClickListener mCancelOnClickListener;
	private OnClickListener mOkOnClickListener;
	private OnCancelListener mOnCancelListener;
	
	/**
	 * The layout is attached by name through ResourceIds at construction, but its views are only
	 * looked up and filled in show().
	 */
	public AlertDialogView(Context context){
		mResources = context.getResources();
		mContext = context;
		mDialog = new Dialog(context);
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialog.setContentView(ResourceIds.getLayoutId("alert_dialog", mResources,
				mContext));
	}
	
	/**
	 * The int and String overloads both just fill mTitle, so whichever is called last before
	 * show() wins.
	 */
	public void setTitle(int id){
		mTitle = mContext.getResources().getString(id);
	}
	
	public void setTitle(String title){
		mTitle = title;
	}
	
	public void setCancelText(int id){
		mCancelText = mContext.getResources().getString(id);
	}
	
	public void setCancelText(String text){
		this.mCancelText= text;
	}
	
	public void setOkText(int id){
		mOkText = mContext.getResources().getString(id);
	}
	
	public void setOkText(String text){
		this.mOkText= text;
	}
	
	public void setCancelVisible(boolean visible){
		this.mCancelVisible = visible;
	}
	
	public void setOkVisible(boolean visible){
		this.mOkVisible = visible;
	}
	
	public void setCancelListener(OnClickListener listener){
		this.mCancelOnClickListener = listener;
	}
	
	public void setOkListener(OnClickListener listener){
		this.mOkOnClickListener = listener;
	}
	
	/**
	 * The listener is only called when the dialog is cancelled (back key or outside touch), never
	 * on a plain dismiss().
	 */
	public void setOnCancelListener(OnCancelListener listener){
		this.mOnCancelListener = listener;
	}
	
	public void show(){
		// Views are looked up again on every show(), after the caller's setters have run.
		mContentTextView = (TextView) mDialog.findViewById(ResourceIds.getIdId("text_content", mResources, mContext));
		mSplitLineImage = (ImageView) mDialog.findViewById(ResourceIds.getIdId("image_split_line", mResources, mContext));
		mCancelButton = (Button) mDialog.findViewById(ResourceIds.getIdId("button_cancel", mResources, mContext));
		mOkButton = (Button) mDialog.findViewById(ResourceIds.getIdId("button_ok", mResources, mContext));
		FontUtil.applyFont(mContext, mContentTextView,mCancelButton, mOkButton);

		mContentTextView.setText(mTitle);
		// The divider is reset to visible each time and hidden below when either button is hidden,
		// so it appears only when both buttons are present.
		mSplitLineImage.setVisibility(View.VISIBLE);
		// An empty or null label falls back to the "no" or "yes" string resource. The fallback is
		// written back into the field, so later show() calls reuse it.
		if (TextUtils.isEmpty(mCancelText)) {
			mCancelText = mContext.getString(ResourceIds.getStringId("no",mResources, mContext));
		}
		
		if(TextUtils.isEmpty(mOkText)){
			mOkText = mContext.getString(ResourceIds.getStringId("yes",mResources, mContext));
		}
		
		if(mCancelVisible){
			mCancelButton.setText(mCancelText);
			mCancelButton.setVisibility(View.VISIBLE);
		}else{
			mSplitLineImage.setVisibility(View.GONE);
			mCancelButton.setVisibility(View.GONE);
		}
		
		if(mOkVisible){
			mOkButton.setText(mOkText);
			mOkButton.setVisibility(View.VISIBLE);
		}else{
			mSplitLineImage.setVisibility(View.GONE);
			mOkButton.setVisibility(View.GONE);
		}
		
		// Both buttons report to this object's onClick, which decides whether the dialog closes.
		mCancelButton.setOnClickListener(this);
		mOkButton.setOnClickListener(this);
		mDialog.setOnCancelListener(this);
		mDialog.show();
	}

	public void dismiss(){
		mDialog.dismiss();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		if(mOnCancelListener!=null){
			mOnCancelListener.onCancel(dialog);
		}
	}

	@Override
	public void onClick(View v) {
		// A cancel listener replaces the default dismiss, so a caller that sets one must dismiss
		// the dialog itself. The ok listener is always followed by dismiss().
		if(v.equals(mCancelButton)){
			if(mCancelOnClickListener!=null){
				mCancelOnClickListener.onClick(v);
			}else{
				dismiss();
			}
		}else if(v.equals(mOkButton)){
			if(mOkOnClickListener!=null){
				mOkOnClickListener.onClick(v);
				dismiss();
			}
		}
	}
}
