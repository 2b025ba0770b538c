/*
 * Builds a settings menu screen. onCreateView inflates the layout and keeps its root view.
 * onActivityCreated then titles the activity's toolbar, fills a ListView with icon-and-label rows
 * from the first two entries of a string array, and registers the fragment as the click listener.
 * A tap matches the row's text against two strings and pushes LoginFragment or MapSettingsFragment
 * onto the back stack. onResume relabels the toolbar button found in onActivityCreated.
 */
package com.renrovel.mobterminal;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.R;

import java.util.ArrayList;
import java.util.List;

public final class OptionsFragment extends Fragment implements android.widget.AdapterView.OnItemClickListener {

    /**
     * Set in onActivityCreated and read in onResume; the fragment lifecycle calls
     * onActivityCreated first, so it is assigned by the time onResume uses it.
     */
    private Button toolbarButton;
    /**
     * Assigned in onCreateView and read in onActivityCreated to find the list, which relies on the
     * lifecycle calling onCreateView first.
     */
    private View rootView;

    public OptionsFragment() {
    }

    @Override
    public final void onActivityCreated(Bundle state) {
        super.onActivityCreated(state);
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        TextView textView = (TextView) toolbar.findViewById(pl.com.ekotrade.mobterminal.R.id.toolbar_title);
        textView.setText(getString(pl.com.ekotrade.mobterminal.R.string.options));
        toolbarButton = (Button) toolbar.findViewById(pl.com.ekotrade.mobterminal.R.id.toolbar_button);

        // The array must hold at least two entries, or menu[1] throws
        // ArrayIndexOutOfBoundsException. Rows follow array order, so a row's position is also its
        // index into this array in onItemClick.
        String[] menu = getResources().getStringArray(pl.com.ekotrade.mobterminal.R.array.settings_menu);
        List<OptionItem> items = new ArrayList<>();
        items.add(new OptionItem(menu[0], pl.com.ekotrade.mobterminal.R.drawable.lacznosc));
        items.add(new OptionItem(menu[1], pl.com.ekotrade.mobterminal.R.drawable.mapa_menu));

        OptionsAdapter adapter = new OptionsAdapter(getActivity(), items);
        ListView lista = (ListView) rootView.findViewById(pl.com.ekotrade.mobterminal.R.id.menu_lista);
        lista.setAdapter(adapter);
        lista.setOnItemClickListener(OptionsFragment.this);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        rootView = inflater.inflate(pl.com.ekotrade.mobterminal.R.layout.options_fragment, container, false);
        return rootView;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        // The action is chosen by text, not by position. For example, tapping row 1 opens
        // MapSettingsFragment only if menu[1] equals the settings_map string. A row matching
        // neither string does nothing.
        String[] menu = getResources().getStringArray(pl.com.ekotrade.mobterminal.R.array.settings_menu);
        if (menu[pos].equals(getString(pl.com.ekotrade.mobterminal.R.string.settings_connectivity))) {
            TerminalUtils.replaceFragmentWithBackStack(new LoginFragment(), getActivity());
        } else if (menu[pos].equals(getString(pl.com.ekotrade.mobterminal.R.string.settings_map))) {
            TerminalUtils.replaceFragmentWithBackStack(new MapSettingsFragment(), getActivity());
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Runs on every return to the foreground, such as after popping back from a pushed
        // fragment, so the label is set again each time.
        toolbarButton.setText(getString(pl.com.ekotrade.mobterminal.R.string.menu));
    }

    /**
     * Holds one row's label text and drawable resource id.
     */
    private final class OptionItem {
        String text;
        int iconRes;

        OptionItem(String text, int iconRes) {
            this.text = text;
            this.iconRes = iconRes;
        }
    }

    private final class OptionsAdapter extends BaseAdapter {
        Context context;
        List<OptionItem> items;

        OptionsAdapter(Context context, List<OptionItem> items) {
            this.context = context;
            this.items = items;
        }

        @Override
        public final int getCount() {
            return items.size();
        }

        @Override
        public final Object getItem(int pos) {
            return items.get(pos);
        }

        @Override
        public final long getItemId(int pos) {
            // The position doubles as the id, which stays stable because the item list never
            // changes after creation.
            return pos;
        }

        @Override
        public final View getView(int pos, View convertView, ViewGroup parent) {
            View view = convertView;
            ViewHolder holder;
            // A row is inflated and its child views are looked up only when no recycled view is
            // offered. The holder is cached in the view's tag, so recycled rows skip the
            // findViewById calls.
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(pl.com.ekotrade.mobterminal.R.layout.options_single_row, parent, false);
                holder = new ViewHolder();
                holder.icon = (ImageView) view.findViewById(pl.com.ekotrade.mobterminal.R.id.img_srow_ikona);
                holder.label = (TextView) view.findViewById(pl.com.ekotrade.mobterminal.R.id.opcje_lacznosc_txt);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            // Icon and label are always rebound because a recycled view may still show another
            // row's data.
            OptionItem item = (OptionItem) getItem(pos);
            holder.icon.setImageResource(item.iconRes);
            holder.label.setText(item.text);
            return view;
        }
    }

    private final class ViewHolder {
        ImageView icon;
        TextView label;
    }

}
