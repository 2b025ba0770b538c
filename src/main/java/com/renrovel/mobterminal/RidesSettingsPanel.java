/*
 * Builds a list of ride toggles for the settings screen: each RideSetting holds a checked flag, an
 * optional icon and a label read from a string resource, and RidesSettingsAdapter binds a list of
 * them to switch rows. The adapter is an inner class, so it inflates rows with the panel's
 * context. One checked listener is shared by the switches of newly inflated rows. setRideChecked
 * changes only the stored flag, matched by ride id, and a row shows it when it is next bound.
 */
package com.renrovel.mobterminal;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import pl.com.ekotrade.mobterminal.R;

public final class RidesSettingsPanel {
    Context context;

    public RidesSettingsPanel(Context context){
        this.context = context;
    }

    public static final class RideSetting {
        boolean checked;
        int rideId;
        int iconRes;
        String label;

        // The ride's id is its label's string resource.
        public RideSetting(Context context, boolean checked, int iconRes, int labelRes){
            // With a null context the constructor returns early, leaving checked false, both ids
            // zero and label null.
            if(context==null) return;
            this.checked = checked;
            this.iconRes = iconRes;
            this.rideId = labelRes;
            this.label = context.getString(labelRes);
        }
    }

    /**
     * Non-static, so the super call and getView can use the enclosing panel's context.
     */
    public final class RidesSettingsAdapter extends ArrayAdapter {
        private CompoundButton.OnCheckedChangeListener checkedListener;
        List<RideSetting> rides;

        public RidesSettingsAdapter(List<RideSetting> rides, CompoundButton.OnCheckedChangeListener checkedListener){
            super(context, 0, rides);
            this.rides = rides;
            this.checkedListener = checkedListener;
        }

        private RideSetting getSettingAt(int position){
            // A position past the end gives null, which getView treats as nothing to bind.
            return (position < rides.size() ? rides.get(position): null);
        }

        @Override public final int getCount() {
            return rides.size();
        }

        @Override public final Object getItem(int position) {
            return getSettingAt(position);
        }

        @Override public final long getItemId(int position) {
            return position;
        }

        @Override public final View getView(int position, View convertView, ViewGroup parent) {
            View rowView; RideSettingViewHolder holder;

            RideSetting ride = getSettingAt(position);
            if(ride != null) {
                // New rows get a holder stored as the view's tag, and recycled rows reuse it, so
                // findViewById runs once per row view. The listener is attached only here, and
                // recycled switches keep it.
                if (convertView == null) {
                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    holder = new RideSettingViewHolder(); rowView = inflater.inflate(R.layout.rides_settings_list_row, parent, false);
                    holder.switchView = (SwitchCompat) rowView.findViewById(R.id.rides_item_switch);
                    holder.iconView = (ImageView) rowView.findViewById(R.id.rides_item_icon);
                    holder.textView = (TextView) rowView.findViewById(R.id.rides_item_txt);
                    rowView.setTag(holder);
                    if (this.checkedListener != null)
                        holder.switchView.setOnCheckedChangeListener(this.checkedListener);
                } else {
                    holder = (RideSettingViewHolder) convertView.getTag(); rowView = convertView;
                }
                // setChecked notifies an attached listener when the state changes, so binding a
                // recycled row can trigger it.
                holder.switchView.setChecked(ride.checked);
                // The switch carries its row position for the listener.
                holder.switchView.setTag(position);
                // An iconRes of 0 means no icon, and GONE drops it from the layout. A recycled row
                // needs VISIBLE set again.
                if (ride.iconRes == 0) holder.iconView.setVisibility(View.GONE);
                else {
                    holder.iconView.setVisibility(View.VISIBLE);
                    holder.iconView.setImageResource(ride.iconRes);
                }
                holder.textView.setText(ride.label);
            } else rowView = convertView;
            return rowView;
        }

        /**
         * Stops at the first ride with that id, and an unknown id changes nothing. A null checked
         * throws NullPointerException when it is unboxed.
         */
        public final void setRideChecked(int rideId, Boolean checked){
            for(RideSetting ride: rides)
                if (ride.rideId==rideId) {
                    ride.checked = checked;
                    break;
                }
        }
    }

    /**
     * Caches a row's three child views so that rebinding skips the lookups.
     */
    public static final class RideSettingViewHolder{ public SwitchCompat switchView; public ImageView iconView; public TextView textView;}
}
