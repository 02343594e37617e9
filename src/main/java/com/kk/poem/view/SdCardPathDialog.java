/*
 * Shows a title-less dialog listing storage volumes. Each row gives the last segment of the
 * volume's path and its total and free space, and the row whose path equals the saved root
 * directory gets a selected marker. Tapping a row closes the dialog: a volume that cannot be
 * written brings up an alert with only an OK button, and a writable one goes to the listener as
 * the marked path and the tapped path. Layouts, ids, strings and drawables are looked up by name
 * at run time.
 */
package com.kk.poem.view;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.kk.poem.provider.PreferenceHelper;
import com.kk.poem.util.AppInfo;
import com.kk.poem.util.FontUtil;
import com.kk.poem.util.ResourceIds;
import com.kk.poem.util.StorageUtils.StorageVolume;

import java.util.List;

public class SdCardPathDialog implements AdapterView.OnItemClickListener {
    /**
     * Held by reference: the adapter draws rows from it and the click handler indexes it, so a
     * row's position picks the same volume in both.
     */
    List<StorageVolume> sdCardPaths;
    private ListView listView;
    private Context context;
    private Dialog dialog;
    private TextView titleView;
    private PathAdapter pathAdapter;
    private PathSelectListener pathListener;
    /**
     * Set only as a side effect of getView drawing the row that matches the saved root directory.
     * It stays null until then, and that null reaches onPathSelected as the old path.
     */
    private String selectedPath;
    private Resources resources;

    public SdCardPathDialog(Context context, List<StorageVolume> paths) {
        this.context = context;
        this.sdCardPaths = paths;
        resources = context.getResources();
        dialog = new Dialog(this.context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // getIdentifier yields 0 when no layout has that name.
        int layoutId = resources.getIdentifier("download_path_popup", "layout", context.getPackageName());
        dialog.setContentView(layoutId);
        pathAdapter = new PathAdapter();
    }

    /**
     * The views are looked up and bound again on each show, reusing one adapter.
     */
    public void show() {
        int titleViewId = resources.getIdentifier("text_title_path", "id", context.getPackageName());
        int listViewId = resources.getIdentifier("list_container", "id", context.getPackageName());
        titleView = (TextView) dialog.findViewById(titleViewId);
        listView = (ListView) dialog.findViewById(listViewId);
        FontUtil.applyFont(context, titleView);
        listView.setOnItemClickListener(this);
        listView.setAdapter(pathAdapter);
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public interface PathSelectListener {
        public void onPathSelected(String oldPath, String newPath);
    }

    public void setListener(PathSelectListener listener) {
        pathListener = listener;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The dialog closes first, so with no listener set a tap only closes it.
        dialog.dismiss();
        if (pathListener != null) {
            StorageVolume volume = sdCardPaths.get(position);
            // For a volume that is not writable, the listener is not called.
            if (!volume.writable) {
                /*
                 * 所选存储不可写，弹出提示
                 */
                final AlertDialogView alertDialog = new AlertDialogView(context);
                alertDialog.setTitle(ResourceIds.getStringId("sdcard_cannot_write",
                        resources, context));
                alertDialog.setCancelVisible(false);
                alertDialog.setOkText(ResourceIds.getStringId("ok", resources,
                        context));
                alertDialog.setOkListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						alertDialog.dismiss();
					}
                });
                alertDialog.show();
            } else {
                String newPath = volume.path;
                // Tapping the marked row passes equal old and new paths.
                pathListener.onPathSelected(selectedPath, newPath);
            }
        }
    }

    /**
     * Row views are kept in shared fields and looked up again on every getView call, so they only
     * point at the row drawn last.
     */
    private class PathAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private TextView pathView;
        private TextView usageInfoView;
        private ImageView chooseIcon;

        public PathAdapter() {
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return sdCardPaths.size();
        }

        @Override
        public Object getItem(int position) {
            return sdCardPaths.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused, and only a missing one is inflated.
            if (convertView == null) {
                convertView = inflater.inflate(ResourceIds.getLayoutId(
                        "sdcard_item", resources, context), null);
            }
            pathView = (TextView) convertView.findViewById(
                    ResourceIds.getIdId("text_sdcard_path", resources, context));
            usageInfoView = (TextView) convertView.findViewById(
                    ResourceIds.getIdId("text_usage_info", resources, context));
            chooseIcon = (ImageView) convertView.findViewById(
                    ResourceIds.getIdId("image_choose", resources, context));
            StorageVolume volume = sdCardPaths.get(position);
            String path = volume.path;
            // Keeps the text after the last slash: "/mnt/sdcard" gives "sdcard", a path with no
            // slash stays whole because lastIndexOf gives -1, and a trailing slash gives an empty
            // name.
            String pathName = path.substring(path.lastIndexOf("/") + 1, path.length());
            pathView.setText(pathName);
            // The format string receives total space first and free space second, each formatted
            // by AppInfo.formatSize with argument 1.
            String usageText = String.format(
                    context.getResources().getString(ResourceIds.getStringId(
                            "sdcard_avail_size_dialog", resources, context)),
                    AppInfo.formatSize(volume.totalSpace, 1),
                    AppInfo.formatSize(volume.freeSpace, 1));
            usageInfoView.setText(usageText);
            // The saved path is read again for each row drawn.
            String currentPath = PreferenceHelper.getRootDir(context);
            // Marks the row matching the saved download path; getRootDir must not return
            // null.
            if (currentPath.equals(path)) {
                selectedPath = path;
                chooseIcon.setBackgroundResource(ResourceIds.getDrawableId(
                        "fontsize_bg_seleted", resources, context));
            } else {
                chooseIcon.setBackgroundResource(ResourceIds.getDrawableId(
                        "fontsize_bg", resources, context));
            }
            return convertView;
        }
    }
}
