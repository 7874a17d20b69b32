/*
 * Backs a device picker list that shows each Device's display name and narrows the rows by search
 * text. The view reads rowItems through getCount, getItem and getView, while filter rebuilds
 * rowItems from the allItems snapshot and then notifies the view. Because the caller's own list is
 * cleared and refilled, anything else holding that list sees the filtered contents too.
 */
package application.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import application.classlib.Device;
import application.productmedev.R;
import application.productmedev.SelectDeviceActivity;

import java.util.ArrayList;
import java.util.Locale;

public class SelectDeviceAdapter extends BaseAdapter {

    SelectDeviceActivity context;
    ArrayList<Device> rowItems;
    LayoutInflater inflater;
    /**
     * Snapshot taken at construction; Devices added to the caller's list later are not in it and
     * disappear at the next filter call.
     */
    private ArrayList<Device> allItems;

    /**
     * The caller's list is kept and changed by filter(), while allItems holds a copy of the
     * starting items.
     */
    public SelectDeviceAdapter(SelectDeviceActivity context, ArrayList<Device>  rowItems) {
        this.context = context;
        this.rowItems = rowItems;
        this.allItems = new ArrayList<Device>();
        this.allItems.addAll(rowItems);
    }

    public class ViewHolder {
        TextView item;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater mInflater =
                (LayoutInflater) context.getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);

        // Each call inflates a new row from list_item rather than reusing convertView.
        View rowView = mInflater.inflate(R.layout.list_item, null);

        ViewHolder holder = new ViewHolder();
        holder.item = (TextView) rowView.findViewById(R.id.item);

        rowView.setTag(holder);

        // Both branches show _DisplayName, so the row text does not depend on _Code.
        if (rowItems.get(position)._Code != null)
        {
            holder.item.setText(rowItems.get(position)._DisplayName);
        }
        else
        {
            holder.item.setText(rowItems.get(position)._DisplayName);
        }

        return rowView;

    }

    @Override
    public int getCount() {

        return rowItems.size();
    }

    @Override
    public Device getItem(int position) {

        return rowItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The ID is the row's position in the current filtered list, so the same Device can get a
        // different ID after filter runs.
        return position;
    }

    public void filter(String charText) {
        charText = charText.toLowerCase(Locale.getDefault());
        rowItems.clear();
        // Empty text restores every snapshot item; otherwise a device matches on a substring, so
        // with text "cab" a device shown as "Cabinet A" matches once both sides are lowercased in
        // the default locale.
        if (charText.length() == 0) {
            rowItems.addAll(allItems);
        }
        else
        {
            for (Device device :  allItems)
            {
                // match on display name or code when a code is present
                if (device._Code != null && device._DisplayName.toLowerCase(Locale.getDefault()).contains(charText) |device._Code.toLowerCase(Locale.getDefault()).contains(charText) )
                {
                    rowItems.add(device);
                }
                else if (device._DisplayName.toLowerCase(Locale.getDefault()).contains(charText) )
                {
                    rowItems.add(device);
                }
            }
        }
        // Without this call the list view keeps drawing the old rows.
        notifyDataSetChanged();
    }
}
