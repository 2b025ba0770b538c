package com.renrovel.mobterminal;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import pl.com.ekotrade.mobterminal.R;

/**
 * Map settings: map type, vehicles' view mode, areas and vehicle trail (saveMapViewSettings), trail
 * length and thickness and tail length (saveTrailSettings, into the shared
 * TerminalConstants.trailSettings). Each change is saved at once.
 */
public final class MapSettingsFragment extends Fragment implements AdapterView.OnItemSelectedListener,
        CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener {
    private Button toolbarButton;
    private View rootView;
    /**
     * mapSettings is loaded fresh in onCreateView. Trail values live instead in the static
     * TerminalConstants.trailSettings, so every reader of that object sees changes at once.
     */
    private final TerminalConstants.MapViewSettings mapSettings = new TerminalConstants.MapViewSettings();

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.map_settings_fragment, container, false);
        Toolbar toolbar = (Toolbar) getActivity().findViewById(com.google.android.gms.R.id.toolbar);
        ((TextView) toolbar.findViewById(R.id.toolbar_title)).setText(getString(R.string.settings_map));
        // The button comes from the activity's toolbar, not from this fragment's layout.
        toolbarButton = (Button) toolbar.findViewById(R.id.toolbar_button);

        // Values are loaded before any widget is set.
        TerminalUtils.loadMapSettings(getActivity(), null, mapSettings);
        TerminalUtils.loadTrailSettings(getActivity(), TerminalConstants.trailSettings);
        Spinner mapType = (Spinner) rootView.findViewById(R.id.mapa_mapmode);
        // The stored mapType is used directly as the spinner position, so the spinner entries must
        // follow the stored numbering.
        mapType.setSelection(mapSettings.mapType);
        mapType.setOnItemSelectedListener(this);
        // View modes 1 to 3 are the spinner's positions 0 to 2.
        Spinner viewMode = (Spinner) rootView.findViewById(R.id.mapa_trybWidokuPojazdow);
        viewMode.setSelection(mapSettings.vehicleViewMode - 1);
        viewMode.setOnItemSelectedListener(this);
        // Any non-zero mode counts as on; saving writes back only 1 or 0.
        bindSwitch(R.id.mapa_obszary, mapSettings.areasMode != 0);
        bindSwitch(R.id.mapa_sladPojazdu, mapSettings.trailMode != 0);
        bindSeekBar(R.id.mapa_sladyDlugosc, TerminalConstants.trailSettings.trailLength);
        bindSeekBar(R.id.mapa_sladyGrubosc, TerminalConstants.trailSettings.trailWidth);
        bindSeekBar(R.id.ogon_dlugosc, TerminalConstants.trailSettings.tailLength);
        return rootView;
    }

    /**
     * The value is set before the listener is attached, so this setChecked does not call
     * onCheckedChanged or save.
     */
    private void bindSwitch(int id, boolean checked) {
        Switch sw = (Switch) rootView.findViewById(id);
        sw.setChecked(checked);
        sw.setOnCheckedChangeListener(this);
    }

    /**
     * Progress and label are set before the listener is attached, so binding saves nothing.
     */
    private void bindSeekBar(int id, int value) {
        SeekBar seekBar = (SeekBar) rootView.findViewById(id);
        seekBar.setProgress(value);
        showSeekValue(seekBar);
        seekBar.setOnSeekBarChangeListener(this);
    }

    /**
     * The value is shown in the TextView beside the seek bar (second child of its row); the trail
     * length as its time span, (value + 1) half hours.
     */
    private void showSeekValue(SeekBar seekBar) {
        // Each seek bar's parent must be a ViewGroup whose child 1 is a TextView, or the casts
        // fail.
        TextView label = (TextView) ((ViewGroup) seekBar.getParent()).getChildAt(1);
        // Example: progress 0 gives 1 × 30 × 60000 = 1800000 ms; progress 3 gives 7200000 ms.
        if (seekBar.getId() == R.id.mapa_sladyDlugosc)
            label.setText(TerminalUtils.formatDurationMinutes((seekBar.getProgress() + 1) * 30 * 60000L));
        else
            label.setText(String.valueOf(seekBar.getProgress()));
    }

    @Override
    public final void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // Any spinner other than the map type spinner is taken as the view mode spinner.
        if (parent.getId() == R.id.mapa_mapmode)
            mapSettings.mapType = pos;
        else
            mapSettings.vehicleViewMode = pos + 1;
        // The whole mapSettings object is saved on every change.
        TerminalUtils.saveMapViewSettings(getActivity(), null, mapSettings);
    }

    @Override
    public final void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean checked) {
        // Any switch other than the areas switch sets trailMode.
        if (button.getId() == R.id.mapa_obszary)
            mapSettings.areasMode = checked ? 1 : 0;
        else
            mapSettings.trailMode = checked ? 1 : 0;
        TerminalUtils.saveMapViewSettings(getActivity(), null, mapSettings);
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Any seek bar other than length and width sets tailLength.
        if (seekBar.getId() == R.id.mapa_sladyDlugosc)
            TerminalConstants.trailSettings.trailLength = progress;
        else if (seekBar.getId() == R.id.mapa_sladyGrubosc)
            TerminalConstants.trailSettings.trailWidth = progress;
        else
            TerminalConstants.trailSettings.tailLength = progress;
        showSeekValue(seekBar);
        // This saves on every progress step of a drag, not only on release.
        TerminalUtils.saveTrailSettings(getActivity(), TerminalConstants.trailSettings);
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onResume() {
        super.onResume();
        // The toolbar button belongs to the activity, so its text is set again on every resume,
        // not only at creation.
        toolbarButton.setText(getString(R.string.options));
    }
}
