/*
 * Presents a share picker dialog with six tiles, one per social target, and reports the chosen
 * target as a Umeng SHARE_MEDIA value. All views are looked up, styled and wired in the
 * constructor, so show() only displays the dialog. Each tile's click lands in onClick, which maps
 * the tile to a media value, passes it to the optional ShareListener and then closes the dialog.
 */
package com.kk.poem.view;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.kk.poem.util.FontUtil;
import com.kk.poem.util.ResourceIds;
import com.umeng.socialize.bean.SHARE_MEDIA;

public class ShareDialogView implements OnClickListener {
	private Dialog mDialog;
	private Resources mResources;
	private Context mContext;
	private RelativeLayout mWeixinCircleLayout;
	private RelativeLayout mWeixinLayout;
	private RelativeLayout mSinaWeiboLayout;
	private RelativeLayout mQzoneLayout;
	private RelativeLayout mTencentWeiboLayout;
	private RelativeLayout mQqLayout;
	private ShareListener mShareListener;

	private TextView mWxCircleText;
	private TextView mWechatText;
	private TextView mSinaText;
	private TextView mQzoneText;
	private TextView mTencentText;
	private TextView mQqText;
	
	/**
	 * Each tile id must exist in the share_dialog layout, since the listener registration below
	 * calls into every returned view.
	 */
	public ShareDialogView(Context context) {
		mContext = context;
		mResources = context.getResources();
		mDialog = new Dialog(mContext);
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialog.setContentView(ResourceIds.getLayoutId("share_dialog", mResources, mContext));
		mWeixinCircleLayout = (RelativeLayout) mDialog.findViewById(ResourceIds.getIdId("relative_weixin_circle", mResources, mContext));
		mWeixinLayout = (RelativeLayout) mDialog.findViewById(ResourceIds.getIdId("relative_weixin", mResources, mContext));
		mSinaWeiboLayout = (RelativeLayout) mDialog.findViewById(ResourceIds.getIdId("relative_sina_weibo", mResources, mContext));
		mQzoneLayout = (RelativeLayout) mDialog.findViewById(ResourceIds.getIdId("relative_qzone", mResources, mContext));
		mTencentWeiboLayout = (RelativeLayout) mDialog.findViewById(ResourceIds.getIdId("relative_tencent_weibo", mResources, mContext));
		mQqLayout = (RelativeLayout) mDialog.findViewById(ResourceIds.getIdId("relative_qq", mResources, mContext));
		
		mWxCircleText = (TextView) mDialog.findViewById(ResourceIds.getIdId("text_wxcircle", mResources, mContext));
		mWechatText = (TextView) mDialog.findViewById(ResourceIds.getIdId("text_wechat", mResources, mContext));
		mSinaText = (TextView) mDialog.findViewById(ResourceIds.getIdId("text_sina", mResources, mContext));
		mQzoneText = (TextView) mDialog.findViewById(ResourceIds.getIdId("text_qzone", mResources, mContext));
		mTencentText = (TextView) mDialog.findViewById(ResourceIds.getIdId("text_tx", mResources, mContext));
		mQqText = (TextView) mDialog.findViewById(ResourceIds.getIdId("text_qq", mResources, mContext));
		
		// Only the labels receive the app font; the tile containers carry the click handling.
		FontUtil.applyFont(mContext,mWxCircleText,mWechatText, mSinaText, mQzoneText, mTencentText, mQqText);
		
		mWeixinCircleLayout.setOnClickListener(this);
		mWeixinLayout.setOnClickListener(this);
		mSinaWeiboLayout.setOnClickListener(this);
		mQzoneLayout.setOnClickListener(this);
		mTencentWeiboLayout.setOnClickListener(this);
		mQqLayout.setOnClickListener(this);
	}
	
	public void show(){
		mDialog.show();
	}
	
	public void dismiss(){
		mDialog.dismiss();
	}
	
	public void setShareListener(ShareListener listener){
		mShareListener = listener;
	}

	@Override
	public void onClick(View v) {
		// Starting from WEIXIN_CIRCLE keeps media non-null, so a view matching none of the six
		// tiles reports that value. For example, tapping the QQ tile fails five comparisons and
		// then sets SHARE_MEDIA.QQ.
		SHARE_MEDIA media = SHARE_MEDIA.WEIXIN_CIRCLE;
		if(v.equals(mWeixinCircleLayout)){
			media = SHARE_MEDIA.WEIXIN_CIRCLE;
		}else if(v.equals(mWeixinLayout)){
			media = SHARE_MEDIA.WEIXIN;
		}else if(v.equals(mSinaWeiboLayout)){
			media = SHARE_MEDIA.SINA;
		}else if(v.equals(mQzoneLayout)){
			media = SHARE_MEDIA.QZONE;
		}else if(v.equals(mTencentWeiboLayout)){
			media = SHARE_MEDIA.TENCENT;
		}else if(v.equals(mQqLayout)){
			media = SHARE_MEDIA.QQ;
		}
		
		if(mShareListener!=null){
			mShareListener.onShare(media);
		}
		
		// The dialog closes after every tile click, even when no listener was set.
		dismiss();
	}
	
	/**
	 * Callback that receives the target the user picked. It is invoked before the dialog is
	 * dismissed.
	 */
	public interface ShareListener{
		public void onShare(SHARE_MEDIA shareTo);
	}
}
