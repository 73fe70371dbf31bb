/*
 * List dialog offering share actions for the current album picture. showShareDialog shows it under
 * its class-name tag with SHOW_EDIT_BTN set, and getItems builds the option rows from that
 * argument. getRequestCode returns 1046, the code onItemPicked in the album activity checks, and
 * each row carries the id that method switches on.
 */
package com.velbevik.view.album;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.fragment.app.FragmentManager;

import com.facebook.share.model.SharePhotoContent;
import com.velbevik.AppNavigator;
import com.velbevik.guides.R;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.adapter.ItemAdapter;
import com.velbevik.view.download.DownloadItem;
import com.velbevik.view.fragment.dialog.ListDialog;

import java.util.ArrayList;
import java.util.List;

public class ShareOptionsDialog extends ListDialog
{
    public static void showShareDialog(FragmentManager fragmentManager)
    {
        // Any dialog under the same tag is dismissed first, then the new one is shown under that
        // tag.
        dismissDialog(fragmentManager, ShareOptionsDialog.class.toString());

        ShareOptionsDialog editOptionsDialog = new ShareOptionsDialog();
        Bundle args = new Bundle();
        // Always true here, so the postcard option is offered whenever the dialog comes from this
        // method.
        args.putBoolean("SHOW_EDIT_BTN", true);
        editOptionsDialog.setArguments(args);
        editOptionsDialog.show(fragmentManager, ShareOptionsDialog.class.toString());
    }

    @Override
    public final int getRequestCode()
    {
        return 1046;
    }

    @Override
    public final ArrayAdapter<DownloadItem> createAdapter(List items)
    {
        // Rows reuse convertView and its tagged ViewHolder; the icon color is set once per
        // inflated row, while text and title color are set on every bind.
        return new ItemAdapter(items, false, getContext())
        {
            @Override
            public final int getLayoutResId()
            {
                return R.layout.list_view_v3_item;
            }

            @Override
            public final View getView(int position, View convertView, ViewGroup parent)
            {
                View itemView = convertView;
                try
                {
                    ViewHolder holder;
                    if (itemView == null)
                    {
                        LayoutInflater inflater = (LayoutInflater) parent.getContext().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                        itemView = inflater.inflate(R.layout.list_view_v3_item, parent, false);

                        holder = new ViewHolder(itemView);
                        holder.iconView.setTextColor(androidx.core.content.ContextCompat.getColorStateList(ShareOptionsDialog.this.getContext(), R.drawable._txt_icon_dark_gray_color));
                        itemView.setTag(holder);
                    }
                    else
                    {
                        holder = (ViewHolder) itemView.getTag();
                    }
                    DownloadItem item = getItem(position);

                    if (item != null)
                    {
                        // titleView shows item.url and iconView shows item.title; enabled items
                        // use selectedColor and the others defaultColor.
                        holder.titleView.setText(item.url);
                        holder.iconView.setText(item.title);
                        holder.titleView.setTextColor(item.enabled ? selectedColor : defaultColor);
                    }
                }
                catch (Exception ex)
                {
                    // On a failure the row is logged and the view is returned as it stands,
                    // possibly unbound or still showing recycled content.
                    AppUtils.logError(ex, false);
                }

                return itemView;
            }
        };
    }

    @Override
    public final List<DownloadItem> getItems()
    {
        List<DownloadItem> options = new ArrayList<>();

        // Send as postcard
        Bundle args = getArguments();
        // The postcard row comes first and only with SHOW_EDIT_BTN; the general Share row always
        // follows.
        if ((Boolean) args.getBoolean("SHOW_EDIT_BTN", false))
        {
            options.add(new DownloadItem("g", getString(R.string.Send_as_postcard), 12111111));
        }

        options.add(new DownloadItem("ö", getString(R.string.Share), 12111112));

        try
        {
            // When Facebook photo sharing is available the third row is the Facebook entry with id
            // 12111113. Without it the row reads More but reuses id 12111112, so picking it acts
            // exactly like Share.
            boolean FacebookIsInstalled = com.facebook.share.widget.ShareDialog.canShow(SharePhotoContent.class);
            options.add(new DownloadItem(FacebookIsInstalled ? "W" : "I", FacebookIsInstalled ? getString(R.string.Facebook) : getString(R.string.More), FacebookIsInstalled ? 12111113 : 12111112));

        }
        catch (Exception ex)
        {
            // If the check throws, sendSupportEmail gets the message, and the list keeps only the
            // rows already added.
            AppNavigator.sendSupportEmail((BaseMtripActivity) getActivity(), ex.getMessage());
        }
        return options;
    }
}
