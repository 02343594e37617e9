/*
 * Shows a drop-down popup under an anchor view holding a radio group of three font sizes, with the
 * stored preference checked. Picking a button saves the size through PreferenceHelper and shows a
 * toast if the save succeeds. It also logs an analytics event, closes the popup and passes the
 * resulting size, 1, 2 or 3, to the listener. setListener has to be called before the user can
 * pick, because onCheckedChanged calls the listener with no null check.
 */
package com.kk.poem.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.kk.poem.stats.Analytics;
import com.kk.poem.provider.PreferenceHelper;
import com.kk.poem.util.ErrorLogger;
import com.kk.poem.util.ResourceIds;

public class FontSizePopup implements RadioGroup.OnCheckedChangeListener {
    private PopupWindow popupWindow;
    private LinearLayout contentView;
    private Context context;
    private Resources resources;

    private FontSizeListener fontSizeListener;
    private LayoutParams layoutParams;
    private View anchorView;

    public interface FontSizeListener {
        public void onFontSizeChanged(int newSize);
    }

    public FontSizePopup(Context context, View anchor) {
        this.context = context;
        resources = context.getResources();
        anchorView = anchor;
        final LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentView = (LinearLayout) inflater.inflate(
                ResourceIds.getLayoutId("detail_font_popwindow", resources, this.context), null);
        layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        initRadioGroup(contentView);
    }

    private void initRadioGroup(View view) {
        int fontSize = PreferenceHelper.getFontSize(context);
        // A stored size n checks child n - 1, so size 2 checks the second child; the stored value
        // must lie between 1 and the child count, and that child must be a RadioButton.
        RadioGroup group = (RadioGroup) view.findViewById(ResourceIds.getIdId(
                "fontsize_radiogroup_id", resources, context));
        ((RadioButton) group.getChildAt(fontSize - 1)).setChecked(true);
        // Attached after the preselection, so checking the stored button does not trigger a save,
        // a toast or a listener call.
        group.setOnCheckedChangeListener(this);
    }

    public void showPopup() {
        // Built on the first show and reused; later calls only show it again if it is hidden.
        if (popupWindow == null) {
            popupWindow = new PopupWindow(contentView, layoutParams.width,
                    layoutParams.height);
            popupWindow.setOutsideTouchable(true);
            // Outside touches, together with a background drawable, let a tap outside the popup
            // close it.
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
        }
        if (!popupWindow.isShowing()) {
            // Placed 5 pixels right of and 5 pixels above the anchor's lower left corner.
            popupWindow.showAsDropDown(anchorView, 5, -5);
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        int small = ResourceIds.getIdId("fontsize_radiobutton_small_id", resources, context);
        int medium = ResourceIds.getIdId("fontsize_radiobutton_medium_id", resources, context);
        int big = ResourceIds.getIdId("fontsize_radiobutton_big_id", resources, context);
        // The listener gets 2 whenever a save fails or the id matches no button; for example,
        // picking small with a failed save reports 2.
        int fontSize = 2;
        if (checkedId == small) {
            if (PreferenceHelper.setFontSize(context, 1)) {
                fontSize = 1;
                Toast.makeText(context, ResourceIds.getStringId("fontsize_change_small",
                        resources, context), Toast.LENGTH_SHORT).show();
            } else {
                fontSize = 2;
            }
            // Each event is logged whether or not the save succeeded.
            Analytics.onEvent(context, "setting_fontsize_small");
        } else if (checkedId == medium) {
            if (PreferenceHelper.setFontSize(context, 2)) {
                fontSize = 2;
                Toast.makeText(context, ResourceIds.getStringId("fontsize_change_medium",
                        resources, context), Toast.LENGTH_SHORT).show();
            }
            Analytics.onEvent(context, "setting_fontsize_middle");
        } else if (checkedId == big) {
            if (PreferenceHelper.setFontSize(context, 3)) {
                fontSize = 3;
                Toast.makeText(context, ResourceIds.getStringId("fontsize_change_big",
                        resources, context), Toast.LENGTH_SHORT).show();
            }
            Analytics.onEvent(context, "setting_fontsize_large");
        } else {
            // An unknown id still closes the popup and reports size 2.
            ErrorLogger.logUnexpectedValue(checkedId);
        }
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        fontSizeListener.onFontSizeChanged(fontSize);
    }

    public void setListener(FontSizeListener listener) {
        fontSizeListener = listener;
    }
}
